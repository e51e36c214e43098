/*
 * Date-range term LAST_YEAR: the start is 1/1 00:00:00 of the previous year and the end is 1/1
 * 00:00:00 of the current year, both taken from the current date and formatted as DATETIME values
 * by the context's formatter.
 */
package LorroBex;

class LastYearTerm extends DateRangeFunction
{
  public LastYearTerm(TermContext context)
  {
    super(context); } 
  @Override
  public String getName() {
    return "LAST_YEAR";
  }

  @Override
  public TypedValue getStartDate(){
    CalendarDate calendar = new CalendarDate();
    calendar.addYears(-1);
    CalendarDate date = new CalendarDate(calendar.getYear(), 1, 1, 0, 0, 0);
    return new TypedValue(ValueType.DATETIME, context.getFormatter().format(date));
  }

  @Override
  public TypedValue getEndDate()
  {
    CalendarDate calendar = new CalendarDate();
    CalendarDate date = new CalendarDate(calendar.getYear(), 1, 1, 0, 0, 0);
    return new TypedValue(ValueType.DATETIME, context.getFormatter().format(date));
  }
}
