import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts, loads, shows the intro, then the title, then the main menu.
 */
public class StartTest extends GameTest {
  @Test
  public void keysSkipTheIntroAfterASecondAndTheTitle() {
    this.phone = Phone.launch();
    GameCanvas game = this.phone.game;
    assertEquals(3, game.screenMode);
    assertEquals(3, game.phase);
    // the title tune plays over the intro
    Phone.waitFor("the title tune", () -> game.currentSound == 0);
    // a key in the first second is not taken
    this.phone.press(Phone.FIRE);
    assertEquals(3, game.phase);
    this.phone.toMainMenu();
    assertEquals(Phone.screen(0), game.screenId);
    assertEquals(6, game.menuItemCount);
    assertEquals("CHAMPIONSHIP", game.itemLabels[0]);
    assertEquals("ABOUT", game.itemLabels[5]);
  }

  @Test
  public void introAndTitleEndByThemselves() {
    this.phone = Phone.launch();
    GameCanvas game = this.phone.game;
    long start = System.currentTimeMillis();
    Phone.waitFor("the title", () -> game.phase == 1);
    // With no key, the intro lasts over ten seconds, and intro plus title over sixteen.
    assertTrue(System.currentTimeMillis() - start > 10000);
    Phone.waitFor("the main menu", () -> game.screenMode == 1 && game.menuReady);
    assertTrue(System.currentTimeMillis() - start > 16000);
    assertEquals(Phone.screen(0), game.screenId);
  }
}
