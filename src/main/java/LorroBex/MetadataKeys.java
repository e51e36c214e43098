/*
 * Holds the shared metadata property keys, date formats, caches and request helpers for a REST
 * data source. The static block fills in the keys and creates most caches. The static methods
 * build an authenticated HttpConnection from a RequestContext, build a SearchSpecBuilder for a
 * statement and configure JSON row readers. They also run requests, write result rows to PageData
 * and build JSON bodies for insert and update, expanding aggregate values held in temp tables. All
 * state is static, so values such as apiVersion are shared by every caller.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class MetadataKeys {
    /**
     * Overwritten by every createConnection call with the resolved version, so it holds the
     * version of the most recent connection for all callers.
     */
    public static String apiVersion;
    public static String restPathTemplate;
    public static String describeKey;
    public static String selectKey;
    public static String relativeXPathKey;
    public static String parentTableKey;
    public static String childHrefKey;
    public static String parentXPathKey;
    public static String insertKey;
    public static String updateKey;
    public static String deleteKey;
    public static String hasStaticSelectPathKey;
    public static String doNotPushIdAsKeyKey;
    public static String useSerialPaginationKey;
    public static String uniqueIdsKey;
    public static String dontSetUniqueIdAsKeysKey;
    public static String orderedPaginationKey;
    public static String metadataXPathKey;
    public static String filterableKey;
    public static String supportedOperatorsKey;
    public static String aggregateColumnsKey;
    public static String expandKey;
    public static String finderMappingKey;
    public static String childApiNameKey;
    public static String finderColumnKey;
    public static String aggregateKey;
    public static String cudColumnNameKey;
    public static String queryableKey;
    public static String addAsQueryParamKey;
    public static String excludeSelectKey;
    public static String filterNameKey;
    public static String isForeignKeyKey;
    public static String exporterParentKey;
    public static String useFieldsKey;
    public static String actualTableNameKey;
    public static String dateTimeFormat;
    public static String dateFormat;
    public static String restVersion;
    public static int maxRows;
    public static String occurrencesKey;
    public static Hashtable<String, ResourceLinkDefinition> operationCache;
    public static Hashtable<String, String> nameCache;
    public static Hashtable<String, ErrorDefinition> knownTableErrors;
    public static Hashtable<String, Integer> sizeCache;
    public static Hashtable<String, Integer[]> requiredFieldSets;
    /**
     * fieldMasks and finderNameMapKey get their values at declaration; the other fields get theirs
     * in the static block below.
     */
    public static Hashtable<String, Integer> fieldMasks = new Hashtable<>();
    public static String finderNameMapKey = "other:findernamemap";

    static {
        // The {0} placeholder is replaced by the API version in createConnection.
        MetadataKeys.restPathTemplate = "/fscmRestApi/resources/{0}/";
        MetadataKeys.describeKey = "describe";
        MetadataKeys.selectKey = "other:select";
        MetadataKeys.relativeXPathKey = "other:relativexpath";
        MetadataKeys.parentTableKey = "other:parenttable";
        MetadataKeys.childHrefKey = "other:childhref";
        MetadataKeys.parentXPathKey = "other:parentxpath";
        MetadataKeys.insertKey = "other:insert";
        MetadataKeys.updateKey = "other:update";
        MetadataKeys.deleteKey = "other:delete";
        MetadataKeys.hasStaticSelectPathKey = "other:hasstaticselectpath";
        MetadataKeys.doNotPushIdAsKeyKey = "other:donotpushidaskey";
        MetadataKeys.useSerialPaginationKey = "other:useserialpagination";
        MetadataKeys.uniqueIdsKey = "other:uniqueids";
        MetadataKeys.dontSetUniqueIdAsKeysKey = "other:dontsetuniqueidaskeys";
        MetadataKeys.orderedPaginationKey = "other:orderedpaginationkey";
        MetadataKeys.metadataXPathKey = "other:metadataxpath";
        MetadataKeys.filterableKey = "other:filterable";
        MetadataKeys.supportedOperatorsKey = "other:supportedoperators";
        MetadataKeys.aggregateColumnsKey = "other:aggregatecolumns";
        MetadataKeys.expandKey = "other:expand";
        MetadataKeys.finderMappingKey = "other:findermapping";
        MetadataKeys.childApiNameKey = "other:childapiname";
        MetadataKeys.finderColumnKey = "other:findercolumn";
        MetadataKeys.aggregateKey = "other:aggregate";
        MetadataKeys.cudColumnNameKey = "other:cudcolumnname";
        MetadataKeys.queryableKey = "other:queryable";
        MetadataKeys.addAsQueryParamKey = "other:addasqueryparam";
        MetadataKeys.excludeSelectKey = "other:excludeselect";
        MetadataKeys.filterNameKey = "other:filtername";
        MetadataKeys.isForeignKeyKey = "other:isforeignkey";
        MetadataKeys.exporterParentKey = "other:exporterParent";
        MetadataKeys.useFieldsKey = "other:usefields";
        MetadataKeys.actualTableNameKey = "other:actualtablename";
        MetadataKeys.dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.fffZ";
        MetadataKeys.dateFormat = "yyyy-MM-dd";
        MetadataKeys.restVersion = "9";
        MetadataKeys.maxRows = 100;
        MetadataKeys.occurrencesKey = "other:occurrences";
        MetadataKeys.operationCache = new Hashtable<>();
        // nameCache starts as null, unlike the other caches, so code reading it must check for
        // null first.
        MetadataKeys.nameCache = null;
        MetadataKeys.knownTableErrors = new Hashtable<>();
        MetadataKeys.sizeCache = new Hashtable<>();
        // createOperation looks up requiredFieldSets by table name, or by the capitalized parent
        // table name.
        MetadataKeys.requiredFieldSets = new Hashtable<>();
    }

    /**
     * Builds the connection in a fixed order: credentials, user agent, URL, default options, then
     * the REST framework version header.
     */
    public static HttpConnection createConnection(RequestContext context, String endpoint, boolean applyApiVersion) throws LoadException {
        HttpConnection connection = TableUtils.newConnection(context);
        String url = context.getProperty("url");
        // One trailing slash is dropped so that the template's leading slash is not doubled; for
        // example, url "base/" becomes "base". The url property must be non-empty, because charAt
        // reads its last character.
        if (context.getProperty("url").charAt(context.getProperty("url").length() - 1) == '/') {
            url = context.getProperty("url").substring(0, context.getProperty("url").length() - 1);
        }
        // Throws before the URL is set when user or password is missing, so a connection is never
        // returned without Basic credentials.
        MetadataKeys.applyBasicAuth(context, connection);
        connection.setUserAgent("Sample Connector Runtime");
        String version = StringUtils.ifEmpty(context.getProperty("apiversion"), "latest");
        MetadataKeys.apiVersion = version;
        // With applyApiVersion, the URL is the base url, then the template with {0} replaced by
        // the version, then the endpoint; for example, "latest" and "items" end the URL in
        // "latest/items". Without applyApiVersion, the endpoint must already be a full URL.
        if (applyApiVersion) {
            connection.setUrl(url + StringUtils.format(restPathTemplate, new String[]{version}) + endpoint);
        } else {
            connection.setUrl(endpoint);
        }
        connection.setOptions(MetadataKeys.defaultHeaders());
        connection.getHeaders().put("REST-Framework-Version", restVersion);
        return connection;
    }

    /**
     * Required fields are loaded only for SELECT statements without a Finder criterion. They also
     * need an entry in requiredFieldSets under the table name, or under the capitalized parent
     * table name when the parenttable property is set.
     */
    public static SearchSpecBuilder createOperation(SqlStatement query, ColumnSet group, TableMetadata table, StatementType queryType) {
        SearchSpecBuilder builder = new SearchSpecBuilder(query, group);
        builder.setTable(table);
        builder.setQueryType(queryType);
        if (query.getCriteria() != null) {
            // The finder name comes from the Finder criterion. With no criteria it stays unset, so
            // the required-field check below treats the statement as finder-less.
            builder.setFinderName(TableUtils.findColumnValue(query.getCriteria(), "Finder"));
        }
        if (!StringUtils.isEmpty(table.getProperty(MetadataKeys.parentTableKey))) {
            builder.setPrefix(StringUtils.capitalize(table.getProperty(MetadataKeys.parentTableKey)));
        }
        if (queryType == StatementType.SELECT && (StringUtils.isEmpty(table.getProperty(MetadataKeys.parentTableKey)) ? MetadataKeys.requiredFieldSets.containsKey(table.getName()) : MetadataKeys.requiredFieldSets.containsKey(StringUtils.capitalize(table.getProperty(MetadataKeys.parentTableKey)))) && StringUtils.isEmpty(builder.getFinderName())) {
            builder.loadRequiredFields();
        }
        return builder;
    }

    /**
     * A new table is built on every call, so callers may change the returned entries without
     * affecting other connections.
     */
    public static Hashtable<String, String[]> defaultHeaders() {
        Hashtable headers = new Hashtable<>();
        headers.put("errormessagepath", new String[]{"/json/o:errorDetails/*/detail"});
        headers.put("errorcodepath", new String[]{"/json/status/"});
        return headers;
    }

    /**
     * Both user and password must be non-empty. The header is "Basic " plus the Base64 of
     * "user:password"; for example, user a and password b encode "a:b".
     */
    public static void applyBasicAuth(RequestContext context, HttpConnection httpConnection) throws LoadException {
        if (!StringUtils.isEmpty(context.getProperty("user")) && !StringUtils.isEmpty(context.getProperty("password"))) {
            httpConnection.setAuthorization("Basic " + StringUtils.encodeBase64(context.getProperty("user") + ":" + context.getProperty("password")));
            return;
        }
        throw ExceptionUtils.create(new ErrorInfo(ErrorCategory.DATA_SOURCE, 327683, "Username and Password must be specified."));
    }

    public static JsonRowReader createWriter(PageData page, Initializer initializer, String pairings, boolean useProfile) throws LoadException {
        return MetadataKeys.createWriterWithParams(page, initializer, pairings, useProfile, null);
    }

    /**
     * repeatPaths is split on ';' and passed through StringUtils.trimAll. parameters is applied
     * only when it is not null; createWriter always passes null.
     */
    public static JsonRowReader createWriterWithParams(PageData page, Initializer initializer, String repeatPaths, boolean onDemand, Hashtable parameters) throws LoadException {
        JsonRowReader reader = new JsonRowReader(page);
        reader.setInitializer(initializer);
        reader.setPathSeparator('.');
        reader.setOnDemand(onDemand);
        reader.setMode(ReadMode.STANDARD);
        reader.setStrictPaths(false);
        reader.setRepeatPaths(StringUtils.trimAll(StringUtils.split(repeatPaths, ";"), false));
        if (parameters != null) {
            reader.setParameters(parameters);
        }
        return reader;
    }

    /**
     * A TableNotFoundException is marked non-recoverable before it is rethrown; other
     * LoadExceptions pass through unchanged.
     */
    public static void executeRequest(RequestContext context, JsonRowReader writer, String endpoint, boolean applyApiVersion) throws LoadException {
        HttpConnection connection = MetadataKeys.createConnection(context, endpoint, applyApiVersion);
        RequestExecutor executor = new RequestExecutor(connection, writer);
        executor.setErrorHandler(new ErrorResponseHandler());
        try {
            executor.execute();
        }
        catch (TableNotFoundException e) {
            e.setRecoverable(false);
            throw e;
        }
    }

    /**
     * Does nothing, because every field of this class is static.
     */
    public void close() throws LoadException {
    }

    public static void writeRows(PageData response, ArrayList<Vector> records, HashMap dataRow) throws LoadException {
        response.setAttribute("@affectedrows", StringUtils.valueOf(records.size()));
        response.commitRow();
        Iterator<Vector> iterator = records.iterator();
        while (iterator.hasNext()) {
            Vector record = iterator.next();
            response.getRow().setColumnMap(dataRow);
            response.getRow().setValues(record);
            response.commitRow();
        }
    }

    public static String buildInsertValues(String base, Hashtable data, RequestContext context, String tableName, String type) throws LoadException {
        JsonDocument builder = new JsonDocument();
        Enumeration<Object> keys = data.keys();
        while (keys.hasMoreElements()) {
            ColumnValue field = (ColumnValue)data.get(keys.nextElement());
            MetadataEntry column = field.getColumn();
            // A read-only column may be sent only when its isforeignkey property is true;
            // otherwise the first such column aborts the whole build.
            if (column.isReadOnly() && !StringUtils.toBoolean(column.getProperty(MetadataKeys.isForeignKeyKey), false)) {
                throw ErrorFactory.create(393220, "Read only column {0} cannot be inserted or updated.", new Object[]{column.getName()});
            }
            String referenceNumber = null;
            // The reference number is read from the whole map, not from the current field, so
            // every iteration finds the same value.
            if (data.containsKey("cureferencenumber")) {
                referenceNumber = ((ColumnValue)data.get("cureferencenumber")).getValue();
            }
            // The reference column steers nested lookups but is never written into the body
            // itself.
            if (StringUtils.equalsIgnoreCase(column.getName(), "cureferencenumber")) continue;
            String value = field.getValue();
            int valueType = TableUtils.toJsonType(SqlTypes.normalizeType(column.getDataType()), JsonType.STRING);
            // Values of type code 91 are reformatted with dateFormat and those of type code 93
            // with dateTimeFormat, after CalendarDate parses them.
            if (column.getDataType() == 91) {
                value = CalendarDate.parse(value, false, true).format(MetadataKeys.dateFormat);
            } else if (column.getDataType() == 93) {
                value = CalendarDate.parse(value, false, true).format(MetadataKeys.dateTimeFormat);
            }
            // Aggregate columns are written with the RAW type, and any update of them is refused.
            // A value ending in "#temp" names a temp table, whose rows buildLookupJson turns into
            // a JSON array placed under the column's key.
            if (!StringUtils.isEmpty(column.getProperty(MetadataKeys.aggregateKey))) {
                valueType = JsonType.RAW;
                if (StringUtils.equalsIgnoreCase(type, "update")) {
                    throw ErrorFactory.create(393220, "The update operation on aggregate columns is not supported. Please use operations on child tables to update the aggregates.", new Object[0]);
                }
                if (StringUtils.endsWith(value, "#temp", true)) {
                    String nestedJson = MetadataKeys.buildLookupJson(value, context, tableName, column.getName(), referenceNumber);
                    builder.put(base + column.getProperty(MetadataKeys.cudColumnNameKey), nestedJson, valueType);
                    continue;
                }
            }
            builder.put(base + column.getProperty(MetadataKeys.cudColumnNameKey), value, valueType);
        }
        return builder.toString();
    }

    /**
     * Builds a JSON array of objects from a temp table's rows. The part of tempTableName before
     * '#' names the child table, so "Lines#temp" reads and describes "Lines". Each row becomes
     * json[index], with one member for each non-empty column that has a cudcolumnname. index
     * advances only when a row adds at least one member, so skipped rows leave no gaps.
     */
    public static String buildLookupJson(String tempTableName, RequestContext context, String tableName, String columnName, String referenceNumber) throws LoadException {
        ResultRow[] rows = new ResultRow[]{};
        try {
            rows = TempTableReader.readRows(context.getConnectionId(), tempTableName, columnName, tempTableName.substring(0, tempTableName.indexOf("#")), false, true);
        }
        catch (Exception e) {
            // Any failure while reading the temp table is rethrown as a DATA_SOURCE LoadException.
            throw ExceptionUtils.wrap(e, ErrorCategory.DATA_SOURCE);
        }
        JsonDocument builder = new JsonDocument();
        int index = 0;
        ColumnSet columns = TableUtils.getColumns((ServerSession)context, context.getCatalog(), tableName, tempTableName.substring(0, tempTableName.indexOf("#")));
        for (ResultRow row : rows) {
            String rowReference = row.get("cureferencenumber");
            boolean added = false;
            for (MetadataEntry column : columns.getColumnList()) {
                if (StringUtils.isEmpty(row.get(column.getName().toLowerCase()))) continue;
                String cudName = column.getProperty(MetadataKeys.cudColumnNameKey);
                if (StringUtils.equalsIgnoreCase(cudName, "cureferencenumber")) continue;
                String value = row.get(column.getName().toLowerCase());
                int valueType = TableUtils.toJsonType(column.getDataType(), JsonType.STRING);
                if (!StringUtils.isEmpty(column.getProperty(MetadataKeys.aggregateKey))) {
                    if (StringUtils.endsWith(value, "#temp", true)) {
                        // Nested aggregates recurse with this row's own reference number, so child
                        // rows are matched to this row and not to the caller's row.
                        value = MetadataKeys.buildLookupJson(value, context, tableName, column.getName(), rowReference);
                    }
                    valueType = JsonType.RAW;
                }
                if (StringUtils.isEmpty(cudName) || StringUtils.isEmpty(value)) continue;
                // When both the row and the caller have reference numbers, only rows whose numbers
                // match, ignoring case, are written. Rows without a number, or calls without one,
                // are written unconditionally.
                if (!StringUtils.isEmpty(rowReference) && !StringUtils.isEmpty(referenceNumber)) {
                    if (!StringUtils.equalsIgnoreCase(rowReference, referenceNumber)) continue;
                    builder.put("json[" + index + "]/" + cudName, value, valueType);
                    added = true;
                    continue;
                }
                builder.put("json[" + index + "]/" + cudName, value, valueType);
                added = true;
            }
            if (added) {
                ++index;
            }
        }
        // When no row was written, the result is an empty JSON array instead of the builder's
        // output.
        return index == 0 ? "[]" : builder.toString();
    }
}
