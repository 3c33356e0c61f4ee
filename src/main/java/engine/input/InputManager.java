package engine.input;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the MIDlet and canvas that receive input, and the key repeat timing.
 */
public final class InputManager
{
  public static int repeatDelay = 0;
  public static int repeatInterval = 0;
  public MIDlet midlet = null;
  public Canvas canvas = null;

  public static InputManager create(MIDlet midlet, Canvas canvas)
  {
    InputManager manager = new InputManager();
    manager.midlet = midlet;
    manager.canvas = canvas;
    return manager;
  }

  public static void configure(int delay, int interval)
  {
    repeatDelay = delay;
    repeatInterval = interval;
  }
}
