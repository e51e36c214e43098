/*
 * Parses the text with Jackson into a Node tree, where array elements get index names 0, 1, and so
 * on. read collects the nodes that the repeat paths select, and readRows finds the innermost
 * matches. emit builds one row for each such match: walk copies the scalars, freeKey renames
 * clashing keys, and the parameter paths are then looked up in the kept document. Rows reach the
 * page only through the initializer, which emit calls after each row is filled. The tree and the
 * taken key set are per-reader state, so reads must not overlap.
 */
package LorroBex;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON document into rows. Paths such as {@code /json/items/} name the repeated elements (the root is
 * {@code json}; a step on an array applies to each element, {@code *} takes every member or element, and a path
 * ending on an array takes its elements). Each matched element without matched elements inside gives one row,
 * in document order, holding the scalars of it and of the matched elements around it. A key is the path from
 * the nearest matched element, with the indices of other arrays as segments ({@code links.0.href}); a key already
 * taken is prefixed with the names of the enclosing elements until it is free ({@code attributes.name}).
 */
public class JsonRowReader {
    private static final JsonFactory FACTORY = new JsonFactory();

    private final PageData page;
    private Initializer initializer;
    private char pathSeparator = '.';
    private boolean onDemand;
    private ReadMode mode = ReadMode.STANDARD;
    private boolean strictPaths;
    private String[] repeatPaths = new String[0];
    private Hashtable<String, String> parameters = new Hashtable<String, String>();
    /**
     * The parsed tree is kept between read and complete because emit still selects parameter
     * values from it.
     */
    private Node document;
    /**
     * Column keys already used in the row being built; emit resets it for each row.
     */
    private HashSet<String> taken;

    public JsonRowReader(PageData page) {
        this.page = page;
    }

    public void setInitializer(Initializer initializer) {
        this.initializer = initializer;
    }

    public void setPathSeparator(char pathSeparator) {
        this.pathSeparator = pathSeparator;
    }

    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    public void setMode(ReadMode mode) {
        this.mode = mode;
    }

    public void setStrictPaths(boolean strictPaths) {
        this.strictPaths = strictPaths;
    }

    public void setRepeatPaths(String[] repeatPaths) {
        this.repeatPaths = repeatPaths;
    }

    /** Maps paths to columns whose values every row gets. */
    public void setParameters(Hashtable<String, String> parameters) {
        this.parameters = parameters;
    }

    public void read(String json) throws LoadException {
        document = parse(json);
        HashSet<Node> matched = new HashSet<Node>();
        for (String path : repeatPaths) {
            // Blank paths are skipped, and duplicate matches across paths collapse in the set.
            if (!StringUtils.isEmpty(path.trim())) {
                matched.addAll(select(document, path, null));
            }
        }
        if (matched.isEmpty()) {
            // With no matches, the whole document becomes a single row.
            emit(document, new HashSet<Node>());
        } else {
            readRows(document, matched);
        }
    }

    /** Drops the document read last. */
    public void complete() {
        document = null;
    }

    private void readRows(Node node, HashSet<Node> matched) throws LoadException {
        // A match that contains other matches gives no row of its own; its innermost matches do,
        // and its scalars are copied into theirs.
        if (matched.contains(node) && !hasMatchInside(node, matched)) {
            emit(node, matched);
            return;
        }
        for (Node child : node.children) {
            readRows(child, matched);
        }
    }

    private boolean hasMatchInside(Node node, HashSet<Node> matched) {
        for (Node child : node.children) {
            if (matched.contains(child) || hasMatchInside(child, matched)) {
                return true;
            }
        }
        return false;
    }

    private void emit(Node leaf, HashSet<Node> matched) throws LoadException {
        HashSet<Node> chain = new HashSet<Node>();
        Node outermost = leaf;
        // chain holds every matched node from the leaf up to the root, and outermost ends as the
        // highest of them, or the leaf itself when none matched.
        for (Node n = leaf; n != null; n = n.parent) {
            if (matched.contains(n)) {
                chain.add(n);
                outermost = n;
            }
        }
        ResultRow row = page.getRow();
        // The page's row gets a fresh, empty value map before filling.
        row.setValues(new HashMap<String, String>());
        taken = new HashSet<String>();
        if (outermost.children.isEmpty() && !outermost.container) {
            // A scalar match, such as a string inside a matched array, has no children, so its own
            // name and value form the column.
            row.setValue(outermost.name, outermost.value);
        }
        walk(outermost, outermost, "", row, matched, chain);
        for (Map.Entry<String, String> mapping : parameters.entrySet()) {
            int i = 0;
            // Other rows' matches are skipped, so a parameter path only sees this row's elements
            // and unmatched parts of the document.
            for (Node n : select(document, mapping.getKey(), matched.isEmpty() ? null : chainFilter(matched, chain))) {
                if (!n.container) {
                    // Repeated hits get numbered names: for column "id", two scalars give "id" and
                    // "id.1"; container hits are passed over and not counted.
                    row.setValue(i == 0 ? mapping.getValue() : mapping.getValue() + pathSeparator + i, n.value);
                    i++;
                }
            }
        }
        if (initializer != null) {
            initializer.addColumns(page);
        }
    }

    private HashSet<Node> chainFilter(HashSet<Node> matched, HashSet<Node> chain) {
        HashSet<Node> off = new HashSet<Node>(matched);
        off.removeAll(chain);
        return off;
    }

    private void walk(Node node, Node base, String prefix, ResultRow row, HashSet<Node> matched, HashSet<Node> chain) {
        for (Node child : node.children) {
            // Matched siblings outside this row's chain are left out because they produce their
            // own rows.
            if (matched.contains(child) && !chain.contains(child)) {
                continue;
            }
            if (chain.contains(child) && child.container) {
                // Entering a deeper matched container restarts the key prefix, so keys stay
                // relative to the nearest matched element.
                walk(child, child, "", row, matched, chain);
            } else if (child.container) {
                // Unmatched containers add their name to the prefix, so {"tags":["a","b"]} gives
                // tags.0 and tags.1.
                walk(child, base, prefix + child.name + pathSeparator, row, matched, chain);
            } else {
                String key = freeKey(prefix + child.name, base, matched);
                taken.add(key);
                row.setValue(key, child.value);
            }
        }
    }

    private String freeKey(String key, Node base, HashSet<Node> matched) {
        // While the key clashes, it climbs from base toward the root, prefixing each node's name
        // but skipping matched array elements: with name already taken, a matched attributes
        // object turns name into attributes.name. Past the root, the last key is used even if it
        // is still taken.
        for (Node n = base; taken.contains(key) && n != null; n = n.parent) {
            if (!(n.index && matched.contains(n))) {
                key = n.name + pathSeparator + key;
            }
        }
        return key;
    }

    /** The nodes a path names, leaving out the nodes in skip. */
    static List<Node> select(Node root, String path, HashSet<Node> skip) {
        String[] steps = StringUtils.split(trimSlashes(path), "/");
        List<Node> current = new ArrayList<Node>();
        // Only a path whose first step names the root ("json") can select anything; otherwise the
        // result is empty.
        if (steps.length > 0 && steps[0].equals(root.name)) {
            current.add(root);
        }
        for (int i = 1; i < steps.length; i++) {
            List<Node> next = new ArrayList<Node>();
            for (Node node : current) {
                step(node, steps[i], next, skip);
            }
            current = next;
        }
        List<Node> result = new ArrayList<Node>();
        for (Node node : current) {
            // A path ending on an array yields its elements: /json/items/ on {"items":[{},{}]}
            // gives the two element nodes.
            if (node.array) {
                for (Node element : node.children) {
                    if (skip == null || !skip.contains(element)) {
                        result.add(element);
                    }
                }
            } else {
                result.add(node);
            }
        }
        return result;
    }

    private static void step(Node node, String name, List<Node> next, HashSet<Node> skip) {
        for (Node child : node.children) {
            if (skip != null && skip.contains(child)) {
                continue;
            }
            // A named step applied to an array descends into each element and looks for the name
            // there, so /json/items/id finds every element's id; "*" instead takes the elements
            // themselves.
            if (node.array && !name.equals("*")) {
                step(child, name, next, skip);
            } else if (name.equals("*") || child.name.equals(name)) {
                next.add(child);
            }
        }
    }

    private static String trimSlashes(String path) {
        String p = path.trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    static Node parse(String json) throws LoadException {
        try (JsonParser parser = FACTORY.createParser(json)) {
            JsonToken token = parser.nextToken();
            // Empty text has no first token and is reported like a parse error; Jackson's parse
            // errors are IOExceptions, so both are wrapped as data-source errors.
            if (token == null) {
                throw new IOException("No JSON content.");
            }
            // Only the first top-level value is read; any text after it is not parsed.
            return readValue(parser, token, new Node(null, "json", false));
        } catch (IOException e) {
            throw ExceptionUtils.wrap(e, ErrorCategory.DATA_SOURCE);
        }
    }

    private static Node readValue(JsonParser parser, JsonToken token, Node node) throws IOException {
        if (token == JsonToken.START_OBJECT) {
            node.container = true;
            // The loop stops at END_OBJECT. A repeated member name adds another child with the
            // same name, and select returns both.
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                readValue(parser, parser.nextToken(), new Node(node, name, false));
            }
        } else if (token == JsonToken.START_ARRAY) {
            node.container = true;
            node.array = true;
            int i = 0;
            for (JsonToken t = parser.nextToken(); t != JsonToken.END_ARRAY; t = parser.nextToken()) {
                // Array elements are named by their position and flagged as index nodes, which
                // freeKey uses to skip matched elements.
                readValue(parser, t, new Node(node, String.valueOf(i++), true));
            }
        } else if (token != JsonToken.VALUE_NULL) {
            // Scalars keep Jackson's text, so 1 stays "1" and true stays "true"; JSON null leaves
            // value null and container false.
            node.value = parser.getText();
        }
        return node;
    }

    /** A member or element of the document; scalars hold their text (null for JSON null). */
    static class Node {
        /**
         * container is set for objects and arrays, and array only for arrays; an empty object is a
         * container with no children.
         */
        final Node parent;
        final String name;
        final boolean index;
        final List<Node> children = new ArrayList<Node>();
        boolean container;
        boolean array;
        String value;

        Node(Node parent, String name, boolean index) {
            this.parent = parent;
            this.name = name;
            this.index = index;
            if (parent != null) {
                parent.children.add(this);
            }
        }
    }
}
