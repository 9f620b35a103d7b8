import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sound and vibration toggle ON/OFF, relabel at once, are saved, and the feedback
 * follows them.
 */
public class OptionsTest extends GameTest {
  @Test
  public void togglesRelabelAndSave() throws Exception {
    this.phone = Phone.atMainMenu();
    GameCanvas game = this.phone.game;
    this.phone.choose(3);
    assertEquals(Phone.screen(4), game.screenId);
    assertEquals("SOUND ON", game.itemLabels[0]);
    assertEquals("VIBRATION ON", game.itemLabels[1]);
    this.phone.press(Phone.FIRE);
    assertEquals("SOUND OFF", game.itemLabels[0]);
    // Each toggle writes saveData and record 1 of "S" at once: byte 0 is sound, byte 1 vibration,
    // 1 meaning on.
    assertEquals(0, game.saveData[0]);
    assertEquals(0, Phone.savedRecord()[0]);
    this.phone.press(Phone.DOWN);
    this.phone.press(Phone.SELECT);
    assertEquals("VIBRATION OFF", game.itemLabels[1]);
    assertEquals(0, Phone.savedRecord()[1]);
    this.phone.press(Phone.SELECT);
    assertEquals("VIBRATION ON", game.itemLabels[1]);
    assertEquals(1, Phone.savedRecord()[1]);
  }

  @Test
  public void feedbackFollowsTheOptions() {
    this.phone = Phone.atMainMenu();
    GameCanvas game = this.phone.game;
    this.phone.choose(3);
    // sound off stops the sound; back on, the menu sound plays
    this.phone.press(Phone.FIRE);
    // With sound off no sound plays, shown as -1.
    assertEquals(-1, game.currentSound);
    this.phone.press(Phone.FIRE);
    // The menu sound may start a little later, so wait rather than assert.
    Phone.waitFor("the menu sound", () -> game.currentSound == 1);
    // vibration off gives none; back on, it vibrates
    this.phone.press(Phone.DOWN);
    this.phone.press(Phone.FIRE);
    // Long.MAX_VALUE as vibrateEnd means no vibration is due.
    assertEquals(Long.MAX_VALUE, game.vibrateEnd);
    this.phone.press(Phone.FIRE);
    assertTrue(game.vibrateEnd != Long.MAX_VALUE);
  }
}
