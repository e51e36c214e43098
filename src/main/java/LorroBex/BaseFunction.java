/*
 * Base for named functions taking an argument array. It stores the name, result type and argument
 * bounds. Subclasses can check the argument count against those bounds before evaluating.
 */
package LorroBex;

public abstract class BaseFunction {

    protected static final ValueConverter converter = new ValueConverter();

    private String name;
    private int dataType;
    private int minArgs;
    private int maxArgs;

    public BaseFunction(String name, int dataType, int minArgs, int maxArgs) {
        this.name = name;
        this.dataType = dataType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    public abstract Object evaluate(EvalContext context, Object[] args) throws Exception;

    protected void checkArguments(Object[] args) throws LoadException {
        // A negative maxArgs means no upper limit. For example, bounds 1 and -1 accept one or more
        // arguments, and zero arguments throws.
        if (args.length < this.minArgs || (this.maxArgs >= 0 && args.length > this.maxArgs)) {
            throw ErrorFactory.create(ErrorCategory.RSB, "Wrong number of arguments for function {0}.", new Object[] { this.name });
        }
    }

    protected boolean isNull(Object value) {
        return value == null;
    }
}
