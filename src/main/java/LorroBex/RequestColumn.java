package LorroBex;

import java.util.ArrayList;

/** An input of a stored procedure as its script (Name.rsb in ErpScriptCatalog) declares it; the procedure is its service. */
public class RequestColumn extends MetadataEntry {

    /**
     * The input's properties are copied into this entry's own map.
     */
    public RequestColumn(Attribute input) {
        this.name = input.getName();
        this.dataType = input.getDataType();
        this.readOnly = input.isReadOnly();
        this.tableName = input.getTableName();
        this.properties.putAll(input.getProperties());
    }

    public String getServiceName() {
        // The table name of an input holds its procedure, which serves as the service name.
        return this.tableName;
    }

    /** The inputs of the procedure, in the order of its script. */
    public static RequestColumn[] forProcedure(String procedure) throws LoadException {
        ArrayList<RequestColumn> columns = new ArrayList<RequestColumn>();
        // Inputs come from the procedure's script, Name.rsb; a script with no inputs gives an
        // empty array.
        for (Attribute input : FieldWriter.loadAttributes(null, null, procedure, procedure + ".rsb", null)) {
            columns.add(new RequestColumn(input));
        }
        return columns.toArray(new RequestColumn[0]);
    }
}
