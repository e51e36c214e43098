/*
 * Callbacks for block reads and writes, carrying stream names, hash and counts, plus typed events.
 */
package LorroBex;

public interface ProgressCallback {
    void onBlockRead(byte[] buffer, String streamRead, String streamWritten, String hash, int total, int current);

    void onBlockWritten(byte[] buffer, String streamRead, String streamWritten, String hash, boolean done);

    void onEvent(int type, String streamRead, String streamWritten);
}
