/*
 * A RequestContext built from alternating property names and values. getTableInfo ignores its
 * catalog, schema, table and flags and always returns one shared set of nine columns.
 */
package LorroBex;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** A request context whose every table has the columns of Invoices. */
class InvoicesContext extends RequestContext {
    /**
     * CreatedBy is the only read-only column, and Finder carries the property pair IsPseudoColumn,
     * true.
     */
    static final TableInfo INVOICES = new TableInfo(new MetadataEntry[] { column("InvoiceId", 4, false), column("Description", 12, false),
            column("Amount", 3, false), column("InvoiceDate", 91, false), column("InvoiceNumber", 12, false), column("Supplier", 12, false),
            column("Status", 12, false), column("CreatedBy", 12, true), column("Finder", 12, false, "IsPseudoColumn", "true") });

    InvoicesContext(String... properties) {
        super(toMap(properties));
    }

    /**
     * Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated name keeps its last value.
     */
    private static Map<String, String> toMap(String[] properties) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < properties.length; i += 2) {
            map.put(properties[i], properties[i + 1]);
        }
        return map;
    }

    /**
     * The flags are passed on as the column's property list; every other field is fixed, and the
     * table is Invoices.
     */
    private static MetadataEntry column(String name, int type, boolean readOnly, String... flags) {
        return new MetadataEntry(0, null, null, "Invoices", null, name, null, type, 0, 0, 0, 0, false, false, readOnly, true, true, false,
                false, null, null, Arrays.asList(flags));
    }

    /**
     * Returns the one static TableInfo, so any change made to it shows in every later lookup.
     */
    @Override
    public TableInfo getTableInfo(String catalog, String schema, String table, boolean withColumns, boolean withProperties) {
        return INVOICES;
    }
}
