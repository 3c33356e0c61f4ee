package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.core.TextUtil;
import org.junit.Test;

public class StartTest extends GameTest {
  @Test
  public void startsThroughLogoSoundPromptLoadingAndIntroToTheTitleMenu() throws Exception {
    waitFor("the logo", () -> GameCanvas.state == 0);
    waitFor("the sound prompt", () -> GameCanvas.state == 1);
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
    assertEquals(5, ((Byte) get(GameScreen.class, GameCanvas.gameScreen, "menuIndex")).intValue());
  }
}
