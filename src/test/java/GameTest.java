import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;

/**
 * Starts the game in MicroEmulator, headless, as MainMidlet joins it; each test stops the frame
 * loop of a fresh MainCanvas and renders its frames itself.
 */
public abstract class GameTest {
   static final int FIRE = -5;
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   MainCanvas game;
   private Graphics screen;

   @Before
   public void startGame() throws Exception {
      System.setProperty("java.awt.headless", "true");
      if (MainMidlet.instance == null) {
         org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "MainMidlet"});
      } else {
         MainMidlet.instance.canvas.prepareExit();
         MainMidlet.instance.canvas = null;
         MainMidlet.instance.startApp();
      }
      this.game = MainMidlet.instance.canvas;
      this.screen = Image.createImage(240, 320).getGraphics();
      this.game.prepareExit();
      this.game.loop.join();
   }

   void frame() throws Exception {
      this.game.paint(this.screen);
      // The loading screen's thread: wait for it rather than for time.
      LoadTask task = this.game.loadTask;
      if (task != null && task.thread != null) {
         task.thread.join();
      }
   }

   void frames(int n) throws Exception {
      for (int i = 0; i < n; ++i) {
         this.frame();
      }
   }

   void press(int keyCode) throws Exception {
      this.game.keyPressed(keyCode);
      this.frame();
      this.game.keyReleased(keyCode);
   }

   // Frames until the game is in state n, at most limit of them.
   void until(int n, int limit) throws Exception {
      for (int i = 0; i < limit && this.game.state != n; ++i) {
         this.frame();
      }
      org.junit.Assert.assertEquals(n, this.game.state);
   }
}
