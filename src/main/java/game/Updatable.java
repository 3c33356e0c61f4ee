/*
 * Declares a pause callback and a resume callback, neither returning a value.
 */
package game;

public interface Updatable
{
  void onPause();

  void onResume();
}
