/*
 * Stand-in for the WMA API (JSR 120), which no registry serves: only the member MainMidlet calls.
 * It sits on the compiler's and the emulator's class path, never in the MIDlet jar.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
