package LorroBex;

import java.util.LinkedHashMap;

/** Names and their values, in the order they were put. */
public class AttributeMap extends LinkedHashMap<String, String> {

    public String[] getNames() {
        return StringUtils.keysOf(this);
    }

    public String getValue(String name) {
        // Null both for a missing name and for a name put with a null value.
        return get(name);
    }
}
