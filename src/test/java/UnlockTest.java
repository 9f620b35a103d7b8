import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Up, left, left, up, down, right, right, down on a menu unlocks every track, and then
 * key 2 in a race drives it to the finish at once.
 */
public class UnlockTest extends GameTest {
  @Test
  public void keySequenceUnlocksALockedTrack() {
    this.phone = Phone.atMainMenu();
    GameCanvas game = this.phone.game;
    this.phone.choose(1);
    assertEquals(4, game.menuState);
    // a fresh save has no track unlocked: select does not start track 3
    this.phone.press(Phone.RIGHT);
    this.phone.press(Phone.RIGHT);
    // Byte 66 holds the highlighted track, here the third.
    assertEquals(2, game.saveData[66]);
    this.phone.press(Phone.SELECT);
    // The track is locked, so select shows screen 3 instead of a race.
    assertEquals(Phone.screen(3), game.screenId);
    this.phone.press(Phone.BACK);
    // a wrong key starts the sequence again
    this.phone.press(new int[] {Phone.UP, Phone.LEFT, Phone.DOWN});
    assertEquals(0, game.comboStep);
    this.phone.press(Phone.SEQUENCE);
    assertTrue(game.comboDone);
    this.phone.choose(1);
    assertEquals(2, game.saveData[66]);
    this.phone.press(Phone.SELECT);
    this.phone.toGo();
    // Byte 65 holds the track started.
    assertEquals(2, game.saveData[65]);
    assertEquals(2, game.selectedTrack);
    Phone.sleep(1000);
    this.phone.press(Phone.UP);
    Phone.waitFor("the finish", () -> game.gameState == 5);
    // The upper 16 bits of raceTime stay under 40, so key 2 finished the race almost at once.
    assertTrue(game.raceTime >> 16 < 40);
  }
}
