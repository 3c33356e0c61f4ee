package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the game canvas on the first start and hands pause and resume to it.
 */
public final class MainMidlet
  extends MIDlet {
  public static MainMidlet instance = null;
  private static GameCanvas canvas = null;

  public MainMidlet()
  {
    instance = this;
  }

  protected void startApp()
  {
    if (canvas == null) {
      canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      canvas.start();
      return;
    }
    canvas.onResume();
  }

  protected void pauseApp()
  {
    if (canvas != null) {
      canvas.onPause();
    }
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public static void exitApp()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
