package game;

/**
 * A scene loaded in steps by ScreenLoader: onMessage runs once for each step 0..100.
 */
public interface Scene
{
  void onMessage(int step);
}
