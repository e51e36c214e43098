package LorroBex;

/**
 * Returns the first day of the month that
 * contains the given date.
 */
public class FirstDayOfMonthFunction extends BaseFunction {

	/**
	 * Constructs a new instance.
	 */
	public FirstDayOfMonthFunction() {
		super("FDMONTH", 91, 1, 2);
	}

	@Override
	public Object evaluate(EvalContext context, Object[] args) throws Exception {
		
		checkArguments(args);
		
		// A missing or unconvertible first argument falls back to the current date.
		CalendarDate val = converter.toCalendarDate(args[0], CalendarDate.now());
		
		if(args.length >= 2) {
			// The optional month offset is applied before the day is reset, so an offset of -1
			// gives the first day of the previous month.
			val.addMonths(converter.toInt(args[1], 0));
		}

		return new CalendarDate(val.getYear(), val.getMonth(), 1);
	}
}
