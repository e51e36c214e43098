package LorroBex;

import java.io.IOException;

/**
 * Builds JSON request payloads.
 * 
 * All relevant fields are accumulated into a tree-based
 * {@link JsonDocument} and serialized to a string.
 */
public class JsonPayloadBuilder extends ConnectorConstants {

	/**
	 * Builds a JSON request body from the input columns and page data.
	 *
	 * @param columns  the request columns
	 * @param pageData the data from the current page
	 * @param operation operation name (unused)
	 * @return JSON string
	 */
	public static String buildRequestJson(RequestColumn[] columns, PageData pageData, String operation) throws LoadException {
		JsonDocument node = new JsonDocument();

		for (RequestColumn column : columns) {
			// This column is never sent in the request body.
			if (StringUtils.equalsIgnoreCase(column.getName(), "expenseReportsUniqID")) {
				continue;
			}

			String value = pageData.getParameter(column.getName());

			// Empty parameters are left out of the payload entirely rather than sent as empty
			// strings.
			if (!StringUtils.isEmpty(value)) {
				int jsonType = TableUtils.toJsonType(column.getDataType(), JsonType.STRING);
				// The internalname property, when set, replaces the column name as the JSON key.
				String internalName = StringUtils.ifEmpty(
						column.getProperty("other:internalname"), column.getName());
				node.put("/json/" + internalName, value, jsonType);
			}
		}

		return node.toString();
	}

	/**
	 * Builds a JSON upload body from the input columns, page data, and file payload.
	 * Handles FileLocation column filtering, Type/DatatypeCode inference,
	 * URL/UploadedText special cases, and the CreateERPIntegrationsJob ContentType.
	 *
	 * @param columns          the request columns
	 * @param pageData         the data from the current page
	 * @param fileName         the file name
	 * @param fileContentsBytes the file contents as byte array (nullable)
	 * @param includeFileContents whether to include the file contents in the output
	 * @return JSON string
	 */
	public static String buildUploadJson(RequestColumn[] columns, PageData pageData,
			String fileName, byte[] fileContentsBytes,
			boolean includeFileContents) throws LoadException {
		JsonDocument node = new JsonDocument();

		String webService = null;
		boolean hasType = false;
		boolean hasDatatype = false;

		for (RequestColumn column : columns) {
			// The service name is taken from the first column that reports one; later columns do
			// not override it.
			if (StringUtils.isEmpty(webService)) {
				webService = column.getServiceName();
			}

			// URL parameter columns are skipped before anything else. They neither write a value
			// nor count towards the Type/DatatypeCode flags below.
			if (StringUtils.toBoolean(column.getProperty("other:urlparam"), false)) {
				continue;
			}

			String value = pageData.getParameter(column.getName());
			int jsonType = TableUtils.toJsonType(column.getDataType(), JsonType.STRING);

			if (column.getDataType() == 93
					&& !StringUtils.isEmpty(value)) {
				value = CalendarDate.parse(value, false, true)
						.format(ConnectorConstants.dateTimeFormat);
			}

			String internalName = StringUtils.ifEmpty(
					column.getProperty("other:internalname"), column.getName());

			// FileLocation and result-output columns are never written, and empty values are left
			// out.
			if (!StringUtils.equalsIgnoreCase(internalName, "FileLocation")
					&& !StringUtils.isEmpty(value)
					&& !StringUtils.toBoolean(
							column.getProperty("IsResultOutput"),
							false)
						) {
				node.put("/json/" + internalName, value, jsonType);
			}

			// The flags are set even when the column's value is empty. That lets the defaults
			// below fill in a value the page left blank.
			if (!hasType && StringUtils.equalsIgnoreCase(internalName, "Type")) {
				hasType = true;
			}

			if (!hasDatatype && StringUtils.equalsIgnoreCase(internalName, "DatatypeCode")) {
				hasDatatype = true;
			}
		}

		// Special handling for URL/UploadedText
		if (!StringUtils.isEmpty(pageData.getParameter("URL"))
				&& (hasType || hasDatatype)) {
			// URL takes precedence over UploadedText. DatatypeCode is preferred over Type, so at
			// most one default key is written.
			if (hasDatatype
					&& StringUtils.isEmpty(pageData.getParameter("DatatypeCode"))) {
				node.put("/json/DatatypeCode", "WEB_PAGE", JsonType.STRING);
			} else if (hasType
					&& StringUtils.isEmpty(pageData.getParameter("Type"))) {
				node.put("/json/Type", "URL", JsonType.STRING);
			}
		} else if (!StringUtils.isEmpty(pageData.getParameter("UploadedText"))
				&& (hasType || hasDatatype)) {
			if (hasDatatype
					&& StringUtils.isEmpty(pageData.getParameter("DatatypeCode"))) {
				node.put("/json/DatatypeCode", "TEXT", JsonType.STRING);
			} else if (hasType
					&& StringUtils.isEmpty(pageData.getParameter("Type"))) {
				node.put("/json/Type", "Text", JsonType.STRING);
			}
		}

		// Add file contents if requested
		if (fileContentsBytes != null && includeFileContents) {
			try {
				// Only the last path component of the file name is sent.
				node.put("/json/FileName", StringUtils.getFileName(fileName), JsonType.STRING);

				// The key that carries the Base64 contents depends on the service:
				// DocumentContent, NoteTxt, or FileContents for any other service.
				if (StringUtils.equalsIgnoreCase(webService,
						"CreateERPIntegrationsJob")) {
					node.put("/json/DocumentContent", StringUtils.toBase64(fileContentsBytes), JsonType.STRING);
					node.put("/json/ContentType",
							StringUtils.getMimeType(
									StringUtils.getExtension(fileName)
										), JsonType.STRING);
				} else if (StringUtils.equalsIgnoreCase(webService,
						"UploadReceivablesInvoicesNote")) {
					node.put("/json/NoteTxt", StringUtils.toBase64(fileContentsBytes), JsonType.STRING);
				} else {
					node.put("/json/FileContents", StringUtils.toBase64(fileContentsBytes), JsonType.STRING);
				}
			} catch (IOException e) {
				throw ExceptionUtils.wrap(e);
			}
		} else if (StringUtils.equalsIgnoreCase(webService,
				"CreateERPIntegrationsJob")) {
			// Without file contents, this service still gets a ContentType, derived from the
			// FileName parameter, or from an empty string when that is absent.
			node.put("/json/ContentType",
					StringUtils.getMimeType(StringUtils.getExtension(
							StringUtils.ifEmpty(pageData.getParameter("FileName"), ""))),
					JsonType.STRING);
		}

		return node.toString();
	}
}
