/*
 * Front-end tests that drive GameScreen's map, shops, garage, mail, album, history, pre-race and
 * casino screens with the game loop held. Each test starts from the state onMap sets, switches
 * screens with setScreenState, feeds key codes straight to handleKey through keys, and reads
 * private fields of the live GameScreen by reflection. The MIDlet starts once per class, so
 * GameScreen's statics carry over from test to test; tests that change statics onMap leaves alone,
 * such as unlockedStage, raceCount and paintCount, set them back themselves. The paint calls draw
 * the current screen once so that drawing faults show.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class FrontEndTest extends GameTest {
  /**
   * toTitle reaches the title only on the first test and just holds the loop after that; onMap
   * then resets the player and the listed cursors and flags before each test.
   */
  @Before
  public void map() throws Exception {
    toTitle();
    onMap();
  }

  /**
   * Reads a private field of the shared gameScreen instance by reflection.
   */
  private static Object field(String name) throws Exception {
    return get(GameScreen.class, GameCanvas.gameScreen, name);
  }

  /**
   * Cursors are stored as bytes or shorts, so the value is widened through Number before it is
   * compared with int literals.
   */
  private static int number(String name) throws Exception {
    return ((Number) field(name)).intValue();
  }

  @Test
  public void helpAndAboutScrollTheirTextAndReturnToTheTitle() throws Exception {
    // Puts the title menu on screen with its cursor on the first entry before any key is sent.
    GameCanvas.gameScreen.setScreenState((byte) 0);
    set(GameScreen.class, GameCanvas.gameScreen, "menuShown", Boolean.TRUE);
    set(GameScreen.class, GameCanvas.gameScreen, "menuIndex", Byte.valueOf((byte) 0));
    // The first wrapped line is what tells the help text on screen 1 apart from the about text on
    // screen 3.
    keys(1, 4);
    assertEquals(1, screen());
    assertEquals("游戏基本操作:", ((String[]) field("wrappedLines"))[0]);
    paint();
    // After these four keys the help text sits at scroll offset 8; leaving for the title puts the
    // offset back to 0.
    keys(2, 2, 2, 0);
    assertEquals(8, number("scrollOffset"));
    keys(6);
    assertEquals(0, screen());
    assertEquals(0, number("scrollOffset"));
    keys(1, 1, 4);
    assertEquals(3, screen());
    assertTrue(((String[]) field("wrappedLines"))[0].startsWith("游戏名称"));
    paint();
    keys(6);
    assertEquals(0, screen());
  }

  @Test
  public void theNameIsAskedOnlyOnce() throws Exception {
    // onMap already set a player name, so newGame starts no typist thread and no name box appears;
    // the passed name is ignored and the game goes straight to the map, screen 4.
    GameCanvas.gameScreen.setScreenState((byte) 0);
    newGame("另一个");
    assertEquals("阿强", GameScreen.playerName);
    assertEquals(4, screen());
  }

  @Test
  public void theMapMovesAmongUnlockedSlotsAndOpensTheSideMenuAndShopPopup() throws Exception {
    // With two stages unlocked, the map cursor moves from slot 3, where onMap puts it, to 6 and
    // then to 5.
    GameScreen.unlockedStage = 2;
    keys(1);
    assertEquals(6, number("selectedSlot"));
    keys(3, 2);
    assertEquals(5, number("selectedSlot"));
    paint();
    // Confirming a slot opens the pre-race screen 12 and records that slot's stage in
    // SaveData.currentStage.
    keys(4);
    assertEquals(12, screen());
    assertEquals(1, SaveData.currentStage);
    keys(6);
    assertEquals(4, screen());
    // The side menu's second entry opens the shop popup; the two cancels close the popup and then
    // the side menu.
    keys(5, 2);
    assertEquals(1, number("subMenuCursor"));
    keys(4);
    assertTrue(((Boolean) field("shopOpen")).booleanValue());
    paint();
    keys(2);
    assertEquals(2, number("shopCursor"));
    keys(6, 6);
    assertFalse(((Boolean) field("inSubMenu")).booleanValue());
    // unlockedStage is static and onMap does not reset it, so it is set back for later tests.
    GameScreen.unlockedStage = 0;
  }

  @Test
  public void theMapGrantsAnAchievementOnceWithItsPrompt() throws Exception {
    // Entering the map checks achievements: with one paint job counted, flag 8 is set, its prompt
    // is shown and it is queued as new.
    GameScreen.achievementFlags = new short[25];
    GameScreen.achievementPoints = 0;
    GameScreen.paintCount = 1;
    GameCanvas.gameScreen.setScreenState((byte) 4);
    assertEquals(1, GameScreen.achievementFlags[8]);
    assertEquals("恭喜你获得成就：艺术的起步", GameScreen.promptText);
    assertEquals(1, GameScreen.newAchievements.size());
    paint();
    // After the prompt is confirmed, entering the map again grants nothing twice: no prompt opens
    // and there is still one new achievement.
    keys(4);
    GameCanvas.gameScreen.setScreenState((byte) 4);
    assertFalse(GameScreen.promptShown);
    assertEquals(1, GameScreen.newAchievements.size());
    // With ten paint jobs a further achievement is granted, and the points reach 7, the sum of the
    // two grants.
    GameScreen.paintCount = 10;
    GameCanvas.gameScreen.setScreenState((byte) 4);
    assertEquals(2 + 5, GameScreen.achievementPoints);
    GameScreen.paintCount = 0;
  }

  @Test
  public void anEventRaceIsDrawnOnAnUnlockedStageWithItsMailAndEndsThreeRacesLater() throws Exception {
    GameScreen.achievementFlags = new short[25];
    GameScreen.achievementFlags[0] = 1;
    GameScreen.unlockedStage = 3;
    GameScreen.mailIds = new short[50];
    GameScreen.mailIds[0] = 1;
    // The event stage is drawn at random on map entry, so the loop retries up to 200 times, each
    // time counting a race and marking it as the event start, until eventStageIndex leaves -1.
    for (int i = 0; i < 200 && GameScreen.eventStageIndex == -1; i++) {
      GameScreen.raceCount++;
      GameScreen.eventStartRace = GameScreen.raceCount;
      GameCanvas.gameScreen.setScreenState((byte) 4);
    }
    assertTrue(GameScreen.eventStageIndex >= 0 && GameScreen.eventStageIndex <= 3);
    assertEquals(9, GameScreen.mailIds[1]);
    assertTrue(GameScreen.newMails.contains(new Short((short) 8)));
    // Four more races pass the event's three-race span, so the next map entry ends the event,
    // resets the index to -1 and clears its mail.
    GameScreen.raceCount += 4;
    GameCanvas.gameScreen.setScreenState((byte) 4);
    assertEquals(-1, GameScreen.eventStageIndex);
    assertEquals(0, GameScreen.mailIds[1]);
    // raceCount, eventStartRace and unlockedStage are statics that onMap leaves alone, so they are
    // reset here.
    GameScreen.unlockedStage = 0;
    GameScreen.raceCount = 0;
    GameScreen.eventStartRace = 0;
  }

  @Test
  public void paintingUsesAPaintAndChangesTheCarAndItsRacingSprite() throws Exception {
    // One paint of colour 1 is owned; using it drops the count to 0, gives car 0 colour 1, turns
    // owned car id 0 into 2 and sets racing sprite 1.
    GameScreen.paintCounts[1] = 1;
    GameCanvas.gameScreen.setScreenState((byte) 5);
    keys(5, 1, 4);
    assertEquals(2, GameScreen.ownedCars[0]);
    assertEquals(1, GameScreen.currentCarSprite);
    assertEquals(0, GameScreen.paintCounts[1]);
    assertEquals(1, GameScreen.carColors[0]);
    paint();
  }

  @Test
  public void paintIsRefusedForTheSameColourAndWithoutPaint() throws Exception {
    // Colour 0 matches the starting car, so painting with it is refused and the paint is kept; the
    // colour two moves on has no paint either, so the car stays 0.
    GameScreen.paintCounts[0] = 1;
    GameCanvas.gameScreen.setScreenState((byte) 5);
    keys(5, 4);
    assertEquals("对不起!当前车已经是红色。", GameScreen.promptText);
    assertEquals(1, GameScreen.paintCounts[0]);
    keys(4, 1, 1, 4);
    assertEquals("对不起当前没有黄色的油漆刷，如果您需要，可以到商店购买！", GameScreen.promptText);
    assertEquals(0, GameScreen.ownedCars[0]);
  }

  @Test
  public void theGarageChoosesTheRacingCarAndReturnsToTheMap() throws Exception {
    // Choosing car id 8 in the second garage slot sets sprite 37 and names the car in a prompt;
    // key 5 then leaves for the map.
    GameScreen.ownedCars[1] = 8;
    GameCanvas.gameScreen.setScreenState((byte) 5);
    keys(1, 4);
    assertEquals("当前用车为：欧帝", GameScreen.promptText);
    assertEquals(37, GameScreen.currentCarSprite);
    keys(5);
    assertEquals(4, screen());
  }

  @Test
  public void theItemShopSellsIntoTwoSlotsAndBuysBackForHalf() throws Exception {
    // Worked through: 20000 buys the first item at 6000, leaving 14000, into slot 0; the next item
    // costs 8000 and leaves 6000 in slot 1; a third is refused because both slots are full.
    GameCanvas.gameScreen.setScreenState((byte) 6);
    assertEquals("浮游导弹", field("itemName"));
    assertEquals(6000, number("itemPrice"));
    keys(4);
    assertEquals(24, GameScreen.ownedItems[0]);
    assertEquals(14000, GameScreen.money);
    keys(1, 4);
    assertEquals(25, GameScreen.ownedItems[1]);
    assertEquals(6000, GameScreen.money);
    keys(1, 4);
    assertEquals("对不起！您已经有两个道具了！", GameScreen.promptText);
    assertEquals(6000, GameScreen.money);
    paint();
    // Confirming on slot 0 in the slot row asks to sell; selling pays half of 6000, so money goes
    // from 6000 to 9000 and the slot becomes -1.
    keys(4, 1, 1, 1, 4);
    assertTrue(((Boolean) field("inSlotRow")).booleanValue());
    assertEquals("你想以半价卖掉改道具吗？", GameScreen.promptText);
    keys(4);
    assertEquals(-1, GameScreen.ownedItems[0]);
    assertEquals(9000, GameScreen.money);
  }

  @Test
  public void theItemShopRefusesWithoutMoneyAndPastNinePaints() throws Exception {
    // 100 is below the 6000 price, so nothing is bought.
    GameScreen.money = 100;
    GameCanvas.gameScreen.setScreenState((byte) 6);
    keys(4);
    assertEquals("对不起！您的钱不够啦！", GameScreen.promptText);
    assertEquals(-1, GameScreen.ownedItems[0]);
    GameScreen.money = 100000;
    // Nine paints of colour 0 is the limit, so buying at item cursor 8 is refused; one step on, a
    // paint of colour 1 is bought for 2000, taking 100000 to 98000.
    GameScreen.paintCounts[0] = 9;
    keys(4, 2, 2, 3, 3, 4);
    assertEquals(8, number("itemCursor"));
    assertEquals("对不起！该物品已经到最大购买数，请使用后再购买！", GameScreen.promptText);
    keys(4, 1, 4);
    assertEquals(1, GameScreen.paintCounts[1]);
    assertEquals(98000, GameScreen.money);
  }

  @Test
  public void theCarShopSellsTheOfferedCarAfterAskingAndRefusesWithoutMoney() throws Exception {
    GameScreen.carForSale = 6;
    GameCanvas.gameScreen.setScreenState((byte) 7);
    set(GameScreen.class, GameCanvas.gameScreen, "energyLineImage", Image.createImage(100, 9));
    // The energy line image was swapped for a new 100 by 9 mutable image, which MIDP fills with
    // white, so the bar drawn from it is white.
    Image shot = Image.createImage(320, 240);
    canvas.paint(shot.getGraphics());
    int[] bar = new int[100];
    // Counting white pixels from x 157 along row 173 gives the drawn bar length, which must equal
    // carStats[1][0].
    shot.getRGB(bar, 0, 100, 157, 173, 100, 1);
    int width = 0;
    while (width < bar.length && (bar[width] & 0xffffff) == 0xffffff) {
      width++;
    }
    assertEquals(GameScreen.carStats[1][0], width);
    // With 20000 the car purchase is refused and slot 1 stays empty.
    keys(4, 4);
    assertEquals("对不起！您的钱不够啦？", GameScreen.promptText);
    assertEquals(-1, GameScreen.ownedCars[1]);
    // With 700000 a confirmation is asked first; buying takes 659000, leaves 41000, puts car 6 in
    // slot 1 and sets the offer back to -1.
    GameScreen.money = 700000;
    keys(6, 4);
    assertEquals("确定购买？|是          否", GameScreen.promptText);
    paint();
    keys(4);
    assertEquals(6, GameScreen.ownedCars[1]);
    assertEquals(41000, GameScreen.money);
    assertEquals(-1, GameScreen.carForSale);
    keys(6);
    assertEquals(4, screen());
  }

  @Test
  public void mailListsNewestFirstMarksReadAndScrollsTheListAndLongMails() throws Exception {
    GameScreen.mailIds = new short[50];
    // Mail ids 1..7 fill slots 0..6 and each slot index is marked new; the list shows newest
    // first, so its top entry is id 7.
    for (int i = 0; i < 7; i++) {
      GameScreen.mailIds[i] = (short) (i + 1);
      GameScreen.newMails.addElement(new Short((short) i));
    }
    GameCanvas.gameScreen.setScreenState((byte) 8);
    assertEquals(7, ((short[]) field("mailList"))[0]);
    assertTrue(((String) field("mailText")).startsWith("特别赛事的赛场"));
    // One idle frame reads the selected mail, which clears slot 6 from the new set but leaves slot
    // 5.
    frame(-1);
    assertFalse(GameScreen.newMails.contains(new Short((short) 6)));
    assertTrue(GameScreen.newMails.contains(new Short((short) 5)));
    paint();
    // Five moves down reach list position 5: the cursor stops at 4 and the top moves to 1, so five
    // rows are visible; the mail passed over in slot 1 is marked read, while slot 0 stays new.
    keys(2, 2, 2, 2, 2);
    assertEquals(4, number("mailCursor"));
    assertEquals(1, number("mailTop"));
    assertFalse(GameScreen.newMails.contains(new Short((short) 1)));
    assertTrue(GameScreen.newMails.contains(new Short((short) 0)));
    // One more move reaches id 1; with the open time set five seconds back, the next frame starts
    // scrolling the long mail.
    keys(2);
    assertEquals(1, ((short[]) field("mailList"))[number("mailCursor") + number("mailTop")]);
    set(GameScreen.class, GameCanvas.gameScreen, "mailOpenTime", Long.valueOf(System.currentTimeMillis() - 5000));
    keys(-1);
    assertTrue(number("mailScroll") > 0);
    paint();
    keys(6);
    assertEquals(4, screen());
  }

  @Test
  public void theEventMailNamesTheEventStage() throws Exception {
    GameScreen.mailIds = new short[50];
    // Mail id 9 is the event mail; its text names the stage picked by eventStageIndex.
    GameScreen.mailIds[0] = 9;
    GameScreen.eventStageIndex = 2;
    GameCanvas.gameScreen.setScreenState((byte) 8);
    assertTrue(((String) field("mailText")).startsWith("本周在中国举行"));
  }

  @Test
  public void theAlbumOpensUnlockedPagesAndTheirPicturesAndAsksForLockedOnes() throws Exception {
    // Album entries 0, 1 and 8 are flagged 1 and the rest -1; entry 1 is queued as new.
    GameScreen.albumFlags = new short[] { 1, 1, -1, -1, -1, -1, -1, -1, 1, -1 };
    GameScreen.newAlbumItems.addElement(new Short((short) 1));
    GameCanvas.gameScreen.setScreenState((byte) 9);
    // This move lands on a locked page, so an unlock prompt opens and the page stays 0; the cancel
    // closes the prompt.
    keys(1);
    assertEquals("需开启，是否开启？|是                           否", GameScreen.promptText);
    assertEquals(0, number("albumPage"));
    keys(6);
    assertFalse(GameScreen.promptShown);
    keys(3);
    assertEquals(4, number("albumPage"));
    paint();
    // Confirming opens picture screen 10; one idle frame on picture 1 removes it from the new set,
    // and leaving returns to screen 9.
    keys(1, 4);
    assertEquals(10, screen());
    keys(1);
    assertEquals(1, number("albumPicture"));
    keys(-1);
    assertFalse(GameScreen.newAlbumItems.contains(new Short((short) 1)));
    paint();
    keys(3, 6);
    assertEquals(9, screen());
  }

  @Test
  public void historyShowsTheSelectedAchievementsTexts() throws Exception {
    GameCanvas.gameScreen.setScreenState((byte) 11);
    // These moves put the cursor on achievement 6, whose name and value 18 are read from fields.
    keys(1, 2);
    assertEquals(6, number("achievementCursor"));
    assertEquals("车界伯乐", field("achievementName"));
    assertEquals(18, number("achievementValue"));
    paint();
    keys(6);
    assertEquals(4, screen());
  }

  @Test
  public void preRaceLeavesChangesCarAndOffersTheCasinoOnTheEventStage() throws Exception {
    // Car id 6 is owned in slot 1 and achievement flag 5 is set; in the pre-race menu, changing
    // car sets sprite 35, and leaving returns to the map.
    GameScreen.ownedCars[1] = 6;
    GameScreen.achievementFlags[5] = 1;
    keys(4);
    assertEquals(12, screen());
    paint();
    keys(1, 2);
    assertEquals(35, GameScreen.currentCarSprite);
    keys(3, 2, 4);
    assertEquals(4, screen());
    // With stage 0 as the event stage, the pre-race cursor stands at 2 and the next entry leads to
    // the casino, screen 13.
    GameScreen.eventStageIndex = 0;
    keys(4);
    assertEquals(2, number("preRaceCursor"));
    keys(2, 4);
    assertEquals(13, screen());
  }

  @Test
  public void forfeitingABetKeepsTheStakeAndReturnsToTheMap() throws Exception {
    keys(4);
    // A bet is marked placed with 15000 left; forfeiting asks first, then clears the bet and
    // leaves the money unchanged.
    GameScreen.betPlaced = true;
    GameScreen.money = 15000;
    keys(6);
    assertEquals("你要放弃下注?", GameScreen.promptText);
    keys(4);
    assertFalse(GameScreen.betPlaced);
    assertEquals(4, screen());
    assertEquals(15000, GameScreen.money);
  }

  @Test
  public void theCasinoTakesOneBetWithItsStakeAndOddsAsLabelled() throws Exception {
    // Entering screen 12 before 13 sets up the pre-race state for stage 0; the dialog flag is
    // cleared before any key is sent.
    SaveData.currentStage = 0;
    GameCanvas.gameScreen.setScreenState((byte) 12);
    GameCanvas.gameScreen.setScreenState((byte) 13);
    GameScreen.dialogActive = false;
    int[] odds = (int[]) field("odds");
    // The first bet picks car 3 with a 5000 stake, taking 20000 to 15000, and copies odds[3] into
    // betInfo.
    keys(2, 2, 2, 4, 2, 4);
    assertTrue(GameScreen.betPlaced);
    assertEquals(odds[3], GameScreen.betInfo[0]);
    assertEquals(1, GameScreen.betInfo[1]);
    assertEquals(5000, GameScreen.betInfo[2]);
    assertEquals(3, GameScreen.betCarIndex);
    assertEquals(15000, GameScreen.money);
    paint();
    // A second bet is refused while one is placed.
    keys(4);
    assertEquals("对不起！您已经下过注了！", GameScreen.promptText);
    // With betPlaced cleared, the next bet's info holds 1 and odds[2] in its first two fields.
    GameScreen.betPlaced = false;
    keys(4, 0, 4, 4);
    assertEquals(1, GameScreen.betInfo[0]);
    assertEquals(odds[2], GameScreen.betInfo[1]);
    GameScreen.betPlaced = false;
    // 1000 is below the stake, so the bet is refused and stays unplaced.
    GameScreen.money = 1000;
    keys(4, 4);
    assertEquals("对不起！您的钱不够了！", GameScreen.promptText);
    assertFalse(GameScreen.betPlaced);
  }
}
