package LorroBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * One row: column names in insertion order mapped to the positions of their values.
 * Keys of array members carry the index as a segment ({@code links.0.href}); the stripped
 * form of a key leaves such numeric segments out ({@code links.href}).
 */
public class ResultRow {
    private LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
    private Vector<String> values = new Vector<String>();

    public String get(String name) {
        Integer index = columns.get(name);
        return index == null || index >= values.size() ? null : values.get(index);
    }

    /** The i-th value among the columns whose stripped form equals the stripped name. */
    public String getValue(String name, int i) {
        String stripped = strip(name);
        for (String key : columns.keySet()) {
            if (strip(key).equals(stripped) && i-- == 0) {
                return get(key);
            }
        }
        return null;
    }

    /** The column names matching the pattern ({@code *} = any run), directly or through their stripped form. */
    public String[] getValues(String pattern) {
        Pattern regex = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
        ArrayList<String> keys = new ArrayList<String>();
        for (String key : columns.keySet()) {
            if (regex.matcher(key).matches() || regex.matcher(strip(key)).matches()) {
                keys.add(key);
            }
        }
        return StringUtils.toArray(keys);
    }

    public String[] getColumnNames() {
        return StringUtils.keysOf(columns);
    }

    public void setValue(String name, String value) {
        Integer index = columns.get(name);
        if (index == null) {
            columns.put(name, values.size());
            values.add(value);
        } else {
            values.set(index, value);
        }
    }

    public void removeValues(String pattern) {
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
        return values;
    }

    public void setValues(Vector<String> values) {
        this.values = values;
    }

    public HashMap<String, Integer> getColumnMap() {
        return new HashMap<String, Integer>(columns);
    }

    public void setColumnMap(HashMap<String, Integer> columnMap) {
        columns = new LinkedHashMap<String, Integer>();
        columnMap.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e -> columns.put(e.getKey(), e.getValue()));
    }

    private static String strip(String key) {
        return key.replaceAll("(^|\\.)\\d+(?=\\.|$)", "").replaceAll("^\\.", "");
    }
}
