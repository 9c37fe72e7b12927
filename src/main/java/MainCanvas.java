/*
 * MainCanvas runs the game's screens as a state machine keyed by the inherited state number.
 * render draws the screen for the current state and reacts to the key held in super.key: splash
 * and sound prompt, animated title and main menu, gameplay, pause and sub-menus, scrolling help
 * and about text, story dialog, saving, loading and result screens. enterState holds the setup for
 * the same state numbers, such as loading images, placing title sprites and running stage scripts
 * until loadStage reaches 5. keyPressed folds raw codes into the small key codes the screens test
 * and, in gameplay, routes them to dialog, menu or player handling. Static fields carry choices
 * such as playMode, menuSelection and pendingAction across frames and states.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen coordinates throughout assume a 240 by 307 pixel area; gameplay panels use 208 as the
 * bottom of the play area.
 */
public final class MainCanvas extends GameBase {
   /**
    * Counts splash frames while the logo is shown; after 21 frames render moves to state 1 and
    * resets it to 0.
    */
   private int frameCounter;
   /**
    * Vertical offset of the help or about text, kept between 0 and minus the hidden content
    * height; 0 shows the first line at the top.
    */
   private int scrollOffset;
   /**
    * Wrapped help lines built on entering state 7 and set to null when the text screen is left.
    */
   private String[] helpLines;
   private String[] aboutLines;
   private int pageIndex;
   private String[] pages;
   /**
    * When true, render draws bt.png at the top and shifts the origin down by its height, then
    * undoes the shift and draws it again at the bottom.
    */
   public static boolean showBackdrop;
   private Image backdropImage;
   /**
    * Counts gameplay frames once stageIndex is above 2; past 20 it sets Director.finished.
    */
   static int idleTicks;
   public static boolean menuLocked = false;
   /**
    * 0 for play started from main menu items 0 or 1 (state 3), 1 for item 7 (state 22); menu
    * screens use it to pick which gameplay state to return to.
    */
   public static int playMode = 0;
   private int spriteX;
   private int spriteY;
   /**
    * Title animation step: 0 drop, 1 bounce, 2 flash and shake, 3 blinking prompt, 4 main menu.
    */
   private int animPhase;
   private int clipX;
   private int clipY;
   private static int iconX;
   private static int iconY;
   static int shakeOffset;
   private static int menuX;
   private static int menuY;
   static int menuOffset;
   static int menuSelection;
   /**
    * One-shot gameplay action read in states 3 and 22; the handled values 0, 1, 3 and 4 reset it
    * to 10, and 10 or 20 does nothing, so each action runs once.
    */
   public static byte pendingAction;
   /**
    * Frame count inside the current title animation step, reset to 0 on every step change.
    */
   private int phaseTick;

   /**
    * Registers named values with defineConstant after initConstants, before the Director is
    * created.
    */
   public MainCanvas() {
      this.setFullScreenMode(true);
      loadResource(0);
      this.initConstants();
      this.defineConstant("GAME_SAVE", String.valueOf(20));
      this.defineConstant("GAME_TEST_END", "25");
      this.defineConstant("GAME_END", String.valueOf(19));
      this.defineConstant("joinL", String.valueOf(2312));
      this.defineConstant("joinR", String.valueOf(2313));
      this.defineConstant("\u81ea\u52a8\u89e6\u53d1", String.valueOf(0));
      this.defineConstant("\u5750\u6807\u89e6\u53d1", String.valueOf(1));
      this.defineConstant("\u884c\u5217\u89e6\u53d1", String.valueOf(2));
      this.defineConstant("\u65f6\u95f4\u89e6\u53d1", String.valueOf(3));
      this.defineConstant("\u7cbe\u7075\u89e6\u53d1", String.valueOf(4));
      this.defineConstant("\u4eba\u6570\u89e6\u53d1", String.valueOf(5));
      this.defineConstant("ROLL", String.valueOf(7));
      this.defineConstant("DEAD", String.valueOf(DEAD));
      this.defineConstant("STAND", String.valueOf(0));
      this.defineConstant("\u7ea2\u5175", String.valueOf(4));
      this.defineConstant("\u84dd\u5175", String.valueOf(5));
      this.defineConstant("\u5200\u5175", String.valueOf(6));
      this.defineConstant("\u95e8", String.valueOf(21));
      this.defineConstant("\u95e8", String.valueOf(21));
      this.defineConstant("\u95e8", String.valueOf(21));
      this.defineConstant("JA", String.valueOf(7));
      this.defineConstant("\u706b", String.valueOf(22));
      this.defineConstant("\u96f7", String.valueOf(1));
      this.defineConstant("\u827e", String.valueOf(8));
      this.defineConstant("CAI", String.valueOf(9));
      this.defineConstant("JIN", String.valueOf(10));
      this.defineConstant("LEI", String.valueOf(1));
      this.defineConstant("\u827e\u7279\u6b8a\u649e\u51fb", String.valueOf(533));
      this.defineConstant("\u827e\u7279\u6b8a\u8df3", String.valueOf(534));
      this.defineConstant("\u95e8\u88ab\u649e\u51fb", String.valueOf(533));
      this.defineConstant("\u8eb2\u95ea", String.valueOf(2560));
      this.defineConstant("ATT", String.valueOf(ATT));
      this.defineConstant("ACT_FOOT0", String.valueOf(16));
      this.defineConstant("ACT_FOOT2", String.valueOf(21));
      this.defineConstant("ACT_\u827e\u649e\u51fb", String.valueOf(2));
      this.defineConstant("SPT_LIE_STILL", String.valueOf(1794));
      this.defineConstant("ALL_DEAD", String.valueOf(0));
      // The Director is created after all constants are registered.
      director = new Director();
   }

   /**
    * Draws one screen for the current state; several cases also change state or fields from the
    * key in super.key.
    */
   public final void render(Graphics g) {
      g.setFont(font);
      // Every frame starts with a clip over the full screen, so clips left by earlier frames do
      // not carry over.
      g.setClip(0, 0, 240, 307);
      if (showBackdrop) {
         if (this.backdropImage == null) {
            this.backdropImage = loadImage("bt.png");
         }

         g.drawImage(this.backdropImage, 0, 0, 0);
         // Later drawing lands below the backdrop; the matching negative translate comes at the
         // end of render.
         g.translate(0, this.backdropImage.getHeight());
      }

      switch(state) {
      case 0:
         // With MainMidlet.exiting set, the logo is shown on white for 21 frames before moving on
         // with l_ch_2.txt; otherwise state 1 is entered at once with l_ch.txt.
         if (MainMidlet.exiting) {
            fillScreen(g, 16777215);
            Image logo = getImage(0);
            // Shift binds after subtraction, so this centres the logo: a 100 pixel wide logo gives
            // (240 - 100) >> 1 = 70.
            g.drawImage(logo, 240 - logo.getWidth() >> 1, 307 - logo.getHeight() >> 1, 0);
            ++this.frameCounter;
            if (this.frameCounter > 20) {
               this.frameCounter = 0;
               this.switchState(1, true);
               messages = loadText("/res/l_ch_2.txt", 2);
            }
         } else {
            this.switchState(1, true);
            messages = loadText("/res/l_ch.txt", 2);
         }
         break;
      case 1:
         showBackdrop = false;
         fillScreen(g, 0);
         drawPanel(g, 120, 104, 240, lineHeight + 4, null, panelImage, true, 8, 8, 3);
         g.setColor(16777215);
         drawText(g, messages[2], 120, 104, 3);
         this.drawSoftkeys(g, 12, getImage(1), 307);
         // Select or the left soft key turns sound on and back or the right soft key turns it off;
         // either way the title state 2 follows.
         this.processMenuKey(super.key);
         if (!isSelect(super.key) && !this.isLeftSoftPressed()) {
            if (isBack(super.key) || this.isRightSoftPressed()) {
               soundOn = 0;
               this.switchState(2, false);
            }
         } else {
            soundOn = 1;
            this.switchState(2, false);
         }
         break;
      case 2:
         // With loading set, the title is skipped for state 27, which enters the stage named by
         // levelScripts[stageIndex].
         if (loading) {
            this.switchState(27, false);
            break;
         }

         fillScreen(g, 0);
         // phaseTick is raised before the step runs, so each step sees 1 on its first frame.
         ++this.phaseTick;
         if (this.animPhase < 4) {
            g.drawImage(getImage(34), 0, 0, 0);
         }

         switch(this.animPhase) {
         case 0:
            g.drawImage(getImage(35), this.spriteX, this.spriteY, 0);
            if (this.spriteY <= 20) {
               // The drop step doubles its speed each frame: with phaseTick at 1, 2 and 3 the
               // sprite moves down 4, 8 and 16 pixels, until spriteY passes 20.
               this.spriteY += 2 << this.phaseTick;
            } else {
               this.animPhase = 1;
               this.phaseTick = 0;
            }
            break;
         case 1:
            g.drawImage(getImage(35), this.spriteX, this.spriteY, 0);
            // Three frames of bounce whose moves sum to zero: y goes up 6, down 8, up 2, and x
            // goes left 2 then right 2.
            if (this.phaseTick == 1) {
               this.spriteY -= 6;
            } else if (this.phaseTick == 2) {
               this.spriteX -= 2;
               this.spriteY += 8;
            } else if (this.phaseTick == 3) {
               this.spriteX += 2;
               this.spriteY -= 2;
            }

            if (this.phaseTick > 3) {
               this.animPhase = 2;
               this.phaseTick = 0;
            }
            break;
         case 2:
            g.drawImage(getImage(35), this.spriteX, this.spriteY, 0);
            if (this.phaseTick < 6) {
               // flash the screen while the title shakes
               if (this.phaseTick % 2 == 0) {
                  g.setColor(16777215);
                  g.fillRect(0, 0, 240, 307);
               }

               // Ticks 1 and 2 move the sprite 4 pixels down and right each, ticks 3 to 5 move it
               // 4 pixels up and left each, so it ends 4 pixels up and left of where the step
               // began.
               if (this.phaseTick % 6 > 2) {
                  this.spriteX -= 4;
                  this.spriteY -= 4;
               } else if (this.phaseTick % 6 >= 0 && this.phaseTick % 6 <= 2) {
                  this.spriteX += 4;
                  this.spriteY += 4;
               }
            } else {
               this.animPhase = 3;
               this.phaseTick = 0;
            }
            break;
         case 3:
            g.drawImage(getImage(35), this.spriteX, this.spriteY, 0);
            // The prompt image 37 is shown on ticks whose remainder by 8 is 4 to 7, giving a blink
            // of four frames on and four off.
            if (this.phaseTick % 8 > 3) {
               g.drawImage(getImage(37), 240 - getImage(37).getWidth() >> 1, 287, 0);
            }

            // Select is ignored for the first 8 ticks of this step, then the title images are
            // released and the menu step starts.
            if (this.phaseTick > 8 && isSelect(super.key)) {
               this.animPhase = 4;
               this.phaseTick = 0;
               releaseResource(34);
               releaseResource(37);
               releaseResource(35);
               releaseResource(35);
            }
            break;
         case 4:
            g.drawImage(getImage(50), 0, 0, 0);
            // Image 9 is drawn 20 pixels higher under a clip of its own size, so only the part
            // inside the clip shows.
            g.setClip(this.clipX, this.clipY, getImage(9).getWidth(), getImage(9).getHeight());
            g.drawImage(getImage(9), this.clipX, this.clipY - 20, 0);
            g.setClip(0, 0, 240, 307);
            drawFrame(g, getImage(1), 0, 0, 18, 18, 2, iconX, iconY + shakeOffset, 0);
            drawFrame(g, getImage(1), 0, 0, 18, 18, 1, iconX + getImage(9).getWidth() + 5, iconY + shakeOffset, 0);
            // updateSelection moves selectIndex from the key, then Select acts on the chosen item.
            updateSelection(super.key, 6, 1);
            if (isSelect(super.key)) {
               switch(selectIndex) {
               case 0:
                  Director.mode = 0;
                  // When Director.flags[0] is 1 a new game goes through the story dialog of state
                  // 11; otherwise director.start() takes over.
                  if (Director.flags[0] == 1) {
                     this.switchState(11, false);
                     playMode = 0;
                  } else {
                     director.start();
                  }
                  break;
               case 1:
                  Director.mode = 0;
                  if (Director.flags[0] == 1) {
                     try {
                        // A game saved in slot 1 is loaded through state 4 with state 3 passed as
                        // well; with no save, or if the check throws, a new game starts in state
                        // 3.
                        if (hasSaveData(1)) {
                           this.switchStateThen(4, 3, false);
                        } else {
                           this.switchState(3, false);
                        }
                     } catch (Exception e) {
                        logError(e, "load");
                        this.switchState(3, false);
                     }

                     playMode = 0;
                  } else {
                     director.start();
                  }
                  break;
               case 2:
                  this.switchState(6, true);
                  break;
               case 3:
                  this.switchState(5, true);
                  break;
               case 4:
                  this.switchState(7, true);
                  break;
               case 5:
                  this.switchState(8, true);
                  break;
               case 6:
                  this.prepareExit();
                  // MainMidlet.exiting is set before exitApp is called.
                  MainMidlet.exiting = true;
                  MainMidlet.instance.exitApp();
                  break;
               case 7:
                  // Item 7 starts the script s/1.s in state 22 and sets playMode 1, which sends
                  // later menu exits back to state 22.
                  this.switchState(22, false);
                  menuLocked = false;
                  playMode = 1;
               }

               // shakeOffset is cleared after any Select on this menu.
               shakeOffset = 0;
            }
         }

         this.drawSoftkeyHint(g, 1, getImage(1));
         break;
      case 3:
      case 22:
         // Gameplay runs the update steps first and draws afterwards in the same frame.
         showBackdrop = true;
         this.update();
         this.updateActors();
         this.updateCamera();
         this.updateEffects();
         this.updateActor(super.player);
         int hostileCount = 0;
         // The draw list always starts with the player at index 0; actors from index 1 on follow.
         ObjectList actors = new ObjectList();
         actors.add(super.player);

         for(int i = 1; i < this.actorCount(); ++i) {
            Actor actor = this.getActor(i);
            if (isHostile(actor.kind)) {
               // At most super.hostileLimit hostile actors are updated and drawn each frame.
               // Hostile actors beyond that count are skipped for the whole frame, while
               // non-hostile ones are always included.
               if (hostileCount < super.hostileLimit) {
                  this.updateActor(actor);
                  actors.add(actor);
                  ++hostileCount;
               }
            } else {
               this.updateActor(actor);
               actors.add(actor);
            }
         }

         this.updateTriggers();
         this.drawBackground(g);
         int count = actors.count();
         int[] keys = new int[count];
         int[] indices = new int[count];

         // sort actors by depth so nearer ones are drawn last
         for(int i = 0; i < count; ++i) {
            Actor actor = (Actor)actors.get(i);
            // Depth key is posY shifted left by layer, so each layer doubles it: posY 100 on layer
            // 1 gives 200, ahead of an actor at posY 150 on layer 0.
            keys[i] = actor.posY << actor.layer;
            indices[i] = i;
         }

         // Raising the player's key by one separates it from any actor with the same depth key
         // before sorting.
         ++keys[0];
         // sortByKey reorders indices to match keys; the draw loop reads actors through indices.
         this.sortByKey(keys, indices);

         for(int i = 0; i < count; ++i) {
            Actor actor = (Actor)actors.get(indices[i]);
            switch(actor.kind) {
            case 0:
               if (!actor.shadowHidden) {
                  g.setColor(3026478);
                  // A dark rounded rectangle as wide and high as the actor is drawn as its shadow,
                  // centred on posX and posY and shifted by the camera.
                  g.fillRoundRect(actor.posX - (actor.width >> 1) - cameraX, actor.posY - (actor.height >> 1) - cameraY, actor.width, actor.height, 8, 8);
               }

               // While shaking, every frame on which the shake timer's value before decrement is a
               // multiple of 3 skips the player's sprite, making it flicker; on such a frame, once
               // the timer is at 0 or below and isFlashing is false, shaking stops.
               if (super.shaking && super.shakeTimer-- % 3 == 0) {
                  if (!isFlashing() && super.shakeTimer <= 0) {
                     super.shaking = !super.shaking;
                     super.shakeTimer = 0;
                  }
               } else {
                  this.drawActor(g, actor, actor.posX - cameraX, actor.baseY + (actor.height >> 1) - cameraY, false, (actor.getFlags() & 1) != 0, false);
               }

               if (actor.attachment != null) {
                  this.drawActor(g, actor.attachment, actor.posX - cameraX, actor.attachment.baseY + 15 - cameraY, false, (actor.getFlags() & 1) != 0, false);
                  if (actor.attachment.activated && !actor.attachment.noticed) {
                     // An activated attachment is marked noticed once, so this branch only changes
                     // it the first time.
                     actor.attachment.noticed = true;
                  }
               }
               break;
            case 40:
               // Kind 40 has no shadow and is placed by half its sprite frame height above baseY,
               // not by half the actor height below it.
               this.drawActor(g, actor, actor.posX - cameraX, actor.baseY - (actor.sprite.frameHeight >> 1) - cameraY, false, (actor.getFlags() & 1) != 0, false);
               break;
            default:
               if (actor != null) {
                  if (!actor.shadowHidden) {
                     g.setColor(3026478);
                     g.fillRoundRect(actor.posX - (actor.width >> 1) - cameraX, actor.posY - (actor.height >> 1) - cameraY, actor.width, actor.height, 8, 8);
                  }

                  this.drawActor(g, actor, actor.posX - cameraX, actor.baseY + (actor.height >> 1) - cameraY, false, (actor.getFlags() & 1) != 0, false);
                  if (actor.attachment != null) {
                     this.drawActor(g, actor.attachment, actor.posX - cameraX, actor.attachment.baseY + 15 - cameraY, false, (actor.getFlags() & 1) != 0, false);
                     if (actor.attachment.activated && !actor.attachment.noticed) {
                        actor.attachment.noticed = true;
                     }
                  }
               }
            }
         }

         this.drawHealthBar(g, super.player, 0, 208 - getImage(19).getHeight());
         drawNumber(getImage(3), Integer.toString(super.score), 10, 10, 0, g, 10, 10, 1, 6);
         if (super.targetActor != null) {
            int frameWidth = getImageHeight(32);
            int frameHeight = getImageHeight(32);
            // While the target's action type is 15 its panel is hidden every third frame, making
            // it blink; otherwise it is always shown.
            if (getActionType(super.targetActor.action) != 15 || super.targetTimer % 3 != 0) {
               drawSprite(super.targetActor.frame, getImage(32), 174, 5, 0, g, frameWidth, frameHeight);
               drawRect(g, 173, 4, frameWidth + 2, frameHeight + 2, 16777215, false, 0);
               this.drawHealthBar(g, super.targetActor, frameWidth + 174 + 4, frameHeight + 5 - 5);
            }

            // The target panel stays up for 31 frames after targetTimer reaches 0, then the target
            // is dropped.
            if (super.targetTimer++ > 30) {
               super.targetActor = null;
               super.targetTimer = 0;
            }
         }

         switch(pendingAction) {
         case 0:
            // Action 0 sets the player's health to 420.
            super.player.health = 420;
            pendingAction = 10;
            break;
         case 1:
            for(int i = 0; i < super.player.damages.length; ++i) {
               // Action 1 doubles every entry of the player's damage table by a left shift.
               super.player.damages[i] = super.player.damages[i] << 1;
            }

            pendingAction = 10;
            break;
         case 2:
         default:
            break;
         case 3:
            this.applyBonus();
            pendingAction = 10;
            break;
         case 4:
            super.player.level = 1;
            pendingAction = 10;
         }

         // Counting begins once stageIndex passes 2 and stops when Director.finished is set, which
         // happens after the count passes 20.
         if (stageIndex > 2 && !Director.finished) {
            ++idleTicks;
         }

         if (idleTicks > 20) {
            Director.finished = true;
            if (true == false) {
               Director.mode = 6;
               director.start();
            }
         }

         // Overlays go on top of the scene in this order: effects, menus, the dialog box three
         // lines above the play area bottom, then messages.
         this.drawEffects(g);
         this.drawMenus(g);
         this.drawDialog(g, 0, 208 - 3 * lineHeight);
         this.drawMessages(g);
         break;
      case 4:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 26:
      default:
         break;
      case 5:
         showBackdrop = false;
         fillScreen(g, 0);
         drawPanel(g, 120, 104, 240, lineHeight + 4, null, panelImage, true, 8, 8, 3);
         // The sound text is grey with messages[3] while sound is off, and white with messages[2]
         // while it is on.
         g.setColor(10066329);
         String soundText = messages[3];
         if (soundOn == 1) {
            g.setColor(16777215);
            soundText = messages[2];
         }

         drawText(g, soundText, 120, 104, 3);
         this.drawSoftkeys(g, 3, getImage(1), 307);
         // Select, key 6 or the left soft key toggle soundOn between 0 and 1.
         if (isSelect(super.key) || super.key == 6 || this.isLeftSoftPressed()) {
            soundOn ^= 1;
            this.clearInput();
         } else if (super.key == 7 || this.isRightSoftPressed()) {
            selectIndex = 0;
            this.requestState(2);
            this.clearInput();
         }
         break;
      case 6:
         showBackdrop = false;
         fillScreen(g, 1464650);
         // Images 47 to 49 are loaded on entering state 6; handleSettingsKey takes the key after
         // the screen is drawn.
         this.drawSettings(g, getImage(49), getImage(48), getImage(47), 16711680);
         this.handleSettingsKey(super.key);
         this.drawSoftkeys(g, 2, getImage(1), 307);
         break;
      case 7:
      case 8:
         showBackdrop = false;
         // States 7 and 8 share this screen, differing only in which wrapped text they show.
         String[] textLines = this.helpLines;
         if (state == 8) {
            textLines = this.aboutLines;
         }

         g.setClip(0, 0, 240, 307);
         // One extra line of height is counted: 30 lines at lineHeight 16 give 496 pixels, and a
         // bar of 307 * 306 / 496 = 189 pixels.
         int contentHeight = (textLines.length + 1) * lineHeight;
         int scrollBarHeight = 307 * 306 / contentHeight;
         fillScreen(g, 0);
         g.setColor(16777215);

         for(int i = 0; i < textLines.length; ++i) {
            // Each line is drawn at scrollOffset plus its line index times lineHeight, so a
            // negative offset scrolls the text up.
            g.drawString(textLines[i], 0, this.scrollOffset + i * lineHeight, 0);
         }

         // The scroll bar is drawn only when the lines are taller than 306 pixels; its top is 306
         // times the scrolled distance divided by contentHeight.
         if (textLines.length * lineHeight > 306) {
            g.setColor(16711680);
            g.fillRect(238, 0, 1, 307);
            g.setColor(255);
            g.fillRect(238, 0 + 306 * -this.scrollOffset / contentHeight + (scrollBarHeight >> 1), 1, scrollBarHeight);
            g.setColor(16776960);
            g.fillRect(238, 0 + 306 * -this.scrollOffset / contentHeight, 1, scrollBarHeight);
         }

         // The clip is widened to 327 pixels high before the soft keys are drawn at 307.
         g.setClip(0, 0, 240, 327);
         this.drawSoftkeys(g, 2, getImage(1), 307);
         if (this.isRightSoftPressed()) {
            // The right soft key is turned into key 7 so the same exit path below handles it.
            super.key = 7;
         }

         switch(super.key) {
         case 1:
            // Key 1 scrolls toward the top, and a step that would make the offset positive is
            // undone, so it never goes above 0.
            this.scrollOffset += lineHeight;
            if (this.scrollOffset > 0) {
               this.scrollOffset -= lineHeight;
            }
            break;
         case 2:
            this.scrollOffset -= lineHeight;
            // Key 2 scrolls down, and a step that would show more than contentHeight minus 306
            // pixels is undone.
            if (Math.abs(this.scrollOffset) > contentHeight - 306) {
               this.scrollOffset += lineHeight;
            }
            break;
         case 3:
         case 4:
         case 5:
         case 6:
         default:
            break;
         case 7:
            // Leaving drops both text arrays and resets the offset, so the next entry rebuilds the
            // lines from scratch.
            this.helpLines = null;
            this.aboutLines = null;
            this.scrollOffset = 0;
            this.requestState(2);
            this.clearInput();
         }
         break;
      case 9:
         g.setColor(0);
         g.fillRect(0, 0, 240, 307);
         g.setColor(255, 255, 255);
         showBackdrop = false;
         // updateSubSelection moves the selection among this menu's items from the key; the cursor
         // frames are drawn at menuY plus menuOffset.
         updateSubSelection(super.key, 4, 1);
         g.drawImage(getImage(51), 240 - getImage(51).getWidth() >> 1, (307 - getImage(51).getHeight() >> 1) - 10, 0);
         this.drawSoftkeyHint(g, 3, getImage(1));
         drawFrame(g, getImage(1), 0, 0, 18, 18, 2, menuX, menuY + menuOffset, 0);
         drawFrame(g, getImage(1), 0, 0, 18, 18, 1, menuX + getImage(51).getWidth() + 10, menuY + menuOffset, 0);
         // Image 53 marks menu item 2 as unavailable. Item 2 only acts when stageIndex is at most
         // 2 and playMode is 0.
         if (playMode == 1 || stageIndex > 2) {
            g.drawImage(getImage(53), 240 - getImage(51).getWidth() >> 1, (307 - getImage(51).getHeight() >> 1) + 26, 0);
         }

         if (isSelect(super.key)) {
            // Items 0, 1 and 3 set Director.mode 1, 2 and 4 and start the director; item 2 needs
            // stageIndex 2 or less and playMode 0, and item 4 returns to play.
            switch(menuSelection) {
            case 0:
               Director.mode = 1;
               director.start();
               break;
            case 1:
               Director.mode = 2;
               director.start();
               break;
            case 2:
               if (stageIndex <= 2 && playMode == 0) {
                  Director.mode = 3;
                  director.start();
               }
               break;
            case 3:
               Director.mode = 4;
               director.start();
               break;
            // Returning to play goes to state 3 and releases image 51 when playMode is 0, or to
            // state 22 when it is 1; the back key does the same below.
            case 4:
               if (playMode == 0) {
                  state = 3;
                  releaseResource(51);
               } else {
                  state = 22;
               }
            }
         } else if (isBack(super.key)) {
            if (playMode == 0) {
               state = 3;
               releaseResource(51);
            } else {
               state = 22;
            }
         }
         break;
      case 10:
         showBackdrop = false;
         fillScreen(g, 0);
         String[] items = new String[]{messages[13], soundOn == 1 ? messages[2] : messages[3], messages[14], messages[15]};
         // The list is centred vertically: 4 items at lineHeight 16 give (307 - 64) >> 1 = 121.
         int menuTop = 307 - items.length * lineHeight >> 1;
         drawPanel(g, 120, menuTop, 240, items.length * lineHeight + 8, null, panelImage, true, 8, 8, 17);
         g.setColor(16777215);

         for(int i = 0; i < items.length; ++i) {
            // This is a reference comparison. The item is greyed only when it is the very
            // messages[3] string.
            if (items[i] == messages[3]) {
               g.setColor(10066329);
            } else {
               g.setColor(16777215);
            }

            int itemX = 240 - textWidth(items[i]) >> 1;
            int itemY = menuTop + lineHeight * i + 4;
            drawText(g, items[i], itemX, itemY, 0);
            // Touching an item's row selects it and sets key 5 for the handling after this loop.
            if (this.isTouched(itemX, itemY, 240, lineHeight)) {
               selectIndex = i;
               super.key = 5;
            }

            if (i == selectIndex) {
               this.drawCursor(g, getImage(1), itemX - getImage(1).getHeight() + 2 - super.tick % 4, menuTop - 4 + selectIndex * lineHeight + (lineHeight >> 1), 0);
            }

            if (i == selectIndex) {
               this.drawCursor(g, getImage(1), itemX - getImage(1).getHeight() + 2 - super.tick % 4, menuTop - 4 + selectIndex * lineHeight + (lineHeight >> 1), 0);
            }
         }

         this.drawSoftkeys(g, 3, getImage(1), 307);
         updateSelection(super.key, items.length - 1, 1);
         if (isBack(super.key)) {
            // Back and item 0 both resume in state 3 whatever playMode holds, and clear the
            // pending input.
            state = 3;
            this.clearInput();
         } else if (isSelect(super.key)) {
            switch(selectIndex) {
            case 0:
               state = 3;
               this.clearInput();
               break;
            case 1:
               // The sound item flips soundOn between 0 and 1; any other value is left unchanged.
               if (soundOn == 1) {
                  soundOn = 0;
               } else if (soundOn == 0) {
                  soundOn = 1;
               }
               break;
            case 2:
               this.switchState(2, false);
               this.returnToTitle();
               break;
            case 3:
               this.prepareExit();
               MainMidlet.exiting = true;
               MainMidlet.instance.exitApp();
            }

            // The key is cleared after a selection so the same press does not act again on the
            // next frame.
            super.key = 0;
         }
         break;
      case 11:
         showBackdrop = true;
         fillScreen(g, 0);
         drawRect(g, 0, 0, 240, 100, 6250335, true, 0);
         drawRect(g, 0, 100, 240, 108, 3684408, true, 0);
         // Image 44 is used as a strip of four portrait frames, so one portrait is a quarter of
         // its width.
         int portraitWidth = getImageWidth(44) >> 2;
         int portraitHeight = getImageHeight(44);
         // The dialog box is three lines high and ends at the play area bottom 208; portraits sit
         // directly above it.
         int boxHeight = 3 * lineHeight;
         int boxTop = 208 - boxHeight;
         int portraitY = boxTop - portraitHeight;
         drawRect(g, 0, boxTop, 240, 208 - boxTop, 0, true, 0);
         drawImageCentered(g, getImage(45), 40, portraitY - getImageHeight(45) + 20, 0, 0);
         switch(this.pageIndex) {
         case 0:
            drawSprite(0, getImage(44), 24, portraitY, 0, g, portraitWidth, portraitHeight);
            drawSprite(2, getImage(44), portraitWidth + 16 + 24, portraitY, 0, g, portraitWidth, portraitHeight);
            drawRect(g, 0, boxTop, 236, boxHeight, 0, true, 0);
            this.drawDialog(g, 0, boxTop);
            this.advanceDialog(super.key);
            // When a page's dialog finishes, the next page from pages is shown, so pages must hold
            // at least three entries.
            if (!super.dialogActive) {
               ++this.pageIndex;
               this.showDialog("", this.pages[this.pageIndex], 236);
            }
            break;
         case 1:
            drawSprite(1, getImage(44), 24, portraitY, 0, g, portraitWidth, portraitHeight);
            drawSprite(2, getImage(44), portraitWidth + 16 + 24, portraitY, 0, g, portraitWidth, portraitHeight);
            this.drawDialog(g, 0, boxTop);
            this.advanceDialog(super.key);
            if (!super.dialogActive) {
               ++this.pageIndex;
               this.showDialog("", this.pages[this.pageIndex], 236);
            }
            break;
         case 2:
            drawSprite(0, getImage(44), 24, portraitY, 0, g, portraitWidth, portraitHeight);
            drawSprite(3, getImage(44), portraitWidth + 16 + 24, portraitY, 0, g, portraitWidth, portraitHeight);
            this.drawDialog(g, 0, boxTop);
            this.advanceDialog(super.key);
            if (!super.dialogActive) {
               ++this.pageIndex;
               // The last page drops the text, resets pageIndex and starts play in state 3.
               this.pages = null;
               this.pageIndex = 0;
               this.switchState(3, false);
            }
         }
         break;
      case 18:
         showBackdrop = true;
         fillScreen(g, 0);
         drawImageCentered(g, getImage(43), 120, 104, 0, 3);
         // Any key leaves this screen for the title.
         if (super.key != 0) {
            this.switchState(2, false);
         }
         break;
      case 19:
         showBackdrop = true;
         fillScreen(g, 0);
         drawImageCentered(g, getImage(42), 120, 104, 0, 3);
         this.drawSoftkeyHint(g, 1, getImage(1));
         // Any key, whether or not isMenuKey matches it, goes to state 6.
         if (isMenuKey(super.key)) {
            this.switchState(6, true);
         } else if (super.key != 0) {
            this.switchState(6, true);
         }
         break;
      case 20:
         fillScreen(g, 0);
         showBackdrop = false;
         // stateTimer sequences the save: frame 0 sets the status text, frame 2 calls saveGame,
         // and from frame 31 the game returns to state 3 and afterSave runs.
         if (super.stateTimer == 0) {
            super.statusText = messages[19];
         } else if (super.stateTimer == 2) {
            this.saveGame();
         } else if (super.stateTimer > 30) {
            fillScreen(g, 0);
            super.stateTimer = 0;
            this.requestState(3);
            this.afterSave();
         }

         ++super.stateTimer;
         drawPanel(g, 120, 104, 240, lineHeight + 4, null, panelImage, true, 8, 8, 3);
         g.setColor(16777215);
         drawText(g, super.statusText, 120, 104, 3);
         break;
      case 21:
         showBackdrop = false;
         // The load task's thread is created and started only once; later frames just draw
         // progress.
         if (super.loadTask.thread == null) {
            LoadTask task = super.loadTask;
            task.thread = new Thread(task);
            task.thread.start();
         }

         this.drawLoading(g);
         // When busy clears, the state queued in nextState is requested, the current track is
         // played and the task is dropped.
         if (!super.busy) {
            this.requestState(super.nextState);
            playSound(soundTrack, soundTrack == 0 ? -1 : 1);
            super.loadTask = null;
         }
         break;
      case 23:
         director.draw(g);
         break;
      case 24:
         // Director.active picks the message and the return state: title state 2 when set,
         // gameplay state 3 when not.
         if (Director.active) {
            g.setClip(0, 0, 240, 307);
            g.setColor(0);
            g.fillRect(0, 0, 240, 307);
            g.setColor(255, 255, 255);
            g.setColor(0);
            g.fillRect(0, 0, 240, 307);
            g.setColor(16777215);
            // The message is centred on a width of six characters: with charWidth 12 it starts at
            // (240 - 72) >> 1 = 84.
            g.drawString("[短信发送成功]", 240 - charWidth * 6 >> 1, 133, 0);
            g.drawString("返回", 240 - (charWidth << 1), 307 - lineHeight, 0);
            if (isBack(super.key)) {
               state = 2;
               this.clearInput();
            }
         } else {
            g.setClip(0, 0, 240, 307);
            g.setColor(0);
            g.fillRect(0, 0, 240, 307);
            g.setColor(255, 255, 255);
            g.setColor(0);
            g.fillRect(0, 0, 240, 307);
            g.setColor(16777215);
            g.drawString("[发送成功]", 240 - (charWidth << 2) >> 1, 133, 0);
            g.drawString("返回", 240 - (charWidth << 1), 307 - lineHeight, 0);
            if (isBack(super.key)) {
               state = 3;
               this.clearInput();
            }
         }
         break;
      case 25:
         fillScreen(g, 0);
         g.setColor(16777215);
         drawImageCentered(g, getImage(52), 120, 104, 0, 3);
         this.drawSoftkeyHint(g, 1, getImage(1));
         // Any key returns to state 0 with sound turned off.
         if (isMenuKey(super.key)) {
            this.switchState(0, true);
            soundOn = 0;
         } else if (super.key != 0) {
            this.switchState(0, true);
            soundOn = 0;
         }
         break;
      case 27:
         // State 27 only passes control to gameplay, since its stage was already loaded by
         // enterState.
         state = 3;
      }

      g.setColor(16711680);
      if (showBackdrop) {
         if (this.backdropImage == null) {
            this.backdropImage = loadImage("bt.png");
         }

         // Undoes the shift made at the start of render and draws the backdrop again at the bottom
         // of the screen.
         g.translate(0, -this.backdropImage.getHeight());
         g.drawImage(this.backdropImage, 0, 307 - this.backdropImage.getHeight(), 0);
      }
   }

   /**
    * Setup for a state, keyed by the same numbers render switches on; states with no case need no
    * setup.
    */
   public final void enterState(int value) {
      switch(value) {
      case 0:
      case 5:
      case 9:
      case 10:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 20:
      case 21:
      case 23:
      case 24:
      case 25:
      case 26:
      default:
         break;
      case 1:
         clearResources();
         break;
      case 2:
         // stepLoading calls are spread between the setup steps.
         this.stepLoading();
         super.needsReset = true;
         // Dropping the player sends keyPressed's gameplay branch past player handling until a
         // stage builds a new one.
         super.player = null;
         clearResources();
         this.stepLoading();
         resetStage();
         this.stepLoading();
         this.stepLoading();
         this.stepLoading();
         // The title sprite starts centred and one full image height above the screen, so the drop
         // step brings it in from the top.
         this.spriteX = 240 - getImageWidth(35) >> 1;
         this.spriteY = -getImageHeight(35);
         this.animPhase = 0;
         // The menu cursor sits a fifth of image 9's width left of centre; clipX and clipY centre
         // the clip window on the screen.
         iconX = (240 - getImage(9).getWidth() >> 1) - getImage(9).getWidth() / 5;
         iconY = 307 - getImage(9).getHeight() >> 1;
         this.phaseTick = 0;
         shakeOffset = 0;
         this.clipX = 240 - getImage(9).getWidth() >> 1;
         this.clipY = 307 - getImage(9).getHeight() >> 1;
         // The sub-menu cursor sits 18 pixels left of centred image 51 and 10 pixels above centre,
         // matching where render draws that image.
         menuX = (240 - getImage(51).getWidth() >> 1) - 18;
         menuY = (307 - getImage(51).getHeight() >> 1) - 10;
         menuOffset = 0;
         menuSelection = 0;
         // Setting 20 leaves no pending gameplay action.
         pendingAction = 20;
         this.stepLoading();
         selectIndex = 0;
         stageIndex = 0;
         idleTicks = 0;
         showBackdrop = true;
         Director.active = true;
         break;
      case 3:
         clearResources();
         super.needsReset = true;
         super.score = 0;
         stageIndex = 0;
         this.runScript(this.readScript("s/jy.s"));
         this.startStage();

         // Blocks here, calling update, until the stage load reaches step 5, so the stage is
         // complete before play is drawn.
         while(loadStage != 5) {
            this.update();
         }
         break;
      case 4:
         resetStage();
         clearResources();
         // Save slot 1 holds the script path at index 0, the score at 1 and the player level at 2.
         ObjectList saveData = this.loadSave(1);
         super.scriptPath = saveData.getString(0);
         super.score = saveData.getInt(1);
         this.stepLoading();
         this.runScript(this.readScript(super.scriptPath));
         this.startStage();

         while(loadStage != 5) {
            this.update();
         }

         this.stepLoading();
         // The level is applied only after the loop, once the stage has built a player to receive
         // it.
         super.player.level = saveData.getInt(2);
         super.scriptPath = null;
         break;
      case 6:
         loadResource(47);
         loadResource(48);
         this.stepLoading();
         loadResource(49);
         this.initSettings();
         this.stepLoading();
         break;
      case 7:
         // Text is wrapped to 235 pixels with the caret as a forced line break, then copied into a
         // fixed array for render.
         ObjectList lines = wrapText(messages[25], font, 235, '^');
         this.helpLines = new String[lines.count()];
         lines.copyTo(this.helpLines);
         this.scrollOffset = 0;
         break;
      case 8:
         ObjectList aboutText = wrapText("关于^客服电话：55501234^客服邮箱：service@mail.example", font, 235, '^');
         this.aboutLines = new String[aboutText.count()];
         aboutText.copyTo(this.aboutLines);
         this.scrollOffset = 0;
         break;
      case 11:
         this.pageIndex = 0;
         loadResource(44);
         loadResource(45);
         loadResource(46);
         this.stepLoading();
         // Resource 46 holds the story pages as a String array; the first page is shown
         // immediately.
         this.pages = (String[])getResource(46);
         this.stepLoading();
         this.showDialog("", this.pages[0], 236);
         break;
      case 19:
         clearResources();
         loadResource(42);
         break;
      case 22:
         clearResources();
         super.needsReset = true;
         super.score = 0;
         // State 22 uses the script s/1.s instead of s/jy.s and, unlike state 3, leaves stageIndex
         // unchanged.
         this.runScript(this.readScript("s/1.s"));
         this.startStage();

         while(loadStage != 5) {
            this.update();
         }
         break;
      case 27:
         clearResources();
         // The stage script is chosen by stageIndex from levelScripts, so stageIndex must be a
         // valid index there.
         this.runScript(this.readScript(levelScripts[stageIndex]));
         this.startStage();

         while(loadStage != 5) {
            this.update();
         }
      }
   }

   public final void keyPressed(int keyCode) {
      // Negative key codes are made positive before any mapping.
      super.pressedKey = Math.abs(keyCode);
      int originalKey = super.pressedKey;

      try {
         // Game actions become directional codes: up 1, down 2, left 3, right 4. getGameAction may
         // throw for an unknown code, which is ignored, keeping the raw code.
         switch(this.getGameAction(keyCode)) {
         case 1:
            super.pressedKey = 1;
            break;
         case 2:
            super.pressedKey = 3;
            break;
         case 3:
         case 4:
         default:
            break;
         case 5:
            super.pressedKey = 4;
            break;
         case 6:
            super.pressedKey = 2;
         }
      } catch (Exception e) {
      }

      // Codes 20, 22 and 21 are folded onto 5, 6 and 7, so both forms read the same later.
      switch(super.pressedKey) {
      case 5:
      case 20:
         super.pressedKey = 5;
         break;
      case 6:
      case 22:
         super.pressedKey = 6;
         break;
      case 7:
      case 21:
         super.pressedKey = 7;
      }

      if (!super.inputLocked && !super.busy) {
         // The digit keys 2, 4, 6 and 8 keep their own codes even when they also map to a game
         // action.
         switch(originalKey) {
         case 50:
            super.pressedKey = 50;
            break;
         case 52:
            super.pressedKey = 52;
            break;
         case 54:
            super.pressedKey = 54;
            break;
         case 56:
            super.pressedKey = 56;
         }

         super.key = super.pressedKey;
         if (state == 3 || state == 22) {
            // During play the menu key becomes 7 and the back key 6 before filtering.
            if (isMenuKey(super.key)) {
               super.pressedKey = 7;
            } else if (isBack(super.key)) {
               super.pressedKey = 6;
            }

            this.filterKey(super.pressedKey);
            super.key = super.pressedKey;
            // Input goes to the open dialog first, then to an open menu, and only then to the
            // player; the menu key also opens the pause menu in state 10.
            if (super.dialogActive) {
               this.advanceDialog(super.key);
            } else if (super.activeMenu != null) {
               this.handleMenuKey(super.key);
            } else if (super.player != null) {
               if (isMenuKey(super.key)) {
                  this.requestState(10);
                  pauseSound(0);
                  selectIndex = 0;
               }

               this.handleGameKey(super.key);
            }
         }

         if (state == 23 || state == 24) {
            // The director receives the raw key code, not the mapped one.
            director.handleKey(keyCode);
         }

      } else {
         // While input is locked or busy, the press is cleared and super.key keeps its old value.
         super.pressedKey = 0;
      }
   }

   public final void keyReleased(int keyCode) {
      super.pressedKey = 0;
      if (super.heldKey != 0) {
         this.stopRepeat();
      }

      switch(state) {
      default:
         break;
      case 3:
      case 22:
         // On release, a player in action 1 or 2 is set back to action 0.
         if (super.player != null && (super.player.action == 1 || super.player.action == 2)) {
            this.setAction(super.player, 0);
         }
      }

   }

   /**
    * Called by the platform when the canvas is hidden; the current track is paused if a music
    * player exists.
    */
   protected final void hideNotify() {
      if (musicPlayer != null) {
         pauseSound(soundTrack);
      }

   }
}
