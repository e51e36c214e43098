package LorroBex;

/**
 * Holds a parser's state. ParseState objects can be reset and cloned.
 * 
 */
public class ParseState implements Cloneable
{
	private TextBuffer keyBuffer = new TextBuffer();
	private TextBuffer valueBuffer = new TextBuffer();
	private TextBuffer rawBuffer = new TextBuffer();
	
	/**
	 * Position in the input; -1 after a reset.
	 */
	private int cursor = -1;
	
	private TextBuffer tempBuffer = new TextBuffer();
	
	private TextBuffer outBuffer = new TextBuffer();

	/**
	 * Creates a new ParseState.
	 */
	public ParseState()
	{
		// A fresh state and a reset state both start at -1.
		cursor = -1;
	}

	/**
	 * Resets the state.
	 */
	public void reset()
	{
		keyBuffer.clear();
		valueBuffer.clear();
		this.rawBuffer.clear();
		cursor = -1;
		this.tempBuffer.clear();
		this.outBuffer.clear();
	}

	/**
	 * Duplicates this state.
	 * @return The clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies fields only, so the clone shares every TextBuffer with this state. A
		// reset on either one clears the other's buffers.
		return super.clone();
	}
}
