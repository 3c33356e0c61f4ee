/*
 * Runs an in-game store as a small state machine: a three-item menu, a detail page for each item,
 * a payment step and a success page. setState loads the sprites and wrapped text for each state,
 * paint draws according to the current state, and handleKey moves between states. A confirmed
 * purchase goes through canAfford, which hands the price, id, code and description to
 * GameCanvas.billing.pay. On success the shared GameScreen flags or money change, SaveData.save
 * stores them, and the success page is shown; on failure the menu comes back.
 */
package game;

import engine.graphics.PackFile;
import engine.graphics.Sprite;
import engine.core.Screen;
import engine.core.TextUtil;
import javax.microedition.lcdui.Graphics;

public final class PurchaseScreen implements Screen {
    private PackFile resources; private GameScreen gameScreen;
    /**
     * The constructor always overwrites these defaults with the caller's values.
     */
    private int centerX = 120, centerY = 160;
    private byte state;
    private Sprite cursor, background;
    private String[] lines;
    /**
     * Holds 1 to 3; it is set only on entering a detail state, and the result pages rely on it to
     * pick itemNames[itemId - 1].
     */
    private byte itemId = 0;
    private boolean messageShown = false;
    private byte selectedIndex = 0;
    /**
     * Picks the item that the payment step charges for; each detail state sets it to its own state
     * minus one before moving to state 6.
     */
    private int purchaseIndex = 0;

    private String[] itemNames = new String[]{
        "关卡激活", "购买资金", "购买氮气无限"};

    public static String[] itemDescriptions = new String[]{
        "点击\"购买\"可以激活正版，感受赛车的极速，体会美女的温情吧。正版激活只需要信息费4元。",
        "立即从境外富豪手中获得赞助金1000万。只需信息费2元。",
        "立即从境外获得高科技车载氮气装置，使用氮气加速不消耗。只需信息费2元。",
        "想先睹芳颜？只需信息费2元，所有美女照片全送，额外再赠送500w购车资金。"
    };

    /**
     * Parallel to itemCodes and the first three itemDescriptions, all indexed by purchaseIndex.
     */
    private int[] itemPrices = new int[]{4, 2, 2};
    private int[] itemCodes = new int[]{1, 6, 3};

    public PurchaseScreen(GameScreen gameScreen, PackFile resources, int centerX, int centerY) {
        this.gameScreen = gameScreen;
        this.resources = resources;
        this.centerX = centerX;
        this.centerY = centerY;
        setState((byte) 0);
    }

    // States: 0 = item menu, 1-3 = item details, 4 = success, 5 = failure, 6 = awaiting payment
    private void setState(byte state) {
        this.state = state;

        switch (state) {
            case 0:
                releaseSprites();
                // The menu and the detail pages load different cursor resources; the action index
                // marks which row is selected.
                cursor = new Sprite(resources, 66);
                cursor.setAction(selectedIndex);
                background = new Sprite(resources, 5);
                background.setAction(0);
                break;
            case 1:
            case 2:
            case 3:
                // The state number doubles as the item id, so state 2 is the second item and uses
                // itemDescriptions[1].
                itemId = this.state;
                releaseSprites();
                cursor = new Sprite(resources, 67);
                cursor.setAction(selectedIndex);
                background = new Sprite(resources, 5);
                background.setAction(0);
                String desc = itemDescriptions[this.state - 1];
                if (desc != null) {
                    // If the description were null, lines would keep whatever the last detail page
                    // left there.
                    lines = TextUtil.wrapText(desc, '|', 250);
                }
                break;
            case 4:
            case 5:
            case 6:
            // States 4 to 6 load nothing, so the sprites from the detail page stay in place and
            // paint keeps drawing them.
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        // Both sprites must be non-null, so paint must not run after releaseResources until
        // setState has loaded them again.
        cursor.paint(g, centerX, centerY, null);
        background.paint(g, centerX, centerY, null);

        switch (state) {
            case 0:
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so x is the text's centre.
                drawShadowText(g, "游戏商城", 40, 31, 16777215, 145544, 17);
                drawShadowText(g, "购买", 52, 204, 16777215, 145544, 17);
                break;
            case 1:
            case 2:
            case 3:
                drawShadowText(g, "购买", 52, 204, 16777215, 145544, 17);
                if (this.lines != null) {
                    for (int i = 0; i < lines.length; i++) {
                        // Anchor 20 is Graphics.LEFT | Graphics.TOP; the lines are 18 pixels
                        // apart, so the third line sits at y 85 + 2 * 18 = 121.
                        drawShadowText(g, lines[i], centerX - 123, 85 + i * 18, 16777215, 145544, 20);
                    }
                }
                break;
            case 4:
                drawShadowText(g, itemNames[itemId - 1] + "成功！", centerX, 86, 16777215, 145544, 17);
                drawShadowText(g, "祝您游戏愉快。", centerX, 86 + TextUtil.font.getHeight(), 16777215, 145544, 17);
                break;
            case 5:
                drawShadowText(g, itemNames[itemId - 1] + "失败！", centerX, 90, 16777215, 145544, 17);
                break;
            case 6:
                break;
            default:
        }

        // While a message is up, handleKey ignores every other key, so the prompt box stays
        // until it is dismissed.
        if (messageShown) {
            GameScreen.drawPrompt(g);
        }

        GameCanvas.drawHud(g);
    }

    public final void handleKey(int keyCode) {
        // A shown message is dismissed only by keys 3, 4 or 6
        if (messageShown) {
            if (keyCode != 4 && keyCode != 3 && keyCode != 6) {
                return;
            }
            // Clearing the shared prompt text along with the flag stops the prompt from
            // reappearing.
            messageShown = false;
            GameScreen.promptText = null;
            return;
        }

        switch (state) {
            case 0:
                switch (keyCode) {
                    case 0:
                        // Keys 0 and 2 wrap around the three rows: moving up from row 0 lands on
                        // row 2, and moving down from row 2 lands on row 0.
                        --selectedIndex;
                        if (selectedIndex < 0) {
                            selectedIndex = 2;
                        }
                        cursor.setAction(selectedIndex);
                        break;
                    case 2:
                        ++selectedIndex;
                        if (selectedIndex > 2) {
                            selectedIndex = 0;
                        }
                        cursor.setAction(selectedIndex);
                        break;
                    case 4:
                    case 5:
                        switch (selectedIndex) {
                            case 0:
                                // An item that is already owned shows a prompt and returns without
                                // changing state, so the menu stays up behind the message.
                                if (GameScreen.activated) {
                                    messageShown = true;
                                    GameScreen.promptText = "已经激活";
                                    GameScreen.setPromptText("已经激活");
                                    return;
                                }
                                setState((byte) 1);
                                break;
                            case 1:
                                setState((byte) 2);
                                break;
                            case 2:
                                if (GameScreen.purchased) {
                                    messageShown = true;
                                    GameScreen.promptText = "已经购买";
                                    GameScreen.setPromptText("已经购买");
                                    return;
                                }
                                setState((byte) 3);
                                break;
                        }
                        break;
                    case 6:
                        // The sprites are freed before the screen is handed back to whatever state
                        // GameScreen.mallReturnState names.
                        releaseResources();
                        gameScreen.setScreenState(GameScreen.mallReturnState);
                        break;
                }
                return;
            case 1:
                switch (keyCode) {
                    case 4:
                    case 5:
                        // purchaseIndex must be set before entering state 6, because the next key
                        // press there reads it to decide what to charge.
                        purchaseIndex = 0;
                        setState((byte) 6);
                        break;
                    case 6:
                        setState((byte) 0);
                        break;
                }
                return;
            case 2:
                switch (keyCode) {
                    case 4:
                    case 5:
                        purchaseIndex = 1;
                        setState((byte) 6);
                        break;
                    case 6:
                        setState((byte) 0);
                        break;
                }
                return;
            case 3:
                switch (keyCode) {
                    case 4:
                    case 5:
                        purchaseIndex = 2;
                        setState((byte) 6);
                        break;
                    case 6:
                        setState((byte) 0);
                        break;
                }
                return;
            case 4:
                if (keyCode == 6) {
                    setState((byte) 0);
                }
                return;
            case 5:
                if (keyCode == 6) {
                    setState((byte) 0);
                }
                return;
            case 6:
                // Any key performs the pending purchase
                switch (purchaseIndex) {
                    case 0:
                        // A failed payment goes straight back to the menu; none of these branches
                        // enters state 5.
                        if (canAfford(0)) {
                            GameScreen.activated = true;
                            // Saving right after the change stores the new flag or balance before
                            // the success page appears.
                            SaveData.save();
                            setState((byte) 4);
                        } else {
                            setState((byte) 0);
                        }
                        break;
                    case 1:
                        if (canAfford(1)) {
                            // Adds ten million to the shared balance; a balance of 500 becomes
                            // 10000500.
                            GameScreen.money += 10000000;
                            SaveData.save();
                            setState((byte) 4);
                        } else {
                            setState((byte) 0);
                        }
                        break;
                    case 2:
                        if (canAfford(2)) {
                            GameScreen.purchased = true;
                            SaveData.save();
                            setState((byte) 4);
                        } else {
                            setState((byte) 0);
                        }
                        break;
                }
                return;
        }
    }

    // The color arguments are ignored; fixed text and shadow colors are used
    private static void drawShadowText(Graphics g, String text, int x, int y, int color, int shadowColor, int anchor) {
        // The shadow is drawn first, one pixel right and down, so the main text covers all of it
        // except a one-pixel edge.
        TextUtil.drawString(g, text, x + 1, y + 1, 145544, anchor);
        TextUtil.drawString(g, text, x, y, 16777215, anchor);
    }

    private void releaseSprites() {
        // Nulling each field after release lets setState call this before any sprites exist, and
        // lets it run more than once.
        if (cursor != null) {
            cursor.release();
            cursor = null;
        }
        if (background != null) {
            background.release();
            background = null;
        }
    }

    public final void releaseResources() {
        releaseSprites();
        // The wrapped text is rebuilt the next time a detail state is entered.
        lines = null;
    }

    /**
     * Despite its name, this makes the payment itself and returns whatever billing.pay reports.
     * For purchaseIndex 1 it sends price 2, id 2, code 6 and the second description.
     */
    private boolean canAfford(int purchaseIndex) {
        String desc = itemDescriptions[purchaseIndex];
        int price = itemPrices[purchaseIndex];
        int id = purchaseIndex + 1;
        int code = itemCodes[purchaseIndex];
        return GameCanvas.billing.pay(price, id, code, desc);
    }
}
