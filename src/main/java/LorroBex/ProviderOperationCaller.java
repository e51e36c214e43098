package LorroBex;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start of the program: runs one SQL statement against the Oracle ERP Cloud REST API and prints its rows. A table
 * with an embedded script (ErpScriptCatalog) runs the script's operation: listtables lists the tables of a schema,
 * listcolumns the columns of a table; the values the WHERE clause sets with = are the operation's inputs. A SELECT from any
 * other table or view (Finders included) is read through the REST API by ViewRowsLoader, page by page.
 */
public class ProviderOperationCaller {
    /**
     * Finds the first operationName attribute of a script, in any case; group 1 is the operation.
     */
    private static final Pattern OPERATION = Pattern.compile("attr=\"operationName\" value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Matches EXEC or EXECUTE and the procedure name; DOTALL lets group 2 take the inputs across
     * lines.
     */
    private static final Pattern EXEC = Pattern.compile("\\s*EXEC(?:UTE)?\\s+(\\w+)(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** args[0]: a connection string such as {@code URL=http://host:port/;User=u;Password=p}; args[1]: the statement. */
    public static void main(String[] args) {
        // Exit code 2 is wrong usage; a LoadException prints its message and exits with 1.
        if (args.length < 2) {
            System.err.println("Usage: ProviderOperationCaller \"URL=https://host/;User=name;Password=secret\" \"SELECT * FROM sys_tables WHERE SchemaName='Financials'\"");
            System.exit(2);
        }
        try {
            print(call(new ServerSession(args[0]), args[1]), System.out);
        } catch (LoadException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Runs one statement and gives its rows. */
    public static ArrayList<ResultRow> call(RequestContext context, String sql) throws LoadException {
        Matcher exec = EXEC.matcher(sql);
        // EXEC is routed before parsing, so the SQL parser never sees it.
        if (exec.matches()) {
            return execute(context, exec.group(1), exec.group(2));
        }
        QueryDefinition query = new QueryDefinition(sql);
        SqlStatement statement = query.getStatement();
        // An unparsed statement, or one without a table, has no script and so no operation.
        String script = statement == null || statement.getTableName() == null ? null
                : ErpScriptCatalog.getDefault().getScript(statement.getTableName() + ".rsd");
        Matcher operation = OPERATION.matcher(script == null ? "" : script);
        // This is checked before the SELECT-only rule so Name#TEMP inserts still run, and the
        // suffix test ignores case. An unparsed statement is never INSERT, so statement is set
        // here.
        if (query.getStatementType() == StatementType.INSERT && StringUtils.endsWith(statement.getTableName(), "#TEMP", true)) {
            return insertTemp(context, query);
        }
        if (query.getStatementType() != StatementType.SELECT) {
            throw ErrorFactory.create(0, "The statement has no route here; only SELECT, INSERT INTO Name#TEMP and EXEC DownloadFile|DownloadImage run: {0}", new Object[]{sql});
        }
        // A script without operationName, or no script at all, reads the table as a view; a lone
        // COUNT(*) is then totalled.
        if (!operation.find()) {
            return select(statement, count(statement.getColumns(), loadView(context, query)));
        }
        PageData page = new PageData(context);
        page.setParameter("operationname", operation.group(1));
        // Only equalities joined by AND become inputs.
        setInputs(statement.getCriteria(), page);
        if (TableUtils.isTableRequest(page)) {
            new ModuleResourceMappings().process(context, query, new ParameterSource(page));
        } else if (TableUtils.isColumnRequest(page)) {
            new ResourceAttributeLoader().initialize(context, query, new ParameterSource(page));
        } else {
            // Any operation other than a table or column request is refused.
            throw ErrorFactory.create(0, "The operation {0} of {1} has no route here.", new Object[]{operation.group(1), statement.getTableName()});
        }
        return select(statement, page.getRows());
    }

    /** Reads the rows of a SELECT from a table or view, one ViewRowsLoader per page, until there is no next page or, but for a COUNT(*), LIMIT rows. */
    private static ArrayList<ResultRow> loadView(RequestContext context, QueryDefinition query) throws LoadException {
        PageData page = new PageData(context);
        PagedProvider pages = new PagedProvider();
        page.setAttribute("PageProvider", pages);
        // LIMIT stops paging early, but not under COUNT(*), which must see every row; a missing or
        // zero LIMIT reads all pages.
        int limit = query.getStatement().getLimit() == null || isCount(query.getStatement().getColumns()) ? 0 : query.getStatement().getLimit().asInt(0);
        // The first page is read without rows@next; each later page carries the token the page
        // before gave.
        for (String next = null; ; page.setParameter("rows@next", next)) {
            new ViewRowsLoader().process(context, query, new ParameterSource(page));
            if (limit > 0 && page.getRows().size() >= limit) {
                // Copied so the result holds no view of the page's list. E.g. LIMIT 30 with pages
                // of 25 stops after the second page and keeps 30 of 50.
                return new ArrayList<ResultRow>(page.getRows().subList(0, limit));
            }
            if ((next = pages.getNextPage()) == null) {
                return page.getRows();
            }
        }
    }

    /** INSERT INTO Name#TEMP (...) VALUES (...): the row joins the connection's temp table, which a Name#TEMP value of an insert reads. */
    private static ArrayList<ResultRow> insertTemp(RequestContext context, QueryDefinition query) throws LoadException {
        Hashtable values;
        try {
            values = new StatementValueCollector(context).collectValues(new SqlCommand(query, 1), new ParameterSet());
        } catch (Exception e) {
            throw ExceptionUtils.wrap(e);
        }
        ResultRow row = new ResultRow();
        for (Object name : values.keySet()) {
            // Names are lower-cased, and String.valueOf turns a null value into the text "null".
            row.setValue(name.toString().toLowerCase(), String.valueOf(values.get(name)));
        }
        // Keyed per connection, e.g. conn3/items#temp, so sessions don't see each other's rows;
        // rows are only ever added.
        String table = context.getConnectionId() + "/" + query.getStatement().getTableName().toLowerCase();
        if (TempTableReader.tables.get(table) == null) {
            TempTableReader.tables.put(table, new ArrayList<ResultRow>());
        }
        TempTableReader.tables.get(table).add(row);
        PageData page = new PageData(context);
        // The inserted row comes back as the result's one row.
        MetadataKeys.writeRows(page, new ArrayList<Vector>(List.of(row.getValues())), row.getColumnMap());
        return page.getRows();
    }

    /** EXEC Name Input='value', ...: the procedure's script (Name.rsb) names the operation; DownloadFile and DownloadImage run. */
    private static ArrayList<ResultRow> execute(RequestContext context, String procedure, String inputs) throws LoadException {
        Matcher operation = OPERATION.matcher(StringUtils.ifEmpty(ErpScriptCatalog.getDefault().getScript(procedure + ".rsb"), ""));
        // Only these two operations have a handler; the name test ignores case.
        if (!operation.find() || !StringUtils.containsElement(new String[]{"downloadfile", "downloadimage"}, operation.group(1), true)) {
            throw ErrorFactory.create(0, "The procedure {0} has no route here; only DownloadFile and DownloadImage run.", new Object[]{procedure});
        }
        PageData page = new PageData(context);
        page.setParameter("operationname", operation.group(1));
        SqlTokenizer tokens = new SqlTokenizer(inputs);
        // Tokens come as name, =, value, then an optional comma; the second token is skipped
        // without checking that it is =.
        for (String name = tokens.next(); name != null; name = tokens.next()) {
            tokens.next();
            String value = StringUtils.ifEmpty(tokens.next(), "");
            // A quoted value loses its quotes and '' becomes ': 'O''Brien' gives O'Brien.
            page.setParameter(name, value.startsWith("'") ? value.substring(1, value.length() - 1).replace("''", "'") : value);
            if (",".equals(tokens.peek())) {
                tokens.next();
            }
        }
        // No query is passed; the inputs travel on the page.
        new AttachmentDownloader().process(context, null, new ParameterSource(page));
        return page.getRows();
    }

    /** A COUNT(*) gives one row, the sum of the rows' counts, where a row without one (read to check a condition) counts one. */
    private static ArrayList<ResultRow> count(SelectorList selected, ArrayList<ResultRow> rows) {
        if (!isCount(selected)) {
            return rows;
        }
        // The count column takes the alias, or count when there is none.
        String name = StringUtils.ifEmpty(selected.get(0).getAlias(), "count");
        int count = 0;
        for (ResultRow row : rows) {
            // E.g. rows with counts 3 and 4 plus one row without a count give 8.
            count += StringUtils.parseInt(row.get(name), 1);
        }
        ResultRow total = new ResultRow();
        total.setValue(name, String.valueOf(count));
        return new ArrayList<ResultRow>(List.of(total));
    }

    private static boolean isCount(SelectorList selected) {
        // Only a lone COUNT(*) counts; COUNT beside other columns is not totalled.
        return selected.size() == 1 && selected.get(0) instanceof CountSelector;
    }

    /** Keeps the first LIMIT rows and the selected columns (all for * and COUNT(*)), each named by its alias where it has one. */
    private static ArrayList<ResultRow> select(SqlStatement statement, ArrayList<ResultRow> rows) {
        int limit = statement.getLimit() == null ? 0 : statement.getLimit().asInt(0);
        // LIMIT applies again because operation rows are not cut earlier; the copy leaves the
        // input list untouched.
        ArrayList<ResultRow> first = new ArrayList<ResultRow>(limit > 0 && rows.size() > limit ? rows.subList(0, limit) : rows);
        for (SelectColumn column : statement.getColumns()) {
            // A * or COUNT(*) anywhere in the list keeps every column.
            if (column.getName().equals("*") || column instanceof CountSelector) {
                return first;
            }
        }
        ArrayList<ResultRow> result = new ArrayList<ResultRow>();
        for (ResultRow row : first) {
            ResultRow kept = new ResultRow();
            for (SelectColumn column : statement.getColumns()) {
                String name = StringUtils.ifEmpty(column.getAlias(), column.getName());
                // A column the row lacks is still present, as null.
                kept.setValue(name, null);
                for (String key : row.getColumnNames()) {
                    // Names match ignoring case, and when several keys match the last one wins.
                    if (key.equalsIgnoreCase(column.getName())) {
                        kept.setValue(name, row.get(key));
                    }
                }
            }
            result.add(kept);
        }
        return result;
    }

    private static void setInputs(SqlExpression condition, PageData page) {
        // Parentheses and AND are walked; OR and every other operator set nothing, so conditions
        // under an OR give no inputs.
        if (condition instanceof GroupExpression) {
            setInputs(((GroupExpression) condition).getInner(), page);
        } else if (condition instanceof LogicalExpression && ((LogicalExpression) condition).getLogicType() == LogicType.And) {
            setInputs(((LogicalExpression) condition).getLeft(), page);
            setInputs(((LogicalExpression) condition).getRight(), page);
        } else if (condition instanceof Comparison && condition.getOperator() == Operator.EQUAL
                && ((Comparison) condition).getRight() instanceof TypedValue) {
            // Only column = literal sets an input; an equality against another column does not.
            page.setParameter(((Comparison) condition).getLeft().getName(), ((TypedValue) ((Comparison) condition).getRight()).getText());
        }
    }

    /** A header line of the column names, then one line per row; tab-separated. */
    public static void print(ArrayList<ResultRow> rows, PrintStream out) {
        // The columns are the union over all rows in first-seen order; a missing or null value
        // prints as an empty field.
        LinkedHashSet<String> columns = new LinkedHashSet<String>();
        for (ResultRow row : rows) {
            columns.addAll(Arrays.asList(row.getColumnNames()));
        }
        out.println(String.join("\t", columns));
        for (ResultRow row : rows) {
            ArrayList<String> values = new ArrayList<String>();
            for (String column : columns) {
                values.add(StringUtils.ifEmpty(row.get(column), ""));
            }
            out.println(String.join("\t", values));
        }
    }
}
