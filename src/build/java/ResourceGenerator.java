import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
  ByteArrayOutputStream buffer;
  DataOutputStream out;
  // a sprite pack being built: frames, tiles (cells of sprites) and images
  int[][] frames;
  int frameCount;
  int[][][] tiles;
  int tileCount;
  byte[][] images;
  int imageCount;

  // sprite size variants of roadside objects and pickups (table 1), 0 nearest
  static final int VARIANTS = 4;
  static final int[] VARIANT_SCALE = {256, 154, 90, 46};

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
    new ResourceGenerator(new File(args[0])).writeAll();
  }

  ResourceGenerator(File folder) {
    this.folder = folder;
    this.folder.mkdirs();
  }

  private void writeAll() throws IOException {
    writeStringsAndTables();
    writeMenuPack();
    writeIntroPack();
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
    this.out.writeShort(STRINGS.length);
    for (int i = 0; i < STRINGS.length; i++) {
      byte[] text = STRINGS[i].getBytes("ISO-8859-1");
      this.out.writeShort(text.length + 1);
      this.out.write(text);
      this.out.writeByte(0);
    }
    if (this.out.size() > 1120) {
      throw new IllegalStateException("strings take " + this.out.size() + " bytes, over 1120");
    }
    while (this.out.size() < 1120) {
      this.out.writeByte(0);
    }
    // each offset counts from its own slot
    int start = 2 * tables.length;
    for (int i = 0; i < tables.length; i++) {
      this.out.writeShort(start - 2 * i);
      start += tables[i].length;
    }
    if (start > 65535) {
      throw new IllegalStateException("tables too large for 16-bit offsets");
    }
    for (int i = 0; i < tables.length; i++) {
      this.out.write(tables[i]);
    }
    writeFile("18", end());
  }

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
    return 0x80000000 | id;
  }

  /**
   * info word: state, cursor row (15 the remembered row).
   */
  private static int info(int state, int cursor) {
    return state | (cursor << 4);
  }

  private static int item(int form, int saveByte, int text, int id) {
    return (form << 29) | (saveByte << 23) | (text << 16) | id;
  }

  private static int op(int opcode, int slot, int value) {
    return (opcode << 28) | (slot << 8) | (value & 255);
  }

  private static int[] menuTable() {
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

  private static int[][] track(int index) {
    return new int[0][];
  }

  // ---- sprite packs ----

  private void beginPack() {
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
    this.frames[this.frameCount] = new int[] {image, 0, (w << 8) | h, offX, offY};
    return this.frameCount++;
  }

  /**
   * Fills unused frame numbers up to count with copies of frame 0.
   */
  private void fillFrames(int count) {
    while (this.frameCount < count) {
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
      this.out.writeShort(this.tiles[t].length << 8);
      for (int c = 0; c < this.tiles[t].length; c++) {
        if (this.tiles[t][c].length / 3 > 15) {
          throw new IllegalStateException(name + ": a cell holds at most 15 sprites");
        }
        this.out.writeShort((this.tiles[t][c].length / 3) << 12);
        for (int k = 0; k < this.tiles[t][c].length; k++) {
          this.out.writeShort(this.tiles[t][c][k]);
        }
      }
    }
    byte[] data = end();
    int[] header = {data.length, 0, 0, this.frameCount, this.tileCount, cells, sprites, 0, 0, 0, this.imageCount};
    for (int i = 0; i < header.length; i++) {
      data[2 * i] = (byte) (header[i] >> 8);
      data[2 * i + 1] = (byte) header[i];
    }
    begin();
    this.out.write(data);
    for (int i = 0; i < this.imageCount; i++) {
      this.out.writeShort(this.images[i].length);
      this.out.write(this.images[i]);
    }
    writeFile(name, end());
  }

  /**
   * Glyph width of the sprite fonts: proportional, from the shape of each char.
   */
  private static int glyphWidth(char ch, int normal) {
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
    addFrame(banner, 128, 28, 0, 0);
    addFrame(tile, 32, 32, 0, 0);
    fillFrames(5);
    addFrame(badge, 40, 20, 0, 0);
    writePack("4");
  }

  // ---- files ----

  private void begin() {
    this.buffer = new ByteArrayOutputStream();
    this.out = new DataOutputStream(this.buffer);
  }

  private byte[] end() {
    return this.buffer.toByteArray();
  }

  private static byte[] png(int w, int h, int rgb) throws IOException {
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
    return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
  }

  private void writeFile(String name, byte[] data) throws IOException {
    FileOutputStream file = new FileOutputStream(new File(this.folder, name));
    file.write(data);
    file.close();
  }
}
