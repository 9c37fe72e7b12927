/*
 * Plays the game through its canvas: the story pages into stage 0, attacks and score, a script
 * whose steps wait on their triggers, strike reach by facing and level, and game over when the
 * player falls. Most tests press keys and render frames, but the script test calls update and
 * updateTriggers directly so it can count each tick exactly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameTest {
   @Test
   public void storyPagesLeadIntoStageZero() throws Exception {
      // Marks the game as bought, so select on the title menu goes to the story and not to the
      // purchase screen in state 23 that PurchaseTest reaches with this flag at 0.
      Director.flags[0] = 1;
      this.toTitleMenu();
      this.press(FIRE);
      assertEquals(11, this.game.state);
      // The first press entered state 11. Two more presses stay in it, and the third leads to
      // stage play in state 3.
      this.press(FIRE);
      this.press(FIRE);
      assertEquals(11, this.game.state);
      this.press(FIRE);
      assertEquals(3, this.game.state);
      this.frame();
      assertTrue(this.game.dialogActive);
      this.press(FIRE);
      this.frame();
      // That makes three actors: the player, who takes index 0 in playUntil's loops, and two foes.
      assertEquals(3, this.game.actorCount());
   }

   @Test
   public void foesFallToAttacksAndScore() throws Exception {
      this.newGame();
      // The 400-press bound makes a miss fail on the assert instead of looping forever.
      for (int i = 0; i < 400 && this.game.score == 0; ++i) {
         this.press(FIRE);
      }
      assertTrue(this.game.score >= 100);
      assertNotNull(this.game.targetActor);
      // The fallen blink out.
      this.frames(20);
      // After 20 frames no actor left in the list is DEAD, so fallen actors have been taken out of
      // it.
      for (int i = 1; i < this.game.actorCount(); ++i) {
         assertTrue(this.game.getActor(i).action != GameBase.DEAD);
      }
   }

   @Test
   public void scriptStepsWaitForTheirTriggersInOrder() throws Exception {
      this.game.needsReset = true;
      this.game.runScript(new String[]{"map 960 30", "hero 40 170", "# a comment", "自动触发 0 say 一", "自动触发 0 actor 红兵 300 150", "坐标触发 100 actor 蓝兵 300 170", "时间触发 5 actor 刀兵 300 190", "人数触发 ALL_DEAD state GAME_END"});
      this.game.startStage();
      // The stage loads one update at a time until loadStage reaches 5. One more update then runs
      // the first step.
      while (this.game.loadStage != 5) {
         this.game.update();
      }
      this.game.update();
      assertTrue(this.game.dialogActive);
      // The dialog from the first auto step holds back the next one, so only the player is in play
      // until advanceDialog closes it.
      assertEquals(1, this.game.actorCount());
      this.game.advanceDialog(5);
      this.game.update();
      assertEquals(2, this.game.actorCount());
      // Putting the player at x 100 fires the position step, which adds the third actor.
      this.game.player.posX = 100;
      this.game.update();
      assertEquals(3, this.game.actorCount());
      // The timed step waits through five updateTriggers ticks. The count stays 3 through each of
      // them and becomes 4 after the fifth.
      for (int i = 0; i < 5; ++i) {
         assertEquals(3, this.game.actorCount());
         this.game.updateTriggers();
         this.game.update();
      }
      assertEquals(4, this.game.actorCount());
      this.game.setAction(this.game.getActor(1), GameBase.DEAD);
      this.game.setAction(this.game.getActor(2), GameBase.DEAD);
      this.game.update();
      // With one foe still standing, the ALL_DEAD step waits and the state stays 0.
      assertEquals(0, this.game.state);
      this.game.setAction(this.game.getActor(3), GameBase.DEAD);
      this.game.update();
      assertEquals(19, this.game.state);
   }

   @Test
   public void strikesHitInFrontByLevel() throws Exception {
      this.newGame();
      Actor player = this.game.player;
      Actor ahead = this.game.getActor(1);
      Actor behind = this.game.getActor(2);
      ahead.posX = player.posX + 30;
      behind.posX = player.posX - 30;
      // Both foes are 30 away on the player's row, so only the side they stand on decides which
      // one is hit.
      ahead.posY = ahead.baseY = behind.posY = behind.baseY = player.posY;
      this.press(FIRE);
      this.frames(2);
      // A level 0 strike takes 15 from the foe ahead (60 down to 45) and leaves the foe behind at
      // 60.
      assertEquals(45, ahead.health);
      assertEquals(60, behind.health);
      this.frames(4);
      player.level = 1;
      this.press(FIRE);
      this.frames(2);
      // At level 1 a strike takes 25, so 45 drops to 20.
      assertEquals(20, ahead.health);
      this.frames(4);
      this.press(FIRE);
      this.frames(2);
      assertEquals(GameBase.DEAD, ahead.action);
      // A third strike takes the foe from 20 to DEAD and scores 100.
      assertEquals(100, this.game.score);
      this.frames(30);
      // Left alone for 30 frames, the remaining foe wears the player's health below 420.
      assertTrue(player.health < 420);
   }

   @Test
   public void playerFallEndsTheGame() throws Exception {
      this.newGame();
      this.game.player.health = 1;
      for (int i = 0; i < 500 && this.game.state == 3; ++i) {
         this.frame();
      }
      // With the player at 1 health, play ends in state 19, and select there leads on to state 6.
      assertEquals(19, this.game.state);
      this.press(FIRE);
      this.until(6);
   }
}
