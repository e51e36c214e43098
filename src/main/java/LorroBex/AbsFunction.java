/*
 * Implements a one-argument ABS function. A null argument gives null, and the common numeric types
 * keep their own type. Any other value is first converted to a double.
 */
package LorroBex;

import java.math.BigDecimal;

public class AbsFunction
extends BaseFunction {

    public AbsFunction() {
        super("ABS", -99, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext evalContext, Object[] args) throws Exception {
        this.checkArguments(args);
        if (this.isNull(args[0])) {
            return null;
        }
        Object value = args[0];
        if (value instanceof Integer) {
            return Math.abs((Integer)value);
        }
        if (value instanceof Double) {
            return Math.abs((Double)value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal)value).abs();
        }
        if (value instanceof Long) {
            return Math.abs((Long)value);
        }
        if (value instanceof Float) {
            return Math.abs((Float)value);
        }
        return Math.abs(converter.toDouble(args[0], 0.0));
    }
}
