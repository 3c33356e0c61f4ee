/*
 * Checks that the music switch starts and stops the track that fits the current screen and that
 * the choice lasts across a save reload. One test works from the title settings. A second test
 * starts a race, where the stage track plays and the pause-menu settings switch it off and on in
 * the same way. A third hides and shows the canvas and checks that both the game and the sound
 * stay paused until a key confirms.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.core.TextUtil;
import engine.util.SoundPlayer;
import org.junit.Test;

public class MusicTest extends GameTest {
  private static boolean soundPaused() throws Exception {
    // SoundPlayer keeps its pause flag in a private static, so it is read by reflection with a
    // null instance.
    return ((Boolean) get(SoundPlayer.class, null, "paused")).booleanValue();
  }

  @Test
  public void settingsSwitchTheTitleMusicAndTheChoiceIsSaved() throws Exception {
    toTitle();
    assertEquals("op.mid", SoundPlayer.file);
    GameCanvas.gameScreen.setScreenState((byte) 0);
    set(GameScreen.class, GameCanvas.gameScreen, "menuShown", Boolean.TRUE);
    set(GameScreen.class, GameCanvas.gameScreen, "menuIndex", Byte.valueOf((byte) 2));
    keys(4);
    assertEquals(2, screen());
    paint();
    // Key 1 turns music off, and switching it off also stops playback, so no file remains loaded.
    keys(1);
    assertFalse(GameScreen.musicOn);
    assertNull(SoundPlayer.file);
    GameScreen.musicOn = true;
    // The reload has to bring back false even though the flag was just set to true, which proves
    // that the switch saved the choice.
    SaveData.init();
    assertFalse(GameScreen.musicOn);
    // Key 3 turns music back on and restarts the title track at once.
    keys(3);
    assertTrue(GameScreen.musicOn);
    assertEquals("op.mid", SoundPlayer.file);
    GameScreen.musicOn = false;
    SaveData.init();
    assertTrue(GameScreen.musicOn);
    keys(6);
    assertEquals(0, screen());
  }

  @Test
  public void theRaceAsksForItsStageTrackAndSettingsInThePauseMenuDoToo() throws Exception {
    toTitle();
    onMap();
    GameScreen.musicOn = true;
    GameScreen.unlockedStage = 7;
    set(GameScreen.class, GameCanvas.gameScreen, "selectedSlot", Byte.valueOf((byte) 4));
    // With seven stages unlocked and slot 4 selected, confirming starts the race on stage 5, which
    // asks for bgm2.mid.
    keys(4, 4);
    assertEquals(3, GameCanvas.state);
    assertEquals(5, SaveData.currentStage);
    assertEquals("bgm2.mid", SoundPlayer.file);
    readDialog();
    keys(6, 2, 2, 4, 1);
    // Switching music off in the race's pause settings stops the stage track, and switching it on
    // restarts that same track rather than the title one.
    assertNull(SoundPlayer.file);
    keys(3);
    assertEquals("bgm2.mid", SoundPlayer.file);
    keys(6);
    assertEquals(14, screen());
    keys(2, 2, 4, 4);
    assertEquals(4, GameCanvas.state);
    // The unlocked-stage count is static, so it is reset here for later tests.
    GameScreen.unlockedStage = 0;
  }

  @Test
  public void hidingTheCanvasPausesTheGameAndMusicUntilConfirmed() throws Exception {
    toTitle();
    onMap();
    canvas.active = true;
    canvas.hideNotify();
    assertTrue(TextUtil.paused);
    assertTrue(soundPaused());
    // Showing the canvas again does not resume play on its own, and key 1 does not either; only -5
    // clears both pause flags.
    canvas.showNotify();
    press(1);
    assertTrue(TextUtil.paused);
    paint();
    press(-5);
    assertFalse(TextUtil.paused);
    assertFalse(soundPaused());
    hold();
  }
}
