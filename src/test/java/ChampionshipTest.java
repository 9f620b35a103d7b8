import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Six races in turn from the saved progress; a win goes on to the next track, a loss or a
 * timed-out race shows screen 11, finishing first overall shows screen 9 or 10.
 */
public class ChampionshipTest extends GameTest {
  /**
   * From the main menu with the key sequence entered, starts the championship at the progress.
   */
  private GameCanvas startAt(int progress) {
    this.phone = Phone.atMainMenu();
    GameCanvas game = this.phone.game;
    this.phone.press(Phone.SEQUENCE);
    // saveData[2] is the championship progress, the track that choosing entry 0 starts.
    game.saveData[2] = (byte) progress;
    this.phone.choose(0);
    this.phone.toGo();
    return game;
  }

  @Test
  public void aWinGoesOnToTheNextTrack() throws Exception {
    GameCanvas game = startAt(0);
    assertEquals(0, game.selectedTrack);
    this.phone.press(Phone.UP);
    Phone.waitFor("the finish", () -> game.gameState == 5);
    assertEquals(2, game.saveData[67]);
    byte[] saved = Phone.savedRecord();
    // The win raises the saved progress to 1 already at the finish.
    assertEquals(1, saved[2]);
    assertEquals(game.raceTime, Phone.savedTime(saved, 0));
    // the new best, the results with the player first, then the standings
    this.phone.frames(32);
    this.phone.press(Phone.FIRE);
    assertEquals(6, game.gameState);
    assertEquals(0, game.resultTable[0]);
    // Two words a row: the player, 0, comes first, and rows 1-7 have a first word above 0.
    for (int row = 1; row < 8; row++) {
      assertTrue(game.resultTable[row * 2] > 0);
    }
    this.phone.frames(32);
    this.phone.press(Phone.FIRE);
    this.phone.toMenu();
    assertEquals(Phone.screen(1), game.screenId);
    // The label counts tracks from 1, so selectedTrack 1 shows as TRACK 2.
    assertEquals("TRACK 2", game.itemLabels[0]);
    assertEquals(1, game.saveData[3]);
    assertEquals(1, Phone.savedRecord()[3]);
    this.phone.press(Phone.FIRE);
    this.phone.toGo();
    assertEquals(1, game.selectedTrack);
  }

  @Test
  public void aLossShowsScreen11AndKeepsTheProgress() throws Exception {
    GameCanvas game = startAt(3);
    // an opponent's time that the player does not match
    game.bestTimes[3] = 0;
    Phone.sleep(1000);
    this.phone.press(Phone.UP);
    Phone.waitFor("the finish", () -> game.gameState == 5);
    assertEquals(3, game.saveData[67]);
    this.phone.frames(32);
    this.phone.press(Phone.FIRE);
    this.phone.toMenu();
    this.phone.press(Phone.FIRE);
    assertEquals(Phone.screen(11), game.screenId);
    assertEquals(3, game.saveData[2]);
    assertEquals(3, Phone.savedRecord()[2]);
    this.phone.press(Phone.FIRE);
    assertEquals(Phone.screen(0), game.screenId);
  }

  @Test
  public void aTimedOutRaceShowsScreen11() {
    GameCanvas game = startAt(0);
    // Emptying timeReserve while paused makes the time run out as soon as play resumes.
    this.phone.whilePaused(() -> game.timeReserve = 0);
    Phone.waitFor("the run-out", () -> game.gameState == 2);
    Phone.waitFor("the end of the race", () -> game.screenMode == 1);
    assertEquals(5, game.saveData[67]);
    this.phone.toMenu();
    assertEquals(Phone.screen(11), game.screenId);
    // A lost race leaves the progress where it was.
    assertEquals(0, game.saveData[2]);
  }

  @Test
  public void winningTheLastRaceOverallShowsTheChampionScreen() throws Exception {
    GameCanvas game = startAt(5);
    assertEquals(5, game.selectedTrack);
    this.phone.press(Phone.UP);
    Phone.waitFor("the finish", () -> game.gameState == 5);
    assertEquals(6, Phone.savedRecord()[2]);
    this.phone.frames(32);
    this.phone.press(Phone.FIRE);
    this.phone.frames(32);
    this.phone.press(Phone.FIRE);
    this.phone.toMenu();
    assertEquals(4, game.saveData[67]);
    this.phone.press(Phone.FIRE);
    // the player's total is a new record, which screen 10 shows with its time
    assertEquals(Phone.screen(10), game.screenId);
    assertTrue(game.newRecord);
    byte[] saved = Phone.savedRecord();
    // After the champion screen, the saved progress is back at 0 and byte 3 holds 6.
    assertEquals(0, saved[2]);
    assertEquals(6, saved[3]);
    assertEquals(game.saveData[6], saved[62]);
    assertEquals(game.saveData[7], saved[63]);
  }
}
