/*
 * An empty interface that declares no constants and no methods.
 */
package game;

public interface ScreenConstants
{
}
