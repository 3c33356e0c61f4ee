package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test class the way MicroEmulator starts it, headless, and drives it:
 * with the loop running (real key events), or with the loop held (active false) by calling what
 * one frame of GameCanvas.run calls.
 */
public abstract class GameTest {
  protected static GameCanvas canvas;

  @BeforeClass
  public static void startMidlet() throws Exception {
    if (canvas != null) {
      return;
    }
    Headless.main(new String[] { "--device", "device320x240/device.xml", "--appclassloader", "system", "game.MainMidlet" });
    waitFor("the canvas is shown", () -> MainMidlet.instance != null
        && Display.getDisplay(MainMidlet.instance).getCurrent() instanceof GameCanvas);
    canvas = (GameCanvas) Display.getDisplay(MainMidlet.instance).getCurrent();
  }

  protected interface Condition {
    boolean holds() throws Exception;
  }

  protected static void waitFor(String what, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** A real key press seen by the running loop for one frame. */
  protected static void press(int rawKey) throws Exception {
    int key = engine.core.TextUtil.mapKey(rawKey);
    canvas.keyPressed(rawKey);
    long end = System.currentTimeMillis() + 400;
    while (GameCanvas.currentKey != key && System.currentTimeMillis() < end) {
      Thread.sleep(2);
    }
    canvas.keyReleased(rawKey);
    Thread.sleep(160);
  }

  /** Runs the start as a player does, up to the title, then holds the loop; once per class. */
  protected static void toTitle() throws Exception {
    if (GameCanvas.state == 4) {
      hold();
      return;
    }
    waitFor("the sound prompt", () -> GameCanvas.state == 1);
    press(-6);
    waitFor("the intro", () -> GameCanvas.state == 2 && !GameCanvas.loading);
    press(-5);
    waitFor("the title", () -> GameCanvas.state == 4 && screen() == 0);
    hold();
  }

  /** Stops the game loop so that the test alone calls into the game. */
  protected static void hold() throws Exception {
    canvas.active = false;
    Thread.sleep(200);
  }

  /** One frame of GameCanvas.run for the current state, with key as the frame's key. */
  protected static void frame(int key) throws Exception {
    if (GameCanvas.state == 3) {
      Object race = get(GameCanvas.class, null, "saveData");
      ((SaveData) race).handleKey(key);
      if (!SaveData.active) {
        canvas.changeState(4);
        waitFor("the map loads", () -> !GameCanvas.loading);
      }
    } else {
      GameCanvas.gameScreen.handleKey(key);
    }
    waitFor("the scene loads", () -> !GameCanvas.loading);
  }

  /** Each key for one frame, with a frame of no key after it. */
  protected static void keys(int... keys) throws Exception {
    for (int key : keys) {
      frame(key);
      frame(-1);
    }
  }

  /** Starts a new game from the title menu, typing name into the name box when it is asked for. */
  protected static void newGame(String name) throws Exception {
    Thread typist = new Thread(() -> {
      try {
        waitFor("the name box", () -> Display.getDisplay(MainMidlet.instance).getCurrent() instanceof NameInput);
        NameInput input = (NameInput) Display.getDisplay(MainMidlet.instance).getCurrent();
        input.setString(name);
        input.commandAction(null, input);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    if (GameScreen.playerName == null) {
      typist.start();
    }
    set(GameScreen.class, GameCanvas.gameScreen, "menuIndex", Byte.valueOf((byte) 0));
    set(GameScreen.class, GameCanvas.gameScreen, "menuShown", Boolean.TRUE);
    frame(4);
    typist.join(20000);
    frame(-1);
  }

  /**
   * A trained player with the starting car, 20000 and nothing else, on the map with stage 0
   * selected and no prompt or dialog open.
   */
  protected static void onMap() throws Exception {
    GameScreen.playerName = "阿强";
    GameScreen.trainingPending = false;
    GameScreen.trainingFinished = true;
    GameScreen.inTraining = false;
    GameScreen.money = 20000;
    GameScreen.ownedItems = new short[] { -1, -1 };
    GameScreen.ownedCars = new short[] { 0, -1, -1, -1, -1, -1 };
    GameScreen.paintCounts = new short[] { 0, 0, 0, 0, 0, 0 };
    GameScreen.currentCarSprite = 0;
    GameScreen.carForSale = -1;
    GameScreen.betPlaced = false;
    GameScreen.eventStageIndex = -1;
    GameScreen.activationRequired = false;
    GameScreen.pauseMenuOpen = false;
    GameScreen.newAchievements.removeAllElements();
    GameScreen.newAlbumItems.removeAllElements();
    GameScreen.newMails.removeAllElements();
    GameScreen.achievementFlags = new short[25];
    set(GameScreen.class, GameCanvas.gameScreen, "selectedSlot", Byte.valueOf((byte) 3));
    for (String name : new String[] { "subMenuCursor", "itemCursor", "slotCursor", "betCursor", "stakeIndex", "mailCursor", "mailTop",
        "albumPage", "achievementCursor", "shopCursor" }) {
      set(GameScreen.class, GameCanvas.gameScreen, name, Byte.valueOf((byte) 0));
    }
    set(GameScreen.class, GameCanvas.gameScreen, "paintCursor", Short.valueOf((short) 0));
    for (String name : new String[] { "inSubMenu", "paintMode", "inSlotRow", "inBetMode", "showStakes", "shopOpen" }) {
      set(GameScreen.class, GameCanvas.gameScreen, name, Boolean.FALSE);
    }
    GameCanvas.gameScreen.setScreenState((byte) 4);
    GameScreen.dialogActive = false;
    GameScreen.promptShown = false;
    GameScreen.promptText = null;
  }

  /** Earns a first achievement on the map and confirms its prompt: it closes and no race starts. */
  protected static void confirmAnAchievementPromptOnTheMap() throws Exception {
    GameScreen.paintCount = 1;
    GameCanvas.gameScreen.setScreenState((byte) 4);
    assertTrue(GameScreen.promptShown);
    keys(4);
    assertEquals(4, GameCanvas.state);
    assertFalse(GameScreen.promptShown);
    GameScreen.paintCount = 0;
  }

  /** Confirms the open dialog page by page until it closes. */
  protected static void readDialog() throws Exception {
    for (int i = 0; i < 10 && GameScreen.dialogActive; i++) {
      keys(4);
    }
    assertTrue("the dialog closes", !GameScreen.dialogActive);
  }

  protected static int screen() throws Exception {
    return ((Byte) get(GameScreen.class, null, "screenState")).intValue();
  }

  protected static Object get(Class type, Object owner, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  protected static void set(Class type, Object owner, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(owner, value);
  }

  /** Paints the canvas once, as the emulator does, so that drawing faults show. */
  protected static void paint() {
    Image image = Image.createImage(320, 240);
    Graphics g = image.getGraphics();
    canvas.paint(g);
  }
}
