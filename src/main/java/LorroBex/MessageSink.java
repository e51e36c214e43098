/*
 * Passes a message type number and its text on through forwardMessage.
 */
package LorroBex;

public interface MessageSink {
    void forwardMessage(int type, String text);
}
