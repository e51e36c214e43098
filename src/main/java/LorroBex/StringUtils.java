/*
 * Static string helpers used across the package: null-tolerant tests and searches, splitting and
 * joining, case and name normalising, number and boolean parsing with defaults, Base64 and URL
 * encoding, JSON string escaping, and file name, extension and MIME lookups. Most of them accept
 * null and return null, false, -1 or a default instead of failing.
 */
package LorroBex;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StringUtils {

    /**
     * Whitespace counts as content, so " " is not empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String ifEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    /**
     * Two nulls are equal; null against a non-null value is not.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * A null on either side gives false; with ignoreCase, both sides are lower-cased first.
     */
    public static boolean contains(String value, String part, boolean ignoreCase) {
        if (value == null || part == null) {
            return false;
        }
        return ignoreCase ? value.toLowerCase().contains(part.toLowerCase()) : value.contains(part);
    }

    public static boolean containsElement(String[] values, String value, boolean ignoreCase) {
        return indexOf(values, value, ignoreCase) > -1;
    }

    /**
     * True at the first part found; an empty parts array gives false.
     */
    public static boolean containsAny(String value, String[] parts, boolean ignoreCase) {
        for (String part : parts) {
            if (contains(value, part, ignoreCase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ignoreCase argument, not the method name, decides the comparison; a null list gives
     * false.
     */
    public static boolean containsIgnoreCase(List<String> values, String value, boolean ignoreCase) {
        return values != null && containsElement(values.toArray(new String[0]), value, ignoreCase);
    }

    public static boolean startsWith(String value, String prefix, boolean ignoreCase) {
        // An empty prefix matches any non-null value.
        return value != null && prefix != null && value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String value, String suffix, boolean ignoreCase) {
        return value != null && suffix != null && value.length() >= suffix.length()
                && value.regionMatches(ignoreCase, value.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * The public form always compares ignoring case.
     */
    public static int indexOf(String[] values, String value) {
        return indexOf(values, value, true);
    }

    private static int indexOf(String[] values, String value, boolean ignoreCase) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                // Returns the first match; a null element matches only a null value, and a null
                // array gives -1.
                if (ignoreCase ? equalsIgnoreCase(values[i], value) : values[i] == null ? value == null : values[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Splits on the literal separator and keeps every empty token. */
    public static String[] split(String value, String separator) {
        if (value == null) {
            return new String[0];
        }
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        int at;
        // Example: "a;;b" split on ";" gives a, "" and b; an empty separator leaves the value as
        // one part.
        while (separator.length() > 0 && (at = value.indexOf(separator, start)) > -1) {
            parts.add(value.substring(start, at));
            start = at + separator.length();
        }
        // The tail is always added, so n separators give n + 1 parts; only a null value gives
        // none.
        parts.add(value.substring(start));
        return toArray(parts);
    }

    /** The regular expression of a SQL LIKE pattern: % stands for any run of characters, _ for one. */
    public static String likeToRegex(String pattern) {
        // Each wildcard closes and reopens the quoted run: "a%b_" becomes \Qa\E.*\Qb\E.\Q\E, which
        // matches "axxbz".
        return ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
    }

    public static String[] split(String value, char separator) {
        return split(value, String.valueOf(separator));
    }

    public static String replace(String value, String find, String replacement) {
        return value == null || isEmpty(find) ? value : value.replace(find, replacement);
    }

    public static String join(List<String> values) {
        return values == null ? "" : String.join(",", values);
    }

    /**
     * The end index is clamped to the array length but the start is not, so a start past the end
     * throws.
     */
    public static String join(String separator, String[] values, int from, int to) {
        return String.join(separator, Arrays.asList(values).subList(from, Math.min(to, values.length)));
    }

    public static String[] toArray(List<String> values) {
        return values.toArray(new String[0]);
    }

    public static ArrayList<String> toList(String[] values) {
        return new ArrayList<String>(Arrays.asList(values));
    }

    public static String[] sort(String[] values) {
        // Sorts a copy, so the caller's array keeps its order.
        String[] sorted = values.clone();
        Arrays.sort(sorted);
        return sorted;
    }

    public static void sort(ArrayList<String> values, Comparator<String> comparator) {
        Collections.sort(values, comparator);
    }

    public static String[] keysOf(Map<?, ?> map) {
        ArrayList<String> keys = new ArrayList<String>();
        // Keys become text through String.valueOf, so a null key gives "null".
        for (Object key : map.keySet()) {
            keys.add(String.valueOf(key));
        }
        return toArray(keys);
    }

    public static <K> Enumeration<K> keys(Map<K, ?> map) {
        // Enumerates a snapshot of the keys, so later changes to the map don't reach it.
        return Collections.enumeration(new ArrayList<K>(map.keySet()));
    }

    public static String toLowerCase(String value) {
        return value == null ? null : value.toLowerCase();
    }

    public static String toUpperCase(String value) {
        return value == null ? null : value.toUpperCase();
    }

    public static String capitalize(String value) {
        return isEmpty(value) ? value : value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    public static String toSimpleName(String value) {
        // Keeps only ASCII letters, digits and underscore: "Order-Id 2" gives "OrderId2".
        return value == null ? null : value.replaceAll("[^A-Za-z0-9_]", "");
    }

    public static String normalizeIdentifier(String value) {
        // Drops brackets and lower-cases: "[My Table]" gives "my table".
        return value == null ? null : value.replace("[", "").replace("]", "").toLowerCase();
    }

    public static String toPrefix(String value) {
        return value + "/";
    }

    public static String uniqueName(Set<String> used, String name, boolean ignoreCase) {
        String candidate = name;
        // Appends 1, 2 and so on until the name is unused: with a and a1 taken, a gives a2.
        for (int i = 1; containsElement(used.toArray(new String[0]), candidate, ignoreCase); i++) {
            candidate = name + i;
        }
        return candidate;
    }

    public static String valueOf(boolean value) {
        return String.valueOf(value);
    }

    public static String valueOf(int value) {
        return String.valueOf(value);
    }

    public static String toText(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            // Null, blank, non-numeric and out-of-range input all raise runtime exceptions here
            // and give the default; " 12" gives 12.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static boolean toBoolean(String value, boolean defaultValue) {
        // Only null or "" takes the default; "  " trims to "" and gives false, as does anything
        // other than true in some case.
        if (isEmpty(value)) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }

    public static String format(String pattern, Object[] args) {
        String result = pattern;
        for (int i = 0; args != null && i < args.length; i++) {
            // Placeholders are replaced in index order on the running result, so an argument whose
            // text contains {1} has it filled by the next argument; null arguments print as null.
            result = replace(result, "{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    public static String getMessage(Throwable e) {
        // Falls back to toString, which names the exception class, when there is no message.
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    public static String[] trimAll(String[] values, boolean dropEmpty) {
        ArrayList<String> result = new ArrayList<String>();
        for (String value : values) {
            // With dropEmpty, whitespace-only values are left out; the rest are kept trimmed.
            if (!dropEmpty || value.trim().length() > 0) {
                result.add(value.trim());
            }
        }
        return toArray(result);
    }

    public static String encodeBase64(String value) {
        return encodeBase64(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeBase64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    public static String toBase64(byte[] value) throws IOException {
        return encodeBase64(value);
    }

    public static byte[] decodeBase64(byte[] value) {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet.
        return Base64.getMimeDecoder().decode(value);
    }

    public static String escapeUrl(String value) {
        // URLEncoder form-encodes spaces as +, and a literal + already comes out as %2B, so this
        // replacement only affects spaces.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static void appendJsonString(String value, boolean quote, StringBuilder out) {
        if (quote) {
            out.append('"');
        }
        for (int i = 0; value != null && i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else if (c == '\t') {
                out.append("\\t");
            } else if (c < 0x20) {
                // Other control characters become a backslash-u escape with four hex digits, so
                // 0x01 gives the digits 0001; a null value writes only the quotes, if any.
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        if (quote) {
            out.append('"');
        }
    }

    public static String getFileName(String path) {
        // Cuts after the last / or \; with neither present, the index is -1 + 1 = 0 and the whole
        // path is kept.
        return path == null ? null : path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    public static String getExtension(String path) {
        String name = getFileName(path);
        // Example: "a/b.tar.gz" gives "gz", while "dir.x/file" gives "" because only the file name
        // is searched.
        return name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
    }

    public static String getMimeType(String extension) {
        // Guesses from a made-up file name with that extension; an unknown extension gives
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName("file." + extension);
        return type == null ? "application/octet-stream" : type;
    }
}
