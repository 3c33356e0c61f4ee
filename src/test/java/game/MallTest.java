/*
 * Drives the in-game mall and the other billing prompts through key presses and checks what each
 * does on unpaid and paid billing. The before-method reaches the map with a billing service whose
 * pay always answers false, and it clears the activated and purchased flags. Tests that need
 * payments swap in PaidBilling, which records each request and accepts it. GameScreen holds money,
 * flags and prompt text as statics, so each test starts from the values that map sets, and the
 * asserted sums build on the starting 20000.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import billing.SmsBilling;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MallTest extends GameTest {
  /** A billing service that takes every payment: test code only, to reach the paid branches. */
  static class PaidBilling extends SmsBilling {
    /**
     * Holds the last request as price/id/code/text so a test can compare it with the offer that
     * was chosen; it stays null until pay is called.
     */
    String asked = null;

    public boolean pay(int price, int id, int code, String text) {
      asked = price + "/" + id + "/" + code + "/" + text;
      return true;
    }
  }

  @Before
  public void map() throws Exception {
    toTitle();
    // Replaces whatever billing an earlier test installed, so that every payment here fails unless
    // the test swaps in PaidBilling.
    GameCanvas.billing = new SmsBilling();
    onMap();
    // These statics outlive a test; a paid test leaves them true, so they are reset before each
    // test.
    GameScreen.activated = false;
    GameScreen.purchased = false;
  }

  private static PurchaseScreen mall() throws Exception {
    return (PurchaseScreen) get(GameScreen.class, GameCanvas.gameScreen, "mallScreen");
  }

  @Test
  public void theMallFromTheMapShowsEachOfferRefusesThePaymentAndGoesBack() throws Exception {
    keys(5, 2, 4, 2, 4);
    assertEquals(15, screen());
    // The mall records the screen it was opened from (4, the map here), and key 6 later returns
    // there.
    assertEquals(4, GameScreen.mallReturnState);
    keys(4);
    // Only the first six characters are compared, because the shown line can be a wrapped or
    // decorated piece of the description.
    assertEquals(PurchaseScreen.itemDescriptions[0].substring(0, 6), ((String[]) get(PurchaseScreen.class, mall(), "lines"))[0].substring(0, 6));
    paint();
    frame(4);
    // The mall's private state is read by reflection, because the screen does not expose it.
    assertEquals(6, ((Byte) get(PurchaseScreen.class, mall(), "state")).intValue());
    frame(-1);
    assertEquals(0, ((Byte) get(PurchaseScreen.class, mall(), "state")).intValue());
    // A refused payment leaves the activation flag as it was.
    assertFalse(GameScreen.activated);
    keys(2, 4, 4);
    // A refused funds purchase leaves the starting 20000 untouched.
    assertEquals(20000, GameScreen.money);
    keys(6);
    assertEquals(4, screen());
  }

  @Test
  public void theMallFromThePauseMenuReturnsToIt() throws Exception {
    GameCanvas.gameScreen.setScreenState((byte) 14);
    keys(2, 2, 2, 4);
    assertEquals(15, screen());
    keys(6);
    assertEquals(14, screen());
  }

  @Test
  public void paidOffersActivateAddFundsAndUnlimitedNitroThenSayTheyAreBought() throws Exception {
    PaidBilling billing = new PaidBilling();
    GameCanvas.billing = billing;
    GameCanvas.gameScreen.setScreenState((byte) 15);
    keys(4, 4);
    assertTrue(GameScreen.activated);
    // The first offer is requested at price 4 with id 1 and fee code 1, and its description is
    // passed as the text.
    assertEquals("4/1/1/" + PurchaseScreen.itemDescriptions[0], billing.asked);
    assertEquals(4, ((Byte) get(PurchaseScreen.class, mall(), "state")).intValue());
    paint();
    keys(6, 4);
    assertEquals("已经激活", GameScreen.promptText);
    keys(4, 2, 4, 4);
    // The funds offer adds 10,000,000: 20000 + 10000000 = 10020000.
    assertEquals(10020000, GameScreen.money);
    keys(6, 2, 4, 4);
    assertTrue(GameScreen.purchased);
    keys(6, 4);
    assertEquals("已经购买", GameScreen.promptText);
    keys(6);
    GameScreen.activated = false;
    // Reloading the save restores activated, which shows that the payment was written to the
    // record.
    SaveData.init();
    assertTrue(GameScreen.activated);
  }

  @Test
  public void theMapsActivationPromptGoesBackToTheTitleWhenUnpaid() throws Exception {
    GameScreen.activationRequired = true;
    keys(-1);
    // The prompt text keeps its yes/no labels after the | separator, with spaces for the layout.
    assertEquals("继续游戏需要激活|是                           否", GameScreen.promptText);
    paint();
    keys(5);
    // Without a payment the prompt falls back to screen 0 rather than staying on the map.
    assertEquals(0, screen());
    assertFalse(GameScreen.activated);
  }

  @Test
  public void theMapsActivationPromptActivatesWhenPaid() throws Exception {
    GameCanvas.billing = new PaidBilling();
    GameScreen.activationRequired = true;
    keys(-1, 5);
    assertTrue(GameScreen.activated);
    // A paid activation also clears the request flag, so the prompt does not come back.
    assertFalse(GameScreen.activationRequired);
    assertEquals(4, screen());
  }

  @Test
  public void theAlbumUnlockIsRefusedUnpaidAndOpensEverythingWhenPaid() throws Exception {
    GameScreen.albumFlags = new short[] { 1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    GameCanvas.gameScreen.setScreenState((byte) 9);
    keys(1, 4);
    assertEquals(-1, GameScreen.albumFlags[2]);
    assertFalse(GameScreen.promptShown);
    // The refused unlock leaves album slot 2 locked, shows no prompt and charges nothing.
    assertEquals(20000, GameScreen.money);
    GameCanvas.billing = new PaidBilling();
    GameCanvas.gameScreen.setScreenState((byte) 9);
    keys(1, 4);
    for (int i = 0; i < 10; i++) {
      assertEquals(1, GameScreen.albumFlags[i]);
    }
    // The paid unlock sets all ten album flags and adds 5,000,000 to the 20000.
    assertEquals(5020000, GameScreen.money);
  }

  @Test
  public void exitAndConnectOpensTheServicePageAndQuits() throws Exception {
    // A one-element array lets the anonymous subclass store a value into a local that Java only
    // lets it read.
    String[] opened = { null };
    GameCanvas.billing = new SmsBilling() {
      public String getServiceUrl() {
        opened[0] = super.getServiceUrl();
        return opened[0];
      }
    };
    GameCanvas.gameScreen.setScreenState((byte) 0);
    set(GameScreen.class, GameCanvas.gameScreen, "menuShown", Boolean.TRUE);
    set(GameScreen.class, GameCanvas.gameScreen, "menuIndex", Byte.valueOf((byte) 4));
    keys(4);
    assertEquals("是否退出游戏并连接网络？", GameScreen.promptText);
    keys(4);
    // The URL is SmsBilling's default, so this assumes the billing.serviceUrl property is not set.
    assertEquals("http://localhost/", opened[0]);
    // A null MIDlet context shows that the confirm destroyed the MIDlet after opening the page.
    assertNull(MIDletBridge.getMIDletContext(MainMidlet.instance));
  }
}
