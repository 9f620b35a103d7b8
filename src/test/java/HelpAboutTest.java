/*
 * Drives the help and about screens from the main menu through Phone: help is row 4 and is
 * scrolled past its end and back, about is row 5, and select on either returns to screen 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help is a word-wrapped page that scrolls; about is the picture page.
 */
public class HelpAboutTest extends GameTest {
  @Test
  public void helpWrapsAndScrolls() {
    this.phone = Phone.atMainMenu();
    GameCanvas game = this.phone.game;
    this.phone.choose(4);
    assertEquals(1, game.menuState);
    assertTrue(game.lineCount > 6);
    assertTrue(game.itemLabels[0].startsWith("Race the six tracks"));
    // Six lines stay in view, so 10 lines would give a bottom offset of -4.
    int bottom = -(game.lineCount - 6);
    // Pressing down lineCount times overshoots, showing the offset stops at the bottom.
    for (int i = 0; i < game.lineCount; i++) {
      this.phone.press(Phone.DOWN);
    }
    assertEquals(bottom, game.scrollOffset);
    this.phone.press(Phone.UP);
    assertEquals(bottom + 1, game.scrollOffset);
    this.phone.press(Phone.SELECT);
    assertEquals(Phone.screen(0), game.screenId);
  }

  @Test
  public void aboutShowsThePicture() {
    this.phone = Phone.atMainMenu();
    GameCanvas game = this.phone.game;
    this.phone.choose(5);
    assertEquals(6, game.menuState);
    assertFalse(game.menuBackgroundLoaded);
    this.phone.press(Phone.SELECT);
    assertEquals(Phone.screen(0), game.screenId);
    // The menu background is only loaded again after leaving about.
    assertTrue(game.menuBackgroundLoaded);
  }
}
