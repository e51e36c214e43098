package LorroBex;

public class TableFactory {

    /** The name of the table property that holds the path of this kind of statement (other:select, other:insert ...). */
    public static String forOperation(StatementType type) {
        // Returns the enum name as declared, for example "UPSERT".
        return type.name();
    }

    /** Whether the comma list of a column's supported operators (=,!=,<,>,<=,>=,Like,IS,IS_NOT,IN) holds the operator. */
    public static boolean supports(String operators, Operator operator) {
        // Tokens are matched ignoring case but are not trimmed, so in "=, !=" the entry " !="
        // never matches. operator must be non-null, and a null list gives false.
        String token = operator == Operator.NOT_EQUAL ? "!=" : operator.sql.matches("[<>=]+") ? operator.sql : operator.name();
        return operators != null && StringUtils.containsElement(StringUtils.split(operators, ","), token, true);
    }
}
