/*
 * The keys under which Settings stores its string values.
 */
package LorroBex;

public enum SettingKey {
    PseudoColumns, PseudoFunctions, ParseSql, FlexibleSchema, UseInternalName, SupportsDateLiterals, UseMappedInput
}
