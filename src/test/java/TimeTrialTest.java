import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The track select starts an unlocked track; a faster finish is saved as its best time.
 */
public class TimeTrialTest extends GameTest {
  private void race(int waitMs) {
    GameCanvas game = this.phone.game;
    this.phone.choose(1);
    assertEquals(4, game.menuState);
    // Right steps the track select; byte 66 holds the highlighted track.
    while (game.saveData[66] != 1) {
      this.phone.press(Phone.RIGHT);
    }
    this.phone.press(Phone.SELECT);
    this.phone.toGo();
    assertEquals(1, game.selectedTrack);
    // The wait sets the finish time: half a second beats the default, three seconds does not beat
    // the first time.
    Phone.sleep(waitMs);
    this.phone.press(Phone.UP);
    this.phone.toMenu();
    // A key leaves the results for the menu.
    this.phone.press(Phone.FIRE);
  }

  @Test
  public void aFasterFinishIsSavedASlowerOneIsNot() throws Exception {
    this.phone = Phone.atMainMenu();
    GameCanvas game = this.phone.game;
    // the key sequence opens every track and lets key 2 finish a race at once
    this.phone.press(Phone.SEQUENCE);
    race(500);
    assertEquals(2, game.saveData[67]);
    int best = Phone.savedTime(Phone.savedRecord(), 1);
    assertTrue(best < game.bestTimes[1]);
    assertEquals(best, Phone.savedTime(game.saveData, 1));
    race(3000);
    assertEquals(3, game.saveData[67]);
    assertEquals(best, Phone.savedTime(Phone.savedRecord(), 1));
    assertEquals(Phone.screen(0), game.screenId);
  }
}
