/*
 * All state is static, so only one track plays at a time. play first stops and closes the current
 * player, then stores the file and loop count. update builds the player on the next frame it is
 * allowed to. setVolume keeps its level for players made later.
 */
package engine.util;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI track at a time through MMAPI. play only records the request; update, called
 * each frame by the game loop, makes and starts the player while enabled. Where no player can be
 * made the music stays silent and the game goes on.
 */
public final class SoundPlayer
{
  public static boolean enabled = false;
  public static String file = null;
  /**
   * Passed to setLoopCount, where -1 loops without end.
   */
  private static int loops = -1;
  private static int volume = 100;
  private static boolean pending = false;
  private static boolean paused = false;
  private static Player player = null;

  public static void play(String name, int loopCount)
  {
    stop();
    file = name;
    loops = loopCount;
    pending = true;
  }

  public static void stop()
  {
    pending = false;
    file = null;
    closePlayer();
  }

  public static void pause()
  {
    paused = true;
    if (player != null) {
      try {
        player.stop();
      } catch (Exception e) {
        // A player that cannot stop is closed, and resume then has nothing to restart.
        closePlayer();
      }
    }
  }

  public static void resume()
  {
    paused = false;
    if (player != null && enabled) {
      try {
        player.start();
      } catch (Exception e) {
        closePlayer();
      }
    }
  }

  public static void update()
  {
    if (!pending || !enabled || paused) {
      return;
    }
    // Cleared before trying, so a track that fails to load is not retried every frame.
    pending = false;
    System.out.println(new StringBuffer().append("music: ").append(file).toString());
    try {
      InputStream in = SoundPlayer.class.getResourceAsStream(new StringBuffer().append('/').append(file).toString());
      player = Manager.createPlayer(in, "audio/midi");
      player.realize();
      player.prefetch();
      player.setLoopCount(loops);
      // Applies the stored level, 0 to 100, through VolumeControl now that the player exists.
      setVolume(volume);
      player.start();
    } catch (Throwable e) {
      System.out.println(new StringBuffer().append("no music: ").append(e).toString());
      closePlayer();
    }
  }

  public static void setVolume(int level)
  {
    volume = level;
    if (player != null) {
      VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
      if (control != null) {
        control.setLevel(level);
      }
    }
  }

  private static void closePlayer()
  {
    if (player != null) {
      try {
        player.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      player = null;
    }
  }
}
