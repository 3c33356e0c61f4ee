package game;

import javax.microedition.lcdui.Graphics;

import engine.core.TextUtil;

/**
 * One moving decoration layer: a few light streaks drifting left at the layer's own speed. Each
 * streak that leaves the screen comes back on the right at a new height.
 */
public final class Effect
{
  private int speed;
  private int[] streakX = new int[4];
  private int[] streakY = new int[4];
  private int[] streakLength = new int[4];

  public Effect()
  {
    this.speed = TextUtil.random(1, 4);
    for (int i = 0; i < this.streakX.length; i++) {
      this.streakX[i] = TextUtil.random(0, TextUtil.bgWidth);
      this.streakLength[i] = TextUtil.random(10, 40);
    }
  }

  /**
   * Moves the streaks; a streak starting over gets a height from top up to bottom, measured from
   * the y that paint is given.
   */
  public void update(int top, int bottom)
  {
    if (this.streakX == null) {
      return;
    }
    for (int i = 0; i < this.streakX.length; i++) {
      this.streakX[i] -= this.speed;
      if (this.streakX[i] + this.streakLength[i] < 0) {
        this.streakX[i] = TextUtil.bgWidth;
        this.streakY[i] = TextUtil.random(top, bottom);
      }
    }
  }

  public void paint(Graphics g, int y)
  {
    if (this.streakX == null) {
      return;
    }
    for (int i = 0; i < this.streakX.length; i++) {
      TextUtil.drawLine(g, this.streakX[i], y + this.streakY[i], this.streakX[i] + this.streakLength[i], y + this.streakY[i], 12109534);
    }
  }

  public void release()
  {
    this.streakX = null;
    this.streakY = null;
    this.streakLength = null;
  }
}
