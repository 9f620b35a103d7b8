/*
 * Runs a whole phone racing game on one full-screen canvas: the constructor starts a thread, and
 * run() then steps an intro sequence, a menu system or a race every 66 ms. Each step polls keys,
 * updates the active mode, starts any queued sound, drives vibration, and repaints the screen
 * synchronously. All modes share one static instance, the saveData bytes kept in record store "S",
 * a string table and tables read from resource "/18", and the sprite tables. Sprites must be built
 * in order: registerPack for each resource, then buildSprites, then loadImages, before drawFrame
 * or paintSpriteCells can use them. A race keeps the road ahead in 123-row ring buffers that are
 * refilled as the car moves, and draws them as a pseudo-3D road.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * MIME types chosen for each player slot through the indexes in soundTypes.
   */
  String[] soundMimeTypes;
  int[] soundTypes;
  String[] soundPaths;
  /**
   * Seven player slots, one per sound index, matching soundPaths. A slot is null when creation
   * failed or when its player was released during exit.
   */
  Player[] players;
  /**
   * Player state at or above which releasePlayer tears a player down. It starts at
   * Player.PREFETCHED, drops by one state level (100) on a failed start, and is set to 0 for the
   * length of stopAllSounds.
   */
  int releaseThreshold;
  /**
   * Index of the sound last started, or -1. previousSound keeps the one stopped before it, so a
   * retry in playSound can restore it.
   */
  int currentSound;
  int previousSound;
  /**
   * Set to 1 when queueSound has stored a sound for processPendingSound to start on the next
   * frame; -1 means nothing is queued.
   */
  int pendingSound;
  int pendingSoundIndex;
  /**
   * Sine table, table 0 of "/18". Callers mask indices to 0–1023, and adding 256 gives the cosine.
   * Values are on a 65536 scale, as the height blend's (65536 - cos) >> 1 shows.
   */
  int[] sinTable;
  /**
   * Sprite pack resources. loadSpriteInfo reads each header into the parallel count arrays, and
   * registerPack finds a pack by matching its name here.
   */
  String[] resourceNames;
  /**
   * All strings from "/18" joined together. String i runs from stringOffsets[i] to stringOffsets[i
   * + 1].
   */
  String textBuffer;
  short stringCount;
  int[] stringOffsets;
  int spriteCount;
  int[] spriteOrder;
  int[] spriteAltOrder;
  int[] spriteWeight;
  /**
   * The rectangle drawFrame clips every frame to, on top of the fixed 132×176 screen test. It is
   * set through setBounds.
   */
  int clipX;
  int clipY;
  int clipWidth;
  int clipHeight;
  /**
   * resourceNames indexes of the packs registered since the last resetCounters, in registration
   * order. packCount is the number used.
   */
  int[] packIndices;
  int packCount;
  /**
   * Record totals summed over the registered packs. buildSprites sizes its arrays from them.
   */
  int tileRecords;
  int cellRecords;
  int frameRecords;
  int spriteRecords;
  int imageRecords;
  /**
   * Bit 0 is set when a tile word's low nibble is 1.
   */
  int[] tileFlags;
  /**
   * Index of each tile's last cell. tileBase holds its first cell, and callers add a frame number
   * to tileBase to pick one cell of a tile.
   */
  short[] tileLastCell;
  short[] tileBase;
  /**
   * The low nibble of each cell word, moved to bits 8–11.
   */
  short[] cellFlags;
  /**
   * Per cell, the start of its sprites in cellData (low 12 bits) and the number of sprites (high 4
   * bits).
   */
  short[] cellOffsets;
  short[] frameWidth;
  short[] frameHeight;
  short[] frameOffsetX;
  short[] frameOffsetY;
  /**
   * Four shorts per sprite entry, filled by buildSprites: x, y, global frame index, and a 2-bit
   * field.
   */
  short[] cellData;
  int cellDataLength;
  /**
   * Per frame, the index in images of the strip image that holds it. frameSrcY is the frame's top
   * row inside that strip.
   */
  short[] frameImage;
  short[] frameSrcY;
  /**
   * Decoded strip images. imageBytes holds the raw blobs only between buildSprites and loadImages.
   */
  Image[] images;
  byte[][] imageBytes;
  boolean[] imageLoaded;
  /**
   * Header values per resourceNames entry, read once by loadSpriteInfo: byte size of the record
   * part, then frame, tile, cell, sprite-entry and image counts.
   */
  int[] packSizes;
  short[] frameCounts;
  short[] tileCounts;
  short[] cellCounts;
  short[] spriteCounts;
  short[] imageCounts;
  /**
   * Script words for the menu, table 12 of "/18", run by runScript with an item id.
   */
  int[] menuScripts;
  /**
   * Key-bit sequence that sets comboDone. Through handleKey it is KEY_NUM2, KEY_NUM4, KEY_NUM4,
   * KEY_NUM2, KEY_NUM8, KEY_NUM6, KEY_NUM6, KEY_NUM8, or the matching negative codes.
   */
  int[] comboKeys;
  int comboStep;
  boolean comboDone;
  Image menuBackground;
  /**
   * Low nibble of the current screen's info word. It selects which input branch of updateMenu runs
   * and how paintMenuItems lays out and draws items.
   */
  int menuState;
  /**
   * Current screen target with bit 31 set. screenIndex holds the same value without that bit and
   * indexes savedCursor.
   */
  int screenId;
  int menuItemCount;
  int lineCount;
  /**
   * Screen id with bit 31 set, written by script opcode 7. stackDelta is an extra number of stack
   * entries to drop after that screen switch.
   */
  int scriptTarget;
  int stackDelta;
  int screenIndex;
  int cursorRow;
  /**
   * Menu table, table 11 of "/18": for each screen, its id, an info word, then item words up to
   * -1.
   */
  int[] menuTable;
  /**
   * Last cursor row for each of 13 screen indexes, restored when a screen's info asks for the
   * saved row.
   */
  int[] savedCursor;
  /**
   * Stack of screens to go back to, 19 deep. stackTop is the next free slot.
   */
  int[] navStack;
  int stackTop;
  /**
   * On list screens (states 1 and 3) this counts 16-pixel lines scrolled, from 0 down to
   * -(lineCount - 6). On item screens it is the pixel y of the first item.
   */
  int scrollOffset;
  /**
   * Per-item layout arrays, 50 entries each. Bit 7 of itemFlags marks the highlighted item.
   */
  short[] itemX;
  short[] itemY;
  short[] itemFlags;
  short[] itemIds;
  String[] itemLabels;
  boolean menuVisible;
  boolean menuReady;
  boolean skipKeyWait;
  boolean initialized;
  boolean menuBackgroundLoaded;
  boolean newRecord;
  /**
   * Bit 0 repaints the background, bit 2 the items and bit 1 the arrows and soft-key icons.
   * Handlers set 65535 to redraw everything.
   */
  int dirtyFlags;
  /**
   * String index of each standings slot's name. Slot 0 is the player's entry in rankTimes and
   * resultTable.
   */
  int[] rankIndex;
  /**
   * Reference times for the six tracks, in tenths of a second as 16.16 fixed point. 110690304 >>
   * 16 = 1689 tenths, shown as 2'48,9.
   */
  int[] bestTimes;
  /**
   * Eight pairs of standings slot and time for the race results screen. Row 0 holds an absolute
   * time and later rows hold gaps behind the leader.
   */
  int[] resultTable;
  int trackBestTime;
  int previousBest;
  /**
   * The clock at the finish, in tenths as 16.16, to compare with stored times.
   */
  int raceTime;
  int[] timeToBeatDigits;
  /**
   * Running totals for the eight standings slots, loaded from save bytes 4–35 and written back
   * after a won race.
   */
  int[] rankTimes;
  Image dashboard;
  Image windscreenTop;
  int dashboardHeight;
  int dashboardWidth;
  /**
   * shakeLevel eases toward shakeTarget, which takes the largest pendingShake. tiltRate is a short
   * extra vertical offset set by hits. paintRace turns these into a screen offset of at most ±4
   * pixels.
   */
  int shakeLevel;
  int shakeTarget;
  int pendingShake;
  int tiltRate;
  /**
   * Ranges from 0 to 76800. Movement below 257 is ignored by steering, camera and distance
   * updates.
   */
  int speed;
  int revsSmoothed;
  /**
   * Engine revs, 0 to 12800, within gearLevel 0–5. revsSmoothed follows revs and feeds the target
   * speed and the rev gauge.
   */
  int revs;
  int gearLevel;
  /**
   * Counts the first five braking ticks, during which revs hold. recoverTimer keeps drift entry
   * possible for seven ticks after braking.
   */
  int brakeTimer;
  int recoverTimer;
  /**
   * Steering from -1024 (key bit 4) to 1024 (key bit 8). steerVisual is the smoothed value used to
   * pick the car frame.
   */
  int steerAngle;
  int steerVisual;
  /**
   * Sideways impulse from a collision or from leaving the road. It is added to lateralPos and
   * keeps 160/256 of itself each tick.
   */
  int slideSpeed;
  boolean drifting;
  int driftCounter;
  int lastJumpSign;
  int lastCurveSign;
  int lastSplitSign;
  int effectId;
  int effectTimer;
  int effectSide;
  int overlayId;
  int overlayTimer;
  int trackSide;
  int warningId;
  int warningTimer;
  int lastProgress;
  int segmentCount;
  int progressScale;
  /**
   * [0] accumulates tenths as 16.16, [1] is its whole tenths, [2] seconds units, [3] seconds tens,
   * [4] minutes.
   */
  int[] timeDigits;
  /**
   * Last drawn value of each HUD element (rev gauge, speed digits, gear, clock, target time,
   * progress bar). -1 or hudDirty forces a redraw.
   */
  int[] hudCache;
  boolean hudDirty;
  int[] rowObjects;
  byte[] spriteIndexBytes;
  int[] leftPattern;
  int leftPatternStep;
  int leftPatternLeft;
  int leftPatternPos;
  int[] rightPattern;
  int rightPatternStep;
  int rightPatternLeft;
  int rightPatternPos;
  int leftObject;
  int leftObjectOffset;
  int leftObjectRow;
  int rightObject;
  int rightObjectOffset;
  int rightObjectRow;
  /**
   * Roadside patterns as groups of four ints: code, offset, repeat count, spacing. Entry 0 places
   * nothing and never advances, since its spacing is Integer.MAX_VALUE.
   */
  int[][] sidePatterns;
  /**
   * Object codes picked by bits 8–15 of a segment's side word, for a one-off object on the
   * segment's first row.
   */
  int[] objectCodes;
  Image roadImage;
  Image horizonImage;
  int horizonWidth;
  int trackBottomY;
  int skyColor;
  int groundColor;
  int perspectiveStep;
  int[] lineSpacing;
  int bgScrollPhase;
  /**
   * The car's sideways offset from the road line in 1/256 pixel; >> 8 gives pixels.
   */
  int lateralPos;
  int carHeight;
  /**
   * Increases by whole rows of 256 each tick. The difference from prevDistance is how far the ring
   * cursor moves.
   */
  int distanceTravelled;
  int prevLateral;
  int prevDistance;
  /**
   * Car position in the 123-row ring in 1/256 row, wrapping at 31488 (123 × 256).
   */
  int trackCursor;
  /**
   * Camera heading in 1/256 heading units. It eases toward the road heading and is subtracted from
   * each row heading when the road is projected.
   */
  int cameraX;
  int roadAngle;
  int targetLateral;
  int yawAccum;
  /**
   * Top of the horizon image, moved by roadAngle and the shake offset.
   */
  int horizonY;
  int horizonScale;
  int segmentState;
  boolean branchLocked;
  boolean firstSegment;
  boolean segmentPending;
  boolean rowsPending;
  boolean heightsPending;
  boolean objectsPending;
  int lastTriggerId;
  boolean airborne;
  int landingFrames;
  int shakeScale;
  int jumpVelocity;
  int jumpFrames;
  int pendingRows;
  int lastGap;
  int writeCursor;
  int selectedTrack;
  int trackIndex;
  int segmentRow;
  int savedSegmentRow;
  int segmentColumn;
  int savedSegmentColumn;
  int turnDirection;
  int splitOffset;
  int segmentCurve;
  int segmentRemaining;
  int segmentKind;
  int roadHeading;
  int splitHeading;
  int blendPos;
  int fromHeight;
  int toHeight;
  int blendStep;
  int jumpMarker;
  long prevHeight;
  int targetPitch;
  int pitch;
  /**
   * Per ring row: height, pitch, and a word holding segment column (low 16 bits), segment row
   * (bits 16–23) and bit 31 when the row is part of a jump.
   */
  int[][] trackSegments;
  /**
   * Per ring row: curve strength, heading, and flags. Bit 31 marks split rows, bit 30 branch rows,
   * and bit 29 the split rows written once fewer than 180 remain.
   */
  int[][] trackRows;
  /**
   * Perspective scale in 1/256 per strip row. It scales lateral offsets and object offsets by
   * distance.
   */
  int[] stepTable;
  /**
   * For each of the 35 projected strips, the number of ring rows ahead of the car.
   */
  int[] lineOffsets;
  int[] reciprocalTable;
  /**
   * For each strip, the projected road centre x and the row heading. stripCentresAlt holds the
   * same for the other branch at a split.
   */
  int[][] stripCentres;
  int[][] stripCentresAlt;
  /**
   * Track layout, one row per path. Each segment takes three words: a code word (type in bits
   * 20–23, length in bits 8–19, curve in bits 0–7, height in bits 24–31) and left and right side
   * words.
   */
  int[][] segmentData;
  long totalMemory;
  long freeMemory;
  int[] racePacks;
  int fontId;
  int stateTimer;
  /**
   * 0 countdown, 1 racing, 2 run-out after the time reserve empties, 3 out of time, 4 driving to
   * the finish, 5 finish message, 6 race results, 7 blank pause, 8 standings.
   */
  int gameState;
  int countdownIndex;
  int trackDataId;
  int frameCounter;
  Image resultsBg;
  /**
   * damage, slowdown and timeReserve all range from 0 to 65536. Icons and shakes trigger at about
   * one third (21626) and two thirds (43253).
   */
  int damage;
  int slowdown;
  int timeReserve;
  int repeatTimer;
  boolean pauseBoxOpen;
  int pauseCursor;
  boolean exitRequested;
  boolean listDrawn;
  boolean gameplayReady;
  boolean resultsReady;
  boolean countdownStarted;
  String resumeText;
  String quitText;
  String promptText;
  int resumeWidth;
  int quitWidth;
  int promptWidth;
  String[] packPaths;
  String[] roadPaths;
  String[] horizonPaths;
  int[][][] trackConfigs;
  boolean menuPending;
  /**
   * Intro sequence step, advanced by updatePhase: 3, 4, 1, 2, then 0 hands over to the menu.
   */
  int phase;
  int phaseTicks;
  Image[] tileImages;
  Image titleImage;
  int[] tileTransforms;
  int hudIconRef;
  /**
   * The single canvas; static helpers and many methods reach shared state through it.
   */
  public static GameCanvas instance = null;
  CTmidlet midlet;
  Display display;
  volatile boolean exiting;
  volatile boolean repaintPending;
  volatile boolean forceRepaint;
  volatile boolean pendingShow;
  boolean initializing;
  volatile boolean paused;
  /**
   * 1 menu, 2 race, 3 intro. run() and paint() dispatch on it.
   */
  int screenMode;
  Random random;
  /**
   * A vibration length requested this frame, started by run(). vibrateEnd is when run() stops it.
   */
  int vibrateMs;
  long vibrateEnd;
  boolean silent;
  /**
   * One-shot timer: setTimer stores the end time and clears timerDone, and run() sets timerDone
   * once the time has passed.
   */
  long timerEnd;
  boolean timerDone;
  int frameCount;
  long frameDeadline;
  /**
   * Bytes 0–63 persist in store "S". Bytes 64–68 are cleared at start-up and last only for the
   * session. 0 enables sound, 1 vibration, 2 next series track, 3 highest unlocked track, 4–35
   * standings totals, 36–59 track bests, 60–63 a total-time record, 64 mode, 65 chosen track, 66
   * track-select cursor, 67 race outcome code, 68 script flag.
   */
  byte[] saveData;
  /**
   * Key event bits written on the UI thread: [0] held, [1] pressed since the last poll, [2]
   * released. Key releases also write [3] and [4].
   */
  int[] keyStates;
  /**
   * Snapshots from pollKeys. Bit 1 is up (KEY_NUM2), 2 down (KEY_NUM8), 4 left (KEY_NUM4), 8 right
   * (KEY_NUM6), 16 fire (KEY_NUM5 or KEY_NUM0), 32 KEY_NUM1/7, 64 KEY_NUM3/9, bit 24 key -4 and
   * bit 25 key -1.
   */
  int keysDown;
  int keysPressed;

  private void resetSoundState() {
    this.currentSound = -1;
    this.previousSound = this.currentSound;
    this.releaseThreshold = Player.PREFETCHED;
    instance.pendingSound = -1;
  }

  /**
   * Creates each missing player among the seven, with garbage collection before and after to make
   * room for the loaded media.
   */
  private void preparePlayers() {
    System.gc();
    for (int i = 0; i < 7; i++) {
      if (this.players[i] == null) {
        createPlayer(i);
      }
    }
    System.gc();
  }

  /**
   * Opens the sound resource and realizes the player. Any failure is swallowed and leaves the slot
   * empty, so later code must check for null.
   */
  private void createPlayer(int index) {
    try {
      // soundTypes holds indexes into soundMimeTypes. Entries of -1 make this line throw
      // inside the try, leaving those slots null.
      this.players[index] = Manager.createPlayer(new Object().getClass().getResourceAsStream(this.soundPaths[index]), this.soundMimeTypes[this.soundTypes[index]]);
      this.players[index].realize();
    } catch (Exception e) {
    }
  }

  /**
   * Stops current sound playback.
   */
  private synchronized void stopCurrentSound() {
    // previousSound is kept so a failed start in playSound can put currentSound back before
    // retrying.
    if (this.currentSound != -1) {
      releasePlayer(this.currentSound);
      this.previousSound = this.currentSound;
      this.currentSound = -1;
    }
    instance.pendingSound = -1;
  }

  /**
   * With the threshold at 0, every non-null player passes the state check in releasePlayer. The
   * saved threshold is put back afterwards.
   */
  private synchronized void stopAllSounds() {
    int savedThreshold = this.releaseThreshold;
    this.releaseThreshold = 0;
    for (int i = 0; i < 7; i++) {
      releasePlayer(i);
    }
    this.releaseThreshold = savedThreshold;
  }

  /**
   * Tears a player down in three separate try blocks, so a failure in stop or deallocate still
   * lets the later steps run. It then creates a fresh player so the slot is ready for the next
   * play.
   */
  private void releasePlayer(int index) {
    // releaseThreshold is compared with Player.getState(). At PREFETCHED only prefetched or started
    // players are released; players below it are left alone.
    if (this.players[index] == null || this.players[index].getState() < this.releaseThreshold) {
      return;
    }
    try {
      this.players[index].stop();
    } catch (Exception e) {
    }
    try {
      this.players[index].deallocate();
    } catch (Exception e) {
    }
    try {
      this.players[index].close();
    } catch (Exception e) {
    }
    this.players[index] = null;
    if (!instance.exiting) {
      createPlayer(index);
    }
  }

  /**
   * Plays or prefetches sound by index.
   */
  private synchronized void playSound(int soundIndex, int action) {
    if (this.players[soundIndex] == null)
      createPlayer(soundIndex);
    if (action == 2) {
      try {
        stopAllSounds();
        this.players[soundIndex].prefetch();
      } catch (Exception e) {
      }
      return;
    }
    try {
      // Replaying the sound already current just calls start again without stopping it.
      if (this.currentSound != soundIndex)
        stopCurrentSound();
      this.players[soundIndex].start();
      try {
        ((VolumeControl) this.players[soundIndex].getControl("VolumeControl")).setLevel(100);
      } catch (Exception e) {
      }
      this.currentSound = soundIndex;
    } catch (Exception e) {
      if (this.releaseThreshold > Player.REALIZED) {
        this.releaseThreshold -= 100;
        this.currentSound = this.previousSound;
        playSound(soundIndex, action);
      } else {
        stopAllSounds();
        instance.queueSound(soundIndex);
      }
    }
  }

  /**
   * Called once per frame from run(), so sounds queued during an update start on the game thread
   * after that update.
   */
  private void processPendingSound() {
    if (instance.pendingSound == 1) {
      instance.pendingSound = -1;
      playSound(instance.pendingSoundIndex, 1);
    }
  }

  private static void stopCurrentFromStatic() {
    instance.stopCurrentSound();
  }

  /**
   * Only one sound can be queued: a later call in the same frame replaces the earlier index. -1,
   * sound turned off in save byte 0, or a paused canvas all leave the queue untouched.
   */
  private void queueSound(int soundIndex) {
    if (this.silent) {
      return;
    }
    if (soundIndex != -1 && instance.saveData[0] != 0 && !this.paused) {
      this.pendingSound = 1;
      this.pendingSoundIndex = soundIndex;
    }
  }

  /**
   * Readies a player without starting it. It also stops every other player, because playSound
   * action 2 calls stopAllSounds.
   */
  private static void prefetchSound(int soundIndex) {
    if (soundIndex == -1 || instance.saveData[0] == 0) {
      return;
    }
    instance.playSound(soundIndex, 2);
  }

  private void loadSinTable() {
    this.sinTable = loadIntTable(0);
  }

  private void clearSineTable() {
    this.sinTable = null;
  }

  /**
   * Digit-by-digit square root. Each pass tries the next bit of the result and subtracts ((2r + b)
   * << k), which is (r + b)² - r² for b = 2^k. Example: value 2^32 gives 65536. The height blend
   * uses this to get the 16.16 length of a one-row step with a given rise.
   */
  private static int integerSqrt(long value) {
    long result = 0L;
    long bit = 2147483648L;
    long shift = 31L;
    do {
      long currentShift = shift;
      shift = currentShift - 1L;
      long trial;
      if (value >= (trial = (result << 1) + bit << currentShift)) {
        result += bit;
        value -= trial;
      }
    } while ((bit >>= 1) != 0L);
    return (int) result;
  }

  private static int absInt(int value) {
    return value < 0 ? -value : value;
  }

  private static long absLong(long value) {
    return value < 0L ? -value : value;
  }

  /**
   * Returns a stream placed skip bytes into the resource. An exception while opening returns null;
   * the reading helpers then fail inside their own catch blocks.
   */
  private DataInputStream openResource(String name, int skip) {
    DataInputStream stream;
    try {
      skipBytes(stream = new DataInputStream(this.getClass().getResourceAsStream(name)), skip);
      return stream;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A count of zero or less does nothing. Errors are ignored, so a short stream simply stays where
   * it is.
   */
  private static void skipBytes(DataInputStream stream, int count) {
    if (count <= 0) {
      return;
    }
    try {
      stream.skipBytes(count);
    } catch (Exception e) {
    }
  }

  /**
   * Closes input stream safely without throwing exceptions.
   */
  private static void closeStream(DataInputStream stream) {
    try {
      stream.close();
    } catch (Exception e) {
    }
  }

  /**
   * Reads 16-bit value from stream or returns -1.
   */
  private static short readShortSafe(DataInputStream stream) {
    try {
      return stream.readShort();
    } catch (Exception e) {
      return -1;
    }
  }

  private static byte readByteSafe(DataInputStream stream) {
    try {
      return stream.readByte();
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Fills the byte array from the stream; errors are ignored.
   */
  private static void readFully(DataInputStream stream, byte[] buffer) {
    try {
      stream.readFully(buffer);
    } catch (Exception e) {
    }
  }

  /**
   * Decodes big-endian 32-bit values. Bytes that readFully could not fill stay zero, so missing
   * values come out as 0.
   */
  private void readInts(DataInputStream stream, int[] values) {
    byte[] bytes = new byte[values.length * 4];
    readFully(stream, bytes);
    for (int i = 0; i < values.length; i++) {
      values[i] = ((bytes[i * 4] & 255) << 24) | ((bytes[i * 4 + 1] & 255) << 16) | ((bytes[i * 4 + 2] & 255) << 8) | (bytes[i * 4 + 3] & 255);
    }
  }

  /**
   * Tables in "/18" begin 1120 bytes in, after a directory of 16-bit offsets. Reading entry index
   * leaves the stream at index*2 + 2, so skipping offset - 2 reaches index*2 + offset. Example:
   * index 3 with offset 100 lands at directory start + 106. There a 16-bit count precedes count
   * ints.
   */
  private int[] loadIntTable(int index) {
    int[] values;
    DataInputStream stream = openResource("/18", 1120);
    skipBytes(stream, index * 2);
    skipBytes(stream, (readShortSafe(stream) & 65535) - 2);
    values = new int[readShortSafe(stream)];
    readInts(stream, values);
    closeStream(stream);
    return values;
  }

  /**
   * Same directory walk as loadIntTable, but the count is followed by raw bytes.
   */
  private byte[] loadByteTable(int index) {
    byte[] bytes;
    DataInputStream stream = openResource("/18", 1120);
    skipBytes(stream, index * 2);
    skipBytes(stream, (readShortSafe(stream) & 65535) - 2);
    bytes = new byte[readShortSafe(stream)];
    readFully(stream, bytes);
    closeStream(stream);
    return bytes;
  }

  /**
   * Same directory walk; a row count follows, then each row has its own 16-bit length and ints.
   */
  private int[][] loadIntTable2D(int index) {
    int[][] values;
    DataInputStream stream = openResource("/18", 1120);
    skipBytes(stream, index * 2);
    skipBytes(stream, (readShortSafe(stream) & 65535) - 2);
    values = new int[readShortSafe(stream)][];
    for (int j = 0; j < values.length; j++) {
      values[j] = new int[readShortSafe(stream)];
      readInts(stream, values[j]);
    }
    closeStream(stream);
    return values;
  }

  /**
   * Loads image from resources; returns null on failure.
   */
  private static Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Each string is stored as a 16-bit length that includes one trailing byte, then the text bytes,
   * then that trailing byte, which is skipped. Bytes map to chars 0–255. Example: lengths 6 and 4
   * give strings of 5 and 3 chars and offsets 0, 5, 8.
   */
  private void loadStrings(String name, int skip) {
    DataInputStream stream = openResource(name, skip);
    this.stringCount = readShortSafe(stream);
    this.stringOffsets = new int[this.stringCount + 1];
    this.textBuffer = "";
    int index = 0;
    int offset = 0;

    for (; index < this.stringCount; index++) {
      short strLen;
      byte[] bytes = new byte[strLen = (short) (readShortSafe(stream) - 1)];
      readFully(stream, bytes);
      readByteSafe(stream);
      char[] chars = new char[strLen];
      for (int k = 0; k < strLen; k++) {
        chars[k] = (char) bytes[k];
        chars[k] &= 255;
      }
      String piece = new String(chars);
      this.textBuffer = this.textBuffer + piece;
      this.stringOffsets[index] = offset;
      offset += strLen;
    }
    this.stringOffsets[index] = offset;
    closeStream(stream);
  }

  /**
   * Returns substring from textBuffer between offsets of given index.
   */
  private String getString(int index) {
    return this.textBuffer.substring(this.stringOffsets[index], this.stringOffsets[index + 1]);
  }

  /**
   * Reads first record from RMS store into buffer; returns success.
   */
  private static boolean readRecord(String name, byte[] buffer) {
    boolean loaded = false;
    RecordStore store = null;
    try {
      if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
        return false;
      }
      store.getRecord(1, buffer, 0);
      loaded = true;
    } catch (Exception e) {
    } finally {
      // An empty store or a failed read is closed too.
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return loaded;
  }

  /**
   * The first save adds record 1 and later saves overwrite it. Callers pass 64, so the session
   * bytes 64–68 are never stored.
   */
  private static void writeRecord(String name, byte[] buffer, int length) {
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
        store.addRecord(buffer, 0, length);
      } else {
        store.setRecord(1, buffer, 0, length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  private void setSpriteCount(int count) {
    this.spriteCount = count;
    allocateSprites();
  }

  /**
   * Resets the three sprite arrays to identity order with weight 32768 for every sprite.
   */
  private void allocateSprites() {
    this.spriteOrder = new int[this.spriteCount];
    this.spriteAltOrder = new int[this.spriteCount];
    this.spriteWeight = new int[this.spriteCount];
    for (int i = 0; i < this.spriteCount; i++) {
      this.spriteOrder[i] = i;
      this.spriteAltOrder[i] = i;
      this.spriteWeight[i] = 32768;
    }
    System.gc();
  }

  /**
   * Resets the pack counters and drops every sprite table and image, so the next
   * registerPack/buildSprites starts from nothing.
   */
  private void freeImages() {
    resetCounters();
    if (this.images != null) {
      for (int i = 0; i < this.images.length; i++) {
        this.images[i] = null;
      }
    }
    this.images = null;
    this.frameImage = null;
    this.frameSrcY = null;
    this.imageLoaded = null;
    this.imageBytes = null;
    this.tileFlags = null;
    this.tileLastCell = null;
    this.tileBase = null;
    this.cellFlags = null;
    this.cellOffsets = null;
    this.frameWidth = null;
    this.frameHeight = null;
    this.frameOffsetX = null;
    this.frameOffsetY = null;
    this.cellData = null;
    System.gc();
  }

  /**
   * Reads each pack's 32-byte header once at start-up. The fields are big-endian: bytes 0–1
   * record-part size, 6–7 frames, 8–9 tiles, 10–11 cells, 12–13 sprite entries, 20–21 images.
   */
  private void loadSpriteInfo() {
    for (int i = 0; i < this.resourceNames.length; i++) {
      DataInputStream stream = openResource(this.resourceNames[i], 0);
      byte[] header = new byte[32];
      readFully(stream, header);
      closeStream(stream);
      this.packSizes[i] = (((header[0] & 255) << 8) | (header[1] & 255)) & 65535;
      this.frameCounts[i] = (short) (((header[6] & 255) << 8) | (header[7] & 255));
      this.tileCounts[i] = (short) (((header[8] & 255) << 8) | (header[9] & 255));
      this.cellCounts[i] = (short) (((header[10] & 255) << 8) | (header[11] & 255));
      this.spriteCounts[i] = (short) (((header[12] & 255) << 8) | (header[13] & 255));
      this.imageCounts[i] = (short) (((header[20] & 255) << 8) | (header[21] & 255));
    }
  }

  /**
   * The handle packs the pack's first tile index in bits 0–11, its registration slot in bits 12–15
   * and its first frame in bits 16–31. Example: a second pack after one with 20 tiles and 300
   * frames gives (300 << 16) | (1 << 12) | 20. Callers add a tile number to the low 12 bits for
   * tileBase and a frame number to the high 16 bits for drawFrame.
   */
  private int registerPack(String name) {
    int packed = (this.tileRecords & 4095) | ((this.frameRecords << 16) & -65536) | ((this.packCount << 12) & 61440);
    int index;
    // name must be one of resourceNames. packIndices has 4 entries, so at most four registrations
    // fit between resetCounters calls.
    for (index = 0; index < this.resourceNames.length && this.resourceNames[index].compareTo(name) != 0; index++) {
    }
    this.tileRecords += this.tileCounts[index];
    this.cellRecords += this.cellCounts[index];
    this.frameRecords += this.frameCounts[index];
    this.spriteRecords += this.spriteCounts[index];
    this.imageRecords += this.imageCounts[index];
    this.packIndices[this.packCount] = index;
    this.packCount++;
    return packed;
  }

  /**
   * Sizes every table from the totals gathered by registerPack, then parses each registered pack
   * in order and rebases its frame, cell and image indexes onto the global arrays. Counters are
   * reset at the end; the returned handles stay valid until the next build. loadImages must run
   * afterwards to decode the image blobs.
   */
  private void buildSprites() {
    int tileOut = 0;
    int cellOut = 0;
    short frameOut = 0;
    short imageOut = 0;
    System.gc();
    this.tileFlags = new int[this.tileRecords];
    this.tileLastCell = new short[this.tileRecords];
    this.tileBase = new short[this.tileRecords];
    this.cellOffsets = new short[this.cellRecords];
    this.cellFlags = new short[this.cellRecords];
    this.frameWidth = new short[this.frameRecords];
    this.frameHeight = new short[this.frameRecords];
    this.frameOffsetX = new short[this.frameRecords];
    this.frameOffsetY = new short[this.frameRecords];
    this.frameImage = new short[this.frameRecords];
    this.frameSrcY = new short[this.frameRecords];
    this.imageBytes = new byte[this.imageRecords][];
    this.imageLoaded = new boolean[this.imageRecords];
    this.cellData = new short[4 * this.spriteRecords];
    this.cellDataLength = 0;
    for (int pack = 0; pack < this.packCount; pack++) {
      DataInputStream stream = openResource(this.resourceNames[this.packIndices[pack]], 0);
      // Only the record part, packSizes bytes, goes into data. The image blobs are read straight
      // from the stream once the records are parsed.
      byte[] data = new byte[this.packSizes[this.packIndices[pack]]];
      readFully(stream, data);
      // the record data follows a 22-byte header
      int pos = 22;
      // These are the header fields loadSpriteInfo counted as frames, tiles and images. Image
      // blobs are read from the stream after the packSizes bytes.
      int frames = ((data[6] & 255) << 8) | (data[7] & 255);
      int tiles = ((data[8] & 255) << 8) | (data[9] & 255);
      int imageCount = ((data[20] & 255) << 8) | (data[21] & 255);
      short frameBase = frameOut;

      for (int k = 0; k < frames; k++) {
        int word;
        // A frame word with bit 14 set refers to an earlier frame of this resource, relative to
        // frameBase, and copies all its fields. Any other word is followed by four words of its
        // own and is itself the image index relative to this resource's first image.
        if (((word = (((data[pos++] & 255) << 8) | (data[pos++] & 255))) & 16384) == 16384) {
          short refFrame = (short) ((word & -16385) + frameBase);
          this.frameWidth[frameOut] = this.frameWidth[refFrame];
          this.frameHeight[frameOut] = this.frameHeight[refFrame];
          this.frameOffsetX[frameOut] = this.frameOffsetX[refFrame];
          this.frameOffsetY[frameOut] = this.frameOffsetY[refFrame];
          this.frameImage[frameOut] = this.frameImage[refFrame];
          this.frameSrcY[frameOut] = this.frameSrcY[refFrame];
        } else {
          this.frameSrcY[frameOut] = (short) (((data[pos++] & 255) << 8) | (data[pos++] & 255));
          int packedSize = ((data[pos++] & 255) << 8) | (data[pos++] & 255);
          // Width is the high byte and height the low byte of the packed word, so 0x2010 gives a
          // 32×16 frame. Both fit in 0–255.
          this.frameWidth[frameOut] = (short) ((packedSize & 65280) >> 8);
          this.frameHeight[frameOut] = (short) (packedSize & 255);
          this.frameOffsetX[frameOut] = (short) (((data[pos++] & 255) << 8) | (data[pos++] & 255));
          this.frameOffsetY[frameOut] = (short) (((data[pos++] & 255) << 8) | (data[pos++] & 255));
          // word is the image number within this pack; imageOut here is this pack's first global
          // image, because imageOut only advances in the blob loop below.
          this.frameImage[frameOut] = (short) (word + imageOut);
        }
        frameOut++;
      }
      for (int k = 0; k < tiles; k++) {
        int word;
        // A tile word carries its part count in the high byte and a flag in the low nibble.
        // tileBase is the tile's first cell and tileLastCell its last.
        int partCount = (((word = (((data[pos++] & 255) << 8) | (data[pos++] & 255))) & 65280) >> 8);
        int low = word & 15;
        this.tileFlags[tileOut] = 0;
        if (low == 1) {
          this.tileFlags[tileOut] |= 1;
        }
        this.tileBase[tileOut] = (short) (cellOut & 65535);
        this.tileLastCell[tileOut] = (short) ((this.tileBase[tileOut] + partCount - 1) & 65535);
        for (int c = 0; c < partCount; c++) {
          int cellWord;
          int spriteN = (((cellWord = (((data[pos++] & 255) << 8) | (data[pos++] & 255))) & 61440) >> 12);
          this.cellFlags[cellOut] = (short) ((cellWord & 15) << 8);
          // paintSpriteCells unpacks this pair: the start in cellData is in the low 12 bits and
          // the sprite count in the high 4 bits.
          this.cellOffsets[cellOut] = (short) ((this.cellDataLength & 4095) | ((spriteN & 15) << 12));
          for (int s = 0; s < spriteN; s++) {
            // Each sprite takes four shorts: x, y, a frame index rebased by frameBase, and the
            // 2-bit field from bits 14–15.
            this.cellData[this.cellDataLength + 0] = (short) (((data[pos++] & 255) << 8) | (data[pos++] & 255));
            this.cellData[this.cellDataLength + 1] = (short) (((data[pos++] & 255) << 8) | (data[pos++] & 255));
            int packed = ((data[pos++] & 255) << 8) | (data[pos++] & 255);
            this.cellData[this.cellDataLength + 2] = (short) ((packed & 16383) + frameBase);
            this.cellData[this.cellDataLength + 3] = (short) ((packed & 49152) >> 14);
            this.cellDataLength += 4;
          }
          cellOut++;
        }
        tileOut++;
      }
      for (int k = 0; k < imageCount; k++) {
        // Each image blob is a 16-bit length followed by that many bytes. The image is decoded
        // later by loadImages.
        short blobLen = readShortSafe(stream);
        this.imageBytes[imageOut] = new byte[blobLen];
        readFully(stream, this.imageBytes[imageOut]);
        this.imageLoaded[imageOut] = false;
        imageOut++;
      }
      closeStream(stream);
    }
    resetCounters();
  }

  /**
   * Draws the sprites of one cell in stored order, each at x, y plus its stored offset, using only
   * the frame index of each 4-short entry.
   */
  private void paintSpriteCells(Graphics graphics, int x, int y, int cellIndex, byte[] unused) {
    int ptr = (this.cellOffsets[cellIndex] & 4095);
    int count = ((this.cellOffsets[cellIndex] & 61440) >> 12);

    while (count > 0) {
      count--;
      short frame = this.cellData[ptr + 2];
      drawFrame(graphics, x + this.cellData[ptr + 0], y + this.cellData[ptr + 1], frame, 0);
      ptr += 4;
    }
  }

  private void resetCounters() {
    this.packIndices = new int[4];
    this.spriteRecords = 0;
    this.frameRecords = 0;
    this.cellRecords = 0;
    this.tileRecords = 0;
    this.packCount = 0;
    this.imageRecords = 0;
  }

  /**
   * Measures by running drawText with no Graphics. The high 16 bits of its result are the
   * right-most x reached from a start at 0.
   */
  private int textWidth(String s, int spacing, int fontSel, int glyphBase) {
    return (this.drawText(null, s, 0, 0, spacing, fontSel, glyphBase, null) >> 16);
  }

  /**
   * The low 16 bits of the measure are the lowest glyph bottom reached from y 0.
   */
  private int textHeight(String s, int spacing, int fontSel, int glyphBase) {
    return (this.drawText(null, s, 0, 0, spacing, fontSel, glyphBase, null) & 65535);
  }

  /**
   * Draws or measures one string and returns (max x << 16) | max bottom, or 0 for an empty string.
   * '\b' toggles the glyph set 128 frames on, '\n' and '\t' start a new line at the next glyph,
   * and '\r' returns to the start x. A space advances 3 pixels. Other glyphs advance by frame
   * width, x offset and spacing, unless fixed spacing is used.
   */
  private int drawText(Graphics graphics, String s, int x, int y, int spacing, int fontSel, int glyphBase, byte[] bs) {
    int maxX = -1;
    short maxY = -1;
    if (s.length() == 0) {
      return 0;
    }
    int advance = 0;
    int startWord = 1;
    int newline = 0;
    int fixedSpacing = 0;
    int indent = 0;
    // Fixed spacing applies when bit 15 is set and bit 31 clear. Example: 32776 advances every
    // glyph by exactly 8 pixels, while spacing -1 is proportional with one pixel less.
    if ((spacing & -2147450880) == 32768) {
      fixedSpacing = spacing & -32769;
    }
    // fontSel is a registerPack handle: its high 16 bits are the font resource's first frame,
    // and glyphBase is added on top. Glyphs are indexed by char - ' '.
    int baseIndex = glyphBase + ((fontSel & -65536) >> 16);
    int lineX = x;
    int length = s.length();
    int invert = 0;
    int idx = 0;
    do {
      char ch;
      switch (ch = s.charAt(idx)) {
      case '\b':
        invert ^= 128;
        break;
      case '\t':
        newline = 1;
        startWord = 1;
        indent = 1;
        break;
      case '\n':
        newline = 1;
        startWord = 1;
        indent = 0;
        break;
      case '\r':
        lineX = x;
        startWord = 1;
        break;
      default:
        int glyph = baseIndex + (ch - ' ') + invert;

        // The line step is taken from the first non-space glyph of each line: its height plus 1,
        // or 7 after a tab.
        if (ch != ' ' && startWord != 0) {
          if (indent != 0) {
            advance = 6;
          } else {
            advance = frameHeight[glyph];
          }
          indent = 0;
          advance++;
          startWord = 0;
        }
        // The y step waits for the next drawable glyph, so trailing line breaks add no height.
        if (newline != 0) {
          y += advance;
          x = lineX;
          newline = 0;
        }
        if (ch != ' ') {
          if (graphics != null) {
            drawFrame(graphics, x, y, glyph, 0);
          }
          if (fixedSpacing != 0) {
            x += fixedSpacing;
          } else {
            x = x + (frameWidth[glyph] + frameOffsetX[glyph]) + spacing;
          }

          short bottom = (short) (frameHeight[glyph] + (y + frameOffsetY[glyph]));
          if (x > maxX) {
            maxX = x;
          }
          if (bottom > maxY) {
            maxY = bottom;
          }
        } else {
          x += 3;
        }
        break;
      }
    } while (++idx < length);

    return (maxX << 16) | (maxY & 65535);
  }

  /**
   * Decodes every blob and drops its bytes at once, so the raw and decoded forms of an image never
   * both stay referenced. It must follow buildSprites, because imageBytes is null afterwards.
   */
  private void loadImages() {
    System.gc();
    this.images = new Image[this.imageBytes.length];
    for (int i = 0; i < this.imageBytes.length; i++) {
      this.images[i] = Image.createImage(this.imageBytes[i], 0, this.imageBytes[i].length);
      this.imageBytes[i] = null;
    }
    this.imageBytes = null;
  }

  /**
   * Skips frames fully outside the 132×176 screen, then intersects the frame rectangle with the
   * setBounds rectangle. Example: a 20-pixel-wide frame at drawX -5 with clipX 0 gives cx 0 and cw
   * 15. The resulting Graphics clip crops the strip image down to this frame.
   */
  private void drawFrame(Graphics graphics, int x, int y, int index, int transform) {
    int drawX = x + frameOffsetX[index];
    int drawY = y + frameOffsetY[index];

    if (drawX >= 132 || drawY >= 176 || drawX + frameWidth[index] <= 0 || drawY + frameHeight[index] <= 0) {
      return;
    }

    int cx = drawX;
    int cw = frameWidth[index];
    if (cx < clipX) {
      cw -= clipX - cx;
      cx = clipX;
    }
    if (cx + cw > clipX + this.clipWidth) {
      cw -= (cx + cw) - (clipX + this.clipWidth);
    }

    int cy = drawY;
    int ch = frameHeight[index];
    if (cy < clipY) {
      ch -= clipY - cy;
      cy = clipY;
    }
    if (cy + ch > clipY + clipHeight) {
      ch -= (cy + ch) - (clipY + clipHeight);
    }

    if (cw <= 0 || ch <= 0) {
      return;
    }

    graphics.setClip(cx, cy, cw, ch);

    if (transform == 0) {
      // Transform 0 draws the whole strip image moved up by frameSrcY, so the clip shows only this
      // frame. Other values are passed to drawRegion as its transform.
      graphics.drawImage(this.images[this.frameImage[index]], drawX, drawY - this.frameSrcY[index], 0);
    } else {
      graphics.drawRegion(this.images[this.frameImage[index]], 0, this.frameSrcY[index], this.frameWidth[index], this.frameHeight[index], transform, drawX, drawY, 0);
    }
  }

  /**
   * Sets the rectangle drawFrame clips to. The Graphics clip itself is set separately for each
   * frame.
   */
  private void setBounds(int x, int y, int w, int h) {
    this.clipX = x;
    this.clipY = y;
    this.clipWidth = w;
    this.clipHeight = h;
  }

  private void loadMenuTables() {
    this.menuTable = instance.loadIntTable(11);
    this.menuScripts = instance.loadIntTable(12);
  }

  /**
   * Rebuilds the sprite set from pack "/0" only, allocates the menu item arrays, and picks the
   * first screen from the outcome code in save byte 67. Screens are table ids with bit 31 set:
   * Integer.MIN_VALUE + 10 (-2147483638) is screen 10. savedCursor and the combo state are kept
   * across later calls, because initialized stays set.
   */
  private void initMenu() {
    this.dirtyFlags = 0;
    this.menuVisible = false;
    this.menuReady = false;
    this.comboStep = 0;
    instance.setSpriteCount(0);
    instance.freeImages();
    instance.hudIconRef = instance.registerPack("/0");
    instance.buildSprites();
    instance.loadImages();
    this.itemX = new short[50];
    this.itemY = new short[50];
    this.itemFlags = new short[50];
    this.itemIds = new short[50];
    this.itemLabels = new String[50];
    this.lineCount = 0;
    this.menuItemCount = 0;
    this.navStack = new int[19];
    if (!this.initialized) {
      this.savedCursor = new int[13];
      this.skipKeyWait = true;
      this.comboDone = false;
    }
    this.menuBackground = loadImage("/6");
    this.menuBackgroundLoaded = true;
    this.initialized = true;
    instance.setSpriteCount(0);
    System.gc();
    int flag = 0;
    // screen ids carry the high bit
    int action = Integer.MIN_VALUE;
    this.stackTop = 0;
    // Byte 64 = 0 is the mode in which finishRace builds standings. Raising byte 3 to byte 2
    // unlocks each track the series has reached.
    if (instance.saveData[64] == 0) {
      this.newRecord = false;
      if (instance.saveData[3] < instance.saveData[2]) {
        instance.saveData[3] = instance.saveData[2];
        flag = 1;
      }
      if (instance.saveData[67] == 4) {
        pushStack(Integer.MIN_VALUE);
        instance.saveData[2] = 0;
        // Bytes 6–7 and 62–63 are the upper halves of two little-endian 32-bit times, the player's
        // standings total and the stored total record, so the comparison is in whole tenths.
        if (((instance.saveData[6] & 255) | ((instance.saveData[7] & 255) << 8)) < ((instance.saveData[62] & 255) | ((instance.saveData[63] & 255) << 8))) {
          instance.saveData[62] = instance.saveData[6];
          instance.saveData[63] = instance.saveData[7];
          this.newRecord = true;
          action = -2147483638;
          flag = 1;
        } else {
          action = -2147483639;
        }
      }
      // Outcome 2 continues the series at the next track: byte 65 takes the track stored in byte
      // 2.
      if (instance.saveData[67] == 2) {
        instance.saveData[65] = instance.saveData[2];
        instance.saveData[67] = 15;
        action = -2147483647;
      }
      if (instance.saveData[67] == 3 || instance.saveData[67] == 5) {
        pushStack(Integer.MIN_VALUE);
        action = -2147483637;
      }
    }
    if (instance.saveData[67] == 1 || instance.saveData[67] == 5) {
      this.skipKeyWait = true;
    }
    if (action == Integer.MIN_VALUE) {
      switchScreen(Integer.MIN_VALUE, 0);
    } else {
      switchScreen(action, -1);
    }
    if (flag != 0) {
      // The record is written only when an unlock or a new total record changed the stored bytes.
      writeRecord("S", instance.saveData, 64);
    }
    instance.setBounds(0, 0, 132, 176);
    System.gc();
  }

  /**
   * Drops the menu's arrays and sprites before a race is loaded. When exiting it returns right
   * after stopping the sound, leaving everything in place.
   */
  private void leaveMenu() {
    this.menuVisible = false;
    this.menuBackground = null;
    stopCurrentFromStatic();
    if (instance.exiting) {
      return;
    }
    clearMenuItems();
    this.itemIds = null;
    this.itemFlags = null;
    this.itemY = null;
    this.itemX = null;
    this.itemLabels = null;
    this.navStack = null;
    instance.setSpriteCount(0);
    instance.freeImages();
    System.gc();
  }

  /**
   * Processes menu input and updates state.
   * Returns code ( 1 = exit, 3 = start game ).
   */
  private byte updateMenu() {
    if (!instance.timerDone) {
      return 0;
    }
    this.menuVisible = true;
    if (!this.menuReady) {
      // The first frame waits for bit 16 or the bits from key codes -4 and -1, unless skipKeyWait
      // is set. The opening key is then discarded.
      if (!this.skipKeyWait && (instance.keysPressed & 50331664) == 0) {
        return 0;
      }
      this.menuReady = true;
      this.skipKeyWait = false;
      instance.keysDown = 0;
      instance.keysPressed = 0;
      if (this.menuState != 2 && this.menuState != 10 && this.menuState != 11 && this.menuState != 13) {
        instance.queueSound(1);
      }
      return 0;
    }
    // Any pressed key that does not match the next entry of comboKeys restarts the sequence.
    // Completing it sets comboDone, which unlocks every track and lets bit 1 end a race early.
    if (instance.keysPressed != 0 && this.comboStep < this.comboKeys.length && !this.comboDone) {
      if ((instance.keysPressed & this.comboKeys[this.comboStep]) != 0) {
        // comboStep only counts while comboDone is false. Finishing the sequence also forces a
        // full redraw.
        this.comboStep++;
        if (this.comboStep > this.comboKeys.length - 1) {
          this.comboDone = true;
          this.dirtyFlags |= 65535;
        }
      } else {
        this.comboStep = 0;
      }
    }
    // 16777232 is fire (16) or key -4 (bit 24).
    if (this.menuState == 6 && (instance.keysPressed & 16777232) != 0) {
      switchScreen(0, 2);
      return 0;
    }
    // 50331679 is any of bits 1–16 or keys -4 and -1.
    if (this.menuState == 5 && (instance.keysPressed & 50331679) != 0) {
      switchScreen(0, 2);
      return 0;
    }
    if (this.menuState == 1 || this.menuState == 3) {
      // Bits 10 (down or right) scroll forward and 5 (up or left) back. scrollOffset stays between
      // 0 and -(lineCount - 6), so six lines can be seen.
      if ((instance.keysPressed & 10) != 0 && this.scrollOffset > -(this.lineCount - 6)) {
        this.scrollOffset--;
        this.dirtyFlags |= 65535;
      }
      if ((instance.keysPressed & 5) != 0 && this.scrollOffset < 0) {
        this.scrollOffset++;
        this.dirtyFlags |= 65535;
      }
      if ((instance.keysPressed & 16777232) != 0) {
        switchScreen(0, 2);
        return 0;
      }
    }
    if (this.menuState == 0) {
      // The cursor wraps at both ends. The old row loses its highlight before the new row gets it.
      if ((instance.keysPressed & 10) != 0) {
        setItemFlag((byte) 0, this.cursorRow);
        this.cursorRow++;
        if (this.cursorRow >= this.menuItemCount) {
          this.cursorRow = 0;
        }
        setItemFlag((byte) 1, this.cursorRow);
      }
      if ((instance.keysPressed & 5) != 0) {
        setItemFlag((byte) 0, this.cursorRow);
        this.cursorRow--;
        if (this.cursorRow < 0) {
          this.cursorRow = this.menuItemCount - 1;
        }
        setItemFlag((byte) 1, this.cursorRow);
      }
      // Choosing an item runs its script. Byte 68 is cleared first, so only a script in this run
      // can set it.
      if ((instance.keysPressed & 16777232) != 0) {
        instance.saveData[68] = 0;
        byte result = runScript(this.itemIds[this.cursorRow], this.menuScripts);
        // Default times are restored only when byte 68 became 1 and navStack at stackTop holds
        // screen 2 (Integer.MIN_VALUE + 2).
        if (instance.saveData[68] == 1 && this.navStack[this.stackTop] == -2147483646) {
          instance.writeDefaultTimes();
          writeRecord("S", instance.saveData, 64);
        }
        // Result 1 means the script chose scriptTarget. switchScreen pushes the current screen,
        // then stackDelta drops that many more entries, never below 0.
        if (result == 1) {
          switchScreen(this.scriptTarget, 1);
          if (this.stackDelta != 0) {
            this.stackTop -= this.stackDelta;
            if (this.stackTop < 0)
              this.stackTop = 0;
            this.stackDelta = 0;
          }
          return 0;
        }
      }
    }
    if (this.menuState == 4) {
      // Right and left cycle the track choice in byte 66 through 0–5.
      if ((instance.keysPressed & 8) != 0) {
        instance.saveData[66]++;
        if (instance.saveData[66] >= 6) {
          instance.saveData[66] = 0;
        }
        setItemFlag((byte) 1, this.cursorRow);
      }
      if ((instance.keysPressed & 4) != 0) {
        instance.saveData[66]--;
        if (instance.saveData[66] < 0) {
          instance.saveData[66] = 5;
        }
        setItemFlag((byte) 1, this.cursorRow);
      }
      // Confirming works only for a track below the unlock level in byte 3, or for any track once
      // comboDone is set.
      if ((instance.keysPressed & 16777232) != 0 && (instance.saveData[66] < instance.saveData[3] || this.comboDone)) {
        instance.saveData[65] = instance.saveData[66];
        switchScreen(-2147483647, 0);
        return 0;
      }
    }
    // State 2 starts a race. In mode 0 at series start (byte 2 = 0), the standings bytes 4–35 are
    // cleared. The 3-second timer is what the countdown waits on in updateRace.
    if (this.menuState == 2) {
      if (instance.saveData[64] == 0 && instance.saveData[2] == 0) {
        for (int i = 0; i < 32; i++) {
          instance.saveData[4 + i] = 0;
        }
      }
      instance.setTimer(3000);
      return 3;
    }
    // Key -1 (bit 25) goes back, except in states 2, 10 and 12. At the root screen it returns 1
    // and run() leaves the game.
    if (this.menuState != 2 && this.menuState != 10 && this.menuState != 12 && (instance.keysPressed & 33554432) != 0) {
      if (this.stackTop == 0) {
        return 1;
      }
      switchScreen(0, 2);
    }
    return 0;
  }

  private void pushStack(int value) {
    this.navStack[this.stackTop++] = value;
  }

  /**
   * Mode 0 clears the stack, 1 pushes the current screen and saves its cursor, 2 pops a screen and
   * ignores target. The target is searched linearly in menuTable. Info bits 0–3 give menuState,
   * bits 4–7 the starting row (15 saved row, 14 the save byte named by bits 8–11, anything else
   * that row). Item words follow up to -1.
   */
  private void switchScreen(int target, int mode) {
    clearMenuItems();
    this.lineCount = 0;
    switch (mode) {
    case 0:
      this.stackTop = 0;
      break;
    case 1:
      this.savedCursor[this.screenIndex] = this.cursorRow;
      this.navStack[this.stackTop++] = (this.screenIndex | 0x80000000);
      break;
    case 2:
      this.savedCursor[this.screenIndex] = this.cursorRow;
      target = this.navStack[--this.stackTop];
      break;
    default:
      break;
    }
    int idx = 0;
    while (idx < this.menuTable.length && this.menuTable[idx++] != target)
      ;
    int info = this.menuTable[idx++];
    this.menuState = info & 15;
    this.screenId = target;
    // State 7 stops before reading items, so none are laid out for it.
    if (this.menuState == 7) {
      return;
    }
    int item;
    while ((item = this.menuTable[idx++]) != -1) {
      this.itemIds[this.menuItemCount] = (short) (item & 65535);
      layoutMenuItem(this.menuItemCount, item);
      this.menuItemCount++;
    }
    this.screenIndex = target & Integer.MAX_VALUE;
    setItemFlag((byte) 0, -1);
    if (this.menuState == 0 || this.menuState == 5) {
      // Centres rows 15 pixels apart in a 107-pixel area. Example: 3 items give (107 - 45) / 2 +
      // 48 = 79.
      this.scrollOffset = (107 - (15 * this.menuItemCount)) / 2 + 51 - 3;
      for (int i = 0; i < this.menuItemCount; i++) {
        this.itemY[i] = (short) (15 * i);
      }
      if (this.menuState == 0) {
        int sel;
        if ((sel = (info & 240) >> 4) == 15) {
          this.cursorRow = this.savedCursor[this.screenIndex];
        } else if (sel == 14) {
          this.cursorRow = instance.saveData[(info & 3840) >> 8];
        } else {
          this.cursorRow = (info & 240) >> 4;
        }
        setItemFlag((byte) 1, this.cursorRow);
      }
    }
    if (this.menuState == 2) {
      this.scrollOffset = (107 - (15 * this.menuItemCount)) / 2 + 51 - 3;
      for (int i = 0; i < this.menuItemCount - 1; i++) {
        this.itemY[i] = (short) (15 * i);
      }
      // The last item of state 2 is pinned at screen y 160 (itemY + scrollOffset = 160) and
      // right-aligned.
      this.itemY[this.menuItemCount - 1] = (short) (160 - this.scrollOffset);
      this.itemX[this.menuItemCount - 1] = (short) (132 - instance.textWidth(this.itemLabels[this.menuItemCount - 1], 0, 0, 7));
    }
    // Only one background is held at a time: "/3" for state 6 and "/6" otherwise, freed and
    // collected before the other is loaded.
    if (this.menuState == 6) {
      if (this.menuBackgroundLoaded) {
        this.menuBackground = null;
        System.gc();
        this.menuBackground = loadImage("/3");
        this.menuBackgroundLoaded = false;
      }
    } else if (!this.menuBackgroundLoaded) {
      this.menuBackground = null;
      System.gc();
      this.menuBackground = loadImage("/6");
      this.menuBackgroundLoaded = true;
    }
    if (this.menuState == 1 || this.menuState == 3) {
      this.scrollOffset = 0;
    }
    this.dirtyFlags |= 65535;
  }

  /**
   * Clears the flags and labels of every current item and leaves menuItemCount at 0.
   */
  private void clearMenuItems() {
    while (this.menuItemCount > 0) {
      this.menuItemCount--;
      this.itemFlags[this.menuItemCount] = 0;
      this.itemLabels[this.menuItemCount] = null;
    }
  }

  /**
   * Bits 16–22 of the item word give the string, bits 23–28 a variant byte, and the top 3 bits the
   * label kind. Kind 100 offsets the string by save byte 64 + variant. Kind 001 appends that byte
   * + 1. Kind 010 appends string 37 + byte[variant]. Other kinds use the plain string. Labels are
   * centred: (132 - width) >> 1.
   */
  private void layoutMenuItem(int index, int item) {
    int textIndex = (item & 8323072) >> 16;
    int variant = (item & 528482304) >> 23;
    if (this.menuState != 1 && this.menuState != 6) {
      switch (item & -536870912) {
      case -2147483648:
        this.itemLabels[index] = instance.getString(textIndex + instance.saveData[variant + 64]);
        break;
      case 536870912:
        this.itemLabels[index] = new StringBuffer().append(instance.getString(textIndex)).append(" ").append(Integer.toString(instance.saveData[variant + 64] + 1)).toString();
        break;
      case 1073741824:
        this.itemLabels[index] = new StringBuffer().append(instance.getString(textIndex)).append(" ").append(instance.getString(37 + instance.saveData[variant])).toString();
        break;
      default:
        this.itemLabels[index] = instance.getString(textIndex);
        break;
      }
      if (this.menuState == 3) {
        this.itemY[index] = (short) (index * 16 + 72);
        this.lineCount++;
      }
      this.itemX[index] = (short) (132 - instance.textWidth(this.itemLabels[index], 0, 0, 7) >> 1);
      return;
    }
    // word-wrap the text into several lines
    int wrapLine = this.menuItemCount;
    String source = instance.getString(textIndex);
    int wordBreak = 0;
    int lineBreak = 0;
    int overflow = 0;
    int done = 0;
    String word = "";
    String line = "";
    short lineY = (short) (wrapLine * 16 + 72);
    int charIdx = 0;
    while (done == 0) {
      char ch;
      switch (ch = source.charAt(charIdx)) {
      case '\t':
        wordBreak = 1;
        break;
      case '\n':
        lineBreak = 1;
        wordBreak = 1;
        break;
      case ' ':
        wordBreak = 1;
        break;
      case '\u00b7':
        word = new StringBuffer().append(word).append('#').toString();
        break;
      default:
        word = new StringBuffer().append(word).append(ch).toString();
        break;
      }
      if (charIdx == source.length() - 1) {
        lineBreak = 1;
        wordBreak = 1;
        done = 1;
      }
      while (wordBreak != 0 || lineBreak != 0 || overflow != 0) {
        if (wordBreak != 0) {
          String previousLine = line;
          if (line.length() == 0) {
            line = word;
          } else {
            line = new StringBuffer().append(line).append(" ").append(word).toString();
          }
          if (instance.textWidth(line, -1, 0, 7) < 130) {
            word = "";
            wordBreak = 0;
            if (done != 0) {
              lineBreak = 1;
            }
          } else {
            line = previousLine;
            overflow = 1;
          }
        }
        if (lineBreak == 0 && overflow == 0) {
          continue;
        }
        this.itemLabels[wrapLine] = line;
        this.itemX[wrapLine] = 0;
        this.itemY[wrapLine] = lineY;
        lineY += 16;
        wrapLine++;
        line = "";
        this.lineCount++;
        if (overflow != 0) {
          overflow = 0;
          continue;
        }
        lineBreak = 0;
      }
      charIdx++;
    }
    // One less than the lines written, because switchScreen adds one after this call.
    this.menuItemCount = wrapLine - 1;
  }

  /**
   * Finds the entry starting with id and executes words until -1, returning 6 if id is missing.
   * The top nibble is the opcode: 1 pushes an if on save byte equality (10 levels), 2 inverts, 3
   * ends. 8 sets a byte and saves, 5 copies a byte, 7 picks a screen (result 1), 9 sets result 5,
   * 10 relabels the cursor item, 11 sets stackDelta, 12 queues sound 1, 13 stops sound, 14
   * vibrates, 15 goes back, 4 returns.
   */
  private byte runScript(int id, int[] script) {
    int depth = 0;
    boolean[] conditions = new boolean[10];
    for (int i = 0; i < 10; i++) {
      conditions[i] = true;
    }
    boolean active = true;
    int result = 0;
    for (int pos = 0; pos < script.length; pos++) {
      if (script[pos] == id) {
        for (; script[pos] != -1; pos++) {
          int operand = script[pos] & 0xfffffff;
          int slot = (script[pos] & 0xff00) >> 8;
          byte value = (byte) (script[pos] & 0xff);
          int opcode;
          switch (opcode = script[pos] & 0xf0000000) {
          case 268435456:
            conditions[depth++] = active;
            if (active) {
              active = instance.saveData[slot] == value;
            }
            break;
          case 536870912:
            // An else only flips when the enclosing level was active, so nested blocks inside a
            // false branch stay off.
            if (conditions[depth - 1]) {
              active = !active;
            }
            break;
          case 805306368:
            depth--;
            active = conditions[depth];
            break;
          default:
            break;
          }
          if (active) {
            switch (opcode) {
            case -2147483648:
              instance.saveData[slot] = value;
              writeRecord("S", instance.saveData, 64);
              break;
            case -1879048192:
              result = 5;
              break;
            case -1610612736:
              layoutMenuItem(this.cursorRow, operand << 16);
              this.dirtyFlags |= 65535;
              break;
            case -1342177280:
              this.stackDelta = operand;
              break;
            case -1073741824:
              instance.queueSound(1);
              break;
            case -805306368:
              stopCurrentFromStatic();
              break;
            case -536870912:
              instance.vibrate(333);
              break;
            case -268435456:
              switchScreen(0, 2);
              break;
            case 1073741824:
              return (byte) result;
            case 1342177280:
              instance.saveData[slot] = instance.saveData[value];
              break;
            case 1879048192: {
              int target = slot | 0x80000000;
              result = 1;
              this.scriptTarget = target;
              break;
            }
            default:
              break;
            }
          }
        }
        return (byte) result;
      }
    }
    return 6;
  }

  /**
   * Index -1 applies the state to every current item.
   */
  private void setItemFlag(byte value, int index) {
    if (index == -1) {
      int count = this.menuItemCount;
      while (count > 0) {
        count--;
        setItemState(count, value);
      }
      return;
    }
    setItemState(index, value);
  }

  /**
   * State 0 clears and state 1 sets the highlight bit 7; other values change nothing. Either
   * change schedules a full redraw.
   */
  private void setItemState(int index, int state) {
    if (state == 0) {
      this.itemFlags[index] &= -129;
      this.dirtyFlags |= 65535;
    } else if (state == 1) {
      this.itemFlags[index] |= 128;
      this.dirtyFlags |= 65535;
    }
  }

  /**
   * List states draw only lines whose scrolled y falls in 71–166. State 3 adds a rank number to
   * the first six labels and the matching track time. Item states draw a highlight bar behind
   * flagged items. State 4 draws the track number box, with the track's time or string 49 while it
   * is locked.
   */
  private void paintMenuItems(Graphics graphics) {
    graphics.setColor(16777215);
    for (int i = 0; i < this.menuItemCount; i++) {
      if ((this.menuState == 1 || this.menuState == 3) && this.itemY[i] + this.scrollOffset * 16 < 167 && this.itemY[i] + this.scrollOffset * 16 >= 71) {
        String label = this.itemLabels[i];
        short labelX = this.itemX[i];
        if (this.menuState == 3) {
          if (i < 6) {
            label = new StringBuffer().append(label).append(Integer.toString(i + 1)).toString();
          } else {
            label = instance.getString(26);
          }
          labelX = 6;
          // Save bytes 36 + 4i + 2 and + 3 are the high half of track i's stored time, which is
          // whole tenths.
          drawTime(graphics, (instance.saveData[36 + (i * 4) + 2] & 255) | ((instance.saveData[36 + (i * 4) + 3] & 255) << 8), 70, this.itemY[i] + this.scrollOffset * 16 - 16);
        }
        instance.drawText(graphics, label, labelX, this.itemY[i] + this.scrollOffset * 16 - 16, -1, 0, 7, null);
      }
      if (this.menuState == 0 || this.menuState == 2 || this.menuState == 5) {
        if (this.newRecord && this.menuState == 5 && i == this.menuItemCount - 1) {
          drawTime(graphics, instance.saveData[62] & 255 | (instance.saveData[63] & 255) << 8, 36, this.itemY[i] + this.scrollOffset - 15 + 16);
        } else {
          String label = this.itemLabels[i];
          short labelX = this.itemX[i];
          if ((this.itemFlags[i] & 128) != 0) {
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(8416000);
            // The darker bar is one pixel larger on the right and bottom, so it shows as an edge
            // round the lighter bar drawn over it.
            fillBevelBar(graphics, 2, this.scrollOffset + this.itemY[i] - 1, 128, 18, 2);
            graphics.setColor(10103829);
            fillBevelBar(graphics, 2, this.scrollOffset + this.itemY[i] - 1, 127, 17, 2);
          }
          instance.drawText(graphics, label, labelX, this.itemY[i] + this.scrollOffset, 0, 0, 7, null);
        }
      }
    }
    if (this.menuState == 4) {
      String dayText = Integer.toString(instance.saveData[66] + 1);
      graphics.setColor(10103829);
      if (instance.saveData[66] >= instance.saveData[3] && !this.comboDone) {
        drawCentered(graphics, instance.getString(49), 126);
      } else {
        drawTime(graphics, instance.saveData[36 + (instance.saveData[66] * 4) + 2] & 255 | ((instance.saveData[36 + (instance.saveData[66] * 4) + 3] & 255) << 8), 36, 126);
      }
      graphics.setClip(0, 0, 132, 176);
      graphics.fillRect(55, 94, 22, 22);
      instance.drawText(graphics, dayText, 58, 97, 32776, 0, 7, null);
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(8416000);
      graphics.drawRect(55, 94, 21, 21);
    }
  }

  private static void drawCentered(Graphics graphics, String s, int y) {
    instance.drawText(graphics, s, (132 - instance.textWidth(s, 0, 0, 7)) >> 1, y, 0, 0, 7, null);
  }

  /**
   * time is whole tenths: 1946 gives minutes 3, seconds 14 and tenths 6, drawn as "03", "14" and
   * "6" with a fixed 8-pixel advance. The apostrophe and comma separators are drawn in two further
   * calls.
   */
  private static void drawTime(Graphics graphics, int time, int x, int y) {
    int minutes = time / 600;
    int seconds = (time / 10) % 60;
    int tenths = time % 10;
    String minStr = new StringBuffer().append((minutes < 10 ? "0" : "")).append(Integer.toString(minutes)).toString();
    String secStr = new StringBuffer().append((seconds < 10 ? "0" : "")).append(Integer.toString(seconds)).toString();
    String tenStr = Integer.toString(tenths);
    instance.drawText(graphics, new StringBuffer().append(minStr).append("  ").append(secStr).append("  ").append(tenStr).toString(), x, y, 32776, 0, 7, null);
    instance.drawText(graphics, "'", x + 16 + 6, y, 32776, 0, 7, null);
    instance.drawText(graphics, ",", x + 32 + 12, y, 32776, 0, 7, null);
  }

  /**
   * Redraws only the parts whose dirty bits are set and clears each bit after drawing.
   * forceRepaint (after showNotify) sets every bit.
   */
  private void paintMenuScreen(Graphics graphics) {
    if (!this.menuVisible) {
      return;
    }
    if (this.menuReady) {
      if (instance.forceRepaint) {
        this.dirtyFlags = 65535;
      }
      // atRoot is 1 when the stack is empty, in states 11–13, or on screen 16 (Integer.MIN_VALUE +
      // 16). The left soft-key icon is then frame 4 instead of 3.
      int atRoot = this.stackTop != 0 && this.menuState != 12 && this.menuState != 11 && this.menuState != 13
          && this.screenId != -2147483632 ? 0 : 1;
      graphics.setClip(0, 0, 132, 176);
      if ((this.dirtyFlags & 1) == 1) {
        this.dirtyFlags &= -2;
        graphics.drawImage(this.menuBackground, 0, 0, 0);
      }

      if ((this.dirtyFlags & 4) == 4) {
        this.dirtyFlags &= -5;
        paintMenuItems(graphics);
      }

      if ((this.dirtyFlags & 2) == 2) {
        this.dirtyFlags &= -3;
        if (this.menuState == 1 || this.menuState == 3) {
          // Arrows appear only when there is more to scroll in that direction.
          if (this.scrollOffset < 0) {
            instance.drawFrame(graphics, 52, 163, ((instance.hudIconRef & -65536) >> 16) + 1, 0);
          }
          if (this.scrollOffset > -(this.lineCount - 6)) {
            instance.drawFrame(graphics, 67, 163, ((instance.hudIconRef & -65536) >> 16) + 0, 0);
          }
        }
        if (this.menuState == 4) {
          drawCentered(graphics, this.itemLabels[0], 47);
          drawCentered(graphics, this.itemLabels[1], 65);
          instance.drawFrame(graphics, 34, 99, ((instance.hudIconRef & -65536) >> 16) + 5, 0);
          instance.drawFrame(graphics, 85, 99, ((instance.hudIconRef & -65536) >> 16) + 6, 0);
        }
        if (this.menuState != 2 && this.menuState != 10 && this.menuState != 6) {
          instance.drawFrame(graphics, 107, 160, ((instance.hudIconRef & -65536) >> 16) + 2, 0);
          int iconOff = 3;
          if (atRoot != 0)
            iconOff = 4;
          instance.drawFrame(graphics, 0, 160, ((instance.hudIconRef & -65536) >> 16) + iconOff, 0);
        }
      }

    }
    // Until the first key is accepted, both soft-key corners show icon 2.
    if (!this.menuReady && this.menuVisible && !this.skipKeyWait) {
      instance.drawFrame(graphics, 107, 160, ((instance.hudIconRef & -65536) >> 16) + 2, 0);
      instance.drawFrame(graphics, 0, 160, ((instance.hudIconRef & -65536) >> 16) + 2, 0);
    }
  }

  /**
   * Draws steps rectangles, each 2 pixels lower and 2 wider than the last and one pixel further
   * down-left. Example: x 2, w 128, h 18, steps 2 fill (3, y, 126, 18) and then (2, y+1, 128, 16),
   * cutting the corners.
   */
  private static void fillBevelBar(Graphics graphics, int x, int y, int w, int h, int steps) {
    x--;
    w += 2;
    int left = x + steps;
    int right = (w - (steps << 1));

    for (int step = 0; step < steps; step++) {
      graphics.fillRect(left, y, right, h);
      h -= 2;
      right += 2;
      left--;
      y++;
    }
  }

  /**
   * Loads all race data and resets the car, clock, camera and ring buffers. It runs one update to
   * fill the ring before the countdown state starts.
   */
  private void initRace() {
    this.gameplayReady = false;
    this.countdownStarted = false;
    this.gameState = 1;
    this.selectedTrack = instance.saveData[65];
    this.resultsReady = false;
    this.listDrawn = false;
    loadSinTable();
    // Loaded before updateRace runs, because the height blend divides by it.
    this.reciprocalTable = loadIntTable(4);
    setSpriteCount(0);
    freeImages();
    this.racePacks = new int[2];
    this.stateTimer = 0;
    this.frameCounter = 0;
    this.damage = 0;
    this.slowdown = 0;
    this.timeReserve = 65536;
    this.repeatTimer = 0;
    // fontId and racePacks[0..1] are registerPack handles. "/0" plus the two track resources
    // use three of the four registration slots.
    this.fontId = registerPack("/0");
    // loadTrack registers the track packs after "/0", then builds the sprites and decodes their
    // images.
    loadTrack(this.selectedTrack);
    this.resultsBg = loadImage("/2");
    this.resultTable = new int[16];
    this.rankTimes = new int[8];
    for (int i = 0; i < 8; i++) {
      // Standings totals are little-endian in save bytes 4–35, one int per slot.
      this.rankTimes[i] = (this.saveData[4 + (i * 4) + 0] & 255) + ((this.saveData[4 + (i * 4) + 1] & 255) << 8) + ((this.saveData[4 + (i * 4) + 2] & 255) << 16) + ((this.saveData[4 + (i * 4) + 3] & 255) << 24);
    }

    this.trackBestTime = (this.saveData[36 + (this.selectedTrack * 4) + 0] & 255) + ((this.saveData[36 + (this.selectedTrack * 4) + 1] & 255) << 8) + ((this.saveData[36 + (this.selectedTrack * 4) + 2] & 255) << 16) + ((this.saveData[36 + (this.selectedTrack * 4) + 3] & 255) << 24);
    // Mode 1 shows the player's own best as the time to beat; otherwise the track's reference time
    // is shown.
    if (instance.saveData[64] == 1) {
      this.timeToBeatDigits = new int[5];
      // timeToBeatDigits[4] is minutes, [3] and [2] the two seconds digits, and [1] tenths.
      // Example: 127533056 is 1946 tenths, giving 3, 1, 4 and 6.
      this.timeToBeatDigits[4] = this.trackBestTime / 600 >> 16;
      int secs = ((this.trackBestTime / 10) >> 16) % 60;
      this.timeToBeatDigits[3] = secs / 10;
      this.timeToBeatDigits[2] = secs % 10;
      this.timeToBeatDigits[1] = (this.trackBestTime >> 16) % 10;
    } else {
      this.timeToBeatDigits = new int[5];
      this.timeToBeatDigits[4] = this.bestTimes[this.selectedTrack] / 600 >> 16;
      int secs = ((this.bestTimes[this.selectedTrack] / 10) >> 16) % 60;
      this.timeToBeatDigits[3] = secs / 10;
      this.timeToBeatDigits[2] = secs % 10;
      this.timeToBeatDigits[1] = (this.bestTimes[this.selectedTrack] >> 16) % 10;
    }
    this.dashboard = loadImage("/8");
    this.windscreenTop = loadImage("/9");
    this.dashboardHeight = this.dashboard.getHeight();
    // The dashboard and windscreen images can be wider than 132 pixels. The width is rounded down
    // to even so half the excess stays a whole pixel.
    this.dashboardWidth = this.dashboard.getWidth() & -2;
    this.shakeLevel = 0;
    this.shakeTarget = 0;
    this.pendingShake = 0;
    this.tiltRate = 0;
    this.speed = 0;
    this.revsSmoothed = 0;
    this.revs = 0;
    this.gearLevel = 0;
    this.brakeTimer = 0;
    this.recoverTimer = 0;
    this.steerAngle = 0;
    this.steerVisual = 0;
    this.slideSpeed = 0;
    this.drifting = false;
    this.driftCounter = 0;
    this.lastJumpSign = -1;
    this.lastCurveSign = -1;
    this.lastSplitSign = -1;
    this.effectId = -1;
    this.overlayId = -1;
    this.effectTimer = 0;
    this.overlayTimer = 0;
    this.effectSide = 0;
    this.warningId = -1;
    this.lastProgress = -1;
    // progressScale turns segmentColumn - 3 into a 16.16 fraction of the main line for the 65-pixel
    // progress bar. segmentData[0] must hold more than 3 words.
    this.segmentCount = this.segmentData[0].length - 3;
    this.progressScale = 65536 / this.segmentCount;
    this.timeDigits = new int[5];
    this.hudCache = new int[16];
    this.hudDirty = true;
    for (int i = 0; i < this.hudCache.length; i++) {
      this.hudCache[i] = -1;
    }
    // Ring buffers of 123 rows. rowObjects holds 4 ints per row (left cell, left offset, right
    // cell, right offset), hence 492.
    this.trackSegments = new int[124][3];
    this.trackRows = new int[124][3];
    this.stripCentres = new int[35][2];
    this.stripCentresAlt = new int[35][2];
    // Bottom of the road view, tucked 9 pixels under the dashboard's top edge. Example: a 50-pixel
    // dashboard gives 135.
    this.trackBottomY = 176 - this.dashboardHeight + 4 + 5;
    // 496 is about 65536 / 132, so the horizon x in paintRace ends up close to its base value
    // modulo 132.
    this.horizonScale = 496;
    this.lineOffsets = loadIntTable(2);
    this.stepTable = loadIntTable(3);
    this.segmentColumn = 0;
    this.segmentState = 0;
    this.segmentPending = false;
    this.rowsPending = false;
    this.heightsPending = false;
    this.airborne = false;
    this.lastTriggerId = -1;
    this.landingFrames = 0;
    this.jumpVelocity = 0;
    this.jumpFrames = 0;
    this.segmentCurve = 0;
    this.segmentRemaining = 0;
    this.lastGap = -1;
    this.segmentKind = 0;
    this.roadHeading = 0;
    this.splitOffset = 0;
    this.splitHeading = 0;
    this.blendPos = 0;
    this.fromHeight = 0;
    this.toHeight = 0;
    this.blendStep = 0;
    this.jumpMarker = 0;
    this.prevHeight = 0L;
    this.targetPitch = 0;
    this.pitch = 0;
    this.firstSegment = true;
    this.branchLocked = false;
    this.turnDirection = 0;
    this.segmentRow = 0;
    this.horizonY = 0;
    this.lateralPos = 0;
    this.carHeight = 0;
    this.distanceTravelled = 0;
    this.prevLateral = 0;
    this.prevDistance = 0;
    this.trackCursor = 0;
    this.cameraX = 0;
    this.targetLateral = 0;
    this.roadAngle = 0;
    this.bgScrollPhase = 0;
    this.yawAccum = 0;
    this.shakeScale = 256;
    this.lineSpacing = new int[7];
    // Road image offsets 0, 27, …, 162. bgScrollPhase >> 8 runs 0–6 and wraps at 1792, cycling the
    // road stripes through 7 positions.
    for (int i = 0; i < 7; i++) {
      this.lineSpacing[i] = i * 27;
    }
    // Each strip pair adds 394 to the 8.8 step accumulator, so the 17 pairs reach stepTable index
    // 26.
    this.perspectiveStep = 197;
    // A full ring is pending, so the first update writes every row.
    this.pendingRows = 123;
    this.writeCursor = this.trackCursor;
    this.objectsPending = false;
    this.rowObjects = new int[492];
    this.spriteIndexBytes = loadByteTable(1);
    this.leftPattern = this.sidePatterns[0];
    this.leftPatternPos = 0;
    this.leftPatternStep = 0;
    this.leftPatternLeft = this.leftPattern[2];
    this.rightPattern = this.sidePatterns[0];
    this.rightPatternPos = 0;
    this.rightPatternStep = 0;
    this.rightPatternLeft = this.rightPattern[2];
    // 65536 never matches a segment row count, so no one-off object is pending.
    this.leftObjectRow = 65536;
    this.rightObjectRow = 65536;
    this.pauseBoxOpen = false;
    this.exitRequested = false;
    // Runs one tick in state 1, with firstSegment set and 123 rows pending, to fill the whole ring
    // before state 0 is set.
    updateRace();
    this.gameState = 0;
    this.countdownIndex = -1;
    this.resumeText = getString(24);
    this.quitText = getString(25);
    this.promptText = getString(8);
    this.resumeWidth = textWidth(this.resumeText, -1, this.fontId, 7);
    this.quitWidth = textWidth(this.quitText, -1, this.fontId, 7);
    this.promptWidth = textWidth(this.promptText, -1, this.fontId, 7);
    setSpriteCount(0);
    System.gc();
  }

  /**
   * Frees race resources and starts a 2-second timer that the menu's first frame waits on.
   */
  private void endRace() {
    this.gameplayReady = false;
    setTimer(2000);
    stopCurrentFromStatic();
    clearSineTable();
    setSpriteCount(0);
    freeImages();
    this.racePacks = null;
    this.resultsBg = null;
    this.dashboard = null;
    this.windscreenTop = null;
    this.timeDigits = null;
    this.hudCache = null;
    this.rowObjects = null;
    this.spriteIndexBytes = null;
    this.roadImage = null;
    this.horizonImage = null;
    this.trackSegments = null;
    this.trackRows = null;
    this.lineOffsets = null;
    this.stepTable = null;
    this.lineSpacing = null;
    this.promptText = null;
    this.quitText = null;
    this.resumeText = null;
    System.gc();
  }

  /**
   * Updates racing logic each tick and returns state code.
   */
  private byte updateRace() {
    System.gc();
    this.totalMemory = Runtime.getRuntime().totalMemory();
    this.freeMemory = Runtime.getRuntime().freeMemory();
    // State 0 waits for the 3-second timer set when the race was chosen, then spends one tick
    // discarding held keys.
    if (this.gameState == 0) {
      if (!this.timerDone) {
        return 0;
      }
      if (!this.gameplayReady) {
        this.gameplayReady = true;
        this.keysDown = 0;
        this.keysPressed = 0;
        return 0;
      }
    }

    // Code 2 makes run() end the race and rebuild the menu.
    if (this.exitRequested) {
      return 2;
    }
    // The previous values let collisions put the car back and count the rows passed this tick.
    this.prevLateral = this.lateralPos;
    this.prevDistance = this.distanceTravelled;

    switch (this.gameState) {
    case 0:
    case 1:
    case 2:
    case 4:
      // With the combo done, the up key ends the race through state 4.
      if (this.comboDone && (this.keysPressed & 1) != 0)
        this.gameState = 4;

      if (!this.pauseBoxOpen) {
        // Keys -4 and -1 open the pause box and skip the rest of the tick.
        if ((this.keysPressed & 50331648) != 0) {
          pauseRace();
          break;
        }
        if (this.gameState != 0) {
          // timeReserve drains 40 per racing tick from 65536, lasting about 1638 ticks or 108 s.
          // At 0, state 2 starts a 4-second run-out.
          if (this.timeReserve <= 0 && !this.airborne && this.gameState == 1) {
            this.gameState = 2;
            setTimer(4000);
          }

          int steering = 0;
          int keys;
          // KEY_NUM1/7 and KEY_NUM3/9 together cancel out. Alone they mean brake (2), fire (16)
          // and left (4) or right (8).
          if (((keys = this.keysDown) & 96) == 96)
            keys &= -97;
          if ((keys & 32) != 0)
            keys |= 22;
          if ((keys & 64) != 0)
            keys |= 26;

          // In states 2 and 4, brake and fire are forced, so the car slows. State 4 also steers
          // back once the car is more than 24.5 pixels (6272) off the line.
          if (this.gameState == 2 || this.gameState == 4) {
            if (this.gameState != 2) {
              keys &= -13;
              if (this.lateralPos < -6272)
                keys |= 8;
              if (this.lateralPos > 6272)
                keys |= 4;
            }
            keys |= 18;
            // The slow-down ends at speed 10 or less, or when its 4-second timer runs out.
            if (this.speed <= 10 || this.timerDone) {
              if (this.gameState == 4) {
                this.gameState = 5;
                this.resultsReady = false;
                // raceTime is the shown clock converted to tenths, then to 16.16 to match stored
                // times.
                this.raceTime = this.timeDigits[4] * 600 + (this.timeDigits[3] * 10 + this.timeDigits[2]) * 10 + this.timeDigits[1];
                this.raceTime <<= 16;
                this.previousBest = this.trackBestTime;
                finishRace(this.raceTime);
              } else if (this.gameState == 2) {
                this.gameState = 3;
              }
            }
          }
          if (!this.airborne) {
            // With neither bit 16 nor bit 2 held, revs climbs by the gear's step each tick.
            // Past 12800 the gear goes up and revs restarts at 4224. In gear 0 it climbs
            // 1200 a tick, about 11 ticks to the first shift.
            if ((keys & 18) == 0 && (!this.drifting || this.gearLevel < 5)) {
              int[] gearSteps = {1200, 796, 529, 351, 234, 154};
              this.revs += gearSteps[this.gearLevel];
              if (this.revs > 12800) {
                if (this.gearLevel < 5) {
                  this.gearLevel++;
                  this.revs = 4224;
                } else {
                  this.revs = 12799;
                }
              }
              if (!this.drifting) {
                this.brakeTimer = 0;
              }
            } else if (this.brakeTimer < 5) {
              this.brakeTimer++;
              this.recoverTimer = 7;
            } else {
              // A drift without braking eases revs 200 a tick down to 6400; plain braking drops
              // them 1200 a tick.
              if (this.drifting && (keys & 18) == 0) {
                if (this.revs > 6400)
                  this.revs -= 200;
                if (this.revs < 6400)
                  this.revs = 6400;
              } else {
                this.revs -= 1200;
              }
              // Below 6400 the gear drops and revs refills to 12800, so each lower gear is
              // entered near its top.
              if (this.revs < 6400) {
                if (this.gearLevel > 0) {
                  this.gearLevel--;
                  this.revs = 12800;
                } else if (this.revs < 0) {
                  this.revs = 0;
                }
              }
            }
            if (this.recoverTimer > 0)
              this.recoverTimer--;
            // Above 9600, smoothed revs are scaled by 256 - roadAngle × 56 / 65536. roadAngle
            // 65536 keeps 200/256 each tick.
            if (this.revsSmoothed > 9600) {
              int damp = 256 - ((this.roadAngle * 56) >> 16);
              this.revsSmoothed = ((this.revsSmoothed * damp) >> 8);
              if (this.revsSmoothed > 12800)
                this.revsSmoothed = 12800;
            }
            // Smoothed revs move a quarter of the way (64/256) toward revs each tick.
            this.revsSmoothed += ((this.revs - this.revsSmoothed) * 64) >> 8;
            int targetBase, targetSpeed;
            // Target speed is 12800 per gear plus revsSmoothed, cut by up to 51/256 (about 20%)
            // at full slowdown. Top gear with revsSmoothed at 12800 reaches 76800, the clamp.
            if ((targetSpeed = ((targetBase = 12800 * this.gearLevel + ((this.revsSmoothed * 256) >> 8)) * (256 - ((this.slowdown * 51) >> 16))) >> 8) > this.speed) {
              // Speed closes 160/256 of the gap when rising and 224/256 when falling. Example:
              // gear 2, smoothed revs 6400 and no slowdown give a target of 32000.
              this.speed += ((targetSpeed - this.speed) * 160) >> 8;
              if (this.speed > 76800)
                this.speed = 76800;
            } else {
              this.speed -= ((this.speed - targetSpeed) * 224) >> 8;
              if (this.speed < 0)
                this.speed = 0;
            }
            // Road pitch drags speed: roadAngle 65536 keeps 224/256 of it.
            int rollDrag = 256 - ((this.roadAngle * 32) >> 16);
            this.speed = (this.speed * rollDrag) >> 8;
          }

          // Steering against the current lock adds 324 on top of 216, giving fast counter-steer.
          // Steering is clamped to ±1024 and, when released, recentres by 81 a tick.
          if ((keys & 4) != 0) {
            if (this.brakeTimer > 0 || this.recoverTimer > 0)
              steering = 1;
            if (this.steerAngle > 0)
              this.steerAngle -= 324;
            this.steerAngle -= 216;
            if (this.steerAngle < -1024)
              this.steerAngle = -1024;
          } else if ((keys & 8) != 0) {
            if (this.brakeTimer > 0 || this.recoverTimer > 0)
              steering = 1;
            if (this.steerAngle < 0)
              this.steerAngle += 324;
            this.steerAngle += 216;
            if (this.steerAngle > 1024)
              this.steerAngle = 1024;
          } else {
            if (this.steerAngle > 0) {
              this.steerAngle -= 81;
              if (this.steerAngle < 0)
                this.steerAngle = 0;
            }
            if (this.steerAngle < 0) {
              this.steerAngle += 81;
              if (this.steerAngle > 0)
                this.steerAngle = 0;
            }
          }

          // The sideways impulse is applied and decays whether or not the car is in the air.
          if (this.slideSpeed > 0) {
            this.lateralPos += this.slideSpeed;
            this.slideSpeed = (this.slideSpeed * 160) >> 8;
          }
          if (this.slideSpeed < 0) {
            this.lateralPos += this.slideSpeed;
            this.slideSpeed = -((-this.slideSpeed * 160) >> 8);
          }
          if (!this.airborne) {
            if (this.speed > 256) {
              // Each tick moves the car 573/256 of steerAngle sideways. Full lock of 1024 gives
              // 2292, about 9 pixels.
              if (this.drifting) {
                if (this.steerAngle < 0) {
                  this.lateralPos -= (-this.steerAngle * 573) >> 8;
                } else {
                  this.lateralPos += (this.steerAngle * 573) >> 8;
                }
              } else if (this.steerAngle < 0) {
                this.lateralPos -= (-this.steerAngle * 573) >> 8;
              } else {
                this.lateralPos += (this.steerAngle * 573) >> 8;
              }
            }
            // Height comes from the row the car reaches this tick.
            this.carHeight = this.trackSegments[(this.trackCursor + (this.distanceTravelled - this.prevDistance)) >> 8][0] << 8;
          }

          int prevTarget = this.targetLateral;
          // At a row flagged with bit 29, the branch is chosen once. With steering within ±256 the
          // car's side of the road picks it; otherwise the steering sign does. 1 and 2 name the
          // two branches.
          if (!this.branchLocked && this.turnDirection == 0 && (this.trackRows[this.trackCursor >> 8][2] & 536870912) != 0) {
            if ((this.lateralPos >= 12416 && this.lateralPos <= -12416) || (this.steerAngle <= 256 && this.steerAngle >= -256)) {
              if (this.lateralPos > 0)
                this.turnDirection = 1;
              else
                this.turnDirection = 2;
            } else if (this.steerAngle > 0) {
              this.turnDirection = 1;
            } else {
              this.turnDirection = 2;
            }
          }

          // The road heading here, scaled to 1/256 like cameraX.
          this.targetLateral = this.trackRows[this.trackCursor >> 8][1] << 8;
          // The first branch-row flag commits the branch. For branch 2, headings are mirrored
          // about splitHeading, so the previous target and the camera are reflected to stay
          // continuous.
          if (!this.branchLocked && (this.trackRows[this.trackCursor >> 8][2] & 1073741824) == 1073741824) {
            this.branchLocked = true;
            if (this.turnDirection == 2) {
              prevTarget = (this.splitHeading << 9) - prevTarget;
              this.cameraX = this.targetLateral + this.targetLateral - (this.splitHeading << 9) + this.cameraX;
            }
            this.turnDirection = 0;
          }
          if (this.branchLocked && (this.trackRows[this.trackCursor >> 8][2] & 1073741824) == 0)
            this.branchLocked = false;
          // Branch 2 follows the mirrored heading: (splitHeading × 2 - heading) << 8.
          if (this.turnDirection == 2)
            this.targetLateral = (this.splitHeading << 9) - this.targetLateral;
          // The change of target heading since the last tick. Its sign gives the curve direction,
          // and it is 0 on a straight.
          int lateralDelta = prevTarget - this.targetLateral;

          int curveStrength = this.trackRows[this.trackCursor >> 8][0];
          if (lateralDelta < 0)
            curveStrength = -curveStrength;
          if (lateralDelta == 0)
            curveStrength = 0;

          int surfaceType;
          if (!this.airborne && (surfaceType = this.trackRows[this.trackCursor >> 8][2] & -536870912) == 0) {
            // Curves push the car outward in proportion to curve strength and speed. The push is
            // raised by up to 56/256 with damage, then scaled by 170/256.
            this.lateralPos -= (((((curveStrength * 8) >> 4) * ((this.speed * 112) >> 8)) >> 8) * (256 + ((this.damage * 56) >> 16)) >> 8) * 170 >> 8;
          }

          int prevCamera = this.cameraX;
          int newTarget = this.targetLateral;
          // How far the camera target swings on curves. It grows by 16/256 of speed.
          int cameraSwing = 256 + ((this.speed * 16) >> 8);

          int segData;
          int segRow = (segData = this.trackSegments[this.trackCursor >> 8][2] & 16777215) >> 16;
          int segCol;
          if ((segCol = segData & 65535) < 3) {
            segCol = 3;
          }
          int segKind;
          // Curve segments (kinds 0 and 1) add the curve byte × 768 / 65536 of the swing. Kind 3
          // adds about 1.18 times it, cancels the drift trigger and ends any drift.
          if ((segKind = (this.segmentData[segRow][segCol - 3 + 0] & 15728640) >> 20 & ~8) == 0 || segKind == 1) {
            cameraSwing += cameraSwing * ((this.segmentData[segRow][segCol - 3 + 0] & 255) * 768) >> 16;
          }
          if (segKind == 3) {
            cameraSwing += (cameraSwing * 77568) >> 16;
            steering = 0;
            this.drifting = false;
          }

          // Drifting needs speed over 25344, a steering key pressed while brakeTimer or
          // recoverTimer runs, and steering beyond ±51 toward the curve. It starts on the second
          // such tick and ends after 8 ticks without them.
          if ((this.speed <= 25344 && !this.drifting) || steering == 0 || this.airborne || ((lateralDelta > -1 || this.steerAngle > -51) && (lateralDelta < 1 || this.steerAngle < 51))) {
            if (this.drifting) {
              if (this.driftCounter >= 7) {
                this.drifting = false;
                this.driftCounter = 0;
              } else {
                this.driftCounter++;
              }
            } else {
              this.driftCounter = 0;
            }
          } else if (!this.drifting) {
            if (this.driftCounter >= 1) {
              this.drifting = true;
              this.driftCounter = 0;
            } else {
              this.driftCounter++;
            }
          } else {
            this.driftCounter = 0;
          }
          // A drift pushes the camera target out of the curve by the swing plus four times the
          // absolute steering. Its shake and sideways slide act only on the ground.
          if (this.drifting) {
            int bump = cameraSwing + ((absInt(this.steerAngle) * 1024) >> 8);
            if (lateralDelta > 0)
              newTarget -= bump;
            if (lateralDelta < 0)
              newTarget += bump;
            if (!this.airborne) {
              requestShake((bump * 12) >> 8);
              this.lateralPos += ((((lateralDelta * 8) >> 8) * ((this.speed * 42) >> 8)) >> 8) * 170 >> 8;
            }
          } else if (segKind == 3) {
            if (this.turnDirection == 1)
              newTarget -= cameraSwing;
            if (this.turnDirection == 2)
              newTarget += cameraSwing;
          }
          // The camera eases 96/256 of the gap when the gap points against the curve, and 48/256
          // otherwise.
          int cameraDelta = newTarget - this.cameraX;

          if (this.speed > 256) {
            if (lateralDelta != 0 && (cameraDelta & 0x80000000) != (lateralDelta & 0x80000000)) {
              if (cameraDelta < 0) {
                this.cameraX -= (-cameraDelta * 96) >> 8;
              } else {
                this.cameraX += (cameraDelta * 96) >> 8;
              }
            } else if (cameraDelta < 0) {
              this.cameraX -= (-cameraDelta * 48) >> 8;
            } else {
              this.cameraX += (cameraDelta * 48) >> 8;
            }
          }
          // Accumulates camera motion in pixels; paintRace scrolls the horizon by it.
          this.yawAccum += (prevCamera - this.cameraX) >> 8;

          if (!this.airborne) {
            // After a branch has been chosen, the car is drawn toward the road line by 64/256 of
            // its offset each tick.
            if (this.speed > 256 && this.turnDirection != 0) {
              if (this.lateralPos < 0) {
                this.lateralPos += (-this.lateralPos * 64) >> 8;
              } else {
                this.lateralPos -= (this.lateralPos * 64) >> 8;
              }
            }
            this.roadAngle = this.trackSegments[this.trackCursor >> 8][1] << 8;
          }
          // The step is speed × 2048 >> 16 rounded down to whole rows, with at least one row.
          // Example: 76800 gives 2400, then 2304, which is 9 rows.
          if (this.speed > 256) {
            int step;
            if ((step = (this.speed * 2048 >> 16) & -256) < 256) {
              step = 256;
            }
            this.distanceTravelled += step;
            this.bgScrollPhase += (step * 104) >> 8;
            while (this.bgScrollPhase >= 1792) {
              this.bgScrollPhase -= 1792;
            }
          }

          // The jump velocity is 560 - 128 × frames: the car rises for five ticks (560, 432, 304,
          // 176, 48), then falls while the nose drops 1024 a tick. Landing below the road snaps
          // the car to it, shakes, starts 7 wobble frames, keeps 3/4 of revs, adds 3276 damage and
          // vibrates.
          if (this.airborne) {
            int lineIdx = this.trackCursor >> 8;
            this.jumpVelocity = 560 - 128 * this.jumpFrames;
            this.carHeight += this.jumpVelocity;
            this.jumpFrames++;
            this.roadAngle -= 1024;
            if (this.roadAngle < -65536)
              this.roadAngle = -65536;
            if ((this.carHeight >> 8) < this.trackSegments[lineIdx][0]) {
              this.carHeight = this.trackSegments[lineIdx][0] << 8;
              requestShake(1536);
              this.landingFrames = 7;
              this.airborne = false;
              this.revs = (this.revs * 192) >> 8;
              this.damage += 3276;
              if (this.damage > 65536)
                this.damage = 65536;
              vibrate(200);
            }
          } else if ((this.trackSegments[this.trackCursor >> 8][2] & 0x80000000) != 0) {
            int triggerId = this.trackSegments[this.trackCursor >> 8][2] & 0x7fffffff;
            if (this.lastTriggerId != triggerId) {
              this.lastTriggerId = triggerId;
              if (this.speed >= 46080) {
                this.airborne = true;
                this.jumpVelocity = 0;
                this.jumpFrames = 0;
              }
            }
          }
          // The landing wobble flips sign each frame, sized by the last jump velocity.
          if (this.landingFrames != 0) {
            int spin = absInt(this.jumpVelocity >> 8) * 128;
            this.landingFrames--;
            if ((this.frameCount & 1) == 0) {
              this.roadAngle += spin;
            } else {
              this.roadAngle -= spin;
            }
          }

          // The clock gains 43690 per tick, about 2/3 tenth in 16.16, matching the 66 ms frame. On
          // curve rows outside splits, the car's side against the curve direction changes this by
          // 6 per pixel of offset, up to 98 pixels.
          if (this.gameState == 1 || this.gameState == 2) {
            int speedNorm;
            if ((speedNorm = absInt(this.lateralPos) >> 8) > 98)
              speedNorm = 98;
            if (lateralDelta != 0 && (this.trackRows[this.trackCursor >> 8][2] & 0xc0000000) == 0) {
              if ((this.lateralPos & 0x80000000) == (lateralDelta & 0x80000000)) {
                this.timeDigits[0] += 43690 - speedNorm * 6;
              } else {
                this.timeDigits[0] += 43690 + speedNorm * 6;
              }
            } else {
              this.timeDigits[0] += 43690;
            }

            // 655360 is ten tenths, one second. The minutes digit stops at 9'59,9.
            if (this.timeDigits[0] >= 655360) {
              this.timeDigits[0] -= 655360;
              this.timeDigits[2]++;
              if (this.timeDigits[2] >= 10) {
                this.timeDigits[2] -= 10;
                this.timeDigits[3]++;
                if (this.timeDigits[3] >= 6) {
                  this.timeDigits[3] -= 6;
                  this.timeDigits[4]++;
                  if (this.timeDigits[4] >= 10) {
                    this.timeDigits[0] = 589824;
                    this.timeDigits[2] = 9;
                    this.timeDigits[3] = 5;
                    this.timeDigits[4] = 9;
                  }
                }
              }
            }
            this.timeDigits[1] = this.timeDigits[0] >> 16;
            this.timeReserve -= 40;
            if (this.timeReserve < 0)
              this.timeReserve = 0;
            // damage and slowdown both creep up by 10 each racing tick.
            this.damage += 10;
            if (this.damage > 65536)
              this.damage = 65536;
            this.slowdown += 10;
            if (this.slowdown > 65536)
              this.slowdown = 65536;
          }

          this.repeatTimer--;
          // Above 21626, about a third, damage requests a shake every 4 - (damage × 4 >>
          // 16) ticks, which is every tick at 65536.
          if (this.damage > 21626 && this.repeatTimer <= 0) {
            this.repeatTimer = 4 - ((this.damage * 4) >> 16);
            requestShake((this.damage * 1536) >> 16);
          }

          if (this.speed > 256 && this.gameState == 1 && !this.airborne) {
            // pendingShake holds the largest shake requested since it was last used. It feeds
            // shakeTarget only while racing on the road above minimum speed; otherwise shakeTarget
            // is capped at 1024.
            if (this.pendingShake > this.shakeTarget) {
              this.shakeTarget = this.pendingShake;
              this.pendingShake = 0;
            }
          } else if (this.shakeTarget > 1024) {
            this.shakeTarget = 1024;
          }
          // The shake level falls 96/256 and rises 192/256 of the gap, clamped to ±1024.
          if (this.shakeTarget < this.shakeLevel) {
            this.shakeLevel -= ((this.shakeLevel - this.shakeTarget) * 96) >> 8;
            if (this.shakeLevel < -1024)
              this.shakeLevel = -1024;
          }
          if (this.shakeTarget > this.shakeLevel) {
            this.shakeLevel += ((this.shakeTarget - this.shakeLevel) * 192) >> 8;
            if (this.shakeLevel > 1024)
              this.shakeLevel = 1024;
          }
          // shakeTarget loses 125/256 of itself each tick and snaps to 0 at 1, taking
          // shakeLevel with it.
          if (this.shakeTarget <= 1) {
            this.shakeTarget = 0;
            this.shakeLevel = 0;
          } else {
            this.shakeTarget -= (this.shakeTarget * 125) >> 8;
          }
          // Each tick the tilt keeps only 6/256 of itself, so it lasts a frame or two.
          if (this.tiltRate < 0) {
            if (this.tiltRate < -1024)
              this.tiltRate = -1024;
            this.tiltRate = -((-this.tiltRate * 6) >> 8);
          }
          if (this.tiltRate > 0) {
            if (this.tiltRate > 1024)
              this.tiltRate = 1024;
            this.tiltRate = (this.tiltRate * 6) >> 8;
          }

          // collisions with roadside objects passed this tick
          int hitCount;
          // Checks each row passed this tick plus the current one, and stops at the first hit. An
          // object hits when within 26 pixels of the car, or 39 when its bits 28–29 are set. Left
          // offsets are stored positive, so they are negated. A hit object gets bit 31 and is
          // never hit again.
          if ((this.gameState == 1 || this.gameState == 2) && (hitCount = (this.distanceTravelled - this.prevDistance) >> 8) != 0) {
            int rowIdx;
            if ((rowIdx = this.trackCursor >> 8) < 0)
              rowIdx += 123;
            int bestDist = Integer.MAX_VALUE;
            int hitDone = 0;
            while (hitDone == 0 && hitCount >= 0) {
              int hitInfo = this.rowObjects[(rowIdx << 2) + 0];
              int hitRange = 26;
              if ((hitInfo & 805306368) != 0)
                hitRange = 39;
              if ((hitInfo & 0x80000000) == 0 && absInt((bestDist = -this.rowObjects[(rowIdx << 2) + 1]) - (this.lateralPos >> 8)) < hitRange) {
                this.rowObjects[(rowIdx << 2) + 0] |= 0x80000000;
                hitDone = 1;
              }
              if (hitDone == 0) {
                hitInfo = this.rowObjects[(rowIdx << 2) + 2];
                int rightRange = 26;
                if ((hitInfo & 805306368) != 0) {
                  rightRange = 39;
                }
                if ((hitInfo & 0x80000000) == 0 && absInt((bestDist = this.rowObjects[(rowIdx << 2) + 3]) - (this.lateralPos >> 8)) < rightRange) {
                  this.rowObjects[(rowIdx << 2) + 2] |= 0x80000000;
                  hitDone = 1;
                }
              }
              if (hitDone != 0) {
                // Bits 28–30 give the object kind. 1 empties damage, 2 empties slowdown, and
                // 3 refills timeReserve by 49152 and lifts state 2 back to 1. Any other value is
                // an obstacle.
                if ((hitInfo & 1879048192) == 268435456) {
                  this.damage -= 65536;
                  if (this.damage < 0)
                    this.damage = 0;
                  this.warningId = 6;
                  this.warningTimer = 12;
                  queueSound(-1);
                } else if ((hitInfo & 1879048192) == 536870912) {
                  this.slowdown -= 65536;
                  if (this.slowdown < 0)
                    this.slowdown = 0;
                  this.warningId = 8;
                  this.warningTimer = 12;
                  queueSound(-1);
                } else if ((hitInfo & 1879048192) == 805306368) {
                  this.timeReserve += 49152;
                  if (this.timeReserve > 65536)
                    this.timeReserve = 65536;
                  this.warningId = 7;
                  this.warningTimer = 12;
                  queueSound(-1);
                  if (this.gameState == 2)
                    this.gameState = 1;
                } else {
                  // The mask keeps bits 20–23 shifted by 16, which is the nibble times 16. Nibble
                  // 2 gives 32, cutting revs by 8000 × 32 / 256 = 1000.
                  int penalty = (hitInfo & 15728640) >> 16;
                  int prevBoost = this.revs;
                  this.revs -= (8000 * penalty) >> 8;
                  if (this.revs < 6400 && prevBoost != this.revs) {
                    if (this.gearLevel > 0) {
                      this.gearLevel--;
                      this.revs = 12800;
                    } else if (this.revs < 0) {
                      this.revs = 0;
                    }
                  }
                  // Bits 12–15 add 1000 damage per point and bits 16–19 add 1000 slowdown per
                  // point, both capped at 65536.
                  int damagePoints = (hitInfo & 61440) >> 12;
                  this.damage += damagePoints * 1000;
                  if (this.damage > 65536) {
                    this.damage = 65536;
                  }
                  int slowdownPoints = (hitInfo & 983040) >> 16;
                  this.slowdown += slowdownPoints * 1000;
                  if (this.slowdown > 65536) {
                    this.slowdown = 65536;
                  }

                  if (damagePoints + slowdownPoints > 0) {
                    requestShake((penalty + damagePoints + slowdownPoints) * 60);
                    this.tiltRate = -((penalty + damagePoints + slowdownPoints) * 10);
                    // An object more than 48 pixels from the car's line bounces the car toward the
                    // centre at 7680, which is 30 pixels a tick. Nearer objects push the car away
                    // from their side at 40 per point of damage and slowdown.
                    if (absInt(bestDist) > 48) {
                      if (this.lateralPos > 0) {
                        this.slideSpeed = -7680;
                      } else {
                        this.slideSpeed = 7680;
                      }
                    } else if ((this.lateralPos >> 8) < bestDist) {
                      this.slideSpeed = -((damagePoints + slowdownPoints) * 40);
                    } else {
                      this.slideSpeed = (damagePoints + slowdownPoints) * 40;
                    }
                    queueSound(-1);
                    vibrate(300);
                  }
                  // The next frame's shake offset is scaled up 8 times, then the scale halves each
                  // frame.
                  this.shakeScale = 2048;
                }
              }
              hitCount--;
              if (++rowIdx >= 123) {
                rowIdx -= 123;
              }
            }
          }

          if (this.gameState == 1 || this.gameState == 2) {
            int offRoad = 0;
            int edgeX;
            // stripCentres[4] is the road centre near the car. Beyond 89 or below -153 pixels, the
            // car is put back at last tick's position, bounced, and limited to gear 3.
            if ((edgeX = this.stripCentres[4][0] - 32 + ((-(this.lateralPos >> 8) * this.stepTable[22]) >> 8)) > 89) {
              offRoad = 1;
            }
            if (edgeX < -153) {
              offRoad = 1;
            }
            if (offRoad != 0) {
              this.lateralPos = this.prevLateral;
              if (this.lateralPos > 0) {
                this.slideSpeed = -7680;
              } else {
                this.slideSpeed = 7680;
              }
              if (this.gearLevel > 3) {
                this.gearLevel = 3;
              }
              requestShake((this.speed * 6) >> 8);
              queueSound(-1);
              vibrate(300);
            }
          }

          // Compares the headings 61 and 51 rows ahead. A change outside a split shows a curve
          // sign from the curve byte: 101 or more gives frame 2, 64–100 frame 1, else frame 0.
          // lastCurveSign stops the same curve from triggering twice.
          int rowA = (this.trackCursor >> 8) + 61;
          int rowB = rowA - 10;
          if (rowA >= 123) {
            rowA -= 123;
          }
          if (rowB >= 123) {
            rowB -= 123;
          }

          int headingA = this.trackRows[rowA][1];
          int headingB = this.trackRows[rowB][1];
          int flagsA = this.trackRows[rowA][2];
          int flagsB = this.trackRows[rowB][2];

          if ((flagsA & 0xc0000000) == 0 && (flagsB & 0xc0000000) == 0 && headingA != headingB) {
            int segInfo = this.trackSegments[rowA][2] & 16777215;
            int segRowX = segInfo >> 16;
            int segColX;
            if ((segColX = segInfo & 65535) < 3) {
              segColX = 3;
            }
            int edgeVal = this.segmentData[segRowX][segColX - 3 + 0] & 255;
            int edgeKind;
            if ((edgeKind = (this.segmentData[segRowX][segColX - 3 + 0] & 15728640) >> 20 & ~8) == 0 || edgeKind == 1) {
              int signedEdge = edgeVal;
              if (headingA < headingB)
                signedEdge = -signedEdge;
              if (this.lastCurveSign != signedEdge) {
                this.lastCurveSign = signedEdge;
                int intensity = 0;
                if (edgeVal >= 101)
                  intensity = 2;
                else if (edgeVal >= 64)
                  intensity = 1;
                if (headingA < headingB) {
                  this.effectId = 3 | (intensity << 12);
                  this.effectTimer = 11;
                  this.effectSide = 1;
                } else {
                  this.effectId = 10 | (intensity << 12);
                  this.effectTimer = 11;
                  this.effectSide = 0;
                }
              }
            }
          } else {
            this.lastCurveSign = Integer.MAX_VALUE;
          }

          // When the rows 92 and 82 ahead both lie in a split, a split sign is shown once per
          // split, with side and frame from trackSide.
          int rowC = (this.trackCursor >> 8) + 92;
          int rowD = rowC - 10;
          if (rowC >= 123) {
            rowC -= 123;
          }
          if (rowD >= 123) {
            rowD -= 123;
          }
          int trigA = this.trackRows[rowC][2];
          int trigB = this.trackRows[rowD][2];
          if ((trigA & 0x80000000) != 0 && (trigB & 0x80000000) != 0) {
            int eventId = this.trackSegments[rowD][2] & 0x7fffffff;
            if (this.lastSplitSign != eventId) {
              this.lastSplitSign = eventId;
              if (this.trackSide == 0) {
                this.effectId = 4106;
                this.effectTimer = 11;
                this.effectSide = 0;
              } else {
                this.effectId = 4099;
                this.effectTimer = 11;
                this.effectSide = 1;
              }
            }
          }

          // A jump 61 rows ahead shows overlay 2 once per trigger id.
          int rowE;
          if ((rowE = (this.trackCursor >> 8) + 61) >= 123) {
            rowE -= 123;
          }
          if ((this.trackSegments[rowE][2] & 0x80000000) != 0) {
            int eventA = this.trackSegments[rowE][2] & 0x7fffffff;
            if (this.lastJumpSign != eventA) {
              this.lastJumpSign = eventA;
              this.overlayId = 2;
              this.overlayTimer = 11;
            }
          }

          // Once the previous segment's rows, heights and objects are all written, the next
          // segment is read here. All three parts then become pending.
          if (!this.segmentPending) {
            this.segmentPending = true;
            this.rowsPending = true;
            this.heightsPending = true;
            this.objectsPending = true;

            // In state 1 the split entry has been written, so the next segment is the branch. Its
            // row comes from the split word's low byte for branch 2 and from bits 8–19 otherwise.
            // The main row and column are saved for the return.
            if (this.segmentState == 1) {
              this.segmentKind = 2;
              // A branch is 192 rows of curve 88, shortened by the rows written past the previous
              // segment's end (lastGap).
              this.segmentCurve = 88;
              this.segmentRemaining = 192 - this.lastGap;
              this.segmentState = 2;
              this.savedSegmentRow = this.segmentRow;
              this.savedSegmentColumn = this.segmentColumn;
              this.segmentColumn = 0;
              if (this.turnDirection == 2) {
                this.segmentRow = this.segmentData[this.savedSegmentRow][this.savedSegmentColumn - 3 + 0] & 255;
              } else {
                this.segmentRow = (this.segmentData[this.savedSegmentRow][this.savedSegmentColumn - 3 + 0] & 1048320) >> 8;
              }
            } else if (this.segmentState == 0 || this.segmentState >= 2) {
              if (this.segmentState == 2) {
                this.segmentState = 3;
              }
              int segType;
              // Type 4 ends a branch and resumes the main line at its saved row and column.
              if ((segType = (this.segmentData[this.segmentRow][this.segmentColumn + 0] & 15728640) >> 20 & ~8) == 4) {
                this.branchLocked = false;
                this.segmentState = 0;
                this.segmentRow = this.savedSegmentRow;
                this.segmentColumn = this.savedSegmentColumn;
                segType = (this.segmentData[this.segmentRow][this.segmentColumn + 0] & 15728640) >> 20 & ~8;
              }
              // Type 5 ends the track: state 4 and a 4-second timer begin the drive to the finish.
              if (segType == 5) {
                this.branchLocked = false;
                this.segmentRow = 0;
                this.segmentKind = 2;
                this.segmentCurve = this.segmentData[this.segmentRow][this.segmentColumn + 0] & 255;
                this.segmentRemaining = ((this.segmentData[this.segmentRow][this.segmentColumn + 0] & 1048320) >> 8) - this.lastGap;
                if (this.segmentRemaining < 1)
                  this.segmentRemaining = 1;
                this.segmentKind = segType;
                this.gameState = 4;
                setTimer(4000);
              }
              // Type 3 opens a 192-row split that turns with kind 1. It records the heading the
              // branches mirror about.
              if (segType == 3) {
                this.splitOffset = 0;
                this.segmentCurve = 88;
                this.segmentRemaining = 192 - this.lastGap;
                this.segmentKind = 1;
                this.splitHeading = this.roadHeading;
                this.segmentState = 1;
              } else {
                // Length comes from bits 8–19 less lastGap, at least 1. A segment of kind 2 keeps
                // the previous curve value.
                this.segmentRemaining = ((this.segmentData[this.segmentRow][this.segmentColumn + 0] & 1048320) >> 8) - this.lastGap;
                if (this.segmentRemaining < 1) {
                  this.segmentRemaining = 1;
                }
                this.segmentKind = segType;
                if (this.segmentKind != 2)
                  this.segmentCurve = this.segmentData[this.segmentRow][this.segmentColumn + 0] & 255;
              }
              this.targetPitch = 0;
              this.pitch = 0;
              this.blendPos = 0;
              this.fromHeight = this.toHeight;
              // Bit 23 flags a jump: every height row of this segment gets bit 31.
              if (((this.segmentData[this.segmentRow][this.segmentColumn + 0] & 15728640) >> 20 & 8) != 0) {
                this.jumpMarker = Integer.MIN_VALUE;
              }
              // The target height is the signed top byte: 0xF0 gives -16.
              this.toHeight = (this.segmentData[this.segmentRow][this.segmentColumn + 0] & -16777216) >> 24;
              if ((this.toHeight & 128) != 0)
                this.toHeight |= -256;

              // blendPos runs 0 to 131072, so blendPos >> 8 covers half the sine table over the
              // segment. Example: 100 rows step 1310 each.
              this.blendStep = 131072 / this.segmentRemaining;
              int resetLeft = 1;
              int resetRight = 1;

              // Words 1 and 2 are the left and right side codes. A low byte of 255 keeps the
              // current pattern, any other value picks a pattern. Bits 8–15 index objectCodes,
              // bits 16–23 give a width, and bits 28–30 are flags for a one-off object on the
              // segment's first row.
              if (segType != 3) {
                int leftCode;
                if (((leftCode = this.segmentData[this.segmentRow][this.segmentColumn + 1]) & 255) == 255) {
                  resetLeft = 0;
                } else {
                  this.leftPattern = this.sidePatterns[leftCode & 255];
                }
                if ((leftCode & -256) != 0) {
                  this.leftObject = this.objectCodes[(leftCode & 65280) >> 8] | (leftCode & 1879048192);
                  this.leftObjectOffset = (leftCode & 16711680) >> 16;
                  this.leftObjectRow = this.segmentRemaining - 1;
                }
                int rightCode;
                if (((rightCode = this.segmentData[this.segmentRow][this.segmentColumn + 2]) & 255) == 255) {
                  resetRight = 0;
                } else {
                  this.rightPattern = this.sidePatterns[rightCode & 255];
                }
                if ((rightCode & -256) != 0) {
                  this.rightObject = this.objectCodes[(rightCode & 65280) >> 8] | (rightCode & 1879048192);
                  this.rightObjectOffset = (rightCode & 16711680) >> 16;
                  this.rightObjectRow = this.segmentRemaining - 1;
                }
              } else {
                this.leftPattern = this.sidePatterns[0];
                this.rightPattern = this.sidePatterns[0];
                this.trackSide = this.segmentData[this.segmentRow][this.segmentColumn + 1];
              }
              if (resetLeft != 0) {
                this.leftPatternPos = 0;
                this.leftPatternStep = 0;
                this.leftPatternLeft = this.leftPattern[2];
              }
              if (resetRight != 0) {
                this.rightPatternPos = 0;
                this.rightPatternStep = 0;
                this.rightPatternLeft = this.rightPattern[2];
              }
              // The column advances past the three words only while racing; in state 4 the last
              // segment repeats.
              if (this.gameState == 1 || this.gameState == 2) {
                this.segmentColumn += 3;
              }
            }
            this.lastGap = -1;
            // Segments are capped at 511 rows.
            if (this.segmentRemaining > 511) {
              this.segmentRemaining = 511;
            }
          }

          if (this.firstSegment && this.pendingRows == 0) {
            this.firstSegment = false;
          }
          // After the first fill, rows are written for each whole row the cursor moved, starting
          // at the car's old row. In a 123-row ring that row is the one 123 rows ahead.
          if (!this.firstSegment) {
            this.writeCursor = this.trackCursor;
            this.trackCursor += this.distanceTravelled - this.prevDistance;
            this.pendingRows = (this.trackCursor - this.writeCursor) >> 8;
            this.writeCursor >>= 8;
          }
          int blendCursor = this.writeCursor;
          int sideCursor = this.writeCursor;
          int blendRows = this.pendingRows;
          int sideRows = this.pendingRows;
          // 31488 is 123 × 256.
          if (this.trackCursor >= 31488) {
            this.trackCursor -= 31488;
          }

          int sideRemaining = this.segmentRemaining;
          if (this.segmentPending) {
            while (this.pendingRows > 0) {
              // Kind 0 turns the heading up one per row, kind 1 down one; other kinds keep it.
              if (this.segmentKind == 0) {
                this.roadHeading++;
              } else if (this.segmentKind == 1) {
                this.roadHeading--;
              }
              this.trackRows[this.writeCursor][0] = this.segmentCurve;
              this.trackRows[this.writeCursor][1] = this.roadHeading;
              if (this.segmentState == 1) {
                this.trackRows[this.writeCursor][2] |= 0x80000000;
                if (this.segmentRemaining < 180) {
                  this.trackRows[this.writeCursor][2] |= 536870912;
                }
              } else {
                // 0x5fffffff clears the split bits 31 and 29, and 0xbfffffff below clears the
                // branch bit 30.
                this.trackRows[this.writeCursor][2] &= 0x5fffffff;
              }
              if (this.segmentState == 2) {
                this.trackRows[this.writeCursor][2] |= 1073741824;
              } else {
                this.trackRows[this.writeCursor][2] &= 0xbfffffff;
              }
              this.writeCursor++;
              if (this.writeCursor >= 123) {
                this.writeCursor -= 123;
              }
              this.pendingRows--;
              this.segmentRemaining--;
              // A segment ending mid-batch goes on writing rows into negative remaining until the
              // batch is done. lastGap records that overrun, and the next segment is shortened by
              // it. During the first fill, writing stops at the segment end.
              if ((!this.firstSegment || this.segmentRemaining > 0) && (this.pendingRows != 0 || this.segmentRemaining > 0)) {
                continue;
              }
              this.rowsPending = false;
              if (this.lastGap < 0) {
                this.lastGap = -this.segmentRemaining;
              }
              this.segmentRemaining = 0;
              this.segmentKind = 2;
              break;
            }
            if (this.blendPos < 131072) {
              int rising = 0;
              if (this.toHeight >= this.fromHeight) {
                rising = 1;
              }
              while (blendRows > 0) {
                // blendPos >> 8 rounded to the nearest table index.
                int sinIdx = this.blendPos >> 8;
                if ((this.blendPos & 255) > 127) {
                  sinIdx++;
                }
                // An eased weight: (65536 - cos) >> 1 is 0 at index 0, 32768 at 256 and 65536 at
                // 512.
                int weight = 65536 - this.sinTable[sinIdx + 256 & 1023] >> 1;
                long height = this.fromHeight * (65536 - weight) + this.toHeight * weight;
                long rise = height - this.prevHeight;
                long riseSquared = rise * rise;
                long length;
                // The length of a one-row step with this rise, 16.16: a flat step gives sqrt(2^32)
                // = 65536.
                if ((length = integerSqrt(riseSquared + 4294967296L)) == 0L) {
                  length += 65536L;
                }
                long reciprocal = this.reciprocalTable[(int) (length >> 9) & 255];
                int slope = (int) (rise * (reciprocal >> 9) >> 8);
                int slopeAbs = absInt(slope);
                int binLo = 0;
                int binHi = 0;
                // A coarse search in steps of 8 entries finds the first sine at or above the
                // slope, then backs off one entry at a time. pitch follows the result by one
                // step per row, so it changes gradually.
                for (; this.sinTable[binLo << 3] < slopeAbs; binLo++) {
                }
                for (; this.sinTable[(binLo << 3) + binHi] > slopeAbs; binHi--) {
                }
                this.targetPitch = (binLo << 3) + binHi;
                if (rising == 0) {
                  this.targetPitch = -this.targetPitch;
                }
                if (this.targetPitch > this.pitch) {
                  this.pitch++;
                }
                if (this.targetPitch < this.pitch) {
                  this.pitch--;
                }
                // Height is rounded toward zero to whole units, keeping its sign.
                int rowHeight = (int) (absLong(height) >> 16);
                if (height < 0L) {
                  rowHeight = -rowHeight;
                }
                this.trackSegments[blendCursor][0] = rowHeight;
                this.trackSegments[blendCursor][1] = this.pitch;
                this.trackSegments[blendCursor][2] = this.segmentColumn | this.segmentRow << 16 | this.jumpMarker;
                this.blendPos += this.blendStep;
                // Clamping just below the end keeps later rows at the target height and marks
                // heights done. The jump marker is cleared as well.
                if (this.blendPos >= 131072) {
                  this.blendPos = 131071;
                  this.heightsPending = false;
                  this.jumpMarker = 0;
                }
                this.prevHeight = height;
                blendRows--;
                if (++blendCursor >= 123) {
                  blendCursor -= 123;
                }
              }
            }
            while (sideRows > 0) {
              // leftObjectRow is set to length - 1, so it matches only on the segment's first row,
              // where it places the one-off object; 65536 means none is pending. Otherwise the
              // pattern places an object every spacing + 1 rows and moves to the next 4-int group
              // after that group's repeat count.
              if (this.leftObjectRow == sideRemaining) {
                // A pattern group is [code, offset, repeat, spacing]. Code bit 11 picks
                // racePacks[0] or [1], bits 0–10 pick the tile, and higher bits are kept as
                // flags; the stored entry holds the tile's first cell in its low 11 bits. Offsets
                // are scaled by 170/256, so 230 becomes 152.
                this.rowObjects[(sideCursor << 2) + 0] = this.tileBase[(this.racePacks[(this.leftObject & 2048) >> 11] & 4095) + (this.leftObject & 2047)] | (this.leftObject & -2048);
                this.rowObjects[(sideCursor << 2) + 1] = (this.leftObjectOffset * 170) >> 8;
                this.leftObjectRow = 65536;
              } else if (this.leftPatternStep-- == 0) {
                if (this.leftPattern[this.leftPatternPos + 0] == -1) {
                  this.rowObjects[(sideCursor << 2) + 0] = -1;
                } else {
                  this.rowObjects[(sideCursor << 2) + 0] = this.tileBase[(this.racePacks[(this.leftPattern[this.leftPatternPos] & 2048) >> 11] & 4095) + (this.leftPattern[this.leftPatternPos] & 2047)] | (this.leftPattern[this.leftPatternPos] & -2048);
                  this.rowObjects[(sideCursor << 2) + 1] = (this.leftPattern[this.leftPatternPos + 1] * 170) >> 8;
                }
                this.leftPatternStep = this.leftPattern[this.leftPatternPos + 3];
                if (--this.leftPatternLeft == 0) {
                  this.leftPatternPos += 4;
                  if (this.leftPatternPos == this.leftPattern.length) {
                    this.leftPatternPos = 0;
                  }
                  this.leftPatternLeft = this.leftPattern[this.leftPatternPos + 2];
                }
              } else {
                this.rowObjects[(sideCursor << 2) + 0] = -1;
              }
              if (this.rightObjectRow == sideRemaining) {
                this.rowObjects[(sideCursor << 2) + 2] = this.tileBase[(this.racePacks[(this.rightObject & 2048) >> 11] & 4095) + (this.rightObject & 2047)] | (this.rightObject & -2048);
                this.rowObjects[(sideCursor << 2) + 3] = (this.rightObjectOffset * 170) >> 8;
                this.rightObjectRow = 65536;
              } else if (this.rightPatternStep-- == 0) {
                if (this.rightPattern[this.rightPatternPos + 0] == -1) {
                  this.rowObjects[(sideCursor << 2) + 2] = -1;
                } else {
                  this.rowObjects[(sideCursor << 2) + 2] = this.tileBase[(this.racePacks[(this.rightPattern[this.rightPatternPos] & 2048) >> 11] & 4095) + (this.rightPattern[this.rightPatternPos] & 2047)] | (this.rightPattern[this.rightPatternPos] & -2048);
                  this.rowObjects[(sideCursor << 2) + 3] = (this.rightPattern[this.rightPatternPos + 1] * 170) >> 8;
                }
                this.rightPatternStep = this.rightPattern[this.rightPatternPos + 3];
                if (--this.rightPatternLeft == 0) {
                  this.rightPatternPos += 4;
                  if (this.rightPatternPos == this.rightPattern.length) {
                    this.rightPatternPos = 0;
                  }
                  this.rightPatternLeft = this.rightPattern[this.rightPatternPos + 2];
                }
              } else {
                this.rowObjects[(sideCursor << 2) + 2] = -1;
              }
              sideRows--;
              sideRemaining--;
              if (++sideCursor >= 123) {
                sideCursor -= 123;
              }
              this.objectsPending = false;
            }
          }
          // With rows, heights and objects done, the next tick reads a new segment.
          if (!this.rowsPending && !this.heightsPending && !this.objectsPending) {
            this.segmentPending = false;
          }
        }
        break;
      }
      // While the pause box is open, up selects resume and down selects quit. Fire or keys -4/-1
      // confirm. Quitting sets outcome 1 and asks run() to leave the race.
      if ((this.keysPressed & 1) != 0)
        this.pauseCursor = 0;
      if ((this.keysPressed & 2) != 0)
        this.pauseCursor = 1;
      if ((this.keysPressed & 50331664) != 0) {
        if (this.pauseCursor == 0)
          resumeRace();
        if (this.pauseCursor == 1) {
          this.exitRequested = true;
          instance.saveData[67] = 1;
        }
      }
      break;
    // State 3 waits for the timer and then leaves with outcome 5.
    case 3:
      if (this.timerDone) {
        instance.saveData[67] = 5;
        this.exitRequested = true;
      }
      break;
    // In mode 1 the outcome is 2 for a new best and 3 otherwise, and the race ends at once.
    // Otherwise the finish message stays at least 30 ticks, about 2 seconds, then waits for a key.
    case 5:
      if (instance.saveData[64] == 1) {
        if (this.previousBest > this.raceTime)
          instance.saveData[67] = 2;
        else
          instance.saveData[67] = 3;
        this.exitRequested = true;
        break;
      }
      if (this.stateTimer++ < 30 && !this.resultsReady)
        break;
      this.stateTimer = 30;
      if ((this.keysPressed & 50331664) == 0 && !this.resultsReady)
        break;
      this.gameState = 6;
      this.stateTimer = 0;
      this.listDrawn = false;
      break;
    // Outcome 3 skips the rest. Otherwise, after 30 ticks a key moves on to state 7.
    case 6:
      if (instance.saveData[67] == 3) {
        this.exitRequested = true;
        break;
      }
      if (this.stateTimer++ >= 30) {
        this.stateTimer = 30;
        if ((this.keysPressed & 50331664) != 0) {
          this.gameState = 7;
          this.stateTimer = 0;
          this.listDrawn = false;
        }
      }
      break;
    // State 7 lasts 8 ticks before the standings.
    case 7:
      if (this.stateTimer++ >= 7) {
        this.stateTimer = 0;
        this.gameState = 8;
        this.listDrawn = false;
      }
      break;
    // The standings are drawn on the paint before this tick, which can set the outcome byte. This
    // state then leaves.
    case 8:
      this.exitRequested = true;
      break;
    default:
      break;
    }
    this.frameCounter++;
    return 0;
  }

  /**
   * Keeps the largest request since pendingShake was last taken.
   */
  private void requestShake(int value) {
    if (this.pendingShake < value) {
      this.pendingShake = value;
    }
  }

  /**
   * hudDirty makes the HUD redraw in full after the box closes.
   */
  private void pauseRace() {
    this.pauseBoxOpen = true;
    this.pauseCursor = 0;
    this.hudDirty = true;
  }

  private void resumeRace() {
    this.pauseBoxOpen = false;
  }

  /**
   * Draws from the current race state. Some counters also change here: splitOffset, shakeScale,
   * the effect timers and the countdown, so they advance once per painted frame.
   */
  private void paintRace(Graphics graphics) {
    if (!this.gameplayReady) {
      return;
    }
    graphics.setClip(0, 0, 132, 176);
    setBounds(0, 0, 132, 176);
    switch (this.gameState) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
      // Sprite clipping is limited to the view under the 40-pixel HUD.
      setBounds(0, 40, 132, 136);
      // While paused, only the box is drawn, unless a full repaint was forced after showNotify.
      if (!this.pauseBoxOpen || this.forceRepaint) {
        graphics.setClip(0, 40, 132, this.trackBottomY - 40);
        int strip = 34;
        int sliceAcc = 0;
        int stripRow = 0;
        int bgIdx = this.bgScrollPhase >> 8;
        int latIdx = this.lateralPos >> 8;
        int altX = 0;
        int stripAcc = 0;
        int rowBase = this.trackCursor >> 8;
        // roadAngle >> 8 indexes the sine table directly, so ±65536 reaches index 256, where sine
        // peaks and cosine is 0.
        int sinA = this.sinTable[absInt(this.roadAngle >> 8)];
        if (this.roadAngle < 0) {
          sinA = -sinA;
        }
        int cosA = this.sinTable[absInt(this.roadAngle >> 8) + 256 & 1023];
        int altClipW = 0;
        int split = 0;
        int merged = 0;
        int lineIdx = 0;
        int curveAcc = 0;
        int altCurveAcc = 0;
        int farRow;
        if ((farRow = rowBase + this.lineOffsets[34]) >= 123) {
          farRow -= 123;
        }
        int nearRow;
        if ((nearRow = rowBase + this.lineOffsets[0]) >= 123) {
          nearRow -= 123;
        }
        // The vertical shake alternates with frame parity from shakeLevel and adds roadAngle;
        // with tiltRate it is clamped to ±4 pixels. shakeScale scales it, is set to 2048 by a hit,
        // and halves every frame.
        int shakeY = ((this.frameCount & 1) == 0) ? this.shakeLevel >> 9 : -((this.shakeLevel + 256) >> 9);
        if (this.roadAngle < 0) {
          shakeY -= -this.roadAngle >> 11;
        }
        if (this.roadAngle > 0) {
          shakeY += this.roadAngle >> 11;
        }
        int tiltClamp;
        if ((tiltClamp = shakeY + this.tiltRate) > 4) {
          tiltClamp = 4;
        }
        if (tiltClamp < -4) {
          tiltClamp = -4;
        }
        int shakeOffset = -(((tiltClamp >> 1) * this.shakeScale) >> 8);
        this.shakeScale >>= 1;
        // Start y of the road. The height and distance of the far and near strips are rotated by
        // the pitch, and the difference gives how far the far strip sits above the bottom edge.
        int lineY = this.trackBottomY - ((this.trackSegments[farRow][0] * cosA - this.lineOffsets[34] * sinA - (this.trackSegments[nearRow][0] * cosA - this.lineOffsets[0] * sinA) >> 16) + 35) + shakeOffset;
        // The horizon moves 184/256 pixel per unit of roadAngle >> 8, plus the shake.
        this.horizonY = ((this.roadAngle >> 8) * 184) >> 8;
        this.horizonY += this.trackBottomY - 35 - 49 + shakeOffset;
        int horizonShift;
        int horizonBase;
        // Shifts the horizon by camera yaw (384/256) and by the car's offset, then wraps it
        // through horizonScale. Three copies cover the screen.
        int horizonX = (horizonBase = (horizonShift = -this.yawAccum * 384 >> 8) + (-((this.horizonWidth >> 1) - 66) + ((-latIdx * this.stepTable[0]) >> 8)))
            - ((horizonBase * this.horizonScale) >> 16) * 132;
        graphics.drawImage(this.horizonImage, horizonX, this.horizonY, 0);
        if (horizonX < 0) {
          graphics.drawImage(this.horizonImage, horizonX + this.horizonWidth, this.horizonY, 0);
          graphics.drawImage(this.horizonImage, horizonX + (this.horizonWidth << 1), this.horizonY, 0);
        } else {
          graphics.drawImage(this.horizonImage, horizonX + this.horizonWidth, this.horizonY, 0);
          graphics.drawImage(this.horizonImage, horizonX - this.horizonWidth, this.horizonY, 0);
        }
        // Bands above the horizon image, and from its bottom (49 pixels down) to the road start,
        // are filled with the track's two colours.
        if (this.horizonY > 0) {
          graphics.setColor(this.groundColor);
          graphics.fillRect(0, 0, 132, this.horizonY);
        }
        graphics.setColor(this.skyColor);
        if (lineY < this.horizonY + 49) {
          if (this.trackBottomY - lineY > 0) {
            graphics.fillRect(0, lineY, 132, this.trackBottomY - lineY);
          }
        } else if (this.trackBottomY - (this.horizonY + 49) > 0) {
          graphics.fillRect(0, this.horizonY + 49, 132, this.trackBottomY - (this.horizonY + 49));
        }
        // project the road centre line (and the split branch) for every strip
        int cameraHeading = this.cameraX >> 8;
        // Strips 0–34 map to ring rows through lineOffsets. curveAcc sums the projected turn of
        // each strip, so stripCentres ends up holding the road centre for each strip.
        for (; lineIdx <= 34; lineIdx++) {
          int row;
          if ((row = rowBase + this.lineOffsets[lineIdx]) >= 123) {
            row -= 123;
          }
          int heading;
          int angle = (heading = this.trackRows[row][1]) - cameraHeading;
          int curve = this.trackRows[row][0];
          if (this.turnDirection != 2) {
            this.stripCentres[lineIdx][1] = this.trackRows[row][1];
          }
          // Per-strip heading offsets feed the curve accumulator below; at a split the other
          // branch gets its own accumulator.
          int cosVal = this.sinTable[angle + 256 + 256 & 1023] >> 8;
          int sinVal = this.sinTable[angle + 256 & 1023] >> 8;
          int scale = this.reciprocalTable[absInt(sinVal)];
          if (sinVal < 0) {
            scale = -scale;
          }
          curveAcc += cosVal * (sinVal * scale >> 8) >> 16;
          this.stripCentres[lineIdx][0] = (curveAcc * curve >> 12) - ((this.targetLateral - this.cameraX >> 8) * 128 >> 8);
          if (!this.branchLocked && (this.trackRows[farRow][2] & 0xc0000000) != 0) {
            int altHeading;
            if (this.turnDirection != 1) {
              altHeading = (this.splitHeading << 1) - this.trackRows[row][1];
              this.stripCentresAlt[lineIdx][1] = altHeading;
            } else {
              altHeading = this.stripCentresAlt[lineIdx][1];
            }
            int altAngle = altHeading - cameraHeading;
            int altCos = this.sinTable[altAngle + 256 + 256 & 1023] >> 8;
            int altSin = this.sinTable[altAngle + 256 & 1023] >> 8;
            int altScale = this.reciprocalTable[absInt(altSin)];
            if (altSin < 0) {
              altScale = -altScale;
            }
            altCurveAcc += altCos * (altSin * altScale >> 8) >> 16;
            this.stripCentresAlt[lineIdx][0] = altCurveAcc * curve >> 12;
          }
        }
        // Draws strip pairs from far (34) to near (2). sliceAcc gathers each pair's projected
        // height in 16.16, and every 131072 (2 pixels) draws one 2-pixel slice of the road image.
        // A negative total means the road is hidden by a crest, so a band is filled and lineY
        // moves up.
        for (; strip > 1; strip -= 2) {
          int row;
          if ((row = rowBase + this.lineOffsets[strip]) >= 123)
            row -= 123;
          int rowBehind;
          if ((rowBehind = rowBase + this.lineOffsets[strip - 2]) >= 123)
            rowBehind -= 123;
          if (!this.branchLocked) {
            if ((this.trackRows[row][2] & 0xc0000000) != 0)
              split = 1;
            else
              split = 0;
          }

          // Left edge of the road image: strip centre less 32, shifted by the car's offset scaled
          // for this distance.
          int roadX = this.stripCentres[strip][0] - 32 + ((-latIdx * this.stepTable[stripRow]) >> 8);
          if (split != 0) {
            altX = this.stripCentresAlt[strip][0] - 32 + ((-latIdx * this.stepTable[stripRow]) >> 8);
            if (this.turnDirection == 2) {
              roadX += this.splitOffset;
            }
            if (this.turnDirection == 1) {
              altX -= this.splitOffset;
            }
          }

          if ((sliceAcc += this.trackSegments[row][0] * cosA - this.lineOffsets[strip] * sinA - (this.trackSegments[rowBehind][0] * cosA - this.lineOffsets[strip - 2] * sinA)) >= 0
              && lineY >= 40 && lineY <= this.trackBottomY) {
            int clipX0;
            int clipW;
            if (split != 0) {
              // At a split, both roads are drawn with a clip boundary between them. When the
              // boundary meets (gap 0 or less), the two are pushed apart by half the overlap,
              // scaled for distance.
              clipX0 = 98 + roadX - ((98 * this.stepTable[stripRow]) >> 8);
              altClipW = 98 + altX + ((98 * this.stepTable[stripRow]) >> 8);
              clipW = 132 - clipX0;
              int gap = clipX0 - altClipW;

              if (merged == 0) {
                if (gap <= 0) {
                  merged = 1;
                  int shiftA = (-gap >> 1) * this.stepTable[stripRow] >> 8;
                  clipX0 += shiftA;
                  altClipW -= shiftA + 2;
                }
              } else {
                int shiftB = (-gap >> 1) * this.stepTable[stripRow] >> 8;
                clipX0 += shiftB;
                altClipW -= shiftB + 2;
              }
            } else {
              clipX0 = 0;
              clipW = 132;
            }
            for (; sliceAcc >= 131072; sliceAcc -= 131072) {
              graphics.setClip(clipX0, lineY, clipW, 2);
              // roadImage is shifted by lineSpacing[bgIdx] and stripRow, so stripes scroll with
              // distance and compress with perspective.
              graphics.drawImage(this.roadImage, roadX, lineY - this.lineSpacing[bgIdx] - stripRow, 0);
              if (split != 0)
                graphics.setClip(0, lineY, altClipW, 2);
              if (split != 0)
                graphics.drawImage(this.roadImage, altX, lineY - this.lineSpacing[bgIdx] - stripRow, 0);
              lineY += 2;
            }
            if (lineY + 2 < this.trackBottomY) {
              graphics.setClip(clipX0, lineY, clipW, 2);
              graphics.drawImage(this.roadImage, roadX, lineY - this.lineSpacing[bgIdx] - stripRow, 0);
              if (split != 0)
                graphics.setClip(0, lineY, altClipW, 2);
              if (split != 0)
                graphics.drawImage(this.roadImage, altX, lineY - this.lineSpacing[bgIdx] - stripRow, 0);
            }
          } else if (sliceAcc < 0) {
            graphics.setClip(0, lineY + (sliceAcc >> 16), 132, -(sliceAcc >> 16) + 1);
            graphics.fillRect(0, lineY + (sliceAcc >> 16), 132, -(sliceAcc >> 16) + 1);
            lineY += (sliceAcc >> 16) - 2;
            sliceAcc = (sliceAcc & 65535) + 131072;
          } else {
            lineY += (sliceAcc >> 16) + 2;
            sliceAcc = (sliceAcc & 65535) - 131072;
          }
          // Draws roadside objects for the rows between this strip and the next nearer one. Object
          // x is 98 + roadX ± offset × distance scale. After bandSwitch rows, the nearer scale and
          // a 1-pixel drop apply. The cell is the tile's first cell plus the size step for this
          // distance from spriteIndexBytes.
          int bandA = this.lineOffsets[strip];
          int bandRows = bandA - this.lineOffsets[strip - 2];
          int bandSwitch = bandRows - (bandA - this.lineOffsets[strip - 1]);
          int bandD = 0;
          int bandE = stripRow;
          int bandRow;
          if ((bandRow = bandA + rowBase) >= 123) {
            bandRow -= 123;
          }
          while (bandRows-- > 0) {
            int leftCell;
            if ((leftCell = this.rowObjects[(bandRow << 2) + 0]) != -1) {
              paintSpriteCells(graphics, 98 + roadX - ((this.rowObjects[(bandRow << 2) + 1] * this.stepTable[bandE]) >> 8), lineY + 1 + bandD, (leftCell & 2047) + this.spriteIndexBytes[this.lineOffsets[strip]], null);
            }
            int rightCell;
            if ((rightCell = this.rowObjects[(bandRow << 2) + 2]) != -1) {
              paintSpriteCells(graphics, 98 + roadX + ((this.rowObjects[(bandRow << 2) + 3] * this.stepTable[bandE]) >> 8), lineY + 1 + bandD, (rightCell & 2047) + this.spriteIndexBytes[this.lineOffsets[strip]], null);
            }
            if (--bandRow < 0) {
              bandRow += 123;
            }
            if (bandRows == bandSwitch) {
              bandD = 1;
              bandE = (stripAcc + (this.perspectiveStep << 1)) >> 8;
            }
          }
          lineY += 2;
          stripRow = (stripAcc += this.perspectiveStep << 1) >> 8;
        }
        // Once a branch is chosen, the other road slides 35 pixels further away each frame.
        if (this.turnDirection != 0)
          this.splitOffset += 35;

        graphics.setClip(0, 40, 132, 136);
        // The shake is worked out again for the cockpit, since the road drawing changed
        // tiltClamp's inputs nowhere but reuses the name.
        shakeY = ((this.frameCount & 1) == 0) ? this.shakeLevel >> 9 : -((this.shakeLevel + 256) >> 9);
        if (this.roadAngle < 0) {
          shakeY -= -this.roadAngle >> 11;
        }
        if (this.roadAngle > 0) {
          shakeY += this.roadAngle >> 11;
        }
        if ((tiltClamp = shakeY + this.tiltRate) > 4) {
          tiltClamp = 4;
        }
        if (tiltClamp < -4) {
          tiltClamp = -4;
        }
        // The shift is clamped to half the dashboard's extra width either way.
        int skyShift = 0;
        if (this.drifting) {
          if (this.steerAngle < 0) {
            // While drifting, the car and dashboard shift against the steering by up to half
            // the dashboard's extra width.
            if ((skyShift = -(this.steerAngle * (((this.dashboardWidth - 132) << 7) * 64 >> 8)) >> 16) > (this.dashboardWidth - 132) >> 1) {
              skyShift = (this.dashboardWidth - 132) >> 1;
            }
          } else if ((skyShift = -(this.steerAngle * (((this.dashboardWidth - 132) << 7) * 64 >> 8) >> 16)) < -((this.dashboardWidth - 132) >> 1)) {
            skyShift = -((this.dashboardWidth - 132) >> 1);
          }
        }

        // The windscreen top and dashboard are centred on the screen and move with the tilt.
        graphics.drawImage(this.windscreenTop, -((this.dashboardWidth - 132) >> 1) + skyShift, -4 + tiltClamp + 40, 0);
        graphics.drawImage(this.dashboard, -((this.dashboardWidth - 132) >> 1) + skyShift, 176 - this.dashboard.getHeight() + 4 + tiltClamp, 0);
        // Outside a drift the car frame follows 166/256 of the absolute steering. In a drift it
        // eases 192/256 toward it. The result is capped so frames stay 0–4.
        int steerAbs = absInt(this.steerAngle);
        if (!this.drifting) {
          this.steerVisual = (steerAbs * 166) >> 8;
        } else {
          this.steerVisual += ((steerAbs - this.steerVisual + 1) * 192) >> 8;
        }
        if (this.steerVisual > 1024) {
          this.steerVisual = 1024;
        }

        int carFrame = this.steerVisual >> 8;
        int carX = -((this.dashboard.getWidth() - 132) >> 1) + 1;
        int carCell;
        // Tile 9 is used when steering below -256, tile 1 otherwise; the frame picks the cell
        // within the tile.
        if (this.steerAngle < -256) {
          carCell = this.tileBase[(this.racePacks[0] & 4095) + 9] + carFrame;
        } else {
          carCell = this.tileBase[(this.racePacks[0] & 4095) + 1] + carFrame;
        }

        paintSpriteCells(graphics, carX + skyShift, 180 + tiltClamp, carCell, null);

        // An effect sign takes priority, and the jump overlay appears only when no effect is
        // active. Both count down once per painted frame.
        if (this.effectId != -1) {
          if (this.effectTimer == 0) {
            this.effectId = -1;
          } else {
            int effectX = 58;
            if (this.effectSide == 1) {
              effectX = 74;
            }
            paintSpriteCells(graphics, effectX, 40 + this.windscreenTop.getHeight(), this.tileBase[(this.racePacks[0] & 4095) + (this.effectId & 4095)] + ((this.effectId & 61440) >> 12), null);
            this.effectTimer--;
          }
        } else if (this.overlayId != -1) {
          if (this.overlayTimer == 0) {
            this.overlayId = -1;
          } else {
            paintSpriteCells(graphics, 66, 40 + this.windscreenTop.getHeight(), this.tileBase[(this.racePacks[0] & 4095) + this.overlayId], null);
            this.overlayTimer--;
          }
        }
        if (this.warningId != -1) {
          if (this.warningTimer == 0) {
            this.warningId = -1;
          } else {
            // The warning blinks, hidden on every fourth frame.
            if ((this.warningTimer & 3) != 0) {
              paintSpriteCells(graphics, 15, 84, this.tileBase[(this.racePacks[0] & 4095) + this.warningId], null);
            }
            this.warningTimer--;
          }
        }

        // The HUD background and fixed labels are drawn only when hudDirty; later elements redraw
        // only on change.
        if (this.hudDirty) {
          setBounds(0, 0, 132, 40);
          graphics.setColor(0);
          graphics.setClip(0, 0, 132, 40);
          graphics.fillRect(0, 0, 132, 40);
          drawFrame(graphics, 44, 17, ((this.racePacks[0] & -65536) >> 16) + 71, 0);
          drawFrame(graphics, 89, 17, ((this.racePacks[0] & -65536) >> 16) + 70, 0);
          drawFrame(graphics, 30, 4, ((this.racePacks[0] & -65536) >> 16) + 69, 0);
        }
        setBounds(0, 0, 132, 176);
        // Tile 5 and the icon tiles are placed from the screen's bottom-right corner.
        paintSpriteCells(graphics, 132, 176, this.tileBase[(this.racePacks[0] & 4095) + 5], null);

        int damageIcon = -1;
        if (this.damage >= 43253) {
          damageIcon = 1;
        } else if (this.damage >= 21626) {
          damageIcon = 0;
        }
        if (damageIcon >= 0) {
          paintSpriteCells(graphics, 132, 176, this.tileBase[(this.racePacks[0] & 4095) + 4] + damageIcon, null);
        }

        int slowdownIcon = -1;
        if (this.slowdown >= 43253) {
          slowdownIcon = 3;
        } else if (this.slowdown >= 21626) {
          slowdownIcon = 2;
        }
        if (slowdownIcon >= 0) {
          paintSpriteCells(graphics, 132, 176, this.tileBase[(this.racePacks[0] & 4095) + 4] + slowdownIcon, null);
        }

        // gauge maps revsSmoothed to frames 10 to 18: 12800 gives 9 × 12800 × 5 >> 16 = 8.
        int gauge = 9 * this.revsSmoothed * 5 >> 16;
        if (this.hudCache[0] != gauge || this.hudDirty) {
          drawFrame(graphics, 2, 2, ((this.racePacks[0] & -65536) >> 16) + 10 + gauge, 0);
          this.hudCache[0] = gauge;
        }
        graphics.setColor(0);
        // Speed in display units: (150 × (speed >> 8) + 256) × 3495 >> 20. The maximum 76800 gives
        // 150. Zero-padded to three digits.
        String speedStr = Integer.toString((150 * (this.speed >> 8) + 256) * 3495 >> 20);
        while (speedStr.length() < 3) {
          speedStr = new StringBuffer().append("0").append(speedStr).toString();
        }
        int digitX = 19;
        for (int di = 0; di < 3; di++) {
          int digit = speedStr.charAt(di) - 48;
          if (this.hudCache[1 + di] != digit || this.hudDirty) {
            graphics.setClip(0, 0, 132, 176);
            graphics.fillRect(digitX, 19, 5, 6);
            drawFrame(graphics, digitX, 19, ((this.racePacks[0] & -65536) >> 16) + 58 + digit, 0);
            this.hudCache[1 + di] = digit;
          }
          digitX += 6;
        }
        // Gears are shown as 1–6.
        if (this.hudCache[6] != this.gearLevel || this.hudDirty) {
          graphics.setClip(0, 0, 132, 176);
          graphics.fillRect(13, 12, 5, 6);
          drawFrame(graphics, 13, 12, ((this.racePacks[0] & -65536) >> 16) + 58 + (this.gearLevel + 1), 0);
          this.hudCache[6] = this.gearLevel;
        }

        // The clock reads minutes, seconds tens, seconds units and tenths. Separator frame 68 (58
        // + 10) goes before the seconds and before the tenths.
        int lapIdx = 4;
        digitX = 99;
        for (int col = 0; col < 4; col++) {
          if (col == 1 || col == 3) {
            if (this.hudDirty) {
              drawFrame(graphics, digitX, 19, ((this.racePacks[0] & -65536) >> 16) + 58 + 10, 0);
            }
            digitX += 3;
          }
          int lapDigit = this.timeDigits[lapIdx--];
          if (this.hudCache[7 + col] != lapDigit || this.hudDirty) {
            graphics.setClip(0, 0, 132, 176);
            graphics.fillRect(digitX, 19, 5, 6);
            drawFrame(graphics, digitX, 19, ((this.racePacks[0] & -65536) >> 16) + 58 + lapDigit, 0);
            this.hudCache[7 + col] = lapDigit;
          }
          digitX += 6;
        }

        int bestIdx = 4;
        digitX = 57;
        for (int col = 0; col < 4; col++) {
          if (col == 1 || col == 3) {
            if (this.hudDirty) {
              drawFrame(graphics, digitX, 19, ((this.racePacks[0] & -65536) >> 16) + 58 + 10, 0);
            }
            digitX += 3;
          }
          int bestDigit = this.timeToBeatDigits[bestIdx--];
          if (this.hudCache[11 + col] != bestDigit || this.hudDirty) {
            graphics.setClip(0, 0, 132, 176);
            graphics.fillRect(digitX, 19, 5, 6);
            drawFrame(graphics, digitX, 19, ((this.racePacks[0] & -65536) >> 16) + 58 + bestDigit, 0);
            this.hudCache[11 + col] = bestDigit;
          }
          digitX += 6;
        }

        // Progress never goes backward, so returning from a branch keeps the bar. Example: 60
        // segments and column 33 give 65 × 30 × 1092 >> 16 = 32 pixels. State 4 shows it full.
        int barLen = 65;
        int progress;
        if ((progress = this.segmentColumn - 3) < this.lastProgress) {
          progress = this.lastProgress;
        } else {
          this.lastProgress = progress;
        }
        if (this.gameState != 4) {
          barLen = 65 * progress * this.progressScale >> 16;
        }
        if (this.hudCache[15] != barLen || this.hudDirty) {
          graphics.setColor(65280);
          graphics.setClip(0, 0, 132, 40);
          graphics.fillRect(44, 6, barLen, 3);
          this.hudCache[15] = barLen;
        }

        int reserveBar;
        // The reserve bar grows to 24 pixels as timeReserve empties, and blinks below about a
        // third.
        if ((reserveBar = 24 * (65536 - this.timeReserve) >> 16) > 0) {
          if (this.timeReserve < 21626 && (this.frameCount & 1) != 0) {
            graphics.setColor(0);
          } else {
            graphics.setColor(16711680);
          }
          graphics.setClip(0, 40, 132, 136);
          graphics.fillRect(127, 148, 2, reserveBar);
        }
        this.hudDirty = false;
        setBounds(0, 40, 132, 136);
        graphics.setClip(0, 0, 132, 176);
        setBounds(0, 0, 132, 176);

        // Each expiry of the one-second timer moves to the next word. A word is shown from 250 ms
        // into its second, when 750 ms remain. At "GO!" racing starts, with a shake, sound 4 and
        // vibration; the earlier words play sound 3 once each.
        String[] countWords = {"3", "2", "1", "GO!"};
        if (this.countdownIndex < countWords.length) {
          if (this.timerDone) {
            setTimer(1000);
            this.countdownIndex++;
            this.countdownStarted = false;
          }

          if (System.currentTimeMillis() >= this.timerEnd - 750L) {
            int wordX = 132 - textWidth(countWords[this.countdownIndex], 0, this.fontId, 247) >> 1;
            drawText(graphics, countWords[this.countdownIndex], wordX, (this.trackBottomY >> 1) - 8, 0, this.fontId, 247, null);
            if (this.gameState == 0 && this.countdownIndex == countWords.length - 1) {
              this.gameState = 1;
              requestShake(1536);
              if (!this.countdownStarted) {
                this.countdownStarted = true;
                queueSound(4);
                vibrate(500);
              }
            } else if (!this.countdownStarted) {
              this.countdownStarted = true;
              queueSound(3);
            }
          }
        }
        // States 2 and 3 show strings 16 and 17 on two lines; state 4 shows string 18.
        if (this.gameState == 2 || this.gameState == 3) {
          String pauseA = getString(16);
          String pauseB = getString(17);
          int pauseAX = 132 - textWidth(pauseA, 0, this.fontId, 247) >> 1;
          int pauseBX = 132 - textWidth(pauseB, 0, this.fontId, 247) >> 1;
          int pauseH = textHeight(pauseA, 0, this.fontId, 247);
          drawText(graphics, pauseA, pauseAX, (this.trackBottomY >> 1) - 8, 0, this.fontId, 247, null);
          drawText(graphics, pauseB, pauseBX, (this.trackBottomY >> 1) - 8 + pauseH, 0, this.fontId, 247, null);
        }

        if (this.gameState == 4) {
          String pauseC = getString(18);
          int pauseCX = 132 - textWidth(pauseC, 0, this.fontId, 247) >> 1;
          drawText(graphics, pauseC, pauseCX, (this.trackBottomY >> 1) - 8, 0, this.fontId, 247, null);
        }
      }
      // The highlight moves 17 pixels per row. Once quit is chosen, only the prompt text is shown.
      if (this.pauseBoxOpen) {
        final int pmX = 4, pmY = 55, pmW = 124, pmH = 41;
        graphics.setColor(10526912);
        graphics.fillRect(pmX, pmY, pmW, pmH);
        graphics.setColor(5267648);
        graphics.fillRect(pmX + 2, pmY + 2, pmW - 4, pmH - 4);
        if (!this.exitRequested) {
          graphics.setColor(16752704);
          graphics.fillRect(pmX + 6, pmY + 4 + this.pauseCursor * 17, pmW - 12, 16);
          drawText(graphics, this.resumeText, 63 - (this.resumeWidth >> 1), 58, -1, this.fontId, 7, null);
          drawText(graphics, this.quitText, 63 - (this.quitWidth >> 1), 75, -1, this.fontId, 7, null);
        } else {
          drawText(graphics, this.promptText, 63 - (this.promptWidth >> 1), 66, -1, this.fontId, 7, null);
        }
      }
      setBounds(0, 0, 132, 176);
      return;
    case 5: {
      String title = "";
      String subtitle = "";
      // Row height comes from the font's frame 312. The footer is pulled up if two more rows would
      // not fit above the bottom margin.
      int rowH = this.frameHeight[312] + this.frameOffsetY[312];
      int footerY;
      if ((footerY = 22 + rowH * 4) + rowH * 2 > 176 - rowH * 2) {
        footerY = 176 - rowH * 4;
      }
      int resultMode;
      // previousBest is the best time from before this race, so this branch means a new best. With
      // byte 64 at 1 and no new best, strings 22–23 are shown; otherwise nothing is drawn and the
      // results are marked done.
      if (this.previousBest > this.raceTime) {
        resultMode = 1;
        graphics.drawImage(this.resultsBg, 0, 0, 0);
        title = getString(19);
        subtitle = getString(20);
        String footer = getString(21);
        drawText(graphics, footer, 132 - textWidth(footer, 0, this.fontId, 247) >> 1, footerY, 0, this.fontId, 247, null);
        // The finish time blinks, visible 5 frames out of 8, until the state ends.
        if (this.exitRequested || (this.frameCount & 7) < 5) {
          int tMin = this.timeDigits[4];
          int tSec = this.timeDigits[3] * 10 + this.timeDigits[2];
          int tTen = this.timeDigits[1];
          String minS = new StringBuffer().append((tMin < 10 ? "0" : "")).append(Integer.toString(tMin)).toString();
          String secS = new StringBuffer().append((tSec < 10 ? "0" : "")).append(Integer.toString(tSec)).toString();
          String tenS = Integer.toString(tTen);
          drawText(graphics, minS, 27, footerY + rowH, 32778, this.fontId, 247, null);
          drawText(graphics, "'", 53, footerY + rowH, 32768, this.fontId, 247, null);
          drawText(graphics, secS, 55, footerY + rowH, 32778, this.fontId, 247, null);
          drawText(graphics, ",", 82, footerY + rowH, 32768, this.fontId, 247, null);
          drawText(graphics, tenS, 84, footerY + rowH, 32778, this.fontId, 247, null);
        }
        if (instance.saveData[64] == 0 && this.stateTimer == 30) {
          instance.drawFrame(graphics, 107, 160, ((this.fontId & -65536) >> 16) + 2, 0);
          instance.drawFrame(graphics, 0, 160, ((this.fontId & -65536) >> 16) + 2, 0);
        }
      } else if (instance.saveData[64] == 1) {
        resultMode = 2;
        graphics.drawImage(this.resultsBg, 0, 0, 0);
        title = getString(22);
        subtitle = getString(23);
      } else {
        resultMode = 0;
        this.resultsReady = true;
      }
      if (resultMode != 0) {
        int titleX = 132 - textWidth(title, 0, this.fontId, 247) >> 1;
        int subX = 132 - textWidth(subtitle, 0, this.fontId, 247) >> 1;
        drawText(graphics, title, titleX, 22, 0, this.fontId, 247, null);
        drawText(graphics, subtitle, subX, 22 + rowH, 0, this.fontId, 247, null);
      }
      return;
    }
    case 6: {
      // Row height comes from frame 72. Rows are drawn only while a row and a half more still fits
      // above y 160.
      int rowLen = this.frameHeight[72] + this.frameOffsetY[72];
      int rowStart = 3 + ((384 * rowLen) >> 8);
      if (!this.listDrawn) {
        // The list is drawn once; later frames keep it on screen and add only the icons.
        graphics.drawImage(this.resultsBg, 0, 0, 0);
        String header = new StringBuffer().append(getString(9)).append("  ").append(Integer.toString(this.trackIndex + 1)).toString();
        String prefix = "";
        drawText(graphics, header, 132 - textWidth(header, 0, this.fontId, 247) >> 1, 3, 0, this.fontId, 247, null);
        for (int row = 0; row < 8 && rowStart + row * rowLen + rowLen + (rowLen >> 1) <= 160; row++) {
          int rMin = this.resultTable[row * 2 + 1] / 600 >> 16;
          int rSec = (this.resultTable[row * 2 + 1] / 10 >> 16) % 60;
          int rTen = (this.resultTable[row * 2 + 1] >> 16) % 10;
          String rankS = Integer.toString(row + 1);
          // Slot 0 is the player. Later rows show a "+" gap behind the leader.
          String nameS = new StringBuffer().append(" - ").append(getString(this.rankIndex[this.resultTable[row * 2 + 0]])).toString();
          String minText = new StringBuffer().append((rMin < 10 ? "0" : "")).append(Integer.toString(rMin)).toString();
          String secText = new StringBuffer().append((rSec < 10 ? "0" : "")).append(Integer.toString(rSec)).toString();
          String tenText = Integer.toString(rTen);
          drawText(graphics, rankS, -2, rowStart + row * rowLen, -1, this.fontId, 7, null);
          drawText(graphics, nameS, 2, rowStart + row * rowLen, -1, this.fontId, 7, null);
          drawText(graphics, prefix, 75, rowStart + row * rowLen, -1, this.fontId, 7, null);
          drawText(graphics, minText, 77, rowStart + row * rowLen, 32776, this.fontId, 7, null);
          drawText(graphics, "'", 97, rowStart + row * rowLen, 32768, this.fontId, 7, null);
          drawText(graphics, secText, 95, rowStart + row * rowLen, 32776, this.fontId, 7, null);
          drawText(graphics, ",", 116, rowStart + row * rowLen, 32768, this.fontId, 7, null);
          drawText(graphics, tenText, 115, rowStart + row * rowLen, 32776, this.fontId, 7, null);
          prefix = "+";
        }
      }
      this.listDrawn = true;
      if (instance.saveData[67] == 2 && this.stateTimer == 30) {
        instance.drawFrame(graphics, 107, 160, ((this.fontId & -65536) >> 16) + 2, 0);
        instance.drawFrame(graphics, 0, 160, ((this.fontId & -65536) >> 16) + 2, 0);
      }
      return;
    }
    case 7:
      graphics.drawImage(this.resultsBg, 0, 0, 0);
      instance.drawFrame(graphics, 107, 160, ((this.fontId & -65536) >> 16) + 2, 0);
      instance.drawFrame(graphics, 0, 160, ((this.fontId & -65536) >> 16) + 2, 0);
      return;
    case 8: {
      int rowLen = this.frameHeight[72] + this.frameOffsetY[72];
      int rowStart = 3 + ((384 * rowLen) >> 8);
      if (!this.listDrawn) {
        graphics.drawImage(this.resultsBg, 0, 0, 0);
        String header = getString(10);
        String prefix = "";
        int leaderTime = 0;
        // Picks the smallest unused total for each row, a selection sort over the eight slots. Row
        // 0 shows the leader's total and later rows the gap behind it.
        boolean[] used = new boolean[8];
        int bestSlot = 0;
        drawText(graphics, header, 132 - textWidth(header, 0, this.fontId, 247) >> 1, 3, 0, this.fontId, 247, null);
        for (int row = 0; row < 8 && rowStart + row * rowLen + rowLen + (rowLen >> 1) <= 160; row++) {
          int bestVal = Integer.MAX_VALUE;
          for (int s = 0; s < 8; s++) {
            if (this.rankTimes[s] < bestVal && !used[s]) {
              bestVal = this.rankTimes[s];
              bestSlot = s;
            }
          }
          used[bestSlot] = true;
          int rowTime;
          if (row == 0) {
            rowTime = leaderTime = this.rankTimes[bestSlot];
          } else {
            rowTime = this.rankTimes[bestSlot] - leaderTime;
          }
          int rMin = rowTime / 600 >> 16;
          int rSec = (rowTime / 10 >> 16) % 60;
          int rTen = (rowTime >> 16) % 10;
          String rankS = Integer.toString(row + 1);
          String nameS = new StringBuffer().append(" - ").append(getString(this.rankIndex[bestSlot])).toString();
          String minText = new StringBuffer().append((rMin < 10 ? "0" : "")).append(Integer.toString(rMin)).toString();
          String secText = new StringBuffer().append((rSec < 10 ? "0" : "")).append(Integer.toString(rSec)).toString();
          String tenText = Integer.toString(rTen);
          drawText(graphics, rankS, -2, rowStart + row * rowLen, -1, this.fontId, 7, null);
          drawText(graphics, nameS, 2, rowStart + row * rowLen, -1, this.fontId, 7, null);
          drawText(graphics, prefix, 75, rowStart + row * rowLen, -1, this.fontId, 7, null);
          drawText(graphics, minText, 77, rowStart + row * rowLen, 32776, this.fontId, 7, null);
          drawText(graphics, "'", 97, rowStart + row * rowLen, 32768, this.fontId, 7, null);
          drawText(graphics, secText, 95, rowStart + row * rowLen, 32776, this.fontId, 7, null);
          drawText(graphics, ",", 116, rowStart + row * rowLen, 32768, this.fontId, 7, null);
          drawText(graphics, tenText, 115, rowStart + row * rowLen, 32776, this.fontId, 7, null);
          prefix = "+";
          // After the last track (6), leading the standings sets outcome 4 and otherwise 3, which
          // initMenu reads.
          if (row == 0 && this.selectedTrack == 6 && bestSlot == 0) {
            instance.saveData[67] = 4;
          } else if (row == 0 && this.selectedTrack == 6) {
            instance.saveData[67] = 3;
          }
        }
      }
      this.listDrawn = true;
      break;
    }
    default:
      break;
    }
  }

  private void loadTrack(int trackIdx) {
    // trackConfigs per track: [0] pairs of racePacks slot and packPaths index, [1] skyColor
    // and groundColor, [2] the roadPaths index for roadImage, [3] the horizonPaths index for the
    // horizon, [4] the table index of segmentData.
    int length = this.trackConfigs[trackIdx][0].length;
    // Registers each (slot, pack) pair in order, so racePacks[slot] holds the handle that
    // paintRace uses for tiles and frames.
    int cursor = 0;

    while (cursor < length) {
      int slot = this.trackConfigs[trackIdx][0][cursor++];
      this.racePacks[slot] = registerPack(this.packPaths[this.trackConfigs[trackIdx][0][cursor++]]);
    }
    buildSprites();
    loadImages();
    System.gc();
    this.roadImage = loadImage(this.roadPaths[this.trackConfigs[trackIdx][2][0]]);
    this.horizonImage = loadImage(this.horizonPaths[this.trackConfigs[trackIdx][3][0]]);
    this.horizonWidth = this.horizonImage.getWidth();
    this.skyColor = this.trackConfigs[trackIdx][1][0];
    this.groundColor = this.trackConfigs[trackIdx][1][1];
    this.trackDataId = this.trackConfigs[trackIdx][4][0];
    this.segmentData = loadIntTable2D(this.trackDataId);
  }

  /**
   * In mode 0, builds an 8-row result. Opponents start at the track's reference time, and each
   * later place adds 10 s ± 5 s (6553600 ± 3276800 in 16.16). The player takes the first place
   * whose time is not faster. Winning saves the standings and moves byte 2 to the next track, up
   * to 6. In mode 1 only the best time is kept.
   */
  private void finishRace(int time) {
    this.trackIndex = this.selectedTrack;
    if (instance.saveData[64] == 0) {
      int opponents = 0;
      int gapSum = 0;
      int playerLead = 0;
      int placed = 0;
      boolean[] chosen = new boolean[7];
      for (int i = 0; i < 8; i++) {
        if (placed == 0 && this.bestTimes[this.selectedTrack] + gapSum >= time) {
          placed = 1;
          this.resultTable[i * 2 + 0] = 0;
          if (gapSum == 0) {
            if (this.trackBestTime > time) {
              this.trackBestTime = time;
            }
            this.resultTable[1] = time;
            playerLead = this.bestTimes[this.selectedTrack] - time;
            instance.saveData[67] = 2;
          } else {
            this.resultTable[i * 2 + 1] = time - this.bestTimes[this.selectedTrack];
            if (i == 0) {
              instance.saveData[67] = 2;
            } else {
              instance.saveData[67] = 3;
            }
          }
          this.rankTimes[0] += time;
        } else if (opponents < 7) {
          int pick;
          // Random opponents from slots 1–7, stepping past ones already placed.
          for (pick = absInt(this.random.nextInt() % 7); chosen[pick]; pick++, pick %= 7) {
          }
          chosen[pick] = true;
          this.resultTable[i * 2 + 0] = pick + 1;
          if (gapSum == 0) {
            this.resultTable[i * 2 + 1] = this.bestTimes[this.selectedTrack];
          } else {
            // After the player leads, opponents show their gap behind the player; otherwise their
            // gap behind the leader.
            this.resultTable[i * 2 + 1] = gapSum + playerLead;
          }
          this.rankTimes[pick + 1] += this.bestTimes[this.selectedTrack] + gapSum;
          opponents++;
        }
        gapSum += 6553600 + this.random.nextInt() % 3276800;
      }
      if (placed == 0) {
        this.resultTable[14] = 0;
        this.resultTable[15] = time - this.bestTimes[this.selectedTrack];
        this.rankTimes[0] += time;
      }
      if (instance.saveData[67] == 2) {
        for (int i = 0; i < 8; i++) {
          this.saveData[4 + (i * 4) + 0] = (byte) (this.rankTimes[i] & 255);
          this.saveData[4 + (i * 4) + 1] = (byte) ((this.rankTimes[i] >> 8) & 255);
          this.saveData[4 + (i * 4) + 2] = (byte) ((this.rankTimes[i] >> 16) & 255);
          this.saveData[4 + (i * 4) + 3] = (byte) ((this.rankTimes[i] >> 24) & 255);
        }
        this.selectedTrack++;
        if (this.selectedTrack > 6) {
          this.selectedTrack = 6;
        }
        instance.saveData[2] = (byte) this.selectedTrack;
      }
    } else if (this.trackBestTime > time) {
      this.trackBestTime = time;
    }
    // The track best is written back in both modes, even when unchanged.
    this.saveData[36 + (this.trackIndex * 4) + 0] = (byte) (this.trackBestTime & 255);
    this.saveData[36 + (this.trackIndex * 4) + 1] = (byte) ((this.trackBestTime >> 8) & 255);
    this.saveData[36 + (this.trackIndex * 4) + 2] = (byte) ((this.trackBestTime >> 16) & 255);
    this.saveData[36 + (this.trackIndex * 4) + 3] = (byte) ((this.trackBestTime >> 24) & 255);

    writeRecord("S", this.saveData, 64);
  }

  /**
   * Clears the save, turns sound and vibration on (bytes 0 and 1), writes the default times and
   * starts the series at track 0.
   */
  private void resetSave() {
    for (int i = 0; i < this.saveData.length; i++) {
      this.saveData[i] = 0;
    }
    this.saveData[0] = 1;
    this.saveData[1] = 1;
    for (int i = 0; i < 32; i++) {
      this.saveData[4 + i] = 0;
    }
    writeDefaultTimes();
    this.saveData[2] = 0;
    writeRecord("S", this.saveData, 64);
  }

  /**
   * Copies the six reference times into bytes 36–59 and their sum into 60–63, all little-endian.
   */
  private void writeDefaultTimes() {
    int total = 0;
    for (int i = 0; i < 6; i++) {
      this.saveData[36 + (i * 4) + 0] = (byte) (this.bestTimes[i] & 255);
      this.saveData[36 + (i * 4) + 1] = (byte) ((this.bestTimes[i] >> 8) & 255);
      this.saveData[36 + (i * 4) + 2] = (byte) ((this.bestTimes[i] >> 16) & 255);
      this.saveData[36 + (i * 4) + 3] = (byte) ((this.bestTimes[i] >> 24) & 255);
      total += this.bestTimes[i];
    }
    this.saveData[60] = (byte) (total & 255);
    this.saveData[61] = (byte) ((total >> 8) & 255);
    this.saveData[62] = (byte) ((total >> 16) & 255);
    this.saveData[63] = (byte) ((total >> 24) & 255);
  }

  /**
   * Maps key codes to bits. Numeric keys and the negative codes -59 to -62, -26, -4 and -1 are
   * both accepted. A press (kind 0) sets held and pressed and clears released. A release (kind 2)
   * sets entries 2 and 3 and clears 4. Unknown keys are ignored.
   */
  private void handleKey(int key, int kind) {
    int bit;
    switch (key) {
    case -62:
    case KEY_NUM6:
      bit = 8;
      break;
    case -61:
    case KEY_NUM4:
      bit = 4;
      break;
    case -60:
    case KEY_NUM8:
      bit = 2;
      break;
    case -59:
    case KEY_NUM2:
      bit = 1;
      break;
    case -26:
    case KEY_NUM0:
    case KEY_NUM5:
      bit = 16;
      break;
    case -4:
      bit = 16777216;
      break;
    case -1:
      bit = 33554432;
      break;
    case KEY_NUM1:
    case KEY_NUM7:
      bit = 32;
      break;
    case KEY_NUM3:
    case KEY_NUM9:
      bit = 64;
      break;
    default:
      return;
    }

    this.keyStates[kind] |= bit;
    this.keyStates[kind + 1] |= bit;
    this.keyStates[kind + 2] &= ~bit;
  }

  /**
   * Builds four 32×32 tiles from frame 1, turned by the drawRegion transforms in tileTransforms,
   * each copied to an immutable image.
   */
  private void loadIntro() {
    // Frame 1 of pack "/4" is the source for the tiles, since this is the only pack registered.
    setSpriteCount(0);
    freeImages();
    registerPack("/4");
    buildSprites();
    loadImages();
    this.tileImages = new Image[4];
    for (int i = 0; i < 4; i++) {
      this.tileImages[i] = Image.createImage(32, 32);
      Graphics graphics;
      (graphics = this.tileImages[i].getGraphics()).setClip(0, 0, 32, 32);
      drawFrame(graphics, 0, 0, 1, this.tileTransforms[i]);
      this.tileImages[i] = Image.createImage(this.tileImages[i]);
    }
    this.titleImage = loadImage("/7");
    prefetchSound(0);
    // The intro starts in phase 3 with a 12-second timer.
    setPhase(3, 12000);
    this.menuPending = false;
    this.phaseTicks = 0;
    System.gc();
  }

  private void setPhase(int newPhase, int ms) {
    this.phase = newPhase;
    setTimer(ms);
  }

  private void releaseIntro() {
    this.tileImages = null;
    setSpriteCount(0);
    freeImages();
    System.gc();
  }

  /**
   * Phase 3 queues sound 0 on its first tick, then waits at least 15 ticks and until its timer
   * ends or a key is pressed. Phase 4 starts phase 1 for 6 s and flags the menu load. Phase 1
   * swaps the intro sprites for the menu's, then waits the same way. Phase 2 drops the title, and
   * phase 0 returns 2 so run() shows the menu.
   */
  private byte updatePhase() {
    switch (this.phase) {
    case 0:
      this.timerDone = true;
      return 2;
    case 1:
    case 3:
      if (this.phaseTicks == 0) {
        queueSound(0);
        break;
      }
      if (this.phaseTicks == 1 || this.phaseTicks <= 15) {
        break;
      }
      if (this.menuPending) {
        stopCurrentFromStatic();
        freeImages();
        releaseIntro();
        initMenu();
        this.menuPending = false;
      }
      if (!this.timerDone && (this.keysPressed & 50331679) == 0) {
        break;
      }
      this.phase++;
      break;
    case 2:
      // The title shows until here, so its image is released as it ends.
      this.titleImage = null;
      setPhase(0, 0);
      break;
    case 4:
      setPhase(1, 6000);
      this.menuPending = true;
      break;
    default:
      break;
    }

    this.phaseTicks++;
    return 0;
  }

  /**
   * Phases 1 and 2 show the title with string 8 outlined by four black copies. Phases 3 and 4
   * scroll the four rotated tiles over the screen with green scanlines and two jittering,
   * occasionally blinking sprites.
   */
  private void paintPhase(Graphics graphics) {
    switch (this.phase) {
    case 1:
    case 2:
      if (this.titleImage != null) {
        graphics.drawImage(this.titleImage, 132 - this.titleImage.getWidth() >> 1, 176 - this.titleImage.getHeight(), 0);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.drawString(instance.getString(8), 7, 160, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(instance.getString(8), 5, 160, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(instance.getString(8), 6, 161, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(instance.getString(8), 6, 159, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(instance.getString(8), 6, 160, Graphics.BOTTOM | Graphics.LEFT);
        return;
      }
      break;
    case 3:
    case 4: {
      // drift is 0 or 1, so the random offsets are applied only on some frames.
      int span = randomInt(15) + 1;
      int drift = this.frameCount % span * 2 / span;
      for (int row = 0; row < 6; row++) {
        int idx = this.frameCount + row;
        for (int col = 0; col < 5; col++) {
          graphics.drawImage(this.tileImages[idx++ & 3], col * 32, row * 32, 0);
        }
      }
      graphics.setColor(10070528);
      for (int ln = 0; ln < 88; ln++) {
        graphics.drawLine(0, ln * 2, 132, ln * 2);
      }
      if (this.frameCount % (30 + randomInt(5)) != 0) {
        drawFrame(graphics, 2 + randomInt(4) * drift, 74 + randomInt(3) * drift, 0, 0);
      }
      if (this.frameCount % (20 + randomInt(6)) != 0) {
        drawFrame(graphics, 46 + randomInt(2) * drift, 132 + randomInt(1) * drift, 5, 0);
        return;
      }
      break;
    }
    default:
      return;
    }
  }

  /**
   * Returns 0 to bound inclusive.
   */
  private int randomInt(int bound) {
    int value;
    if ((value = this.random.nextInt()) < 0) {
      value = -value;
    }
    return value % (bound + 1);
  }

  /**
   * Sets up the fixed tables and the save buffer, then starts the game thread. Loading and showing
   * the canvas happen on that thread in initGame.
   */
  public GameCanvas(CTmidlet midlet) {
    CanvasRegistry.register(this);
    this.soundMimeTypes = new String[] {"audio/amr", "audio/wav", "audio/midi"};
    this.soundTypes = new int[] {2, 2, -1, 2, 2, -1, -1};
    this.soundPaths = new String[] {"/19", "/5", "", "/16", "/17", "", ""};
    this.players = new Player[7];
    this.releaseThreshold = Player.PREFETCHED;
    this.currentSound = -1;
    this.previousSound = -1;
    this.resourceNames = new String[] {"/4", "/1", "/21", "/20", "/0"};
    this.packSizes = new int[this.resourceNames.length];
    this.frameCounts = new short[this.resourceNames.length];
    this.tileCounts = new short[this.resourceNames.length];
    this.cellCounts = new short[this.resourceNames.length];
    this.spriteCounts = new short[this.resourceNames.length];
    this.imageCounts = new short[this.resourceNames.length];
    this.comboKeys = new int[] {1, 4, 4, 1, 2, 8, 8, 2};
    this.rankIndex = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
    this.bestTimes = new int[] {127533056, 124780544, 114884608, 134676480, 111149056, 110690304};
    this.sidePatterns = new int[][] {
        {-1, 0, 0, Integer.MAX_VALUE},
        {3147786, 230, 1, 16, 3147783, 160, 1, 16, 3147786, 230, 1, 22, 16078850, 160, 1, 22, 3147786, 230, 1,
            16, 2099208, 160, 1, 16, 3147786, 230, 1, 22, 16078848, 160, 1, 22},
        {3147786, 230, 1, 16, 1050633, 160, 1, 16, 2099211, 230, 5, 22, 16078850, 160, 1, 22, 3147786, 230, 1,
            16, 1050633, 160, 1, 16, 2099211, 230, 5, 22, 16078849, 160, 1, 22},
        {2099211, 230, 1, 16, 1050633, 160, 1, 16, 1050636, 230, 5, 22, 6436869, 190, 1, 22},
        {16295939, 230, 1, 23, 2099211, 210, 2, 22, 2099208, 160, 1, 24, 16295939, 230, 5, 25, 16078848, 160, 2,
            20, 2099211, 210, 2, 22, 16295939, 230, 5, 20, 2099208, 160, 2, 16, 2099211, 210, 2, 22, 10782724, 230,
            2, 20, 16078849, 160, 3, 20},
        {6436869, 160, 1, 19, 3147783, 160, 1, 21, 10782724, 160, 2, 15, 2099208, 160, 2, 19, 2099211, 210, 2,
            20},
        {10782724, 230, 1, 17, 1050636, 210, 2, 18, 1050633, 160, 1, 19, 6436869, 230, 3, 20, 2099208, 160, 1,
            25, 1050636, 210, 2, 22, 10782724, 230, 2, 25},
        {1050631, 210, 1, 20, 5244936, 210, 1, 20, 1050631, 210, 1, 20, 16295938, 210, 1, 20, 1050631, 210, 1,
            20, 2099210, 210, 1, 20, 6436868, 210, 1, 20, 16295938, 210, 1, 20},
        {1050631, 210, 2, 20, 5244936, 210, 1, 25, 10782723, 210, 2, 20, 4196361, 190, 1, 30, 1050631, 210, 2,
            23, 6436868, 210, 2, 28, 15730689, 190, 1, 30},
        {1050631, 230, 2, 40, 6436868, 210, 1, 50, 1050631, 230, 4, 40, 4196361, 190, 2, 30},
        {5244936, 210, 1, 20, 1050631, 210, 1, 20, 1050631, 210, 1, 20, 1050631, 210, 1, 20, 16295938, 210, 1,
            20, 16295938, 210, 1, 20, 2099210, 210, 1, 20, 6436868, 210, 1, 20},
        {10782723, 210, 2, 20, 4196361, 210, 1, 25, 1050631, 210, 2, 20, 5244936, 190, 1, 30, 1050631, 210, 2,
            23, 3221509, 210, 2, 28, 15730688, 190, 1, 30},
        {1050631, 210, 4, 20, 2099210, 210, 1, 25, 1050631, 210, 3, 20, 6436868, 210, 2, 28}};
    this.objectCodes = new int[] {6, 8, 7, 6436869, 10782724, 16295939, 1050633, 2099208, 3147783, 4196358, 3221509, 6436868,
        10782723, 16295938, 2099210, 4196361, 5244936, 1050631};
    this.packPaths = new String[] {"/1", "/21", "/20"};
    this.roadPaths = new String[] {"/11", "/10"};
    this.horizonPaths = new String[] {"/12", "/13", "/14", "/15"};
    this.trackConfigs = new int[][][] {
        {{0, 0, 1, 2}, {13614949, 16573652}, {1}, {2}, {5}},
        {{0, 0, 1, 1}, {16572060, 11925759}, {0}, {0}, {6}},
        {{0, 0, 1, 1}, {16572060, 13036284}, {0}, {1}, {7}},
        {{0, 0, 1, 2}, {13614949, 11844301}, {1}, {3}, {8}},
        {{0, 0, 1, 2}, {13614949, 16573652}, {1}, {2}, {9}},
        {{0, 0, 1, 2}, {13614949, 11844301}, {1}, {3}, {10}}};
    this.tileTransforms = new int[] {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    this.saveData = new byte[69];
    this.keyStates = new int[5];

    GameCanvas.instance = this;
    this.midlet = midlet;
    this.display = Display.getDisplay(midlet);
    this.repaintPending = false;
    this.forceRepaint = false;
    this.pendingShow = false;
    this.exiting = false;
    this.paused = false;
    this.initializing = true;
    new Thread(this).start();
  }

  /**
   * Runs once, on the game thread. It loads or creates the save, reads pack headers, clears the
   * session bytes, then loads strings, players and menu tables. It builds the intro last and only
   * then shows the canvas, full screen. It returns true on every path.
   */
  private boolean initGame() {
    if (this.initializing) {
      System.gc();
      this.timerDone = true;
      this.random = new Random(System.currentTimeMillis());
      if (!readRecord("S", this.saveData)) {
        resetSave();
      }
      instance.resetSoundState();
      loadSpriteInfo();
      setBounds(0, 0, 132, 176);
      for (int i = 64; i < this.saveData.length; i++) {
        this.saveData[i] = 0;
      }
      loadStrings("/18", 0);
      instance.preparePlayers();
      loadMenuTables();
      this.frameDeadline = System.currentTimeMillis();
      this.frameCount = 0;
      loadIntro();
      this.screenMode = 3;
      this.display.setCurrent(this);
      this.setFullScreenMode(true);
      System.gc();
      this.initializing = false;
    }
    return true;
  }

  public final void run() {
    if (!initGame()) {
      GameCanvas.instance = null;
      this.midlet.exitApp();
      return;
    }

    // One frame: poll keys, update the current mode (which may switch modes), start queued sound,
    // handle vibration, repaint, then wait out the 66 ms frame.
    while (!this.exiting) {
      pollKeys();
      switch (this.screenMode) {
      case 1:
        switch (updateMenu()) {
        case 1:
          this.exiting = true;
          leaveMenu();
          break;
        case 3:
          this.keysDown = 0;
          this.keysPressed = 0;
          leaveMenu();
          initRace();
          updateRace();
          this.screenMode = 2;
          break;
        default:
          break;
        }
        break;
      case 2:
        switch (updateRace()) {
        case 2:
          this.keysDown = 0;
          this.keysPressed = 0;
          endRace();
          initMenu();
          updateMenu();
          this.screenMode = 1;
          break;
        default:
          break;
        }
        break;
      case 3:
        switch (updatePhase()) {
        case 2:
          this.screenMode = 1;
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }

      instance.processPendingSound();

      // A new vibration request stops any current one and starts its own. Vibration is stopped
      // once its end time passes.
      if (this.vibrateMs != 0) {
        synchronized (this) {
          try {
            this.display.vibrate(0);
            this.display.vibrate(this.vibrateMs);
          } catch (Exception e) {
          }
        }
        this.vibrateEnd = System.currentTimeMillis() + this.vibrateMs;
        this.vibrateMs = 0;
      } else if (System.currentTimeMillis() > this.vibrateEnd) {
        synchronized (this) {
          try {
            this.display.vibrate(0);
          } catch (Exception e) {
          }
        }
        this.vibrateEnd = Long.MAX_VALUE;
      }

      // Repaints synchronously and yields until paint clears repaintPending, so updates and
      // drawing never overlap. Paused frames skip drawing.
      if (!this.paused) {
        instance.repaintPending = true;
        instance.repaint(0, 0, 132, 176);
        instance.serviceRepaints();
        do {
          Thread.yield();
        } while (instance.repaintPending);
      }

      do {
        Thread.yield();
      } while (this.frameDeadline > System.currentTimeMillis());
      // The next deadline is set after the wait, so a slow frame delays later ones instead of
      // being made up.
      this.frameDeadline = System.currentTimeMillis() + 66L;
      this.frameCount++;
      if (!this.timerDone && System.currentTimeMillis() >= this.timerEnd) {
        this.timerDone = true;
      }
    }
    // A last repaint with exiting set shows the wait message before sounds stop and the MIDlet
    // exits.
    instance.repaintPending = true;
    instance.repaint(0, 0, 132, 176);
    instance.serviceRepaints();
    do {
      Thread.yield();
    } while (instance.repaintPending);
    instance.stopAllSounds();
    synchronized (this) {
      try {
        this.display.vibrate(0);
      } catch (Exception e) {
      }
    }

    this.setFullScreenMode(false);
    this.midlet.exitApp();
  }

  /**
   * Draws the current mode only when run() asked for a frame. A repaint after showNotify is forced
   * into a full redraw.
   */
  protected final void paint(Graphics graphics) {
    if (!this.initializing) {
      if (this.pendingShow) {
        this.pendingShow = false;
        this.repaintPending = true;
        this.forceRepaint = true;
      }
      if (this.repaintPending) {
        switch (this.screenMode) {
        case 1:
          paintMenuScreen(graphics);
          break;
        case 2:
          paintRace(graphics);
          break;
        case 3:
          paintPhase(graphics);
          break;
        default:
          break;
        }
      }
    }

    if (this.exiting) {
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 132, 176);
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(16777215);
      graphics.drawString("Please wait...",
          132 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Please wait...") >> 1,
          72 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 2,
          Graphics.BOTTOM | Graphics.LEFT);
    }
    this.repaintPending = false;
    this.forceRepaint = false;
  }

  /**
   * Pausing stops all sound and vibration and opens the pause box in a race. Repeat calls return
   * early.
   */
  protected final synchronized void hideNotify() {
    if (this.paused) {
      return;
    }
    this.paused = true;
    System.gc();
    instance.stopAllSounds();
    synchronized (this) {
      try {
        this.display.vibrate(0);
      } catch (Exception e) {
      }
    }

    if (!this.exiting && this.screenMode == 2) {
      pauseRace();
    }
  }

  protected final synchronized void showNotify() {
    if (!this.paused) {
      return;
    }
    this.paused = false;
    System.gc();
    this.pendingShow = true;
  }

  /**
   * Takes the pressed and held snapshots for this frame. Pressed bits still held are then cleared,
   * held bits of released keys are dropped, and the released set is emptied. Left with right, or
   * up with down, cancel in keysDown.
   */
  private synchronized void pollKeys() {
    this.keysPressed = this.keyStates[1];
    this.keysDown = this.keyStates[0];
    this.keyStates[1] &= ~this.keyStates[0];
    this.keyStates[0] &= ~this.keyStates[2];
    this.keyStates[2] = 0;
    if ((this.keysDown & 12) == 12)
      this.keysDown &= -13;
    if ((this.keysDown & 3) == 3)
      this.keysDown &= -4;
  }

  protected final synchronized void keyPressed(int key) {
    handleKey(key, 0);
  }

  protected final synchronized void keyReleased(int key) {
    handleKey(key, 2);
  }

  private void setTimer(int ms) {
    this.timerEnd = System.currentTimeMillis() + ms;
    this.timerDone = false;
  }

  /**
   * Requests are dropped when silent is set or vibration is off in save byte 1; run() starts the
   * accepted request.
   */
  private void vibrate(int ms) {
    if (this.silent) {
      return;
    }
    if (this.saveData[1] != 0) {
      this.vibrateMs = ms;
    }
  }

}
