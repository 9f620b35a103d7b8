import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The countdown, then the car speeds up by itself through six gears, brakes, steers, bounces
 * back from off the road, and meets objects, pickups and jumps.
 */
public class RacingTest extends GameTest {
  GameCanvas game;
  /**
   * The key now held down, 0 for none.
   */
  int held;

  private void race() {
    this.phone = Phone.atMainMenu();
    this.game = this.phone.game;
    this.phone.choose(0);
    this.phone.toGo();
  }

  /**
   * Sends release and press only on a change, so a key stays held across calls.
   */
  private void hold(int key) {
    if (key != this.held) {
      if (this.held != 0) {
        this.game.keyReleased(this.held);
      }
      if (key != 0) {
        this.game.keyPressed(key);
      }
      this.held = key;
    }
  }

  /**
   * Steers toward the road's centre, as a player holds the car against the curves, until the
   * condition holds.
   */
  private void driveUntil(String what, Phone.Condition condition) {
    long end = System.currentTimeMillis() + 40000;
    while (!condition.holds()) {
      assertTrue("timed out driving until " + what, System.currentTimeMillis() < end);
      // lateralPos is in 1/256ths; beyond 15 whole units either side, steer back.
      int lateral = this.game.lateralPos >> 8;
      hold(lateral > 15 ? Phone.LEFT : lateral < -15 ? Phone.RIGHT : 0);
      Phone.sleep(10);
    }
    // No key stays held once the condition holds.
    hold(0);
  }

  /**
   * Puts an object with the hit info on the ring rows just ahead of the car, at the car's line.
   */
  private void placeAhead(int tile, int pack, int flags) {
    // The low 12 bits of a pack are its base in tileBase; the flags are added on top.
    int cell = this.game.tileBase[(this.game.racePacks[pack] & 4095) + tile] | flags;
    int row = this.game.trackCursor >> 8;
    for (int k = 1; k <= 3; k++) {
      // The ring has 123 rows, so rows past the end wrap; row 122 plus 1 is row 0.
      int at = (row + k) % 123;
      // Four ints per row: the cell first, then the lateral offset.
      this.game.rowObjects[at * 4] = cell;
      this.game.rowObjects[at * 4 + 1] = -(this.game.lateralPos >> 8);
    }
  }

  @Test
  public void countdownThenTheCarGearsUpToTopSpeed() {
    this.phone = Phone.atMainMenu();
    this.game = this.phone.game;
    GameCanvas game = this.game;
    this.phone.choose(0);
    Phone.waitFor("the countdown", () -> game.countdownIndex == 0);
    assertEquals(0, game.gameState);
    Phone.waitFor("the beep", () -> game.currentSound == 3);
    assertEquals(0, game.distanceTravelled);
    Phone.waitFor("GO", () -> game.gameState == 1);
    assertEquals(3, game.countdownIndex);
    Phone.waitFor("the start sound", () -> game.currentSound == 4);
    boolean[] gears = new boolean[6];
    driveUntil("top gear", () -> {
      // Records every gear seen on the way, so a skipped gear fails below.
      gears[game.gearLevel] = true;
      return game.gearLevel == 5 && game.speed > 60000;
    });
    for (int g = 0; g < 6; g++) {
      assertTrue("gear " + g, gears[g]);
    }
    // Top speed never goes above 76800.
    assertTrue(game.speed <= 76800);
  }

  @Test
  public void brakesSteersAndBouncesBackOntoTheRoad() {
    race();
    GameCanvas game = this.game;
    // steering on the first straight, where no curve pushes the car
    driveUntil("moving", () -> game.speed > 2000);
    // Done while paused, so the loop cannot move the car during the change.
    this.phone.whilePaused(() -> game.lateralPos = 0);
    hold(Phone.LEFT);
    this.phone.frames(4);
    // Four frames of left must move the car more than 2 units, 512 in 1/256ths.
    assertTrue(game.lateralPos < -2 * 256);
    // beyond the roadside the car is put back, bounced toward the centre and kept to gear 3
    this.phone.whilePaused(() -> {
      // 160 units left of the centre, beyond the roadside.
      game.lateralPos = -160 << 8;
      game.gearLevel = 5;
    });
    hold(0);
    Phone.waitFor("the bounce", () -> game.slideSpeed > 0 && game.gearLevel <= 3);
    assertTrue(game.lateralPos >= -160 << 8);
    driveUntil("speed", () -> game.gearLevel >= 3);
    int speed = game.speed;
    hold(Phone.FIRE);
    this.phone.frames(20);
    hold(0);
    assertTrue(game.speed < speed / 2);
    assertTrue(game.gearLevel < 3);
  }

  @Test
  public void objectsPickupsAndJumps() {
    race();
    GameCanvas game = this.game;
    driveUntil("speed", () -> game.speed > 30000);
    // an obstacle: slowed, shaken and pushed
    int damage = game.damage;
    // Clearing the low 11 bits keeps only the code's hit info.
    this.phone.whilePaused(() -> placeAhead(5, 1, game.objectCodes[5] & -2048));
    this.phone.frames(4);
    assertTrue(game.damage >= damage + 10000);
    assertTrue(game.slowdown >= 8000);
    // the repair pickup clears the shake, the other one the slowdown
    this.phone.whilePaused(() -> placeAhead(6, 0, 0x10000000));
    this.phone.frames(4);
    assertTrue(game.damage < 1000);
    assertEquals(6, game.warningId);
    this.phone.whilePaused(() -> placeAhead(8, 0, 0x20000000));
    this.phone.frames(4);
    assertTrue(game.slowdown < 1000);
    // the clock refills three quarters of the time reserve
    this.phone.whilePaused(() -> {
      // A low reserve, so the refill shows.
      game.timeReserve = 10000;
      placeAhead(7, 0, 0x30000000);
    });
    this.phone.frames(4);
    assertTrue(game.timeReserve > 55000);
    // a jump marker taken at speed lifts the car off the road until it lands
    driveUntil("jump speed", () -> game.speed >= 50000);
    this.phone.whilePaused(() -> {
      int row = game.trackCursor >> 8;
      for (int k = 0; k < 20; k++) {
        // The top bit of a segment's third word marks a jump; twenty rows make sure the car meets
        // one.
        game.trackSegments[(row + k) % 123][2] |= 0x80000000;
      }
    });
    Phone.waitFor("the jump", () -> game.airborne);
    Phone.waitFor("the landing", () -> !game.airborne);
  }
}
