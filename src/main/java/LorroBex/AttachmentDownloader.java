/*
 * Downloads one attachment of a table record and delivers it to a file, a caller-supplied stream,
 * or the FileData output value. process first reads its parameters and looks up the table, because
 * every helper relies on the shared fields table and context. It then finds the record's key with
 * a SELECT and turns the table's metadata path into a REST path. After the download it delivers
 * the bytes and commits a row with Success set to true. An image download has its first 22 bytes
 * dropped and is base64-decoded, while file content is used as received.
 */
package LorroBex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads the content of an attachment.
 *  <parameter name="AttachmentTableSchemaName"/> - Table schema name of the attachment table.
 *  <parameter name="AttachmentTableName"/> - Table name of the attachment table.
 *  <parameter name="KeyNames"/> - comma-separated list of key names that identify the record.
 *  <parameter name="KeyValues"/> - comma-separated list of key values corresponding to the key names specified.
 *  <parameter name="DownloadPath"/> - path where the downloaded data is written.
 */

public class AttachmentDownloader implements ActionHandler {
	
	private PageData context;
	protected TableMetadata table;
	private int mode = TRD_MODE_MEM; // default
	protected String columns;
	
	/* Stream target: the stream parameter */
	private final static int TRD_MODE_STREAM = 1;

	/* File target */
	private final static int TRD_MODE_FILE = 2;
	
	/* Memory target: the FileData output */
	private final static int TRD_MODE_MEM = 0;
		
	@Override
	public void process(RequestContext requestContext,
			QueryDefinition queryDefinition, ParameterSource parameterSource)
					throws LoadException {
	    
	    
	    context = parameterSource.getPageData();
	    String tableSchema = context.getParameter("AttachmentTableSchemaName");
	    String tableName = context.getParameter("AttachmentTableName");
	    String keyNames=context.getParameter("KeyNames");
	    String keyValues=context.getParameter("KeyValues");
	    String filePath = context.getParameter("DownloadPath");
	    OutputStream stream = (OutputStream)context.getObject("stream:FileStream");
	    
	    // The operation name picks the FileContents endpoint, with bytes used raw, or the
	    // FileWebImage endpoint, whose response is stripped and decoded.
	    boolean isFileContent = StringUtils.equalsIgnoreCase(context.getParameter("operationname"), "downloadfile");
	    
	    // A non-empty DownloadPath takes precedence over a supplied stream, and memory output is
	    // the fallback; mode is recomputed on every call.
	    if(!StringUtils.isEmpty(filePath)){
	    	mode = TRD_MODE_FILE;
	    }else if(stream != null){
	    	mode = TRD_MODE_STREAM;
	    }else{
	    	mode = TRD_MODE_MEM;
	    }
	    
	    try {
			table = TableUtils.getTable(requestContext, "CData", tableSchema,
					tableName, true, true);
		} catch (TableNotFoundException tnfe) {
			throw ExceptionUtils.wrap(tnfe,
					new ErrorInfo.ErrorInfoBuilder()
							.category(ErrorCategory.DATA_SOURCE)
							.code(393220)
							.message("Could not find a table with the supplied table name. Please specify a valid attachment table's name.")
							.build());
		}
	    
	    // Runs after table is set and before resolveRecordKey reads columns, so an override of
	    // this empty hook can rely on the table.
	    prepare();
	    String parentKey = resolveRecordKey(keyNames,keyValues,requestContext);
	    
	    String path = buildContentPath(parentKey, isFileContent);
	    
	    HttpConnection connection = ConnectorConstants.createConnection(requestContext,path,true);
	    HttpDownloader downloader = new HttpDownloader(connection,null);
		
	    byte[] fileData = null;
	    byte[] trdData;
	    
	    try{
	    	fileData = downloader.download();
	    }catch(LoadException le){
	    	// A 404 is reworded only for the image endpoint, pointing the caller to the
	    	// file-content procedure.
	    	if(!isFileContent && StringUtils.equalsIgnoreCase(ExceptionUtils.getCode(le),"404")){
	    		throw ExceptionUtils.wrap(le, new ErrorInfo.ErrorInfoBuilder()
	    			.category(ErrorCategory.HTTP)
	    			.code(262146)
	    			.message("Did not receive any data from the server. Please use the DownloadFileContent stored procedure if the attachement is not a PNG image.")
	    			.property("http.status_code","404")
	    			.build());
	    	}else if((StringUtils.equalsIgnoreCase(ExceptionUtils.getCode(le),"400") && StringUtils.containsAny(StringUtils.getMessage(le),new String[]{"Invalid attribute \"FileContents\" in the payload","Invalid attribute \"FileWebImage\" in the payload"},true))){
	    		// A 400 whose message names either enclosure attribute means the table exposes
	    		// neither field.
	    		throw ExceptionUtils.wrap(le, new ErrorInfo.ErrorInfoBuilder()
    				.category(ErrorCategory.HTTP)
    				.code(262146)
    				.message("The supplied table is not an attachments table which exposes the FileContent or FileWebImage field. Please supply a valid attachements table name.")
    				.property("http.status_code","400")
    				.build());
	    	}else{
	    		// Every other load error is rethrown unchanged.
	    		throw le;
	    	}
	    }
	    
		if(!isFileContent){
			// An empty or null image response is an error, since there would be nothing to decode.
			if(fileData != null && fileData.length > 0) {
				fileData = stripHeader(fileData);
				trdData = StringUtils.decodeBase64(fileData);
			}else {
				throw ErrorFactory.create(0, "Did not receive any data from the server. Please use the DownloadFileContent stored procedure if the attachement is not a PNG image.", new Object[0]);
			}
		}else{
			trdData = null;
		}
		
		if(mode == TRD_MODE_STREAM){
			try {
				stream.write(isFileContent ? fileData : trdData);
			} catch (IOException ioe) {
				throw ExceptionUtils.wrap(ioe);
			}
		}else if(mode == TRD_MODE_FILE){
			requestContext.checkAccess("diskio", context.getParameter("operationname"));
			DiskWriter.write(context, (isFileContent ? fileData : trdData), filePath, 2);
		}else if(mode == TRD_MODE_MEM){
			// Both branches store base64 text: file bytes are encoded here, while for an image the
			// stripped base64 text is stored rather than the decoded trdData.
			context.setValue("FileData", (isFileContent ? StringUtils.encodeBase64(fileData) : StringUtils.toText(fileData)));
		}
		
				
		// Reached only if every step above succeeded; any exception leaves no committed row.
		context.setValue("Success","true");
		context.commitRow();
	}
	
	
	/**
	 * Data of 22 bytes or fewer is returned unchanged; a 30-byte response becomes its last 8
	 * bytes.
	 */
	private byte[] stripHeader(byte[] data) {
		/* Drops the first 22 bytes of the received data. */
		if(data.length > 22) {
			//If the fileData contains more than 22 chars, the first 22 should be stripped.
			byte[] newData = new byte[data.length - 22];
			for(int i=22;i< data.length;i++) {
				newData[i-22] = data[i]; 
			}
			return newData;
		}
		return data;
		
	}
	
	protected void prepare() {
		// nop			
	}
	
	private String buildContentPath(String parentKey, boolean isFileContent) {
		
		// The metadata path must start with /json/Resources/, because that prefix is cut off by
		// length; each /children/ becomes a key placeholder followed by child.
		StringBuilder buff = new StringBuilder(StringUtils.replace(table.getProperty("other:metadataxpath").substring("/json/Resources/".length()),"/children/", "/{}/child/"));
		
		buff.append("{}/");
		
		String[] keys = StringUtils.split(parentKey,';');
		int index = 0;
		// Each pass fills the first remaining placeholder with the next key part, URL-escaped.
		// Example: path /json/Resources/orders/children/lines/ with key 7;3; gives
		// orders/7/child/lines/3/. Having more placeholders than key parts throws
		// ArrayIndexOutOfBoundsException.
		while(buff.indexOf("{}") > -1) {
			buff.replace(buff.indexOf("{"), buff.indexOf("}") +1, StringUtils.escapeUrl(keys[index++]));
		}
		
		if(isFileContent){
			buff.append("enclosure/FileContents/");
		}else{
			buff.append("enclosure/FileWebImage/");
		}
		
		return buff.toString();
	}

	private String resolveRecordKey(String keyNames, String keyValues, RequestContext requestContext) throws LoadException {
		boolean setContextKeys = false;
		String recordKey = null;
		if (!StringUtils.toBoolean(table.getProperty(ConnectorConstants.hasStaticSelectPathKey), false) && !StringUtils.toBoolean(table.getProperty(ConnectorConstants.dontSetUniqueIdAsKeysKey), false)) {
			// neither flag is set on the table: the key is taken from the saved context keys
			setContextKeys = true;
		}
		
		if(setContextKeys) {
			// The flag is raised only for the duration of the query, and the key is then read back
			// from the page context's saved context keys.
			requestContext.setProperty("_savecontextkeys", "true");
		}
		
		//select to find parent record
		checkKeyNames(keyNames, requestContext);
		String selectStatement = buildSelectQuery(table.getSchema(), table.getName(),keyNames,keyValues);
		
		ResultRow[] result = FieldWriter.executeQuery(selectStatement, requestContext);
		
		if (setContextKeys) {
			requestContext.setProperty("_savecontextkeys", "false");
			ContextHolder holder = TableUtils.getContext(context);
			// The saved keys are removed once read, so a later call cannot pick up this record's
			// key.
			recordKey = (String)TableUtils.getValue(holder, "savedcontextkeys");
			TableUtils.removeValue(holder, "savedcontextkeys");
		}else {
			// Exactly one row is required; zero or several rows leave recordKey null, which fails
			// below.
			if(result != null && result.length == 1) {

				 StringBuilder keyBuilder = new StringBuilder();
	        
	        	 if(!StringUtils.isEmpty(columns)){
		        	 String keyColumns[] = StringUtils.split(columns,',');    
		        	 for (String column : keyColumns) {
		        		 // Every value gets a trailing semicolon, e.g. 7;3; for two key columns,
		        		 // which buildContentPath splits back into parts.
		        		 keyBuilder.append(result[0].get(column)).append(';');
		        	 }
		         }else{
		        	 MetadataEntry[] entries = TableUtils.getColumns((ServerSession)requestContext, table.getCatalog(), table.getSchema(), table.getName()).getColumnList();
		             	for (MetadataEntry entry : entries) {
		             		if(StringUtils.contains(entry.getProperty("other:internalname"), "@context.key", true)) {
		             			 keyBuilder.append(result[0].get(entry.getName())).append(';');
		             		}
		            	}
		        }
				recordKey = keyBuilder.toString();
			}
		}
		// Covers both a missing saved context key and a result that was not exactly one row.
		if (StringUtils.isEmpty(recordKey)) {
    			throw ErrorFactory.create(393220,"Could not identify a unique record in the supplied attachment table. Please supply valid key values which can uniquely identify the record you want to download the attachment of.", new Object[0]);
		}
		
		return recordKey;
	}
	
	private void checkKeyNames(String keyNames, RequestContext requestContext) throws LoadException {
		MetadataEntry[] entries = TableUtils.getColumns((ServerSession)requestContext, table.getCatalog(), table.getSchema(), table.getName()).getColumnList();
		for (String name : StringUtils.trimAll(StringUtils.split(keyNames, ','), true)) {
			// A bracketed name such as [Id] is compared as Id, case-insensitively; a lone [ is
			// left as it is.
			String column = (name.length() > 1 && name.startsWith("[") && name.endsWith("]")) ? name.substring(1, name.length() - 1) : name;
			boolean found = false;
			for (MetadataEntry entry : entries) {
				if (column.equalsIgnoreCase(entry.getName())) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw ErrorFactory.create(393220,"One of the supplied key names is not a column of the attachment table. Please specify valid key names.", new Object[0]);
			}
		}
	}
	
	private String buildSelectQuery(String schemaName,String tableName,String keyNames,String keyValues) throws LoadException {
		String[] names = StringUtils.trimAll( StringUtils.split(keyNames, ','), true);
		String[] values = StringUtils.trimAll( StringUtils.split(keyValues, ','), true);
		
		// Both lists are split on commas, so a key value cannot itself contain a comma.
		if(names.length != values.length){
			throw ErrorFactory.create(393220,"The number of key names and values do not match. Please specify all key names and values in order.", new Object[0]);
		}
		
		StringBuilder whereClause = new StringBuilder();
		for(int i = 0; i < names.length;i++){
			if(i > 0){
				whereClause.append(" AND ");
			}
			// quotes inside a value are doubled so the literal stays closed
			whereClause.append(names[i]).append(" = '").append(String.valueOf(values[i]).replace("'", "''")).append("'");
		}
		StringBuilder query = new StringBuilder();
		// Example: names Id, Name and values 7, O'Neil give SELECT * FROM s.t WHERE Id = '7' AND
		// Name = 'O''Neil'; names are inserted as given, brackets included.
		query.append("SELECT * FROM ").append(schemaName).append(".").append(tableName). append(" WHERE ").append(whereClause.toString());
		
		return query.toString();
	}

	
}
