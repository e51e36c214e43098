/*
 * Supplies string-array settings with a fallback default, and the value formatter.
 */
package LorroBex;

public interface TermContext {

    String[] getStringArray(SettingKey key, String[] defaultValue);

    ValueConverter getFormatter();
}
