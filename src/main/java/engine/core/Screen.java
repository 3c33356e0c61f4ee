/*
 * Declares the paint callback through which a screen draws itself with MIDP Graphics.
 */
package engine.core;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
  void paint(Graphics g);
}
