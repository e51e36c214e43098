/*
 * Receives coded messages and progress counts; EciesEngine reports its progress through
 * onProgress.
 */
package LorroBex;

public interface CipherListener {
    void onMessage(int code, String message);

    void onProgress(long processed, int total);
}
