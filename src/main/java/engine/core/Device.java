/*
 * Holds one shared static long, baseValue, which starts at zero.
 */
package engine.core;

public final class Device
{
  public static long baseValue = 0L;
}
