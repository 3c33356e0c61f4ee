/*
 * Follows the real startup from the logo, the sound prompt and loading to the intro and the title
 * menu, then checks how pausing and resuming the MIDlet behave. Each stage is awaited with
 * waitFor, since the canvas moves on by itself over time.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.TextUtil;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING runs the startup test before the pause test, which waits for the title menu with
 * loading done.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest {
  @Test
  public void startsThroughLogoSoundPromptLoadingAndIntroToTheTitleMenu() throws Exception {
    waitFor("the logo", () -> GameCanvas.state == 0);
    waitFor("the sound prompt", () -> GameCanvas.state == 1);
    // Answering the sound prompt with -6 turns music on.
    press(-6);
    assertTrue(GameScreen.musicOn);
    waitFor("the loading screen", () -> GameCanvas.state == 2);
    waitFor("the intro", () -> !GameCanvas.loading && GameCanvas.introSprite != null);
    press(-5);
    waitFor("the title", () -> GameCanvas.state == 4 && screen() == 0);
    press(-4);
    assertEquals(0, ((Byte) get(GameScreen.class, GameCanvas.gameScreen, "menuIndex")).intValue());
    press(-4);
    press(-4);
    assertEquals(2, ((Byte) get(GameScreen.class, GameCanvas.gameScreen, "menuIndex")).intValue());
    press(-3);
    press(-3);
    press(-3);
    // The menu index goes to 0, to 2 after two more presses of -4, then to 5 after three presses
    // of -3.
    assertEquals(5, ((Byte) get(GameScreen.class, GameCanvas.gameScreen, "menuIndex")).intValue());
  }

  @Test
  public void whenPausedTheGameWaitsForTheFireKey() throws Exception {
    waitFor("the title menu", () -> GameCanvas.state == 4 && !GameCanvas.loading);
    MainMidlet.instance.pauseApp();
    assertTrue(TextUtil.paused);
    // pauseApp sets the text pause and deactivates the canvas; startApp reactivates the canvas but
    // leaves the game paused.
    assertFalse(canvas.active);
    MainMidlet.instance.startApp();
    assertTrue(canvas.active);
    int state = GameCanvas.state;
    press(-1);
    assertTrue(TextUtil.paused);
    paint();
    press(-5);
    assertFalse(TextUtil.paused);
    // Leaving the pause with -5 returns to the same state it paused in.
    assertEquals(state, GameCanvas.state);
  }
}
