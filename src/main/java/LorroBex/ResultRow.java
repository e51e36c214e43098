package LorroBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * One row: column names mapped to the positions of their values (rows given one column map share it).
 * Keys of array members carry the index as a segment ({@code links.0.href}); the stripped
 * form of a key leaves such numeric segments out ({@code links.href}).
 */
public class ResultRow {
    /**
     * Insertion order is kept; each value is an index into values.
     */
    private HashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
    private Vector<String> values = new Vector<String>();
    private boolean detached;

    public String get(String name) {
        Integer index = columns.get(name);
        // A shared column map can name more columns than this row holds, and those read as null.
        return index == null || index >= values.size() ? null : values.get(index);
    }

    /** The i-th value among the columns whose stripped form equals the stripped name. */
    public String getValue(String name, int i) {
        String stripped = strip(name);
        for (String key : columns.keySet()) {
            // i counts down over matches, so it is zero-based: with keys links.0.href and
            // links.1.href, getValue("links.href", 1) gives links.1.href.
            if (strip(key).equals(stripped) && i-- == 0) {
                return get(key);
            }
        }
        return null;
    }

    /** The column names matching the pattern ({@code *} = any run), directly or through their stripped form. */
    public String[] getValues(String pattern) {
        // \Q...\E quotes the text, and each * closes and reopens the quote around .*: links.*.href
        // becomes \Qlinks.\E.*\Q.href\E and matches links.0.href.
        Pattern regex = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
        ArrayList<String> keys = new ArrayList<String>();
        for (String key : columns.keySet()) {
            if (regex.matcher(key).matches() || regex.matcher(strip(key)).matches()) {
                keys.add(key);
            }
        }
        return StringUtils.toArray(keys);
    }

    /** The column names in the order of their positions. */
    public String[] getColumnNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (String key : columns.keySet()) {
            int i = names.size();
            // Insertion sort by position, since map order need not follow positions in a shared or
            // set map.
            while (i > 0 && columns.get(names.get(i - 1)) > columns.get(key)) {
                i--;
            }
            names.add(i, key);
        }
        return StringUtils.toArray(names);
    }

    /** How many columns have the stripped form of the name (see getValue(name, i)). */
    public int getValueCount(String name) {
        String stripped = strip(name);
        int count = 0;
        for (String key : columns.keySet()) {
            if (strip(key).equals(stripped)) {
                count++;
            }
        }
        return count;
    }

    public void setValue(String name, String value) {
        Integer index = columns.get(name);
        if (index == null) {
            // On a shared map a new name is added for every row sharing it, at this row's
            // values.size().
            columns.put(name, values.size());
            values.add(value);
        } else {
            values.set(index, value);
        }
    }

    public void removeValues(String pattern) {
        // Rebuilding gives the row a map of its own with positions renumbered from 0, so rows
        // sharing the old map are untouched.
        HashMap<String, String> kept = new LinkedHashMap<String, String>();
        for (String key : columns.keySet()) {
            kept.put(key, get(key));
        }
        for (String key : getValues(pattern)) {
            kept.remove(key);
        }
        setValues(kept);
    }

    /** Replaces the content with the given name/value pairs. */
    public void setValues(HashMap<String, String> content) {
        columns = new LinkedHashMap<String, Integer>();
        values = new Vector<String>();
        for (Map.Entry<String, String> entry : content.entrySet()) {
            setValue(entry.getKey(), entry.getValue());
        }
    }

    public Vector<String> getValues() {
        // The live vector; changes to it change the row.
        return values;
    }

    public void setValues(Vector<String> values) {
        this.values = values;
    }

    /** The row's own column map: changes to it change the row. */
    public HashMap<String, Integer> getColumnMap() {
        return columns;
    }

    /** Takes the column map as it is, shared with the other rows given it. */
    public void setColumnMap(HashMap<String, Integer> columnMap) {
        columns = columnMap;
    }

    /** Marks a row that is built on the side and belongs to no page. */
    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    private static String strip(String key) {
        // links.0.href gives links.href; 0.name gives .name and then name; a segment such as a1
        // stays.
        return key.replaceAll("(^|\\.)\\d+(?=\\.|$)", "").replaceAll("^\\.", "");
    }
}
