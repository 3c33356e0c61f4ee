/*
 * Exercises the race model SaveData both through key presses from the map and by building races
 * directly. newRace puts the player in slot 0 and starts a race. finishAfter then places given
 * cars past the line in a set order before the player and calls finish, so the rank, prize,
 * unlock, sale and bet rules can be checked from one result. Other tests drive nitro, items, lanes
 * and collisions by calling updateNitro, useItem, handleKey and step on such a race. Many rules
 * read GameScreen statics, so tests set and reset those around each race.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RaceTest extends GameTest {
  @Before
  public void title() throws Exception {
    toTitle();
  }

  private static SaveData race() throws Exception {
    // The running race is a private static on GameCanvas, so it is read by reflection with a null
    // instance.
    return (SaveData) get(GameCanvas.class, null, "saveData");
  }

  @Test
  public void aRaceFromTheMapRunsToTheLineAppliesTheResultAndReturnsToTheMap() throws Exception {
    onMap();
    // Clearing the first achievement and setting rank 7 for stage 0 lets the test see both change
    // once the race result is applied.
    GameScreen.achievementFlags[0] = 0;
    GameScreen.stageRanks[0] = 7;
    int races = GameScreen.raceCount;
    int money = GameScreen.money;
    keys(4);
    assertEquals(12, screen());
    keys(4);
    assertEquals(3, GameCanvas.state);
    SaveData race = race();
    // The loop is bounded at 2000 frames, so a race that never finishes fails the assertion below
    // instead of hanging; painting every 50th frame also runs the drawing code without slowing the
    // loop.
    for (int i = 0; i < 2000 && !race.finished; i++) {
      frame(0);
      if (i % 50 == 0) {
        paint();
      }
    }
    assertTrue(race.finished);
    paint();
    assertEquals(races + 1, GameScreen.raceCount);
    assertEquals(1, GameScreen.achievementFlags[0]);
    assertEquals(race.rank, GameScreen.stageRanks[0]);
    // Only ranks 1 to 3 pay, with prizes indexed by rank - 1; rank 2, for example, adds prizes[1].
    assertEquals(money + (race.rank <= 3 ? GameScreen.prizes[race.rank - 1] : 0), GameScreen.money);
    frame(-1);
    frame(4);
    assertEquals(4, GameCanvas.state);
    assertEquals(4, screen());
    paint();
  }

  /** A race with the player in grid position 0, every car at the start. */
  private static SaveData newRace() {
    // Slot 0 is the player's, so the tests treat position[0], speed[0] and lane[0] as the player's
    // car.
    GameScreen.playerSlot = 0;
    GameScreen.inTraining = false;
    SaveData race = new SaveData();
    race.startRace();
    return race;
  }

  /** Puts car i at position and the player on the line, then finishes. */
  private static SaveData finishAfter(int... ahead) {
    SaveData race = newRace();
    for (int i = 0; i < ahead.length; i++) {
      // Each listed car is put past the line at TRACK_LENGTH + 100 - i, so earlier entries lead,
      // and finishOrder gets the same order; the player then finishes exactly on the line as the
      // last entry, giving rank ahead.length + 1.
      race.position[ahead[i]] = SaveData.TRACK_LENGTH + 100 - i;
      race.finishOrder.addElement(new Integer(ahead[i]));
    }
    race.position[0] = SaveData.TRACK_LENGTH;
    race.finishOrder.addElement(new Integer(0));
    race.finish();
    return race;
  }

  @Test
  public void theRankCountsTheCarsAhead() throws Exception {
    SaveData race = newRace();
    race.position = new int[] { 500, 900, 100, 700, 500, 0 };
    // The player at 500 has 900 and 700 ahead, which gives rank 3; car 4 is also at 500, so a tie
    // does not count as ahead.
    assertEquals(3, race.currentRank());
    race.position[0] = 1000;
    assertEquals(1, race.currentRank());
  }

  @Test
  public void aTopThreeFinishPaysItsPrizeAndUnlocksTheNextStageOnlyOnTheNewestStage() throws Exception {
    onMap();
    GameScreen.unlockedStage = 0;
    GameScreen.activated = false;
    GameScreen.stageRanks = new short[] { 7, 7, 7, 7, 7, 7, 7, 7 };
    GameScreen.prizes = new int[] { 50000, 20000, 10000 };
    SaveData.currentStage = 0;
    int races = GameScreen.raceCount;
    int top3 = GameScreen.top3Count;
    SaveData race = finishAfter(3);
    assertEquals(2, race.rank);
    // Rank 2 pays prizes[1]: 20000 + 20000 = 40000.
    assertEquals(40000, GameScreen.money);
    assertEquals(1, GameScreen.unlockedStage);
    assertEquals(1, GameScreen.newStageIndex);
    assertEquals(2, GameScreen.stageRanks[0]);
    assertEquals(top3 + 1, GameScreen.top3Count);
    race = finishAfter(1, 2, 3);
    // Rank 4 earns nothing, and the stage record stays at the better rank 2.
    assertEquals(4, race.rank);
    assertEquals(40000, GameScreen.money);
    assertEquals(1, GameScreen.unlockedStage);
    assertEquals(2, GameScreen.stageRanks[0]);
    assertEquals(races + 2, GameScreen.raceCount);
    finishAfter();
    // A first place on stage 0 no longer unlocks anything once stage 1 is open, but it still
    // improves the stage record to 1.
    assertEquals(1, GameScreen.unlockedStage);
    assertEquals(1, GameScreen.stageRanks[0]);
    // Unlocking stage 1 does not ask for activation.
    assertFalse(GameScreen.activationRequired);
  }

  @Test
  public void unlockingStageTwoEndsTheTrialUnlessActivated() throws Exception {
    onMap();
    GameScreen.activated = false;
    GameScreen.unlockedStage = 1;
    SaveData.currentStage = 1;
    finishAfter();
    assertEquals(2, GameScreen.unlockedStage);
    // Opening stage 2 without activation sets the request flag that the map's activation prompt
    // checks.
    assertTrue(GameScreen.activationRequired);
    GameScreen.activationRequired = false;
    GameScreen.activated = true;
    SaveData.currentStage = 2;
    finishAfter();
    assertEquals(3, GameScreen.unlockedStage);
    assertFalse(GameScreen.activationRequired);
    GameScreen.activated = false;
    // Unlocked stages and activation are statics, so they are reset for later tests.
    GameScreen.unlockedStage = 0;
  }

  @Test
  public void everyThirdRaceWithoutAnOfferPutsTheNextCarOnSale() throws Exception {
    onMap();
    GameScreen.carSaleCounter = 0;
    finishAfter(1, 2, 3, 4);
    finishAfter(1, 2, 3, 4);
    // Two races are not enough to bring up an offer.
    assertEquals(-1, GameScreen.carForSale);
    GameScreen.carShopVisited = true;
    finishAfter(1, 2, 3, 4);
    // The third race puts car 6 on sale and clears the visited flag.
    assertEquals(6, GameScreen.carForSale);
    assertFalse(GameScreen.carShopVisited);
    finishAfter(1, 2, 3, 4);
    finishAfter(1, 2, 3, 4);
    finishAfter(1, 2, 3, 4);
    // While an offer stands, further races do not replace it.
    assertEquals(6, GameScreen.carForSale);
    GameScreen.carForSale = -1;
    GameScreen.ownedCars[1] = 6;
    finishAfter(1, 2, 3, 4);
    finishAfter(1, 2, 3, 4);
    finishAfter(1, 2, 3, 4);
    // With car 6 now owned, the next offer skips it and moves on to 13.
    assertEquals(13, GameScreen.carForSale);
  }

  @Test
  public void aBetOnTheWinnerPaysStakeAndOddsAndItsDialogLeavesTheRace() throws Exception {
    onMap();
    GameScreen.betPlaced = true;
    GameScreen.betInfo = new int[] { 1, 3, 5000, 3 };
    GameScreen.betCarIndex = 2;
    SaveData race = finishAfter(2, 1, 3, 4);
    // The bet pays back the 5000 stake plus 5000 / 3 = 1666 in integer division, so money becomes
    // 26666 and the winnings are 6666.
    assertEquals(20000 + 5000 + 5000 / 3, GameScreen.money);
    assertEquals(6666, GameScreen.betWinnings);
    race.handleKey(4);
    // Leaving the result with a bet placed queues the bet dialog; group 1, index 0 is the winning
    // line.
    assertTrue(SaveData.betDialogPending);
    assertEquals(1, GameScreen.dialogGroup);
    assertEquals(0, GameScreen.dialogIndex);
    race.handleKey(-1);
    readDialogOf(race);
    assertFalse(SaveData.active);
    assertFalse(GameScreen.betPlaced);
  }

  @Test
  public void aLostBetPaysNothingAndPlaysTheLosingDialog() throws Exception {
    onMap();
    GameScreen.betPlaced = true;
    GameScreen.betInfo = new int[] { 4, 1, 5000, 5 };
    GameScreen.betCarIndex = 4;
    SaveData race = finishAfter(2, 4, 1, 3);
    assertEquals(0, GameScreen.betWinnings);
    assertEquals(20000, GameScreen.money);
    race.handleKey(4);
    assertEquals(1, GameScreen.dialogIndex);
    race.handleKey(-1);
    readDialogOf(race);
    assertFalse(SaveData.active);
  }

  private static void readDialogOf(SaveData race) {
    // At most ten key press-and-release pairs, so a dialog that never closes ends the loop instead
    // of hanging.
    for (int i = 0; i < 10 && GameScreen.dialogActive; i++) {
      race.handleKey(4);
      race.handleKey(-1);
    }
  }

  @Test
  public void nitroNeedsAFullCellDrainsWhileHeldAndRefillsSlowly() throws Exception {
    GameScreen.purchased = false;
    SaveData race = newRace();
    race.nitro = 99;
    // At 99 the boost does not start yet; the frame refills one unit, reaching 100, which is one
    // full cell.
    race.updateNitro(true);
    assertFalse(race.boosting);
    assertEquals(100, race.nitro);
    race.updateNitro(true);
    assertTrue(race.boosting);
    // With a full cell, holding the key starts the boost, which drains 8 units a frame: 100
    // becomes 92.
    assertEquals(92, race.nitro);
    for (int i = 0; i < 20 && race.boosting; i++) {
      race.updateNitro(true);
    }
    assertFalse(race.boosting);
    // Draining stops at 0, and the boost ends there.
    assertEquals(0, race.nitro);
    race.updateNitro(false);
    race.updateNitro(false);
    // Released, the gauge refills one unit a frame, so two frames give 2.
    assertEquals(2, race.nitro);
  }

  @Test
  public void unlimitedNitroDoesNotDrain() throws Exception {
    GameScreen.purchased = true;
    SaveData race = newRace();
    for (int i = 0; i < 100; i++) {
      race.updateNitro(true);
    }
    assertTrue(race.boosting);
    // With the unlimited-nitro purchase, 100 held frames never drain the gauge, which stays at its
    // 400 maximum.
    assertEquals(400, race.nitro);
    GameScreen.purchased = false;
  }

  private static SaveData withItem(int item) {
    SaveData race = newRace();
    race.position = new int[] { 1000, 2000, 5000, 500, 1500, 0 };
    // The second slot holds item 28, so the asserts below can check that using slot 0 shifts the
    // remaining items up and frees the last slot with -1.
    GameScreen.ownedItems = new short[] { (short) item, 28 };
    race.useItem();
    assertEquals(28, GameScreen.ownedItems[0]);
    assertEquals(-1, GameScreen.ownedItems[1]);
    return race;
  }

  @Test
  public void missilesSlowAllCarsAheadAndTheGunOnlyThoseInSight() throws Exception {
    SaveData race = withItem(24);
    // The missile slows every car ahead of the player at 1000 (cars 1, 2 and 4), but not car 3 at
    // 500, which is behind.
    assertTrue(race.slowFrames[1] > 0 && race.slowFrames[2] > 0 && race.slowFrames[4] > 0);
    assertEquals(0, race.slowFrames[3]);
    race = withItem(26);
    assertTrue(race.slowFrames[1] > 0 && race.slowFrames[4] > 0);
    // The gun reaches cars 1 and 4, up to 1000 ahead, but not car 2, which is 4000 ahead.
    assertEquals(0, race.slowFrames[2]);
    assertEquals(0, race.slowFrames[3]);
  }

  @Test
  public void theFlareBlowsUpTheLeaderEvenWhenItIsThePlayerUnlessShielded() throws Exception {
    SaveData race = withItem(25);
    assertTrue(race.stopFrames[2] > 0);
    assertEquals(0, race.stopFrames[0]);
    race.position[0] = 9000;
    GameScreen.ownedItems = new short[] { 25, -1 };
    race.useItem();
    // Once the player leads at 9000, the flare stops the player's own car.
    assertTrue(race.stopFrames[0] > 0);
    race = withItem(27);
    race.position[0] = 9000;
    GameScreen.ownedItems = new short[] { 25, -1 };
    race.useItem();
    // Using item 27 first protects the player, so the next flare leaves the player running.
    assertEquals(0, race.stopFrames[0]);
  }

  @Test
  public void theNitroCanAddsACellAndTheTurboBoostsForAWhile() throws Exception {
    SaveData race = newRace();
    race.nitro = 350;
    GameScreen.ownedItems = new short[] { 28, -1 };
    race.useItem();
    // The can adds a cell, but the gauge is capped at 400, so 350 becomes 400 rather than 450.
    assertEquals(400, race.nitro);
    race = withItem(31);
    race.speed[0] = race.topSpeed[0];
    for (int i = 0; i < 20; i++) {
      race.step();
    }
    // After 20 steps the turbo holds the player at one and a half times top speed.
    assertEquals(race.topSpeed[0] * 3 / 2, race.speed[0]);
    for (int i = 0; i < 40; i++) {
      race.step();
    }
    // After 60 steps in all, the turbo has worn off and the speed falls back below the boosted
    // value.
    assertTrue(race.speed[0] < race.topSpeed[0] * 3 / 2);
  }

  @Test
  public void minesBlowUpAndOilSkidsTheCarsThatRunOverThem() throws Exception {
    SaveData race = newRace();
    race.position = new int[] { 1000, 990, 5000, 995, 0, 0 };
    race.lane = new int[] { 1, 1, 0, 2, 0, 0 };
    GameScreen.ownedItems = new short[] { 29, -1 };
    race.useItem();
    // The mine is dropped in lane 1; moving to lane 2 before the oil puts it in the lane where car
    // 3 drives.
    race.lane[0] = 2;
    GameScreen.ownedItems = new short[] { 30, -1 };
    race.useItem();
    race.speed = new int[] { 0, 40, 0, 40, 0, 0 };
    race.step();
    assertTrue(race.stopFrames[1] > 0);
    assertTrue(race.slowFrames[3] > 0);
    assertTrue(race.lane[3] != 2);
    // Both road items are used up by the cars that hit them.
    assertEquals(0, race.roadItems.size());
  }

  @Test
  public void downBrakesAndLeftAndRightChangeLaneOncePerPress() throws Exception {
    SaveData race = newRace();
    race.position = new int[] { 1000, 5000, 5000, 5000, 5000, 5000 };
    race.lane[0] = 1;
    race.speed[0] = 40;
    race.handleKey(2);
    assertTrue(race.speed[0] < 40);
    race.handleKey(3);
    race.handleKey(3);
    // Two presses of key 3 with no release between them move only one lane, from 1 to 0.
    assertEquals(0, race.lane[0]);
    race.handleKey(-1);
    race.handleKey(16);
    race.handleKey(-1);
    race.handleKey(1);
    race.handleKey(-1);
    race.handleKey(1);
    assertEquals(2, race.lane[0]);
  }

  @Test
  public void runningIntoACarAheadInTheSameLaneSlowsThePlayer() throws Exception {
    SaveData race = newRace();
    race.position = new int[] { 1000, 1100, 5000, 5000, 5000, 5000 };
    race.lane = new int[] { 1, 1, 0, 0, 0, 0 };
    race.speed = new int[] { 50, 20, 0, 0, 0, 0 };
    race.topSpeed[1] = 20;
    race.step();
    // The player at 50 hits car 1, which is 100 ahead in the same lane at 20, and is slowed below
    // that car's speed.
    assertTrue(race.speed[0] < 20);
  }

  @Test
  public void thePauseMenuResumesAndItsQuitLeavesWithoutAResult() throws Exception {
    onMap();
    int races = GameScreen.raceCount;
    keys(4, 4);
    assertEquals(3, GameCanvas.state);
    keys(6);
    assertTrue(GameScreen.pauseMenuOpen);
    assertEquals(14, screen());
    paint();
    keys(4);
    assertFalse(GameScreen.pauseMenuOpen);
    keys(6, 2, 2, 2, 2, 4);
    assertEquals("确定离开游戏吗？", GameScreen.promptText);
    keys(4);
    assertEquals(4, GameCanvas.state);
    assertEquals(4, screen());
    // Quitting from the pause menu does not add to the race count, so no result was applied.
    assertEquals(races, GameScreen.raceCount);
  }

  /** During training, dialog 6 raises the training-race prompt; confirming it starts the race. */
  private static void acceptTrainingRace() throws Exception {
    GameScreen.inTraining = true;
    GameScreen.trainingFinished = false;
    GameScreen.sentenceIndex = 0;
    GameScreen.dialogActive = true;
    // Loading dialog 6 straight away skips playing through training up to that point.
    GameScreen.loadSentence(0, 6, 0);
    readDialog();
    keys(4);
    assertEquals(3, GameCanvas.state);
  }

  @Test
  public void quittingTheTrainingRaceEndsTrainingAndALaterMapPromptStartsNoRace() throws Exception {
    onMap();
    acceptTrainingRace();
    keys(6, 2, 2, 2, 2, 4);
    assertEquals("确定离开培训试驾吗？", GameScreen.promptText);
    keys(4);
    assertEquals(4, GameCanvas.state);
    assertFalse(GameScreen.inTraining);
    confirmAnAchievementPromptOnTheMap();
  }

  @Test
  public void theTrainingRaceFinishesTheRacePartAndLeadsToTheAlbumDialog() throws Exception {
    toTitle();
    onMap();
    GameScreen.albumFlags[0] = -1;
    int races = GameScreen.raceCount;
    acceptTrainingRace();
    SaveData race = race();
    // The slot is read from playerSlot because this race was started by the game, not by newRace.
    race.position[GameScreen.playerSlot] = SaveData.TRACK_LENGTH - 1;
    for (int i = 0; i < 50 && !race.finished; i++) {
      frame(0);
    }
    assertTrue(GameScreen.trainingFinished);
    assertEquals(1, GameScreen.albumFlags[0]);
    // The training race does not add to the race count.
    assertEquals(races, GameScreen.raceCount);
    keys(4);
    assertEquals(4, screen());
    assertTrue(GameScreen.dialogActive);
    assertEquals(8, GameScreen.dialogIndex);
    assertTrue(GameScreen.inTraining);
  }
}
