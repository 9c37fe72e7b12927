/**
 * The loading screen's work (state 21): enterState of the state being loaded runs on this task's
 * own thread, so the loading screen keeps drawing meanwhile. Dropping busy lets the screen move on.
 */
final class LoadTask implements Runnable {
   Thread thread;
   private final GameBase game;
   private final int target;

   LoadTask(GameBase game, int target) {
      this.game = game;
      this.target = target;
   }

   public final void run() {
      this.game.enterState(this.target);
      // Cleared only after enterState returns, so the loading screen never moves on to a
      // half-entered state.
      this.game.busy = false;
   }
}
