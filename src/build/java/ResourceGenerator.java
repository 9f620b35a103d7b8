import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files /0 to /21 (formats in shared/RESOURCES.md) into the folder named
 * by the first argument. The build runs it before compiling, with the JDK's source launcher. Art and
 * sound have no source: every image is a plain single-colour placeholder of the size the code
 * needs, and every sound a silent MIDI file. The data (strings, tables, menus, tracks, frame and
 * tile layouts) is the game's own.
 */
public final class ResourceGenerator {
  File folder;
  /**
   * begin() replaces buffer and out, so whatever was being written is dropped. Finish it with
   * end() before starting another.
   */
  ByteArrayOutputStream buffer;
  DataOutputStream out;
  // a sprite pack being built: frames, tiles (cells of sprites) and images
  int[][] frames;
  int frameCount;
  int[][][] tiles;
  int tileCount;
  byte[][] images;
  int imageCount;
  // a track being built: row 0 the main line, then the branches
  int[][] rows;
  int[] rowLengths;
  int[] rowHeights;
  double[] rowSeconds;
  int rowCount;
  Random random;
  int[] patternOrder;
  int patternNext;
  /**
   * Counts only main-line rows (row 0), never branch rows.
   */
  int rowsSinceClock;
  int sectionCount;

  // sprite size variants of roadside objects and pickups (table 1), 0 nearest
  static final int VARIANTS = 4;
  /**
   * Scale x256 of each variant: 256 is full size, 154 about 60%, 90 about 35% and 46 about 18%.
   * variantTable switches at the midpoints 205, 122 and 68.
   */
  static final int[] VARIANT_SCALE = {256, 154, 90, 46};

  /**
   * The index of each string is what item() texts refer to, for example 45 the help text and 34
   * "TRACK ". Add new strings only at the end. The text field has 7 bits, so there can be at most
   * 128 strings. Strings are written as ISO-8859-1, so every char must lie below 256.
   */
  static final String[] STRINGS = {
      "YOU", "ALEX", "BRUNO", "CARLA", "DENIS", "ELENA", "FRANK", "GRETA",
      "PRESS A KEY", "TRACK", "STANDINGS", "CHAMPIONSHIP", "TIME TRIAL", "RECORDS", "OPTIONS", "HELP",
      "TIME", "IS UP!", "FINISH!", "WELL DONE", "NEW BEST TIME", "YOUR TIME", "NO NEW", "BEST TIME",
      "RESUME", "QUIT", "TOTAL", "ABOUT", "BEST TIMES", "RESET RECORDS", "NO", "YES",
      "SOUND", "VIBRATION", "TRACK ", "SELECT A TRACK", "LOADING...", "OFF", "ON", "CONGRATULATIONS!",
      "YOU ARE", "THE CHAMPION", "NEW TOTAL RECORD", "RACE LOST", "TRY AGAIN",
      "Race the six tracks of the championship in turn: win a race to go on to the next track, and"
          + " every track won can be raced again in the time trial.\n"
          + "The car speeds up by itself. 4 and 6 steer, 8 or 5 brakes, 1 and 3 brake and steer."
          + " Select or back pauses.\n"
          + "Slow down for strong curves, keep on the road and off the roadside objects. The clock"
          + " pickup refills your time reserve.",
      "", "", "", "LOCKED"};

  public static void main(String[] args) throws IOException {
    // args[0] is required: with no argument this throws ArrayIndexOutOfBoundsException before any
    // file is written.
    new ResourceGenerator(new File(args[0])).writeAll();
  }

  ResourceGenerator(File folder) {
    this.folder = folder;
    // The result of mkdirs is not checked. A folder that cannot be made shows up as an IOException
    // at the first writeFile.
    this.folder.mkdirs();
  }

  private void writeAll() throws IOException {
    // Each writer resets the shared pack or track fields it uses, so the order of these calls does
    // not change any file.
    writeStringsAndTables();
    writeMenuPack();
    writeIntroPack();
    writeRacePack();
    writeObjectPack("20", new int[] {0x206020, 0x305020, 0x806040, 0x707070, 0x909090, 0xa05030, 0x30a030, 0xe0e0e0,
        0xc0c000, 0x40c0c0, 0xc06000, 0x808000, 0xe04080});
    writeObjectPack("21", new int[] {0xc0a060, 0xa08040, 0x806060, 0x505050, 0xb0b0b0, 0x604020, 0xd0c080, 0xf0f0f0,
        0xe0a000, 0x60a0e0, 0xa04000, 0x909040, 0xc04040});
    // dashboard, windscreen top strip, two road textures, four horizons
    writeFile("8", png(140, 45, 0x303030));
    writeFile("9", png(140, 8, 0x202020));
    writeFile("10", png(196, 190, 0x707070));
    writeFile("11", png(196, 190, 0x606068));
    writeFile("12", png(176, 49, 0x4080c0));
    writeFile("13", png(176, 49, 0x60a0e0));
    writeFile("14", png(176, 49, 0x508050));
    writeFile("15", png(176, 49, 0x806080));
    // results background, about picture, menu background, title picture
    writeFile("2", png(132, 176, 0x203060));
    writeFile("3", png(132, 176, 0x602030));
    writeFile("6", png(132, 176, 0x204020));
    writeFile("7", png(132, 150, 0xc08020));
    // title tune, menu sound, countdown beep, start
    writeFile("19", silentMidi());
    writeFile("5", silentMidi());
    writeFile("16", silentMidi());
    writeFile("17", silentMidi());
  }

  // ---- /18: strings, then tables ----

  private void writeStringsAndTables() throws IOException {
    // All thirteen tables are built before the begin() below, because intTable and the others call
    // begin() themselves and would throw away the file being written.
    byte[][] tables = new byte[13][];
    tables[0] = intTable(sinTable());
    tables[1] = byteTable(variantTable());
    tables[2] = intTable(lineOffsets());
    tables[3] = intTable(stepTable());
    tables[4] = intTable(reciprocalTable());
    for (int t = 0; t < 6; t++) {
      tables[5 + t] = intTable2D(track(t));
    }
    tables[11] = intTable(menuTable());
    tables[12] = intTable(menuScripts());
    begin();
    // Layout: a count, then for each string a 2-byte length that includes the trailing zero, the
    // bytes and the zero. "YOU" takes 2 + 3 + 1 = 6 bytes.
    this.out.writeShort(STRINGS.length);
    for (int i = 0; i < STRINGS.length; i++) {
      byte[] text = STRINGS[i].getBytes("ISO-8859-1");
      this.out.writeShort(text.length + 1);
      this.out.write(text);
      this.out.writeByte(0);
    }
    // The tables start at the fixed byte 1120, so the strings may never take more. The gap up to
    // 1120 is filled with zeros.
    if (this.out.size() > 1120) {
      throw new IllegalStateException("strings take " + this.out.size() + " bytes, over 1120");
    }
    while (this.out.size() < 1120) {
      this.out.writeByte(0);
    }
    // each offset counts from its own slot
    int start = 2 * tables.length;
    // The list of 13 slots takes 26 bytes and table 0 follows it. Table 0 gets 26, table 1 gets 26
    // + size0 - 2, and table 2 gets 26 + size0 + size1 - 4.
    for (int i = 0; i < tables.length; i++) {
      this.out.writeShort(start - 2 * i);
      start += tables[i].length;
    }
    for (int i = 0; i < tables.length; i++) {
      this.out.write(tables[i]);
    }
    writeFile("18", end());
  }

  /**
   * A 2-byte count, then 4-byte values, high byte first as DataOutputStream writes them.
   */
  private byte[] intTable(int[] values) throws IOException {
    begin();
    this.out.writeShort(values.length);
    for (int i = 0; i < values.length; i++) {
      this.out.writeInt(values[i]);
    }
    return end();
  }

  private byte[] byteTable(byte[] values) throws IOException {
    begin();
    this.out.writeShort(values.length);
    this.out.write(values);
    return end();
  }

  /**
   * A 2-byte row count, then each row with its own 2-byte length, so rows may differ in length.
   */
  private byte[] intTable2D(int[][] rows) throws IOException {
    begin();
    this.out.writeShort(rows.length);
    for (int r = 0; r < rows.length; r++) {
      this.out.writeShort(rows[r].length);
      for (int i = 0; i < rows[r].length; i++) {
        this.out.writeInt(rows[r][i]);
      }
    }
    return end();
  }

  /**
   * 1024 steps make a full turn, with values x65536: index 256 gives 65536, 512 gives 0 and 768
   * gives -65536.
   */
  private static int[] sinTable() {
    int[] values = new int[1024];
    for (int i = 0; i < 1024; i++) {
      values[i] = (int) Math.round(65536.0 * Math.sin(2.0 * Math.PI * i / 1024.0));
    }
    return values;
  }

  /**
   * Ring rows ahead of the car for road strips 0 (near) to 34 (far): each strip is a pixel of
   * screen height, so the rows follow 1 / distance below the horizon, denser near the car.
   */
  private static int[] lineOffsets() {
    // i = 0 gives 0. i = 20 gives 22. i = 34 gives 861/6 - 861/40 = 122, the last row of the
    // 123-row ring.
    int[] values = new int[35];
    for (int i = 0; i < 35; i++) {
      values[i] = (int) Math.round(861.0 / (40 - i) - 861.0 / 40);
    }
    return values;
  }

  /**
   * Perspective scale x256 by stripRow (0 far, 26 near): the width of the road at that strip.
   */
  private static int[] stepTable() {
    // r = 26 gives 256, the full width. r = 0 gives 256 x 6 / 39.8 = 39, about 15% of it.
    int[] values = new int[27];
    for (int r = 0; r < 27; r++) {
      values[r] = (int) Math.round(256.0 * (6 + 1.3 * r) / (6 + 1.3 * 26));
    }
    return values;
  }

  /**
   * Size variant of a roadside object by rows ahead: the scale at that distance, matched to the
   * nearest of VARIANT_SCALE.
   */
  private static byte[] variantTable() {
    // One entry per ring row. scale is 256 at z = 0 and 38 at z = 122. With the integer midpoints
    // 205, 122 and 68, z 0-5 gets variant 0, 6-23 variant 1, 24-59 variant 2 and 60-122 variant 3.
    byte[] values = new byte[123];
    for (int z = 0; z < values.length; z++) {
      double scale = 5510.0 / (z + 21.5);
      int variant = 0;
      while (variant < VARIANTS - 1 && scale < (VARIANT_SCALE[variant] + VARIANT_SCALE[variant + 1]) / 2) {
        variant++;
      }
      values[z] = (byte) variant;
    }
    return values;
  }

  /**
   * Index 0 stays 0. values[i] = 2^24 / i turns a division by i into a multiply and a shift right
   * by 24: values[3] = 5592405 and values[256] = 65536.
   */
  private static int[] reciprocalTable() {
    int[] values = new int[257];
    for (int i = 1; i < values.length; i++) {
      values[i] = (1 << 24) / i;
    }
    return values;
  }

  // ---- menus (tables 11 and 12) ----

  static final int PLAIN = 0;
  static final int NUMBER = 1;
  static final int ON_OFF = 2;

  private static int screen(int id) {
    // The header word of a screen block: bit 31 set, the id below it.
    return 0x80000000 | id;
  }

  /**
   * info word: state, cursor row (15 the remembered row).
   */
  private static int info(int state, int cursor) {
    // state must stay below 16, because it has only bits 0-3. The cursor starts at bit 4.
    return state | (cursor << 4);
  }

  private static int item(int form, int saveByte, int text, int id) {
    // Bits: form 29-31, save byte 23-28 (0-63), text 16-22 (a STRINGS index) and id 0-15. Nothing
    // is masked, so a field that is too large spills into the next one.
    return (form << 29) | (saveByte << 23) | (text << 16) | id;
  }

  private static int op(int opcode, int slot, int value) {
    // Bits: opcode 28-31, slot 8-27 and value 0-7. Only value is masked, so -1 becomes 255.
    return (opcode << 28) | (slot << 8) | (value & 255);
  }

  private static int[] menuTable() {
    // Screen n is the nth block here. Each block starts with screen(n) and info().
    int[][] screens = {
        // 0 main menu
        {screen(0), info(0, 15), item(PLAIN, 0, 11, 1), item(PLAIN, 0, 12, 2), item(PLAIN, 0, 13, 3),
            item(PLAIN, 0, 14, 4), item(PLAIN, 0, 15, 5), item(PLAIN, 0, 27, 6)},
        // 1 race start: "TRACK n" from save byte 65, the last item pinned bottom right
        {screen(1), info(2, 0), item(NUMBER, 1, 9, 20), item(PLAIN, 0, 36, 20)},
        // 2 records
        {screen(2), info(0, 15), item(PLAIN, 0, 28, 7), item(PLAIN, 0, 29, 8)},
        // 3 time trial track select
        {screen(3), info(4, 0), item(PLAIN, 0, 12, 20), item(PLAIN, 0, 35, 20)},
        // 4 options
        {screen(4), info(0, 15), item(ON_OFF, 0, 32, 11), item(ON_OFF, 1, 33, 12)},
        // 5 help
        {screen(5), info(1, 0), item(PLAIN, 0, 45, 20)},
        // 6 about
        {screen(6), info(6, 0)},
        // 7 best times: six tracks and the total
        {screen(7), info(3, 0), item(PLAIN, 0, 34, 20), item(PLAIN, 0, 34, 20), item(PLAIN, 0, 34, 20),
            item(PLAIN, 0, 34, 20), item(PLAIN, 0, 34, 20), item(PLAIN, 0, 34, 20), item(PLAIN, 0, 26, 20)},
        // 8 reset records: no / yes
        {screen(8), info(0, 0), item(PLAIN, 0, 30, 9), item(PLAIN, 0, 31, 10)},
        // 9 championship won; 10 won with a new total record, whose time the last row shows
        {screen(9), info(5, 0), item(PLAIN, 0, 39, 20), item(PLAIN, 0, 40, 20), item(PLAIN, 0, 41, 20)},
        {screen(10), info(5, 0), item(PLAIN, 0, 39, 20), item(PLAIN, 0, 42, 20), item(PLAIN, 0, 26, 20)},
        // 11 championship race lost or timed out
        {screen(11), info(5, 0), item(PLAIN, 0, 43, 20), item(PLAIN, 0, 44, 20)}};
    return joinBlocks(screens);
  }

  private static int[] menuScripts() {
    // Each block starts with an item id as given to item() in menuTable (1-12), then its ops. The
    // last word of blocks 11 and 12 puts opcode 10 over the item's top half shifted down:
    // item(ON_OFF, 0, 32, 0) is 0x40200000, which gives 0xa0004020.
    int[][] scripts = {
        // championship: a finished run (progress 6) starts again, the next track is raced
        {1, op(1, 2, 6), op(8, 2, 0), op(3, 0, 0), op(8, 64, 0), op(5, 65, 2), op(7, 1, 0)},
        {2, op(8, 64, 1), op(7, 3, 0)},
        {3, op(7, 2, 0)},
        {4, op(7, 4, 0)},
        {5, op(7, 5, 0)},
        {6, op(7, 6, 0)},
        {7, op(7, 7, 0)},
        {8, op(7, 8, 0)},
        {9, op(15, 0, 0)},
        // yes: screen 2 then puts the default times back and saves
        {10, op(8, 68, 1), op(15, 0, 0)},
        // sound and vibration toggle, with feedback, and relabel the row at once
        {11, op(1, 0, 1), op(8, 0, 0), op(13, 0, 0), op(2, 0, 0), op(8, 0, 1), op(12, 0, 0), op(3, 0, 0),
            0xa0000000 | (item(ON_OFF, 0, 32, 0) >>> 16)},
        {12, op(1, 1, 1), op(8, 1, 0), op(2, 0, 0), op(8, 1, 1), op(14, 0, 0), op(3, 0, 0),
            0xa0000000 | (item(ON_OFF, 1, 33, 0) >>> 16)}};
    return joinBlocks(scripts);
  }

  /**
   * Each block followed by -1.
   */
  private static int[] joinBlocks(int[][] blocks) {
    // Every block gets one -1 after it, even an empty block, so the length is the sum of the block
    // lengths plus the number of blocks.
    int length = 0;
    for (int i = 0; i < blocks.length; i++) {
      length += blocks[i].length + 1;
    }
    int[] values = new int[length];
    int pos = 0;
    for (int i = 0; i < blocks.length; i++) {
      for (int k = 0; k < blocks[i].length; k++) {
        values[pos++] = blocks[i][k];
      }
      values[pos++] = -1;
    }
    return values;
  }

  // ---- tracks (tables 5 to 10) ----

  // the default best times (GameCanvas.bestTimes >> 16), in tenths
  static final int[] BEST_TENTHS = {1946, 1904, 1753, 2055, 1696, 1689};
  // rows a second at top speed: 9 rows a tick, 15 ticks a second
  static final double TOP_ROWS = 135.0;
  // objectCodes entries of the pickups, and the kinds they are meant with
  static final int REPAIR = 0;
  static final int SLOWDOWN = 1;
  static final int CLOCK = 2;

  private static int segment(int kind, int length, int curve, int height, boolean jump) {
    // Bits: height 24-31 as a signed byte, jump 23, kind 20-22, length 8-19 (below 4096) and curve
    // 0-7 (below 256). For example, segment(5, 400, 0, 0, false) = 0x519000.
    return ((height & 255) << 24) | (jump ? 0x800000 : 0) | (kind << 20) | (length << 8) | curve;
  }

  /**
   * A side code: a pattern (0 none, 1-12, 255 keep) and, with colour 0 or more, one object of that
   * objectCodes entry and kind at offset from the road's centre on the segment's second row.
   */
  private static int side(int pattern, int colour, int offset, int kind) {
    // A negative colour adds no object. Otherwise the bits are pattern 0-7, colour 8-15, offset
    // 16-27 and kind 28-31. For example, side(255, CLOCK, 10, 3) = 0x300a02ff.
    if (colour < 0) {
      return pattern;
    }
    return pattern | (colour << 8) | (offset << 16) | (kind << 28);
  }

  private int newRow() {
    // 600 ints hold 200 entries of three words. A row with more entries throws
    // ArrayIndexOutOfBoundsException, and so does a ninth row.
    this.rows[this.rowCount] = new int[600];
    this.rowLengths[this.rowCount] = 0;
    this.rowSeconds[this.rowCount] = 0;
    return this.rowCount++;
  }

  private void addEntry(int row, int word, int left, int right) {
    // An entry is three words: the segment or split word, then the left and right side codes.
    this.rows[row][this.rowLengths[row]++] = word;
    this.rows[row][this.rowLengths[row]++] = left;
    this.rows[row][this.rowLengths[row]++] = right;
  }

  /**
   * Adds a segment of kind 0-2, lowering its change of height to what its length allows, and counts
   * its time at top speed, slowing for curves over 40 (full steering holds a curve of about 50 flat
   * out; stronger ones push the car wide unless it brakes).
   */
  private void addSegment(int row, int kind, int length, int curve, int height, boolean jump, int left, int right) {
    // A change over (length - 8) / 2 is cut to that limit. A 100-row segment may change by 46, so
    // 0 to 40 passes; a 60-row one may change by only 26. rowHeights keeps the height actually
    // stored, which the next segment measures from.
    int change = height - this.rowHeights[row];
    int most = (length - 8) / 2;
    if (change > most) {
      height = this.rowHeights[row] + most;
    }
    if (change < -most) {
      height = this.rowHeights[row] - most;
    }
    addEntry(row, segment(kind, length, curve, height, jump), left, right);
    this.rowHeights[row] = height;
    // Curves over 40 that are not kind 2 are stretched by 1 + (curve - 40) / 200. For example, 270
    // rows at curve 120 take 2 x 1.4 = 2.8 s.
    this.rowSeconds[row] += length / TOP_ROWS * (kind != 2 && curve > 40 ? 1.0 + (curve - 40) / 200.0 : 1.0);
    if (row == 0) {
      this.rowsSinceClock += length;
    }
  }

  /**
   * The side patterns in a shuffled order, so that each track uses all twelve.
   */
  private int nextPattern() {
    // After the twelfth pattern, the same shuffled order starts again.
    if (this.patternNext == 12) {
      this.patternNext = 0;
    }
    return this.patternOrder[this.patternNext++];
  }

  private int randomHeight() {
    // Uniform in -40 to 40.
    return this.random.nextInt(81) - 40;
  }

  /**
   * Side codes for the next main-line segment: now and then new patterns, a pickup or an object on
   * the road, and a clock pickup once 60 s of top-speed driving have passed since the last.
   */
  private int[] sides() {
    // 255 keeps the previous patterns on both sides. About one segment in three takes the next two
    // patterns from the shuffle.
    int left = 255;
    int right = 255;
    if (this.random.nextInt(3) == 0) {
      left = nextPattern();
      right = nextPattern();
    }
    int offset = this.random.nextInt(50);
    // At most one object per segment. The clock pickup comes first, then repair on sections 6, 16,
    // 26 and so on, and slowdown on 1, 11, 21 and so on. Otherwise there is a one-in-five chance
    // of an object of colour 3-17 at offset 20-69.
    this.sectionCount++;
    if (this.rowsSinceClock >= 7800) {
      this.rowsSinceClock = 0;
      left = side(left, CLOCK, offset, 3);
    } else if (this.sectionCount % 10 == 6) {
      right = side(right, REPAIR, offset, 1);
    } else if (this.sectionCount % 10 == 1) {
      left = side(left, SLOWDOWN, offset, 2);
    } else if (this.random.nextInt(5) == 0) {
      right = side(right, 3 + this.random.nextInt(15), 20 + offset, 0);
    }
    return new int[] {left, right};
  }

  /**
   * A branch row of a split: two or three segments, back at the split's height, then kind 4.
   */
  private int addBranch(int height) {
    // The branch starts at the split's height.
    int row = newRow();
    this.rowHeights[row] = height;
    int count = 2 + this.random.nextInt(2);
    for (int i = 0; i < count; i++) {
      int length = 120 + this.random.nextInt(200);
      // Only the last segment aims back at the split height. The others pick random heights.
      int target = i == count - 1 ? height : randomHeight();
      int curve = 20 + this.random.nextInt(60);
      addSegment(row, this.random.nextInt(3), length, curve, target, false, i == 0 ? nextPattern() : 255, i == 0 ? nextPattern() : 255);
    }
    // A kind-4 entry of length 1 closes the branch.
    addEntry(row, segment(4, 1, 0, 0, false), 0, 0);
    return row;
  }

  /**
   * Track t of trackConfigs: straights, curves of both kinds from 20 to 120, hills, jumps on crests,
   * splits and the finish, as long as about 75% of the track's default best time at top speed.
   */
  private int[][] track(int t) {
    // A fixed seed per track makes every build write the same tables. Adding or removing any
    // random call changes everything drawn after it on that track.
    this.random = new Random(1977 + 31 * t);
    // Eight rows: the main line plus at most two splits of two branches each use five.
    this.rows = new int[8][];
    this.rowLengths = new int[8];
    this.rowHeights = new int[8];
    this.rowSeconds = new double[8];
    this.rowCount = 0;
    this.rowsSinceClock = 0;
    this.sectionCount = 0;
    this.patternOrder = new int[12];
    for (int i = 0; i < 12; i++) {
      this.patternOrder[i] = i + 1;
    }
    // Fisher-Yates shuffle of the patterns 1-12.
    for (int i = 11; i > 0; i--) {
      int k = this.random.nextInt(i + 1);
      int swap = this.patternOrder[i];
      this.patternOrder[i] = this.patternOrder[k];
      this.patternOrder[k] = swap;
    }
    this.patternNext = 0;
    int main = newRow();
    // the first entry fills the 123-row ring before the countdown; about 4 s go to speeding up
    addSegment(main, 2, 240, 0, 0, false, nextPattern(), nextPattern());
    // The main-line seconds to reach are 75% of the default best time, minus about 4 s of speeding
    // up. For track 0: 0.75 x 194.6 - 4 = 141.95 s.
    double target = 0.75 * BEST_TENTHS[t] / 10.0 - 4.0;
    // Even tracks get one split, odd tracks two.
    int splits = 1 + t % 2;
    int splitsDone = 0;
    int jumps = 0;
    while (this.rowSeconds[main] < target) {
      // choice is drawn even when a split follows, so a split still advances the random sequence.
      int choice = this.random.nextInt(10);
      // Splits fall at even fractions of the target; with two splits, after one third and two
      // thirds of it.
      if (splitsDone < splits && this.rowSeconds[main] > target * (splitsDone + 1) / (splits + 1)) {
        // a split: the right branch's row in bits 8-19, the left one's in bits 0-7
        int right = addBranch(this.rowHeights[main]);
        int left = addBranch(this.rowHeights[main]);
        addEntry(main, (this.rowHeights[main] & 255) << 24 | 3 << 20 | right << 8 | left, splitsDone % 2, 0);
        // A split counts 384 rows (2.8 s) plus the time of its longer branch.
        this.rowSeconds[main] += 384 / TOP_ROWS + Math.max(this.rowSeconds[right], this.rowSeconds[left]);
        splitsDone++;
        continue;
      }
      // sides() runs only for ordinary segments, so sectionCount counts main-line sections only.
      int[] sides = sides();
      // 0-3 gives a curve (40%), 4-5 a straight, 6-7 an S-bend and 8-9 a jump. After three jumps,
      // 8-9 also make S-bends.
      if (choice < 4) {
        int curve = 20 + this.random.nextInt(101);
        // Curves over 80 get 100-249 rows, milder ones 100-399.
        int length = 100 + this.random.nextInt(curve > 80 ? 150 : 300);
        addSegment(main, this.random.nextInt(2), length, curve, this.random.nextInt(3) == 0 ? randomHeight() : this.rowHeights[main], false, sides[0], sides[1]);
      } else if (choice < 6) {
        int length = 150 + this.random.nextInt(300);
        addSegment(main, 2, length, 0, this.random.nextInt(2) == 0 ? randomHeight() : this.rowHeights[main], false, sides[0], sides[1]);
      } else if (choice < 8 || jumps > 2) {
        // an S-bend: two curves of the other kind each
        int kind = this.random.nextInt(2);
        int curve = 20 + this.random.nextInt(60);
        addSegment(main, kind, 100 + this.random.nextInt(150), curve, this.rowHeights[main], false, sides[0], sides[1]);
        addSegment(main, 1 - kind, 100 + this.random.nextInt(150), curve, this.rowHeights[main], false, 255, 255);
      } else {
        // a jump: up a hill, then a marked segment down from its crest
        int crest = Math.min(40, this.rowHeights[main] + 20 + this.random.nextInt(20));
        addSegment(main, 2, 2 * Math.abs(crest - this.rowHeights[main]) + 60, 0, crest, false, sides[0], sides[1]);
        addSegment(main, 2, 150, 0, Math.max(-40, crest - 30 - this.random.nextInt(10)), true, 255, 255);
        jumps++;
      }
    }
    // Every track gets at least one jump. If the loop made none, a climb to 30 and a jump back to
    // 0 are added here.
    if (jumps == 0) {
      addSegment(main, 2, 120, 0, 30, false, 255, 255);
      addSegment(main, 2, 150, 0, 0, true, 255, 255);
    }
    // The finish goes in through addEntry, so its 400 rows add no time and its height is not
    // limited.
    addSegment(main, 2, 200, 0, 0, false, 255, 255);
    // the finish: the clock stops about 123 rows before it
    addEntry(main, segment(5, 400, 0, 0, false), 255, 255);
    // Rows are trimmed to their used length, because intTable2D writes each row's own length.
    int[][] table = new int[this.rowCount][];
    for (int r = 0; r < this.rowCount; r++) {
      table[r] = new int[this.rowLengths[r]];
      System.arraycopy(this.rows[r], 0, table[r], 0, this.rowLengths[r]);
    }
    return table;
  }

  // ---- sprite packs ----

  private void beginPack() {
    // There is room for 400 frames, 20 tiles and 20 images per pack; more throws
    // ArrayIndexOutOfBoundsException. The menu pack uses 343 frames.
    this.frames = new int[400][];
    this.frameCount = 0;
    this.tiles = new int[20][][];
    this.tileCount = 0;
    this.images = new byte[20][];
    this.imageCount = 0;
  }

  private int addImage(int w, int h, int rgb) throws IOException {
    this.images[this.imageCount] = png(w, h, rgb);
    return this.imageCount++;
  }

  /**
   * A w x h window at the top of an image, drawn at (x + offX, y + offY).
   */
  private int addFrame(int image, int w, int h, int offX, int offY) {
    // Word 2 packs the size as w << 8 | h, each below 256. objectCells unpacks it.
    this.frames[this.frameCount] = new int[] {image, 0, (w << 8) | h, offX, offY};
    return this.frameCount++;
  }

  /**
   * Fills unused frame numbers up to count with copies of frame 0.
   */
  private void fillFrames(int count) {
    // A pack already at count is left alone. One past count is not cut back, so every later frame
    // number would shift.
    while (this.frameCount < count) {
      // Written as one short, 0x4000, instead of the five shorts of addFrame.
      this.frames[this.frameCount++] = new int[] {0x4000};
    }
  }

  /**
   * cells[c] lists the cell's sprites as x, y, frame triples.
   */
  private void addTile(int[][] cells) {
    this.tiles[this.tileCount++] = cells;
  }

  private void writePack(String name) throws IOException {
    // The header's 22 bytes are reserved first and filled in below, once the size is known.
    begin();
    int cells = 0;
    int sprites = 0;
    for (int t = 0; t < this.tileCount; t++) {
      cells += this.tiles[t].length;
      for (int c = 0; c < this.tiles[t].length; c++) {
        sprites += this.tiles[t][c].length / 3;
      }
    }
    for (int i = 0; i < 22; i++) {
      this.out.writeByte(0);
    }
    for (int f = 0; f < this.frameCount; f++) {
      for (int k = 0; k < this.frames[f].length; k++) {
        this.out.writeShort(this.frames[f][k]);
      }
    }
    for (int t = 0; t < this.tileCount; t++) {
      // The cell count goes in the high byte (below 256). The sprite count goes in the top four
      // bits of each cell's word, so a cell holds at most 15 sprites.
      this.out.writeShort(this.tiles[t].length << 8);
      for (int c = 0; c < this.tiles[t].length; c++) {
        this.out.writeShort((this.tiles[t][c].length / 3) << 12);
        for (int k = 0; k < this.tiles[t][c].length; k++) {
          this.out.writeShort(this.tiles[t][c][k]);
        }
      }
    }
    byte[] data = end();
    // 11 shorts. Word 0 is the size of header, frames and tiles without the images, and must stay
    // below 65536.
    int[] header = {data.length, 0, 0, this.frameCount, this.tileCount, cells, sprites, 0, 0, 0, this.imageCount};
    for (int i = 0; i < header.length; i++) {
      data[2 * i] = (byte) (header[i] >> 8);
      data[2 * i + 1] = (byte) header[i];
    }
    // A fresh buffer. Each image follows the header block after its own 2-byte PNG length.
    begin();
    this.out.write(data);
    for (int i = 0; i < this.imageCount; i++) {
      this.out.writeShort(this.images[i].length);
      this.out.write(this.images[i]);
    }
    writeFile(name, end());
  }

  /**
   * /1, the race's pack: gauge frames 10-18, HUD digits 58-67, the separator 68 and panel parts
   * 69-71; tiles 1 and 9 the cockpit, 2 the jump sign, 3 and 10 the curve signs, 4 the damage and
   * slowdown icons, 5 the dashboard overlay, 6-8 the pickups.
   */
  private void writeRacePack() throws IOException {
    beginPack();
    int gauge = addImage(16, 12, 0x40e040);
    int digits = addImage(5, 6, 0xffffff);
    int panels = addImage(82, 10, 0x404080);
    int cockpit = addImage(48, 16, 0xc02020);
    int signs = addImage(20, 20, 0xf0c000);
    int icons = addImage(10, 10, 0xff4040);
    int mirror = addImage(32, 6, 0x101010);
    int[] pickups = {addImage(16, 16, 0x40ff40), addImage(16, 16, 0x4040ff), addImage(16, 16, 0xffffff)};
    // These make exactly frames 0-9, so fillFrames(10) adds nothing and the gauges start at 10.
    int car = addFrame(cockpit, 48, 16, 0, 0);
    int jump = addFrame(signs, 20, 20, 0, 0);
    int[] curve = {addFrame(signs, 12, 12, 0, 0), addFrame(signs, 16, 16, 0, 0), addFrame(signs, 20, 20, 0, 0)};
    int[] damage = {addFrame(icons, 8, 8, 0, 0), addFrame(icons, 10, 10, 0, 0)};
    int[] slowdown = {addFrame(icons, 8, 8, 0, 0), addFrame(icons, 10, 10, 0, 0)};
    int dash = addFrame(mirror, 32, 6, 0, 0);
    fillFrames(10);
    for (int g = 0; g < 9; g++) {
      addFrame(gauge, 16, 12, 0, 0);
    }
    // pickups: kind k size variant v at frame 19 + 4k + v
    int[][] pickupFrames = new int[3][VARIANTS];
    for (int k = 0; k < 3; k++) {
      for (int v = 0; v < VARIANTS; v++) {
        // Sizes are 16, 9, 5 and 2 (16 x scale / 256 by integer division, never below 2).
        int size = Math.max(2, 16 * VARIANT_SCALE[v] / 256);
        pickupFrames[k][v] = addFrame(pickups[k], size, size, 0, 0);
      }
    }
    fillFrames(58);
    for (int d = 0; d < 10; d++) {
      addFrame(digits, 5, 6, 0, 0);
    }
    addFrame(digits, 2, 6, 0, 0);
    addFrame(panels, 82, 7, 0, 0);
    addFrame(panels, 42, 10, 0, 0);
    addFrame(panels, 44, 10, 0, 0);
    int[][] carRight = new int[5][];
    int[][] carLeft = new int[5][];
    for (int c = 0; c < 5; c++) {
      // Five cockpit cells 3 pixels apart: x 41 to 53 on the right, 41 to 29 on the left.
      carRight[c] = new int[] {41 + 3 * c, -52, car};
      carLeft[c] = new int[] {41 - 3 * c, -52, car};
    }
    int[][] signRight = new int[3][];
    int[][] signLeft = new int[3][];
    for (int c = 0; c < 3; c++) {
      signRight[c] = new int[] {0, 2, curve[c]};
      // Left signs of width 12, 16 and 20 end at x = 0, where right signs begin.
      signLeft[c] = new int[] {-(12 + 4 * c), 2, curve[c]};
    }
    // tile 0 is unused
    addTile(new int[][] {{}});
    addTile(carRight);
    addTile(new int[][] {{-10, 2, jump}});
    addTile(signRight);
    addTile(new int[][] {{-122, -30, damage[0]}, {-122, -30, damage[1]}, {-20, -30, slowdown[0]}, {-20, -30, slowdown[1]}});
    addTile(new int[][] {{-82, -136, dash}});
    // tiles 6, 7 and 8: repair, time and slowdown pickups
    addTile(objectCells(pickupFrames[0]));
    addTile(objectCells(pickupFrames[2]));
    addTile(objectCells(pickupFrames[1]));
    addTile(carLeft);
    addTile(signLeft);
    writePack("1");
  }

  /**
   * One cell a size variant, the sprite centred on x and standing on the road row.
   */
  private int[][] objectCells(int[] variantFrames) {
    // x = -(width / 2) and y = -height, so a 30 x 56 frame gets {-15, -56, frame}.
    int[][] cells = new int[variantFrames.length][];
    for (int v = 0; v < variantFrames.length; v++) {
      int size = this.frames[variantFrames[v]][2];
      cells[v] = new int[] {-((size >> 8) >> 1), -(size & 255), variantFrames[v]};
    }
    return cells;
  }

  /**
   * /20 and /21, the roadside objects of the tracks: tiles 0-12, one image and VARIANTS sizes each.
   * Tiles 0-5 are the large obstacles the car bounces off, 6-12 the small ones that slow it.
   */
  private void writeObjectPack(String name, int[] colours) throws IOException {
    beginPack();
    for (int t = 0; t < 13; t++) {
      // Large tiles are 30-50 wide and 56-41 high; small ones are 14-26 wide and 18-30 high.
      // colours needs all 13 entries.
      int w = t < 6 ? 30 + 4 * t : 14 + 2 * (t - 6);
      int h = t < 6 ? 56 - 3 * t : 18 + 2 * (t - 6);
      int image = addImage(w, h, colours[t]);
      int[] variantFrames = new int[VARIANTS];
      for (int v = 0; v < VARIANTS; v++) {
        // Tile 0 at variant 1 is 30 x 154 / 256 = 18 wide and 56 x 154 / 256 = 33 high.
        variantFrames[v] = addFrame(image, Math.max(2, w * VARIANT_SCALE[v] / 256), Math.max(2, h * VARIANT_SCALE[v] / 256), 0, 0);
      }
      addTile(objectCells(variantFrames));
    }
    writePack(name);
  }

  /**
   * Glyph width of the sprite fonts: proportional, from the shape of each char.
   */
  private static int glyphWidth(char ch, int normal) {
    // The small font (normal 5) gets widths 1, 3, 5 or 7; the large font (normal 9) gets 3, 7, 9
    // or 11.
    if ("!'.,:;|`il1I".indexOf(ch) >= 0) {
      return normal / 2 - 1;
    }
    if ("fjrt()[]{}\"".indexOf(ch) >= 0) {
      return normal - 2;
    }
    if ("MWmw@%".indexOf(ch) >= 0) {
      return normal + 2;
    }
    return normal;
  }

  /**
   * /0, the menus' pack: icons 0-6, the small font from frame 7, the large font from frame 247.
   */
  private void writeMenuPack() throws IOException {
    beginPack();
    int arrows = addImage(10, 16, 0xc0c0c0);
    int select = addImage(24, 14, 0x40c040);
    int back = addImage(24, 14, 0xe0e040);
    int exit = addImage(24, 14, 0xe04040);
    int small = addImage(8, 9, 0xffffff);
    int large = addImage(12, 14, 0xffff80);
    // more below, scroll up, select, back, exit, track select left and right
    addFrame(arrows, 9, 6, 0, 0);
    addFrame(arrows, 9, 6, 0, 0);
    addFrame(select, 24, 14, 0, 0);
    addFrame(back, 24, 14, 0, 0);
    addFrame(exit, 24, 14, 0, 0);
    addFrame(arrows, 10, 16, 0, 0);
    addFrame(arrows, 10, 16, 0, 0);
    // Chars 32-127 become frames 7-102, so char c is frame c - 25. After the fill to 247, the
    // large font's char c is frame c + 215.
    for (char ch = 32; ch < 128; ch++) {
      addFrame(small, glyphWidth(ch, 5), 9, 1, 1);
    }
    fillFrames(247);
    for (char ch = 32; ch < 128; ch++) {
      addFrame(large, glyphWidth(ch, 9), 14, 1, 1);
    }
    writePack("0");
  }

  /**
   * /4, the intro: overlays 0 and 5 and the 32x32 tile 1 that the intro turns four ways.
   */
  private void writeIntroPack() throws IOException {
    beginPack();
    int banner = addImage(128, 28, 0xe0a000);
    int tile = addImage(32, 32, 0x304080);
    int badge = addImage(40, 20, 0xa02020);
    // Frame 0 is the banner, 1 the tile, 2-4 fill and 5 the badge.
    addFrame(banner, 128, 28, 0, 0);
    addFrame(tile, 32, 32, 0, 0);
    fillFrames(5);
    addFrame(badge, 40, 20, 0, 0);
    writePack("4");
  }

  // ---- files ----

  private void begin() {
    // Drops the previous buffer, so callers take end() first.
    this.buffer = new ByteArrayOutputStream();
    this.out = new DataOutputStream(this.buffer);
  }

  private byte[] end() {
    // DataOutputStream passes each write straight to the byte buffer, so no flush is needed before
    // this.
    return this.buffer.toByteArray();
  }

  private static byte[] png(int w, int h, int rgb) throws IOException {
    // TYPE_INT_RGB has no alpha, so every PNG is opaque.
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        image.setRGB(x, y, rgb);
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  /**
   * A standard MIDI file with one track that holds only its end.
   */
  private static byte[] silentMidi() {
    // MThd: header length 6, format 0, one track, 96 ticks a quarter note. MTrk of length 4: delta
    // 0, then the end-of-track event FF 2F 00.
    return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
  }

  private void writeFile(String name, byte[] data) throws IOException {
    // Replaces any existing file of that name.
    FileOutputStream file = new FileOutputStream(new File(this.folder, name));
    file.write(data);
    file.close();
  }
}
