/*
 * Stand-in for the WMA API (JSR 120), which no registry serves: only the members MainMidlet calls.
 * It sits on the compiler's and the emulator's class path, never in the MIDlet jar. No SMS
 * gateway exists here: the emulator has no "sms" protocol, so Connector.open throws and every
 * purchase answers unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
