/*
 * Implements CONCAT by appending each argument's string form in order; any null argument makes the
 * result null, e.g. CONCAT('a', NULL).
 */
package LorroBex;

public class ConcatFunction extends BaseFunction {

  public ConcatFunction() {
    super("CONCAT", 12, 1, -1);
  }

  @Override
  public Object evaluate(EvalContext ctx, Object[] args) throws Exception {
    checkArguments(args);

    StringBuilder buffer = new StringBuilder();
    for (int i = 0; i < args.length; i++) {
      Object val = args[i];
      if (isNull(val)) {
        return null;
      }
      buffer.append(converter.asString(val, ""));
    }
    return buffer.toString();
  }
}
