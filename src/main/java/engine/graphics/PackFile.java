package engine.graphics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import engine.core.TextUtil;
import engine.script.Dialog;

/**
 * A resource pack: a UTF-8 text file in the jar with one tab-separated entry per line.
 * "S id frames labels" describes a sprite: the frame count of each action, comma separated, and
 * an optional caption per action, separated by '|'. "T table row columns..." is a text record.
 * "D group index portrait param param text" is one sentence of a dialog, in order. Sprites and
 * texts are read when the pack is made; dialogs are read by scripts.load between loader.begin and
 * loader.finish.
 */
public final class PackFile
{
  public final Texts texts = new Texts();
  public final Scripts scripts = new Scripts();
  public final Loader loader = new Loader();
  private String name;
  private Hashtable spriteFrames = new Hashtable();
  private Hashtable spriteLabels = new Hashtable();

  public PackFile(String name, boolean packed)
  {
    this.name = name;
    String[] lines = readLines();
    for (int i = 0; i < lines.length; i++) {
      String[] fields = TextUtil.split(lines[i], '\t');
      if (fields[0].equals("S")) {
        Integer id = Integer.valueOf(fields[1]);
        String[] counts = TextUtil.split(fields[2], ',');
        int[] frames = new int[counts.length];
        for (int k = 0; k < counts.length; k++) {
          frames[k] = Integer.parseInt(counts[k]);
        }
        this.spriteFrames.put(id, frames);
        if (fields.length > 3) {
          this.spriteLabels.put(id, TextUtil.split(fields[3], '|'));
        }
      } else if (fields[0].equals("T")) {
        String[] columns = new String[fields.length - 3];
        System.arraycopy(fields, 3, columns, 0, columns.length);
        this.texts.records.put(new StringBuffer().append(fields[1]).append(':').append(fields[2]).toString(), new Record(columns));
      }
    }
  }

  private String[] readLines()
  {
    InputStream in = getClass().getResourceAsStream(new StringBuffer().append('/').append(this.name).toString());
    if (in == null) {
      throw new IllegalArgumentException(new StringBuffer().append("no pack ").append(this.name).toString());
    }
    StringBuffer text = new StringBuffer();
    try {
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      char[] buffer = new char[1024];
      int count;
      while ((count = reader.read(buffer)) > 0) {
        text.append(buffer, 0, count);
      }
      reader.close();
    } catch (IOException e) {
      throw new IllegalArgumentException(new StringBuffer().append("bad pack ").append(this.name).toString());
    }
    Vector lines = new Vector();
    String[] all = TextUtil.split(text.toString(), '\n');
    for (int i = 0; i < all.length; i++) {
      String line = all[i].endsWith("\r") ? all[i].substring(0, all[i].length() - 1) : all[i];
      if (line.length() > 0 && line.charAt(0) != '#') {
        lines.addElement(line);
      }
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Frame counts per action of a sprite; an id missing from the pack has none.
   */
  int[] getFrames(int id)
  {
    int[] frames = (int[]) this.spriteFrames.get(new Integer(id));
    if (frames == null) {
      System.out.println(new StringBuffer().append(this.name).append(" has no sprite ").append(id).toString());
      return new int[0];
    }
    return frames;
  }

  String[] getLabels(int id)
  {
    return (String[]) this.spriteLabels.get(new Integer(id));
  }

  public final class Texts
  {
    private Hashtable records = new Hashtable();

    public Record getRecord(int table, int row)
    {
      Record record = (Record) this.records.get(new StringBuffer().append(table).append(':').append(row).toString());
      if (record == null) {
        throw new IllegalArgumentException(new StringBuffer().append("no text ").append(table).append(':').append(row).toString());
      }
      return record;
    }
  }

  public static final class Record
  {
    private String[] columns;

    Record(String[] columns)
    {
      this.columns = columns;
    }

    public String getString(int column)
    {
      return this.columns[column];
    }

    public int getInt(int column)
    {
      return Integer.parseInt(this.columns[column]);
    }
  }

  public final class Scripts
  {
    private Hashtable dialogs = new Hashtable();

    /**
     * Reads every dialog of the group from the open pack, replacing what was loaded before. The
     * pack keeps whole sentences, so both flags are accepted as given.
     */
    public void load(int group, boolean keepParams, boolean keepText)
    {
      if (loader.lines == null) {
        throw new IllegalStateException(new StringBuffer().append(name).append(" is not open").toString());
      }
      Hashtable groupDialogs = new Hashtable();
      Hashtable sentences = new Hashtable();
      for (int i = 0; i < loader.lines.length; i++) {
        String[] fields = TextUtil.split(loader.lines[i], '\t');
        if (!fields[0].equals("D") || Integer.parseInt(fields[1]) != group) {
          continue;
        }
        Integer index = Integer.valueOf(fields[2]);
        Vector list = (Vector) sentences.get(index);
        if (list == null) {
          list = new Vector();
          sentences.put(index, list);
        }
        Dialog.Sentence sentence = new Dialog.Sentence();
        sentence.params.addElement(Integer.valueOf(fields[3]));
        sentence.params.addElement(Integer.valueOf(fields[4]));
        sentence.params.addElement(Integer.valueOf(fields[5]));
        sentence.params.addElement(fields[6]);
        list.addElement(sentence);
      }
      for (Enumeration e = sentences.keys(); e.hasMoreElements();) {
        Integer index = (Integer) e.nextElement();
        Vector list = (Vector) sentences.get(index);
        Dialog dialog = new Dialog();
        dialog.sentences = new Dialog.Sentence[list.size()];
        list.copyInto(dialog.sentences);
        groupDialogs.put(index, dialog);
      }
      this.dialogs.put(new Integer(group), groupDialogs);
    }

    /**
     * Returns null when the dialog is not loaded or not in the pack.
     */
    public Dialog getDialog(int group, int index)
    {
      Hashtable groupDialogs = (Hashtable) this.dialogs.get(new Integer(group));
      if (groupDialogs == null) {
        return null;
      }
      return (Dialog) groupDialogs.get(new Integer(index));
    }
  }

  public final class Loader
  {
    private String[] lines = null;

    public void begin()
    {
      this.lines = readLines();
    }

    public void finish()
    {
      this.lines = null;
    }
  }
}
