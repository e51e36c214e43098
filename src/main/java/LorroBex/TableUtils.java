package LorroBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/** Lookups over the tables listing and the columns of a table, and small request helpers. */
public class TableUtils {
    /**
     * getColumns searches these in this order when the schema argument names none of them.
     */
    private static final String[] SCHEMAS = {"Financials", "Procurement", "ProjectManagement"};
    /**
     * A cache of the tables listing per server and schema, never evicted. Each get and put is
     * synchronized, but two threads can both load a listing, and the later put wins.
     */
    private static final Hashtable<String, ArrayList<ResultRow>> tablesBySchema = new Hashtable<String, ArrayList<ResultRow>>();

    public static HttpConnection newConnection(RequestContext context) {
        return new HttpConnection();
    }

    public static boolean isTableRequest(PageData page) {
        return StringUtils.equalsIgnoreCase(page.getParameter("operationname"), "listtables");
    }

    public static boolean isColumnRequest(PageData page) {
        return StringUtils.equalsIgnoreCase(page.getParameter("operationname"), "listcolumns");
    }

    /** The schema of that name (ignoring case), or null. */
    public static TableMetadata findTable(PageData page, String schema) {
        // Returns metadata named with this array's spelling and no properties. A null schema gives
        // null.
        for (String name : SCHEMAS) {
            if (StringUtils.equalsIgnoreCase(name, schema)) {
                return new TableMetadata(name);
            }
        }
        return null;
    }

    /**
     * The table as the tables listing of its schema (by default the connection's Schema) gives it; the listing is loaded once per
     * server and schema.
     */
    public static TableMetadata getTable(RequestContext context, String catalog, String schema, String table, boolean withColumns, boolean withProperties) throws LoadException {
        schema = StringUtils.ifEmpty(schema, StringUtils.ifEmpty(context.getSchema(), ""));
        String key = (context.getProperty("url") + "|" + schema).toLowerCase();
        ArrayList<ResultRow> rows = tablesBySchema.get(key);
        if (rows == null) {
            PageData page = new PageData(context);
            page.setParameter("operationname", "listtables");
            page.setParameter("SchemaName", schema);
            new ModuleResourceMappings().process(context, null, new ParameterSource(page));
            rows = page.getRows();
            // An empty listing is cached too, so it is not fetched again.
            tablesBySchema.put(key, rows);
        }
        for (ResultRow row : rows) {
            // The first row whose TableName matches ignoring case wins.
            if (StringUtils.equalsIgnoreCase(row.get("TableName"), table)) {
                return new TableMetadata(row);
            }
        }
        throw new TableNotFoundException(new ErrorInfo(ErrorCategory.DATA_SOURCE, 393220, "Could not find a table named " + table + " in the schema " + schema + "."), null);
    }

    /**
     * The columns of a table, as the columns listing gives them (the rows of every batch the loader writes); when the
     * third argument names no schema, the schema holding the table.
     */
    public static AttributeList getColumns(RequestContext session, String catalog, String schema, String table) throws LoadException {
        PageData page = new PageData(session);
        // Until schema names one of SCHEMAS, tries each in order and takes the BaseSchemaName of
        // the table's row. A failed lookup leaves schema unchanged. Each try loads and caches that
        // schema's listing.
        for (int i = 0; findTable(page, schema) == null && i < SCHEMAS.length; i++) {
            try {
                schema = getTable(session, catalog, SCHEMAS[i], table, false, false).getSchema();
            } catch (TableNotFoundException e) {
            }
        }
        page.setParameter("operationname", "listcolumns");
        page.setParameter("TableName", table);
        page.setParameter("SchemaName", schema);
        new ResourceAttributeLoader().initialize(session, null, new ParameterSource(page));
        ArrayList<Attribute> columns = new ArrayList<Attribute>();
        for (ResultRow row : page.getRows()) {
            Attribute.Builder column = new Attribute.Builder();
            column.setCatalog(row.get("CatalogName"));
            column.setSchema(row.get("SchemaName"));
            column.setTable(row.get("TableName"));
            column.setName(row.get("ColumnName"));
            column.setType(row.get("SystemDataType"));
            // Only "true", ignoring case, sets the flag. Empty or any other text gives false.
            column.setKey(StringUtils.toBoolean(row.get("IsKey"), false));
            column.setReadOnly(StringUtils.toBoolean(row.get("IsReadOnly"), false));
            column.setDescription(row.get("Description"));
            for (String key : row.getValues("other:*")) {
                column.setProperty(key, row.get(key));
            }
            columns.add(column.build());
        }
        return new AttributeList(columns);
    }

    /** The values kept for the session of the page. */
    public static ContextHolder getContext(PageData page) {
        return page.getContext().getContextHolder();
    }

    public static Object getValue(ContextHolder context, String name) {
        return context.get(name);
    }

    public static void putValue(ContextHolder context, String name, Object value) {
        context.put(name, value);
    }

    public static void removeValue(ContextHolder context, String name) {
        context.remove(name);
    }

    /**
     * Lays the result columns out in the column map, by internal name: the columns SELECT * takes (and those the WHERE clause
     * sets with =), the named ones, or the count column. cellMappings gets, for each result position, the position the reader
     * gave the value in the first row.
     */
    public static void mapColumns(HashMap<String, Integer> columnMap, AttributeList attributes, SqlStatement query, Hashtable<Integer, Integer> cellMappings) {
        ArrayList<String> names = new ArrayList<String>();
        for (SelectColumn column : query.getColumns()) {
            if (column instanceof CountSelector) {
                names.add(StringUtils.ifEmpty(column.getAlias(), "count"));
                continue;
            }
            for (Attribute attribute : attributes.getAll()) {
                if (column.getName().equals("*") ? attributes.isSelected(attribute.getName())
                        || findColumnValue(query.getCriteria(), attribute.getName()) != null : StringUtils.equalsIgnoreCase(column.getName(), attribute.getName())) {
                    // An attribute without other:internalname adds null, which the layout below
                    // skips.
                    names.add(attribute.getProperty("other:internalname"));
                }
            }
        }
        // Copy before clearing, because columnMap holds the reader's positions on entry and the
        // result layout on return.
        HashMap<String, Integer> read = new HashMap<String, Integer>(columnMap);
        columnMap.clear();
        for (String name : names) {
            // Duplicates keep their first position. Example: read {b:0, a:1} with select a, b
            // gives columnMap {a:0, b:1} and cellMappings {0:1, 1:0}. A name the reader lacks,
            // such as the count column, gets a position but no mapping. Entries are only ever
            // added, so pass an empty cellMappings.
            if (name != null && !columnMap.containsKey(name)) {
                if (read.containsKey(name)) {
                    cellMappings.put(columnMap.size(), read.get(name));
                }
                columnMap.put(name, columnMap.size());
            }
        }
    }

    /** Puts the values of a row, in the reader's order, into the order mapColumns laid out (null where nothing was read). */
    public static void mapCells(HashMap<String, Integer> columnMap, Vector<String> values, Hashtable<Integer, Integer> cellMappings) {
        // Continuing the example, values [vb, va] become [va, vb]. A position with no mapping, or
        // one past the end of values, gives null. values is rewritten in place.
        Vector<String> cells = new Vector<String>();
        for (int i = 0; i < columnMap.size(); i++) {
            Integer at = cellMappings.get(i);
            cells.add(at == null || at >= values.size() ? null : values.get(at));
        }
        values.clear();
        values.addAll(cells);
    }

    /** Renames the columns named after a property of the attributes (such as other:internalname) to the attribute names. */
    public static void renameColumns(HashMap<String, Integer> columnMap, AttributeList attributes, String property, boolean ignoreCase) {
        HashMap<String, Integer> renamed = new HashMap<String, Integer>();
        // Keys with no matching attribute keep their name, and the first matching attribute wins.
        // When two keys map to one name only one position survives, and HashMap order decides
        // which.
        for (String key : columnMap.keySet()) {
            String name = key;
            for (Attribute attribute : attributes.getAll()) {
                if (ignoreCase ? StringUtils.equalsIgnoreCase(key, attribute.getProperty(property)) : key.equals(attribute.getProperty(property))) {
                    name = attribute.getName();
                    break;
                }
            }
            renamed.put(name, columnMap.get(key));
        }
        columnMap.clear();
        columnMap.putAll(renamed);
    }

    /** The value a condition compares the column with for equality, or null. */
    public static String findColumnValue(SqlExpression condition, String column) {
        // Looks through groups and AND only, so OR branches are not searched. Only column =
        // literal counts, not literal = column. The left side is searched first, so the first
        // equality found wins. A null condition gives null.
        if (condition instanceof GroupExpression) {
            return findColumnValue(((GroupExpression) condition).getInner(), column);
        }
        if (condition instanceof LogicalExpression && ((LogicalExpression) condition).getLogicType() == LogicType.And) {
            String value = findColumnValue(((LogicalExpression) condition).getLeft(), column);
            return value != null ? value : findColumnValue(((LogicalExpression) condition).getRight(), column);
        }
        if (condition instanceof Comparison && condition.getOperator() == Operator.EQUAL) {
            Comparison comparison = (Comparison) condition;
            if (comparison.getLeft() instanceof ColumnReference && StringUtils.equalsIgnoreCase(comparison.getLeft().getName(), column)
                    && comparison.getRight() instanceof TypedValue) {
                return ((TypedValue) comparison.getRight()).getText();
            }
        }
        return null;
    }

    public static String toQueryString(ArrayList<QueryParam> parameters) {
        StringBuilder query = new StringBuilder();
        for (QueryParam parameter : parameters) {
            // An empty list gives "" with no ?. Example: name "a b" with value "1+1" gives
            // ?a%20b=1%2B1.
            query.append(query.length() == 0 ? "?" : "&").append(StringUtils.escapeUrl(parameter.getName()))
                    .append('=').append(StringUtils.escapeUrl(parameter.getValue()));
        }
        return query.toString();
    }

    public static int parseIndex(String value) {
        // Missing, blank or non-numeric text gives 0.
        return StringUtils.parseInt(value, 0);
    }

    /** The JSON kind a value of this SQL type is written as. */
    public static int toJsonType(int sqlType, int defaultType) {
        switch (sqlType) {
            // Unlisted codes, negative ones included, take defaultType.
            case -6: case -5: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
                return JsonType.NUMBER;
            case 16:
                return JsonType.BOOLEAN;
            default:
                return defaultType;
        }
    }

    /** Whether the command runs without the SQL parser: only stored procedures (command type 4) do. */
    public static boolean supportsCommand(RequestContext context, SqlCommand command) {
        return command.getCommandType() == 4;
    }

    /** The kind of literal a value of this SQL type is written as. */
    public static ValueType toValueType(int sqlType) {
        switch (sqlType) {
            case -7: case 16:
                return ValueType.BOOLEAN;
            case -6: case 5: case 4: case -5: case 2: case 3: case 6: case 7: case 8:
                return ValueType.NUMBER;
            case 91: case 92: case 93:
                return ValueType.DATETIME;
            default:
                return ValueType.STRING;
        }
    }

    /** The parameter of that name, ignoring case and a leading @, or null. */
    public static ParameterDef findParameter(ParameterSet parameters, String name) {
        // Strips one leading @ only, so @@x looks up @x. A null parameter set gives null.
        String key = name.startsWith("@") ? name.substring(1) : name;
        for (int i = 0; parameters != null && i < parameters.size(); i++) {
            if (StringUtils.equalsIgnoreCase(parameters.get(i).getName(), key)) {
                return parameters.get(i);
            }
        }
        return null;
    }
}
