/*
 * Setting values stored as strings keyed by SettingKey, with parsing helpers. The static current
 * instance is public and mutable, so every user of it shares one set.
 */
package LorroBex;

import java.util.Hashtable;

public class Settings extends Hashtable<SettingKey, String> implements TermContext {

    public static Settings current = new Settings();

    private ValueConverter formatter = new ValueConverter();

    public boolean getBoolean(SettingKey key, boolean defaultValue) {
        return StringUtils.toBoolean(get(key), defaultValue);
    }

    public String[] getStringArray(SettingKey key, String[] defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        }
        // String.split drops trailing empty items, so "a, b," gives ["a", "b"].
        String[] items = value.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    public ValueConverter getFormatter() {
        return this.formatter;
    }
}
