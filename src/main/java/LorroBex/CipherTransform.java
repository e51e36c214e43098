/*
 * Turns a whole input byte array into its output bytes in one call.
 */
package LorroBex;

public interface CipherTransform {
    byte[] doFinal(byte[] input);
}
