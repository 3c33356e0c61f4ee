package engine.graphics;

import javax.microedition.lcdui.Graphics;

import engine.core.TextUtil;

/**
 * An animated sprite of a pack. Its actions and their frame counts come from the pack; the art is
 * a blank placeholder, so a frame draws only the caption the pack gives its action, if any.
 */
public final class Sprite
{
  private int[] frames;
  private String[] labels;
  private int action = 0;
  private int frame = 0;
  private boolean animating = false;
  private boolean finished = false;

  public Sprite(PackFile pack, int id)
  {
    this.frames = pack.getFrames(id);
    this.labels = pack.getLabels(id);
  }

  public void setAction(int action)
  {
    this.action = action;
    this.frame = 0;
    this.finished = false;
  }

  public void setAnimating(boolean animating)
  {
    this.animating = animating;
  }

  /**
   * True once the current action has shown its last frame while animating.
   */
  public boolean isFinished()
  {
    return this.finished;
  }

  public void paint(Graphics g, int x, int y, Object unused)
  {
    if (this.frames == null) {
      return;
    }
    if (this.labels != null && this.action >= 0 && this.action < this.labels.length) {
      TextUtil.drawString(g, this.labels[this.action], x, y, 16777215, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (this.animating && this.action >= 0 && this.action < this.frames.length) {
      if (++this.frame >= this.frames[this.action]) {
        this.frame = 0;
        this.finished = true;
      }
    }
  }

  public void release()
  {
    this.frames = null;
    this.labels = null;
  }
}
