import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
   /**
    * Set on each startApp. The tests reach the canvas through it.
    */
   public static MainMidlet instance;
   // Set just before the game ends itself.
   public static boolean exiting = false;
   MainCanvas canvas;

   protected final void startApp() {
      instance = this;
      // startApp runs again after a pause, so the one canvas is made only once.
      if (this.canvas == null) {
         this.canvas = new MainCanvas();
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.start();
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      this.canvas.prepareExit();
   }

   /**
    * notifyDestroyed does not call destroyApp, so it is called here first and the canvas always
    * gets prepareExit.
    */
   public final void exitApp() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
