import javax.microedition.midlet.MIDlet;

public final class CTmidlet extends MIDlet {
  GameCanvas canvas;

  protected void startApp() {
    // A later startApp, after pauseApp, leaves the running game alone.
    if (this.canvas == null) {
      this.canvas = new GameCanvas(this);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  /**
   * Called by the game when the player leaves from the main menu.
   */
  void exitApp() {
    // notifyDestroyed does not make the platform call destroyApp, so it is called here first.
    destroyApp(true);
    notifyDestroyed();
  }
}
