/*
 * Base of SQL expressions whose accessors default to null or false; subclasses override those that
 * apply to them.
 */
package LorroBex;

public abstract class SqlExpression {

    public TypedValue getLiteral() {
        return null;
    }

    public boolean isParameterized() {
        return false;
    }

    public boolean hasTableAlias() {
        return false;
    }

    public Operator getOperator() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getTableName() {
        return null;
    }
}
