/*
 * DAYOFYEAR function: converts the argument to a calendar date and returns its day of year; null
 * input gives null.
 */
package LorroBex;

public class DayOfYearFunction extends BaseFunction
{
  public DayOfYearFunction()
  {
    super("DAYOFYEAR", 4, 1, 1); } 
  @Override
  public Object evaluate(EvalContext context, Object[] args) throws Exception {
    checkArguments(args);

    return isNull(args[0]) ? null : 
      converter.toCalendarDate(args[0], new CalendarDate()).getDayOfYear();
  }
}
