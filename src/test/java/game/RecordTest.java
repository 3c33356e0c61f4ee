/*
 * Checks that SaveData writes progress to the record store named save and that SaveData.init reads
 * it back into the GameScreen statics. A full run changes the money, a paint count and the music
 * choice, then quits through the menu. The test then overwrites the statics and reloads them.
 * Other tests show that a missing record leaves the current values alone and that addMail refuses
 * repeats.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RecordTest extends GameTest {
  @Test
  public void progressIsKeptAcrossARestart() throws Exception {
    toTitle();
    // Deleting the record first makes the loaded values come only from this run.
    RecordStore.deleteRecordStore("save");
    newGame("小明");
    GameScreen.dialogActive = false;
    GameCanvas.gameScreen.setScreenState((byte) 6);
    keys(2, 2, 3, 3, 4, 6);
    assertEquals(1, GameScreen.paintCounts[0]);
    // The purchase on screen 6 costs 2000 and raises paint count 0 to 1.
    assertEquals(18000, GameScreen.money);
    GameCanvas.gameScreen.setScreenState((byte) 0);
    set(GameScreen.class, GameCanvas.gameScreen, "menuIndex", Byte.valueOf((byte) 2));
    keys(4, 1, 6);
    assertFalse(GameScreen.musicOn);
    keys(1, 1, 1, 4, 4);
    // Confirming quit destroys the MIDlet, and the save has to exist by this point.
    assertNull("the MIDlet has quit", MIDletBridge.getMIDletContext(MainMidlet.instance));

    GameScreen.playerName = null;
    GameScreen.money = 20000;
    GameScreen.paintCounts = new short[6];
    GameScreen.musicOn = true;
    GameScreen.trainingPending = false;
    // A new album entry is added so the test can see that loading clears the list.
    GameScreen.newAlbumItems.addElement(new Short((short) 5));
    SaveData.init();
    assertEquals("小明", GameScreen.playerName);
    assertEquals(18000, GameScreen.money);
    assertEquals(1, GameScreen.paintCounts[0]);
    assertFalse(GameScreen.musicOn);
    assertTrue(GameScreen.trainingPending);
    assertEquals(0, GameScreen.newAlbumItems.size());
  }

  @Test
  public void aFirstStartWithNoRecordKeepsTheInitialValues() throws Exception {
    try {
      RecordStore.deleteRecordStore("save");
    } catch (Exception e) {
      // no record yet
    }
    GameScreen.money = 1234;
    GameScreen.playerName = null;
    SaveData.init();
    // With no record, init leaves the values already in memory untouched.
    assertEquals(1234, GameScreen.money);
    assertNull(GameScreen.playerName);
  }

  @Test
  public void addMailAddsAMailOnceAndReportsARepeat() throws Exception {
    GameScreen.mailIds = new short[50];
    GameScreen.mailIds[0] = 1;
    GameScreen.newMails.removeAllElements();
    assertFalse(SaveData.addMail(8));
    // Mails are stored as id + 1 in the first free slot, so 0 marks an empty slot; mail 8 becomes
    // 9 in slot 1.
    assertEquals(9, GameScreen.mailIds[1]);
    assertTrue(SaveData.addMail(8));
    // true reports a repeat; nothing is stored and the new-mail list keeps only the first entry.
    assertEquals(0, GameScreen.mailIds[2]);
    assertEquals(1, GameScreen.newMails.size());
    assertEquals(new Short((short) 8), GameScreen.newMails.elementAt(0));
  }
}
