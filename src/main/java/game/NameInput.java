/*
 * Swaps the display to a text box and blocks the calling thread in show until the OK command runs
 * commandAction. commandAction switches back to the canvas and wakes the waiting thread, and the
 * caller then reads the typed string through getText.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * A text box the player types a name into. show waits until the name is confirmed, then the
 * canvas is shown again.
 */
public final class NameInput
  extends TextBox implements CommandListener {
  private MIDlet midlet;
  private GameCanvas canvas;
  private boolean confirmed = false;

  private NameInput(MIDlet midlet, GameCanvas canvas, String title)
  {
    // Starts empty and takes at most eight characters of any kind.
    super(title, "", 8, TextField.ANY);
    this.midlet = midlet;
    this.canvas = canvas;
    addCommand(new Command("确定", Command.OK, 1));
    setCommandListener(this);
  }

  public static NameInput show(MIDlet midlet, GameCanvas canvas, String title)
  {
    NameInput input = new NameInput(midlet, canvas, title);
    Display.getDisplay(midlet).setCurrent(input);
    synchronized (input) {
      while (!input.confirmed) {
        try {
          input.wait();
        } catch (InterruptedException e) {
          // An interrupt ends the wait early, so the returned box may not have been confirmed yet.
          break;
        }
      }
    }
    return input;
  }

  public String getText()
  {
    return getString();
  }

  public void commandAction(Command command, Displayable displayable)
  {
    Display.getDisplay(this.midlet).setCurrent(this.canvas);
    // The flag is set and the waiter notified under the lock that show waits on, so the wake-up
    // cannot be missed between its check and its wait.
    synchronized (this) {
      this.confirmed = true;
      notifyAll();
    }
  }
}
