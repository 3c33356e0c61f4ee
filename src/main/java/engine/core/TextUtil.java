/*
 * Static helpers shared by the screens. init stores the MIDlet, the canvas, the screen size and a
 * medium system font, and later calls read them, so drawString, wrapText, the fire check in mapKey
 * and openUrl depend on init having run first. mapKey turns device key codes into small action
 * numbers using the key fields. The drawing helpers set the colour before each MIDP call, fill in
 * default anchors and skip null images, which loadImage returns when a PNG is missing.
 */
package engine.core;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen size, key codes, text layout and the drawing helpers shared by every screen.
 */
public final class TextUtil
{
  public static int bgWidth = 0;
  public static int bgHeight = 0;
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static Font font = null;
  public static int fontHeight = 0;
  public static boolean paused = false;
  /**
   * Device key codes that mapKey compares against; nothing here assigns them, so they stay 0 until
   * set.
   */
  public static int keyNum0;
  public static int keyNum1;
  public static int keyNum2;
  public static int keyNum3;
  public static int keyNum4;
  public static int keyNum5;
  public static int keyNum6;
  public static int keyNum7;
  public static int keyNum8;
  public static int keyNum9;
  public static int keySoftLeft;
  public static int keySoftRight;
  public static int keyUp;
  public static int keyDown;
  public static int keyLeft;
  public static int keyRight;
  /**
   * Set by init; openUrl and the fire check in mapKey read them.
   */
  private static MIDlet midlet = null;
  private static Canvas canvas = null;
  private static Random random = new Random();

  /**
   * The background and screen sizes both start equal to width and height; fontHeight is cached for
   * the vertical centring in drawString.
   */
  public static void init(MIDlet owner, Canvas target, int width, int height)
  {
    midlet = owner;
    canvas = target;
    bgWidth = width;
    bgHeight = height;
    screenWidth = width;
    screenHeight = height;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    fontHeight = font.getHeight();
  }

  /**
   * Returns 0 up, 1 right, 2 down, 3 left, 4 fire, 5 left soft key, 6 right soft key, 10 + n for
   * number key n and -1 for any other key.
   */
  public static int mapKey(int keyCode)
  {
    // Number keys are checked before directions, so a code shared by both, for example keyNum2 and
    // keyUp, maps to 12 rather than 0.
    int[] numbers = { keyNum0, keyNum1, keyNum2, keyNum3, keyNum4, keyNum5, keyNum6, keyNum7, keyNum8, keyNum9 };
    for (int i = 0; i < numbers.length; i++) {
      if (keyCode == numbers[i]) {
        return 10 + i;
      }
    }
    if (keyCode == keyUp) {
      return 0;
    }
    if (keyCode == keyRight) {
      return 1;
    }
    if (keyCode == keyDown) {
      return 2;
    }
    if (keyCode == keyLeft) {
      return 3;
    }
    if (keyCode == keySoftLeft) {
      return 5;
    }
    if (keyCode == keySoftRight) {
      return 6;
    }
    // Fire is found through the canvas game action; getGameAction throws IllegalArgumentException
    // for a code that is not a valid key, and that case maps to -1 like any unknown key.
    try {
      if (canvas != null && canvas.getGameAction(keyCode) == Canvas.FIRE) {
        return 4;
      }
    } catch (IllegalArgumentException e) {
      return -1;
    }
    return -1;
  }

  /**
   * A number from lo up to but not including hi; lo when hi is not above lo.
   */
  public static int random(int lo, int hi)
  {
    if (hi <= lo) {
      return lo;
    }
    // The unsigned shift drops the sign, so the remainder is never negative; random(10, 40) takes
    // a value mod 30 and gives 10 to 39.
    return lo + (random.nextInt() >>> 1) % (hi - lo);
  }

  public static Image loadImage(String name, ResourceLoader loader)
  {
    try {
      // The loader turns the name into /folder/name.png; a missing file prints a message and gives
      // null, which drawImage, drawRegion and drawNumber then skip.
      return Image.createImage(loader.getPath(new StringBuffer().append(name).append(".png").toString()));
    } catch (IOException e) {
      System.out.println(new StringBuffer().append("no image ").append(name).toString());
      return null;
    }
  }

  public static String[] split(String text, char separator)
  {
    Vector parts = new Vector();
    int start = 0;
    int end;
    // Every separator ends a part, so "a,,b" gives a, an empty part and b; a trailing separator
    // adds an empty last part, and text without any separator gives one part.
    while ((end = text.indexOf(separator, start)) >= 0) {
      parts.addElement(text.substring(start, end));
      start = end + 1;
    }
    parts.addElement(text.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  /**
   * Breaks the text at each separator, then wherever a line would grow wider than width pixels.
   */
  public static String[] wrapText(String text, char separator, int width)
  {
    Vector lines = new Vector();
    String[] parts = split(text, separator);
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i];
      int start = 0;
      // A line grows one character at a time; when start..end is too wide, the line is cut before
      // the last character, which starts the next line, and the end - start > 1 test keeps at
      // least one character per line. Example: if only three characters fit, "abcd" is cut to
      // "abc" at end 4 and "d" follows.
      for (int end = 1; end <= part.length(); end++) {
        if (end - start > 1 && font.substringWidth(part, start, end - start) > width) {
          lines.addElement(part.substring(start, end - 1));
          start = end - 1;
        }
      }
      lines.addElement(part.substring(start));
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  public static String replace(String text, String from, String to)
  {
    StringBuffer result = new StringBuffer();
    int start = 0;
    int found;
    // The search resumes after each inserted replacement, so text added by to is never matched
    // again; replace("aaa", "a", "aa") gives "aaaaaa".
    while ((found = text.indexOf(from, start)) >= 0) {
      result.append(text.substring(start, found)).append(to);
      start = found + from.length();
    }
    return result.append(text.substring(start)).toString();
  }

  public static void openUrl(String url)
  {
    try {
      midlet.platformRequest(url);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Text anchors may include VCENTER, which MIDP refuses for text, so it is turned into TOP here.
   */
  public static void drawString(Graphics g, String text, int x, int y, int color, int anchor)
  {
    if (text == null) {
      return;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      // Example: with a 16 pixel font, a VCENTER string at y 100 is drawn with its top at 92.
      y -= fontHeight / 2;
      anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
    }
    // MIDP refuses an anchor that has only one of its two parts, so a missing vertical part
    // becomes TOP and a missing horizontal part becomes LEFT.
    if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
      anchor |= Graphics.TOP;
    }
    if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
      anchor |= Graphics.LEFT;
    }
    g.setFont(font);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  public static void drawOutlinedString(Graphics g, String text, int x, int y, int color, int outlineColor)
  {
    // Four copies are drawn one pixel left, right, up and down in outlineColor, then the text goes
    // on top in color; anchor 0 places each copy by its top left corner.
    drawString(g, text, x - 1, y, outlineColor, 0);
    drawString(g, text, x + 1, y, outlineColor, 0);
    drawString(g, text, x, y - 1, outlineColor, 0);
    drawString(g, text, x, y + 1, outlineColor, 0);
    drawString(g, text, x, y, color, 0);
  }

  /**
   * The clip is x, y, width and height.
   */
  public static void drawClippedString(Graphics g, String text, int x, int y, int color, int anchor, short[] clip)
  {
    // The current clip is saved and restored afterwards; clipRect intersects with it, so the text
    // is limited to both the old clip and the given rectangle.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.clipRect(clip[0], clip[1], clip[2], clip[3]);
    drawString(g, text, x, y, color, anchor);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public static void fillRect(Graphics g, int x, int y, int width, int height, int color)
  {
    g.setColor(color);
    g.fillRect(x, y, width, height);
  }

  public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color)
  {
    g.setColor(color);
    g.drawLine(x1, y1, x2, y2);
  }

  public static void drawRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight, int color)
  {
    g.setColor(color);
    g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
  }

  public static void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight, int color)
  {
    g.setColor(color);
    g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
  }

  public static void drawImage(Graphics g, Image image, int x, int y, int anchor)
  {
    if (image != null) {
      // Anchor 0 means top left here as well.
      g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
  }

  /**
   * Draws the width x height part of image at (srcX, srcY) with its top left corner at (x, y).
   */
  public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform)
  {
    // Null images, as from a failed loadImage, and empty regions draw nothing.
    if (image == null || width <= 0 || height <= 0) {
      return;
    }
    g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws value with the digit strip image, whose ten digits are digitWidth pixels wide each,
   * leaving gap pixels between digits and padding with zeros to minDigits.
   */
  public static void drawNumber(Graphics g, int x, int y, Image digits, int digitWidth, int value, int gap, int minDigits, int anchor)
  {
    if (digits == null) {
      return;
    }
    // Example: value 7, minDigits 3, digitWidth 8 and gap 1 give "007", which is 3 * 9 - 1 = 26
    // pixels wide, so HCENTER moves x left by 13.
    StringBuffer text = new StringBuffer().append(value);
    while (text.length() < minDigits) {
      text.insert(0, '0');
    }
    int width = text.length() * (digitWidth + gap) - gap;
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= width / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    }
    for (int i = 0; i < text.length(); i++) {
      // Digit d uses the strip column that starts at d * digitWidth and takes the full image
      // height.
      drawRegion(g, digits, x + i * (digitWidth + gap), y, (text.charAt(i) - '0') * digitWidth, 0, digitWidth, digits.getHeight(), 0);
    }
  }
}
