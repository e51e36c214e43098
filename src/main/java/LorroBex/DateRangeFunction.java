/*
 * Base for functions that give a start date and an end date from a term context; subclasses supply
 * the name and both bounds.
 */
package LorroBex;

abstract class DateRangeFunction {

    protected TermContext context;
    protected int count;

    public DateRangeFunction(TermContext context) {
        this.context = context;
    }

    public abstract String getName();

    public abstract TypedValue getStartDate();

    public abstract TypedValue getEndDate();
}
