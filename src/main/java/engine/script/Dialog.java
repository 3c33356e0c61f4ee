package engine.script;

import java.util.Vector;

/**
 * One dialog of a script group. Each sentence carries its parameters in order: [0] the portrait
 * (Integer, -1 for none), [1] and [2] Integers, [3] the text.
 */
public final class Dialog
{
  public Sentence[] sentences = null;

  public static final class Sentence
  {
    public Vector params = new Vector();
  }
}
