import org.junit.After;

/**
 * A test that plays its own launch of the game, which ends after the test.
 */
public abstract class GameTest {
  Phone phone;

  /**
   * Ends this test's launch before the next test starts its own.
   */
  @After
  public void close() {
    this.phone.close();
  }
}
