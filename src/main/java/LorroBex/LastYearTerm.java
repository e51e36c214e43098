package LorroBex;

class LastYearTerm extends TermBase
{
  public LastYearTerm(TermContext context)
  {
    super(context); } 
  @Override
  public String getName() {
    return "LAST_YEAR";
  }

  @Override
  public TypedValue getStartRange(){
    CalendarDate calendar = new CalendarDate();
    calendar.addYears(-1);
    CalendarDate date = new CalendarDate(calendar.getYear(), 1, 1, 0, 0, 0);
    return new TypedValue(ValueType.DATETIME, context.getDateTimeFormat().format(date));
  }

  @Override
  public TypedValue getEndRange()
  {
    CalendarDate calendar = new CalendarDate();
    CalendarDate date = new CalendarDate(calendar.getYear(), 1, 1, 0, 0, 0);
    return new TypedValue(ValueType.DATETIME, context.getDateTimeFormat().format(date));
  }
}
