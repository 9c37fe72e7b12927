// Stand-in for the operator's SMS billing, which can't be had here. MicroEmulator's Connector
// loads org.microemu.cldc.<scheme>.Connection for "sms://" addresses. This one answers unpaid:
// send throws IOException and nothing is sent, unless a test's own call has set paid.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
   public static boolean paid;

   public javax.microedition.io.Connection open(String name) {
      return this;
   }

   public Message newMessage(String type) {
      // Ignores type and drops the payload text, unlike JSR 120.
      return new TextMessage() {
         public void setPayloadText(String text) {
         }
      };
   }

   public void send(Message message) throws IOException {
      if (!paid) {
         throw new IOException("unpaid");
      }
   }

   public void close() {
   }
}
