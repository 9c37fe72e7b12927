/*
 * Covers the flows around a running stage. These are the pause menu's resume, sound,
 * return-to-title and exit items, and the in-game menu's shop. They also include the save written
 * between stage 0 and stage 1, and the title's continue item with a save and without one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageFlowTest extends GameTest {
   @Test
   public void pauseMenuItems() throws Exception {
      this.newGame();
      this.press(RIGHT_SOFT);
      assertEquals(10, this.game.state);
      this.press(DOWN);
      this.press(FIRE);
      // The pause menu's second item turns sound on again after toTitleMenu turned it off.
      assertEquals(1, this.game.soundOn);
      this.press(UP);
      this.press(FIRE);
      assertEquals(3, this.game.state);
      this.press(RIGHT_SOFT);
      this.press(DOWN);
      this.press(DOWN);
      this.press(FIRE);
      // The third item goes back to the title menu, dropping the player and every actor.
      assertEquals(2, this.game.state);
      assertNull(this.game.player);
      assertEquals(0, this.game.actorCount());
      // A fresh canvas and a new game are needed for the exit check.
      this.startGame();
      this.newGame();
      this.press(RIGHT_SOFT);
      // Up from the top item selects exit, the last item.
      this.press(UP);
      this.press(FIRE);
      assertTrue(MainMidlet.exiting);
      assertFalse(this.game.running);
   }

   @Test
   public void inGameMenuOpensTheShopAndCloses() throws Exception {
      this.newGame();
      this.press(LEFT_SOFT);
      assertNotNull(this.game.activeMenu);
      this.press(FIRE);
      assertEquals(9, this.game.state);
      assertNull(this.game.activeMenu);
      this.press(RIGHT_SOFT);
      assertEquals(3, this.game.state);
      this.press(LEFT_SOFT);
      this.press(DOWN);
      this.press(FIRE);
      assertNull(this.game.activeMenu);
      assertEquals(3, this.game.state);
   }

   @Test
   public void stageZeroSavesThenStageOneEndsAndContinueLoadsTheSave() throws Exception {
      this.newGame();
      this.game.score = 500;
      this.game.player.level = 1;
      // Score and level are set before stage 0 ends so that the save written on the way out can be
      // checked.
      this.playUntil(20);
      this.frames(3);
      ObjectList save = this.game.loadSave(1);
      // Save slot 1 holds the next stage's script path, the score and the level.
      assertEquals("s/1.s", save.getString(0));
      assertEquals(500, save.getInt(1));
      assertEquals(1, save.getInt(2));
      this.until(3);
      assertEquals(1, this.game.stageIndex);
      // The stage index is 1 and loading has finished.
      assertFalse(this.game.loading);
      this.playUntil(19);
      // After a restart, continue opens stage 1 with the saved score and level.
      this.startGame();
      this.toTitleMenu();
      this.choose(1);
      assertEquals(3, this.game.state);
      assertEquals(500, this.game.score);
      assertEquals(1, this.game.player.level);
      this.frame();
      this.press(FIRE);
      this.frame();
      // Kind 6 at index 1 marks stage 1's first foe, where stage 0 starts with kind 4.
      assertEquals(6, this.game.getActor(1).kind);
   }

   @Test
   public void continueWithoutSaveStartsANewGame() throws Exception {
      deleteStore("save1");
      Director.flags[0] = 1;
      this.toTitleMenu();
      this.choose(1);
      assertEquals(3, this.game.state);
      this.frame();
      this.press(FIRE);
      this.frame();
      // Without save1, continue falls back to stage 0, whose first foe is kind 4.
      assertEquals(4, this.game.getActor(1).kind);
   }
}
