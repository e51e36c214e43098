/*
 * Key-value entry created with mode 7; its setValue changes only the mode.
 */
package LorroBex;

public class ValueHolder extends KeyValueEntry {
	
	public ValueHolder(Object key, Object initialValue) {
		super(key, initialValue, 7);
	}

	public void setValue(int mode) {
		super.setMode(mode);
	}
}
