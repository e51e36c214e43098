package LorroBex;

/** Gives the value a column of a table resolves to; the base knows none. */
public class ResolverBase {

    /**
     * Null means no value; subclasses override this to resolve one.
     */
    protected Object resolveValue(ResolverContext ctx, TableRef table, String columnName) throws LoadException {
        return null;
    }
}
