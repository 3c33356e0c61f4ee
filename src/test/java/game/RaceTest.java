package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest extends GameTest {
  private static SaveData race() throws Exception {
    return (SaveData) get(GameCanvas.class, null, "saveData");
  }

  @Test
  public void aRaceFromTheMapRunsToTheLineAppliesTheResultAndReturnsToTheMap() throws Exception {
    toTitle();
    onMap();
    int money = GameScreen.money;
    keys(4);
    assertEquals(12, screen());
    keys(4);
    assertEquals(3, GameCanvas.state);
    SaveData race = race();
    for (int i = 0; i < 2000 && !race.finished; i++) {
      frame(0);
      if (i % 50 == 0) {
        paint();
      }
    }
    assertTrue(race.finished);
    paint();
    assertEquals(1, GameScreen.raceCount);
    assertEquals(1, GameScreen.achievementFlags[0]);
    assertEquals(race.rank, GameScreen.stageRanks[0]);
    assertEquals(money + (race.rank <= 3 ? GameScreen.prizes[race.rank - 1] : 0), GameScreen.money);
    frame(-1);
    frame(4);
    assertEquals(4, GameCanvas.state);
    assertEquals(4, screen());
    paint();
  }
}
