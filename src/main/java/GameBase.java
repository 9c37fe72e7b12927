/*
 * Underlies the game canvas: a thread repaints about every 66 ms, and each paint hands the frame
 * to the subclass's render and then drops that frame's key press and tap. The current screen is
 * the int state. switchState either enters the new state at once or parks in state 21 with a
 * LoadTask while loading runs. A stage is built in order: readScript gives the lines, runScript
 * keeps the map, the hero and the step list, startStage resets the counters, and repeated update
 * calls do five loading steps before running the script's steps. The play methods share the actor
 * list, with the player at index 0, plus the camera, score and effect timers, and saveGame and
 * loadSave agree on one record layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The machinery under MainCanvas: the frame loop, keys, states and loading, resources, text,
 * drawing, sound, the stage scripts, play and saving. MainCanvas decides what each screen does.
 */
public abstract class GameBase extends Canvas implements Runnable {
   /**
    * At 66 ms a frame the loop runs at about 15 frames a second; a frame slower than that is
    * followed by no sleep at all.
    */
   static final int FRAME_MS = 66;
   // Lines of l_ch.txt that the new code shows, besides the ones MainCanvas reads.
   static final int MSG_OK = 0;
   static final int MSG_BACK = 1;
   static final int MSG_LOADING = 4;
   static final int MSG_SHOP = 5;
   static final int MSG_RESUME = 6;
   static final int MSG_SETTINGS = 7;
   static final int MSG_OFFER = 8;
   static final int MSG_SENDING = 16;
   static final int MSG_FAILED = 17;
   /**
    * Actions keep their type in the high byte, so ATT (512) has type 2 and DEAD (3840) has type
    * 15; stand (0) and walk (1) both have type 0.
    */
   static final int ATT = 512;
   static final int DEAD = 3840;
   // The ground band that feet stand in, and how far a strike reaches in front and across it.
   static final int GROUND_TOP = 140;
   /**
    * move clamps every posY into 140..200.
    */
   static final int GROUND_BOTTOM = 200;
   /**
    * inReach uses REACH along x and DEPTH along y, and foes close to REACH - 8 = 36 pixels so that
    * their strike lands.
    */
   static final int REACH = 44;
   static final int DEPTH = 10;

   boolean running;
   Thread loop;
   int state;
   /**
    * The press of the current frame only, since paint zeroes it after render.
    */
   int key;
   /**
    * The play direction that filterKey sets and that clearInput zeroes; updateActor reads it as 1
    * up, 2 down, 3 left, 4 right.
    */
   int pressedKey;
   int heldKey;
   boolean inputLocked;
   int tick;
   int stateTimer;
   /**
    * One pending pointer press; isTouched uses it up and paint drops it at the frame's end.
    */
   private boolean touched;
   private int touchX;
   private int touchY;

   boolean busy;
   int nextState;
   LoadTask loadTask;
   /**
    * Grows by one per stepLoading call; the loading bar is full at 8.
    */
   private int loadProgress;

   /**
    * Integer id to an Image, or to the String[] of a text resource.
    */
   private final Hashtable resources = new Hashtable();
   Image panelImage;
   String[] messages;
   Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   int lineHeight = this.font.getHeight();
   int charWidth = this.font.charWidth('\u4e2d');

   /**
    * Sound plays only while this is 1; the settings screen flips it with XOR.
    */
   int soundOn;
   int soundTrack;
   Player musicPlayer;
   int selectIndex;
   private int settingsX;
   private int settingsY;
   Director director;

   // The stages.
   final String[] levelScripts = new String[]{"s/jy.s", "s/1.s"};
   int stageIndex;
   boolean loading;
   String scriptPath;
   String statusText;
   private Hashtable constants;
   private int stageWidth;
   private int mapImage;
   private int heroX;
   private int heroY;
   private ObjectList steps = new ObjectList();
   private int stepIndex;
   private int stepTimer;
   /**
    * Values 0 to 4 pick update's loading step; at 5 and above update runs the script steps.
    */
   int loadStage;
   /**
    * When set, the next stage build makes a fresh player; otherwise the old one keeps its health
    * and level and is only moved.
    */
   boolean needsReset;

   // Play.
   Actor player;
   /**
    * Index 0 always holds the player: update puts it first, and hostileCount, strike and
    * updateActors all start at 1.
    */
   private ObjectList actors = new ObjectList();
   /**
    * The player's strike looks only at the first three hostile actors in list order.
    */
   final int hostileLimit = 3;
   int cameraX;
   int cameraY;
   int score;
   Actor targetActor;
   int targetTimer;
   boolean shaking;
   int shakeTimer;
   private int flashTimer;
   private ObjectList sparks = new ObjectList();
   private String messageText;
   private int messageTimer;
   boolean dialogActive;
   private String[] dialogLines;
   private int dialogLine;
   String[] activeMenu;
   private int menuIndex;

   protected GameBase() {
      // The frame image whose corners drawMenus draws on its panel.
      this.panelImage = this.loadImage("panel.png");
   }

   public abstract void render(Graphics g);

   public abstract void enterState(int value);

   // ---- The frame loop ----

   public final void start() {
      this.running = true;
      this.loop = new Thread(this);
      this.loop.start();
   }

   public final void run() {
      // Runs until prepareExit clears running.
      while (this.running) {
         long started = System.currentTimeMillis();
         this.repaint();
         this.serviceRepaints();
         long rest = FRAME_MS - (System.currentTimeMillis() - started);
         if (rest > 0) {
            try {
               Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
         }
      }
   }

   protected final void paint(Graphics g) {
      this.render(g);
      // tick drives the walking frames in drawActor, which switch every four ticks.
      ++this.tick;
      // A press counts for one frame.
      this.key = 0;
      this.touched = false;
   }

   public final void prepareExit() {
      this.running = false;
      this.pauseSound(this.soundTrack);
   }

   public final void logError(Exception e, String where) {
      System.out.println(where + ": " + e);
   }

   // ---- Keys and the pointer ----

   public static boolean isSelect(int k) {
      // Takes both the game's select code 5 and the keypad character '5'.
      return k == 5 || k == '5';
   }

   public static boolean isBack(int k) {
      return k == 7;
   }

   public static boolean isMenuKey(int k) {
      return k == 6;
   }

   // On a yes/no screen the left soft key stands for select.
   public final void processMenuKey(int k) {
      if (isMenuKey(k)) {
         this.key = 5;
      }
   }

   // During play the keypad's 2, 4, 6, 8 and 5 move and attack like the arrows and fire.
   public final void filterKey(int k) {
      // Only the keypad keys 2, 4, 5, 6 and 8 change pressedKey; any other key leaves the last
      // direction in place.
      switch(k) {
      case '2':
         this.pressedKey = 1;
         break;
      case '4':
         this.pressedKey = 3;
         break;
      case '5':
         this.pressedKey = 5;
         break;
      case '6':
         this.pressedKey = 4;
         break;
      case '8':
         this.pressedKey = 2;
      }
   }

   protected final void keyRepeated(int keyCode) {
      // Runs keyPressed again for each repeat, so a held key acts like repeated presses, and
      // heldKey keeps it until stopRepeat.
      this.heldKey = keyCode;
      this.keyPressed(keyCode);
   }

   public final void stopRepeat() {
      this.heldKey = 0;
   }

   protected final void pointerPressed(int x, int y) {
      this.touched = true;
      this.touchX = x;
      this.touchY = y;
   }

   // A pointer press inside the box; each press is used once.
   public final boolean isTouched(int x, int y, int w, int h) {
      // The box is half open: x counts from x up to x + w - 1. Clearing touched stops a second
      // check in the same frame from also matching.
      if (this.touched && this.touchX >= x && this.touchX < x + w && this.touchY >= y && this.touchY < y + h) {
         this.touched = false;
         return true;
      }
      return false;
   }

   public final boolean isLeftSoftPressed() {
      // The bottom-left 60 x 40 corner of the 240-wide screen, y 280 to 319.
      return this.isTouched(0, 280, 60, 40);
   }

   public final boolean isRightSoftPressed() {
      // The bottom-right corner of the same size.
      return this.isTouched(180, 280, 60, 40);
   }

   public final void clearInput() {
      this.key = 0;
      this.pressedKey = 0;
      this.touched = false;
   }

   // Up and down move the choice through 0..last, round the ends; the arrows beside it jump.
   public final void updateSelection(int k, int last, int step) {
      int index = moveSelection(this.selectIndex, k, last, step);
      // A move sets the offset to 3, and each call without a move takes one off until it reaches
      // 0, so 3, 2, 1, 0 over four quiet frames.
      MainCanvas.shakeOffset = index != this.selectIndex ? 3 : Math.max(MainCanvas.shakeOffset - 1, 0);
      this.selectIndex = index;
   }

   // The same for the shop's choice.
   public final void updateSubSelection(int k, int last, int step) {
      int index = moveSelection(MainCanvas.menuSelection, k, last, step);
      MainCanvas.menuOffset = index != MainCanvas.menuSelection ? 3 : Math.max(MainCanvas.menuOffset - 1, 0);
      MainCanvas.menuSelection = index;
   }

   private static int moveSelection(int index, int k, int last, int step) {
      if (k == 1) {
         index -= step;
      } else if (k == 2) {
         index += step;
      }
      // Stepping past either end wraps to the far end instead of keeping the remainder: with last
      // 5 and step 3, index 4 goes to 7 and then to 0, not 1.
      return index < 0 ? last : (index > last ? 0 : index);
   }

   // ---- States and loading ----

   public final void switchState(int n, boolean withLoading) {
      // With loading, enterState is not called here: the state becomes the loading screen 21 and
      // the LoadTask is given the target n.
      if (withLoading) {
         this.loadProgress = 0;
         this.nextState = n;
         this.busy = true;
         this.loadTask = new LoadTask(this, n);
         this.state = 21;
      } else {
         // enterState runs while state still holds the old screen, and state changes only after it
         // returns.
         this.enterState(n);
         this.state = n;
      }
   }

   // No caller loads on the way, so the last argument asks for nothing.
   public final void switchStateThen(int n, int then, boolean withLoading) {
      this.enterState(n);
      // The new state's setup runs, but play goes on in `then`.
      this.state = then;
   }

   public final void requestState(int n) {
      this.state = n;
   }

   public final void stepLoading() {
      ++this.loadProgress;
   }

   public final void drawLoading(Graphics g) {
      this.fillScreen(g, 0);
      g.setColor(16777215);
      this.drawText(g, this.messages[MSG_LOADING], 120, 130, 3);
      g.drawRect(40, 150, 160, 8);
      // The bar's fill is 160 * progress / 8 pixels, capped at 8 steps: progress 3 fills 60 of the
      // 160.
      g.fillRect(40, 150, 160 * Math.min(this.loadProgress, 8) / 8, 8);
   }

   // ---- Resources and text ----

   // Resource n is /res/n.png as an Image, else /res/n.txt as its lines; it stays until let go.
   public final Object getResource(int n) {
      Integer id = new Integer(n);
      Object resource = this.resources.get(id);
      if (resource == null) {
         try {
            // A missing PNG raises IOException and falls through to the text file of the same
            // number.
            resource = Image.createImage("/res/" + n + ".png");
         } catch (IOException e) {
            resource = this.loadText("/res/" + n + ".txt", 0);
         }
         // The result is cached either way, so later calls skip the disk until releaseResource or
         // clearResources.
         this.resources.put(id, resource);
      }
      return resource;
   }

   public final void loadResource(int n) {
      this.getResource(n);
   }

   public final Image getImage(int n) {
      return (Image)this.getResource(n);
   }

   public final int getImageWidth(int n) {
      return this.getImage(n).getWidth();
   }

   public final int getImageHeight(int n) {
      return this.getImage(n).getHeight();
   }

   // The screen is done with resource n: the table lets it go.
   public final void releaseResource(int n) {
      this.resources.remove(new Integer(n));
   }

   public final void clearResources() {
      this.resources.clear();
   }

   // Drops the stage: its actors, steps, effects, dialog and menu.
   public final void resetStage() {
      // New lists rather than cleared ones. The player, score, map and stage width are kept.
      this.actors = new ObjectList();
      this.steps = new ObjectList();
      this.sparks = new ObjectList();
      this.flashTimer = 0;
      this.messageTimer = 0;
      this.targetActor = null;
      this.dialogActive = false;
      this.activeMenu = null;
   }

   public final Image loadImage(String name) {
      try {
         return Image.createImage("/res/" + name);
      } catch (IOException e) {
         this.logError(e, name);
         return null;
      }
   }

   // The file's UTF-8 lines, after the first `skip` (l_ch.txt opens with two lines about itself).
   public final String[] loadText(String path, int skip) {
      ObjectList lines = new ObjectList();
      try {
         // Reads one character at a time and breaks lines itself.
         Reader in = new InputStreamReader(this.getClass().getResourceAsStream(path), "UTF-8");
         StringBuffer line = new StringBuffer();
         for (int c = in.read(); ; c = in.read()) {
            if (c == '\n' || c < 0) {
               // skip counts down on every line, so the first `skip` lines are dropped and every
               // later one is kept.
               if (skip-- <= 0) {
                  lines.add(line.toString());
               }
               line.setLength(0);
               // The last line is added even when empty, so "a\nb\n" gives "a", "b" and "".
               if (c < 0) {
                  break;
               }
            } else if (c != '\r') {
               line.append((char)c);
            }
         }
         in.close();
      } catch (IOException e) {
         this.logError(e, path);
      }
      String[] text = new String[lines.count()];
      lines.copyTo(text);
      return text;
   }

   public final int textWidth(String s) {
      return this.font.stringWidth(s);
   }

   // Lines no wider than width, broken there and at each breakChar.
   public final ObjectList wrapText(String text, Font font, int width, char breakChar) {
      ObjectList lines = new ObjectList();
      int start = 0;
      for (int i = 0; i <= text.length(); ++i) {
         // A break character ends the line and is itself dropped: "ab^c" gives "ab" and "c".
         if (i == text.length() || text.charAt(i) == breakChar) {
            lines.add(text.substring(start, i));
            start = i + 1;
         } else if (font.substringWidth(text, start, i - start + 1) > width) {
            lines.add(text.substring(start, i));
            start = i;
         }
      }
      return lines;
   }

   // ---- Drawing ----

   public final void fillScreen(Graphics g, int color) {
      g.setColor(color);
      // Every screen here assumes a 240 x 307 display.
      g.fillRect(0, 0, 240, 307);
   }

   // The anchor is Graphics.HCENTER and VCENTER or 0 (top left): drawString knows no VCENTER.
   public final void drawText(Graphics g, String s, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         // Graphics.HCENTER is 1 and VCENTER 2, so anchor 3 centres both ways and 1 only across: a
         // 50-pixel string at x 120 starts at 95.
         x -= this.textWidth(s) >> 1;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= this.lineHeight >> 1;
      }
      g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawRect(Graphics g, int x, int y, int w, int h, int color, boolean fill, int anchor) {
      g.setColor(color);
      if (fill) {
         // The anchor is ignored and (x, y) is always the top left.
         g.fillRect(x, y, w, h);
      } else {
         // Drawing w - 1 by h - 1 makes the outline cover the same w x h pixels as the fill.
         g.drawRect(x, y, w - 1, h - 1);
      }
   }

   // A filled box framed by the four corners of frame, each cornerW x cornerH. No caller passes a
   // background or an unfilled box.
   public final void drawPanel(Graphics g, int x, int y, int w, int h, Image background, Image frame, boolean fill, int cornerW, int cornerH, int anchor) {
      // drawMenus passes 17, Graphics.HCENTER | TOP, so its panel is centred across only.
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= w >> 1;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= h >> 1;
      }
      g.setColor(2105424);
      g.fillRect(x, y, w, h);
      g.setColor(16777215);
      g.drawRect(x, y, w - 1, h - 1);
      // Corner 0 is top left, 1 top right, 2 bottom left, 3 bottom right: the low bit picks the
      // right side and the high bit the bottom. The source is the matching cell of a 2 x 2 grid in
      // frame.
      for (int corner = 0; corner < 4; ++corner) {
         int right = corner & 1;
         int bottom = corner >> 1;
         g.drawRegion(frame, right * cornerW, bottom * cornerH, cornerW, cornerH, Sprite.TRANS_NONE, x + right * (w - cornerW), y + bottom * (h - cornerH), 0);
      }
   }

   // Frame `index` of the frames side by side in image from (srcX, srcY).
   public final void drawFrame(Graphics g, Image image, int srcX, int srcY, int frameW, int frameH, int index, int x, int y, int anchor) {
      // Frames lie in one row, so frame index starts index * frameW to the right of srcX.
      g.drawRegion(image, srcX + index * frameW, srcY, frameW, frameH, Sprite.TRANS_NONE, x, y, anchor);
   }

   public final void drawSprite(int index, Image image, int x, int y, int anchor, Graphics g, int frameW, int frameH) {
      this.drawFrame(g, image, 0, 0, frameW, frameH, index, x, y, anchor);
   }

   public final void drawImageCentered(Graphics g, Image image, int x, int y, int transform, int anchor) {
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }

   // The digits of text from the strip digits, padded with zeros to `places` digits.
   public final void drawNumber(Image digits, String text, int x, int y, int anchor, Graphics g, int digitW, int digitH, int gap, int places) {
      for (int i = 0; i < places; ++i) {
         // Digits are counted from the end: text "42" with places 5 draws 00042, and "123456" with
         // places 5 draws only 23456.
         int fromEnd = places - i;
         char c = fromEnd <= text.length() ? text.charAt(text.length() - fromEnd) : '0';
         // c - '0' picks the digit's frame in the strip.
         this.drawSprite(c - '0', digits, x + i * (digitW + gap), y, anchor, g, digitW, digitH);
      }
   }

   public final void drawCursor(Graphics g, Image icons, int x, int y, int anchor) {
      // Frame 0 of the 18 x 18 icon strip.
      this.drawFrame(g, icons, 0, 0, 18, 18, 0, x, y, anchor);
   }

   // Flags: 1 the left label 确定, 2 the right label 返回, 4 and 8 the left and right icons
   // (frames 3 and 4 of icons); y is their bottom.
   public final void drawSoftkeys(Graphics g, int flags, Image icons, int y) {
      g.setColor(16777215);
      if ((flags & 1) != 0) {
         g.drawString(this.messages[MSG_OK], 2, y, Graphics.BOTTOM | Graphics.LEFT);
      }
      if ((flags & 2) != 0) {
         g.drawString(this.messages[MSG_BACK], 238, y, Graphics.BOTTOM | Graphics.RIGHT);
      }
      if ((flags & 4) != 0) {
         this.drawFrame(g, icons, 0, 0, 18, 18, 3, 2, y - 18, 0);
      }
      if ((flags & 8) != 0) {
         this.drawFrame(g, icons, 0, 0, 18, 18, 4, 220, y - 18, 0);
      }
   }

   // The same at the bottom of the screen, above the backdrop when one shifts the screen down.
   public final void drawSoftkeyHint(Graphics g, int flags, Image icons) {
      this.drawSoftkeys(g, flags, icons, 307 - 2 * g.getTranslateY());
   }

   // ---- The settings screen (state 6): the sound setting ----

   public final void initSettings() {
      // Shift binds weaker than minus, so this is (240 - width) / 2: a slot 100 wide sits at x 70.
      this.settingsX = 240 - this.getImageWidth(48) >> 1;
      this.settingsY = 307 - this.getImageHeight(48) >> 1;
   }

   public final void drawSettings(Graphics g, Image panel, Image slot, Image mark, int color) {
      g.drawImage(panel, 120, 153, Graphics.HCENTER | Graphics.VCENTER);
      g.setColor(16777215);
      this.drawText(g, this.messages[MSG_SETTINGS], 120, this.settingsY - 2 * this.lineHeight, 3);
      g.drawImage(slot, this.settingsX, this.settingsY, 0);
      if (this.soundOn == 1) {
         g.drawImage(mark, this.settingsX + 4, this.settingsY + 4, 0);
      }
      g.setColor(color);
      // The label comes from message 2 while sound is on and from message 3 while it is off.
      this.drawText(g, this.messages[this.soundOn == 1 ? 2 : 3], 120, this.settingsY + (slot.getHeight() >> 1), 3);
   }

   public final void handleSettingsKey(int k) {
      // Select, left, right or a tap on the left soft key all flip the sound.
      if (isSelect(k) || k == 3 || k == 4 || this.isLeftSoftPressed()) {
         this.soundOn ^= 1;
      } else if (isBack(k) || this.isRightSoftPressed()) {
         this.requestState(2);
         // The back key is used up, so the title state does not act on it in the same frame.
         this.clearInput();
      }
   }

   // ---- Sound ----

   public final void playSound(int track, int loops) {
      if (this.soundOn != 1) {
         return;
      }
      // Closes any player already going, whatever track it holds, so at most one plays at a time.
      this.pauseSound(track);
      try {
         this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/" + track + ".mid"), "audio/midi");
         // A loop count of -1 repeats forever in the media API.
         this.musicPlayer.setLoopCount(loops);
         this.musicPlayer.start();
      } catch (Exception e) {
         // No sound device: the game goes on without sound.
         this.logError(e, "sound");
         // With the player left null, the next pauseSound has nothing to close.
         this.musicPlayer = null;
      }
   }

   public final void pauseSound(int track) {
      if (this.musicPlayer != null) {
         this.musicPlayer.close();
         this.musicPlayer = null;
      }
   }

   // ---- Stage scripts ----

   public final void initConstants() {
      // initConstants must run before runScript, since number() reads this table.
      this.constants = new Hashtable();
   }

   public final void defineConstant(String name, String value) {
      this.constants.put(name, value);
   }

   // A word of a script: a defined constant stands for its value.
   private int number(String word) {
      String value = (String)this.constants.get(word);
      // A word that is neither a defined name nor an integer makes parseInt throw
      // NumberFormatException.
      return Integer.parseInt(value != null ? value : word);
   }

   public final String[] readScript(String path) {
      // The path is read from the root of the resources: "s/1.s" becomes "/s/1.s".
      return this.loadText("/" + path, 0);
   }

   // Sets the stage up from its script: map and hero now, the other lines are its steps.
   public final void runScript(String[] lines) {
      this.steps = new ObjectList();
      for (int i = 0; i < lines.length; ++i) {
         String line = lines[i];
         // '#' starts a comment that runs to the end of the line.
         if (line.indexOf('#') >= 0) {
            line = line.substring(0, line.indexOf('#'));
         }
         String[] words = splitWords(line);
         if (words.length == 0) {
            continue;
         }
         if (words[0].equals("map")) {
            // A "map" line gives the stage width and then the background's resource number.
            this.stageWidth = this.number(words[1]);
            this.mapImage = this.number(words[2]);
         } else if (words[0].equals("hero")) {
            this.heroX = this.number(words[1]);
            this.heroY = this.number(words[2]);
         } else {
            // Every other line is a step: trigger kind, trigger value, command, then its words, as
            // in "1 300 actor 4 400 170".
            this.steps.add(words);
         }
      }
   }

   private static String[] splitWords(String line) {
      ObjectList words = new ObjectList();
      int start = 0;
      for (int i = 0; i <= line.length(); ++i) {
         // Only the space separates words, and runs of spaces make no empty words.
         if (i == line.length() || line.charAt(i) == ' ') {
            if (i > start) {
               words.add(line.substring(start, i));
            }
            start = i + 1;
         }
      }
      String[] result = new String[words.count()];
      words.copyTo(result);
      return result;
   }

   public final void startStage() {
      // Must run after runScript, so that update starts with loading step 0 and the first script
      // step.
      this.loadStage = 0;
      this.stepIndex = 0;
      this.stepTimer = 0;
   }

   // One loading step a call until loadStage is 5, then the steps whose triggers are met.
   public final void update() {
      switch(this.loadStage) {
      case 0:
         this.loadResource(this.mapImage);
         break;
      case 1:
         if (this.needsReset) {
            this.player = this.newActor(0, this.heroX, this.heroY);
            this.needsReset = false;
         } else {
            this.player.posX = this.heroX;
            // Reusing the player keeps its health, level and damage; only its place and action are
            // reset.
            this.player.posY = this.player.baseY = this.heroY;
            this.setAction(this.player, 0);
         }
         break;
      case 2:
         this.actors = new ObjectList();
         this.actors.add(this.player);
         break;
      case 3:
         // the sprites of the kinds the steps spawn
         for (int i = 0; i < this.steps.count(); ++i) {
            String[] step = (String[])this.steps.get(i);
            if (step[2].equals("actor")) {
               // step[3] is the actor kind, and column 0 of its KINDS row is its sprite's resource
               // number, so every sprite is loaded before any step spawns.
               this.loadResource(Actor.KINDS[this.number(step[3])][0]);
            }
         }
         break;
      case 4:
         this.updateCamera();
         // Clearing loading marks the stage as built.
         this.loading = false;
         break;
      default:
         this.runSteps();
         // Returning here skips the increment, so loadStage stays at 5 for the rest of the stage.
         return;
      }
      ++this.loadStage;
   }

   private void runSteps() {
      // A dialog holds the next step until it closes.
      while (!this.dialogActive && this.stepIndex < this.steps.count()) {
         String[] step = (String[])this.steps.get(this.stepIndex);
         int value = this.number(step[1]);
         switch(this.number(step[0])) {
         case 1:
            // Trigger 1 waits until the player's x reaches the value.
            if (this.player.posX < value) {
               return;
            }
            break;
         case 3:
            // Trigger 3 waits for value frames after the step before: 30 frames is about 30 x 66 =
            // 1980 ms.
            if (this.stepTimer < value) {
               return;
            }
            break;
         case 5:
            // Trigger 5 waits until no more than value living foes are left; any other trigger
            // kind fires at once.
            if (this.hostileCount() > value) {
               return;
            }
         }
         ++this.stepIndex;
         // Each step restarts the clock that trigger 3 counts.
         this.stepTimer = 0;
         if (step[2].equals("actor")) {
            this.actors.add(this.newActor(this.number(step[3]), this.number(step[4]), this.number(step[5])));
         } else if (step[2].equals("say")) {
            StringBuffer text = new StringBuffer(step[3]);
            for (int i = 4; i < step.length; ++i) {
               text.append(' ').append(step[i]);
            }
            // "say" joins its words with single spaces, so runs of spaces in the script are lost.
            this.showDialog("", text.toString(), 236);
         } else {
            // Any command other than actor or say switches to the state numbered by its first
            // argument.
            this.requestState(this.number(step[3]));
         }
      }
   }

   // The clock of the time trigger: frames since the step before.
   public final void updateTriggers() {
      ++this.stepTimer;
   }

   // ---- Play ----

   private Actor newActor(int kind, int x, int y) {
      // The kind must have a row in KINDS, which also gives its sprite's resource number.
      return new Actor(kind, x, y, this.getImage(Actor.KINDS[kind][0]));
   }

   public final int actorCount() {
      return this.actors.count();
   }

   public final Actor getActor(int i) {
      return (Actor)this.actors.get(i);
   }

   // The soldiers (4 to 6) and the named foes (7 to 10); not the player, doors or fire.
   public static boolean isHostile(int kind) {
      return kind >= 4 && kind <= 10;
   }

   public static int getActionType(int action) {
      // Stand (0) and walk (1) share type 0, ATT is type 2 and DEAD type 15.
      return action >> 8;
   }

   public final void setAction(Actor actor, int action) {
      actor.action = action;
      // Setting the same action again also restarts its timer.
      actor.timer = 0;
   }

   public final boolean isFlashing() {
      return this.flashTimer > 0;
   }

   private int hostileCount() {
      int count = 0;
      // Starts past the player, and foes that are down do not count.
      for (int i = 1; i < this.actorCount(); ++i) {
         Actor actor = this.getActor(i);
         if (isHostile(actor.kind) && actor.action != DEAD) {
            ++count;
         }
      }
      return count;
   }

   // Fire attacks; the left soft key (7 here) opens the in-game menu.
   public final void handleGameKey(int k) {
      if (k == 7) {
         this.activeMenu = new String[]{this.messages[MSG_SHOP], this.messages[MSG_RESUME]};
         this.menuIndex = 0;
      } else if (isSelect(k) && getActionType(this.player.action) == 0) {
         this.setAction(this.player, ATT);
      }
   }

   public final void handleMenuKey(int k) {
      if (k == 1 || k == 2) {
         // The menu has two entries, so up or down flips between 0 and 1.
         this.menuIndex = 1 - this.menuIndex;
      } else if (isSelect(k)) {
         if (this.menuIndex == 0) {
            // Entry 0 opens the shop (state 9); entry 1 only closes the menu.
            this.requestState(9);
         }
         this.activeMenu = null;
         // The key is used up here, so the shop does not take it as a choice too.
         this.clearInput();
      }
   }

   public final void drawMenus(Graphics g) {
      if (this.activeMenu == null) {
         return;
      }
      // Two lines of text in a panel 120 wide and centred at x 120, with 4 pixels spare above and
      // below; the chosen line is drawn in yellow.
      int top = 104 - this.lineHeight;
      this.drawPanel(g, 120, top - 4, 120, 2 * this.lineHeight + 8, null, this.panelImage, true, 8, 8, 17);
      for (int i = 0; i < 2; ++i) {
         g.setColor(i == this.menuIndex ? 16776960 : 16777215);
         this.drawText(g, this.activeMenu[i], 120, top + i * this.lineHeight, 1);
      }
   }

   // Fallen foes are dropped once they have blinked out.
   public final void updateActors() {
      // Walking backwards keeps removal from skipping an actor, and stopping above 0 always keeps
      // the player.
      for (int i = this.actorCount() - 1; i > 0; --i) {
         Actor actor = this.getActor(i);
         // A fallen foe goes on the 17th frame after its DEAD action starts.
         if (actor.action == DEAD && actor.timer > 16) {
            this.actors.remove(i);
         }
      }
   }

   public final void updateActor(Actor actor) {
      ++actor.timer;
      int type = getActionType(actor.action);
      if (type == 15) {
         if (actor == this.player && actor.timer > 20) {
            // The player's fall ends play 21 frames in, with state 19 entered straight away.
            this.switchState(19, false);
         }
      } else if (type == 2) {
         if (actor.timer == 3) {
            // The blow lands once, on the third frame of the swing.
            this.strike(actor);
         }
         // A foe rests after its strike before the next.
         if (actor.timer > (actor.kind == 0 ? 6 : 24)) {
            this.setAction(actor, 0);
         }
      } else if (actor.kind == 0) {
         // A dialog or menu stops the player walking.
         int k = this.dialogActive || this.activeMenu != null ? 0 : this.pressedKey;
         this.move(actor, k == 3 ? -actor.speed : (k == 4 ? actor.speed : 0), k == 1 ? -actor.speed : (k == 2 ? actor.speed : 0));
      } else if (this.player.action != DEAD) {
         // Walk to a strike's reach beside the player, on the side the foe is on, then strike.
         int dx = this.player.posX + (actor.posX < this.player.posX ? -REACH + 8 : REACH - 8) - actor.posX;
         int dy = this.player.posY - actor.posY;
         // Once both gaps are within one step of speed the foe strikes without snapping to the
         // goal, so it may stand up to speed pixels off it.
         if (Math.abs(dx) <= actor.speed && Math.abs(dy) <= actor.speed) {
            this.face(actor, this.player.posX - actor.posX);
            this.setAction(actor, ATT);
         } else {
            this.move(actor, clamp(dx, -actor.speed, actor.speed), clamp(dy, -actor.speed, actor.speed));
         }
      } else if (actor.action == 1) {
         // With the player down, a walking foe goes back to standing.
         this.setAction(actor, 0);
      }
   }

   private void move(Actor actor, int dx, int dy) {
      if (dx != 0 || dy != 0) {
         actor.posX = clamp(actor.posX + dx, 0, this.stageWidth);
         // baseY follows posY, so the feet stay on the ground band.
         actor.posY = actor.baseY = clamp(actor.posY + dy, GROUND_TOP, GROUND_BOTTOM);
         this.face(actor, dx);
         // Only a standing actor turns to walking, so movement never replaces an attack or a fall.
         if (actor.action == 0) {
            this.setAction(actor, 1);
         }
      }
   }

   private void face(Actor actor, int dx) {
      // dx of 0 keeps the actor facing as it was.
      if (dx < 0) {
         actor.flags |= 1;
      } else if (dx > 0) {
         actor.flags &= ~1;
      }
   }

   private static int clamp(int value, int low, int high) {
      // When low is above high the result is low, which keeps the camera at 0 on a stage narrower
      // than the screen.
      return Math.max(low, Math.min(high, value));
   }

   // The attack lands: the player's on the foes in reach among those in play, a foe's on the player.
   private void strike(Actor attacker) {
      if (attacker.kind != 0) {
         if (this.inReach(attacker, this.player)) {
            // A foe's damage is chosen by its level from its damages.
            this.hit(this.player, attacker.damages[attacker.level]);
         }
         return;
      }
      int inPlay = 0;
      for (int i = 1; i < this.actorCount() && inPlay < this.hostileLimit; ++i) {
         Actor actor = this.getActor(i);
         // Fallen foes still take one of the three places, and inReach then skips them.
         if (isHostile(actor.kind)) {
            ++inPlay;
            if (this.inReach(attacker, actor)) {
               this.hit(actor, attacker.damages[attacker.level]);
            }
         }
      }
   }

   private boolean inReach(Actor attacker, Actor target) {
      // The distance is measured in the way the attacker faces: facing right from x 100, a target
      // at 130 is 30 ahead and in reach, while one at 90 is -10 and out.
      int ahead = (attacker.flags & 1) != 0 ? attacker.posX - target.posX : target.posX - attacker.posX;
      // DEAD targets are never hit, so a foe's points are added only once.
      return target.action != DEAD && ahead >= 0 && ahead <= REACH && Math.abs(target.posY - attacker.posY) <= DEPTH;
   }

   private void hit(Actor target, int damage) {
      // Health never drops below 0.
      target.health = Math.max(target.health - damage, 0);
      // A spark 30 pixels above the feet, with a life of 4.
      this.sparks.add(new int[]{target.posX, target.posY - 30, 4});
      if (target == this.player) {
         this.shaking = true;
         // Being hit shakes the screen for 9 frames and flashes the border for 6.
         this.shakeTimer = 9;
         this.flashTimer = 6;
      } else {
         // Keeps the foe last hit, with its timer restarted.
         this.targetActor = target;
         this.targetTimer = 0;
      }
      if (target.health == 0) {
         this.setAction(target, DEAD);
         if (target != this.player) {
            this.score += target.points;
            this.messageText = "+" + target.points;
            this.messageTimer = 20;
         }
      }
   }

   public final void updateEffects() {
      if (this.flashTimer > 0) {
         --this.flashTimer;
      }
      if (this.messageTimer > 0) {
         --this.messageTimer;
      }
      for (int i = this.sparks.count() - 1; i >= 0; --i) {
         int[] spark = (int[])this.sparks.get(i);
         // A spark lives through five updates, from 4 down to -1.
         if (--spark[2] < 0) {
            this.sparks.remove(i);
         }
      }
   }

   public final void drawEffects(Graphics g) {
      // The red border shows on odd counts only, so it blinks as the timer falls from 6.
      if (this.flashTimer % 2 == 1) {
         g.setColor(16711680);
         g.drawRect(0, 0, 239, 207);
         g.drawRect(1, 1, 237, 205);
      }
      g.setColor(16776960);
      for (int i = 0; i < this.sparks.count(); ++i) {
         int[] spark = (int[])this.sparks.get(i);
         int x = spark[0] - this.cameraX;
         int y = spark[1] - this.cameraY;
         // The cross grows as life runs out, from a radius of 4 to 8.
         int r = 8 - spark[2];
         g.drawLine(x - r, y, x + r, y);
         g.drawLine(x, y - r, x, y + r);
      }
   }

   public final void drawMessages(Graphics g) {
      if (this.messageTimer > 0) {
         g.setColor(16776960);
         this.drawText(g, this.messageText, 120, 30, 1);
      }
   }

   public final void updateCamera() {
      // The player sits mid-screen while the stage allows it: at x 500 on a 1000-wide stage the
      // camera is at 380, and near either end it stops at the edge.
      this.cameraX = clamp(this.player.posX - 120, 0, this.stageWidth - 240);
      this.cameraY = 0;
   }

   public final void drawBackground(Graphics g) {
      Image map = this.getImage(this.mapImage);
      // Tiles the map across: with an image 176 wide and the camera at 380, 380 % 176 = 28, so
      // copies go at -28, 148 and no more.
      for (int x = -(this.cameraX % map.getWidth()); x < 240; x += map.getWidth()) {
         g.drawImage(map, x, -this.cameraY, 0);
      }
   }

   // Its frame for the action, feet at (x, y); a fallen actor blinks. The flags nobody sets are
   // left alone.
   public final void drawActor(Graphics g, Actor actor, int x, int y, boolean unused, boolean faceLeft, boolean unused2) {
      int type = getActionType(actor.action);
      // A fallen actor is hidden while bit 1 of its timer is set, at timers 2, 3, 6, 7 and so on.
      if (type == 15 && (actor.timer & 2) != 0) {
         return;
      }
      // The frame is 4 when down and 3 while attacking; walking switches between 1 and 2 every
      // four ticks, and anything else shows 0.
      int frame = type == 15 ? 4 : (type == 2 ? 3 : (actor.action == 1 ? 1 + (this.tick >> 2 & 1) : 0));
      SpriteSheet sprite = actor.sprite;
      // Anchored at the bottom centre, so (x, y) is where the feet are.
      g.drawRegion(sprite.image, frame * sprite.frameWidth, 0, sprite.frameWidth, sprite.frameHeight, faceLeft ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.BOTTOM);
   }

   // Sorts indices by keys, ascending (keys along with them).
   public final void sortByKey(int[] keys, int[] indices) {
      for (int i = 1; i < keys.length; ++i) {
         int k = keys[i];
         int index = indices[i];
         int j = i - 1;
         // Strictly greater means equal keys keep their order; both arrays must be the same
         // length.
         for (; j >= 0 && keys[j] > k; --j) {
            keys[j + 1] = keys[j];
            indices[j + 1] = indices[j];
         }
         keys[j + 1] = k;
         indices[j + 1] = index;
      }
   }

   // Image 19 and, inside it, the health left of the starting health.
   public final void drawHealthBar(Graphics g, Actor actor, int x, int y) {
      Image frame = this.getImage(19);
      g.drawImage(frame, x, y, 0);
      g.setColor(16711680);
      // The fill fits inside the frame: a frame 50 wide with health 30 of 60 fills 48 * 30 / 60 =
      // 24 pixels.
      g.fillRect(x + 1, y + 1, (frame.getWidth() - 2) * actor.health / actor.maxHealth, frame.getHeight() - 2);
   }

   public final void applyBonus() {
      this.score += 10000;
   }

   // ---- Dialogs ----

   // No caller gives a title.
   public final void showDialog(String title, String text, int width) {
      // width is in pixels, and '^' forces a break.
      ObjectList lines = this.wrapText(text, this.font, width, '^');
      this.dialogLines = new String[lines.count()];
      lines.copyTo(this.dialogLines);
      this.dialogLine = 0;
      this.dialogActive = true;
   }

   // Select shows the next three lines; past the last, the dialog closes.
   public final void advanceDialog(int k) {
      if (this.dialogActive && isSelect(k)) {
         this.dialogLine += 3;
         // Pages step by three lines: seven lines show from 0, 3 and 6, and the third select takes
         // dialogLine to 9, which closes it.
         this.dialogActive = this.dialogLine < this.dialogLines.length;
      }
   }

   public final void drawDialog(Graphics g, int x, int y) {
      if (!this.dialogActive) {
         return;
      }
      // A black fill and then a white outline over the same box three lines high.
      this.drawRect(g, x, y, 240, 3 * this.lineHeight, 0, true, 0);
      this.drawRect(g, x, y, 240, 3 * this.lineHeight, 16777215, false, 0);
      // The last page may show fewer than three lines.
      for (int i = 0; i < 3 && this.dialogLine + i < this.dialogLines.length; ++i) {
         g.drawString(this.dialogLines[this.dialogLine + i], x + 2, y + i * this.lineHeight, 0);
      }
   }

   // ---- The pause menu's way out, and saving ----

   // The pause menu's way out comes after switchState(2), whose enterState has dropped the stage;
   // the music stops here.
   public final void returnToTitle() {
      this.pauseSound(this.soundTrack);
   }

   // After the save, the next stage: state 2 goes on to state 27 while loading is set.
   public final void afterSave() {
      // saveGame reads stageIndex before this increment, so the save points at the stage about to
      // start.
      ++this.stageIndex;
      this.loading = true;
      this.requestState(2);
   }

   // Slot 1: the next stage's script, the score and the player's level.
   public final void saveGame() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The record holds the script path as UTF, the score and the level, in the order loadSave
         // reads them back.
         out.writeUTF(this.levelScripts[this.stageIndex + 1]);
         out.writeInt(this.score);
         out.writeInt(this.player.level);
         writeRecord("save1", bytes.toByteArray());
      } catch (Exception e) {
         this.logError(e, "save");
      }
   }

   // A store keeps one record, its first.
   static void writeRecord(String name, byte[] data) throws RecordStoreException {
      RecordStore store = RecordStore.openRecordStore(name, true);
      // A new store's first record gets id 1, which later writes replace.
      if (store.getNumRecords() == 0) {
         store.addRecord(data, 0, data.length);
      } else {
         store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
   }

   public final boolean hasSaveData(int slot) throws RecordStoreException {
      // Opening with create set makes an empty store if there was none, and the answer is then
      // false.
      RecordStore store = RecordStore.openRecordStore("save" + slot, true);
      int records = store.getNumRecords();
      store.closeRecordStore();
      return records > 0;
   }

   public final ObjectList loadSave(int slot) {
      ObjectList fields = new ObjectList();
      try {
         // Without create, a missing store throws and the list comes back empty.
         RecordStore store = RecordStore.openRecordStore("save" + slot, false);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         // The record is already copied into memory, so the store can close before reading.
         store.closeRecordStore();
         fields.add(in.readUTF());
         fields.add(new Integer(in.readInt()));
         // In full, the list holds a String and two Integers: the script path, the score and the
         // level.
         fields.add(new Integer(in.readInt()));
      } catch (Exception e) {
         this.logError(e, "load");
      }
      return fields;
   }
}
