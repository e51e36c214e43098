/*
 * Builds metadata pages from the scripts that ErpScriptCatalog holds. findFiles picks script names
 * by a LIKE pattern, and addTables writes a table row for each catalog view whose title plus
 * ".RSD" is among those names. loadAttributes parses one script's XML into Attribute objects, and
 * writeAttributes turns them into column rows. Every page write sets values first and then calls
 * commitRow. executeQuery only passes its SQL to ProviderOperationCaller.
 */
package LorroBex;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Writes the tables and columns that the embedded scripts (ErpScriptCatalog) describe. */
public class FieldWriter {

    /** The script names matching a SQL LIKE pattern, sorted. */
    public static String[] findFiles(String catalog, String schema, String likePattern, RequestContext context, boolean ignoreCase) throws LoadException {
        String regex = StringUtils.likeToRegex(likePattern);
        ArrayList<String> files = new ArrayList<String>();
        for (String name : ErpScriptCatalog.getDefault().getScriptNames()) {
            // matches() must cover the whole name, not just find a part of it; the flag chooses
            // case-insensitive matching only when ignoreCase is set.
            if (Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(name).matches()) {
                files.add(name);
            }
        }
        return StringUtils.sort(StringUtils.toArray(files));
    }

    /** Writes one table row for each view metadata row (kind, then name/value pairs) whose script is among the files. */
    public static void addTables(String[] files, PageData page) throws LoadException {
        for (String[] view : ErpScriptCatalog.getDefault().getRows()) {
            Hashtable<String, String> pairs = new Hashtable<String, String>();
            // Stepping by two while i + 1 < length pairs each name with the value after it, so a
            // trailing unpaired entry is dropped: a row of length 6 gives pairs (1,2) and (3,4),
            // and element 5 is ignored.
            for (int i = 1; i + 1 < view.length; i += 2) {
                // A repeated name keeps its last value; Hashtable rejects null, so a null name or
                // value throws NullPointerException here.
                pairs.put(view[i], view[i + 1]);
            }
            // Only the title decides whether the view belongs to the chosen files; every other
            // pair is written regardless.
            if (!StringUtils.containsElement(files, pairs.get("title") + ".RSD", true)) {
                continue;
            }
            page.setValue("TableType", view[0]);
            for (int i = 1; i + 1 < view.length; i += 2) {
                // title and description are renamed to the page's TableName and Description
                // columns, and every other name is used as the column name unchanged.
                page.setValue(view[i].equals("title") ? "TableName" : view[i].equals("description") ? "Description" : view[i], view[i + 1]);
            }
            // other:catalog is read from the pairs rather than written under its own name, so it
            // also lands in BaseCatalogName (null when the view lacks it).
            page.setValue("BaseCatalogName", pairs.get("other:catalog"));
            // The schema comes from the page's SchemaName parameter, not from the view row.
            page.setValue("BaseSchemaName", page.getParameter("SchemaName"));
            page.commitRow();
        }
    }

    /** The columns (attr elements) of a script; of a stored procedure's script (.rsb), its inputs. */
    public static ArrayList<Attribute> loadAttributes(String catalog, String schema, String table, String file, RequestContext context) throws LoadException {
        String script = ErpScriptCatalog.getDefault().getScript(file);
        if (script == null) {
            // A script missing from the catalog fails before any parsing, as a table-not-found
            // error rather than a wrapped parse error.
            throw new TableNotFoundException(new ErrorInfo(ErrorCategory.DATA_SOURCE, 393220, "Could not find the script " + file + "."), null);
        }
        ArrayList<Attribute> attributes = new ArrayList<Attribute>();
        try {
            // A .rsb name, checked case-insensitively after toLowerCase, reads input elements, and
            // any other name reads attr elements. Both are found at any depth, in document order.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8))).getElementsByTagName(file.toLowerCase().endsWith(".rsb") ? "input" : "attr");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element attr = (Element) nodes.item(i);
                Attribute.Builder builder = new Attribute.Builder();
                builder.setCatalog(catalog);
                builder.setSchema(schema);
                builder.setTable(table);
                // The default DocumentBuilderFactory is not namespace-aware, so names such as
                // xs:type and other:... are matched as literal qualified names, and DOM
                // getAttribute returns "" for an absent attribute.
                builder.setName(attr.getAttribute("name"));
                builder.setType(attr.getAttribute("xs:type"));
                builder.setReadOnly(StringUtils.toBoolean(attr.getAttribute("readonly"), false));
                builder.setKey(StringUtils.toBoolean(attr.getAttribute("key"), false));
                // description wins when present; otherwise desc is used, which gives "" when
                // neither exists.
                builder.setDescription(attr.hasAttribute("description") ? attr.getAttribute("description") : attr.getAttribute("desc"));
                NamedNodeMap properties = attr.getAttributes();
                for (int p = 0; p < properties.getLength(); p++) {
                    Node property = properties.item(p);
                    // Only attributes whose qualified name starts with other: become properties,
                    // stored under the full prefixed name.
                    if (property.getNodeName().startsWith("other:")) {
                        builder.setProperty(property.getNodeName(), property.getNodeValue());
                    }
                }
                attributes.add(builder.build());
            }
        } catch (Exception e) {
            // Parser setup, XML syntax and I/O failures are all rethrown as data-source errors
            // through ExceptionUtils.wrap.
            throw ExceptionUtils.wrap(e, ErrorCategory.DATA_SOURCE);
        }
        return attributes;
    }

    /** The rows of a SELECT, run as the start runs it. */
    public static ResultRow[] executeQuery(String sql, RequestContext context) throws LoadException {
        // The rows come back exactly as ProviderOperationCaller returns them, copied into an
        // array.
        return ProviderOperationCaller.call(context, sql).toArray(new ResultRow[0]);
    }

    /** Writes one column row per attribute. */
    public static void writeAttributes(ArrayList<Attribute> attributes, PageData page) throws LoadException {
        for (Attribute attribute : attributes) {
            page.setValue("ColumnName", attribute.getName());
            page.setValue("TableName", attribute.getTableName());
            page.setValue("SchemaName", attribute.getSchema());
            page.setValue("CatalogName", attribute.getCatalog());
            page.setValue("SystemDataType", attribute.getTypeName());
            // The data type is written as text through StringUtils.valueOf.
            page.setValue("DataType", StringUtils.valueOf(attribute.getDataType()));
            page.setValue("IsKey", StringUtils.valueOf(attribute.isMandatory()));
            page.setValue("IsReadOnly", StringUtils.valueOf(attribute.isReadOnly()));
            page.setValue("Description", attribute.getDescription());
            // Properties are written after the fixed columns, so a property sharing a fixed
            // column's name replaces that value in the row.
            for (Map.Entry<String, String> property : attribute.getProperties().entrySet()) {
                page.setValue(property.getKey(), property.getValue());
            }
            // Each attribute becomes its own committed row, so an empty list writes nothing.
            page.commitRow();
        }
    }
}
