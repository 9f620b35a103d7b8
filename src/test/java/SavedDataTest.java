import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * A first launch writes the defaults to the record store "S", which keeps options,
 * progress, unlocks and times across launches.
 */
public class SavedDataTest extends GameTest {
  private static void deleteAll(File file) {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      deleteAll(children[i]);
    }
    file.delete();
  }

  @Test
  public void aSecondLaunchReadsWhatTheFirstSaved() throws Exception {
    // Clears MicroEmulator's file store so the first launch finds no save.
    deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
    this.phone = Phone.launch("file");
    GameCanvas game = this.phone.game;
    byte[] saved = Phone.savedRecord();
    // Only the first 64 bytes of saveData are saved.
    assertEquals(64, saved.length);
    // Sound and vibration start on; progress and unlocks start at 0.
    assertEquals(1, saved[0]);
    assertEquals(1, saved[1]);
    assertEquals(0, saved[2]);
    assertEquals(0, saved[3]);
    for (int t = 0; t < 6; t++) {
      assertEquals(game.bestTimes[t], Phone.savedTime(saved, t));
    }
    this.phone.toMainMenu();
    this.phone.choose(3);
    this.phone.press(Phone.FIRE);
    // progress, unlocks and a time, as races leave them
    game.saveData[2] = 2;
    game.saveData[3] = 2;
    game.saveData[36 + 2] = 100;
    this.phone.press(Phone.DOWN);
    this.phone.press(Phone.FIRE);
    // Ends the MIDlet so the second launch reads the file afresh.
    this.phone.close();

    this.phone = Phone.launch("file");
    game = this.phone.game;
    assertEquals(0, game.saveData[0]);
    assertEquals(0, game.saveData[1]);
    assertEquals(2, game.saveData[2]);
    assertEquals(2, game.saveData[3]);
    assertEquals(100, game.saveData[36 + 2]);
    // session bytes start at 0 on every launch
    for (int i = 64; i < game.saveData.length; i++) {
      assertEquals(0, game.saveData[i]);
    }
  }
}
