/*
 * A callback taking a message type number and its text.
 */
package LorroBex;

public interface MessageListener {
    void onMessage(int type, String text);
}
