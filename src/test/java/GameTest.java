import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;

/**
 * Starts the game in MicroEmulator, headless, as MainMidlet joins it. Each test then gets a fresh
 * MainCanvas and renders its frames itself.
 */
public abstract class GameTest {
   static final int FIRE = -5;
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int RIGHT = -4;
   MainCanvas game;
   private Image screen;

   @Before
   public void startGame() throws Exception {
      // Every test starts unpaid. A test that needs a purchase sets paid itself.
      org.microemu.cldc.sms.Connection.paid = false;
      // A game that exited is started again as the emulator starts it.
      if (MainMidlet.instance == null || MainMidlet.exiting) {
         MainMidlet.exiting = false;
         System.setProperty("java.awt.headless", "true");
         // This starts the MIDlet with its own canvas and loop. That loop is stopped and joined so
         // only the test's canvas runs.
         org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "MainMidlet"});
         MainMidlet.instance.canvas.prepareExit();
         MainMidlet.instance.canvas.loop.join();
      }
      // A fresh canvas in the MIDlet's hands; it is not on the display, so only the test paints it.
      this.game = new MainCanvas();
      MainMidlet.instance.canvas = this.game;
      this.screen = Image.createImage(240, 320);
   }

   void frame() throws Exception {
      // Each paint is one step of the game, and the tests count time in these.
      this.game.paint(this.screen.getGraphics());
      // Wait for the loading screen's and the purchase's threads rather than for time.
      LoadTask task = this.game.loadTask;
      if (task != null && task.thread != null) {
         task.thread.join();
      }
      Thread sender = this.game.director.sender;
      if (sender != null) {
         sender.join();
      }
   }

   void frames(int n) throws Exception {
      for (int i = 0; i < n; ++i) {
         this.frame();
      }
   }

   /**
    * The key is released only after a frame, so the game sees it held for exactly one frame.
    */
   void press(int keyCode) throws Exception {
      this.game.keyPressed(keyCode);
      this.frame();
      this.game.keyReleased(keyCode);
   }

   // Frames until the game is in state n.
   void until(int n) throws Exception {
      // Gives up after 50 frames, and the assert then reports the state actually reached.
      for (int i = 0; i < 50 && this.game.state != n; ++i) {
         this.frame();
      }
      assertEquals(n, this.game.state);
   }

   static void deleteStore(String name) {
      try {
         javax.microedition.rms.RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
         // There was none.
      }
   }

   int[] pixels() {
      // Only the top 307 of the 320 rows are read.
      int[] rgb = new int[240 * 307];
      this.screen.getRGB(rgb, 0, 240, 0, 0, 240, 307);
      return rgb;
   }

   // Sound off, then the title's intro, then select opens its menu.
   void toTitleMenu() throws Exception {
      this.until(1);
      this.press(RIGHT_SOFT);
      // Thirty frames outlast the title intro, during which select is ignored.
      this.frames(30);
      this.press(FIRE);
   }

   // Down to item n of the title menu, and select it.
   void choose(int n) throws Exception {
      for (int i = 0; i < n; ++i) {
         this.press(DOWN);
      }
      this.press(FIRE);
   }

   // Behind the purchase check: a new game through the story into stage 0, its dialog closed.
   void newGame() throws Exception {
      // Marks the game as bought, so new game skips the purchase screen (state 23).
      Director.flags[0] = 1;
      this.toTitleMenu();
      this.press(FIRE);
      // At most 10 presses through the story pages into stage play (state 3).
      for (int i = 0; i < 10 && this.game.state != 3; ++i) {
         this.press(FIRE);
      }
      // A frame opens the stage's dialog, select closes it, and a frame settles.
      this.frame();
      this.press(FIRE);
      this.frame();
   }

   // Plays on to state n: every foe in play falls, dialogs close, the player walks on.
   void playUntil(int n) throws Exception {
      // After 3000 frames the assert fails instead of looping on.
      for (int i = 0; i < 3000 && this.game.state != n; ++i) {
         if (this.game.state == 3 && this.game.dialogActive) {
            this.press(FIRE);
            continue;
         }
         // Starts from 1: actor 0 is left alone, and every other actor falls each frame.
         for (int a = 1; a < this.game.actorCount(); ++a) {
            if (this.game.getActor(a).action != GameBase.DEAD) {
               this.game.setAction(this.game.getActor(a), GameBase.DEAD);
            }
         }
         // Right is never released, so the player keeps walking.
         this.game.keyPressed(RIGHT);
         this.frame();
      }
      assertEquals(n, this.game.state);
   }
}
