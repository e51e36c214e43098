/*
 * Statement kinds; QueryDefinition reports UNPARSED when it has no parsed statement.
 */
package LorroBex;

public enum StatementType {
    UNPARSED, SELECT, INSERT, UPSERT, UPDATE, DELETE, GETDELETED
}
