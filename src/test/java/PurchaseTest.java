/*
 * Checks purchases against the SMS connection, whose send succeeds only once the test sets
 * Connection.paid. An unpaid send leaves the game locked. A paid one unlocks it, and a new
 * Director reads the unlock back. A shop item paid for in play raises the player's damage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PurchaseTest extends GameTest {
   @Test
   public void unpaidIsRefusedAndPaidUnlocksForGood() throws Exception {
      // With no record store, nothing is read back and the game counts as unbought.
      deleteStore("director");
      Director.flags[0] = 0;
      this.toTitleMenu();
      this.press(FIRE);
      assertEquals(23, this.game.state);
      this.press(FIRE);
      // The unpaid send throws, so the screen and the flag both stay as they were.
      assertEquals(23, this.game.state);
      assertEquals(0, Director.flags[0]);
      this.press(RIGHT_SOFT);
      assertEquals(2, this.game.state);
      org.microemu.cldc.sms.Connection.paid = true;
      this.choose(1);
      assertEquals(23, this.game.state);
      this.press(LEFT_SOFT);
      assertEquals(24, this.game.state);
      this.press(RIGHT_SOFT);
      assertEquals(2, this.game.state);
      // Kept in its own record store: read back at the next start.
      Director.flags[0] = 0;
      // Building a Director reads flags[0] back from its store, where the paid send left 1.
      new Director();
      assertEquals(1, Director.flags[0]);
      this.press(UP);
      this.press(FIRE);
      assertEquals(11, this.game.state);
   }

   @Test
   public void shopItemGivesItsEffectOncePaid() throws Exception {
      this.newGame();
      org.microemu.cldc.sms.Connection.paid = true;
      this.press(LEFT_SOFT);
      this.press(FIRE);
      this.press(DOWN);
      this.press(FIRE);
      assertEquals(23, this.game.state);
      this.press(FIRE);
      assertEquals(24, this.game.state);
      this.press(RIGHT_SOFT);
      this.frame();
      assertEquals(3, this.game.state);
      // The item paid for in the shop sets the player's first damage value to 30.
      assertEquals(30, this.game.player.damages[0]);
   }
}
