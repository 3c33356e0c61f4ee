/*
 * Plays the opening training from a new game through the mail, garage and shop screens back to the
 * map, and checks that declining the training-race prompt ends training.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest extends GameTest {
  @Test
  public void trainingLeadsThroughMailGarageAndShopToTheRacePromptAndEndsWhenDeclined() throws Exception {
    toTitle();
    newGame("阿强");
    assertEquals("阿强", GameScreen.playerName);
    assertEquals(4, screen());
    assertTrue(GameScreen.dialogActive);
    paint();
    readDialog();
    keys(5, 4);
    assertEquals(8, screen());
    paint();
    readDialog();
    keys(6);
    assertEquals(4, screen());
    readDialog();
    keys(5, 4);
    assertEquals(5, screen());
    paint();
    readDialog();
    keys(6);
    readDialog();
    keys(5, 4, 4);
    assertEquals(6, screen());
    paint();
    readDialog();
    keys(6);
    assertEquals(4, screen());
    readDialog();
    assertTrue(GameScreen.promptShown);
    // The prompt text keeps its yes/no labels after the | separator.
    assertEquals("是否进入培训试驾？|是                           否", GameScreen.promptText);
    paint();
    keys(6);
    assertFalse(GameScreen.inTraining);
    assertTrue(GameScreen.trainingFinished);
    // Declining ends training at once: it is marked finished and no longer pending.
    assertFalse(GameScreen.trainingPending);
    confirmAnAchievementPromptOnTheMap();
  }
}
