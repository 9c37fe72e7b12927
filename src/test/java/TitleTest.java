import static org.junit.Assert.*;
import org.junit.Test;

public class TitleTest extends GameTest {
   @Test
   public void soundQuestionLeadsToTitleMenu() throws Exception {
      this.until(1, 10);
      this.press(FIRE);
      assertEquals(1, this.game.option);
      assertEquals(2, this.game.state);
   }
}
