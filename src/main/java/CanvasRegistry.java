import javax.microedition.lcdui.Canvas;

public final class CanvasRegistry {
  static Canvas canvas;

  /**
   * Keeps the canvas that the game registers when it is created.
   */
  static void register(Canvas registered) {
    // Each registration replaces the last; canvas stays null until the first.
    canvas = registered;
  }
}
