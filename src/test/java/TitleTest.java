/*
 * Drives the title screens: the sound question in state 1, the menu in state 2 after the intro,
 * the sound and settings screens, help and about, and exit. Menu items 2 to 5 lead to states 6, 5,
 * 7 and 8, and item 6 ends the game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest extends GameTest {
   @Test
   public void soundQuestionSetsTheSound() throws Exception {
      this.until(1);
      // Right soft answers no. After a fresh canvas brings back the question, left soft answers
      // yes and moves on to the menu.
      this.press(RIGHT_SOFT);
      assertEquals(0, this.game.soundOn);
      this.startGame();
      this.until(1);
      this.press(LEFT_SOFT);
      assertEquals(1, this.game.soundOn);
      assertEquals(2, this.game.state);
   }

   @Test
   public void selectAfterTheIntroOpensTheMenu() throws Exception {
      this.until(1);
      this.press(RIGHT_SOFT);
      // During the intro select is ignored and the menu does not move.
      this.press(FIRE);
      this.press(DOWN);
      assertEquals(0, this.game.selectIndex);
      this.frames(30);
      // Once the intro's 30 frames have passed, select opens the menu and down moves it.
      this.press(FIRE);
      this.press(DOWN);
      assertEquals(1, this.game.selectIndex);
      this.press(UP);
      this.press(UP);
      // Up from item 1 goes to 0 and then wraps to 6, the last of the seven items.
      assertEquals(6, this.game.selectIndex);
   }

   @Test
   public void soundAndSettingsToggleTheSound() throws Exception {
      this.toTitleMenu();
      this.choose(3);
      // Item 3 opens state 5, where select turns sound on. Item 2 opens state 6, where select
      // turns it off.
      this.until(5);
      this.press(FIRE);
      assertEquals(1, this.game.soundOn);
      this.press(RIGHT_SOFT);
      assertEquals(2, this.game.state);
      this.choose(2);
      this.until(6);
      this.press(FIRE);
      assertEquals(0, this.game.soundOn);
      this.press(RIGHT_SOFT);
      assertEquals(2, this.game.state);
   }

   @Test
   public void helpScrollsAndAboutDoesNot() throws Exception {
      this.toTitleMenu();
      this.choose(4);
      this.until(7);
      this.frame();
      // Only rows 0 to 306 of the 240-pixel-wide screen are compared.
      int[] top = this.pixels();
      this.press(DOWN);
      this.frame();
      // Down scrolls the help text, and up brings back exactly the first picture.
      assertFalse(java.util.Arrays.equals(top, this.pixels()));
      this.press(UP);
      this.frame();
      assertArrayEquals(top, this.pixels());
      this.press(RIGHT_SOFT);
      this.press(DOWN);
      this.press(FIRE);
      this.until(8);
      this.frame();
      top = this.pixels();
      this.press(DOWN);
      this.frame();
      // About ignores down, so its picture does not change.
      assertArrayEquals(top, this.pixels());
      this.press(RIGHT_SOFT);
      assertEquals(2, this.game.state);
   }

   @Test
   public void exitEndsTheGame() throws Exception {
      this.toTitleMenu();
      this.choose(6);
      // Choosing exit sets the exiting flag and stops the canvas from running.
      assertTrue(MainMidlet.exiting);
      assertFalse(this.game.running);
   }
}
