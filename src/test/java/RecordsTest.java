import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The best-times list scrolls; reset records asks yes/no, and yes puts the default times
 * back and saves them.
 */
public class RecordsTest extends GameTest {
  @Test
  public void listScrolls() {
    this.phone = Phone.atMainMenu();
    GameCanvas game = this.phone.game;
    this.phone.choose(2);
    this.phone.choose(0);
    assertEquals(3, game.menuState);
    // Seven lines with six in view, so the scroll only runs from 0 to -1.
    assertEquals(7, game.lineCount);
    this.phone.press(Phone.DOWN);
    assertEquals(-1, game.scrollOffset);
    // six rows stay in view: one step down is the end
    this.phone.press(Phone.DOWN);
    assertEquals(-1, game.scrollOffset);
    this.phone.press(Phone.UP);
    assertEquals(0, game.scrollOffset);
    this.phone.press(Phone.BACK);
    assertEquals(Phone.screen(2), game.screenId);
  }

  @Test
  public void resetAsksAndYesPutsTheDefaultsBack() throws Exception {
    this.phone = Phone.atMainMenu();
    GameCanvas game = this.phone.game;
    // a better time on track 3, as a race would leave it
    game.saveData[36 + 3 * 4 + 2] = 1;
    game.saveData[36 + 3 * 4 + 3] = 0;
    this.phone.choose(2);
    this.phone.choose(1);
    assertEquals(Phone.screen(8), game.screenId);
    assertEquals("NO", game.itemLabels[game.cursorRow]);
    // The cursor starts on NO, and select there leaves the time alone.
    this.phone.press(Phone.SELECT);
    assertEquals(Phone.screen(2), game.screenId);
    assertEquals(65536, Phone.savedTime(game.saveData, 3) & -65536);
    // Row 1 of the records menu is reset; row 1 of the box is yes.
    this.phone.choose(1);
    this.phone.choose(1);
    assertEquals(Phone.screen(2), game.screenId);
    for (int t = 0; t < 6; t++) {
      assertEquals(game.bestTimes[t], Phone.savedTime(game.saveData, t));
      assertEquals(game.bestTimes[t], Phone.savedTime(Phone.savedRecord(), t));
    }
  }
}
