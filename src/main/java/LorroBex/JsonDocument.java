/*
 * Collects path/value pairs into nested insertion-ordered maps and lists, then writes the tree
 * under the top-level json member as compact JSON text. put walks or creates one container per
 * path step and stores each leaf as {value, type}; toString then writes the tree recursively.
 */
package LorroBex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A JSON document built from path/value pairs: {@code /json/a/b} names a member, {@code json[0]/a} an array element. */
public class JsonDocument {
    private final LinkedHashMap<String, Object> top = new LinkedHashMap<String, Object>();

    @SuppressWarnings("unchecked")
    public void put(String path, String value, int type) {
        String[] steps = StringUtils.split(path.startsWith("/") ? path.substring(1) : path, "/");
        Map<String, Object> container = top;
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            boolean last = i == steps.length - 1;
            // The leaf is prepared up front, but for a middle step with no index this fresh map is
            // discarded in favour of the existing or newly created container.
            Object leaf = last ? new Object[]{value, type} : new LinkedHashMap<String, Object>();
            // A bracket counts as an index only when it is not the first character, so a step like
            // "[0]" is a plain member name; a non-numeric index makes parseInt throw
            // NumberFormatException.
            if (step.endsWith("]") && step.indexOf('[') > 0) {
                int index = Integer.parseInt(step.substring(step.indexOf('[') + 1, step.length() - 1));
                List<Object> list = (List<Object>) container.get(step.substring(0, step.indexOf('[')));
                if (list == null) {
                    list = new ArrayList<Object>();
                    container.put(step.substring(0, step.indexOf('[')), list);
                }
                // The list is padded with empty maps up to the index: putting "x" at json/a[2]
                // gives {"a":[{},{},"x"]}.
                while (list.size() <= index) {
                    list.add(new LinkedHashMap<String, Object>());
                }
                if (last) {
                    // The last step replaces whatever sat at that index, so a later put to the
                    // same path overwrites the value.
                    list.set(index, leaf);
                }
                leaf = list.get(index);
            } else if (last) {
                // A plain last step likewise overwrites an earlier value under the same member
                // name.
                container.put(step, leaf);
            } else {
                leaf = container.get(step);
                if (leaf == null) {
                    leaf = new LinkedHashMap<String, Object>();
                    container.put(step, leaf);
                }
            }
            if (!last) {
                container = (Map<String, Object>) leaf;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        // Only the json member is written; any other top-level name is ignored, and an empty
        // document gives "{}".
        write(top.containsKey("json") ? top.get("json") : new LinkedHashMap<String, Object>(), out);
        return out.toString();
    }

    private static void write(Object node, StringBuilder out) {
        if (node instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                out.append(separator);
                // Keys go through appendJsonString, the same way string values do; LinkedHashMap
                // keeps members in the order of their first put.
                StringUtils.appendJsonString((String) entry.getKey(), true, out);
                out.append(':');
                write(entry.getValue(), out);
                separator = ",";
            }
            out.append('}');
        } else if (node instanceof List) {
            out.append('[');
            String separator = "";
            for (Object element : (List<?>) node) {
                out.append(separator);
                write(element, out);
                separator = ",";
            }
            out.append(']');
        } else {
            Object[] value = (Object[]) node;
            // A null value writes null whatever its type; non-STRING types are appended as raw
            // text, so numbers and booleans appear unquoted.
            if (value[0] == null) {
                out.append("null");
            } else if ((Integer) value[1] == JsonType.STRING) {
                StringUtils.appendJsonString((String) value[0], true, out);
            } else {
                out.append(value[0]);
            }
        }
    }
}
