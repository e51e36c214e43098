package LorroBex;

/**
 * 
 * <p/>
 * Function that returns the current timestamp.
 * <p/>
 * Examples:
 * <ol>
 * <li><code>CURRENT_TIMESTAMP()</code> will return the current timestamp.</li>
 * </ol>
 * 
 * 
 * @see BaseFunction
 */
public class CurrentTimestampFunction
	extends BaseFunction
{

	/**
	 * Create a new instance of this class.
	 */
	public CurrentTimestampFunction()
	{
		// Takes no arguments, so checkArguments in evaluate accepts only an empty call.
		super("CURRENT_TIMESTAMP", 93, 0, 0);
	}

	/**
	 * Performs the function's calculation.
	 * @param context The evaluation context.
	 * @param args The arguments to evaluate.
	 * @return The function's result.
	 */
	@Override
	public Object evaluate
	(
		EvalContext context,
		Object[] args
	)
		throws Exception
	{
		// Validate the supplied arguments.
		checkArguments(args);

		// Return the current date and time.
		return CalendarDate.now();
	}
}
