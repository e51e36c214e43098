package LorroBex;

/**
 * Returns a range in the future starting from a full year
 * in the future and ending at a full year further than the
 * specified number of years.
 */
 class NextNYearsFunction extends DateRangeFunction {
   
	/**
	 * Constructs a new instance.
	 * 
	 * @param context Environment used for loading settings.
	 */
	public NextNYearsFunction(TermContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "NEXT_N_YEARS";
	}

	@Override
	public TypedValue getStartDate() {

		// Start is midnight on 1 January of next year. If the current year is Y, that is Y+1-01-01
		// 00:00:00.
		CalendarDate val = new CalendarDate();
		val.addYears(1);
		
		val = new CalendarDate(val.getYear(), 1, 1, 0, 0, 0);
		
		return new TypedValue(ValueType.DATETIME, context.getFormatter().format(val));
	}

	@Override
	public TypedValue getEndDate() {

		CalendarDate val = new CalendarDate();
		// End is 1 January of year Y+1+count. With count 3 the range runs from Y+1-01-01 to
		// Y+4-01-01.
		val.addYears(1 + count);

		val = new CalendarDate(val.getYear(), 1, 1, 0, 0, 0);
		
		return new TypedValue(ValueType.DATETIME, context.getFormatter().format(val));
	}
}
