import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CTmidlet in this JVM as MicroEmulator's Headless runner does, presses the phone's keys and
 * reads GameCanvas's state.
 */
final class Phone {
  static final int UP = Canvas.KEY_NUM2;
  static final int DOWN = Canvas.KEY_NUM8;
  static final int LEFT = Canvas.KEY_NUM4;
  static final int RIGHT = Canvas.KEY_NUM6;
  static final int FIRE = Canvas.KEY_NUM5;
  /**
   * Soft keys have no Canvas constant; the game reads -4 as select and -1 as back.
   */
  static final int SELECT = -4;
  static final int BACK = -1;
  // up, left, left, up, down, right, right, down: unlocks every track, then key 2 finishes a race
  static final int[] SEQUENCE = {UP, LEFT, LEFT, UP, DOWN, RIGHT, RIGHT, DOWN};

  GameCanvas game;

  /**
   * rms is MicroEmulator's record store: "memory" for one launch, "file" to keep it for the next.
   */
  static Phone launch(String rms) {
    // Kept so that a game left over from an earlier test is not taken for this launch.
    GameCanvas previous = GameCanvas.instance;
    Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "CTmidlet"});
    waitFor("the game to load", () -> GameCanvas.instance != previous && GameCanvas.instance != null
        && !GameCanvas.instance.initializing);
    Phone phone = new Phone();
    phone.game = GameCanvas.instance;
    return phone;
  }

  static Phone launch() {
    return launch("memory");
  }

  /**
   * A launched game, past the intro and the title, on its main menu.
   */
  static Phone atMainMenu() {
    Phone phone = launch();
    phone.toMainMenu();
    return phone;
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(String what, Condition condition) {
    // Thirty seconds, after which the test fails instead of hanging.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      sleep(5);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  boolean ended() {
    // A destroyed MIDlet has no context left in the bridge.
    return MIDletBridge.getMIDletContext(this.game.midlet) == null;
  }

  /**
   * Ends the game loop as leaving the program does, and waits for the MIDlet to be destroyed, unless
   * it has ended already.
   */
  void close() {
    if (!ended()) {
      // Setting exiting ends the game loop, which then ends the MIDlet.
      this.game.exiting = true;
      waitFor("the MIDlet to end", () -> ended());
    }
  }

  /**
   * Waits for the game loop to run the given number of frames.
   */
  void frames(int count) {
    // Counted from now, so frames already run do not count.
    int end = this.game.frameCount + count;
    waitFor(count + " frames", () -> this.game.frameCount >= end);
  }

  /**
   * Presses and releases a key, then lets the game read it.
   */
  void press(int key) {
    this.game.keyPressed(key);
    this.game.keyReleased(key);
    // Two frames, so the loop reads this key before the next one comes.
    frames(2);
  }

  void press(int[] keys) {
    for (int i = 0; i < keys.length; i++) {
      press(keys[i]);
    }
  }

  void toMainMenu() {
    // Keys in the intro are only taken after 16 ticks.
    waitFor("the intro", () -> this.game.phase == 3 && this.game.phaseTicks > 16);
    press(FIRE);
    waitFor("the title", () -> this.game.phase == 1 && this.game.itemIds != null);
    // Lets the title settle before the key that leaves it.
    frames(2);
    press(FIRE);
    waitFor("the main menu", () -> this.game.screenMode == 1 && this.game.menuReady);
  }

  /**
   * Moves the menu cursor down to the row and selects it.
   */
  void choose(int row) {
    // Only down is pressed; the cursor wraps, so every row is reached.
    while (this.game.cursorRow != row) {
      press(DOWN);
    }
    press(SELECT);
  }

  /**
   * Waits through the race's loading and the countdown until GO.
   */
  void toGo() {
    waitFor("GO", () -> this.game.screenMode == 2 && this.game.gameplayReady && this.game.gameState != 0);
  }

  /**
   * Makes the change while the race is paused, where the game loop leaves the car alone.
   */
  void whilePaused(Runnable change) {
    // In a race, select opens the pause box and a second select resumes.
    press(SELECT);
    waitFor("the pause box", () -> this.game.pauseBoxOpen);
    change.run();
    press(SELECT);
    waitFor("the race again", () -> !this.game.pauseBoxOpen);
  }

  /**
   * Waits for a race's end and the menu after it.
   */
  void toMenu() {
    waitFor("the menu", () -> this.game.screenMode == 1 && this.game.menuVisible);
  }

  static int screen(int id) {
    // Screen ids have the top bit set; screen(2) is 0x80000002.
    return 0x80000000 | id;
  }

  /**
   * A best time as the save data keeps it: little-endian, tenths of a second in 16.16.
   */
  static int savedTime(byte[] save, int track) {
    // Times start at byte 36, four bytes each; track 2 is bytes 44 to 47.
    int at = 36 + track * 4;
    return (save[at] & 255) | ((save[at + 1] & 255) << 8) | ((save[at + 2] & 255) << 16) | ((save[at + 3] & 255) << 24);
  }

  /**
   * Record 1 of the record store "S", as the game saved it.
   */
  static byte[] savedRecord() throws Exception {
    // false: this throws if the game has not saved yet.
    RecordStore store = RecordStore.openRecordStore("S", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    return record;
  }
}
