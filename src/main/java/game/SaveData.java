package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import engine.core.TextUtil;
import engine.graphics.PackFile;
import engine.graphics.Sprite;
import engine.util.SoundPlayer;

/**
 * The race scene of GameCanvas state 3, and the keeper of the saved record: GameScreen's progress
 * fields are written to and read from one record of the MIDlet's record store.
 */
public final class SaveData
  implements Scene {
  private static final String STORE_NAME = "save";
  public static boolean active = false;
  public static byte nextScreen = 4;
  public static int currentStage = 0;
  public static PackFile sceneResources = null;
  public static Image farBackground = null;
  public static Image closeBackground = null;
  public static boolean raceDialogPending = false;
  public static boolean betDialogPending = false;
  /**
   * Race length in distance units. A car at top speed covers about 50 units a frame.
   */
  static final int TRACK_LENGTH = 24000;
  /**
   * The nitro gauge holds four cells of 100. It refills by 1 a frame and drains by 8 a frame
   * while used; a boost can only start with at least one full cell.
   */
  static final int NITRO_CELL = 100;
  private static final int NITRO_MAX = NITRO_CELL * 4;
  /**
   * Cars ahead of the player by less than this share its part of the screen.
   */
  private static final int VISIBLE_DISTANCE = 1800;
  private static final int[] CARS_FOR_SALE = { 6, 13, 20, 22, 29 };
  int[] position = new int[6];
  int[] speed = new int[6];
  int[] lane = new int[6];
  int[] topSpeed = new int[6];
  /**
   * Frames left during which a car is slowed (hit, skidding) or stopped (blown up).
   */
  int[] slowFrames = new int[6];
  int[] stopFrames = new int[6];
  int nitro = NITRO_MAX;
  boolean boosting = false;
  int turboFrames = 0;
  int shieldFrames = 0;
  /**
   * Mines (29) and oil drums (30) on the road: item id, lane and position, one row each.
   */
  Vector roadItems = new Vector();
  Vector finishOrder = new Vector();
  boolean finished = false;
  int rank = 0;
  int prize = 0;
  private boolean training = false;
  private int lastKey = -1;
  private Sprite[] carSprites = new Sprite[6];

  public SaveData()
  {
    active = true;
    nextScreen = 4;
  }

  public void onMessage(int step)
  {
    switch (step) {
    case 10:
      farBackground = TextUtil.loadImage(new StringBuffer().append("bgF_").append(currentStage).toString(), GameCanvas.resourceLoader);
      closeBackground = TextUtil.loadImage(new StringBuffer().append("bgC_").append(currentStage).toString(), GameCanvas.resourceLoader);
      break;
    case 30:
      for (int i = 0; i < 6; i++) {
        this.carSprites[i] = new Sprite(sceneResources, GameScreen.joinCars[i][0]);
        this.carSprites[i].setAction(0);
        this.carSprites[i].setAnimating(true);
      }
      break;
    case 50:
      if (GameScreen.musicOn) {
        SoundPlayer.play(new StringBuffer().append("bgm").append(currentStage / 4 + 1).append(".mid").toString(), -1);
        SoundPlayer.enabled = true;
        SoundPlayer.setVolume(50);
      }
      break;
    case 70:
      startRace();
      break;
    default:
      break;
    }
  }

  /**
   * Lines the six cars up, two to a row, the player's top speed from its car type's row of
   * carStats and the others' from their power.
   */
  void startRace()
  {
    this.training = GameScreen.inTraining && !GameScreen.trainingFinished;
    for (int i = 0; i < 6; i++) {
      this.position[i] = (5 - i) / 2 * 150;
      this.lane[i] = i % 3;
      this.speed[i] = 0;
      if (i == GameScreen.playerSlot) {
        int type = carTypeOfSprite(GameScreen.joinCars[i][0]);
        this.topSpeed[i] = 40 + GameScreen.carStats[type < 0 ? 0 : type][0] / 4;
      } else {
        this.topSpeed[i] = 38 + GameScreen.joinCars[i][1] / 6;
      }
    }
    if (raceDialogPending) {
      GameScreen.dialogActive = true;
    }
  }

  /**
   * The car type of a scene sprite id, the row of GameScreen.carColorGrid that holds it.
   */
  private static int carTypeOfSprite(int sprite)
  {
    return sprite >= 0 && sprite <= 4 ? 0
        : sprite >= 35 && sprite <= 39 ? 1
        : sprite >= 25 && sprite <= 29 ? 2
        : sprite >= 30 && sprite <= 34 ? 3 : sprite >= 15 && sprite <= 19 ? 4 : sprite >= 20 && sprite <= 24 ? 5 : -1;
  }

  /**
   * Called once a frame with the held key: drives the race, or hands the key to the pause menu,
   * the dialog or the result screen.
   */
  public void handleKey(int key)
  {
    boolean pressed = key != this.lastKey;
    this.lastKey = key;
    if (GameScreen.pauseMenuOpen) {
      GameCanvas.gameScreen.handleKey(pressed ? key : -1);
      return;
    }
    if (GameScreen.dialogActive) {
      if (pressed && (key == 4 || key == 5)) {
        GameScreen.playSentence(GameScreen.dialogGroup, GameScreen.dialogIndex);
      }
      return;
    }
    if (this.finished) {
      if (pressed && (key == 4 || key == 5)) {
        leaveResults();
      }
      return;
    }
    if (pressed && key == 6) {
      GameScreen.pauseMenuOpen = true;
      SoundPlayer.pause();
      GameCanvas.gameScreen.setScreenState((byte) 14);
      return;
    }
    int player = GameScreen.playerSlot;
    if (pressed && (key == 3 || key == 14) && this.lane[player] > 0) {
      this.lane[player]--;
    }
    if (pressed && (key == 1 || key == 16) && this.lane[player] < 2) {
      this.lane[player]++;
    }
    if (pressed && (key == 4 || key == 15)) {
      useItem();
    }
    updateNitro(key == 0 || key == 12);
    if (key == 2 || key == 18) {
      this.speed[player] = Math.max(0, this.speed[player] - 6);
    }
    step();
  }

  /**
   * Starts a boost when at least one cell is full and keeps it while the key is held and the
   * gauge lasts. The gauge does not drain once unlimited nitro is bought.
   */
  void updateNitro(boolean held)
  {
    if (!held) {
      this.boosting = false;
    } else if (!this.boosting && this.nitro >= NITRO_CELL) {
      this.boosting = true;
    }
    if (this.boosting) {
      if (!GameScreen.purchased) {
        this.nitro -= 8;
      }
      if (this.nitro <= 0) {
        this.nitro = 0;
        this.boosting = false;
      }
    } else if (this.nitro < NITRO_MAX) {
      this.nitro++;
    }
  }

  /**
   * Uses the leftmost item; the other one moves into its place.
   */
  void useItem()
  {
    short item = GameScreen.ownedItems[0];
    if (item == -1) {
      item = GameScreen.ownedItems[1];
      GameScreen.ownedItems[1] = -1;
    } else {
      GameScreen.ownedItems[0] = GameScreen.ownedItems[1];
      GameScreen.ownedItems[1] = -1;
    }
    int player = GameScreen.playerSlot;
    switch (item) {
    case 24:
      // homing missiles slow every car ahead
      for (int i = 0; i < 6; i++) {
        if (this.position[i] > this.position[player]) {
          hit(i, 25, 0);
        }
      }
      break;
    case 25:
      // the flare blows up the leader, which may be the player
      int leader = 0;
      for (int i = 1; i < 6; i++) {
        if (this.position[i] > this.position[leader]) {
          leader = i;
        }
      }
      hit(leader, 0, 30);
      break;
    case 26:
      // the machine gun slows the cars ahead that are in sight
      for (int i = 0; i < 6; i++) {
        if (this.position[i] > this.position[player] && this.position[i] - this.position[player] < VISIBLE_DISTANCE) {
          hit(i, 25, 0);
        }
      }
      break;
    case 27:
      this.shieldFrames = 100;
      break;
    case 28:
      this.nitro = Math.min(NITRO_MAX, this.nitro + NITRO_CELL);
      break;
    case 29:
    case 30:
      this.roadItems.addElement(new int[] { item, this.lane[player], this.position[player] });
      break;
    case 31:
      this.turboFrames = 40;
      break;
    default:
      break;
    }
  }

  /**
   * Slows car i for slow frames and stops it for stop frames, unless it is the shielded player.
   * Any hit ends the player's boost.
   */
  void hit(int i, int slow, int stop)
  {
    if (i == GameScreen.playerSlot) {
      if (this.shieldFrames > 0) {
        return;
      }
      this.boosting = false;
      this.turboFrames = 0;
    }
    this.slowFrames[i] = Math.max(this.slowFrames[i], slow);
    this.stopFrames[i] = Math.max(this.stopFrames[i], stop);
    if (stop > 0) {
      this.speed[i] = 0;
    }
  }

  /**
   * Moves every car one frame on and finishes the race once the player crosses the line.
   */
  void step()
  {
    int player = GameScreen.playerSlot;
    for (int i = 0; i < 6; i++) {
      int target = this.topSpeed[i];
      if (i == player && (this.boosting || this.turboFrames > 0)) {
        target = target * 3 / 2;
      }
      if (this.slowFrames[i] > 0) {
        this.slowFrames[i]--;
        target /= 2;
      }
      if (this.stopFrames[i] > 0) {
        this.stopFrames[i]--;
        target = 0;
      }
      if (this.speed[i] < target) {
        this.speed[i] = Math.min(target, this.speed[i] + 3);
      } else {
        this.speed[i] = Math.max(target, this.speed[i] - 4);
      }
    }
    // running into a car ahead in the same lane slows the player to that car's pace
    for (int i = 0; i < 6; i++) {
      if (i != player && this.lane[i] == this.lane[player] && this.shieldFrames == 0 && this.position[i] > this.position[player]
          && this.position[i] - this.position[player] < 200 && this.speed[player] > this.speed[i]) {
        this.speed[player] = this.speed[i] * 3 / 4;
      }
    }
    for (int i = 0; i < 6; i++) {
      int before = this.position[i];
      this.position[i] += this.speed[i];
      for (int k = this.roadItems.size() - 1; k >= 0; k--) {
        int[] roadItem = (int[]) this.roadItems.elementAt(k);
        if (i != player && roadItem[1] == this.lane[i] && before < roadItem[2] && this.position[i] >= roadItem[2]) {
          if (roadItem[0] == 29) {
            hit(i, 0, 30);
          } else {
            hit(i, 20, 0);
            this.lane[i] = (this.lane[i] + TextUtil.random(1, 3)) % 3;
          }
          this.roadItems.removeElementAt(k);
        }
      }
      if (before < TRACK_LENGTH && this.position[i] >= TRACK_LENGTH) {
        this.finishOrder.addElement(new Integer(i));
      }
    }
    if (this.turboFrames > 0) {
      this.turboFrames--;
    }
    if (this.shieldFrames > 0) {
      this.shieldFrames--;
    }
    if (this.position[player] >= TRACK_LENGTH) {
      finish();
    }
  }

  /**
   * The player's place: one more than the cars ahead of it.
   */
  int currentRank()
  {
    int ahead = 0;
    for (int i = 0; i < 6; i++) {
      if (this.position[i] > this.position[GameScreen.playerSlot]) {
        ahead++;
      }
    }
    return ahead + 1;
  }

  /**
   * Ends the race with the player over the line and applies the result. The training race only
   * finishes the training's race part.
   */
  void finish()
  {
    this.finished = true;
    this.rank = currentRank();
    // the cars still racing follow in the order of their positions
    while (this.finishOrder.size() < 6) {
      int best = -1;
      for (int i = 0; i < 6; i++) {
        if (!this.finishOrder.contains(new Integer(i)) && (best < 0 || this.position[i] > this.position[best])) {
          best = i;
        }
      }
      this.finishOrder.addElement(new Integer(best));
    }
    GameScreen.ownedItems[0] = -1;
    GameScreen.ownedItems[1] = -1;
    if (this.training) {
      GameScreen.trainingFinished = true;
      if (GameScreen.albumFlags[0] != 1) {
        GameScreen.albumFlags[0] = 1;
        GameScreen.newAlbumItems.addElement(new Short((short) 0));
      }
      save();
      return;
    }
    GameScreen.raceCount++;
    if (this.rank <= 3) {
      GameScreen.top3Count++;
      GameScreen.podiumCount++;
      this.prize = GameScreen.prizes[this.rank - 1];
      GameScreen.money += this.prize;
    }
    if (this.rank < GameScreen.stageRanks[currentStage]) {
      GameScreen.stageRanks[currentStage] = (short) this.rank;
    }
    if (GameScreen.achievementFlags[0] != 1) {
      GameScreen.achievementFlags[0] = 1;
      GameScreen.newAchievements.addElement(new Short((short) 0));
    }
    if (this.rank <= 3 && currentStage == GameScreen.unlockedStage && GameScreen.unlockedStage < 7) {
      GameScreen.unlockedStage++;
      GameScreen.newStageIndex = GameScreen.unlockedStage;
      if (GameScreen.unlockedStage >= 2 && !GameScreen.activated) {
        GameScreen.activationRequired = true;
      }
    }
    int owned = 0;
    for (int i = 0; i < GameScreen.ownedCars.length; i++) {
      if (GameScreen.ownedCars[i] != -1) {
        owned++;
      }
    }
    if (GameScreen.carForSale == -1 && owned <= CARS_FOR_SALE.length && ++GameScreen.carSaleCounter >= 3) {
      GameScreen.carForSale = (short) CARS_FOR_SALE[owned - 1];
      GameScreen.carSaleCounter = 0;
      GameScreen.carShopVisited = false;
    }
    if (GameScreen.betPlaced) {
      GameScreen.betWinnings = 0;
      if (((Integer) this.finishOrder.elementAt(0)).intValue() == GameScreen.betCarIndex) {
        GameScreen.betWinnings = GameScreen.betInfo[2] + GameScreen.betInfo[2] * GameScreen.betInfo[0] / GameScreen.betInfo[1];
        GameScreen.money += GameScreen.betWinnings;
      }
    }
    save();
  }

  /**
   * A confirm key on the result screen: a placed bet first plays its outcome, whose close leaves
   * the race; otherwise the race is left at once. After the training race, the next training
   * dialog leads to the album.
   */
  private void leaveResults()
  {
    if (!this.training && GameScreen.betPlaced) {
      GameScreen.sentenceIndex = 0;
      GameScreen.loadSentence(1, GameScreen.betWinnings > 0 ? 0 : 1, 0);
      GameScreen.dialogActive = true;
      betDialogPending = true;
      return;
    }
    changeState((byte) 4);
    if (this.training) {
      GameScreen.sentenceIndex = 0;
      GameScreen.dialogActive = true;
      GameScreen.loadSentence(0, 8, 0);
    }
  }

  public static void changeState(byte screen)
  {
    active = false;
    nextScreen = screen;
    GameScreen.pauseMenuOpen = false;
  }

  public void paint(Graphics g)
  {
    if (GameScreen.pauseMenuOpen) {
      TextUtil.fillRect(g, 0, 0, TextUtil.bgWidth, TextUtil.bgHeight, 0);
      GameCanvas.gameScreen.paint(g);
      return;
    }
    int player = GameScreen.playerSlot;
    int base = this.position[player];
    TextUtil.fillRect(g, 0, 0, TextUtil.bgWidth, TextUtil.bgHeight, 0);
    if (farBackground != null) {
      int x = -(base / 40 % farBackground.getWidth());
      TextUtil.drawImage(g, farBackground, x, 0, 0);
      TextUtil.drawImage(g, farBackground, x + farBackground.getWidth(), 0, 0);
    }
    if (closeBackground != null) {
      int x = -(base / 10 % closeBackground.getWidth());
      TextUtil.drawImage(g, closeBackground, x, 110 - closeBackground.getHeight(), 0);
      TextUtil.drawImage(g, closeBackground, x + closeBackground.getWidth(), 110 - closeBackground.getHeight(), 0);
    }
    TextUtil.fillRect(g, 0, 110, TextUtil.bgWidth, 96, 4210752);
    for (int l = 1; l < 3; l++) {
      for (int x = -(base / 6 % 40); x < TextUtil.bgWidth; x += 40) {
        TextUtil.drawLine(g, x, 110 + l * 32, x + 20, 110 + l * 32, 16777215);
      }
    }
    int finishX = 96 + (TRACK_LENGTH - base) / 6;
    if (finishX < TextUtil.bgWidth) {
      TextUtil.fillRect(g, finishX, 110, 4, 96, 16777215);
    }
    for (int k = 0; k < this.roadItems.size(); k++) {
      int[] roadItem = (int[]) this.roadItems.elementAt(k);
      TextUtil.fillRect(g, 96 + (roadItem[2] - base) / 6, 122 + roadItem[1] * 32, 6, 6, roadItem[0] == 29 ? 16711680 : 0);
    }
    for (int i = 0; i < 6; i++) {
      int x = 96 + (this.position[i] - base) / 6;
      int y = 126 + this.lane[i] * 32;
      if (x < -40 || x > TextUtil.bgWidth + 40) {
        continue;
      }
      TextUtil.fillRect(g, x - 14, y - 5, 28, 12, i == player ? 16776960 : 11184810);
      if (this.carSprites[i] != null) {
        this.carSprites[i].paint(g, x, y, null);
      }
      TextUtil.drawString(g, GameScreen.joinCarNames[i], x, y - 20, 16777215, 17);
    }
    drawHud(g);
    if (this.finished) {
      drawResults(g);
    }
    if (GameScreen.dialogActive) {
      GameScreen.drawDialog(g);
    }
  }

  private void drawHud(Graphics g)
  {
    TextUtil.drawString(g, new StringBuffer().append("第").append(currentRank()).append("名").toString(), 8, 4, 16776960, 0);
    TextUtil.drawString(g, new StringBuffer().append("剩余").append(Math.max(0, TRACK_LENGTH - this.position[GameScreen.playerSlot]) / 10).append("m").toString(),
        TextUtil.bgWidth - 8, 4, 16777215, 24);
    for (int c = 0; c < 4; c++) {
      int fill = Math.max(0, Math.min(NITRO_CELL, this.nitro - c * NITRO_CELL)) * 30 / NITRO_CELL;
      TextUtil.fillRect(g, 8 + c * 34, 214, 32, 10, 3355443);
      TextUtil.fillRect(g, 9 + c * 34, 215, fill, 8, this.boosting ? 16744448 : 65535);
    }
    for (int s = 0; s < 2; s++) {
      TextUtil.fillRect(g, 200 + s * 56, 210, 52, 22, 3355443);
      short item = GameScreen.ownedItems[s];
      if (item != -1) {
        TextUtil.drawString(g, GameScreen.resources.texts.getRecord(2, item - 24).getString(0), 226 + s * 56, 212, 16777215, 17);
      }
    }
    if (this.shieldFrames > 0) {
      TextUtil.drawString(g, "能量罩", TextUtil.bgWidth / 2, 4, 65535, 17);
    }
  }

  private void drawResults(Graphics g)
  {
    TextUtil.fillRect(g, 60, 30, 200, 170, 724048);
    for (int k = 0; k < 6; k++) {
      int i = ((Integer) this.finishOrder.elementAt(k)).intValue();
      TextUtil.drawString(g, new StringBuffer().append(k + 1).append(". ").append(GameScreen.joinCarNames[i]).toString(), 80, 36 + k * 20,
          i == GameScreen.playerSlot ? 16776960 : 16777215, 0);
    }
    TextUtil.drawString(g, new StringBuffer().append("奖金：").append(this.prize).toString(), 80, 160, 16765440, 0);
  }

  public void release()
  {
    for (int i = 0; i < 6; i++) {
      if (this.carSprites[i] != null) {
        this.carSprites[i].release();
        this.carSprites[i] = null;
      }
    }
    farBackground = null;
    closeBackground = null;
  }

  /**
   * Adds mail number key + 1 with key as its unread mark. Returns true when the mail was already
   * there, false when it was added.
   */
  public static boolean addMail(int key)
  {
    short mail = (short) (key + 1);
    int i = 0;
    for (; i < GameScreen.mailIds.length && GameScreen.mailIds[i] != 0; i++) {
      if (GameScreen.mailIds[i] == mail) {
        return true;
      }
    }
    if (i < GameScreen.mailIds.length) {
      GameScreen.mailIds[i] = mail;
      GameScreen.newMails.addElement(new Short((short) key));
    }
    return false;
  }

  /**
   * Loads the saved record, if there is one, into GameScreen's progress fields.
   */
  public static void init()
  {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
      try {
        if (store.getNumRecords() > 0) {
          read(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void save()
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      write(new DataOutputStream(bytes));
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
      try {
        if (store.getNumRecords() > 0) {
          store.setRecord(1, data, 0, data.length);
        } else {
          store.addRecord(data, 0, data.length);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The progress arrays and new-item lists of the record, in the order they are written and read.
   */
  private static short[][] savedArrays()
  {
    return new short[][] { GameScreen.mailIds, GameScreen.albumFlags, GameScreen.achievementFlags, GameScreen.stageRanks,
      GameScreen.storyFlags, GameScreen.rivalList, GameScreen.ownedCars, GameScreen.carColors, GameScreen.paintCounts };
  }

  private static Vector[] savedLists()
  {
    return new Vector[] { GameScreen.newMails, GameScreen.newAlbumItems, GameScreen.newAchievements };
  }

  private static void write(DataOutputStream out) throws IOException
  {
    out.writeInt(GameScreen.money);
    out.writeBoolean(GameScreen.activated);
    out.writeBoolean(GameScreen.purchased);
    out.writeBoolean(GameScreen.activationRequired);
    int[] counters = { GameScreen.raceCount, GameScreen.top3Count, GameScreen.podiumCount, GameScreen.paintCount, GameScreen.totalSpent,
      GameScreen.casinoVisits, GameScreen.eventStartRace, GameScreen.carSaleCounter, GameScreen.achievementPoints };
    for (int i = 0; i < counters.length; i++) {
      out.writeInt(counters[i]);
    }
    short[][] arrays = savedArrays();
    for (int i = 0; i < arrays.length; i++) {
      for (int k = 0; k < arrays[i].length; k++) {
        out.writeShort(arrays[i][k]);
      }
    }
    Vector[] lists = savedLists();
    for (int i = 0; i < lists.length; i++) {
      out.writeShort(lists[i].size());
      for (int k = 0; k < lists[i].size(); k++) {
        out.writeShort(((Short) lists[i].elementAt(k)).shortValue());
      }
    }
    out.writeBoolean(GameScreen.playerName != null);
    if (GameScreen.playerName != null) {
      out.writeUTF(GameScreen.playerName);
    }
    out.writeShort(GameScreen.currentCarSprite);
    out.writeShort(GameScreen.carForSale);
    out.writeByte(GameScreen.unlockedStage);
    out.writeByte(GameScreen.newStageIndex);
    out.writeByte(GameScreen.eventStageIndex);
    boolean[] flags = { GameScreen.carShopVisited, GameScreen.casinoUnlocked, GameScreen.firstCasinoVisit, GameScreen.trainingPending,
      GameScreen.trainingFinished, GameScreen.musicOn, GameScreen.specialMailFlag };
    for (int i = 0; i < flags.length; i++) {
      out.writeBoolean(flags[i]);
    }
  }

  private static void read(DataInputStream in) throws IOException
  {
    GameScreen.money = in.readInt();
    GameScreen.activated = in.readBoolean();
    GameScreen.purchased = in.readBoolean();
    GameScreen.activationRequired = in.readBoolean();
    GameScreen.raceCount = in.readInt();
    GameScreen.top3Count = in.readInt();
    GameScreen.podiumCount = in.readInt();
    GameScreen.paintCount = in.readInt();
    GameScreen.totalSpent = in.readInt();
    GameScreen.casinoVisits = in.readInt();
    GameScreen.eventStartRace = in.readInt();
    GameScreen.carSaleCounter = in.readInt();
    GameScreen.achievementPoints = in.readInt();
    short[][] arrays = savedArrays();
    for (int i = 0; i < arrays.length; i++) {
      for (int k = 0; k < arrays[i].length; k++) {
        arrays[i][k] = in.readShort();
      }
    }
    Vector[] lists = savedLists();
    for (int i = 0; i < lists.length; i++) {
      lists[i].removeAllElements();
      for (int k = in.readShort(); k > 0; k--) {
        lists[i].addElement(new Short(in.readShort()));
      }
    }
    GameScreen.playerName = in.readBoolean() ? in.readUTF() : null;
    GameScreen.currentCarSprite = in.readShort();
    GameScreen.carForSale = in.readShort();
    GameScreen.unlockedStage = in.readByte();
    GameScreen.newStageIndex = in.readByte();
    GameScreen.eventStageIndex = in.readByte();
    GameScreen.carShopVisited = in.readBoolean();
    GameScreen.casinoUnlocked = in.readBoolean();
    GameScreen.firstCasinoVisit = in.readBoolean();
    GameScreen.trainingPending = in.readBoolean();
    GameScreen.trainingFinished = in.readBoolean();
    GameScreen.musicOn = in.readBoolean();
    GameScreen.specialMailFlag = in.readBoolean();
  }
}
