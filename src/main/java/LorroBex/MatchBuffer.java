/*
 * Pairs a byte array with a count; count starts at -1 and data starts at Constants.DEFAULT_BYTES.
 */
package LorroBex;

class MatchBuffer {
    
    public int count = -1;
    public byte[] data = Constants.DEFAULT_BYTES;
}
