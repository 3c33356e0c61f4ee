/*
 * Declares an empty interface with no constants or methods.
 */
package game;

public interface GameConstants
{
}
