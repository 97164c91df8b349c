import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one GameCanvas and runs its thread.
 */
public class Youkong extends MIDlet {
  GameCanvas canvas;

  public void startApp() {
    if (canvas == null) {
      canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      canvas.startThread();
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    canvas.stopThread();
    canvas.releaseImages();
  }
}
