/*
 * Implements the CURRENT_DATE function: after checking the arguments, it returns today's date as a
 * new CalendarDate built from only the year, month and day.
 */
package LorroBex;

public class CurrentDateFunction extends BaseFunction
{
  public CurrentDateFunction()
  {
    super("CURRENT_DATE", 91, 0, 0);
  }

  @Override
  public Object evaluate(EvalContext evalContext, Object[] args) throws Exception
  {
    checkArguments(args);

    CalendarDate current = CalendarDate.now();
    return new CalendarDate(current.getYear(), current.getMonth(), current.getDay());
  }
}
