package LorroBex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds the REST path and parameters of a statement against a table: the comparisons, sort order and filters. */
public abstract class BaseSpecBuilder {
    protected SqlStatement criteria;
    protected ColumnSet table;
    protected TableMetadata entity;
    protected StatementType operation = StatementType.SELECT;
    protected String query;
    protected Hashtable<String, FilterEntry> filters = new Hashtable<String, FilterEntry>();
    protected Hashtable<String, FilterEntry> insertValues = new Hashtable<String, FilterEntry>();
    /**
     * True once appendSortOrder has taken any sort item.
     */
    private boolean ordered;
    protected boolean criteriaSent;

    protected BaseSpecBuilder(SqlStatement criteria, ColumnSet table) {
        this.criteria = criteria;
        this.table = table;
    }

    public void setTable(TableMetadata entity) {
        this.entity = entity;
    }

    public void setQueryType(StatementType operation) {
        this.operation = operation;
    }

    protected abstract void buildQueryString() throws MetadataException;

    /** Reads the criteria and the sort order, then builds the URL; an error found in the criteria is thrown here. */
    public void prepare() throws LoadException {
        // Criteria are read before the sort order, and both before the URL, so buildQueryString
        // sees every filter they add.
        criteriaSent = validateCriteria(criteria.getCriteria());
        for (SortItem item : criteria.getOrderBy()) {
            // The |= keeps the flag set once any one sort item is accepted.
            ordered |= appendSortOrder(item);
        }
        Exception error = ((SearchSpecBuilder) this).error;
        if (error != null) {
            throw error instanceof LoadException ? (LoadException) error : ExceptionUtils.wrap(error);
        }
        buildQueryString();
    }

    /** Builds the URL again from the filters as they are now. */
    public void updateUrl() throws MetadataException {
        buildQueryString();
    }

    public String getUrl() {
        return query;
    }

    public void setBaseUrl(String url) {
        this.query = url;
    }

    public boolean hasOrdering() {
        return ordered;
    }

    /** Whether every condition of the WHERE clause went to the server. */
    public boolean isCriteriaSent() {
        return criteriaSent;
    }

    public boolean hasPaging() {
        return filters.containsKey("limit") || filters.containsKey("offset");
    }

    public Hashtable<String, FilterEntry> getFilters() {
        return filters;
    }

    public abstract boolean validateCriteria(SqlExpression filter);

    public abstract boolean handleComparison(Operator operator, Condition left, Condition right, boolean orGroupFound) throws MetadataException;

    public abstract boolean appendSortOrder(SortItem item);

    /** A comparison of a column of the table with a value (or list) goes to handleComparison; anything else is not sent. */
    public boolean buildLogicalExpression(SqlExpression expression, ArrayList<FilterEntry> discoveredExpandFields, boolean orGroupFound) throws MetadataException {
        // With no WHERE clause there is nothing to send, which counts as fully sent.
        if (expression == null) {
            return true;
        }
        // Only a comparison of a column with a value can be sent; false marks the condition as not
        // sent.
        if (!(expression instanceof Comparison) || !(((Comparison) expression).getLeft() instanceof ColumnReference)) {
            return false;
        }
        Comparison comparison = (Comparison) expression;
        Condition left = new Condition();
        try {
            // A column the table does not know makes the comparison unsendable rather than an
            // error.
            left.metadata = table.findColumn(comparison.getLeft().getName());
        } catch (MetadataException e) {
            return false;
        }
        // The column name is passed on in lower case.
        left.value = comparison.getLeft().getName().toLowerCase();
        Condition right = new Condition();
        if (comparison.getRight() instanceof ValueList) {
            right.values = new ArrayList<String>();
            for (SqlExpression item : ((ValueList) comparison.getRight()).getItems()) {
                // Entries that are not plain values become null, so the list keeps its positions.
                right.values.add(item instanceof TypedValue ? ((TypedValue) item).getText() : null);
            }
        } else if (comparison.getRight() instanceof TypedValue) {
            right.value = ((TypedValue) comparison.getRight()).getText();
        } else if (comparison.getRight() != null) {
            return false;
        }
        return handleComparison(comparison.getOperator(), left, right, orGroupFound);
    }

    /**
     * The path whose {name} parts all have a parameter, the one with most of them (else the first path), with those filled in; with appendQuery
     * the other parameters follow as a query string, sorted ignoring case, values encoded when encode is set.
     */
    public static String buildParams(Hashtable<String, FilterEntry> parameters, String[] paths, boolean keepEmpty, boolean quote, boolean appendQuery, boolean inBody, boolean encode) {
        // Case-insensitive keys: {Id} in a path matches a parameter named id, and the query string
        // comes out sorted ignoring case.
        TreeMap<String, String> remaining = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (String name : parameters.keySet()) {
            remaining.put(name, parameters.get(name).getValue());
        }
        Pattern placeholder = Pattern.compile("\\{([^}]*)\\}");
        // paths must have at least one entry; paths[0] is used when no path has all of its
        // placeholders filled.
        String path = paths[0];
        int most = -1;
        for (String candidate : paths) {
            boolean filled = true;
            int count = 0;
            for (Matcher m = placeholder.matcher(candidate); m.find(); count++) {
                filled &= remaining.containsKey(m.group(1));
            }
            // The strict > keeps the earlier path on a tie. Example: /items and /items/{id} with
            // id set picks /items/{id}; without id, /items.
            if (filled && count > most) {
                path = candidate;
                most = count;
            }
        }
        StringBuilder result = new StringBuilder();
        Matcher m = placeholder.matcher(path);
        while (m.find()) {
            // Removed so a parameter used in the path is not repeated in the query string. A
            // missing or null value leaves the {name} text in place.
            String value = remaining.remove(m.group(1));
            // quoteReplacement stops $ and backslash in values from being read as group
            // references.
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : encode ? StringUtils.escapeUrl(value) : value));
        }
        m.appendTail(result);
        if (appendQuery) {
            // Appends with & when the chosen path already has a query string.
            String separator = result.indexOf("?") < 0 ? "?" : "&";
            for (String name : remaining.keySet()) {
                // A null value is written as name= with nothing after it.
                String value = remaining.get(name) == null ? "" : remaining.get(name);
                result.append(separator).append(name).append('=').append(encode ? StringUtils.escapeUrl(value) : value);
                separator = "&";
            }
        }
        return result.toString();
    }
}
