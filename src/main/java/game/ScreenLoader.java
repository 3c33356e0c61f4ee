package game;

/**
 * Runs a scene's load steps 0..100 in order on its own thread, then ends the loading screen.
 */
public final class ScreenLoader
  implements Runnable {
  private Scene scene;

  public ScreenLoader(Scene scene)
  {
    this.scene = scene;
  }

  public void run()
  {
    try {
      for (int step = 0; step <= 100; step++) {
        this.scene.onMessage(step);
        GameCanvas.loadProgress = step;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    GameCanvas.loading = false;
  }
}
