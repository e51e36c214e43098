/*
 * Declares a single size() method that returns an int.
 */
package LorroBex;

public interface Sized {
    
    public int size();
}
