package LorroBex;

import java.util.ArrayList;
import java.util.Hashtable;

/** The input parameters of one operation and the rows it writes: a current row, committed in turn. */
public class PageData {
    private final RequestContext context;
    private final Hashtable<String, Object> parameters = new Hashtable<String, Object>();
    private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    private final ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
    private ResultRow row = new ResultRow();

    public PageData(RequestContext context) {
        this.context = context;
    }

    public RequestContext getContext() {
        return context;
    }

    public void setParameter(String name, Object value) {
        // Names are lower-cased here and in getObject, so lookups ignore case; a null value throws
        // NullPointerException, as Hashtable takes no nulls.
        parameters.put(name.toLowerCase(), value);
    }

    public String getParameter(String name) {
        Object value = getObject(name);
        // Non-string values come back through String.valueOf; a missing parameter gives null.
        return value == null ? null : String.valueOf(value);
    }

    public Object getObject(String name) {
        return parameters.get(name.toLowerCase());
    }

    public Object getAttribute(String name) {
        // Attribute names keep their case, unlike parameter names.
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public ResultRow getRow() {
        return row;
    }

    public void setValue(String name, String value) {
        row.setValue(name, value);
    }

    /** Appends the current row to the output (unless it has no columns) and starts an empty one. */
    public void commitRow() {
        // A row with no columns is dropped, but a fresh row is started either way.
        if (row.getColumnNames().length > 0) {
            rows.add(row);
        }
        row = new ResultRow();
    }

    public ArrayList<ResultRow> getRows() {
        // The list itself, in commit order.
        return rows;
    }
}
