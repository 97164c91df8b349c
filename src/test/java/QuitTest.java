import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own: choosing 结束游戏 in the menu ends the MIDlet. */
public class QuitTest {
  // The game's own thread steps the canvas; a key that lands while the menu clears keyCode is
  // lost, as on a phone, so it is pressed again.
  static void press(GameCanvas canvas, int key, String what, Callable<Boolean> done) throws Exception {
    for (int tries = 0; tries < 5 && !done.call(); tries++) {
      canvas.keyPressed(key);
      Thread.sleep(300);
    }
    GameTest.waitFor(what, done);
  }

  @Test
  public void endGameInTheMenuEndsTheMidlet() throws Exception {
    final Youkong midlet = GameTest.midlet();
    final GameCanvas canvas = (GameCanvas) GameTest.shown(midlet);
    press(canvas, GameTest.FIRE, "the menu opens", () -> canvas.screenId == GameCanvas.SCREEN_MENU);
    press(canvas, GameTest.UP, "结束游戏 is chosen", () -> canvas.menuSelection == 4);
    press(canvas, GameTest.LEFT_SOFT, "the launcher replaces the game", () -> MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
