import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own: the right soft key on the logo ends the MIDlet. */
public class LogoQuitTest {
  @Test
  public void rightSoftOnTheLogoEndsTheMidlet() throws Exception {
    final Youkong midlet = GameTest.midlet();
    GameCanvas canvas = new GameCanvas(midlet);
    GameTest.step(canvas, 1);
    GameTest.press(canvas, GameTest.RIGHT_SOFT);
    assertNull(canvas.midlet);
    GameTest.waitFor("the launcher replaces the game", () -> MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
