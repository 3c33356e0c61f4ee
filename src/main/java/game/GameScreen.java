/*
 * Runs every menu screen outside a race, with screenState (0 to 15) choosing which branch of
 * handleKey and paint acts. setScreenState calls initScreen for the old state with enter false,
 * which frees the shared static sprite slots, then for the new state with enter true, which
 * refills them, so each screen owns those slots only while it is current. The map (4) leads to
 * paint, shops, mail, album and history; pre-race (12) leads to the casino (13) or starts a race
 * through canvas.changeState(3). Progress lives in public static fields that SaveData saves;
 * dialogs run through loadSentence then repeated playSentence calls, and prompts through
 * promptShown, setPromptText and drawPrompt.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.graphics.PackFile;
import engine.graphics.Sprite;
import engine.script.Dialog;
import engine.core.Screen;
import engine.util.SoundPlayer;
import engine.core.TextUtil;

/**
 * Front-end screens selected by screenState 0..15: title menu, help, settings, about, map with
 * side menu, paint, shop, car shop, mail, album index, album picture, history, pre-race, casino,
 * pause and mall. Sprites live in shared static fields that each screen fills on entry and
 * releases on exit. Progress is kept in public static fields and written through SaveData.save.
 */
public final class GameScreen
  implements Screen, Scene, GameConstants, ScreenConstants {
  /**
   * Owning canvas, used to start a race with changeState(3) and as the parent of the name input
   * shown the first time the game is started from the title menu.
   */
  public GameCanvas canvas = null;
  /**
   * Starts at -1, which initScreen handles through its default branch, so the first setScreenState
   * call has nothing to release for the old state.
   */
  private static byte screenState = -1;
  /**
   * Set by setScreenState to the state being left; the back keys of help, settings, paint, shop,
   * car shop, mail and history return here. Going back makes the current screen the new previous
   * one, so two backs in a row toggle between the same two screens.
   */
  private static byte previousState = -1;
  /**
   * Pack that every sprite id, text record (resources.texts) and dialog script (resources.scripts)
   * in this class is read from; it is never assigned in this class and has to be set before
   * onMessage runs.
   */
  public static PackFile resources = null;
  /**
   * Created on entry to state 15 and released when state 14 is entered; while state 15 is current,
   * key and paint calls are forwarded to it.
   */
  private PurchaseScreen mallScreen = null;
  /**
   * Records which screen opened the mall: 4 when it was chosen from the map shop popup, 14 when
   * chosen from the pause menu.
   */
  public static byte mallReturnState = 0;
  /**
   * Stat bar strip drawn by the paint and car shop screens; loaded on entry to those screens and
   * dropped by releaseSprites.
   */
  private Image energyLineImage = null;
  /**
   * Digit strips for the four stake amounts, loaded on casino entry and passed to
   * TextUtil.drawNumber in drawCasino.
   */
  private Image betNumbers1Image = null;
  private Image betNumbers2Image = null;
  private Image betNumbers3Image = null;
  private Image betNumbers4Image = null;
  /**
   * Shared sprite slots: each initScreen branch puts its own sprite ids in them, so one field
   * holds different art on different screens, and releaseSprites frees and nulls all of them
   * except the dialog box, portrait and badge sprites.
   */
  private static Sprite backgroundSprite = null;
  private static Sprite panelSprite = null;
  private static Sprite cursorSprite = null;
  private static Sprite iconSprite = null;
  private static Sprite selectionSprite = null;
  private static Sprite detailSprite = null;
  private static Sprite carSprite = null;
  private static Sprite highlightSprite = null;
  private static Sprite markerSprite = null;
  private static Sprite shopCursorSprite = null;
  /**
   * Loaded once in onMessage step 80 and never released by releaseSprites, because drawDialog is
   * called from several screens.
   */
  private static Sprite dialogBoxSprite = null;
  /**
   * Replaced by loadSentence whenever a sentence has a portrait index other than -1.
   */
  private static Sprite portraitSprite = null;
  private static Sprite newBadgeSprite = null;
  /**
   * Anchor point for full-screen art; every screen paints its background and panel sprites at this
   * point.
   */
  private static int centerX = 160;
  private static int centerY = 120;
  /**
   * One row per car type, indexed by selectedCarIndex; the paint and car shop screens draw columns
   * 0, 1 and 3 as bar widths in pixels, so a value of 100 gives a 100-pixel bar.
   */
  public static int[][] carStats = { { 48, 42, 93, 50 }, { 61, 52, 56, 56 }, { 76, 70, 72, 64 }, { 52, 71, 41, 100 },
    { 84, 82, 79, 82 }, { 100, 100, 84, 90 } };
  private Vector spriteList = new Vector();
  /**
   * While true, most key handlers spend the confirm and back keys on closing or answering the
   * prompt, and paint draws drawPrompt after the current screen.
   */
  public static boolean promptShown = false;
  /**
   * Set by title menu item 4; confirming that prompt opens the billing service URL before the app
   * exits, and cancelling clears it.
   */
  private static boolean exitToNetwork = false;
  /**
   * Set when the map raises the activation question, so key 5 and key 6 in handleMapKey treat the
   * open prompt as that question.
   */
  private static boolean activationPrompt = false;
  /**
   * Text of the open prompt; appendPrompt joins new lines onto it with '|', and the paint screen
   * checks its prefix to tell which prompt key 5 is answering.
   */
  public static String promptText = null;
  /**
   * Power rolled for each of the six racers by randomizeJoinCars; copied into joinCars[i][1] for
   * the computer racers.
   */
  private static int[] joinCarPower = { 0, 0, 0, 0, 0, 0 };
  private static String sentenceText = null;
  /**
   * Index into portraitSpriteIds for the current sentence, or -1 when the sentence has no portrait
   * and drawDialog skips it.
   */
  private static int portraitIndex = 0;
  public static boolean dialogActive = false;
  /**
   * Set by loadSentence to the dialog index. Training code compares it with the step it expects,
   * so a menu entry opens only when the last training dialog matches; playSentence sets it to 7
   * when dialog (0, 6) finishes, marking the training-drive question.
   */
  private static int dialogId = 0;
  public static boolean pauseMenuOpen = false;
  /**
   * True while the tutorial runs; together with dialogActive it blocks navigation keys on most
   * screens until the tutorial dialog is advanced.
   */
  public static boolean inTraining = true;
  public static boolean trainingFinished = false;
  /**
   * Chosen during pre-race setup; when the race starts, values 1, 2 and 3 load dialogs (2, 0), (2,
   * 1) and (2, 2).
   */
  public static short rivalEvent = 0;
  /**
   * Group and index of the current dialog, kept so the generic confirm handlers can call
   * playSentence without knowing which dialog is running.
   */
  public static int dialogGroup = 0;
  public static int dialogIndex = 0;
  /**
   * Indexed by eventStageIndex; the chosen entry replaces '%' in the text of mail 9.
   */
  private String[] countryNames = { "\u610f\u5927\u5229", "\u5357\u975e", "\u4e2d\u56fd", "\u7f8e\u56fd", "\u65e5\u672c",
    "\u57c3\u53ca", "\u8377\u5170", "\u6cd5\u56fd" };
  /**
   * Sprite ids for portraits, indexed by the portrait number taken from a sentence's first
   * parameter.
   */
  private static short[] portraitSpriteIds = { 58, 59, 60, 61, 62 };
  /**
   * Album pictures: page p uses entries 2p and 2p+1. updateMailIcon reuses entries 0, 2, 4, 6 and
   * 8 as mail pictures, and the item shop loads entry 0.
   */
  private static short[] pictureSpriteIds = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
  private Effect backEffect = null;
  private Effect middleEffect = null;
  private Effect frontEffect = null;
  /**
   * Copy of mailIds in reverse order, newest first, rebuilt on each mail screen entry; a zero
   * entry marks the end of the list.
   */
  private short[] mailList = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Ids that still show a badge. Album entries use the albumFlags index, achievements the
   * achievementFlags index, and mails the mail id minus one; each is removed when its screen shows
   * it.
   */
  public static Vector newAlbumItems = new Vector();
  public static Vector newAchievements = new Vector();
  public static Vector newMails = new Vector();
  /**
   * Two item slots, -1 when empty, otherwise an item id from shopItemIds (24 to 31).
   */
  public static short[] ownedItems = { -1, -1 };
  public static boolean trainingPending = true;
  /**
   * Stage whose map icon gets the animated cursor, or -1 for none; cleared when that stage's race
   * starts.
   */
  public static byte newStageIndex = 0;
  /**
   * Highest stage index shown on the map; a slot is drawn and selectable only when its slotToStage
   * value is at most this.
   */
  public static byte unlockedStage = 0;
  /**
   * Stage holding the current event race, or -1. It switches the pre-race menu to the layout with
   * the casino row and names the country in mail 9.
   */
  public static byte eventStageIndex = -1;
  /**
   * Paint cans owned per colour index 0 to 4; the shop caps each at 9 and each repaint uses one.
   */
  public static short[] paintCounts = { 0, 0, 0, 0, 0, 0 };
  /**
   * Colour index last applied to each car slot by the paint screen.
   */
  public static short[] carColors = { 0, 0, 0, 0, 0, 0 };
  /**
   * Per album picture: 1 unlocked, -1 locked. Page p covers entries 2p and 2p+1, and a page counts
   * as locked only when both are -1.
   */
  public static short[] albumFlags = { 1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  public static int money = 20000;
  public static boolean activated = false;
  public static boolean purchased = false;
  public static boolean spareFlag = false;
  public static boolean activationRequired = false;
  public static boolean carShopVisited = false;
  /**
   * Mail ids received, in arrival order, with 0 after the last one; the mail screen reads it in
   * reverse.
   */
  public static short[] mailIds = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public static int raceCount = 0;
  public static int paintCount = 0;
  public static int achievementPoints = 0;
  /**
   * 1 for each earned achievement, indexed like achievementNames; each grant in initScreen sets
   * its entry so it fires once.
   */
  public static short[] achievementFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0 };
  public static boolean musicOn = false;
  /**
   * One entry per stage; achievement checks look for the value 1.
   */
  public static short[] stageRanks = { 7, 7, 7, 7, 7, 7, 7, 7 };
  public static boolean specialMailFlag = false;
  public static String playerName = null;
  /**
   * Owned car ids by slot, -1 for an empty slot; the car shop fills the first empty one, and the
   * paint and pre-race screens cycle through slots expecting owned slots to start at 0 and run
   * without gaps.
   */
  public static short[] ownedCars = { 0, -1, -1, -1, -1, -1 };
  /**
   * Sprite id of the driven car, taken from carColorGrid rather than carIdGrid; spriteForCar and
   * carForSprite convert between the two.
   */
  public static short currentCarSprite = 0;
  public static int totalSpent = 0;
  public static int extraCount = 0;
  public static int extraTotal = 0;
  public static boolean casinoUnlocked = false;
  public static int top3Count = 0;
  public static int podiumCount = 0;
  public static int eventStartRace = 0;
  public static int casinoVisits = 0;
  /**
   * Story dialogs already shown: -1 not yet, 1 shown. Each story trigger checks and sets its own
   * entry so its dialog plays once.
   */
  public static short[] storyFlags = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  public static boolean firstCasinoVisit = false;
  /**
   * Rival ids; slot 0 stays 0, and addRival fills slots 1 to 4 without repeating an id.
   */
  public static short[] rivalList = { 0, -1, -1, -1, -1 };
  /**
   * Car id offered by the car shop, or -1; the shop popup skips the car shop row while it is -1.
   */
  public static short carForSale = -1;
  public static int carSaleCounter = 0;
  public static String[] achievementNames = { "\u65b0\u79c0\u8f66\u624b", "\u66d9\u5149\u98de\u8f66\u624b",
    "\u5168\u7403\u7b2c\u4e00", "\u5927\u4f17\u60c5\u4eba", "\u7231\u795e\u4e18\u6bd4\u7279",
    "\u53cc\u8f66\u884c", "\u8f66\u754c\u4f2f\u4e50", "\u6536\u85cf\u5bb6", "\u827a\u672f\u7684\u8d77\u6b65",
    "\u4e2a\u6027\u8f66\u624b", "\u8272\u5f69\u8fbe\u4eba", "\u827a\u672f\u5bb6", "\u6b7b\u4ea1\u8f66\u624b",
    "\u6b7b\u4ea1\u8f66\u4fa0", "\u6b7b\u4ea1\u8f66\u9b42", "\u6b7b\u4ea1\u8f66\u795e", "\u8f66\u795e",
    "\u6b7b\u795e", "\u4e16\u6001\u708e\u51c9", "\u9709\u8fd0\u8fde\u8fde", "\u5e38\u80dc\u8f66\u9738",
    "\u65e0\u654c\u8f66\u738b", "\u72ec\u5b64\u6c42\u8d25", "\u767e\u4e07\u5bcc\u8c6a",
    "\u5343\u4e07\u5bcc\u8c6a" };
  /**
   * raceCount at the previous map entry; the event roll needs a higher raceCount, so revisiting
   * the map without racing never rolls again.
   */
  private int lastRaceCount = 0;
  /**
   * Title menu position 0 to 5, also used directly as the menu panel's sprite action.
   */
  private byte menuIndex;
  private boolean menuShown;
  private String helpText;
  private String aboutText;
  private String[] wrappedLines;
  /**
   * Pixel offset of the help text, changed in steps of 4 by handleScrollKey.
   */
  private int scrollOffset;
  /**
   * Lines that fit in the 200-pixel help area; computed in paint and read by handleScrollKey.
   */
  private int visibleLines;
  private int visibleHeight;
  private boolean inSubMenu;
  /**
   * Map sub-menu row. During training it runs 5 to 8, otherwise 0 to 4; it is also the carSprite
   * action, so the highlighted art follows it.
   */
  private byte subMenuCursor;
  private int bgOffsetX;
  /**
   * x and y offsets from the screen centre for the eight map slots, two entries per slot; slot 3
   * reads entries 6 and 7 and is drawn at (171, 56).
   */
  private int[] slotPositions;
  /**
   * stageToSlot and slotToStage are inverse permutations: stage 1 sits in slot 5, and
   * slotToStage[5] is 1.
   */
  private byte[] stageToSlot;
  private byte[] slotToStage;
  /**
   * Slot 3 holds stage 0.
   */
  private byte selectedSlot;
  public static int sentenceIndex = 0;
  private String[] menuItems;
  /**
   * Shop popup over the map; shopCursor 0 is the item shop, 1 the car shop and 2 the mall.
   */
  private boolean shopOpen;
  private byte shopCursor;
  /**
   * Paging state of the current dialog: two wrapped lines per page, dialogPageCount pages;
   * loadSentence resets dialogPage and playSentence advances it.
   */
  private static byte dialogPage = 0;
  private static String[] dialogLines;
  private static int dialogPageCount = 0;
  private static int dialogY = 0;
  private static int portraitX = 0;
  private String[] colorNames;
  /**
   * Row is the car type and column the colour; carIdGrid holds car ids and carColorGrid the
   * matching sprite ids, so type 1 in colour 2 is car 7 with sprite 39.
   */
  private byte[][] carIdGrid;
  private short[][] carColorGrid;
  /**
   * Selected paint colour, 0 to 4, clamped rather than wrapped by keys 1 and 3.
   */
  private short paintCursor;
  /**
   * Slot in ownedCars shown by the paint screen; also used as the car type row for stats and
   * repainting.
   */
  private byte selectedCarIndex;
  private boolean paintMode;
  /**
   * Per racer slot: [0] sprite id, [1] power (0 for the player); filled by randomizeJoinCars.
   */
  public static short[][] joinCars = new short[6][2];
  private String[] carNames;
  /**
   * Set to true by the paint and pre-race key handlers once more than one car is owned; it shows
   * the car switch arrows.
   */
  private boolean hasMultipleCars;
  /**
   * Item shop grid position 0 to 12, five per row; 0 to 7 are items from shopItemIds and 8 to 12
   * are the five paint colours.
   */
  private byte itemCursor;
  /**
   * Position in the two owned-item slots while inSlotRow is true.
   */
  private byte slotCursor;
  private boolean inSlotRow;
  private String itemName;
  private int itemPrice;
  private String itemDesc;
  private short[] shopItemIds;
  /**
   * Mail auto-scroll timing: scrollEndTime marks when the body reached the bottom, and
   * scrollRestart stays true until that moment is recorded.
   */
  private boolean scrollRestart;
  private long scrollEndTime;
  private long scrollNow;
  /**
   * mailCursor is the highlighted row among five visible rows and mailTop the index of the first
   * visible mail, so the selected mail is mailList[mailCursor + mailTop].
   */
  private byte mailCursor;
  private String mailText;
  private String[] mailLines;
  private long mailOpenTime;
  private long mailNow;
  /**
   * Clip rectangle of the mail body: x, y, width, height.
   */
  private short[] mailClip;
  private int mailScroll;
  private byte mailTop;
  /**
   * True while the album's unlock question is open, so key 4 or 5 answers it with a payment.
   */
  private boolean unlockPrompt;
  /**
   * Candidate page while moving; albumPage takes it only when that page has an unlocked picture.
   */
  private int nextAlbumPage;
  private byte albumPage;
  /**
   * Six fields split on '|' and drawn one per row by drawAlbum for the current page.
   */
  private String[] girlProfiles;
  /**
   * Which of the page's two pictures is shown: 0 for entry 2p, 1 for 2p+1.
   */
  private byte albumPicture;
  /**
   * Achievement grid position 0 to 24, five per row.
   */
  private byte achievementCursor;
  private String achievementName;
  private int achievementValue;
  private String achievementDesc;
  private String[] achievementLines;
  /**
   * Highlight state of the pre-race panel and its sprite action. Normal stages use 0 (race), 1
   * (leave) and 6 (change car); the event stage uses 2 (race), 3 (casino), 4 (leave) and 5 (change
   * car).
   */
  private byte preRaceCursor;
  private byte preRaceCarIndex;
  private String[] menuOptions;
  /**
   * Racer row 0 to 5 in the casino.
   */
  private byte betCursor;
  public static String[] joinCarNames = { "", "", "", "", "", "" };
  /**
   * Three names per racer slot: slot i draws its name with TextUtil.random(3i, 3i+3).
   */
  private String[] racerNames;
  private boolean inBetMode;
  private byte stakeIndex;
  /**
   * Racer slot taken by the player in the next race, rolled by randomizeJoinCars.
   */
  public static int playerSlot = 0;
  /**
   * randomizeJoinCars reads entry 2i for racer i and passes it, together with that value plus one,
   * to TextUtil.random to roll the racer's odds.
   */
  private int[] oddsRanges;
  /**
   * Odds per racer; drawCasino shows racers 0 to 2 as 1:n and racers 3 to 5 as n:1, and a bet
   * records them the same way in betInfo.
   */
  private int[] odds;
  /**
   * Form icon per racer, 0 to 2, used as the casino form sprite's action.
   */
  private int[] joinCarForm;
  private boolean showStakes;
  /**
   * Set when a bet is made; while set, entering pre-race does not re-roll racers and odds.
   */
  public static boolean betPlaced = false;
  public static int betPayout = 0;
  /**
   * [0]:[1] is the odds ratio, [2] the stake and [3] the racer number counted from 1.
   */
  public static int[] betInfo = { 1, 1, 0, 0 };
  /**
   * One row of four stakes per stage, indexed by SaveData.currentStage. Row 7 is rewritten each time
   * a stage-7 race is set up.
   */
  private int[][] stakeTable;
  /**
   * Prizes for places 1 to 3 per stage, indexed by SaveData.currentStage; stage 7 rolls its prizes
   * instead of reading its row.
   */
  private int[][] prizeTable;
  public static int betWinnings = 0;
  /**
   * Current race prizes for places 1 to 3, set during pre-race setup.
   */
  public static int[] prizes = { 0, 0, 0 };
  public static String betCarName = null;
  /**
   * Racer the bet was placed on, by name and slot.
   */
  public static int betCarIndex = 0;
  /**
   * Pause menu row 0 to 4, also the panel's sprite action.
   */
  private byte pauseCursor;
  /**
   * Pixel width for wrapping dialog text; two wrapped lines fill one dialog page.
   */
  private static int dialogWrapWidth = 290;
  /**
   * Item description auto-scroll: the timer counts handleKey calls and the offset is in pixels.
   */
  private int itemScrollTimer;
  private String itemScrollText;
  private int itemScrollOffset;
  /**
   * Prompt wrapped by setPromptText; promptVisibleLines is how many lines fit, and drawPrompt
   * draws that many from the top.
   */
  private static String[] promptLines = null;
  private static int promptVisibleLines = 0;
  private static int promptTop = 0;
  /**
   * One colour per border row, so the prompt border is as many pixels thick as this array has
   * entries.
   */
  private static final int[] PROMPT_BORDER_COLORS = { 12949, 279717, 24006 };

  /**
   * Fills the per-instance tables; the static progress fields keep their values, so building
   * another screen does not reset progress.
   */
  public GameScreen(GameCanvas canvas)
  {
    this.menuIndex = 0;
    this.menuShown = false;
    // '|' marks forced line breaks; wrapText splits on it and wraps each part to 200 pixels when
    // the help screen opens.
    this.helpText = "\u6e38\u620f\u57fa\u672c\u64cd\u4f5c:|\u8d5b\u8f66\u884c\u9a76\u662f\u81ea\u52a8\u7684\uff0c\u65e0\u9700\u64cd\u4f5c\u3002|\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2:\u4f7f\u7528\u661f\u80fd\u52a0\u901f|\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8:\u5239\u8f66\u51cf\u901f|\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4:\u8d5b\u8f66\u5de6\u8f6c|\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6:\u8d5b\u8f66\u53f3\u8f6c|\u786e\u5b9a\u952e/\u6570\u5b57\u952e5:\u4f7f\u7528\u9053\u5177\u683c\u4e2d\u6700\u5de6\u683c\u7684\u9053\u5177|\u6c2e\u6c14\u7cfb\u7edf:|\u6e38\u620f\u4e2d\u6240\u6709\u7684\u8f66\u8f86\u90fd\u53ef\u4ee5\u5229\u7528\u7684\u6c2e\u6c14\u52a0\u901f\u3002|\u6e38\u620f\u4e0b\u65b9\u7684\u6c2e\u6c14\u69fd\u4f1a\u663e\u793a\u5f53\u524d\u50a8\u5b58\u7684\u6c2e\u6c14\uff0c\u6c2e\u6c14\u69fd\u5206\u4e3a\u56db\u683c\uff0c\u81f3\u5c11\u6ee1\u8db3\u4e00\u683c\u6c2e\u6c14\u69fd\u7684\u65f6\u5019\u624d\u80fd\u5f00\u542f\u6c2e\u6c14\u52a0\u901f\uff0c\u8d5b\u8f66\u52a0\u901f\u7684\u65f6\u5019\uff0c\u6c2e\u6c14\u69fd\u5185\u7684\u6c2e\u6c14\u4e5f\u4f1a\u5feb\u901f\u51cf\u5c11\uff0c\u5f53\u6c2e\u6c14\u69fd\u4e3a\u7a7a\u7684\u65f6\u5019\uff0c\u4f1a\u7ed3\u675f\u8d5b\u8f66\u52a0\u901f\u72b6\u6001\u3002|\u6c2e\u6c14\u7684\u7d2f\u79ef\u6709\u4ee5\u4e0b\u51e0\u4e2a\u9014\u5f84|1.\u968f\u7740\u65f6\u95f4\uff0c\u6c2e\u6c14\u69fd\u4f1a\u7f13\u6162\u7684\u6c47\u805a\u6c2e\u6c14\u3002|2.\u83b7\u53d6\u8d5b\u9053\u4e0a\u7684\u6c2e\u6c14\u74f6\u4f1a\u589e\u52a0\u6c2e\u6c14\u3002|3.\u83b7\u5f97\u6216\u8005\u4f7f\u7528\u6c2e\u6c14\u7f50\u53ef\u4ee5\u77ac\u95f4\u589e\u52a0\u4e00\u683c\u6c2e\u6c14\u3002|\u5730\u9762\u8bbe\u65bd\u4e0e\u969c\u788d|\u975e\u8d5b\u9053\u5730\u6bb5:\u8d5b\u8f66\u7ecf\u8fc7\u7684\u65f6\u5019\u4f1a\u4e00\u76f4\u51cf\u901f\uff0c\u76f4\u5230\u79bb\u5f00\u4e3a\u6b62\u3002|\u8df3\u677f\uff1a\u8d5b\u8f66\u88ab\u5f39\u8df3\u5230\u7a7a\u4e2d\uff0c\u53ef\u4ee5\u83b7\u5f97\u7a7a\u4e2d\u9053\u5177\u4ee5\u53ca\u8eb2\u907f\u8def\u9762\u969c\u788d\u3002|\u538b\u529b\u96f7:\u5728\u8def\u9762\u4e0a\uff0c\u78b0\u5230\u7684\u8d5b\u8f66\u4f1a\u88ab\u70b8\u98de\u3002|\u9053\u5177\u7684\u83b7\u5f97\u4e0e\u4f7f\u7528:|\u9014\u5f84\u8def\u4e0a\u7684\u79d1\u6280\u6676\u7247\u53ef\u4ee5\u968f\u673a\u83b7\u5f97\u9053\u5177\u3002|\u6d6e\u6e38\u5bfc\u5f39:\u53ef\u4ee5\u8ba9\u524d\u65b9\u6240\u6709\u7684\u8d5b\u8f66\u90fd\u51cf\u901f\u3002|\u536b\u661f\u4fe1\u53f7\u5f39:\u76f4\u63a5\u70b8\u98de\u7b2c\u4e00\u540d\u3002|\u673a\u67aa:\u8ba9\u524d\u65b9\u53ef\u89c1\u7684\u8d5b\u8f66\u624b\u7acb\u523b\u51cf\u901f\u3002|\u80fd\u91cf\u7f69:\u4fdd\u62a4\u81ea\u5df1\u4e0d\u53d7\u4efb\u4f55\u4e0d\u5229\u56e0\u7d20\u7684\u5f71\u54cd\u3002|\u6c2e\u6c14\u7f50:\u7acb\u523b\u83b7\u5f97\u4e00\u683c\u6c2e\u6c14\u3002|\u538b\u529b\u96f7:\u4e22\u5728\u8def\u9762\u4e0a\uff0c\u78b0\u5230\u7684\u8d5b\u8f66\u4f1a\u88ab\u70b8\u98de\u3002|\u6cb9\u6876:\u4e22\u5728\u8def\u9762\u4e0a\uff0c\u78b0\u5230\u7684\u8d5b\u8f66\u4f1a\u56e0\u4e3a\u8f66\u8f6e\u6253\u6ed1\u5f88\u96be\u63a7\u5236\u3002|\u6da1\u8f6e\u55b7\u5c04\u5668:\u8ba9\u8d5b\u8f66\u77ac\u95f4\u52a0\u901f\uff0c\u5e76\u7ef4\u6301\u4e00\u6bb5\u65f6\u95f4\u3002";

    this.aboutText = "\u6e38\u620f\u540d\u79f0\uff1a\u901f\u5ea6\u4e0e\u5f81\u670d|\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u53d1\u884c\u516c\u53f8|\u5ba2\u670d\u7535\u8bdd\uff1a\uff1a000-00000000|\u5ba2\u670d\u4fe1\u7bb1\uff1aservice@publisher.example";
    this.wrappedLines = null;
    this.scrollOffset = 0;
    this.visibleLines = 0;
    this.visibleHeight = 200;
    this.inSubMenu = false;
    this.subMenuCursor = 0;

    // Horizontal offset added to map drawing; paint sets it to 0 before drawing the map, and
    // leaving the map sets it to 40.
    this.bgOffsetX = 40;
    this.slotPositions = new int[] { -117, -54, -13, -72, 3, -81, 11, -64, 19, -46, 11, 18, 115, -54, 132, -64 };
    this.stageToSlot = new byte[] { 3, 5, 6, 0, 7, 4, 2, 1 };
    this.slotToStage = new byte[] { 3, 7, 6, 0, 5, 1, 2, 4 };
    this.selectedSlot = 3;

    this.menuItems = new String[] { "\u6211\u7684\u8f66\u5e93", "\u5546\u5e97", "\u90ae\u4ef6", "\u56fe\u9274", "\u5c65\u5386" };
    this.shopOpen = false;
    this.shopCursor = 0;
    this.colorNames = new String[] { "\u7ea2", "\u84dd", "\u9ec4", "\u9ed1", "\u767d" };
    this.carIdGrid = new byte[][] { { 0, 2, 3, 5, 4 },
      { 6, 8, 7, 9, 10 },
      { 11, 13, 12, 14, 15 },
      { 16, 18, 17, 19, 20 },
      { 21, 23, 22, 24, 25 },
      { 26, 28, 27, 29, 30 } };

    this.carColorGrid = new short[][] { { 0, 1, 2, 3, 4 },
      { 35, 37, 39, 36, 38 },
      { 27, 25, 29, 26, 28 },
      { 33, 32, 34, 31, 30 },
      { 18, 17, 15, 16, 19 },
      { 20, 22, 24, 21, 23 } };

    this.paintCursor = 0;
    this.selectedCarIndex = 0;
    this.paintMode = false;
    this.carNames = new String[] { "\u7c73\u5c3c\u9177\u6d3e", "\u6b27\u5e1d", "\u5e7b\u5f71\u6218\u795e",
      "\u98de\u9a70\u8d8a\u91ce", "\u84dd\u6ce2\u91ce\u725b", "\u5e03\u5e1d\u5a01\u9f99" };
    this.hasMultipleCars = false;
    this.itemCursor = 0;
    this.slotCursor = 0;
    this.inSlotRow = false;
    this.itemName = null;
    this.itemPrice = 0;
    this.itemDesc = null;
    // Item ids for shop positions 0 to 7; positions 8 to 12 are paints and have no entry.
    this.shopItemIds = new short[] { 24, 25, 26, 27, 28, 29, 30, 31 };
    this.scrollRestart = true;
    this.scrollEndTime = 0L;
    this.scrollNow = 0L;
    this.mailCursor = 0;
    this.mailText = null;
    this.mailLines = null;
    this.mailOpenTime = 0L;
    this.mailNow = 0L;
    // x 20, y 61, width 126, height 149.
    this.mailClip = new short[] { 20, 61, 126, 149 };
    this.mailScroll = 0;
    this.mailTop = 0;
    this.unlockPrompt = false;
    this.nextAlbumPage = 0;
    this.albumPage = 0;
    this.girlProfiles = new String[] { "\u5e74\u9f84:18|\u8eab\u9ad8:1.65M|\u4f53\u91cd:44KG|\u4e09\u56f4:87 50 91|\u6027\u683c:\u53ef\u7231\u3001|\u6e29\u987a\u3001\u67d4\u5f31",
      "\u5e74\u9f84:14|\u8eab\u9ad8:1.48M|\u4f53\u91cd:38KG|\u4e09\u56f4:75 46 72|\u6027\u683c:\u8c03\u76ae\u3001|\u5a07\u5c0f\u3001\u4e3b\u52a8",
      "\u5e74\u9f84:23|\u8eab\u9ad8:1.68M|\u4f53\u91cd:50KG|\u4e09\u56f4:90 55 93|\u6027\u683c:\u9ad8\u50b2\u3001|\u5f3a\u52bf\u3001\u4efb\u6027",
      "\u5e74\u9f84:20|\u8eab\u9ad8:1.63M|\u4f53\u91cd:42KG|\u4e09\u56f4:86 51 89|\u6027\u683c:\u6c89\u9ed8\u3001|\u8ba4\u771f\u3001\u575a\u6bc5",
      "\u5e74\u9f84:26|\u8eab\u9ad8:1.72M|\u4f53\u91cd:47KG|\u4e09\u56f4:89 52 93|\u6027\u683c:\u70ed\u60c5\u3001|\u5954\u653e\u3001\u8ff7\u7cca" };
    this.albumPicture = 0;
    this.achievementCursor = 0;
    this.achievementName = null;
    this.achievementValue = 0;
    this.achievementDesc = null;
    this.achievementLines = null;
    this.preRaceCursor = 0;
    this.preRaceCarIndex = 0;
    this.menuOptions = new String[] { "\u8d5b\u573a", "\u8d4c\u573a", "\u79bb\u5f00", "  \u6362\u8f66" };
    this.betCursor = 0;
    this.racerNames = new String[] { "\u8212\u9aa1\u8d6b", "\u85e4\u539f\u8131\u6c34", "\u9ed1\u5d0e", "\u666e\u7f57\u7f51\u65af",
      "\u9ad8\u6865\u51c9\u7c89", "\u6674\u5b50", "\u585e\u7eb3\u5fb7", "\u4e2d\u91cc\u6bc5",
      "\u5965\u5df4\u9a6c", "\u5c3c\u5c14\u677e", "\u5c0f\u67cf\u9b41", "\u6f29\u6da1\u540d\u4eba",
      "\u4f2f\u683c", "\u4e8c\u5bab\u5927\u6210", "\u51e4\u59d0", "\u8fbe\u8499", "\u5ddd\u4e95\u4e00\u90ce",
      "\u521a\u521a" };
    this.inBetMode = false;
    this.stakeIndex = 0;
    this.oddsRanges = new int[] { 3, 10, 2, 3, 1, 2, 1, 2, 2, 3, 4, 5 };
    this.odds = new int[] { 0, 0, 0, 0, 0, 0 };
    this.joinCarForm = new int[] { 0, 0, 0, 0, 0, 0 };
    this.showStakes = false;
    this.stakeTable = new int[][] { { 2000, 5000, 10000, 20000 }, { 5000, 8000, 15000, 40000 }, { 10000, 20000, 50000, 80000 },
      { 20000, 40000, 60000, 100000 }, { 30000, 60000, 100000, 140000 }, { 40000, 90000, 130000, 160000 },
      { 100000, 120000, 150000, 200000 }, { 0, 0, 0, 0 } };
    this.prizeTable = new int[][] { { 50000, 20000, 10000 }, { 100000, 60000, 30000 }, { 200000, 140000, 80000 },
      { 280000, 160000, 120000 }, { 350000, 220000, 160000 }, { 450000, 250000, 180000 }, { 500000, 320000, 240000 },
      { 0, 0, 0 } };
    this.pauseCursor = 0;
    this.itemScrollTimer = 0;
    this.itemScrollText = null;
    this.itemScrollOffset = 0;
    this.canvas = canvas;
  }

  /**
   * Order matters: the old screen is left before screenState changes, so releaseSprites runs while
   * the old screen's sprites are still in their slots, and previousState gets the screen being
   * left. From the map (4) to help (1) and back, previousState ends as 1 and screenState as 4.
   */
  public final void setScreenState(byte newState)
  {
    initScreen(screenState, false);
    previousState = screenState;
    screenState = newState;
    initScreen(screenState, true);
  }

  /**
   * Builds or tears down one screen. Every leave branch calls releaseSprites, which frees all
   * shared slots whichever screen filled them, so each enter branch starts from empty slots.
   */
  private void initScreen(int state, boolean enter)
  {
    switch (state) {
    case 0:
      if (enter) {
        // Title art; the panel's action follows menuIndex so the highlighted entry survives a
        // return to the title.
        backgroundSprite = new Sprite(resources, 68);
        backgroundSprite.setAction(1);

        panelSprite = new Sprite(resources, 34);
        panelSprite.setAction(this.menuIndex);
      } else {
        releaseSprites();
      }
      break;
    case 1:
      if (enter) {
        backgroundSprite = new Sprite(resources, 30);
        backgroundSprite.setAction(0);

        // Help text is wrapped once on entry; scrollOffset is kept between visits and reset only
        // when help is left with key 6.
        this.wrappedLines = TextUtil.wrapText(this.helpText, '|', 200);
      } else {
        releaseSprites();
      }
      break;
    case 2:
      if (enter) {
        backgroundSprite = new Sprite(resources, 31);
        backgroundSprite.setAction(0);

        panelSprite = new Sprite(resources, 31);
        // Action 2 shows music on and 1 off; the settings keys change the action together with
        // musicOn.
        if (musicOn) {
          panelSprite.setAction(2);
        } else {
          panelSprite.setAction(1);
        }
      } else {
        releaseSprites();
      }
      break;
    case 3:
      if (enter) {
        backgroundSprite = new Sprite(resources, 41);
        backgroundSprite.setAction(0);

        // About text is wrapped to 200 pixels like the help text but painted without scrolling.
        this.wrappedLines = TextUtil.wrapText(this.aboutText, '|', 200);
      } else {
        releaseSprites();
      }
      break;
    case 4:
      if (enter) {
        // The achievement checks run each time the map is entered. Each is gated by its flag so it
        // fires once. Every grant adds its line through appendPrompt, so several grants appear in
        // one prompt, one line each.
        if (stageRanks[3] == 1 && stageRanks[4] == 1 && stageRanks[5] == 1 && achievementFlags[1] != 1) {
          // Grant for rank 1 on stages 3, 4 and 5; points, flag, badge and prompt line follow the
          // same pattern as every grant below.
          achievementPoints += 5;
          achievementFlags[1] = 1;
          newAchievements.addElement(new Short((short) 1));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[1]).toString());
        }

        // Counts the second picture of each album page (entries 1, 3, 5, 7 and 9); with entries 1,
        // 3 and 5 set the count is 3, which grants achievement 3 but not 4.
        int unlockedCount = 0;
        for (int i = 1; i < 10; i += 2) {
          if (albumFlags[i] == 1) {
            unlockedCount++;
          }
        }
        if (unlockedCount >= 3) {
          if (achievementFlags[3] != 1) {
            achievementPoints += 20;
            achievementFlags[3] = 1;
            newAchievements.addElement(new Short((short) 3));
            promptShown = true;
            appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[3]).toString());
          }
        }
        if (unlockedCount == 5 && achievementFlags[4] != 1) {
          achievementPoints += 52;
          achievementFlags[4] = 1;
          newAchievements.addElement(new Short((short) 4));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[4]).toString());
        }

        // Painting tiers are separate checks, so a record that reaches 100 paints before a map
        // visit gets all four grants on one entry.
        if (paintCount > 0 && achievementFlags[8] != 1) {
          achievementPoints += 2;
          achievementFlags[8] = 1;
          newAchievements.addElement(new Short((short) 8));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[8]).toString());
        }
        if (paintCount >= 10 && achievementFlags[9] != 1) {
          achievementPoints += 5;
          achievementFlags[9] = 1;
          newAchievements.addElement(new Short((short) 9));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[9]).toString());
        }
        if (paintCount >= 50 && achievementFlags[10] != 1) {
          achievementPoints += 15;
          achievementFlags[10] = 1;
          newAchievements.addElement(new Short((short) 10));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[10]).toString());
        }
        if (paintCount >= 100 && achievementFlags[11] != 1) {
          achievementPoints += 30;
          achievementFlags[11] = 1;
          newAchievements.addElement(new Short((short) 11));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[11]).toString());
        }

        // Owning a car in slots 1, 3 and 5 each grants its own achievement.
        if (ownedCars[1] != -1 && achievementFlags[5] != 1) {
          achievementPoints += 8;
          achievementFlags[5] = 1;
          newAchievements.addElement(new Short((short) 5));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[5]).toString());
        }
        if (ownedCars[3] != -1 && achievementFlags[6] != 1) {
          achievementPoints += 18;
          achievementFlags[6] = 1;
          newAchievements.addElement(new Short((short) 6));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[6]).toString());
        }
        if (ownedCars[5] != -1 && achievementFlags[7] != 1) {
          achievementPoints += 40;
          achievementFlags[7] = 1;
          newAchievements.addElement(new Short((short) 7));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[7]).toString());
        }

        // Money thresholds of one and ten million; both grants can fire on the same entry.
        if (money >= 1000000 && achievementFlags[23] != 1) {
          achievementPoints += 10;
          achievementFlags[23] = 1;
          newAchievements.addElement(new Short((short) 23));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[23]).toString());
        }
        if (money >= 10000000 && achievementFlags[24] != 1) {
          achievementPoints += 30;
          achievementFlags[24] = 1;
          newAchievements.addElement(new Short((short) 24));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[24]).toString());
        }

        // occasionally start a special event race on a random unlocked stage
        if (achievementFlags[0] == 1 && raceCount > this.lastRaceCount && TextUtil.random(1, 100) < 25
            && !SaveData.addMail(8)) {
          // Reached only after achievement 0, with at least one race since the last map visit, a
          // random roll below 25 and SaveData.addMail(8) returning false; the stage is drawn from
          // 0 to unlockedStage.
          eventStartRace = raceCount;
          int stage = TextUtil.random(0, unlockedStage);
          this.subMenuCursor = this.stageToSlot[stage];
          eventStageIndex = (byte) stage;
        }
        // Updated on every entry, so only races run since the previous visit can start an event.
        this.lastRaceCount = raceCount;

        // An event lasts three races: after more than three races since eventStartRace it ends,
        // and mail 9 is removed from mailIds by shifting later entries left and zeroing the last,
        // so {1, 9, 4, 0, ...} becomes {1, 4, 0, ...}. The badge key is 8 because newMails stores
        // mail ids minus one.
        if (raceCount - eventStartRace > 3) {
          eventStageIndex = -1;
          for (int i = 0; i < mailIds.length && mailIds[i] != 0; i++) {
            if (mailIds[i] == 9) {
              for (int k = i; k < mailIds.length - 1; k++) {
                mailIds[k] = mailIds[k + 1];
              }
              mailIds[mailIds.length - 1] = 0;
              newMails.removeElement(new Short((short) 8));
            }
          }
        }

        // Rank 1 on all eight stages grants achievement 2, unlocks album entry 8, and plays story
        // dialog (3, 11) once when rival 4 is not in rivalList.
        if (stageRanks[0] == 1 && stageRanks[1] == 1 && stageRanks[2] == 1 && stageRanks[3] == 1 && stageRanks[4] == 1
            && stageRanks[5] == 1 && stageRanks[6] == 1 && stageRanks[7] == 1 && achievementFlags[2] != 1) {
          achievementPoints += 10;
          achievementFlags[2] = 1;
          newAchievements.addElement(new Short((short) 2));

          boolean hasRival = false;
          for (int k = 0; k < rivalList.length; k++) {
            if (rivalList[k] == 4) {
              hasRival = true;
            }
          }
          if (!hasRival && storyFlags[11] == -1) {
            sentenceIndex = 0;
            dialogActive = true;
            storyFlags[11] = 1;
            loadSentence(3, 11, 0);
          }
          if (albumFlags[8] != 1) {
            albumFlags[8] = 1;
            newAlbumItems.addElement(new Short((short) 8));
          }
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[2]).toString());
        }

        // Race count tiers 10, 30, 50, 100, 200 and 500, each checked on its own.
        if (raceCount >= 10 && achievementFlags[12] != 1) {
          achievementPoints += 3;
          achievementFlags[12] = 1;
          newAchievements.addElement(new Short((short) 12));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[12]).toString());
        }
        if (raceCount >= 30 && achievementFlags[13] != 1) {
          achievementPoints += 5;
          achievementFlags[13] = 1;
          newAchievements.addElement(new Short((short) 13));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[13]).toString());
        }
        if (raceCount >= 50 && achievementFlags[14] != 1) {
          achievementPoints += 10;
          achievementFlags[14] = 1;
          newAchievements.addElement(new Short((short) 14));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[14]).toString());
        }
        if (raceCount >= 100 && achievementFlags[15] != 1) {
          achievementPoints += 30;
          achievementFlags[15] = 1;
          newAchievements.addElement(new Short((short) 15));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[15]).toString());
        }
        if (raceCount >= 200 && achievementFlags[16] != 1) {
          achievementPoints += 50;
          achievementFlags[16] = 1;
          newAchievements.addElement(new Short((short) 16));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[16]).toString());
        }
        if (raceCount >= 500 && achievementFlags[17] != 1) {
          achievementPoints += 100;
          achievementFlags[17] = 1;
          newAchievements.addElement(new Short((short) 17));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[17]).toString());
        }

        // Needs both counters above 50.
        if (top3Count > 50 && podiumCount > 50 && achievementFlags[18] != 1) {
          achievementPoints += 20;
          achievementFlags[18] = 1;
          newAchievements.addElement(new Short((short) 18));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[18]).toString());
        }
        // Integer percentage of top-three finishes, checked only once achievement 12 (ten races)
        // is held: 3 of 10 gives 30, below 40, so achievement 19 is granted and subtracts 5
        // points; 4 of 10 gives exactly 40 and does not.
        if (achievementFlags[12] == 1 && top3Count * 100 / raceCount < 40 && achievementFlags[19] != 1) {
          achievementPoints += -5;
          achievementFlags[19] = 1;
          newAchievements.addElement(new Short((short) 19));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[19]).toString());
        }
        // The 75, 90 and 100 percent tiers grant separately; 100 needs every counted race in the
        // top three.
        if (achievementFlags[12] == 1 && top3Count * 100 / raceCount >= 75 && achievementFlags[20] != 1) {
          achievementPoints += 15;
          achievementFlags[20] = 1;
          newAchievements.addElement(new Short((short) 20));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[20]).toString());
        }
        if (achievementFlags[12] == 1 && top3Count * 100 / raceCount >= 90 && achievementFlags[21] != 1) {
          achievementPoints += 60;
          achievementFlags[21] = 1;
          newAchievements.addElement(new Short((short) 21));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[21]).toString());
        }
        if (achievementFlags[12] == 1 && top3Count * 100 / raceCount >= 100 && achievementFlags[22] != 1) {
          achievementPoints += 200;
          achievementFlags[22] = 1;
          newAchievements.addElement(new Short((short) 22));
          promptShown = true;
          appendPrompt(new StringBuffer().append("\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a").append(achievementNames[22]).toString());
        }
        // checkMailTriggers queues mails from the updated counters. The record is saved after all
        // grants so they are kept.
        checkMailTriggers();
        SaveData.save();

        // Map art. carSprite's action follows subMenuCursor and markerSprite's the stage in the
        // selected slot, so both match the cursor positions kept from the last visit.
        backgroundSprite = new Sprite(resources, 0);
        backgroundSprite.setAction(0);

        panelSprite = new Sprite(resources, 5);
        panelSprite.setAction(0);

        cursorSprite = new Sprite(resources, 2);
        cursorSprite.setAction(0);

        iconSprite = new Sprite(resources, 3);
        iconSprite.setAction(0);

        selectionSprite = new Sprite(resources, 4);
        selectionSprite.setAction(0);

        detailSprite = new Sprite(resources, 6);
        detailSprite.setAction(0);

        carSprite = new Sprite(resources, 9);
        carSprite.setAction(this.subMenuCursor);

        highlightSprite = new Sprite(resources, 63);
        highlightSprite.setAction(0);

        shopCursorSprite = new Sprite(resources, 19);
        shopCursorSprite.setAction(1);

        // New effects on each entry; releaseSprites releases them but leaves the fields set.
        this.backEffect = new Effect();
        this.middleEffect = new Effect();
        this.frontEffect = new Effect();

        markerSprite = new Sprite(resources, 39);
        markerSprite.setAction(this.slotToStage[this.selectedSlot]);

        // Album entry 8 is also unlocked here when rival 4 is present and achievement 2 is held.
        for (int i = 0; i < rivalList.length; i++) {
          if (rivalList[i] == 4 && achievementFlags[2] == 1 && albumFlags[8] != 1) {
            albumFlags[8] = 1;
            newAlbumItems.addElement(new Short((short) 8));
          }
        }

        // Story dialog (3, 9) plays once after album entry 8 is open, unless dialog (3, 11)
        // already played.
        if (storyFlags[11] == -1 && storyFlags[9] == -1 && albumFlags[8] == 1) {
          sentenceIndex = 0;
          dialogActive = true;
          storyFlags[9] = 1;
          loadSentence(3, 9, 0);
        }
      } else {
        releaseSprites();
      }
      break;
    case 5:
      if (enter) {
        backgroundSprite = new Sprite(resources, 8);
        backgroundSprite.setAction(0);

        panelSprite = new Sprite(resources, 10);
        panelSprite.setAction(0);

        cursorSprite = new Sprite(resources, 11);
        cursorSprite.setAction(0);

        iconSprite = new Sprite(resources, 12);
        iconSprite.setAction(0);

        selectionSprite = new Sprite(resources, 12);
        selectionSprite.setAction(1);

        // Recovers the car id from currentCarSprite by searching carColorGrid, then takes its type
        // with carTypeOf; carId stays 0 when no entry matches.
        short carId = 0;
        for (int i = 0; i < this.carColorGrid.length; i++) {
          for (int j = 0; j < this.carColorGrid[i].length; j++) {
            if (this.carColorGrid[i][j] == currentCarSprite) {
              carId = this.carIdGrid[i][j];
            }
          }
        }
        detailSprite = new Sprite(resources, 13);
        detailSprite.setAction(carTypeOf(carId));

        // If the owned car of that type differs, for example after a repaint, the owned one wins
        // and currentCarSprite follows it: sprite 39 gives car 7 of type 1, and with ownedCars[1]
        // equal to 9 the car becomes 9 and the sprite 36.
        if (carId != ownedCars[carTypeOf(carId)]) {
          carId = ownedCars[carTypeOf(carId)];
          for (int i = 0; i < this.carIdGrid.length; i++) {
            for (int j = 0; j < this.carIdGrid[i].length; j++) {
              if (this.carIdGrid[i][j] == carId) {
                currentCarSprite = this.carColorGrid[i][j];
              }
            }
          }
        }

        // Car ids double as sprite ids in resources; the carColorGrid values are used with
        // SaveData.sceneResources instead.
        carSprite = new Sprite(resources, carId);
        carSprite.setAction(carTypeOf(carId));

        highlightSprite = new Sprite(resources, 16);
        highlightSprite.setAction(0);

        this.energyLineImage = TextUtil.loadImage("energyline", GameCanvas.resourceLoader);

        // selectedCarIndex becomes the slot that holds the shown car, so keys 1 and 3 cycle from
        // it.
        for (int i = 0; i < ownedCars.length; i++) {
          if (ownedCars[i] == carId) {
            this.selectedCarIndex = (byte) i;
          }
        }
      } else {
        releaseSprites();
      }
      break;
    case 6:
      if (enter) {
        backgroundSprite = new Sprite(resources, 15);
        backgroundSprite.setAction(0);

        panelSprite = new Sprite(resources, 17);
        panelSprite.setAction(0);

        cursorSprite = new Sprite(resources, 16);
        cursorSprite.setAction(0);

        iconSprite = new Sprite(resources, pictureSpriteIds[0]);
        iconSprite.setAction(0);

        // Owned items are drawn from SaveData.sceneResources using the item id as sprite id.
        if (ownedItems[0] != -1) {
          selectionSprite = new Sprite(SaveData.sceneResources, ownedItems[0]);
          selectionSprite.setAction(0);
        }
        if (ownedItems[1] != -1) {
          detailSprite = new Sprite(SaveData.sceneResources, ownedItems[1]);
          detailSprite.setAction(1);
        }
        // Fills name, price and description for the item under the cursor before the first paint.
        loadItemInfo();
      } else {
        releaseSprites();
      }
      break;
    case 7:
      if (enter) {
        backgroundSprite = new Sprite(resources, 8);
        backgroundSprite.setAction(0);

        panelSprite = new Sprite(resources, 43);
        panelSprite.setAction(0);

        // handleMapKey skips shopCursor 1 while carForSale is -1, so this screen is opened only
        // with a car on offer.
        detailSprite = new Sprite(resources, 13);
        detailSprite.setAction(carTypeOf(carForSale));

        carSprite = new Sprite(resources, carForSale);
        carSprite.setAction(carTypeOf(carForSale));

        this.energyLineImage = TextUtil.loadImage("energyline", GameCanvas.resourceLoader);
        // selectedCarIndex follows the offered car's type, so the stat bars match it.
        this.selectedCarIndex = (byte) carTypeOf(carForSale);
        // Marks the offer as seen, which hides its badges in the map sub-menu and the shop popup.
        carShopVisited = true;
      } else {
        releaseSprites();
      }
      break;
    case 8:
      if (enter) {
        backgroundSprite = new Sprite(resources, 18);
        backgroundSprite.setAction(0);

        panelSprite = new Sprite(resources, 19);
        panelSprite.setAction(0);

        iconSprite = new Sprite(resources, 19);
        iconSprite.setAction(4);

        selectionSprite = new Sprite(resources, 19);
        selectionSprite.setAction(3);

        // mailCount is the index of the first 0 in mailIds, the number of mails received.
        int mailCount = 0;
        for (int i = 0; i < mailIds.length; i++) {
          if (mailIds[i] == 0) {
            mailCount = i;
            break;
          }
        }
        // newest mail first
        for (int i = 0; i < this.mailList.length; i++) {
          // Newest mail first: with mailIds {1, 4, 7, 0, ...}, mailCount is 3 and mailList becomes
          // {7, 4, 1, 0, ...}.
          if (mailCount - 1 - i >= 0) {
            this.mailList[i] = mailIds[mailCount - 1 - i];
          } else {
            this.mailList[i] = 0;
          }
        }

        // Mail texts live in text table 0 at record mail id minus one; field 2 is the body and
        // drawMail reads field 1 as the title.
        this.mailText = resources.texts.getRecord(0, this.mailList[this.mailCursor] - 1).getString(2);
        if (this.mailList[this.mailCursor] == 9) {
          this.mailText = TextUtil.replace(this.mailText, "%", this.countryNames[eventStageIndex]);
        }
        // Wrapped to 124 pixels to fit the 126-pixel body clip.
        this.mailLines = TextUtil.wrapText(this.mailText, '|', 124);
        // Start of the 4000 ms pause before a long mail begins to auto-scroll.
        this.mailOpenTime = System.currentTimeMillis();
        updateMailIcon();
      } else {
        releaseSprites();
      }
      break;
    case 9:
      if (enter) {
        backgroundSprite = new Sprite(resources, 7);
        // The background's action is the page, so the art matches the albumPage kept from the last
        // visit.
        backgroundSprite.setAction(this.albumPage);

        panelSprite = new Sprite(resources, 20);
        panelSprite.setAction(0);

        cursorSprite = new Sprite(resources, 26);
        cursorSprite.setAction(0);
      } else {
        releaseSprites();
      }
      break;
    case 10:
      if (enter) {
        backgroundSprite = new Sprite(resources, 32);
        backgroundSprite.setAction(this.albumPage);

        // Shows the page's first picture when unlocked, otherwise the second; handleAlbumKey opens
        // this screen only when at least one of the two is unlocked.
        if (albumFlags[this.albumPage << 1] == 1) {
          panelSprite = new Sprite(resources, pictureSpriteIds[this.albumPage << 1]);
          this.albumPicture = 0;
        } else {
          panelSprite = new Sprite(resources, pictureSpriteIds[(this.albumPage << 1) + 1]);
          this.albumPicture = 1;
        }
        panelSprite.setAction(0);

        cursorSprite = new Sprite(resources, 33);
        cursorSprite.setAction(0);

        iconSprite = new Sprite(resources, 12);
        iconSprite.setAction(0);

        selectionSprite = new Sprite(resources, 12);
        selectionSprite.setAction(1);
      } else {
        releaseSprites();
      }
      break;
    case 11:
      if (enter) {
        backgroundSprite = new Sprite(resources, 21);
        backgroundSprite.setAction(0);

        panelSprite = new Sprite(resources, 22);
        panelSprite.setAction(0);

        cursorSprite = new Sprite(resources, 16);
        cursorSprite.setAction(0);

        loadHistory();
      } else {
        releaseSprites();
      }
      break;
    case 12:
      if (enter) {
        backgroundSprite = new Sprite(resources, 23);
        backgroundSprite.setAction(0);

        panelSprite = new Sprite(resources, 24);
        // On the event stage the panel starts on 2, the event layout's race row; otherwise on 0.
        if (eventStageIndex != -1 && this.selectedSlot == this.stageToSlot[eventStageIndex]) {
          this.preRaceCursor = 2;
        } else {
          this.preRaceCursor = 0;
        }
        panelSprite.setAction(this.preRaceCursor);

        carSprite = new Sprite(resources, 19);
        carSprite.setAction(4);

        highlightSprite = new Sprite(resources, 19);
        highlightSprite.setAction(3);

        markerSprite = new Sprite(resources, 65);
        markerSprite.setAction(3);

        this.backEffect = new Effect();
        this.middleEffect = new Effect();

        iconSprite = new Sprite(resources, 40);
        iconSprite.setAction(0);

        // Player car from SaveData.sceneResources by sprite id; the car switch keys load it again
        // with the same action 9.
        selectionSprite = new Sprite(SaveData.sceneResources, currentCarSprite);
        selectionSprite.setAction(9);

        // preRaceCarIndex is the ownedCars slot of the current car, found by turning the sprite id
        // back into a car id.
        for (int i = 0; i < ownedCars.length; i++) {
          if (ownedCars[i] == carForSprite(currentCarSprite)) {
            this.preRaceCarIndex = (byte) i;
          }
        }

        // Stage backgrounds named by stage number, such as bgF_3 and bgC_3 for stage 3; they are
        // stored on SaveData and releaseSprites does not touch them.
        SaveData.farBackground = TextUtil.loadImage(new StringBuffer().append("bgF_").append(SaveData.currentStage).toString(), GameCanvas.resourceLoader);
        SaveData.closeBackground = TextUtil.loadImage(new StringBuffer().append("bgC_").append(SaveData.currentStage).toString(), GameCanvas.resourceLoader);

        // Setup runs only when arriving from the map with no bet placed, so returning from the
        // casino (previousState 13) keeps the racers and odds the bet was made on.
        if (previousState == 4 && !betPlaced) {
          // Stage 7 rolls its prizes: a roll of 60 gives 600000, 450000 and 300000, and stakes
          // 150000, 200000, 240000 and 300000 replace row 7 of stakeTable.
          if (SaveData.currentStage == 7) {
            prizes[0] = TextUtil.random(40, 80) * 10000;
            prizes[1] = prizes[0] * 3 / 4;
            prizes[2] = prizes[0] / 2;
            this.stakeTable[7][0] = prizes[0] / 4;
            this.stakeTable[7][1] = prizes[0] / 3;
            this.stakeTable[7][2] = (prizes[0] << 1) / 5;
            this.stakeTable[7][3] = prizes[0] / 2;
          } else {
            // Other stages copy their row of prizeTable.
            prizes[0] = this.prizeTable[SaveData.currentStage][0];
            prizes[1] = this.prizeTable[SaveData.currentStage][1];
            prizes[2] = this.prizeTable[SaveData.currentStage][2];
          }

          // Stages 3 and 5 fix the rival event to 1 and 2 and add that rival; achievement 0 and
          // the casino add rivals 3 and 4.
          if (SaveData.currentStage == 3) {
            rivalEvent = 1;
            addRival((short) 1);
          } else if (SaveData.currentStage == 5) {
            rivalEvent = 2;
            addRival((short) 2);
          }
          if (achievementFlags[0] == 1) {
            addRival((short) 3);
          }
          if (casinoUnlocked) {
            addRival((short) 4);
          }

          // Rolls slot, names, powers, form, odds and sprites for all six racers.
          System.out.println("setjoincar");
          randomizeJoinCars();
          System.out.println("endsetjoincar");

          // Without rival 3, the racer holding racerNames[5] is renamed to the racerNames entry
          // picked by TextUtil.random(3, 5).
          boolean hasRival = false;
          for (int i = 0; i < rivalList.length; i++) {
            if (rivalList[i] == 3) {
              hasRival = true;
            }
          }
          if (!hasRival) {
            for (int i = 0; i < joinCarNames.length; i++) {
              if (joinCarNames[i] == "\u6674\u5b50") {
                joinCarNames[i] = this.racerNames[TextUtil.random(3, 5)];
                break;
              }
            }
          }
          // On other stages the rival event is drawn at random from the filled rivalList entries,
          // which include slot 0's 0. Drawing 3 gives a racer the racerNames[5] name when one of
          // the listed names is found, otherwise the previous entry in rivals is used; afterwards
          // any racer carrying that name forces event 3.
          if (SaveData.currentStage != 3 && SaveData.currentStage != 5) {
            Vector rivals = new Vector();
            for (int i = 0; i < rivalList.length; i++) {
              if (rivalList[i] != -1) {
                rivals.addElement(new Short(rivalList[i]));
              }
            }

            int index = TextUtil.random(0, rivals.size());
            if ((rivalEvent = ((Short) rivals.elementAt(index)).shortValue()) == 3) {
              boolean isReplace = false;
              int replaceIndex = 0;
              for (int i = 0; i < joinCarNames.length; i++) {
                if (joinCarNames[i] == "\u666e\u7f57\u65af\u7279" || joinCarNames[i] == "\u9ad8\u6865\u51c9\u4ecb"
                    || joinCarNames[i] == "\u6674\u5b50") {
                  isReplace = true;
                  replaceIndex = i;
                }
              }
              if (isReplace) {
                joinCarNames[replaceIndex] = "\u6674\u5b50";
              } else {
                rivalEvent = ((Short) rivals.elementAt(index - 1)).shortValue();
              }
            }

            for (int i = 0; i < joinCarNames.length; i++) {
              if (joinCarNames[i] == "\u6674\u5b50") {
                rivalEvent = 3;
              }
            }
          }
        }
      } else {
        releaseSprites();
      }
      break;
    case 13:
      if (enter) {
        // The first casino visit marks the casino unlocked, which adds rival 4 in later race
        // setups, and queues the first-visit story dialog.
        if (!casinoUnlocked) {
          casinoUnlocked = true;
          firstCasinoVisit = true;
        }
        backgroundSprite = new Sprite(resources, 25);
        backgroundSprite.setAction(0);

        panelSprite = new Sprite(resources, 28);
        panelSprite.setAction(this.betCursor);

        cursorSprite = new Sprite(resources, 44);
        cursorSprite.setAction(0);

        iconSprite = new Sprite(resources, 29);
        iconSprite.setAction(0);

        selectionSprite = new Sprite(resources, 47);
        selectionSprite.setAction(0);

        this.betNumbers1Image = TextUtil.loadImage("m_numbers1", GameCanvas.resourceLoader);
        this.betNumbers2Image = TextUtil.loadImage("m_numbers2", GameCanvas.resourceLoader);
        this.betNumbers3Image = TextUtil.loadImage("betnumber3", GameCanvas.resourceLoader);
        this.betNumbers4Image = TextUtil.loadImage("betnumber4", GameCanvas.resourceLoader);

        // Album entry 9 needs both achievements 15 and 10.
        byte earned = 0;
        if (achievementFlags[15] == 1) {
          earned = 1;
        }
        if (achievementFlags[10] == 1) {
          earned++;
        }
        if (earned == 2 && albumFlags[9] != 1) {
          albumFlags[9] = 1;
          newAlbumItems.addElement(new Short((short) 9));
        }
        // Zeroing eventStartRace makes raceCount minus eventStartRace equal raceCount, so the next
        // map entry ends the event once more than three races have been run in total.
        eventStartRace = 0;
        casinoVisits++;
        // Dialog (3, 8) plays once on the first visit; dialog (3, 10) plays once after album entry
        // 9 opens, and if both qualify the later call replaces the first.
        if (storyFlags[11] == -1 && storyFlags[8] == -1 && firstCasinoVisit) {
          firstCasinoVisit = false;
          dialogActive = true;
          storyFlags[8] = 1;
          loadSentence(3, 8, 0);
        }
        if (storyFlags[10] == -1 && albumFlags[9] == 1) {
          firstCasinoVisit = false;
          dialogActive = true;
          storyFlags[10] = 1;
          loadSentence(3, 10, 0);
        }
        // Same removal of mail 9 as on the map, so visiting the casino withdraws the event mail.
        for (int i = 0; i < mailIds.length && mailIds[i] != 0; i++) {
          if (mailIds[i] == 9) {
            for (int k = i; k < mailIds.length - 1; k++) {
              mailIds[k] = mailIds[k + 1];
            }
            mailIds[mailIds.length - 1] = 0;
            newMails.removeElement(new Short((short) 8));
          }
        }
      } else {
        releaseSprites();
      }
      break;
    case 14:
      if (enter) {
        // Returning from the mall frees its screen before the pause art is loaded.
        if (this.mallScreen != null) {
          this.mallScreen.releaseResources();
          this.mallScreen = null;
        }

        backgroundSprite = new Sprite(resources, 35);
        backgroundSprite.setAction(0);

        panelSprite = new Sprite(resources, 38);
        panelSprite.setAction(this.pauseCursor);
      } else {
        releaseSprites();
      }
      break;
    case 15:
      if (enter) {
        // The mall is its own screen object; key and paint calls for state 15 are forwarded to it.
        this.mallScreen = new PurchaseScreen(this, resources, centerX, centerY);
      } else {
        releaseSprites();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Maps a car id to its carIdGrid row: 0 to 5 give 0, 6 to 10 give 1, 11 to 15 give 2, 16 to 20
   * give 3, 21 to 25 give 4, 26 to 30 give 5, anything else -1. Car 22, for example, is type 4.
   */
  private static int carTypeOf(short carId)
  {
    if (carId >= 0 && carId <= 5) {
      return 0;
    }
    if (carId >= 6 && carId <= 10) {
      return 1;
    }
    if (carId >= 26 && carId <= 30) {
      return 5;
    }
    if (carId >= 11 && carId <= 15) {
      return 2;
    }
    if (carId >= 16 && carId <= 20) {
      return 3;
    }
    if (carId >= 21 && carId <= 25) {
      return 4;
    }
    return -1;
  }

  /**
   * Adds a rival id to slots 1 to 4 unless present, writing the last -1 slot seen, so addRival(3)
   * on {0, 1, -1, -1, -1} gives {0, 1, -1, -1, 3}. With no -1 slot and no match, freeIndex stays 0
   * and slot 0 is written.
   */
  private static void addRival(short rival)
  {
    boolean found = false;
    int freeIndex = 0;
    for (int i = 1; i < 5; i++) {
      if (rivalList[i] == rival) {
        found = true;
        break;
      }
      if (rivalList[i] == -1) {
        freeIndex = i;
        found = false;
      }
    }
    if (!found) {
      rivalList[freeIndex] = rival;
    }
  }

  /**
   * Mail triggers, checked on every map entry. Each passes a mail number to SaveData.addMail.
   */
  private static void checkMailTriggers()
  {
    // Each trigger is sent again on every map entry while its condition holds; what a repeated
    // number does is decided by SaveData.addMail.
    if (albumFlags[2] == 1 && top3Count > 30) {
      SaveData.addMail(10);
    }
    if (albumFlags[2] == 1 && top3Count > 50) {
      SaveData.addMail(11);
    }
    if (totalSpent > 15000000) {
      SaveData.addMail(12);
    }
    if (totalSpent > 20000000) {
      SaveData.addMail(13);
    }
    if (specialMailFlag) {
      SaveData.addMail(16);
    }
    // Owning car 22 in any slot queues mail 17.
    for (int i = 0; i < 6; i++) {
      if (ownedCars[i] == 22) {
        SaveData.addMail(17);
      }
    }
    if (albumFlags[8] != 1 && casinoVisits > 5) {
      SaveData.addMail(18);
    }
    if (albumFlags[8] == 1 && albumFlags[9] != 1 && achievementFlags[12] == 1) {
      SaveData.addMail(19);
    }
  }

  /**
   * The colour pair, type flag and random type row are rolled once before the loop, so every
   * computer racer in a race gets the same sprite id.
   */
  private void randomizeJoinCars()
  {
    // Slot the player races from; the loop gives that index the player's sprite, name and power.
    playerSlot = TextUtil.random(0, 6);

    int colorTmp1 = TextUtil.random(0, 5);
    int colorTmp2 = TextUtil.random(0, 5);
    boolean carTypeMatch = false;
    if (TextUtil.random(0, 5) % 2 == 0) {
      carTypeMatch = true;
    }
    int randomType = TextUtil.random(0, 6);

    for (int i = 0; i < 6; i++) {
      this.odds[i] = TextUtil.random(this.oddsRanges[i << 1], this.oddsRanges[i << 1] + 1);
      if (playerSlot != i) {
        // Racers 0 and 1 roll power in 10-point bands starting at 90 and 80; racers 2 to 5 in
        // 20-point bands starting at 60, 40, 20 and 0. Form is the roll's place in its band scaled
        // to 0..1000: above 666 gives 2, below 333 gives 1, otherwise 0. Racer 3 rolling 55 scores
        // 750 and gets form 2.
        if (i <= 1) {
          joinCarPower[i] = TextUtil.random(90 - i * 10, 100 - i * 10);
          if ((joinCarPower[i] - (90 - i * 10)) * 1000 / 10 > 666) {
            this.joinCarForm[i] = 2;
          } else if ((joinCarPower[i] - (90 - i * 10)) * 1000 / 10 < 333) {
            this.joinCarForm[i] = 1;
          } else {
            this.joinCarForm[i] = 0;
          }
        } else {
          joinCarPower[i] = TextUtil.random(60 - (i - 2) * 20, 80 - (i - 2) * 20);
          if ((joinCarPower[i] - (60 - (i - 2) * 20)) * 1000 / 20 > 666) {
            this.joinCarForm[i] = 2;
          } else if ((joinCarPower[i] - (60 - (i - 2) * 20)) * 1000 / 20 < 333) {
            this.joinCarForm[i] = 1;
          } else {
            this.joinCarForm[i] = 0;
          }
        }
        // Names come from racerNames entries from 3i upward, so each slot draws from its own pool.
        joinCarNames[i] = this.racerNames[TextUtil.random(i * 3, i * 3 + 3)];
        joinCars[i][1] = (short) joinCarPower[i];

        System.out.println(new StringBuffer().append("SaveData.currentStage").append(SaveData.currentStage).append(carTypeMatch).toString());
        System.out.println(new StringBuffer().append("anteTypeCarName[0][colorTmp1]=").append(this.carColorGrid[0][colorTmp1])
            .append(" 2=").append(this.carColorGrid[0][colorTmp2]).toString());
        // The stage picks which carColorGrid rows the computer racers use: for stages 0 to 6 the
        // type flag chooses the higher of two rows, and stage 7 chooses between row 2 and the
        // randomly rolled row.
        switch (SaveData.currentStage) {
        case 0:
          if (carTypeMatch) {
            joinCars[i][0] = this.carColorGrid[1][colorTmp1];
            break;
          }
          joinCars[i][0] = this.carColorGrid[0][colorTmp1];
          break;
        case 1:
          if (carTypeMatch) {
            joinCars[i][0] = this.carColorGrid[1][colorTmp1];
            break;
          }
          joinCars[i][0] = this.carColorGrid[0][colorTmp2];
          break;
        case 2:
          if (carTypeMatch) {
            joinCars[i][0] = this.carColorGrid[2][colorTmp1];
            break;
          }
          joinCars[i][0] = this.carColorGrid[1][colorTmp2];
          break;
        case 3:
          if (carTypeMatch) {
            joinCars[i][0] = this.carColorGrid[3][colorTmp1];
            break;
          }
          joinCars[i][0] = this.carColorGrid[2][colorTmp2];
          break;
        case 4:
          if (carTypeMatch) {
            joinCars[i][0] = this.carColorGrid[4][colorTmp1];
            break;
          }
          joinCars[i][0] = this.carColorGrid[3][colorTmp2];
          break;
        case 5:
          if (carTypeMatch) {
            joinCars[i][0] = this.carColorGrid[5][colorTmp1];
            break;
          }
          joinCars[i][0] = this.carColorGrid[4][colorTmp2];
          break;
        case 6:
          if (carTypeMatch) {
            joinCars[i][0] = this.carColorGrid[5][colorTmp1];
            break;
          }
          joinCars[i][0] = this.carColorGrid[3][colorTmp2];
          break;
        case 7:
          if (carTypeMatch) {
            joinCars[i][0] = this.carColorGrid[2][colorTmp1];
            break;
          }
          joinCars[i][0] = this.carColorGrid[randomType][colorTmp2];
          break;
        default:
          break;
        }
      } else {
        // The player's power is rolled from 30 to 70 but joinCars stores 0, and form uses 30 as
        // base with 10 as band width, so a roll of 35 scores 500 and gets form 0.
        joinCarPower[i] = TextUtil.random(30, 70);
        joinCars[i][0] = currentCarSprite;
        joinCars[i][1] = 0;
        joinCarNames[i] = playerName;
        if ((joinCarPower[i] - 30) * 1000 / 10 > 666) {
          this.joinCarForm[i] = 2;
        } else if ((joinCarPower[i] - 30) * 1000 / 10 < 333) {
          this.joinCarForm[i] = 1;
        } else {
          this.joinCarForm[i] = 0;
        }
      }
      System.out.println(new StringBuffer().append("joinCarName[i][0]=").append(joinCars[i][0]).toString());
    }
  }

  /**
   * Frees every shared slot except the dialog box, portrait and badge sprites, which several
   * screens draw. Images are only dropped, and the three effects are released but stay referenced
   * until the map or pre-race screen builds new ones.
   */
  public final void releaseSprites()
  {
    if (panelSprite != null) {
      panelSprite.release();
      panelSprite = null;
    }
    if (cursorSprite != null) {
      cursorSprite.release();
      cursorSprite = null;
    }
    if (iconSprite != null) {
      iconSprite.release();
      iconSprite = null;
    }
    if (selectionSprite != null) {
      selectionSprite.release();
      selectionSprite = null;
    }
    if (detailSprite != null) {
      detailSprite.release();
      detailSprite = null;
    }
    if (carSprite != null) {
      carSprite.release();
      carSprite = null;
    }
    if (highlightSprite != null) {
      highlightSprite.release();
      highlightSprite = null;
    }
    if (markerSprite != null) {
      markerSprite.release();
      markerSprite = null;
    }
    if (shopCursorSprite != null) {
      shopCursorSprite.release();
      shopCursorSprite = null;
    }
    if (backgroundSprite != null) {
      backgroundSprite.release();
      backgroundSprite = null;
    }
    if (this.energyLineImage != null) {
      this.energyLineImage = null;
    }
    if (this.betNumbers1Image != null) {
      this.betNumbers1Image = null;
    }
    if (this.betNumbers2Image != null) {
      this.betNumbers2Image = null;
    }
    if (this.betNumbers3Image != null) {
      this.betNumbers3Image = null;
    }
    if (this.betNumbers4Image != null) {
      this.betNumbers4Image = null;
    }
    if (this.backEffect != null) {
      this.backEffect.release();
    }
    if (this.middleEffect != null) {
      this.middleEffect.release();
    }
    if (this.frontEffect != null) {
      this.frontEffect.release();
    }
  }

  public final void handleKey(int key)
  {
    // map raw key codes onto the direction/action codes used below
    switch (key) {
    // Codes 12, 14, 16, 18 and 15 fold onto 0, 3, 1, 2 and 4; codes 5 and 6 pass through
    // unchanged, and the handlers below use 4 and 5 to select and 6 to go back.
    case 12:
    case 0:
      key = 0;
      break;
    case 14:
    case 3:
      key = 3;
      break;
    case 16:
    case 1:
      key = 1;
      break;
    case 18:
    case 2:
      key = 2;
      break;
    case 15:
    case 4:
      key = 4;
      break;
    default:
      break;
    }

    switch (screenState) {
    case 0:
      // The first key other than -1 only reveals the menu; no menu action runs on it.
      if (key != -1 && !this.menuShown) {
        this.menuShown = true;
      } else {
        switch (key) {
        case 1:
          if (!promptShown) {
            // menuIndex wraps over 0 to 5; key 1 moves forward and key 3 back.
            this.menuIndex = ++this.menuIndex > 5 ? 0 : this.menuIndex;
            panelSprite.setAction(this.menuIndex);
          }
          break;
        case 3:
          if (!promptShown) {
            this.menuIndex = --this.menuIndex < 0 ? 5 : this.menuIndex;
            panelSprite.setAction(this.menuIndex);
          }
          break;
        case 4:
        case 5:
          // Both title prompts are exit questions, so confirming saves and exits; the
          // exit-to-network prompt first opens the billing service URL.
          if (promptShown) {
            SaveData.save();
            if (exitToNetwork) {
              TextUtil.openUrl(GameCanvas.billing.getServiceUrl());
            }
            MainMidlet.exitApp();
            break;
          }
          switch (this.menuIndex) {
          case 0:
            // A new game starts training with dialog (0, 0); a finished one skips it and unlocks
            // album entry 0. The name is asked once and kept in playerName.
            if (trainingPending) {
              inTraining = true;
              trainingFinished = false;
            } else {
              inTraining = false;
              if (albumFlags[0] != 1) {
                albumFlags[0] = 1;
                newAlbumItems.addElement(new Short((short) 0));
              }
              trainingFinished = true;
            }
            if (inTraining) {
              sentenceIndex = 0;
              dialogActive = true;
              loadSentence(0, 0, 0);
            }
            if (playerName == null) {
              playerName = NameInput.show(this.canvas.midlet, this.canvas,
                  "\u8bf7\u8f93\u5165\u4e3b\u4eba\u7684\u540d\u5b57").getText();
            }
            // Setting lastRaceCount here keeps the first map entry from treating races already
            // counted as new ones.
            this.lastRaceCount = raceCount;
            setScreenState((byte) 4);
            break;
          case 1:
            setScreenState((byte) 1);
            break;
          case 2:
            setScreenState((byte) 2);
            break;
          case 3:
            setScreenState((byte) 3);
            break;
          case 4:
            exitToNetwork = true;
            promptShown = true;
            promptText = "\u662f\u5426\u9000\u51fa\u6e38\u620f\u5e76\u8fde\u63a5\u7f51\u7edc\uff1f";
            setPromptText("\u662f\u5426\u9000\u51fa\u6e38\u620f\u5e76\u8fde\u63a5\u7f51\u7edc\uff1f");
            break;
          case 5:
            promptShown = true;
            promptText = "\u786e\u5b9a\u79bb\u5f00\u6e38\u620f\u5417\uff1f";
            setPromptText("\u786e\u5b9a\u79bb\u5f00\u6e38\u620f\u5417\uff1f");
            break;
          default:
            break;
          }
          break;
        case 6:
          // Back only closes an open exit prompt.
          if (promptShown) {
            promptShown = false;
            exitToNetwork = false;
            promptText = null;
          }
          break;
        default:
          break;
        }
      }
      GameCanvas.requestRepaint();
      break;
    case 1:
      handleScrollKey(key);
      break;
    case 2:
      switch (key) {
      case 1:
        // Key 1 turns music off and key 3 on, each only when it changes something, and both save
        // at once.
        if (musicOn) {
          musicOn = false;
          panelSprite.setAction(1);
          SoundPlayer.stop();
          SaveData.save();
        }
        break;
      case 3:
        if (!musicOn) {
          musicOn = true;
          panelSprite.setAction(2);
          // GameCanvas.state 4 plays the opening tune; otherwise the file is bgm, then
          // currentStage / 4 + 1, so stage 5 plays bgm2.mid.
          if (GameCanvas.state == 4) {
            SoundPlayer.play("op.mid", -1);
          } else {
            SoundPlayer.play(new StringBuffer().append("bgm").append(SaveData.currentStage / 4 + 1).append(".mid").toString(), -1);
          }
          SoundPlayer.enabled = true;
          SoundPlayer.setVolume(50);
          SaveData.save();
        }
        break;
      case 6:
        setScreenState(previousState);
        break;
      default:
        break;
      }
      GameCanvas.requestRepaint();
      break;
    case 3:
      handleScrollKey(key);
      GameCanvas.requestRepaint();
      break;
    case 4:
      // The map's three effects advance by 25 on every handleKey call for this screen.
      this.backEffect.update(0, 25);
      this.middleEffect.update(0, 25);
      this.frontEffect.update(0, 25);
      // The activation question is raised again on each call while activation is required and no
      // dialog is running.
      if (!dialogActive && activationRequired && !activated) {
        promptShown = true;
        promptText = "\u7ee7\u7eed\u6e38\u620f\u9700\u8981\u6fc0\u6d3b|\u662f                           \u5426";
        activationPrompt = true;
        setPromptText(promptText);
      }
      handleMapKey(key);
      GameCanvas.requestRepaint();
      break;
    case 5:
      handlePaintKey(key);
      break;
    case 6:
      // The description is rebuilt and wrapped on every call so the scroll state below can tell
      // when the cursor has moved to another item.
      String text = new StringBuffer().append(this.itemName).append("\uff1a").append(this.itemDesc).toString();
      // restart the description scroll whenever the shown text changes
      if (this.itemScrollText != null && !this.itemScrollText.equals(text)) {
        this.itemScrollTimer = 0;
        this.itemScrollOffset = 0;
      }
      this.itemScrollText = text;
      String[] lines = TextUtil.wrapText(text, '|', 115);
      // Lines that fit in the 55-pixel area; with a 16-pixel font, 55 / 18 gives 3.
      int maxLines = 55 / (TextUtil.fontHeight + 2);
      if (lines.length > maxLines) {
        // After 50 calls the text moves one pixel per call, the decrement holding the timer at 51,
        // and once it reaches the end the timer runs on past 100 before both reset to the top.
        this.itemScrollTimer++;
        if (this.itemScrollTimer > 50) {
          if (this.itemScrollOffset < lines.length * (TextUtil.fontHeight + 2) - 55) {
            this.itemScrollOffset++;
            this.itemScrollTimer--;
          } else if (this.itemScrollTimer > 100) {
            this.itemScrollOffset = 0;
            this.itemScrollTimer = 0;
          }
        }
      }
      switch (key) {
      case 0:
        if (inTraining && dialogActive || promptShown) {
          break;
        }
        // Key 0 leaves the slot row or moves up one grid row of five.
        if (this.inSlotRow) {
          this.inSlotRow = false;
          break;
        }
        if (this.itemCursor - 5 >= 0) {
          this.itemCursor -= 5;
          loadItemInfo();
        }
        break;
      case 1:
        if (inTraining && dialogActive || promptShown) {
          break;
        }
        if (this.inSlotRow) {
          this.slotCursor = 1;
          loadItemInfo();
          break;
        }
        // Key 1 moves right until the end of a row (4, 9 or 12), where it enters the owned-slot
        // row instead.
        if (this.itemCursor != 4 && this.itemCursor != 9 && this.itemCursor != 12) {
          if (this.itemCursor + 1 <= 12) {
            this.itemCursor++;
            loadItemInfo();
          }
          break;
        }
        this.inSlotRow = true;
        this.slotCursor = 0;
        loadItemInfo();
        break;
      case 2:
        if (inTraining && dialogActive || promptShown) {
          break;
        }
        // Key 2 moves down five, and from 12, the last grid cell, enters the slot row.
        if (this.itemCursor == 12) {
          this.inSlotRow = true;
          this.slotCursor = 0;
          break;
        }
        if (this.itemCursor + 5 <= 12) {
          this.itemCursor += 5;
          loadItemInfo();
        }
        break;
      case 3:
        if (inTraining && dialogActive || promptShown) {
          break;
        }
        // In the slot row key 3 goes from slot 1 to slot 0, and from slot 0 back to the grid.
        if (this.inSlotRow) {
          if (this.slotCursor == 0) {
            this.inSlotRow = false;
            break;
          }
          this.slotCursor = 0;
          loadItemInfo();
          break;
        }
        if (this.itemCursor - 1 >= 0) {
          this.itemCursor--;
          loadItemInfo();
        }
        break;
      case 4:
      case 5:
        // A prompt outside the slot row is just closed; in the slot row an open prompt is the sell
        // question handled below.
        if (promptShown && !this.inSlotRow) {
          promptShown = false;
          promptText = null;
          break;
        }
        // During training confirm advances shop dialog (0, 5) instead of buying.
        if (inTraining && dialogActive) {
          playSentence(0, 5);
          break;
        }
        if (this.inSlotRow) {
          if (ownedItems[this.slotCursor] != -1) {
            if (promptShown) {
              // sell the item for half its price
              short item = ownedItems[this.slotCursor];
              // The refund is half the price in this table: item 25 gives back 4000.
              int price = 0;
              switch (item) {
              case 24:
                price = 6000;
                break;
              case 25:
                price = 8000;
                break;
              case 26:
                price = 2500;
                break;
              case 27:
                price = 5000;
                break;
              case 28:
                price = 4000;
                break;
              case 29:
                price = 3000;
                break;
              case 30:
                price = 2000;
                break;
              case 31:
                price = 10000;
                break;
              default:
                break;
              }
              money = money + price / 2;
              ownedItems[this.slotCursor] = -1;
              promptShown = false;
              promptText = null;
              break;
            }
            // The first confirm on an owned slot asks; the second, with the prompt open, sells.
            promptShown = true;
            promptText = "\u4f60\u60f3\u4ee5\u534a\u4ef7\u5356\u6389\u6539\u9053\u5177\u5417\uff1f";
            setPromptText("\u4f60\u60f3\u4ee5\u534a\u4ef7\u5356\u6389\u6539\u9053\u5177\u5417\uff1f");
          }
          break;
        }
        // Paints (positions 8 to 12) add to paintCounts up to 9 each; other items go into the
        // first empty slot, and with both slots full nothing is charged.
        if (money - this.itemPrice >= 0) {
          if (this.itemCursor >= 8 && this.itemCursor <= 12) {
            if (paintCounts[this.itemCursor - 8] < 9) {
              paintCounts[this.itemCursor - 8]++;
              money -= this.itemPrice;
              // Spending that brings totalSpent above 20000000 unlocks album entry 1; the same
              // check follows every purchase.
              if ((totalSpent += this.itemPrice) > 20000000 && albumFlags[1] != 1) {
                albumFlags[1] = 1;
                newAlbumItems.addElement(new Short((short) 1));
              }
              break;
            }
            promptShown = true;
            promptText = "\u5bf9\u4e0d\u8d77\uff01\u8be5\u7269\u54c1\u5df2\u7ecf\u5230\u6700\u5927\u8d2d\u4e70\u6570\uff0c\u8bf7\u4f7f\u7528\u540e\u518d\u8d2d\u4e70\uff01";
            setPromptText("\u5bf9\u4e0d\u8d77\uff01\u8be5\u7269\u54c1\u5df2\u7ecf\u5230\u6700\u5927\u8d2d\u4e70\u6570\uff0c\u8bf7\u4f7f\u7528\u540e\u518d\u8d2d\u4e70\uff01");
            break;
          }
          if (ownedItems[0] == -1) {
            money -= this.itemPrice;
            if ((totalSpent += this.itemPrice) > 20000000 && albumFlags[1] != 1) {
              albumFlags[1] = 1;
              newAlbumItems.addElement(new Short((short) 1));
            }
            // The slot's sprite is swapped at once so the new item appears without leaving the
            // screen.
            ownedItems[0] = this.shopItemIds[this.itemCursor];
            if (selectionSprite != null) {
              selectionSprite.release();
              selectionSprite = null;
            }
            selectionSprite = new Sprite(SaveData.sceneResources, ownedItems[0]);
            selectionSprite.setAction(0);
            break;
          }
          if (ownedItems[1] == -1) {
            money -= this.itemPrice;
            if ((totalSpent += this.itemPrice) > 20000000 && albumFlags[1] != 1) {
              albumFlags[1] = 1;
              newAlbumItems.addElement(new Short((short) 1));
            }
            ownedItems[1] = this.shopItemIds[this.itemCursor];
            if (detailSprite != null) {
              detailSprite.release();
              detailSprite = null;
            }
            detailSprite = new Sprite(SaveData.sceneResources, ownedItems[1]);
            detailSprite.setAction(0);
            break;
          }
          promptShown = true;
          promptText = "\u5bf9\u4e0d\u8d77\uff01\u60a8\u5df2\u7ecf\u6709\u4e24\u4e2a\u9053\u5177\u4e86\uff01";
          setPromptText("\u5bf9\u4e0d\u8d77\uff01\u60a8\u5df2\u7ecf\u6709\u4e24\u4e2a\u9053\u5177\u4e86\uff01");
          break;
        }
        promptShown = true;
        promptText = "\u5bf9\u4e0d\u8d77\uff01\u60a8\u7684\u94b1\u4e0d\u591f\u5566\uff01";
        setPromptText("\u5bf9\u4e0d\u8d77\uff01\u60a8\u7684\u94b1\u4e0d\u591f\u5566\uff01");
        break;
      case 6:
        if (promptShown) {
          promptShown = false;
          promptText = null;
          break;
        }
        if (inTraining && dialogActive) {
          break;
        }
        // Leaving the shop in training starts dialog (0, 6), whose end raises the training-drive
        // prompt.
        if (inTraining && !dialogActive) {
          dialogActive = true;
          this.inSubMenu = false;
          sentenceIndex = 0;
          loadSentence(0, 6, 0);
        }
        this.itemCursor = 0;
        SaveData.save();
        setScreenState(previousState);
        SaveData.save();
        break;
      default:
        break;
      }
      GameCanvas.requestRepaint();
      break;
    case 7:
      handleCarShopKey(key);
      GameCanvas.requestRepaint();
      break;
    case 8:
      // Rows that fit in the 149-pixel clip; with 20-pixel lines that is 7.
      int visibleMailLines = this.mailClip[3] / TextUtil.font.getHeight();
      this.mailNow = System.currentTimeMillis();
      // auto-scroll long mails after a pause, then restart from the top
      if (this.mailLines.length > visibleMailLines && this.mailNow - this.mailOpenTime > 4000L) {
        // After 4000 ms the body moves one pixel per call until the last line is in view, waits
        // 7000 ms at the bottom, then jumps back to the top and starts the delay again.
        if (this.mailScroll < (this.mailLines.length - visibleMailLines) * TextUtil.font.getHeight()) {
          this.mailScroll++;
        } else {
          if (this.scrollRestart) {
            this.scrollEndTime = System.currentTimeMillis();
            this.scrollRestart = false;
          }
          this.scrollNow = System.currentTimeMillis();
          if (this.scrollNow - this.scrollEndTime > 7000L) {
            this.mailScroll = 0;
            this.scrollRestart = true;
            this.mailOpenTime = System.currentTimeMillis();
          }
        }
      }

      // Viewing a mail clears its badge; newMails stores mail id minus one.
      Short mailKey = new Short((short) (this.mailList[this.mailCursor + this.mailTop] - 1));
      if (newMails.contains(mailKey)) {
        newMails.removeElement(mailKey);
      }
      switch (key) {
      case 0:
        if (inTraining && dialogActive) {
          break;
        }
        // Key 0 moves the cursor up within the five rows and scrolls the window from the top row;
        // each move reloads and re-wraps the selected mail and restarts the scroll delay.
        if (this.mailCursor > 0) {
          if (this.mailList[this.mailCursor + this.mailTop - 1] != 0) {
            this.mailCursor--;
          }
        } else {
          if (this.mailTop > 0) {
            this.mailTop--;
          }
          this.mailCursor = 0;
        }
        this.mailScroll = 0;
        this.mailText = resources.texts.getRecord(0, this.mailList[this.mailCursor + this.mailTop] - 1).getString(2);
        if (this.mailList[this.mailCursor + this.mailTop] == 9) {
          this.mailText = TextUtil.replace(this.mailText, "%", this.countryNames[eventStageIndex]);
        }
        this.mailLines = TextUtil.wrapText(this.mailText, '|', 124);
        this.scrollRestart = true;
        this.mailOpenTime = System.currentTimeMillis();
        updateMailIcon();
        break;
      case 2:
        if (inTraining && dialogActive) {
          break;
        }
        // Key 2 moves down while a mail follows; on the bottom row it scrolls the window when
        // mailList[mailTop + 5] holds a mail.
        if (this.mailCursor < 4) {
          if (this.mailList[this.mailCursor + this.mailTop + 1] != 0) {
            this.mailCursor++;
          }
        } else {
          if (this.mailTop + 4 < this.mailList.length && this.mailTop + 5 < this.mailList.length
              && this.mailList[this.mailTop + 5] != 0) {
            this.mailTop++;
          }
          this.mailCursor = 4;
        }
        this.mailScroll = 0;
        this.mailText = resources.texts.getRecord(0, this.mailList[this.mailCursor + this.mailTop] - 1).getString(2);
        if (this.mailList[this.mailCursor + this.mailTop] == 9) {
          this.mailText = TextUtil.replace(this.mailText, "%", this.countryNames[eventStageIndex]);
        }
        this.mailLines = TextUtil.wrapText(this.mailText, '|', 124);
        this.scrollRestart = true;
        this.mailOpenTime = System.currentTimeMillis();
        updateMailIcon();
        break;
      case 4:
        // During training key 4 advances mail dialog (0, 1).
        if (inTraining && dialogActive) {
          playSentence(0, 1);
        }
        break;
      case 6:
        if (inTraining && dialogActive) {
          break;
        }
        // Leaving mail in training starts dialog (0, 2), which sets dialogId to 2, the step that
        // opens paint in the map sub-menu.
        if (inTraining && !dialogActive) {
          this.mailCursor = 0;
          this.mailScroll = 0;
          this.scrollRestart = true;
          setScreenState(previousState);
          dialogActive = true;
          this.inSubMenu = false;
          sentenceIndex = 0;
          loadSentence(0, 2, 0);
          break;
        }
        this.mailCursor = 0;
        this.mailTop = 0;
        this.mailScroll = 0;
        this.scrollRestart = true;
        setScreenState(previousState);
        break;
      default:
        break;
      }
      GameCanvas.requestRepaint();
      break;
    case 9:
      handleAlbumKey(key);
      GameCanvas.requestRepaint();
      break;
    case 10:
      // Index into albumFlags of the shown picture, 2 * page + picture; viewing it clears its
      // badge.
      Short pictureKey = new Short((short) ((this.albumPage << 1) + this.albumPicture));
      if (newAlbumItems.contains(pictureKey)) {
        newAlbumItems.removeElement(pictureKey);
      }
      switch (key) {
      case 1:
        // Key 1 shows the second picture if it is not locked; key 3 shows the first only if it is
        // unlocked.
        if (albumFlags[(this.albumPage << 1) + 1] != -1) {
          this.albumPicture = 1;
        }
        if (panelSprite != null) {
          panelSprite.release();
          panelSprite = null;
        }
        panelSprite = new Sprite(resources, pictureSpriteIds[(this.albumPage << 1) + this.albumPicture]);
        panelSprite.setAction(0);
        break;
      case 3:
        if (albumFlags[this.albumPage << 1] == 1) {
          this.albumPicture = 0;
          if (panelSprite != null) {
            panelSprite.release();
            panelSprite = null;
          }
          panelSprite = new Sprite(resources, pictureSpriteIds[(this.albumPage << 1) + this.albumPicture]);
          panelSprite.setAction(0);
        }
        break;
      case 6:
        this.albumPicture = 0;
        setScreenState((byte) 9);
        break;
      default:
        break;
      }
      GameCanvas.requestRepaint();
      break;
    case 11:
      // Viewing an earned achievement clears its badge; the cursor moves over a 5 by 5 grid and
      // reloads the text on each move.
      if (achievementFlags[this.achievementCursor] != 0) {
        Short achievementKey = new Short(this.achievementCursor);
        if (newAchievements.contains(achievementKey)) {
          newAchievements.removeElement(achievementKey);
        }
      }
      switch (key) {
      case 0:
        if (this.achievementCursor > 4) {
          this.achievementCursor -= 5;
          loadHistory();
        }
        break;
      case 1:
        if (this.achievementCursor < 24) {
          this.achievementCursor++;
          loadHistory();
        }
        break;
      case 2:
        if (this.achievementCursor < 20) {
          this.achievementCursor += 5;
          loadHistory();
        }
        break;
      case 3:
        if (this.achievementCursor > 0) {
          this.achievementCursor--;
          loadHistory();
        }
        break;
      case 6:
        setScreenState(previousState);
        break;
      default:
        break;
      }
      GameCanvas.requestRepaint();
      break;
    case 12:
      handlePreRaceKey(key);
      break;
    case 13:
      switch (key) {
      case 0:
        // Keys 0 and 2 wrap the racer row over 0 to 5, or the stake over 0 to 3 while choosing a
        // stake; both are blocked once a bet is placed.
        if (!promptShown && !betPlaced && !dialogActive) {
          if (this.inBetMode) {
            this.stakeIndex = --this.stakeIndex < 0 ? 3 : this.stakeIndex;
            break;
          }
          this.betCursor = --this.betCursor < 0 ? 5 : this.betCursor;
        }
        break;
      case 2:
        if (!promptShown && !betPlaced && !dialogActive) {
          if (this.inBetMode) {
            this.stakeIndex = ++this.stakeIndex > 3 ? 0 : this.stakeIndex;
            break;
          }
          this.betCursor = ++this.betCursor > 5 ? 0 : this.betCursor;
        }
        break;
      case 4:
      case 5:
        if (promptShown) {
          promptShown = false;
          promptText = null;
          break;
        }
        if (dialogActive) {
          playSentence(dialogGroup, dialogIndex);
          break;
        }
        // The first confirm opens the stakes; the second places the bet when money covers the
        // stake for the current stage.
        if (!this.inBetMode) {
          if (betPlaced) {
            promptShown = true;
            promptText = "\u5bf9\u4e0d\u8d77\uff01\u60a8\u5df2\u7ecf\u4e0b\u8fc7\u6ce8\u4e86\uff01";
            setPromptText("\u5bf9\u4e0d\u8d77\uff01\u60a8\u5df2\u7ecf\u4e0b\u8fc7\u6ce8\u4e86\uff01");
            break;
          }
          this.inBetMode = true;
          this.showStakes = true;
          break;
        }
        if (money - this.stakeTable[SaveData.currentStage][this.stakeIndex] >= 0) {
          // Racers 0 to 2 store odds as 1:n and racers 3 to 5 as n:1, matching how drawCasino
          // labels them.
          if (this.betCursor <= 2) {
            betInfo[0] = 1;
            betInfo[1] = this.odds[this.betCursor];
          } else {
            betInfo[1] = 1;
            betInfo[0] = this.odds[this.betCursor];
          }
          betInfo[2] = this.stakeTable[SaveData.currentStage][this.stakeIndex];
          betInfo[3] = this.betCursor + 1;
          betCarName = joinCarNames[this.betCursor];
          betCarIndex = this.betCursor;
          betPlaced = true;
          // The stake is taken from money at once.
          money -= this.stakeTable[SaveData.currentStage][this.stakeIndex];
          this.stakeIndex = 0;
          this.showStakes = false;
          this.inBetMode = false;
          break;
        }
        promptShown = true;
        promptText = "\u5bf9\u4e0d\u8d77\uff01\u60a8\u7684\u94b1\u4e0d\u591f\u4e86\uff01";
        setPromptText("\u5bf9\u4e0d\u8d77\uff01\u60a8\u7684\u94b1\u4e0d\u591f\u4e86\uff01");
        break;
      case 6:
        if (promptShown) {
          promptShown = false;
          promptText = null;
          break;
        }
        if (!dialogActive) {
          if (this.inBetMode) {
            this.stakeIndex = 0;
            this.showStakes = false;
            this.inBetMode = false;
            break;
          }
          // Leaving returns to pre-race with previousState 13, so race setup is skipped and the
          // racers the bet was made on stay.
          this.betCursor = 0;
          setScreenState((byte) 12);
          this.stakeIndex = 0;
        }
        break;
      default:
        break;
      }
      GameCanvas.requestRepaint();
      break;
    case 14:
      switch (key) {
      case 0:
        // Pause rows wrap over 0 to 4.
        this.pauseCursor = --this.pauseCursor < 0 ? 4 : this.pauseCursor;
        panelSprite.setAction(this.pauseCursor);
        break;
      case 2:
        this.pauseCursor = ++this.pauseCursor > 4 ? 0 : this.pauseCursor;
        panelSprite.setAction(this.pauseCursor);
        break;
      case 4:
      case 5:
        // Confirming the quit prompt ends training as if it had been completed, saves, and
        // switches SaveData to state 4.
        if (promptShown) {
          promptShown = false;
          promptText = null;
          this.pauseCursor = 0;
          SoundPlayer.resume();
          if (!trainingFinished) {
            dialogId = 0;
            inTraining = false;
            trainingFinished = true;
            dialogActive = false;
            trainingPending = false;
            newAlbumItems.addElement(new Short((short) 0));
            SaveData.save();
          }
          SaveData.changeState((byte) 4);
          break;
        }
        // Row 0 resumes, 1 and 2 open help and settings, 3 opens the mall with the pause menu as
        // return state, and 4 asks to quit, with different text before training has finished.
        switch (this.pauseCursor) {
        case 0:
          this.pauseCursor = 0;
          pauseMenuOpen = false;
          SoundPlayer.resume();
          break;
        case 1:
          setScreenState((byte) 1);
          break;
        case 2:
          setScreenState((byte) 2);
          break;
        case 3:
          mallReturnState = 14;
          setScreenState((byte) 15);
          break;
        case 4:
          promptShown = true;
          if (trainingFinished) {
            promptText = "\u786e\u5b9a\u79bb\u5f00\u6e38\u620f\u5417\uff1f";
          } else {
            promptText = "\u786e\u5b9a\u79bb\u5f00\u57f9\u8bad\u8bd5\u9a7e\u5417\uff1f";
          }
          setPromptText(promptText);
          break;
        default:
          break;
        }
        break;
      case 6:
        if (promptShown) {
          promptShown = false;
          promptText = null;
          break;
        }
        this.pauseCursor = 0;
        pauseMenuOpen = false;
        SoundPlayer.resume();
        break;
      default:
        break;
      }
      GameCanvas.requestRepaint();
      break;
    case 15:
      this.mallScreen.handleKey(key);
      GameCanvas.requestRepaint();
      break;
    default:
      break;
    }
  }

  public final void paint(Graphics g)
  {
    // Each branch paints its screen; an open prompt is drawn after the switch so it covers every
    // screen.
    switch (screenState) {
    case 0:
      backgroundSprite.setAnimating(true);
      backgroundSprite.paint(g, centerX, centerY, null);
      if (this.menuShown) {
        panelSprite.setAnimating(true);
        panelSprite.paint(g, centerX, centerY, null);
        break;
      }
      TextUtil.drawString(g, "\u6309\u4efb\u610f\u952e\u8fdb\u5165", TextUtil.screenWidth / 2, 200, 16777215, 17);
      break;
    case 1:
      backgroundSprite.paint(g, centerX, centerY, null);
      drawShadowText(g, "\u5e2e\u52a9", 40, 9, 16777215, 145544);
      // Lines that fit in 200 pixels. Longer text is drawn in full, clipped to the 240 by 200 area
      // and shifted up by scrollOffset, with a scroll bar beside it.
      this.visibleLines = 200 / (TextUtil.fontHeight + 2);
      short[] clip = { 20, 30, 240, 200 };
      if (this.wrappedLines.length > this.visibleLines) {
        for (int i = 0; i < this.wrappedLines.length; i++) {
          TextUtil.drawClippedString(g, this.wrappedLines[i], 20, 30 - this.scrollOffset + (TextUtil.fontHeight + 2) * i, 16777215, 0, clip);
        }
        TextUtil.drawLine(g, 264, 30, 264, 228, 16777215);
        // Thumb position and height scale by 200 over the text height: 30 lines with a 16-pixel
        // font make 540 pixels, so at offset 100 the thumb starts at 67 and is 74 high.
        TextUtil.fillRect(g, 263, 30 + this.scrollOffset * 200 / (this.wrappedLines.length * (TextUtil.fontHeight + 2)), 3,
            40000 / (this.wrappedLines.length * (TextUtil.fontHeight + 2)), 65280);
      } else {
        for (int i = 0; i < this.wrappedLines.length; i++) {
          TextUtil.drawString(g, this.wrappedLines[i], 20, 30, 16777215, 0);
        }
      }
      GameCanvas.drawHudRight(g);
      break;
    case 2:
      backgroundSprite.paint(g, centerX, centerY, null);
      drawShadowText(g, "\u8bbe\u7f6e", 40, 9, 16777215, 145544);
      panelSprite.paint(g, centerX, centerY, null);
      GameCanvas.drawHudRight(g);
      break;
    case 3:
      backgroundSprite.paint(g, centerX, centerY, null);
      drawShadowText(g, "\u5173\u4e8e", 40, 9, 16777215, 145544);
      for (int i = 0; i < this.wrappedLines.length; i++) {
        TextUtil.drawString(g, this.wrappedLines[i], 20, 60 + (TextUtil.fontHeight + 5) * i, 16777215, 0);
      }
      GameCanvas.drawHudRight(g);
      break;
    case 4:
      this.bgOffsetX = 0;
      backgroundSprite.paint(g, centerX + this.bgOffsetX, centerY, null);
      this.backEffect.paint(g, 4);
      this.middleEffect.paint(g, 4);
      this.frontEffect.paint(g, 4);
      // Eight slots, two coordinates each; only slots whose stage is unlocked get an icon.
      for (int i = 0; i < 16; i += 2) {
        if (this.slotToStage[i / 2] <= unlockedStage) {
          iconSprite.paint(g, centerX + this.bgOffsetX + this.slotPositions[i], centerY + this.slotPositions[i + 1], null);
        }
      }
      // The newly opened stage gets the animated cursor at its slot.
      if (newStageIndex != -1) {
        cursorSprite.setAnimating(true);
        cursorSprite.paint(g, centerX + this.bgOffsetX + this.slotPositions[this.stageToSlot[newStageIndex] << 1],
            centerY + this.slotPositions[(this.stageToSlot[newStageIndex] << 1) + 1], null);
      }
      // The event badge is drawn 15 pixels up and left of the selected slot when that slot holds
      // the event stage.
      if (eventStageIndex != -1 && this.selectedSlot == this.stageToSlot[eventStageIndex]) {
        detailSprite.paint(g, centerX + this.bgOffsetX + this.slotPositions[this.selectedSlot << 1] - 15,
            centerY + this.slotPositions[(this.selectedSlot << 1) + 1] - 15, null);
      }
      selectionSprite.setAnimating(true);
      selectionSprite.paint(g, centerX + this.bgOffsetX + this.slotPositions[this.selectedSlot << 1],
          centerY + this.slotPositions[(this.selectedSlot << 1) + 1], null);
      // The marker's action is set each frame to the stage in the selected slot, and it is drawn
      // 20 pixels below it.
      markerSprite.setAction(this.slotToStage[this.selectedSlot]);
      markerSprite.paint(g, centerX + this.bgOffsetX + this.slotPositions[this.selectedSlot << 1],
          centerY + this.slotPositions[(this.selectedSlot << 1) + 1] + 20, null);
      panelSprite.paint(g, centerX, centerY, null);
      drawShadowText(g, "\u9009\u9879", 50, 206, 16777215, 145544);
      if (this.inSubMenu) {
        carSprite.paint(g, centerX, centerY - 24, null);
        // Row i is highlighted when subMenuCursor is i, i + 5 (the training values) or 8 for row
        // 4; before training ends row 3 shows "???".
        for (int i = 0; i < 5; i++) {
          if (i == 3 && !trainingFinished) {
            drawShadowText(g, "???", 48, 63 + i * 29, 8224125, 0);
          } else if (this.subMenuCursor != i && this.subMenuCursor != i + 5 && (this.subMenuCursor != 8 || i != 4)) {
            drawShadowText(g, this.menuItems[i], 44, 60 + i * 29, 16777215, 145544);
          } else {
            drawShadowText(g, this.menuItems[i], 44, 60 + i * 29, 145544, 15719525);
          }
        }
      }
      if (this.shopOpen) {
        // Four nested outlines and a fill make the popup frame; the car shop row uses another
        // colour while nothing is for sale.
        TextUtil.drawRoundRect(g, 40, 100, 160, 105, 10, 10, 12949);
        TextUtil.drawRoundRect(g, 41, 101, 158, 103, 10, 10, 279717);
        TextUtil.drawRoundRect(g, 42, 102, 156, 101, 10, 10, 24006);
        TextUtil.drawRoundRect(g, 43, 103, 154, 99, 10, 10, 24006);
        TextUtil.fillRoundRect(g, 44, 104, 152, 97, 10, 10, 724048);
        shopCursorSprite.paint(g, 120, 124 + this.shopCursor * 30, null);
        TextUtil.drawString(g, "\u9053\u5177\u5e97", 120, 115, 16777215, 17);
        if (carForSale == -1) {
          TextUtil.drawString(g, "\u8f66\u5e97", 120, 145, 8224125, 17);
        } else {
          TextUtil.drawString(g, "\u8f66\u5e97", 120, 145, 16777215, 17);
        }
        TextUtil.drawString(g, "\u5546\u57ce", 120, 175, 16777215, 17);
        GameCanvas.drawHud(g);
      } else {
        GameCanvas.drawHudRight(g);
      }
      if (!promptShown && dialogActive) {
        drawDialog(g);
      }
      // During training, with no dialog or prompt up, the highlight sprite marks the options
      // button, or the sub-menu row for the current training step (dialogId 0, 2, 4 or 8).
      if (!promptShown && !dialogActive && inTraining && !this.shopOpen) {
        highlightSprite.setAnimating(true);
        if (!this.inSubMenu) {
          highlightSprite.paint(g, 83, 208, null);
        } else {
          switch (dialogId) {
          case 0:
            highlightSprite.paint(g, 120, 122, null);
            break;
          case 2:
            highlightSprite.paint(g, 120, 64, null);
            break;
          case 4:
            highlightSprite.paint(g, 120, 92, null);
            break;
          case 8:
            highlightSprite.paint(g, 120, 152, null);
            break;
          default:
            break;
          }
        }
      }
      // newBadgeSprite is loaded once in onMessage step 80, not on screen entry, so every screen
      // can draw it.
      newBadgeSprite.setAnimating(true);
      // Badges appear only with no prompt, dialog or popup; with the sub-menu closed, one badge
      // shows if anything is new or a car is for sale.
      if (!promptShown && !dialogActive && !this.shopOpen) {
        if (newAlbumItems.size() != 0 && this.inSubMenu) {
          newBadgeSprite.paint(g, 90, 157, null);
        }
        if (newAchievements.size() != 0 && this.inSubMenu) {
          newBadgeSprite.paint(g, 90, 187, null);
        }
        if (newMails.size() != 0 && this.inSubMenu) {
          newBadgeSprite.paint(g, 90, 129, null);
        }
        if (!this.inSubMenu && (newAlbumItems.size() != 0 || newAchievements.size() != 0 || newMails.size() != 0 || carForSale != -1)) {
          newBadgeSprite.paint(g, 78, 210, null);
        }
        if (carForSale != -1 && !carShopVisited && this.inSubMenu) {
          newBadgeSprite.paint(g, 90, 100, null);
        }
      }
      if (this.shopOpen && carForSale != -1 && !carShopVisited) {
        newBadgeSprite.paint(g, 159, 154, null);
      }
      break;
    case 5:
      backgroundSprite.paint(g, centerX, centerY, null);
      drawShadowText(g, "\u6d82\u88c5", 35, 200, 16777215, 145544);
      carSprite.paint(g, centerX, centerY, null);
      detailSprite.paint(g, centerX, centerY, null);
      if (this.hasMultipleCars) {
        iconSprite.setAnimating(true);
        iconSprite.paint(g, centerX, centerY, null);
        selectionSprite.setAnimating(true);
        selectionSprite.paint(g, centerX, centerY, null);
      }
      // Stat bars: entries 0, 1 and 3 of the car's carStats row give each bar's width.
      TextUtil.drawRegion(g, this.energyLineImage, 157, 173, 0, 0, carStats[this.selectedCarIndex][0], 3, 0);
      TextUtil.drawRegion(g, this.energyLineImage, 157, 188, 0, 3, carStats[this.selectedCarIndex][1], 3, 0);
      TextUtil.drawRegion(g, this.energyLineImage, 157, 203, 0, 6, carStats[this.selectedCarIndex][3], 3, 0);
      // In paint mode each of the five cans shows its colour, or action 5 when none is left, with
      // the count beside it.
      if (this.paintMode) {
        panelSprite.paint(g, centerX, centerY, null);
        for (int i = 0; i < 5; i++) {
          if (paintCounts[i] == 0) {
            cursorSprite.setAction(5);
          } else {
            cursorSprite.setAction(i);
          }
          cursorSprite.paint(g, 85 + i * 28, 212, null);
          TextUtil.drawString(g, new StringBuffer().append("").append(paintCounts[i]).toString(), 98 + i * 28, 210, 16777215, 24);
        }
        highlightSprite.setAnimating(true);
        highlightSprite.paint(g, 86 + this.paintCursor * 28, 212, null);
      }
      GameCanvas.drawHudRight(g);
      if (inTraining && dialogActive) {
        drawDialog(g);
      }
      break;
    case 6:
      backgroundSprite.paint(g, centerX, centerY, null);
      drawShadowText(g, "\u5546\u5e97", 40, 9, 16777215, 145544);
      panelSprite.paint(g, centerX, centerY, null);
      cursorSprite.setAnimating(true);
      // Owned item sprites in the two slots at x 262 and 290.
      if (ownedItems[0] != -1) {
        selectionSprite.paint(g, 262, 188, null);
      }
      if (ownedItems[1] != -1) {
        detailSprite.paint(g, 290, 188, null);
      }
      if (this.inSlotRow) {
        if (ownedItems[this.slotCursor] != -1) {
          TextUtil.drawString(g, new StringBuffer().append(this.itemPrice).append("").toString(), 185, 123, 65430, 24);
          TextUtil.drawString(g, new StringBuffer().append("").append(money).toString(), 236, 220, 16765440, 20);
          drawWrappedText(g, new StringBuffer().append(this.itemName).append("\uff1a").append(this.itemDesc).toString(),
              30, 150, 156, 44, 9623547);
        }
        cursorSprite.paint(g, 262 + this.slotCursor * 29, 188, null);
      } else {
        // Grid cursor at 32-pixel steps: position 7 is column 2, row 1, drawn at (108, 90).
        cursorSprite.paint(g, 44 + (this.itemCursor % 5 << 5), 58 + (this.itemCursor / 5 << 5), null);
        TextUtil.drawString(g, new StringBuffer().append(this.itemPrice).append("").toString(), 185, 123, 65430, 24);
        TextUtil.drawString(g, new StringBuffer().append("").append(money).toString(), 236, 220, 16765440, 20);
        drawWrappedText(g, new StringBuffer().append(this.itemName).append("\uff1a").append(this.itemDesc).toString(), 30,
            150, 156, 44, 9623547);
        drawShadowText(g, "\u8d2d\u4e70", 46, 205, 16777215, 145544);
      }
      GameCanvas.drawHudRight(g);
      if (inTraining && dialogActive) {
        drawDialog(g);
      }
      break;
    case 7:
      backgroundSprite.paint(g, centerX, centerY, null);
      carSprite.paint(g, centerX, centerY, null);
      detailSprite.paint(g, centerX, centerY, null);
      panelSprite.setAnimating(true);
      panelSprite.paint(g, centerX, centerY, null);
      // getPrice gives 0 for any car id not in its table.
      int price = getPrice(carForSale);
      drawShadowText(g, "\u8d2d\u4e70", 35, 201, 16777215, 145544);
      TextUtil.drawString(g, new StringBuffer().append(price).append("").toString(), 291, 133, 395417, 24);
      TextUtil.drawString(g, new StringBuffer().append(money).append("").toString(), 224, 216, 16765440, 20);
      TextUtil.drawRegion(g, this.energyLineImage, 157, 173, 0, 0, carStats[this.selectedCarIndex][0], 3, 0);
      TextUtil.drawRegion(g, this.energyLineImage, 157, 188, 0, 3, carStats[this.selectedCarIndex][1], 3, 0);
      TextUtil.drawRegion(g, this.energyLineImage, 157, 203, 0, 6, carStats[this.selectedCarIndex][3], 3, 0);
      GameCanvas.drawHudRight(g);
      break;
    case 8:
      drawMail(g);
      break;
    case 9:
      drawAlbum(g);
      break;
    case 10:
      backgroundSprite.paint(g, centerX, centerY, null);
      panelSprite.paint(g, centerX, centerY, null);
      cursorSprite.setAction(this.albumPage);
      cursorSprite.paint(g, centerX, centerY, null);
      if (this.albumPicture == 0 && albumFlags[(this.albumPage << 1) + 1] == 1) {
        iconSprite.setAnimating(true);
        iconSprite.paint(g, centerX, centerY, null);
      }
      if (this.albumPicture == 1 && albumFlags[this.albumPage << 1] == 1) {
        selectionSprite.setAnimating(true);
        selectionSprite.paint(g, centerX, centerY, null);
      }
      GameCanvas.drawHudRight(g);
      break;
    case 11:
      drawHistory(g);
      break;
    case 12:
      // Both backgrounds are tiled twice side by side; the close one is placed so its bottom sits
      // at y 110.
      TextUtil.drawImage(g, SaveData.farBackground, 0, 0, 0);
      TextUtil.drawImage(g, SaveData.closeBackground, 0, 110 - SaveData.closeBackground.getHeight(), 0);
      TextUtil.drawImage(g, SaveData.farBackground, SaveData.farBackground.getWidth(), 0, 0);
      TextUtil.drawImage(g, SaveData.closeBackground, SaveData.closeBackground.getWidth(), 110 - SaveData.closeBackground.getHeight(), 0);
      backgroundSprite.paint(g, centerX, centerY, null);
      this.backEffect.paint(g, 175);
      this.middleEffect.paint(g, 175);
      iconSprite.paint(g, centerX, centerY, null);
      selectionSprite.setAnimating(true);
      selectionSprite.paint(g, 257, 170, null);
      panelSprite.setAction(this.preRaceCursor);
      panelSprite.paint(g, centerX, centerY, null);
      // Each row is drawn highlighted and shifted right when preRaceCursor holds one of its two
      // values; the casino row is live only on the event stage.
      if (this.preRaceCursor != 0 && this.preRaceCursor != 2) {
        drawShadowText(g, this.menuOptions[0], 30, 143, 16777215, 145544);
      } else {
        drawShadowText(g, this.menuOptions[0], 46, 143, 145544, 15719525);
      }
      if (this.preRaceCursor != 1 && this.preRaceCursor != 4) {
        drawShadowText(g, this.menuOptions[2], 30, 210, 16777215, 145544);
      } else {
        drawShadowText(g, this.menuOptions[2], 46, 210, 145544, 15719525);
      }
      if (eventStageIndex != -1 && this.selectedSlot == this.stageToSlot[eventStageIndex]) {
        if (this.preRaceCursor == 3) {
          drawShadowText(g, this.menuOptions[1], 46, 176, 145544, 15719525);
        } else {
          drawShadowText(g, this.menuOptions[1], 30, 176, 16777215, 145544);
        }
      } else {
        drawShadowText(g, this.menuOptions[1], 30, 176, 8224125, 0);
      }
      if (this.preRaceCursor != 5 && this.preRaceCursor != 6) {
        drawShadowText(g, this.menuOptions[3], 290, 210, 16777215, 145544);
      } else {
        drawShadowText(g, this.menuOptions[3], 260, 210, 145544, 15719525);
      }
      // The change-car arrows appear only while that row is highlighted and more than one car is
      // owned; otherwise marker frames are drawn there.
      if (this.hasMultipleCars && (this.preRaceCursor == 5 || this.preRaceCursor == 6)) {
        carSprite.setAnimating(true);
        carSprite.paint(g, 262, 128, null);
        highlightSprite.paint(g, 262, 190, null);
        highlightSprite.setAnimating(true);
        break;
      }
      if (this.preRaceCursor != 5 && this.preRaceCursor != 6) {
        break;
      }
      markerSprite.setAction(1);
      markerSprite.paint(g, 262, 128, null);
      markerSprite.setAction(0);
      markerSprite.paint(g, 262, 190, null);
      markerSprite.paint(g, 259, 192, null);
      break;
    case 13:
      drawCasino(g);
      break;
    case 14:
      backgroundSprite.paint(g, centerX, centerY, null);
      panelSprite.paint(g, centerX, centerY, null);
      GameCanvas.drawHud(g);
      break;
    case 15:
      this.mallScreen.paint(g);
      break;
    default:
      break;
    }
    // Drawn last so the prompt sits above the current screen, followed by the HUD.
    if (promptShown) {
      drawPrompt(g);
      GameCanvas.drawHud(g);
    }
  }

  /**
   * Shared by help and about. Key 0 scrolls up 4 pixels if that stays at or above 0; key 2 scrolls
   * down while the text extends past the 200-pixel view; key 6 resets and returns to the previous
   * screen.
   */
  private void handleScrollKey(int key)
  {
    switch (key) {
    case 0:
      if (this.scrollOffset - 4 >= 0) {
        this.scrollOffset -= 4;
        return;
      }
      break;
    case 2:
      if (this.wrappedLines.length > this.visibleLines
          && this.scrollOffset < this.wrappedLines.length * (TextUtil.fontHeight + 2) - this.visibleHeight) {
        this.scrollOffset += 4;
      }
      break;
    case 4:
      GameCanvas.requestRepaint();
      return;
    case 6:
      this.scrollOffset = 0;
      setScreenState(previousState);
      GameCanvas.requestRepaint();
      return;
    default:
      break;
    }
  }

  /**
   * Draws the text one pixel down and right in the shadow colour, then in place in the main
   * colour, both with anchor 17.
   */
  private static void drawShadowText(Graphics g, String text, int x, int y, int color, int shadowColor)
  {
    TextUtil.drawString(g, text, x + 1, y + 1, shadowColor, 17);
    TextUtil.drawString(g, text, x, y, color, 17);
  }

  /**
   * Map keys: on the stage layer keys 1 and 3 jump between unlocked slots and keys 0 and 2 move
   * among slots 2 to 5; inside the sub-menu keys 0 and 2 move the row; the popup and an open
   * prompt take the keys first.
   */
  private void handleMapKey(int key)
  {
    keySwitch:
    switch (key) {
    case 0:
      if (!promptShown && (!inTraining || !dialogActive)) {
        // The popup cursor wraps over 0 to 2 and skips the car shop (1) while carForSale is -1;
        // during training it stays on 0.
        if (this.shopOpen) {
          this.shopCursor--;
          if (inTraining) {
            this.shopCursor = 0;
            return;
          }
          if (this.shopCursor < 0) {
            this.shopCursor = 2;
          }
          if (carForSale == -1 && this.shopCursor == 1) {
            this.shopCursor = 0;
            return;
          }
          break;
        }
        // From slots 3 to 5, walks down to the nearest unlocked slot and takes it only if it lies
        // in 2 to 5.
        if (!this.inSubMenu && this.selectedSlot > 2 && this.selectedSlot < 6 && this.selectedSlot > 0) {
          byte slot = this.selectedSlot;
          do {
            slot--;
            if (this.slotToStage[slot] <= unlockedStage) {
              if (slot > 1 && slot < 6) {
                this.selectedSlot = slot;
              }
              break;
            }
          } while (slot > 0);
        }
        // The sub-menu row runs 5 to 8 before training ends and 0 to 4 after; the car sprite's
        // action follows.
        if (!trainingFinished) {
          if (this.subMenuCursor > 5) {
            this.subMenuCursor--;
          }
        } else if (this.subMenuCursor > 0) {
          this.subMenuCursor--;
        }
        carSprite.setAction(this.subMenuCursor);
        return;
      }
      break;
    case 1:
      // Walks up to the next unlocked slot: from a slot outside 3 to 5 the first found is taken,
      // from inside only one above 5.
      if (!promptShown && !this.shopOpen && !inTraining && !this.inSubMenu && this.selectedSlot < 7) {
        byte slot = this.selectedSlot;
        do {
          slot++;
          if (this.slotToStage[slot] <= unlockedStage) {
            if (this.selectedSlot <= 2 || this.selectedSlot >= 6) {
              this.selectedSlot = slot;
              break keySwitch;
            }
            if (slot > 5) {
              this.selectedSlot = slot;
              break keySwitch;
            }
          }
        } while (slot < 7);
        return;
      }
      break;
    case 2:
      if (!promptShown && (!inTraining || !dialogActive)) {
        if (this.shopOpen) {
          this.shopCursor++;
          if (inTraining) {
            this.shopCursor = 0;
            return;
          }
          if (this.shopCursor > 2) {
            this.shopCursor = 0;
          }
          if (carForSale == -1 && this.shopCursor == 1) {
            this.shopCursor = 2;
            return;
          }
          break;
        }
        if (!this.inSubMenu && this.selectedSlot > 1 && this.selectedSlot < 5 && this.selectedSlot < 7) {
          byte slot = this.selectedSlot;
          do {
            slot++;
            if (this.slotToStage[slot] <= unlockedStage) {
              if (slot > 1 && slot < 6) {
                this.selectedSlot = slot;
              }
              break;
            }
          } while (slot < 7);
        }
        if (!trainingFinished) {
          if (this.subMenuCursor < 8) {
            this.subMenuCursor++;
          }
        } else if (this.subMenuCursor < 4) {
          this.subMenuCursor++;
        }
        carSprite.setAction(this.subMenuCursor);
        return;
      }
      break;
    case 3:
      if (!promptShown && !this.shopOpen && !inTraining && !this.inSubMenu && this.selectedSlot > 0) {
        byte slot = this.selectedSlot;
        // Slot 6 goes straight to slot 3; otherwise the walk mirrors key 1 and, when starting
        // inside 3 to 5, only takes a slot below 2.
        if (this.selectedSlot == 6) {
          this.selectedSlot = 3;
          break;
        }
        do {
          slot--;
          if (this.slotToStage[slot] <= unlockedStage) {
            if (this.selectedSlot <= 2 || this.selectedSlot >= 6) {
              this.selectedSlot = slot;
              break keySwitch;
            }
            if (slot < 2) {
              this.selectedSlot = slot;
              break keySwitch;
            }
          }
        } while (slot > 0);
        return;
      }
      break;
    case 4:
      // Confirming the training-drive prompt starts the drive on stage 1 with car sprite 21 in the
      // first race slot.
      if (promptShown && dialogId == 7) {
        SaveData.currentStage = 1;
        joinCars[0][0] = 21;
        this.canvas.changeState(3);
        promptShown = false;
        promptText = null;
        return;
      }
      if (promptShown) {
        promptShown = false;
        promptText = null;
        return;
      }
      // Choosing a shop entry closes the popup; during training only the item shop and the mall,
      // at step 4, open, and the item shop starts dialog (0, 5).
      if (this.shopOpen) {
        this.shopOpen = false;
        if (this.shopCursor == 0) {
          if (inTraining && dialogId != 4) {
            break;
          }
          if (inTraining) {
            dialogActive = true;
            sentenceIndex = 0;
            loadSentence(0, 5, 0);
          }
          setScreenState((byte) 6);
        } else if (this.shopCursor == 1) {
          setScreenState((byte) 7);
        } else {
          if (inTraining && dialogId != 4) {
            break;
          }
          mallReturnState = 4;
          setScreenState((byte) 15);
        }
        this.shopCursor = 0;
        return;
      }
      // While a dialog is open, confirm only advances it.
      if (inTraining && dialogActive) {
        playSentence(dialogGroup, dialogIndex);
        return;
      }
      if (dialogActive) {
        playSentence(dialogGroup, dialogIndex);
        return;
      }
      // On the stage layer, confirm takes the stage of the selected slot and opens pre-race, whose
      // entry code then sets the starting row; during training the stage layer does not open
      // pre-race.
      if (!this.inSubMenu) {
        if (!inTraining) {
          SaveData.currentStage = this.slotToStage[this.selectedSlot];
          if (eventStageIndex != -1 && this.selectedSlot == this.stageToSlot[eventStageIndex]) {
            this.preRaceCursor = 4;
          } else {
            this.preRaceCursor = 0;
          }
          setScreenState((byte) 12);
          GameCanvas.requestRepaint();
          return;
        }
        break;
      }
      // subMenuCursor to target: 0 or 5 opens paint, 1 or 6 the shop popup, 2 or 7 mail, 3 the
      // album, and 4 or 8 history.
      switch (this.subMenuCursor) {
      // During training each entry opens only at its step (dialogId 2 for paint, 4 for shop, 0 for
      // mail, 8 for album) and starts that screen's tutorial dialog; history stays closed until
      // training ends.
      case 0:
      case 5:
        if (inTraining && dialogId != 2) {
          break;
        }
        if (inTraining) {
          dialogActive = true;
          sentenceIndex = 0;
          loadSentence(0, 3, 0);
        }
        setScreenState((byte) 5);
        return;
      case 1:
      case 6:
        if (inTraining && dialogId != 4) {
          break;
        }
        this.shopOpen = true;
        return;
      case 2:
      case 7:
        if (inTraining && dialogId != 0) {
          break;
        }
        if (inTraining) {
          dialogActive = true;
          sentenceIndex = 0;
          loadSentence(0, 1, 0);
        }
        setScreenState((byte) 8);
        return;
      case 3:
        if (inTraining && dialogId != 8) {
          break;
        }
        if (inTraining) {
          dialogActive = true;
          sentenceIndex = 0;
          loadSentence(0, 9, 0);
        }
        setScreenState((byte) 9);
        return;
      case 4:
      case 8:
        if (!inTraining) {
          setScreenState((byte) 11);
        }
        break;
      default:
        break;
      }
      break;
    case 5:
      // Key 5 opens the sub-menu, starting during training at the row for the current step, and
      // closes it outside training.
      if (!promptShown && !this.shopOpen) {
        if (inTraining && dialogActive) {
          break;
        }
        if (!this.inSubMenu) {
          this.inSubMenu = true;
          if (!trainingFinished) {
            this.subMenuCursor = 5;
          } else {
            this.subMenuCursor = 0;
          }
          if (inTraining) {
            switch (dialogId) {
            case 0:
              this.subMenuCursor = 7;
              break;
            case 2:
              this.subMenuCursor = 5;
              break;
            case 4:
              this.subMenuCursor = 6;
              break;
            case 8:
              this.subMenuCursor = 3;
              break;
            default:
              break;
            }
          }
          carSprite.setAction(this.subMenuCursor);
          return;
        }
        if (!inTraining) {
          this.inSubMenu = false;
          this.subMenuCursor = 0;
          carSprite.setAction(this.subMenuCursor);
          return;
        }
        break;
      }
      // With a prompt open, key 5 answers it: the activation prompt charges through billing and
      // saves on success or returns to the title on failure; the training-drive prompt starts the
      // drive.
      if (activationPrompt) {
        if (GameCanvas.billing.pay(4, 1, 1, PurchaseScreen.itemDescriptions[0])) {
          activationPrompt = false;
          activationRequired = false;
          activated = true;
          SaveData.save();
        } else {
          this.subMenuCursor = 0;
          this.bgOffsetX = 40;
          setScreenState((byte) 0);
        }
      } else if (dialogId == 7) {
        SaveData.currentStage = 1;
        joinCars[0][0] = 21;
        this.canvas.changeState(3);
      }
      promptShown = false;
      promptText = null;
      return;
    case 6:
      // Declining the training drive ends training as done, queues the album 0 badge and saves;
      // declining activation returns to the title.
      if (promptShown) {
        if (dialogId == 7) {
          dialogId = 0;
          inTraining = false;
          trainingFinished = true;
          promptShown = false;
          promptText = null;
          dialogActive = false;
          trainingPending = false;
          newAlbumItems.addElement(new Short((short) 0));
          SaveData.save();
          return;
        }
        if (activationPrompt) {
          this.subMenuCursor = 0;
          setScreenState((byte) 0);
          promptShown = false;
          promptText = null;
          System.out.println(new StringBuffer().append("prompt=").append(promptShown).toString());
          return;
        }
        break;
      }
      // Back closes the popup, then the sub-menu, then leaves the map for the title; during
      // training it does nothing.
      if (this.shopOpen) {
        this.shopCursor = 0;
        this.shopOpen = false;
        return;
      }
      if (!inTraining) {
        if (this.inSubMenu) {
          this.inSubMenu = false;
          this.subMenuCursor = 0;
          carSprite.setAction(this.subMenuCursor);
          return;
        }
        this.subMenuCursor = 0;
        this.bgOffsetX = 40;
        setScreenState((byte) 0);
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws the portrait when there is one, then the box, then up to two lines of the current page
   * at 20-pixel spacing.
   */
  public static void drawDialog(Graphics g)
  {
    dialogY = 196;
    portraitX = 270;
    if (portraitIndex != -1) {
      portraitSprite.paint(g, portraitX, dialogY - 8, null);
    }
    dialogBoxSprite.paint(g, centerX, centerY + 14, null);
    if (dialogLines.length <= 2) {
      for (int i = 0; i < dialogLines.length; i++) {
        TextUtil.drawString(g, dialogLines[i], 15, dialogY + i * 20, 16777215, 0);
      }
      return;
    }
    // two lines per page; the last page may hold a single line
    if (dialogLines.length / 2 == dialogPage && (dialogPage << 1) + 2 > dialogLines.length) {
      for (int i = dialogPage << 1; i < dialogLines.length; i++) {
        TextUtil.drawString(g, dialogLines[i], 15, dialogY + 20 * (i % 2), 16777215, 0);
      }
      return;
    }
    for (int i = dialogPage << 1; i < 2 + (dialogPage << 1); i++) {
      TextUtil.drawString(g, dialogLines[i], 15, dialogY + 20 * (i % 2), 16777215, 0);
    }
  }

  /**
   * Advances the running dialog by one page or one sentence. With more than two lines the page
   * counter goes first; once it passes the last page the next sentence is loaded, and after the
   * last page of the last sentence the dialog closes and the end actions run.
   */
  public static void playSentence(int group, int index)
  {
    Dialog dialog = resources.scripts.getDialog(group, index);
    int lastSentence = dialog.sentences.length - 1;
    System.out.println(new StringBuffer().append("curSentence=").append(sentenceIndex).append(", sentenceLength=").append(lastSentence)
        .toString());
    if (sentenceIndex < lastSentence) {
      // With 5 lines there are 3 pages: two presses show pages 1 and 2, and the third reaches 3
      // and loads the next sentence. For two lines or fewer the page counter is not touched.
      if (dialogLines.length <= 2 || ++dialogPage >= dialogPageCount) {
        loadSentence(group, index, ++sentenceIndex);
        return;
      }
    } else if (sentenceIndex != lastSentence || dialogPageCount < dialogLines.length / 2 || ++dialogPage >= dialogPageCount) {
      dialogActive = false;
      // Dialog (0, 10) ends training, and dialog (0, 6) opens the training-drive question with
      // dialogId 7.
      if (group == 0 && index == 10) {
        inTraining = false;
        trainingPending = false;
        SaveData.save();
      } else if (group == 0 && index == 6) {
        dialogId = 7;
        promptShown = true;
        promptText = "\u662f\u5426\u8fdb\u5165\u57f9\u8bad\u8bd5\u9a7e\uff1f|\u662f                           \u5426";
        setPromptText("\u662f\u5426\u8fdb\u5165\u57f9\u8bad\u8bd5\u9a7e\uff1f|\u662f                           \u5426");
      }
      // Flags that SaveData set before the dialog started are handled here once it closes.
      if (SaveData.raceDialogPending) {
        // A race dialog has closed: story entry 0 and album entry 2 are marked and the record is
        // saved.
        SaveData.raceDialogPending = false;
        storyFlags[0] = 1;
        if (albumFlags[2] != 1) {
          albumFlags[2] = 1;
          newAlbumItems.addElement(new Short((short) 2));
        }
        SaveData.save();
      }
      // A bet dialog has closed: the bet is cleared and SaveData moves to state 4.
      if (SaveData.betDialogPending) {
        SaveData.betDialogPending = false;
        betPlaced = false;
        SaveData.changeState((byte) 4);
      }
    }
  }

  /**
   * Paint keys: 1 and 3 cycle owned cars, or the colour in paint mode; 5 enters paint mode; 4
   * applies a colour in paint mode, otherwise chooses the shown car; 6 backs out one level.
   */
  private void handlePaintKey(int key)
  {
    byte carCount = 0;
    for (int i = 0; i < ownedCars.length; i++) {
      if (ownedCars[i] != -1) {
        carCount++;
      }
    }
    if (carCount > 1) {
      this.hasMultipleCars = true;
    }
    switch (key) {
    case 1:
      if (!promptShown && (!inTraining || !dialogActive)) {
        if (this.paintMode) {
          this.paintCursor = ++this.paintCursor > 4 ? 4 : this.paintCursor;
          break;
        }
        // Next slot if it holds a car, otherwise back to slot 0; the car sprite, its action and
        // the stat panel follow the slot.
        if (this.selectedCarIndex < 5 && ownedCars[this.selectedCarIndex + 1] != -1) {
          this.selectedCarIndex++;
        } else {
          this.selectedCarIndex = 0;
        }
        if (carSprite != null) {
          carSprite.release();
          carSprite = null;
        }
        carSprite = new Sprite(resources, ownedCars[this.selectedCarIndex]);
        carSprite.setAction(this.selectedCarIndex);
        detailSprite.setAction(this.selectedCarIndex);
      }
      break;
    case 3:
      if (!promptShown && (!inTraining || !dialogActive)) {
        if (this.paintMode) {
          this.paintCursor = --this.paintCursor < 0 ? 0 : this.paintCursor;
          break;
        }
        // From slot 0 it searches down from slot 5 for the last owned car; if only slot 0 is owned
        // the loop stops after slot 1 and slot 0 stays.
        if (this.selectedCarIndex <= 0) {
          int i = 5;
          do {
            if (ownedCars[i] != -1) {
              this.selectedCarIndex = (byte) i;
              break;
            }
          } while (--i != 0);
        } else {
          this.selectedCarIndex--;
        }
        if (carSprite != null) {
          carSprite.release();
          carSprite = null;
        }
        carSprite = new Sprite(resources, ownedCars[this.selectedCarIndex]);
        carSprite.setAction(this.selectedCarIndex);
        detailSprite.setAction(this.selectedCarIndex);
      }
      break;
    case 4:
      if (promptShown) {
        promptShown = false;
        promptText = null;
        break;
      }
      if (inTraining && dialogActive) {
        playSentence(0, 3);
        break;
      }
      if (this.paintMode) {
        // A colour is applied only with a can in stock and a car not already in that colour; each
        // list below is one column of carIdGrid.
        if (paintCounts[this.paintCursor] > 0) {
          boolean sameColor = false;
          short car = ownedCars[this.selectedCarIndex];
          switch (this.paintCursor) {
          case 0:
            if (car != 6 && car != 16 && car != 21 && car != 11 && car != 26 && car != 0) {
              break;
            }
            sameColor = true;
            break;
          case 1:
            if (car != 8 && car != 18 && car != 23 && car != 13 && car != 28 && car != 2) {
              break;
            }
            sameColor = true;
            break;
          case 2:
            if (car != 7 && car != 17 && car != 22 && car != 12 && car != 27 && car != 3) {
              break;
            }
            sameColor = true;
            break;
          case 3:
            if (car != 9 && car != 19 && car != 24 && car != 14 && car != 29 && car != 5) {
              break;
            }
            sameColor = true;
            break;
          case 4:
            if (car != 10 && car != 20 && car != 25 && car != 15 && car != 30 && car != 4) {
              break;
            }
            sameColor = true;
            break;
          default:
            break;
          }
          if (sameColor) {
            promptShown = true;
            setPromptText(promptText = new StringBuffer().append("\u5bf9\u4e0d\u8d77!\u5f53\u524d\u8f66\u5df2\u7ecf\u662f")
                .append(this.colorNames[this.paintCursor]).append("\u8272\u3002").toString());
            break;
          }
          // Uses a can, records the colour and swaps the car to carIdGrid[slot][colour]; slot 1's
          // car 6 painted with colour 2 becomes car 7.
          paintCounts[this.paintCursor]--;
          carColors[this.selectedCarIndex] = this.paintCursor;
          if (carSprite != null) {
            carSprite.release();
            carSprite = null;
          }
          carSprite = new Sprite(resources, this.carIdGrid[this.selectedCarIndex][carColors[this.selectedCarIndex]]);
          carSprite.setAction(this.selectedCarIndex);
          ownedCars[this.selectedCarIndex] = this.carIdGrid[this.selectedCarIndex][carColors[this.selectedCarIndex]];
          // car type of the current sprite id
          short sprite = currentCarSprite;
          // currentType is the carColorGrid row of the driven sprite; only when the repainted car
          // is of that type does currentCarSprite move to its new sprite, for example from 35 to
          // 39.
          int currentType = sprite >= 0 && sprite <= 4 ? 0
              : sprite >= 35 && sprite <= 39 ? 1
              : sprite >= 25 && sprite <= 29 ? 2
              : sprite >= 30 && sprite <= 34 ? 3 : sprite >= 15 && sprite <= 19 ? 4 : sprite >= 20 && sprite <= 24 ? 5 : -1;
          if (carTypeOf(ownedCars[this.selectedCarIndex]) == currentType) {
            for (int i = 0; i < this.carIdGrid.length; i++) {
              for (int j = 0; j < this.carIdGrid[i].length; j++) {
                if (this.carIdGrid[i][j] == ownedCars[this.selectedCarIndex]) {
                  currentCarSprite = this.carColorGrid[i][j];
                  break;
                }
              }
            }
          }
          paintCount++;
          break;
        }
        promptShown = true;
        setPromptText(promptText = new StringBuffer().append("\u5bf9\u4e0d\u8d77\u5f53\u524d\u6ca1\u6709").append(this.colorNames[this.paintCursor])
            .append("\u8272\u7684\u6cb9\u6f06\u5237\uff0c\u5982\u679c\u60a8\u9700\u8981\uff0c\u53ef\u4ee5\u5230\u5546\u5e97\u8d2d\u4e70\uff01")
            .toString());
        break;
      }
      // Outside paint mode, confirm chooses the shown car: it opens the prompt below and sets
      // currentCarSprite to that car's sprite.
      promptShown = true;
      setPromptText(promptText = new StringBuffer().append("\u5f53\u524d\u7528\u8f66\u4e3a\uff1a").append(this.carNames[this.selectedCarIndex]).toString());
      for (int i = 0; i < this.carIdGrid.length; i++) {
        for (int j = 0; j < this.carIdGrid[i].length; j++) {
          if (this.carIdGrid[i][j] == ownedCars[this.selectedCarIndex]) {
            currentCarSprite = this.carColorGrid[i][j];
            break;
          }
        }
      }
      break;
    case 5:
      if (promptShown) {
        // The prompt from key 4 is recognised by its prefix; answering it saves and leaves the
        // screen, while any other prompt just closes.
        if (promptText.startsWith("\u5f53\u524d\u7528\u8f66\u4e3a")) {
          this.paintCursor = 0;
          SaveData.save();
          setScreenState(previousState);
        }
        promptShown = false;
        promptText = null;
        break;
      }
      if (inTraining && dialogActive || this.paintMode) {
        break;
      }
      this.paintMode = true;
      break;
    case 6:
      if (promptShown) {
        promptShown = false;
        promptText = null;
        break;
      }
      if (inTraining && dialogActive) {
        break;
      }
      if (this.paintMode) {
        this.paintMode = false;
        this.paintCursor = 0;
        break;
      }
      // Leaving paint in training starts dialog (0, 4), whose dialogId 4 opens the shop step.
      if (inTraining && !dialogActive) {
        dialogActive = true;
        sentenceIndex = 0;
        this.inSubMenu = false;
        loadSentence(0, 4, 0);
      }
      this.paintCursor = 0;
      SaveData.save();
      setScreenState(previousState);
      break;
    default:
      break;
    }
    GameCanvas.requestRepaint();
  }

  /**
   * Confirm opens the purchase question, and confirming again buys when money suffices; a
   * completed purchase breaks to the setScreenState call below, so buying leaves the car shop.
   * Back with no prompt also leaves.
   */
  private void handleCarShopKey(int key)
  {
    switch (key) {
    case 4:
    case 5:
      if (promptShown) {
        if (money - getPrice(carForSale) >= 0) {
          promptShown = false;
          promptText = null;
          money -= getPrice(carForSale);
          for (int i = 0; i < ownedCars.length; i++) {
            if (ownedCars[i] == -1) {
              ownedCars[i] = carForSale;
              break;
            }
          }
          if ((totalSpent += getPrice(carForSale)) > 20000000 && albumFlags[1] != 1) {
            albumFlags[1] = 1;
            newAlbumItems.addElement(new Short((short) 1));
          }
          // Clearing the offer and its counter ends it, and the map popup skips the car shop row
          // again.
          carForSale = -1;
          carSaleCounter = 0;
          SaveData.save();
          break;
        }
        promptShown = true;
        promptText = "\u5bf9\u4e0d\u8d77\uff01\u60a8\u7684\u94b1\u4e0d\u591f\u5566\uff1f";
        setPromptText("\u5bf9\u4e0d\u8d77\uff01\u60a8\u7684\u94b1\u4e0d\u591f\u5566\uff1f");
        return;
      }
      promptShown = true;
      promptText = "\u786e\u5b9a\u8d2d\u4e70\uff1f|\u662f          \u5426";
      setPromptText("\u786e\u5b9a\u8d2d\u4e70\uff1f|\u662f          \u5426");
      return;
    case 6:
      if (promptShown) {
        promptShown = false;
        promptText = null;
        return;
      }
      break;
    default:
      return;
    }
    setScreenState(previousState);
  }

  /**
   * Price of each car that can be offered; ids not listed give 0.
   */
  private static int getPrice(short carId)
  {
    int price = 0;
    switch (carId) {
    case 0:
      price = 365000;
      break;
    case 6:
      price = 659000;
      break;
    case 13:
      price = 1480000;
      break;
    case 20:
      price = 2258000;
      break;
    case 22:
      price = 4380000;
      break;
    case 29:
      price = 24500000;
      break;
    default:
      break;
    }
    return price;
  }

  /**
   * Maps item ids 24 to 31 to text records 0 to 7; anything else gives 0.
   */
  private static int getItemIndex(short item)
  {
    int index = 0;
    switch (item) {
    case 24:
      index = 0;
      break;
    case 25:
      index = 1;
      break;
    case 26:
      index = 2;
      break;
    case 27:
      index = 3;
      break;
    case 28:
      index = 4;
      break;
    case 29:
      index = 5;
      break;
    case 30:
      index = 6;
      break;
    case 31:
      index = 7;
      break;
    default:
      break;
    }
    return index;
  }

  /**
   * Grid positions above 8 all read record 8, so the five paint cells share one name, price and
   * description; in the slot row the owned item's record is used, and an empty slot leaves the
   * previous text.
   */
  private void loadItemInfo()
  {
    if (!this.inSlotRow) {
      this.itemName = resources.texts.getRecord(2, this.itemCursor > 8 ? 8 : this.itemCursor).getString(0);
      this.itemPrice = resources.texts.getRecord(2, this.itemCursor > 8 ? 8 : this.itemCursor).getInt(1);
      this.itemDesc = resources.texts.getRecord(2, this.itemCursor > 8 ? 8 : this.itemCursor).getString(2);
      return;
    }
    if (ownedItems[this.slotCursor] != -1) {
      this.itemName = resources.texts.getRecord(2, getItemIndex(ownedItems[this.slotCursor])).getString(0);
      this.itemPrice = resources.texts.getRecord(2, getItemIndex(ownedItems[this.slotCursor])).getInt(1);
      this.itemDesc = resources.texts.getRecord(2, getItemIndex(ownedItems[this.slotCursor])).getString(2);
    }
  }

  /**
   * Draws the five visible mail rows, the wrapped body with its scroll bar, and arrows when more
   * mails lie above or below the window.
   */
  private void drawMail(Graphics g)
  {
    backgroundSprite.paint(g, centerX, centerY, null);
    drawShadowText(g, "\u90ae\u4ef6", 40, 9, 16777215, 145544);
    for (int i = 0; i < 5; i++) {
      if (this.mailCursor == i) {
        panelSprite.setAction(1);
      } else if (this.mailList[i] == 0) {
        panelSprite.setAction(2);
      } else {
        panelSprite.setAction(0);
      }
      panelSprite.paint(g, 225, 60 + i * 25, null);
      if (this.mailList[i] != 0) {
        TextUtil.drawString(g, resources.texts.getRecord(0, this.mailList[i + this.mailTop] - 1).getString(1), 225, 51 + i * 25, 16777215, 17);
        if (newMails.contains(new Short((short) (this.mailList[i + this.mailTop] - 1)))) {
          newBadgeSprite.setAnimating(true);
          newBadgeSprite.paint(g, 215, 60 + i * 25, null);
        }
      }
    }
    if (this.mailLines != null) {
      for (int i = 0; i < this.mailLines.length; i++) {
        TextUtil.drawClippedString(g, this.mailLines[i], 22, 62 + TextUtil.fontHeight * i - this.mailScroll, 9623547, 0, this.mailClip);
      }
      if (this.mailLines.length > this.mailClip[3] / TextUtil.font.getHeight()) {
        TextUtil.drawLine(g, 142, 61, 142, 208, 16777215);
        // The thumb uses 120 pixels of track over lines times 20: 12 lines give 240, so at offset
        // 60 the thumb starts at 91 and is 60 high.
        TextUtil.fillRect(g, 141, 61 + this.mailScroll * 120 / (this.mailLines.length * 20), 3, 14400 / (this.mailLines.length * 20), 65280);
      }
    }
    GameCanvas.drawHudRight(g);
    if (inTraining && dialogActive) {
      drawDialog(g);
    }
    if (this.mailTop > 0) {
      iconSprite.setAnimating(true);
      iconSprite.paint(g, 160, 40, null);
    }
    if (this.mailCursor < 4 && this.mailList[5] != 0 && this.mailTop == 0
        || this.mailTop + 5 < this.mailList.length && this.mailList[this.mailTop + 5] != 0) {
      selectionSprite.setAnimating(true);
      selectionSprite.paint(g, 160, 180, null);
    }
  }

  /**
   * Chooses the picture shown with the selected mail: mails 1 to 8, 19 and 20 use entry 8, 10 to
   * 12 entry 2, 13 and 14 entry 0, 15 and 16 entry 6, 17 and 18 entry 4; other ids leave no
   * picture.
   */
  private void updateMailIcon()
  {
    if (cursorSprite != null) {
      cursorSprite.release();
      cursorSprite = null;
    }
    short mail = this.mailList[this.mailCursor + this.mailTop];
    if (mail > 0 && mail <= 8 || mail == 19 || mail == 20) {
      cursorSprite = new Sprite(resources, pictureSpriteIds[8]);
      cursorSprite.setAction(0);
      return;
    }
    if (mail >= 10 && mail <= 12) {
      cursorSprite = new Sprite(resources, pictureSpriteIds[2]);
      cursorSprite.setAction(0);
      return;
    }
    if (mail != 13 && mail != 14) {
      if (mail != 15 && mail != 16) {
        if (mail == 17 || mail == 18) {
          cursorSprite = new Sprite(resources, pictureSpriteIds[4]);
          cursorSprite.setAction(0);
        }
        return;
      }
      cursorSprite = new Sprite(resources, pictureSpriteIds[6]);
      cursorSprite.setAction(0);
      return;
    }
    cursorSprite = new Sprite(resources, pictureSpriteIds[0]);
    cursorSprite.setAction(0);
  }

  /**
   * Keys 0 and 3 go back one page and 1 and 2 forward, wrapping over 0 to 4; a fully locked page
   * is not entered but raises the unlock question.
   */
  private void handleAlbumKey(int key)
  {
    switch (key) {
    case 0:
    case 3:
      if (inTraining && dialogActive) {
        break;
      }
      this.nextAlbumPage = this.albumPage;
      this.nextAlbumPage = --this.nextAlbumPage < 0 ? 4 : this.nextAlbumPage;
      if (albumFlags[this.nextAlbumPage << 1] == -1 && albumFlags[(this.nextAlbumPage << 1) + 1] == -1) {
        this.unlockPrompt = true;
        promptShown = true;
        promptText = "\u9700\u5f00\u542f\uff0c\u662f\u5426\u5f00\u542f\uff1f|\u662f                           \u5426";
        setPromptText("\u9700\u5f00\u542f\uff0c\u662f\u5426\u5f00\u542f\uff1f|\u662f                           \u5426");
      } else {
        this.albumPage = (byte) this.nextAlbumPage;
      }
      backgroundSprite.setAction(this.albumPage);
      return;
    case 1:
    case 2:
      if (inTraining && dialogActive) {
        break;
      }
      this.nextAlbumPage = this.albumPage;
      this.nextAlbumPage = ++this.nextAlbumPage > 4 ? 0 : this.nextAlbumPage;
      if (albumFlags[this.nextAlbumPage << 1] == -1 && albumFlags[(this.nextAlbumPage << 1) + 1] == -1) {
        this.unlockPrompt = true;
        promptShown = true;
        promptText = "\u9700\u5f00\u542f\uff0c\u662f\u5426\u5f00\u542f\uff1f|\u662f                           \u5426";
        setPromptText("\u9700\u5f00\u542f\uff0c\u662f\u5426\u5f00\u542f\uff1f|\u662f                           \u5426");
      } else {
        this.albumPage = (byte) this.nextAlbumPage;
      }
      backgroundSprite.setAction(this.albumPage);
      break;
    case 4:
    case 5:
      // Confirm opens the picture screen for a page with anything unlocked; with the unlock
      // question open it charges through billing, and on success unlocks every album entry, adds
      // 5000000 money and saves.
      if (inTraining && dialogActive) {
        playSentence(0, 9);
      } else if (!promptShown && (albumFlags[this.albumPage << 1] != -1 || albumFlags[(this.albumPage << 1) + 1] != -1)) {
        setScreenState((byte) 10);
      }
      if (promptShown && this.unlockPrompt) {
        promptShown = false;
        this.unlockPrompt = false;
        if (GameCanvas.billing.pay(2, 4, 3, PurchaseScreen.itemDescriptions[3])) {
          for (int i = 0; i < albumFlags.length; i++) {
            albumFlags[i] = 1;
          }
          money += 5000000;
          SaveData.save();
          return;
        }
      }
      break;
    case 6:
      if (promptShown && this.unlockPrompt) {
        promptShown = false;
        this.unlockPrompt = false;
        return;
      }
      if (inTraining && dialogActive) {
        break;
      }
      // Leaving the album in training starts dialog (0, 10), whose end finishes training.
      if (inTraining && !dialogActive) {
        dialogActive = true;
        this.inSubMenu = false;
        sentenceIndex = 0;
        this.albumPage = 0;
        setScreenState((byte) 4);
        loadSentence(0, 10, 0);
        return;
      }
      this.albumPage = 0;
      setScreenState((byte) 4);
      return;
    default:
      break;
    }
  }

  private void drawAlbum(Graphics g)
  {
    backgroundSprite.setAnimating(true);
    backgroundSprite.paint(g, centerX, centerY, null);
    drawShadowText(g, "\u56fe\u9274", 40, 9, 16777215, 145544);
    // A page with both pictures locked uses action i + 5 instead of i.
    for (int i = 0; i < 5; i++) {
      if (albumFlags[i << 1] == -1 && albumFlags[(i << 1) + 1] == -1) {
        panelSprite.setAction(i + 5);
      } else {
        panelSprite.setAction(i);
      }
      panelSprite.paint(g, centerX, centerY, null);
    }
    if (albumFlags[this.albumPage << 1] != -1 || albumFlags[(this.albumPage << 1) + 1] != -1) {
      String[] profile = TextUtil.split(this.girlProfiles[this.albumPage], '|');
      TextUtil.drawString(g, profile[0], 10, 95, 9623547, 0);
      TextUtil.drawString(g, profile[1], 10, 115, 9623547, 0);
      TextUtil.drawString(g, profile[2], 10, 135, 9623547, 0);
      TextUtil.drawString(g, profile[3], 10, 155, 9623547, 0);
      TextUtil.drawString(g, profile[4], 10, 175, 9623547, 0);
      TextUtil.drawString(g, profile[5], 10, 195, 9623547, 0);
      cursorSprite.setAction(this.albumPage);
      cursorSprite.paint(g, centerX, centerY, null);
    }
    GameCanvas.drawHud(g);
    if (inTraining && dialogActive) {
      drawDialog(g);
    }
    newBadgeSprite.setAnimating(true);
    // One badge per page at a fixed position, shown when either of the page's entries is new.
    if (newAlbumItems.contains(new Short((short) 0)) || newAlbumItems.contains(new Short((short) 1))) {
      newBadgeSprite.paint(g, 170, 35, null);
    }
    if (newAlbumItems.contains(new Short((short) 2)) || newAlbumItems.contains(new Short((short) 3))) {
      newBadgeSprite.paint(g, 253, 71, null);
    }
    if (newAlbumItems.contains(new Short((short) 4)) || newAlbumItems.contains(new Short((short) 5))) {
      newBadgeSprite.paint(g, 215, 142, null);
    }
    if (newAlbumItems.contains(new Short((short) 6)) || newAlbumItems.contains(new Short((short) 7))) {
      newBadgeSprite.paint(g, 170, 142, null);
    }
    if (newAlbumItems.contains(new Short((short) 8)) || newAlbumItems.contains(new Short((short) 9))) {
      newBadgeSprite.paint(g, 112, 75, null);
    }
  }

  /**
   * Text table 1 holds one record per achievement: field 0 name, field 1 value, field 2
   * description, wrapped here to 210 pixels.
   */
  private void loadHistory()
  {
    this.achievementName = resources.texts.getRecord(1, this.achievementCursor).getString(0);
    this.achievementValue = resources.texts.getRecord(1, this.achievementCursor).getInt(1);
    this.achievementDesc = resources.texts.getRecord(1, this.achievementCursor).getString(2);
    this.achievementLines = TextUtil.wrapText(this.achievementDesc, '|', 210);
  }

  private void drawHistory(Graphics g)
  {
    backgroundSprite.paint(g, centerX, centerY, null);
    drawShadowText(g, "\u5c65\u5386", 40, 9, 16777215, 145544);
    TextUtil.drawString(g, new StringBuffer().append("").append(raceCount).toString(), 152, 40, 16777215, 17);
    TextUtil.drawString(g, new StringBuffer().append("").append(top3Count).toString(), 152, 64, 16777215, 17);
    TextUtil.drawString(g, new StringBuffer().append("").append(paintCount).toString(), 152, 87, 16777215, 17);
    TextUtil.drawString(g, new StringBuffer().append("").append(achievementPoints).toString(), 152, 110, 16777215, 17);
    // 5 by 5 icon grid at 25-pixel steps from (200, 20); unearned achievements use action 25.
    for (int i = 0; i < achievementFlags.length; i++) {
      if (achievementFlags[i] == 0) {
        panelSprite.setAction(25);
        panelSprite.paint(g, 200 + i % 5 * 25, 20 + 25 * (i / 5), null);
      } else {
        panelSprite.setAction(i);
        panelSprite.paint(g, 200 + i % 5 * 25, 20 + 25 * (i / 5), null);
      }
    }
    cursorSprite.setAnimating(true);
    cursorSprite.paint(g, 200 + this.achievementCursor % 5 * 25, 20 + this.achievementCursor / 5 * 25, null);
    TextUtil.drawString(g, this.achievementName, 20, 150, 9623547, 0);
    TextUtil.drawString(g, new StringBuffer().append("").append(this.achievementValue).toString(), 218, 150, 9623547, 24);
    if (this.achievementName != null && this.achievementDesc != null) {
      for (int i = 0; i < this.achievementLines.length; i++) {
        TextUtil.drawString(g, this.achievementLines[i], 20, 170 + i * 20, 9623547, 0);
      }
    }
    GameCanvas.drawHudRight(g);
  }

  /**
   * Pre-race keys: 0 and 2 move within the layout's rows, or cycle cars on the change-car row; 1
   * jumps to the change-car row and 3 back; confirm acts on the row; back leaves or asks about an
   * open bet.
   */
  private void handlePreRaceKey(int key)
  {
    byte carCount = 0;
    for (int i = 0; i < ownedCars.length; i++) {
      if (ownedCars[i] != -1) {
        carCount++;
      }
    }
    if (carCount > 1) {
      this.hasMultipleCars = true;
    }
    this.backEffect.update(0, 16);
    this.middleEffect.update(0, 16);
    switch (key) {
    case 0:
      if (!promptShown) {
        if (this.preRaceCursor != 5 && this.preRaceCursor != 6) {
          if (eventStageIndex != -1 && this.selectedSlot == this.stageToSlot[eventStageIndex]) {
            // Event layout rows clamp to 2..4 and normal rows to 0..1.
            this.preRaceCursor = --this.preRaceCursor < 2 ? 2 : this.preRaceCursor;
            break;
          }
          this.preRaceCursor = --this.preRaceCursor < 0 ? 0 : this.preRaceCursor;
          break;
        }
        // Car cycling follows the same slot rules as the paint screen and updates currentCarSprite
        // at once, so the race uses the chosen car.
        if (this.preRaceCarIndex <= 0) {
          int i = 5;
          do {
            if (ownedCars[i] != -1) {
              this.preRaceCarIndex = (byte) i;
              break;
            }
          } while (--i != 0);
        } else {
          this.preRaceCarIndex--;
        }
        if (selectionSprite != null) {
          selectionSprite.release();
          selectionSprite = null;
        }
        selectionSprite = new Sprite(SaveData.sceneResources, spriteForCar(ownedCars[this.preRaceCarIndex]));
        selectionSprite.setAction(9);
        currentCarSprite = spriteForCar(ownedCars[this.preRaceCarIndex]);
      }
      break;
    case 1:
      if (eventStageIndex != -1 && this.selectedSlot == this.stageToSlot[eventStageIndex]) {
        this.preRaceCursor = 5;
        break;
      }
      this.preRaceCursor = 6;
      break;
    case 2:
      if (!promptShown) {
        if (this.preRaceCursor != 5 && this.preRaceCursor != 6) {
          if (eventStageIndex != -1 && this.selectedSlot == this.stageToSlot[eventStageIndex]) {
            this.preRaceCursor = ++this.preRaceCursor > 4 ? 4 : this.preRaceCursor;
            break;
          }
          this.preRaceCursor = ++this.preRaceCursor > 1 ? 1 : this.preRaceCursor;
          break;
        }
        if (this.preRaceCarIndex < 5 && ownedCars[this.preRaceCarIndex + 1] != -1) {
          this.preRaceCarIndex++;
        } else {
          this.preRaceCarIndex = 0;
        }
        if (selectionSprite != null) {
          selectionSprite.release();
          selectionSprite = null;
        }
        selectionSprite = new Sprite(SaveData.sceneResources, spriteForCar(ownedCars[this.preRaceCarIndex]));
        selectionSprite.setAction(9);
        currentCarSprite = spriteForCar(ownedCars[this.preRaceCarIndex]);
      }
      break;
    case 3:
      if (eventStageIndex != -1 && this.selectedSlot == this.stageToSlot[eventStageIndex]) {
        this.preRaceCursor = 2;
        break;
      }
      this.preRaceCursor = 0;
      break;
    case 4:
    case 5:
      // Confirming the abandon question drops the bet and ends any event on this slot before
      // returning to the map.
      if (promptShown) {
        betPlaced = false;
        promptShown = false;
        promptText = null;
        if (eventStageIndex != -1 && this.selectedSlot == this.stageToSlot[eventStageIndex]) {
          this.preRaceCursor = 2;
          eventStageIndex = -1;
        } else {
          this.preRaceCursor = 0;
        }
        setScreenState((byte) 4);
        break;
      }
      switch (this.preRaceCursor) {
      case 0:
      case 2:
        // The player's chosen sprite goes into their race slot before the race starts.
        joinCars[playerSlot][0] = currentCarSprite;
        // Each matching trigger loads its dialog and sets raceDialogPending, so when several
        // match, the last one loaded is shown; album and story flags are set as the triggers fire.
        if (rivalEvent == 1) {
          sentenceIndex = 0;
          loadSentence(2, 0, 0);
          SaveData.raceDialogPending = true;
        }
        if (rivalEvent == 2) {
          sentenceIndex = 0;
          loadSentence(2, 1, 0);
          SaveData.raceDialogPending = true;
        }
        if (rivalEvent == 3) {
          sentenceIndex = 0;
          loadSentence(2, 2, 0);
          SaveData.raceDialogPending = true;
        }
        if (storyFlags[0] == -1 && SaveData.currentStage == 3) {
          sentenceIndex = 0;
          loadSentence(3, 0, 0);
          SaveData.raceDialogPending = true;
          if (albumFlags[2] != 1) {
            albumFlags[2] = 1;
            newAlbumItems.addElement(new Short((short) 2));
          }
        }
        if (stageRanks[5] == 1 && SaveData.currentStage == 5 && albumFlags[4] != 1) {
          albumFlags[4] = 1;
          newAlbumItems.addElement(new Short((short) 4));
        }
        if (top3Count > 50 && SaveData.currentStage == 3 && albumFlags[3] != 1) {
          albumFlags[3] = 1;
          newAlbumItems.addElement(new Short((short) 3));
        }
        if (storyFlags[1] == -1 && SaveData.currentStage == 3 && albumFlags[3] == 1) {
          sentenceIndex = 0;
          loadSentence(3, 1, 0);
          SaveData.raceDialogPending = true;
          storyFlags[1] = 1;
        }
        if (storyFlags[2] == -1 && SaveData.currentStage == 5) {
          sentenceIndex = 0;
          loadSentence(3, 2, 0);
          SaveData.raceDialogPending = true;
          storyFlags[2] = 1;
        }
        if (storyFlags[3] == -1 && SaveData.currentStage == 5 && albumFlags[4] == 1) {
          sentenceIndex = 0;
          loadSentence(3, 3, 0);
          SaveData.raceDialogPending = true;
          storyFlags[3] = 1;
        }
        if (storyFlags[5] == -1 && rivalEvent == 3) {
          sentenceIndex = 0;
          loadSentence(3, 5, 0);
          SaveData.raceDialogPending = true;
          storyFlags[5] = 1;
        }
        // Racing the newly opened stage clears its map cursor.
        if (newStageIndex == SaveData.currentStage) {
          newStageIndex = -1;
        }
        this.canvas.changeState(3);
        GameCanvas.requestRepaint();
        return;
      case 1:
      case 4:
        // Leaving ends an event on this slot and clears the bet flag.
        if (eventStageIndex != -1 && this.selectedSlot == this.stageToSlot[eventStageIndex]) {
          eventStageIndex = -1;
        }
        betPlaced = false;
        setScreenState((byte) 4);
        GameCanvas.requestRepaint();
        return;
      case 3:
        setScreenState((byte) 13);
        GameCanvas.requestRepaint();
        return;
      default:
        GameCanvas.requestRepaint();
        return;
      }
    case 6:
      if (promptShown) {
        promptShown = false;
        promptText = null;
        break;
      }
      // With a bet placed, back asks before leaving.
      if (betPlaced) {
        promptShown = true;
        promptText = "\u4f60\u8981\u653e\u5f03\u4e0b\u6ce8?";
        setPromptText("\u4f60\u8981\u653e\u5f03\u4e0b\u6ce8?");
        break;
      }
      if (eventStageIndex != -1 && this.selectedSlot == this.stageToSlot[eventStageIndex]) {
        this.preRaceCursor = 2;
        eventStageIndex = -1;
      } else {
        this.preRaceCursor = 0;
      }
      setScreenState((byte) 4);
      break;
    default:
      break;
    }
    GameCanvas.requestRepaint();
  }

  /**
   * Car id to sprite id through the parallel grids; -1 when the id is not in carIdGrid.
   */
  private short spriteForCar(short carId)
  {
    short sprite = -1;
    for (int i = 0; i < this.carIdGrid.length; i++) {
      for (int j = 0; j < this.carIdGrid[i].length; j++) {
        if (this.carIdGrid[i][j] == carId) {
          sprite = this.carColorGrid[i][j];
          break;
        }
      }
    }
    return sprite;
  }

  /**
   * Sprite id to car id, the inverse of spriteForCar; -1 when the sprite is not in carColorGrid.
   */
  private short carForSprite(short sprite)
  {
    short carId = -1;
    for (int i = 0; i < this.carColorGrid.length; i++) {
      for (int j = 0; j < this.carColorGrid[i].length; j++) {
        if (this.carColorGrid[i][j] == sprite) {
          carId = this.carIdGrid[i][j];
          break;
        }
      }
    }
    return carId;
  }

  private void drawCasino(Graphics g)
  {
    backgroundSprite.paint(g, centerX, centerY, null);
    drawShadowText(g, "\u8d4c\u573a", 40, 9, 16777215, 145544);
    if (!betPlaced) {
      panelSprite.setAnimating(true);
      panelSprite.paint(g, 108, 63 + this.betCursor * 23, null);
    } else {
      // With a bet placed, the marker stays on the racer bet on instead of following the cursor.
      iconSprite.paint(g, 108, 63 + (betInfo[3] - 1) * 23, null);
    }
    // One row per racer at 23-pixel steps: number, name, form icon and odds.
    for (int i = 0; i < 6; i++) {
      TextUtil.drawString(g, new StringBuffer().append(i + 1).append(".").toString(), 43, 53 + i * 23, 16764181, 0);
      TextUtil.drawString(g, joinCarNames[i], 93, 53 + i * 23, 16777215, 17);
      cursorSprite.setAction(this.joinCarForm[i]);
      cursorSprite.paint(g, 151, 61 + i * 23, null);
      if (i <= 2) {
        TextUtil.drawString(g, new StringBuffer().append("1:").append(this.odds[i]).toString(), 191, 53 + i * 23, 1421567, 17);
      } else {
        TextUtil.drawString(g, new StringBuffer().append(this.odds[i]).append(":1").toString(), 191, 53 + i * 23, 1421567, 17);
      }
    }
    if (!this.inBetMode) {
      if (betPlaced) {
        String[] lines = TextUtil.wrapText(new StringBuffer().append("\u4f60\u5df2\u4e0b\u6ce8").append(betInfo[2])
            .append("\u8d4c").append(betInfo[3]).append("\u53f7\u8f66\u83b7\u5f97\u51a0\u519b!").toString(), '|', 90);
        for (int i = 0; i < lines.length; i++) {
          TextUtil.drawString(g, lines[i], 216, 31 + i * 20, 1421567, 0);
        }
      } else {
        String[] lines = TextUtil.wrapText(new StringBuffer().append("\u4f60\u8d4c").append(joinCarNames[this.betCursor])
            .append("\u8d62\u5f97\u51a0\u519b\uff1f").toString(), '|', 90);
        for (int i = 0; i < lines.length; i++) {
          TextUtil.drawString(g, lines[i], 216, 31 + i * 20, 1421567, 0);
        }
      }
    } else {
      String[] lines = TextUtil.wrapText(new StringBuffer().append("\u4f60\u4e0b\u6ce8").append(this.stakeTable[SaveData.currentStage][this.stakeIndex])
          .append("\u8d4c").append(this.betCursor + 1).append("\u53f7\u8f66\u83b7\u5f97\u51a0\u519b\uff1f").toString(), '|', 90);
      for (int i = 0; i < lines.length; i++) {
        TextUtil.drawString(g, lines[i], 216, 31 + i * 20, 1421567, 0);
      }
    }
    TextUtil.drawString(g, new StringBuffer().append("").append(money).toString(), 237, 221, 16765440, 20);
    // The stake picker highlights stakeIndex and draws the four stakes for the current stage.
    if (this.showStakes) {
      selectionSprite.setAction(this.stakeIndex);
      selectionSprite.paint(g, centerX, centerY - 20, null);
      TextUtil.drawNumber(g, 148, 20, this.betNumbers1Image, 7, this.stakeTable[SaveData.currentStage][0], 0, 0, 17);
      TextUtil.drawNumber(g, 148, 47, this.betNumbers3Image, 7, this.stakeTable[SaveData.currentStage][1], 0, 1, 17);
      TextUtil.drawNumber(g, 148, 80, this.betNumbers2Image, 6, this.stakeTable[SaveData.currentStage][2], 0, 2, 17);
      TextUtil.drawNumber(g, 148, 113, this.betNumbers4Image, 9, this.stakeTable[SaveData.currentStage][3], 0, 0, 17);
    }
    if (this.inBetMode) {
      TextUtil.drawString(g, "\u786e\u5b9a", 37, 209, 0, 0);
      TextUtil.drawString(g, "\u786e\u5b9a", 35, 206, 16777215, 0);
    } else {
      TextUtil.drawString(g, "\u4e0b\u6ce8", 37, 209, 0, 0);
      TextUtil.drawString(g, "\u4e0b\u6ce8", 35, 206, 16777215, 0);
    }
    GameCanvas.drawHudRight(g);
    if (dialogActive) {
      drawDialog(g);
    }
  }

  /**
   * Asset loading in numbered steps: 10 begins loading and opens scene.bin, 60 loads the number
   * strip, 70 the intro sprite in GameCanvas state 2, 80 the dialog box and badge, 90 the four
   * dialog script groups, and 99 finishes and starts the opening music if enabled.
   */
  public final void onMessage(int step)
  {
    switch (step) {
    case 10:
      resources.loader.begin();
      SaveData.sceneResources = new PackFile("scene.bin", false);
      return;
    case 60:
      GameCanvas.numbersImage = TextUtil.loadImage("m_numbers", GameCanvas.resourceLoader);
      return;
    case 70:
      if (GameCanvas.state == 2) {
        GameCanvas.introSprite = new Sprite(resources, 68);
        GameCanvas.introSprite.setAction(0);
        return;
      }
      break;
    case 80:
      dialogBoxSprite = new Sprite(resources, 27);
      dialogBoxSprite.setAction(0);
      newBadgeSprite = new Sprite(resources, 64);
      newBadgeSprite.setAction(0);
      return;
    case 90:
      resources.scripts.load(0, true, true);
      resources.scripts.load(1, true, true);
      resources.scripts.load(2, true, true);
      resources.scripts.load(3, true, true);
      return;
    case 99:
      resources.loader.finish();
      if (musicOn) {
        SoundPlayer.play("op.mid", -1);
        SoundPlayer.enabled = true;
        SoundPlayer.setVolume(50);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Loads one sentence of dialog (group, index): the portrait number comes from its first
   * parameter and the text from its fourth, wrapped to dialogWrapWidth and split into two-line
   * pages.
   */
  public static void loadSentence(int group, int index, int sentence)
  {
    dialogGroup = group;
    dialogIndex = index;
    dialogPage = 0;
    dialogId = index;
    Dialog dialog = resources.scripts.getDialog(group, index);
    int portrait = 0;
    if (dialog != null && dialog.sentences != null) {
      portrait = ((Integer) dialog.sentences[sentence].params.elementAt(0)).intValue();
    }
    portraitIndex = portrait;
    Dialog textDialog;
    if ((textDialog = resources.scripts.getDialog(group, index)) == null || textDialog.sentences == null
        || textDialog.sentences[sentence] == null) {
      System.out.println("error");
    }
    String text = (String) textDialog.sentences[sentence].params.elementAt(3);
    sentenceText = text;
    // The page count rounds up: 3 lines give 2 pages, 4 lines also give 2.
    if ((dialogLines = TextUtil.wrapText(text, '|', dialogWrapWidth)).length % 2 == 0) {
      dialogPageCount = dialogLines.length / 2;
    } else {
      dialogPageCount = dialogLines.length / 2 + 1;
    }
    if (portraitIndex != -1) {
      if (portraitSprite != null) {
        portraitSprite.release();
        portraitSprite = null;
      }
      portraitSprite = new Sprite(resources, portraitSpriteIds[portraitIndex]);
      portraitSprite.setAction(0);
    }
  }

  /**
   * Scrolls long descriptions by itemScrollOffset within a 156 by 44 clip, with a bar whose thumb
   * height is 44 squared over the text height.
   */
  private void drawWrappedText(Graphics g, String text, int x, int y, int w, int h, int color)
  {
    String[] lines = TextUtil.wrapText(text, '|', 156);
    int maxLines = 44 / (TextUtil.fontHeight + 2);
    short[] clip = { 30, 150, 156, 44 };
    if (lines.length > maxLines) {
      for (int i = 0; i < lines.length; i++) {
        TextUtil.drawClippedString(g, lines[i], 30, 150 - this.itemScrollOffset + (TextUtil.fontHeight + 2) * i, 9623547, 0, clip);
      }
      TextUtil.drawLine(g, 188, 150, 188, 194, 16777215);
      TextUtil.fillRect(g, 187, 151 + this.itemScrollOffset * 44 / (lines.length * (TextUtil.fontHeight + 2)), 3,
          1936 / (lines.length * (TextUtil.fontHeight + 2)), 65280);
      return;
    }
    for (int i = 0; i < lines.length; i++) {
      TextUtil.drawString(g, lines[i], 30, 150 + i * (TextUtil.fontHeight + 2), 9623547, 0);
    }
  }

  /**
   * Wraps to 80 percent of the screen width and fits three quarters of the screen height: 240
   * pixels with a 16-pixel font gives 11 lines, capped at the number of lines.
   */
  public static void setPromptText(String text)
  {
    promptLines = TextUtil.wrapText(text, '|', TextUtil.screenWidth * 80 / 100);
    promptVisibleLines = TextUtil.screenHeight * 3 / 4 / TextUtil.fontHeight;
    promptTop = 0;
    if (promptVisibleLines > promptLines.length) {
      promptVisibleLines = promptLines.length;
    }
  }

  /**
   * The box width is the widest line plus the border on each side; the box is centred horizontally
   * and sits 40 pixels above the vertical centre.
   */
  public static void drawPrompt(Graphics g)
  {
    if (promptLines == null) {
      return;
    }
    int maxW = 0;
    for (int i = 0; i < promptLines.length; i++) {
      int curW = TextUtil.font.stringWidth(promptLines[i]);
      if (maxW < curW) {
        maxW = curW;
      }
    }
    int textH = TextUtil.fontHeight * promptVisibleLines;
    int startX = (TextUtil.screenWidth - maxW) / 2;
    int startY = (TextUtil.screenHeight - textH) / 2 - 40;
    int border = PROMPT_BORDER_COLORS.length;
    int leftX = startX - border;
    int topY = startY - border;
    int boxW = (border << 1) + maxW;
    // Border rows above and below the text, one per colour.
    for (int i = 0; i < border; i++) {
      TextUtil.fillRect(g, leftX, topY + i, boxW, 1, PROMPT_BORDER_COLORS[i]);
    }
    int bodyY = topY + border;
    TextUtil.fillRect(g, leftX, bodyY, border, textH, 724048);
    TextUtil.fillRect(g, leftX + border, bodyY, maxW, textH, 724048);
    TextUtil.fillRect(g, leftX + border + maxW, bodyY, border, textH, 724048);
    int bottomY = bodyY + textH;
    for (int i = 0; i < border; i++) {
      TextUtil.fillRect(g, leftX, bottomY + i, boxW, 1, PROMPT_BORDER_COLORS[i]);
    }
    for (int line = 0; line < promptVisibleLines && line < promptLines.length; line++) {
      TextUtil.drawString(g, promptLines[line], startX, startY + TextUtil.fontHeight * line, 16777215, 0);
    }
    int screenW = TextUtil.screenWidth;
    int arrowY = bottomY + border;
    // down arrow when more lines follow
    if (promptVisibleLines < promptLines.length) {
      // A down arrow of three lines is drawn 5 to 15 pixels below the box when lines remain past
      // the visible ones.
      TextUtil.drawLine(g, screenW >> 1, arrowY + 15, (screenW >> 1) - 5, arrowY + 5 + 5, 16777215);
      TextUtil.drawLine(g, screenW >> 1, arrowY + 15, (screenW >> 1) + 5, arrowY + 5 + 5, 16777215);
      TextUtil.drawLine(g, (screenW >> 1) + 5, arrowY + 5 + 5, (screenW >> 1) - 5, arrowY + 5 + 5, 16777215);
    }
  }

  /**
   * Frees the sprites held in spriteList.
   */
  public final void releaseScreen()
  {
    for (int i = 0; i < this.spriteList.size(); i++) {
      Sprite sprite = (Sprite) this.spriteList.elementAt(i);
      sprite.release();
    }
  }

  /**
   * A null promptText starts a new prompt; otherwise the text is added as a new line of the open
   * one.
   */
  public static void appendPrompt(String text)
  {
    if (promptText != null) {
      setPromptText(promptText = new StringBuffer().append(promptText).append('|').append(text).toString());
      return;
    }
    promptText = text;
    setPromptText(text);
  }
}
