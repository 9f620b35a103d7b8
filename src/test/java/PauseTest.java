import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Select or back in a race opens the pause box (resume / quit); quit returns to the menu;
 * hiding the MIDlet pauses a race.
 */
public class PauseTest extends GameTest {
  private GameCanvas race() {
    this.phone = Phone.atMainMenu();
    this.phone.choose(0);
    this.phone.toGo();
    return this.phone.game;
  }

  @Test
  public void resumeAndQuit() {
    GameCanvas game = race();
    this.phone.press(Phone.BACK);
    assertTrue(game.pauseBoxOpen);
    int distance = game.distanceTravelled;
    // While the box is open the race does not move on.
    this.phone.frames(5);
    assertEquals(distance, game.distanceTravelled);
    this.phone.press(Phone.FIRE);
    assertFalse(game.pauseBoxOpen);
    // Select opens the box again, and down puts the cursor on quit, row 1.
    this.phone.press(Phone.SELECT);
    this.phone.press(Phone.DOWN);
    assertEquals(1, game.pauseCursor);
    this.phone.press(Phone.SELECT);
    // Quitting leaves saveData[67] at 1 on this fresh launch.
    assertEquals(1, game.saveData[67]);
    // quitting shows the main menu without waiting for a key
    this.phone.toMenu();
    assertEquals(Phone.screen(0), game.screenId);
    Phone.waitFor("the menu's first frame", () -> game.menuReady);
  }

  @Test
  public void hidingTheMidletPausesTheRace() {
    GameCanvas game = race();
    game.hideNotify();
    assertTrue(game.pauseBoxOpen);
    game.showNotify();
    // Showing the MIDlet again keeps the box open; only a key resumes.
    this.phone.frames(3);
    assertTrue(game.pauseBoxOpen);
    this.phone.press(Phone.SELECT);
    assertFalse(game.pauseBoxOpen);
  }
}
