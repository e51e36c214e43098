/*
 * Read modes; STANDARD is the only one defined.
 */
package LorroBex;

public enum ReadMode {
    STANDARD
}
