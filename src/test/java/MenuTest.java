import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The highlight moves and wraps, fire or select runs the item, back returns one screen, and
 * back on the main menu ends the program.
 */
public class MenuTest extends GameTest {
  @Test
  public void highlightMovesWrapsAndRunsItems() {
    this.phone = Phone.atMainMenu();
    GameCanvas game = this.phone.game;
    assertEquals(0, game.cursorRow);
    this.phone.press(Phone.UP);
    // Up from the first row wraps round to the last of the six.
    assertEquals(5, game.cursorRow);
    // Bit 128 of an item's flags marks the highlighted row, and only that row.
    assertTrue((game.itemFlags[5] & 128) != 0);
    assertEquals(0, game.itemFlags[0] & 128);
    this.phone.press(Phone.DOWN);
    this.phone.press(Phone.DOWN);
    this.phone.press(Phone.DOWN);
    assertEquals(2, game.cursorRow);
    // fire runs RECORDS, back returns to the main menu on the same row
    this.phone.press(Phone.FIRE);
    assertEquals(Phone.screen(2), game.screenId);
    assertEquals("BEST TIMES", game.itemLabels[0]);
    this.phone.press(Phone.BACK);
    assertEquals(Phone.screen(0), game.screenId);
    assertEquals(2, game.cursorRow);
  }

  @Test
  public void backOnTheMainMenuEndsTheMidlet() {
    this.phone = Phone.atMainMenu();
    assertFalse(this.phone.ended());
    this.phone.press(Phone.BACK);
    // Back only sets exiting; the MIDlet ends later, so the test waits for it.
    assertTrue(this.phone.game.exiting);
    Phone.waitFor("the MIDlet to end", () -> this.phone.ended());
  }
}
