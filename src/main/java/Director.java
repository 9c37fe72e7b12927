import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The purchase screen (states 23 and 24): it offers the full game (mode 0) or a shop item (modes
 * 1 to 4) and buys it by SMS. The full game, once bought, is kept in its own record store.
 */
public final class Director implements Runnable {
   public static int mode;
   // flags[0] is 1 once the full game is bought.
   public static int[] flags = new int[1];
   // The purchase started from the title, so state 24 returns there rather than to play.
   public static boolean active;
   public static boolean finished;
   private static final String NUMBER = "1066916501";
   private static final String[] ORDERS = new String[]{"GAME", "HP", "ATT", "SCORE", "LEVEL"};
   // What each shop item (modes 1 to 4) asks MainCanvas to apply in play.
   private static final byte[] ACTIONS = new byte[]{0, 1, 3, 4};
   private int returnState;
   private String[] offer;
   private boolean failed;
   Thread sender;

   public Director() {
      try {
         // The store is created empty if absent. If anything fails, the error is logged and
         // flags[0] stays 0.
         RecordStore store = RecordStore.openRecordStore("director", true);
         if (store.getNumRecords() > 0) {
            flags[0] = store.getRecord(1)[0];
         }
         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("director: " + e);
      }
   }

   private static GameBase game() {
      return MainMidlet.instance.canvas;
   }

   public final void start() {
      GameBase game = game();
      this.returnState = game.state;
      active = this.returnState == 2;
      this.failed = false;
      // The offer lines are messages 8 to 12, one per mode, wrapped to 220 pixels with '^' as a
      // forced break.
      ObjectList lines = game.wrapText(game.messages[GameBase.MSG_OFFER + mode], game.font, 220, '^');
      this.offer = new String[lines.count()];
      lines.copyTo(this.offer);
      game.requestState(23);
   }

   public final void draw(Graphics g) {
      GameBase game = game();
      game.fillScreen(g, 0);
      g.setColor(16777215);
      for (int i = 0; i < this.offer.length; ++i) {
         g.drawString(this.offer[i], 10, 60 + i * game.lineHeight, 0);
      }
      if (this.sender != null) {
         game.drawText(g, game.messages[GameBase.MSG_SENDING], 120, 220, 3);
      } else if (this.failed) {
         g.setColor(16711680);
         game.drawText(g, game.messages[GameBase.MSG_FAILED], 120, 220, 3);
      }
      game.drawSoftkeyHint(g, 3, game.getImage(1));
   }

   // A raw key code: fire (-5) or the left soft key (-6) sends, the right soft key (-7) goes back.
   public final void handleKey(int keyCode) {
      GameBase game = game();
      if (game.state != 23) {
         return;
      }
      if (keyCode == -5 || keyCode == -6) {
         this.failed = false;
         // Keys are dropped until the send is over.
         game.inputLocked = true;
         // The send runs on its own thread so the frame loop keeps painting. draw shows the
         // sending line for as long as sender is set.
         this.sender = new Thread(this);
         this.sender.start();
      } else if (keyCode == -7) {
         game.requestState(this.returnState);
      }
   }

   public final void run() {
      GameBase game = game();
      try {
         MessageConnection connection = (MessageConnection)Connector.open("sms://" + NUMBER);
         try {
            TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(ORDERS[mode]);
            connection.send(message);
         } finally {
            connection.close();
         }
         // Reached only when send returned without an exception. Mode 0 unlocks the full game for
         // good; a shop mode queues its action, so mode 3 queues 3.
         if (mode == 0) {
            flags[0] = 1;
            GameBase.writeRecord("director", new byte[]{1});
         } else {
            MainCanvas.pendingAction = ACTIONS[mode - 1];
         }
         game.requestState(24);
      } catch (Exception e) {
         System.out.println("sms: " + e);
         this.failed = true;
      }
      // Runs after success and failure alike, so the sending line goes away and keys work again.
      this.sender = null;
      game.inputLocked = false;
   }
}
