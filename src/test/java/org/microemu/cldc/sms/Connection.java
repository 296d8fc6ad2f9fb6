package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Tests only: MicroEmulator opens "sms://" through this class. Like the machine, it has no
 * gateway and refuses to open, unless a test sets paid; then it counts what it is sent.
 */
public class Connection implements ClosedConnection, MessageConnection {
    public static boolean paid;
    public static int sent;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!paid) {
            throw new ConnectionNotFoundException(name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) {
        sent++;
    }

    public void close() {
    }
}
