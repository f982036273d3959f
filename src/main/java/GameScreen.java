/*
 * Runs a small side-view fighting game on one game canvas: start-up loading, a character editor,
 * squad selection, the level simulation and its drawing, tournament rankings, sound playback and
 * saving to record stores. Work is split over threads that run() tells apart by comparing the
 * current thread with gameThread, blinkThread and loaderThread; replacing or clearing one of those
 * fields ends that thread's loop. The game thread calls updateGame and then repaints about every
 * 100 ms, and the integer phase picks what both do: 5 loads everything through initGame, 0 is the
 * main menu, 1 builds a squad and runs a level, 2 is the character screen. Key presses go through
 * keyPressed, updateKeyState and handleInput into moveDirection, actionType and actionMode, which
 * updateGame reads on the next tick and keyReleased clears. Level state (tileData, actors, the
 * bullet and effect pools, spawn timers) is rebuilt by loadLevel and shared without locking
 * between the update code and paint.
 */
import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.color_game.Layer;
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.media.Controllable;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

   /**
    * Most recently created manager; callers address managers by the index that addLayerManager
    * returned, not through this field.
    */
   LayerManager layerManager;
   /**
    * Holds every LayerManager in creation order; layerHud, layerSprites, layerEffects and
    * layerFloor are positions in it, so managers must not be removed or reordered.
    */
   Vector layerManagers = new Vector();

   public MainMidlet midlet;

   Image titleImage;
   /**
    * Three parallel caches filled by playSound: the same position in soundIds, soundTypes and
    * soundPlayers describes one sound. Type 1 means the player entry is a MelodyComposer; 3, 4 and
    * 5 mean a media Player built from a .mid, .wav or other file. Entries are appended together
    * and, when player creation fails, the last id and type are removed together so the positions
    * stay aligned.
    */
   Vector soundPlayers = new Vector();
   Vector soundTypes = new Vector();
   Vector soundIds = new Vector();

   /**
    * Volume handed to each Player's VolumeControl just before it starts, for cached and new
    * players alike.
    */
   private int volumeLevel = 100;

   public Thread workerThread = null;
   int pendingTicks = 0;
   public boolean touchMode = false;
   /**
    * Raw bytes of resource 5, read in initMidlet.
    */
   public byte[] keyCodes;

   /**
    * One bit per key for keyState; updateKeyState sets at most one of them per press and
    * handleInput tests them in a fixed priority order.
    */
   public static final int KEY_0_BIT = 0x1;
   public static final int KEY_1_BIT = 0x2;
   public static final int KEY_2_BIT = 0x4;
   public static final int KEY_3_BIT = 0x8;
   public static final int KEY_4_BIT = 0x10;
   public static final int KEY_5_BIT = 0x20;
   public static final int KEY_6_BIT = 0x40;
   public static final int KEY_7_BIT = 0x80;
   public static final int KEY_8_BIT = 0x100;
   public static final int KEY_9_BIT = 0x200;
   public static final int KEY_STAR_BIT = 0x400;
   public static final int KEY_POUND_BIT = 0x800;
   public static final int KEY_UP_BIT = 0x1000;
   public static final int KEY_DOWN_BIT = 0x2000;
   public static final int KEY_LEFT_BIT = 0x4000;
   public static final int KEY_RIGHT_BIT = 0x8000;
   public static final int KEY_FIRE_BIT = 0x10000;
   public static final int KEY_SOFT_LEFT_BIT = 0x20000;
   public static final int KEY_SOFT_RIGHT_BIT = 0x40000;
   public static final int KEY_GAME_A_BIT = 0x80000;
   public static final int KEY_GAME_B_BIT = 0x100000;
   public static final int KEY_GAME_C_BIT = 0x200000;
   public static final int KEY_GAME_D_BIT = 0x400000;
   public static final int KEY_SPECIAL_BIT = 0x800000;
   public static final int KEY_ALT_BIT = 0x1000000;
   public static final int KEY_MENU_BIT = 0x2000000;
   public static final int KEY_BACK_BIT = 0x4000000;
   /**
    * Two extra key codes read in initMidlet from lookup values 5000 and 5001; a press of the first
    * sets KEY_LEFT_BIT, which handleInput treats as the pause key during a level.
    */
   public static final int CUSTOM_KEY_COUNT = 2;
   public int[] customKeyCodes = new int[2];
   /**
    * Rebuilt from zero on every press and release, so it holds at most one key bit at a time.
    */
   protected long keyState;

   public final int SOUND_ENABLED_FLAG = 0x0a;
   public final int VIBRATE_FLAG = 0x14;
   public final int LIGHT_FLAG = 0x04;
   public final int SCREEN_FLAG = 0x04;

   public int maxCharacters;

   MainMidlet midletRef;

   /**
    * Record store names addressed by index: 0 holds the player profile, 1 the tournament state, 2
    * the options, 4 the photo pixels, 5 the created fighters and 6 the framed 20x20 pictures.
    */
   final static String[] recordStoreNames = { "RSPL", "RSTU", "RSOPT", "RSWAR", "RSPHO", "RSSMS", "RSMAX" };
   /**
    * Level file suffix for each gameMode; loadLevel opens "/l" + arena + suffix + ".lvl", so arena
    * 2 in mode 3 reads /l2kh.lvl.
    */
   final static String[] levelSuffixes = { "bt", "bt", "bt", "kh", "cc" };
   /**
    * Number of arenas per gameMode; startGame draws a random arena from it when the mode is
    * random.
    */
   final static int[] levelCounts = { 4, 4, 4, 4, 4 };
   // String ids of the first level title for each game mode
   final static int[] levelTitleIds = { 301, 301, 301, 330, 360 };
   /**
    * Player profile, saved as nine ints: 0 the face image index, 1 the weapon image index, 2 to 5
    * the four stats that cost points, 6 experience, 7 level and 8 free points as computed by
    * computeStats.
    */
   int[] playerStats = new int[9];
   /**
    * Lower bound for each of the four stats in the editor: a stat can only be lowered while above
    * its limit, unless nameEntered is set.
    */
   int[] statLimits = new int[4];
   String playerName = "Player";
   /**
    * Vertical offset of the marker drawn above the player and its per-frame change; paint runs the
    * pair as a small bounce.
    */
   public int markerOffset = 0;
   public int markerSpeed = 0;
   final static int MAX_MENU_ITEMS = 5;
   /**
    * Saved options: 0 turns sound on, 1 switches the backlight, 2 enables vibration when a
    * human-controlled fighter collides, 3 doubles every time limit and the kill target, 4 selects
    * looping music instead of sound effects.
    */
   boolean[] optionFlags = new boolean[5];
   /**
    * Filled by loadFonts: 0 large bold monospace for the loading text, 1 bold and 2 plain in the
    * locale-dependent size, 3 plain medium, 4 bold underlined medium, 5 bold monospace in the
    * locale size.
    */
   Font[] fonts = new Font[6];
   public boolean nameEntered = false;
   public boolean editingStats = false;
   public boolean photoPreview = false;
   public int subMenuIndex = 0;
   /**
    * X position of the sliding photo picture in the editor; each paint sets it to (4 + x) / 2, so
    * from -20 it runs -8, -2, 1, 2, 3 and then stays at 3.
    */
   public int scrollOffset = -20;
   String labelLevel;
   String labelExp;
   String labelPoints;
   String messageText = null;
   public String[] helpLines = null;
   Image logoImage;
   /**
    * Index in rankOrder of the first of the four ranking rows shown in menu mode.
    */
   int listTopIndex = 0;
   int listCount = 0;
   /**
    * Set by the first press handled while it is clear, and cleared by resetState or after a
    * ranking scroll step, so each press scrolls the list by at most one row.
    */
   boolean scrolling = false;
   Image frameImage;

   int recordCount = 0;
   public boolean paused = false;

   public final int CMD_NONE = 0;
   public final int CMD_FIRE = 1;
   public final int CMD_UP = 2;
   public final int CMD_DOWN = 3;
   public final int CMD_LEFT = 4;
   public final int CMD_RIGHT = 5;
   public final byte defaultCommand = CMD_NONE;

   /**
    * Screen state shared by updateGame, paint and run: 5 loads the game, 0 is the main menu, 1
    * sets up and runs a level, 2 is the character screen; in phases 2 and 4 run performs a single
    * update instead of looping.
    */
   public int phase = 0;
   /**
    * Index of the game type, one of the MODE_ constants; it indexes levelSuffixes, levelCounts and
    * levelTitleIds, and -1 means none chosen yet.
    */
   public int gameMode = -1;
   public int arena;
   public boolean tournament;
   public boolean musicEnabled = true;
   /**
    * Length of a level in milliseconds; -1 means the level has no clock and ends instead when a
    * fighter reaches lockedTarget kills.
    */
   public long levelTimeLimit = 120000L;
   public long levelStartTime;
   boolean levelOver = false;
   boolean timerRunning = false;
   int endCounter = 0;
   String levelName;
   int squadSize = 4;
   String[] squadNames;
   int[] squadIndices;
   /**
    * Colour value written in place of transparent pixels when images are saved; pixels read back
    * with exactly this value are restored with a zero alpha byte, all others are made opaque.
    */
   static final int TRANSPARENT_RGB = 7799014;
   Image backgroundImage;
   Image buttonImage;
   Image tileImage;
   Image cachedScreenImage;
   Image endScreenImage;
   Image menuBackground;
   Image tileSetImage;
   Image crownImage = null;
   Image gameOverImage = null;
   Image winLeftImage;
   Image winRightImage;
   /**
    * Height of the results image uncovered so far at the end of a level; paint grows it toward the
    * canvas height.
    */
   int endScreenY = 0;
   Image[] characterImages;
   Image[] weaponImages;

   /**
    * Positions in layerManagers: layerHud is created in the constructor and the other three in
    * initGame, and paint draws them in a fixed order.
    */
   int layerHud;
   int layerSprites;
   int layerEffects;
   int layerFloor;

   /**
    * Map positions of the cells valued 53 to 64, whose values updateGame cycles every tick.
    */
   int[] animatedTiles;

   Image nameImage;
   Image hudBarImage;
   Image parallaxImage;
   /**
    * Horizontal offset of the two winning halves drawn when a level ends; loadLevel sets it to
    * screenWidth - 1.
    */
   int endScreenX;
   /**
    * Divisors that slow the parallax background relative to the camera, computed in loadLevel from
    * the map and background sizes.
    */
   int parallaxDivX;
   int parallaxDivY;
   Image pictureImage = null;
   /**
    * Codes stored in moveDirection, actionType and actionMode by handleInput and read by
    * updateGame.
    */
   final byte LEFT = 1;
   final byte RIGHT = 2;
   final byte UP = 3;
   final byte DOWN = 4;
   final byte DIR_FIRE = 5;
   final byte DIR_ALT = 6;
   int moveDirection;
   int actionType;
   int actionMode;
   long lastKeys;
   /**
    * Values for gameMode; MODE_RANDOM is replaced in startGame by Fighter.randomInt(3) + 1.
    */
   static final int MODE_RANDOM = 0;
   static final int MODE_TIMED = 1;
   static final int MODE_KILLS = 2;
   static final int MODE_HILL = 3;
   static final int MODE_CROWN = 4;
   /**
    * Map positions marked -3 in the level file; they define the hill area and are emptied on load.
    */
   int[] hillTiles;
   /**
    * Kill count that ends a kills-mode level; -1 in the other modes.
    */
   int lockedTarget = -1;
   /**
    * Hill bounds in pixels set by loadLevel: the centres of the leftmost and rightmost hill
    * columns and the bottom edge of the hill row.
    */
   int goalLeft = 0;
   int goalRight = 0;
   int goalY = 0;
   long lastRefreshTime = 0L;
   /**
    * Index in actors of the fighter that picked up cell 79; in crown mode it scores a point each
    * scoring interval and paint draws the crown above it. -1 while nobody holds it.
    */
   int chasedId = -1;
   /**
    * Values of midlet.lookupValue for the matching numbers, read once in initGame and cut to a
    * byte.
    */
   byte config204;
   byte config205;
   byte config206;
   byte config207;
   byte config208;
   byte config209;
   byte config210;
   byte config217;
   byte config220;
   byte config221;
   final byte costMin = 1;
   final byte costBase = 32;
   final byte costStep = 4;
   final byte costBonus = 32;
   final byte keyCodeA = 0x47;
   final byte keyCodeB = 0x48;
   final byte keyCodeC = 0x39;
   final byte keyCodeD = 0x3c;
   final byte keyCodeE = 0x3d;
   final byte keyCodeF = 0x40;
   final byte actorWidth = 0x35;
   final byte actorHeight = 0x41;
   final byte actorRadius = 0x4f;
   final byte actorSpeed = 0x64;
   final byte actorFrames = 0x41;
   final byte actorMoves = 0x42;
   final byte actorDelay = 0x43;
   final byte actorLimit = 0x46;
   final byte actorMinX = 0x07;
   final byte actorMinY = 0x08;
   final byte actorOffsetX = -20;
   final byte actorOffsetY = -3;
   final byte actorMaxX = 0x50;
   final byte actorMaxY = 0x4f;
   final byte actorMaxZ = 0x49;
   final int tileCount = 7;
   /**
    * levelMapA is the playfield built from tileData with 10x10 pixel cells; levelMapB is the 4x4
    * parallax background built in loadAllImages.
    */
   TileMap levelMapA;
   TileMap levelMapB;
   /**
    * One byte per map cell in row-major order, index = column + row * mapWidth. Cells 1 to 32
    * other than 7 and 8 can be stood on, 53 to 64 are animated, 65 to 79 are pick-ups and active
    * cells, and 71 marks a HitBox cell that becomes 72 once triggered.
    */
   public byte[] tileData;
   /**
    * Per-cell flag taken from level values of -20 and below, -1 when none; loadLevel copies each
    * flag down onto the non-empty cells beneath it.
    */
   public byte[] tileFlags;

   // Level size in tiles
   public int mapWidth;
   public int mapHeight;

   /**
    * Playing-area size captured in loadFonts; screenHeight is the canvas height minus the 7-pixel
    * HUD strip, as getHeight reports it.
    */
   int screenWidth;
   int screenHeight;
   /**
    * Full canvas height, taken in initGame from the superclass so the HUD strip below screenHeight
    * can be drawn.
    */
   int fullHeight;

   /**
    * Live Trigger objects of the current level; each is dropped, with its sprite layer, on the
    * tick its update returns true.
    */
   public Vector entityList;
   public CollisionSprite[] sprites;
   /**
    * One HitBox per cell marked -1 in the level file, in map order; zoneMap finds the HitBox for a
    * map position when a fighter fires on a cell of value 71.
    */
   HitBox[] zones;
   Hashtable zoneMap = new Hashtable();
   Fighter[] actors;
   Fighter playerActor;
   /**
    * Nine bytes per opponent, built-in ones from /warrior.dat first and created ones after: 0 face
    * image and 1 weapon image, both counted from 1, 2 a value read as unsigned when not positive,
    * 3 to 5 further constructor values and 6 to 8 the values passed to configureAi. Squad entry n
    * uses row n - 1, since entry 0 is the player.
    */
   byte[][] unitStats;
   int[] exitIndices;
   public int aiActorId = 0;
   Image[] actorImages;
   boolean squadPicked = false;
   Image overlayImage;
   /**
    * AI route graph read by loadLevel: nodeTiles holds each node's map position,
    * linkTypes[source][target] the type of link between two nodes (0 for none), and
    * nodeLinks[target] the sources with a positive link into that target.
    */
   int[] nodeTiles;
   byte[][] linkTypes;
   byte[][] nodeLinks;
   int[] itemTiles;
   int[] zoneTiles;
   int[] bonusTiles;
   int nodeCount = 0;
   boolean[][] nodeBlocked;
   Vector pendingEvents;
   CollisionSprite[] actorSprites;
   /**
    * Live effects are packed in effectsList[0, effectCount) and finished ones wait in
    * effectPool[0, poolCount) for reuse by addEntity; loadLevel gives both arrays MAX_ENTITIES
    * (50) slots.
    */
   Effect[] effectsList;
   Effect[] effectPool;
   int effectCount = 0;
   int poolCount = 0;
   static final int MAX_ENTITIES = 50;
   /**
    * Bullets use the same packed live list and reuse pool as effects.
    */
   Bullet[] projectiles;
   Bullet[] projectilePool;
   int projectileCount = 0;
   int projectilePoolSize = 0;
   CollisionSprite[] projectileSprites;
   int spawnCount = 0;
   /**
    * Pending returns of picked-up items, packed in [0, spawnCount): ticks left, the value to
    * restore and its map position. They are sized by the number of cells 65 to 79 in the level,
    * and a picked cell stays empty until it returns, so the count cannot pass that size.
    */
   int[] spawnTimers;
   int[] spawnTypes;
   int[] spawnTargets;
   /**
    * Derived from the options: soundEnabled plays effects when sound is on and music off, musicOn
    * plays looping music when both are on, so at most one is true.
    */
   boolean soundEnabled = false;
   boolean musicOn = false;
   static final int[] TIMER_CONSTANTS = { 20 };
   /**
    * Ticks left before the next sound may start; updateGame lowers it by one per tick, not below
    * 0.
    */
   int soundCooldown = 0;
   int delayTimer = 0;
   boolean ending = false;
   boolean quitRequested = false;
   int tileIndex;
   int probeY;
   int checkRows;
   int subTileX;
   int subTileY;
   boolean levelRunning = false;
   boolean stopped = false;
   boolean commandsUpdated = false;
   boolean levelLoading = false;
   boolean[] levelSelected;
   int iterIndex;
   /**
    * Milliseconds since the frame start recorded at fixed points of updateGame: slots 6 + 3i and 7
    * + 3i for actor i, 17 after the tile updates and 18 before the camera moves.
    */
   long[] timings = new long[20];
   long startTime = 0L;
   long frameCounter = 0L;
   String statusText;
   String titleText;
   String roundLabel = null;
   String subtitleText;
   String loadingText = null;
   boolean redrawRequested = false;
   /**
    * Guard set for the whole of paint so a nested or overlapping call returns at once.
    */
   boolean painting = false;
   int scrollPos = 0;
   int cameraX = 0;
   int cameraYPos = 0;
   public static final int BLINK_INTERVAL = 4000;
   public int canvasWidth = 101;
   /**
    * Chooses the loader thread's work in run: 0 opens the picture screen, 1 sends the message, 2
    * confirms data, anything else loads the level images; after that loading, 4 goes on to
    * startGame and other values to the character screen.
    */
   public int loaderAction = 0;
   /**
    * run tells its roles apart by comparing the current thread with these fields; assigning a new
    * thread or null to gameThread or blinkThread makes the old loop end on its next pass.
    */
   public Thread gameThread = null;
   public Thread blinkThread = null;
   public Thread loaderThread = null;
   long lastTick = 0L;
   boolean loadingScreen = false;
   boolean loadingRepaint = false;
   boolean zonesEnabled = false;
   boolean inGame = false;
   boolean introDone = false;
   boolean initialized = false;
   Image tipImage = null;
   Image resultsTitleImage = null;
   String tipText;
   boolean pressedNext = false;
   boolean pressedPrev = false;
   int[] finishOrder;
   /**
    * Key-repeat counter for the ranking list: reset to 0 on a fresh press, lowered by repeated
    * presses, and set to 3 after each scroll step.
    */
   int repeatDelay = 0;
   /**
    * Progress of the end-of-level flow in handleInput: 0 before the results image is built, 1
    * after it, 2 once the ranking or the menu has been handled.
    */
   int resultStage = 0;
   boolean needsHudRedraw = false;
   boolean menuPaused = false;
   long pauseTime = 0L;
   boolean scoreAdded = false;
   int progressPercent = 0;
   boolean progressActive = false;
   boolean progressVisible = false;
   boolean menuMode = false;
   boolean skipNextMenu = false;
   boolean saveCreated = false;
   int rankCounter = 0;
   int scoreCursor = 0;
   /**
    * Tournament state: rankOrder lists character ids (0 is the player) sorted by score and shrinks
    * as characters drop out, while rankScores and rankNames are indexed by id.
    */
   int[] rankOrder;
   int[] rankScores;
   String[] rankNames;
   int savedLevel = 0;
   String bestPlaceText = null;
   /**
    * The four ids taking part in the player's tournament round; slot 0 is the player's id 0.
    */
   int[] pickedSquad;
   boolean rankingBusy = false;
   /**
    * Points for first place in the current round; place p earns rankBonus - p.
    */
   int rankBonus;
   boolean rankDone = false;
   boolean tournamentOver = false;
   int placeIndex = 0;
   static final int LARGE_SIZE = 144;
   static final int MEDIUM_SIZE = 132;
   long lastAnimTime = 0L;
   boolean blinkOn = true;
   boolean imagesLoaded = false;

   public void setMidlet(MainMidlet midlet) {
      this.midlet = midlet;
   }

   /**
    * Returns the new manager's position, which stays valid because managers are only appended: the
    * constructor's call gets 0 and initGame's three calls get 1, 2 and 3.
    */
   public int addLayerManager() {
      layerManager = new LayerManager();
      layerManagers.addElement(layerManager);
      return layerManagers.size() - 1;
   }

   public void playTone(int frequency, int duration) {
      Sound.playTone(frequency, duration);
   }

   public void playSoundDefault(int soundId) {
      playSound(soundId, false);
   }

   // First two bytes hold the tempo, the rest are note/length pairs
   private MelodyComposer buildMelody(byte[] noteData) {
      MelodyComposer composer = new MelodyComposer();
      int pos = 0;
      // The tempo is big-endian with a signed high byte: bytes 0 and 120 give 120, bytes 1 and 44
      // give 300.
      composer.setBPM(noteData[pos++] << 8 | noteData[pos++] & 0xFF);
      try {
         while (pos < noteData.length) {
            composer.appendNote(noteData[pos++] & 0xFF, noteData[pos++] & 0xFF);
         }
         return composer;
      } catch (Exception e) {
      }
      return composer;
   }

   /**
    * Plays one sound, stopping the others first, and does nothing while the midlet's sound setting
    * is off. A known id is played from the caches; the first request instead finds the data,
    * builds a melody or Player, caches it and starts it. With loop set a Player repeats until
    * stopped; melodies ignore the flag.
    */
   public void playSound(int soundId, boolean loop) {
      if (!midlet.soundEnabled)
         return;
      stopSounds();
      // Cached path: the same index finds the type and the object; a type other than 1, 3, 4 or 5
      // plays nothing.
      if (soundIds.indexOf(new Integer(soundId)) > -1) {
         int type = ((Integer) soundTypes.elementAt(soundIds.indexOf(new Integer(soundId)))).intValue();
         try {
            if (type == 1) {
               ((MelodyComposer) soundPlayers.elementAt(soundIds.indexOf(new Integer(soundId)))).getMelody().play();
            } else if (type == 3 || type == 4 || type == 5) {
               Player player = (Player) soundPlayers.elementAt(soundIds.indexOf(new Integer(soundId)));
               VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
               if (control != null) {
                  control.setLevel(volumeLevel);
               }
               player.setLoopCount(loop ? -1 : 1);
               player.start();
            }
         } catch (Exception e) {
         }
      } else {
         try {
            String extension = "";
            InputStream probe;
            // Resources are named "/_" plus the upper-case hex id, so id 66 gives /_42; the
            // extensions are tried in the order mid, mmf, wav, mel and the first one found wins.
            if ((probe = getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + ".mid")) != null) {
               extension = "mid";
            }
            if (extension.equals("") && (probe = getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + ".mmf")) != null) {
               extension = "mmf";
            }
            if (extension.equals("") && (probe = getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + ".wav")) != null) {
               extension = "wav";
            }
            if (extension.equals("") && (probe = getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + ".mel")) != null) {
               extension = "mel";
            }
            // Only the stream of the matching probe, or the last null one, is left here to close.
            if (probe != null) {
               probe.close();
            }
            if (!extension.equals("")) {
               soundIds.addElement(new Integer(soundId));
               // A .mel file is read whole into bytes and turned into a melody by buildMelody; it
               // is cached as type 1 and played once.
               if (extension.equals("mel")) {
                  soundTypes.addElement(new Integer(1));
                  DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/_" + Integer.toHexString(soundId).toUpperCase() + ".mel"));
                  ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                  int read;
                  while ((read = stream.read()) != -1) {
                     bytesOut.write(read);
                  }
                  stream.close();
                  byte[] melodyData = bytesOut.toByteArray();
                  bytesOut.close();
                  MelodyComposer composer = buildMelody(melodyData);
                  soundPlayers.addElement(composer);
                  composer.getMelody().play();
                  return;
               }
               // Types 3 to 5 all become media Players; the number only records which extension
               // was found.
               int type;
               if (extension.equals("mid")) {
                  type = 3;
               } else if (extension.equals("wav")) {
                  type = 4;
               } else {
                  type = 5;
               }
               soundTypes.addElement(new Integer(type));

               Player player;
               try {
                  player = Manager.createPlayer("_" + Integer.toHexString(soundId).toUpperCase() + "." + extension);
                  player.realize();
                  player.prefetch();
               } catch (Exception e) {
                  // Undoes the id and type appended above so the three caches stay the same
                  // length; the Player is not added.
                  soundTypes.removeElementAt(soundTypes.size() - 1);
                  soundIds.removeElementAt(soundIds.size() - 1);
                  return;
               }

               VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
               if (control != null) {
                  control.setLevel(volumeLevel);
               }
               soundPlayers.addElement(player);
               player.setLoopCount(loop ? -1 : 1);
               player.start();
            } else {
               // No file matched, so the data comes from MainMidlet.readResourceBytes;
               // getCurrentType decides whether the bytes are a melody (1) or MIDI data played
               // through a Player. When the read returns null nothing is cached or played.
               byte[] soundData = MainMidlet.readResourceBytes(soundId);
               if (soundData != null) {
                  int type = midlet.getCurrentType();
                  soundIds.addElement(new Integer(soundId));
                  soundTypes.addElement(new Integer(type));
                  if (type == 1) {
                     MelodyComposer composer = buildMelody(soundData);
                     soundPlayers.addElement(composer);
                     composer.getMelody().play();
                  } else {
                     Player player;
                     try {
                        player = Manager.createPlayer(MainMidlet.openResource(soundId), "audio/midi");
                        player.realize();
                        player.prefetch();
                     } catch (Exception e) {
                        soundTypes.removeElementAt(soundTypes.size() - 1);
                        soundIds.removeElementAt(soundIds.size() - 1);
                        return;
                     }

                     VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                     if (control != null) {
                        control.setLevel(volumeLevel);
                     }
                     soundPlayers.addElement(player);
                     player.setLoopCount(loop ? -1 : 1);
                     player.start();
                  }
               }
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Stops every cached sound; errors from single entries are ignored so one failing entry does
    * not keep the rest playing. Melody entries are stopped through the static Melody.stop call.
    */
   public void stopSounds() {
      for (int i = 0; i < soundIds.size(); ++i) {
         int type = ((Integer) soundTypes.elementAt(i)).intValue();

         try {
            if (type == 1) {
               ((MelodyComposer) soundPlayers.elementAt(i)).getMelody();
               Melody.stop();
            } else if (type == 3 || type == 4 || type == 5) {
               ((Player) soundPlayers.elementAt(i)).stop();
            }
         } catch (Exception e) {
         }
      }
   }

   public void appendLayer(int managerIndex, Layer layer) {
      ((LayerManager) layerManagers.elementAt(managerIndex)).append(layer);
   }

   public void removeLayer(int managerIndex, Layer layer) {
      ((LayerManager) layerManagers.elementAt(managerIndex)).remove(layer);
   }

   /**
    * An index at or past the end is ignored.
    */
   public void removeLayerAt(int managerIndex, int layerIndex) {
      LayerManager manager = (LayerManager) layerManagers.elementAt(managerIndex);
      if (layerIndex < manager.getSize()) {
         manager.remove(manager.getLayerAt(layerIndex));
      }
   }

   /**
    * Removes the first layer each time, because every removal shifts the rest down; the size is
    * read once beforehand.
    */
   public void clearLayers(int managerIndex) {
      LayerManager manager = (LayerManager) layerManagers.elementAt(managerIndex);
      int size = manager.getSize();

      for (int i = 0; i < size; ++i) {
         manager.remove(manager.getLayerAt(0));
      }
   }

   public void paintLayers(int managerIndex, Graphics graphics, int x, int y) {
      ((LayerManager) layerManagers.elementAt(managerIndex)).paint(graphics, x, y);
   }

   /**
    * Does nothing unless the midlet's vibration setting is on; the duration is cut to an int.
    */
   public void vibrate(long duration) {
      if (midlet.vibrationEnabled) {
         Vibrator.triggerVibrator((int) duration);
      }
   }

   public void setLight(boolean on) {
      if (on) {
         Light.setLightOn();
      } else {
         Light.setLightOff();
      }
   }

   /**
    * Reads the raw key bytes and the two custom key codes. Lookup values come back unsigned, so
    * anything above 32767 is folded to a negative key code: 65476 becomes -60.
    */
   public void initMidlet(MainMidlet owner) {
      setMidlet(owner);
      keyCodes = MainMidlet.readResourceBytes(5);
      for (int i = 0; i < CUSTOM_KEY_COUNT; ++i) {
         customKeyCodes[i] = owner.lookupValue(5000 + i);
         if (customKeyCodes[i] > 32767)
            customKeyCodes[i] -= 65536;
      }
   }

   public void onTickEmpty(long keys) {
   }

   public void onTickHook(long keys) {
   }

   /**
    * Turns one pressed key into one bit and passes it to handleInput; keys that map to nothing are
    * dropped. Digits, '#' and '*' are matched by their character codes (48 to 57, 35, 42), the two
    * custom codes next, and anything else through getGameAction, whose exceptions for unknown
    * codes are ignored.
    */
   public void updateKeyState(int keyCode) {
      int gameAction = 0;
      keyState = 0L;

      if (keyCode == 48) {
         keyState |= KEY_0_BIT;
      } else if (keyCode == 49) {
         keyState |= KEY_1_BIT;
      } else if (keyCode == 50) {
         keyState |= KEY_2_BIT;
      } else if (keyCode == 51) {
         keyState |= KEY_3_BIT;
      } else if (keyCode == 52) {
         keyState |= KEY_4_BIT;
      } else if (keyCode == 53) {
         keyState |= KEY_5_BIT;
      } else if (keyCode == 54) {
         keyState |= KEY_6_BIT;
      } else if (keyCode == 55) {
         keyState |= KEY_7_BIT;
      } else if (keyCode == 56) {
         keyState |= KEY_8_BIT;
      } else if (keyCode == 57) {
         keyState |= KEY_9_BIT;
      } else if (keyCode == 35) {
         keyState |= KEY_POUND_BIT;
      } else if (keyCode == 42) {
         keyState |= KEY_STAR_BIT;
      } else if (keyCode == customKeyCodes[0]) {
         keyState |= KEY_LEFT_BIT;
      } else if (keyCode == customKeyCodes[1]) {
         keyState |= KEY_RIGHT_BIT;
      } else {
         try {
            gameAction = getGameAction(keyCode);
         } catch (Exception e) {
         }

         // Outside touch mode the directions and fire reuse the digit bits 4, 6, 2, 8 and 5, so
         // the joystick drives the same actions as the keypad; in touch mode they set the high
         // bits instead.
         if (gameAction == GameCanvas.LEFT) {
            if (touchMode)
               keyState |= KEY_GAME_D_BIT;
            else
               keyState |= KEY_4_BIT;
         } else if (gameAction == GameCanvas.RIGHT) {
            if (touchMode)
               keyState |= KEY_SPECIAL_BIT;
            else
               keyState |= KEY_6_BIT;
         } else if (gameAction == GameCanvas.UP) {
            if (touchMode)
               keyState |= KEY_ALT_BIT;
            else
               keyState |= KEY_2_BIT;
         } else if (gameAction == GameCanvas.DOWN) {
            if (touchMode)
               keyState |= KEY_MENU_BIT;
            else
               keyState |= KEY_8_BIT;
         } else if (gameAction == GameCanvas.FIRE) {
            if (touchMode)
               keyState |= KEY_BACK_BIT;
            else
               keyState |= KEY_5_BIT;
         }
      }
      if (keyState != 0L) {
         handleInput(keyState);
      }
   }

   /**
    * Whatever key is released, resetState then clears all movement and action state, so letting go
    * of one key also stops any other held direction.
    */
   public final void keyReleased(int keyCode) {
      keyState = 0L;
      int gameAction = 0;

      try {
         gameAction = getGameAction(keyCode);
      } catch (Exception e) {
      }

      if (gameAction == GameCanvas.LEFT) {
         if (touchMode)
            keyState &= ~KEY_GAME_D_BIT;
         else
            keyState &= ~KEY_4_BIT;
      } else if (gameAction == GameCanvas.RIGHT) {
         if (touchMode)
            keyState &= ~KEY_SPECIAL_BIT;
         else
            keyState &= ~KEY_6_BIT;
      } else if (gameAction == GameCanvas.UP) {
         if (touchMode)
            keyState &= ~KEY_ALT_BIT;
         else
            keyState &= ~KEY_2_BIT;
      } else if (gameAction == GameCanvas.DOWN) {
         if (touchMode)
            keyState &= ~KEY_MENU_BIT;
         else
            keyState &= ~KEY_8_BIT;
      } else if (gameAction == GameCanvas.FIRE) {
         if (touchMode)
            keyState &= ~KEY_BACK_BIT;
         else
            keyState &= ~KEY_5_BIT;
      }
      if (keyCode == 48) {
         keyState &= ~KEY_0_BIT;
      } else if (keyCode == 49) {
         keyState &= ~KEY_1_BIT;
      } else if (keyCode == 50) {
         keyState &= ~KEY_2_BIT;
      } else if (keyCode == 51) {
         keyState &= ~KEY_3_BIT;
      } else if (keyCode == 52) {
         keyState &= ~KEY_4_BIT;
      } else if (keyCode == 53) {
         keyState &= ~KEY_5_BIT;
      } else if (keyCode == 54) {
         keyState &= ~KEY_6_BIT;
      } else if (keyCode == 55) {
         keyState &= ~KEY_7_BIT;
      } else if (keyCode == 56) {
         keyState &= ~KEY_8_BIT;
      } else if (keyCode == 57) {
         keyState &= ~KEY_9_BIT;
      } else if (keyCode == 35) {
         keyState &= ~KEY_POUND_BIT;
      } else if (keyCode == 42) {
         keyState &= ~KEY_STAR_BIT;
      } else if (keyCode == customKeyCodes[0]) {
         keyState &= ~KEY_LEFT_BIT;
      } else if (keyCode == customKeyCodes[1]) {
         keyState &= ~KEY_RIGHT_BIT;
      }

      resetState(keyState);
   }

   /**
    * The false argument leaves key events unsuppressed so keyPressed and keyReleased are called.
    * The HUD manager is created first and so gets index 0, and Fighter.bind receives this canvas
    * and that index.
    */
   public GameScreen(MainMidlet owner) {
      super(false);
      initMidlet(owner);
      midletRef = owner;
      layerHud = addLayerManager();
      Fighter.bind(this, layerHud);
      // Set to the built-in count of 20; initGame adds the created fighters to it.
      maxCharacters = 20;
   }

   /**
    * Swaps in a new command set: the previous array is removed unless clearCommands already ran,
    * null entries are skipped, and the array is kept on the midlet so the next clearCommands can
    * remove it.
    */
   public void setCommands(Command[] commands) {
      if (!midletRef.commandsCleared) {
         clearCommands();
      }

      for (int i = 0; i < commands.length; ++i) {
         if (commands[i] != null) {
            addCommand(commands[i]);
         }
      }

      midletRef.currentCommands = commands;
      setCommandListener(midletRef);
      midletRef.commandsCleared = false;
   }

   /**
    * Removes the midlet's current commands; a missing array or a failed removal is ignored, and
    * the commands are marked cleared either way.
    */
   public void clearCommands() {
      try {
         for (int i = 0; i < midletRef.currentCommands.length; ++i) {
            removeCommand(midletRef.currentCommands[i]);
         }
      } catch (Exception e) {
      }

      midletRef.commandsCleared = true;
   }

   /**
    * In a tournament the ranking is created or loaded first, which can also set gameMode to the
    * saved mode. A random game takes its mode from Fighter.randomInt(3) + 1 and then an arena from
    * 1 + Fighter.randomInt of that mode's arena count. Phase 1 then makes the new game thread
    * build the squad and load the level.
    */
   public void startGame() {
      if (tournament) {
         showScoreScreen();
      } else if (gameMode == MODE_RANDOM) {
         gameMode = Fighter.randomInt(3) + 1;
         arena = Fighter.randomInt(levelCounts[gameMode]) + 1;
      }

      phase = 1;
      restartThread();
   }

   /**
    * Reports 7 pixels less than the canvas so the playfield stops above the HUD strip; fullHeight
    * keeps the real value for paintHud.
    */
   public int getHeight() {
      return super.getHeight() - 7;
   }

   /**
    * Loads the four help lines (strings 262 to 265) and the logo only on the first call, showing
    * progress, then starts the character screen in phase 2.
    */
   public void loadResources() {
      setProgress(0);
      if (helpLines == null) {
         helpLines = new String[4];
         System.gc();

         for (int i = 0; i < 4; ++i) {
            helpLines[i] = midlet.getString(262 + i);
         }

         setProgress(50);
         logoImage = midletRef.loadIcon(173);
         setProgress(80);
      }

      setProgress(100);
      phase = 2;
      restartThread();
   }

   // Tiles 4..32 (except 7 and 8) block movement
   public void updateGame(long elapsed) {
      long frameStart = System.currentTimeMillis();
      soundCooldown = Math.max(0, soundCooldown - 1);
      // Start-up: commands are removed and the status screen painted, then after half a second
      // initGame loads everything. Execution then carries on into the checks below.
      if (phase == 5) {
         clearCommands();
         repaint();
         serviceRepaints();

         try {
            Thread.sleep(500L);
         } catch (Exception e) {
         }

         initGame();
      } else if (menuPaused) {
         // While the pause menu is up the tick does nothing, so the level stays frozen.
         return;
      }

      // Ranking list: down (actionType DOWN or key -60) moves the first shown row down, at most to
      // rankOrder.length - 4, and up (UP or key -59) moves it up to 0. A step only happens while
      // scrolling is set and clears it, so each press moves one row; with 10 ranked ids the top
      // row stops at 6.
      if (menuMode) {
         if (!commandsUpdated) {
            midletRef.updateCommands();
         }

         if (actionType != DOWN && !pressedPrev || !scrolling) {
            if ((actionType == UP || pressedNext) && scrolling) {
               if (repeatDelay < 1) {
                  repeatDelay = 3;
                  listTopIndex = Math.max(listTopIndex - 1, 0);
                  scrolling = false;
                  repaint();
                  serviceRepaints();
               }

               pressedNext = false;
            }
         } else {
            if (repeatDelay < 1) {
               repeatDelay = 3;
               listTopIndex = Math.min(listTopIndex + 1, rankOrder.length - 4);
               scrolling = false;
               repaint();
               serviceRepaints();
            }

            pressedPrev = false;
         }
      } else if (!levelRunning) {
         // Level setup, done once per start because levelLoading makes the ticks that arrive
         // meanwhile return at once.
         if (phase == 1) {
            if (levelLoading) {
               return;
            }
            levelLoading = true;
            System.gc();
            if (menuBackground == null) {
               menuBackground = midletRef.loadIcon(168);
            }
            levelName = midletRef.getString(209 + gameMode);
            // levelSelected marks squad indices already used, index 0 being the player; each
            // random pick is retried until a free one is found and then shifted by 1 into squad
            // index space.
            levelSelected = new boolean[maxCharacters + 1];
            squadNames[0] = playerName;
            squadIndices = new int[squadSize];
            levelSelected[0] = true;
            squadIndices[0] = 0;
            if (!tournament) {
               for (int i = 1; i < squadSize; i++) {
                  int pick;
                  do {
                     pick = Fighter.randomInt(maxCharacters);
                  } while (levelSelected[pick + 1]);
                  levelSelected[pick + 1] = true;
                  squadIndices[i] = pick + 1;
               }
            } else {
               // Tournament squads come from pickRandomSquad; a slot that fails is left as it is
               // rather than stopping the setup.
               pickRandomSquad();
               for (int i = 1; i < squadSize; i++) {
                  try {
                     levelSelected[pickedSquad[i]] = true;
                     squadIndices[i] = pickedSquad[i];
                  } catch (Exception e) {
                  }
               }
            }
            levelSelected = null;
            try {
               while (menuBackground == null) {
                  Thread.sleep(100L);
               }
            } catch (Exception e) {
            }
            // Painting now shows the squad screen (menuBackground is set and the level clock has
            // not started) while loadLevel does its slow work.
            inGame = true;
            repaint();
            serviceRepaints();
            try {
               Thread.sleep(50L);
            } catch (Exception e) {
            }
            loadLevel(arena);
            levelRunning = true;
         } else if (phase == 2) {
            // Character screen; the labels are loaded the first time, while pictureImage is still
            // null.
            if (pictureImage == null) {
               pictureImage = menuBackground;
               titleText = midletRef.getString(221);
               labelLevel = midletRef.getString(223);
               labelExp = midletRef.getString(224);
               labelPoints = midletRef.getString(225);
            }
            // Editor rows 0 to 5: up moves to the previous row and down to the next, wrapping
            // between 0 and 5. Rows 0 and 1 step the face and weapon images within their arrays,
            // and a face change restarts the picture slide. Rows 2 to 5 step a stat between 0 and
            // 20: lowering needs nameEntered or a value above its statLimits entry, raising needs
            // a free point. computeStats then refreshes the free points.
            if (editingStats) {
               if (actionType != UP && !pressedNext) {
                  if (actionType != DOWN && !pressedPrev) {
                     if (subMenuIndex < 2) {
                        int length;
                        if (subMenuIndex == 0) {
                           length = characterImages.length;
                        } else {
                           length = weaponImages.length;
                        }
                        if (subMenuIndex == 0) {
                           if (moveDirection == LEFT) {
                              playerStats[subMenuIndex] = Math.max(0, playerStats[subMenuIndex] - 1);
                              scrollOffset = -20;
                           } else if (moveDirection == RIGHT) {
                              playerStats[subMenuIndex] = Math.min(length - 1, playerStats[subMenuIndex] + 1);
                              scrollOffset = -20;
                           }
                        } else if (moveDirection == LEFT) {
                           playerStats[subMenuIndex] = Math.max(0, playerStats[subMenuIndex] - 1);
                        } else if (moveDirection == RIGHT) {
                           playerStats[subMenuIndex] = Math.min(length - 1, playerStats[subMenuIndex] + 1);
                        }
                     } else if (moveDirection == LEFT && (nameEntered || playerStats[subMenuIndex] > statLimits[subMenuIndex - 2])) {
                        playerStats[subMenuIndex] = Math.max(0, playerStats[subMenuIndex] - 1);
                     } else if (moveDirection == RIGHT && playerStats[8] > 0) {
                        playerStats[subMenuIndex] = Math.min(20, playerStats[subMenuIndex] + 1);
                     }
                  } else {
                     subMenuIndex = subMenuIndex == 5 ? 0 : subMenuIndex + 1;
                  }
               } else {
                  subMenuIndex = subMenuIndex == 0 ? 5 : subMenuIndex - 1;
               }
               computeStats();
            }
         }
         return;
      }

      // Simulation of one level tick; skipped once the level is over so the final positions stay
      // on screen.
      if (!levelOver) {
         iterIndex = -1;
         for (int left = zones.length; left > 0; left--) {
            if (zones[++iterIndex].active) {
               zones[iterIndex].update();
            }
         }

         // The loop counts the original size while iterIndex walks the list; after a removal
         // iterIndex steps back so the element that moved into the gap is not skipped.
         iterIndex = -1;
         for (int left = entityList.size(); left > 0; left--) {
            Trigger trigger = (Trigger) entityList.elementAt(++iterIndex);
            if (trigger.update()) {
               entityList.removeElementAt(iterIndex);
               removeLayer(layerSprites, trigger.sprite);
               iterIndex--;
            }
         }

         iterIndex = -1;
         try {
            // A finished bullet leaves an effect of type 0 at its position less 8 pixels, goes
            // back to the pool, and the last live bullet is moved into its slot so live bullets
            // stay packed at the front.
            for (int left = projectileCount; left > 0; left--) {
               Bullet bullet = projectiles[++iterIndex];
               if (bullet.update()) {
                  addEntity(0, bullet.posX - 8, bullet.posY - 8);
                  removeLayer(layerFloor, bullet.sprite);
                  projectilePool[projectilePoolSize++] = bullet;
                  projectiles[iterIndex] = projectiles[projectileCount - 1];
                  projectiles[projectileCount - 1] = null;
                  projectileCount--;
               }
            }
         } catch (Exception e) {
         }

         try {
            iterIndex = -1;
            // Finished effects go back to the pool with the same swap-with-last removal.
            for (int left = effectCount; left > 0; left--) {
               Effect effect = effectsList[++iterIndex];
               if (effect.update()) {
                  removeLayer(layerEffects, effect.sprite);
                  effectPool[poolCount++] = effect;
                  effectsList[iterIndex] = effectsList[effectCount - 1];
                  effectsList[effectCount - 1] = null;
                  effectCount--;
               }
            }
         } catch (Exception e) {
         }

         // Rotates through 1 to actors.length - 1, skipping the player at 0: with four actors the
         // value runs 1, 2, 3, 1.
         aiActorId = aiActorId % (actors.length - 1) + 1;

         for (int i = 0; i < actors.length; i++) {
            try {
               Fighter actor = actors[i];
               // Computer fighters decide for themselves; the human one follows the input codes
               // left by handleInput.
               if (actor.computerControlled) {
                  actor.think();
               } else {
                  if (moveDirection == LEFT) {
                     actor.moveLeft();
                  }
                  if (moveDirection == RIGHT) {
                     actor.moveRight();
                  }
                  if (actionType == UP) {
                     actor.jump();
                  }
                  actor.crouching = actionType == DOWN;
                  if (actionMode == DIR_ALT) {
                     actor.wantsFire = true;
                  } else if (actionMode == DIR_FIRE && actor.alive) {
                     playerActor.fire();
                  }
               }
               actor.update();
               timings[6 + i * 3] = System.currentTimeMillis() - frameStart;
               if (!(actor.wantsLeft | actor.wantsRight)) {
                  actor.y = actor.prevY;
               }
               subTileX = actor.x % 10;
               subTileY = actor.y % 10;
               // Falling or standing: probe one pixel below the feet, clamped to 5 pixels above
               // the map's bottom. Cells 1 to 32 except 7 and 8 support the fighter; when the
               // lookup fails it is moved up 10 pixels and, if alive, takes 200 damage.
               if (actor.velocityY >= 0) {
                  try {
                     probeY = Math.min(actor.y + actor.height + 1, mapHeight * 10 - 5);
                     tileIndex = actor.centerX / 10 + probeY / 10 * mapWidth;
                     actor.onGround = tileData[tileIndex] >= 1 && tileData[tileIndex] <= 32 && tileData[tileIndex] != 8
                           && tileData[tileIndex] != 7;
                  } catch (Exception e) {
                     probeY -= 10;
                     actor.y -= 10;
                     tileIndex = actor.centerX / 10 + probeY / 10 * mapWidth;
                     if (actor.alive) {
                        actor.damage(200);
                     }
                  }
                  // Snaps the feet onto the top edge of the supporting cell: with y 40 and height
                  // 15 the probe is at 56, y drops by 5 to 35 and the feet end at 50, the top of
                  // row 5.
                  if (actor.onGround) {
                     actor.y -= probeY % 10 - 1;
                     actor.velocityY = 0;
                  }
               } else if (actor.velocityY < 0) {
                  // Rising: only cells 4 to 32 (not 7 or 8) stop a jump, so cells 1 to 3 can be
                  // passed from below. The fighter is pushed down to the next multiple of 10, so y
                  // 43 becomes 50.
                  probeY = actor.y - 1;
                  tileIndex = actor.centerX / 10 + probeY / 10 * mapWidth;
                  if (tileData[tileIndex] >= 4 && tileData[tileIndex] <= 32 && tileData[tileIndex] != 8 && tileData[tileIndex] != 7) {
                     actor.velocityY = 0;
                     actor.y += 10 - actor.y % 10;
                  }
               }
               // Horizontal move: the column at the leading edge is checked from the foot row
               // upward over height / 10 + 1 rows. On a blocking cell the fighter is pushed back
               // by 10 - x % 10 and both speeds are halved and reversed; moving right from x 47
               // gives x 44, and a speed of 6 becomes -3.
               if (actor.velocityX + actor.pushX != 0) {
                  tileIndex = (actor.velocityX + actor.pushX < 0 ? actor.x : actor.x + actor.width) / 10
                        + (actor.y + actor.height - 1) / 10 * mapWidth;
                  checkRows = actor.height / 10 + 1;
                  for (int row = 0; row < checkRows; row++) {
                     if (tileData[tileIndex] >= 4 && tileData[tileIndex] <= 32 && tileData[tileIndex] != 8 && tileData[tileIndex] != 7) {
                        actor.x += actor.velocityX + actor.pushX < 0 ? 10 - actor.x % 10 : -(10 - actor.x % 10);
                        actor.velocityX /= -2;
                        actor.pushX /= -2;
                        break;
                     }
                     tileIndex -= mapWidth;
                  }
                  timings[7 + i * 3] = System.currentTimeMillis() - frameStart;
                  // If the foot cell at the leading edge still blocks after the push, the step is
                  // undone; the position is then saved for the next tick.
                  tileIndex = (actor.velocityX + actor.pushX < 0 ? actor.x : actor.x + actor.width) / 10
                        + (actor.y + actor.height - 1) / 10 * mapWidth;
                  if (tileData[tileIndex] >= 4 && tileData[tileIndex] <= 32 && tileData[tileIndex] != 8 && tileData[tileIndex] != 7) {
                     actor.x = actor.prevX;
                  }
                  actor.prevX = actor.x;
                  actor.prevY = actor.y;
               }
               // Cell effects use the fighter's own tileIndex, not the probe cells above.
               tileIndex = actor.tileIndex;
               if (tileData[tileIndex] > 0) {
                  // A HitBox cell fires when the fighter shoots on it, passing the fighter's
                  // index, and becomes 72 in both the data and the drawn map so it fires once.
                  if (tileData[tileIndex] == 71) {
                     if (actor.wasFiring) {
                        ((HitBox) zoneMap.get(new Integer(tileIndex))).trigger(i);
                        tileData[tileIndex] = 72;
                        levelMapA.setCell(tileIndex % mapWidth, tileIndex / mapWidth, 72);
                     }
                  } else if (tileData[tileIndex] >= 57 && tileData[tileIndex] <= 64 && !actor.respawning) {
                     actor.damage(500);
                  } else if (tileData[tileIndex] >= 65 && tileData[tileIndex] <= 79 && tileData[tileIndex] != 72
                        && tileData[tileIndex] != 71) {
                     // Pick-ups 65 to 79 except 71 and 72: 65 restores 40 health up to the maximum
                     // and redraws the HUD, 66 gives a super jump with effect 3 drawn at the feet,
                     // 73 does 500 damage and 79 makes this fighter the crown holder.
                     switch (tileData[tileIndex]) {
                     case 65:
                        actor.health = Math.min(actor.health + 40, actor.maxHealth);
                        needsHudRedraw = true;
                        break;
                     case 66:
                        actor.superJump();
                        addEntity(3, actor.x - 2, actor.y - 36 + actor.height);
                        break;
                     case 73:
                        actor.damage(500);
                        break;
                     case 79:
                        chasedId = i;
                        tileData[tileIndex] = 0;
                        break;
                     default:
                        break;
                     }
                     // Weapon cells 67 to 70 give weapons 1 to 4 with ammunition from
                     // Fighter.AMMO_TABLE, so cell 69 gives weapon 3. Case 79 has already emptied
                     // its cell, so its return entry restores 0 and nothing comes back.
                     if (tileData[tileIndex] >= 67 && tileData[tileIndex] <= 70) {
                        actor.weaponIndex = tileData[tileIndex] - 67 + 1;
                        actor.shotsLeft = Fighter.AMMO_TABLE[actor.weaponIndex];
                     }
                     // Picked-up items come back after a delay
                     spawnTimers[spawnCount] = 100;
                     // The cell is emptied at once so it cannot be picked twice before it returns.
                     spawnTargets[spawnCount] = tileIndex;
                     spawnTypes[spawnCount++] = tileData[tileIndex];
                     tileData[tileIndex] = 0;
                     levelMapA.setCell(tileIndex % mapWidth, tileIndex / mapWidth, 0);
                  }
               }
               actor.tileNow = tileIndex;
               // Only living fighters touch triggers and bullets; the two body sprites are then
               // moved to the new position, and crouching moves the upper sprite 8 pixels down and
               // cuts its collision height by 10.
               if (actor.alive) {
                  for (int j = 0; j < entityList.size(); j++) {
                     Trigger trigger = (Trigger) entityList.elementAt(j);
                     if (trigger.sprite.overlaps(actor.bodyUpper)) {
                        trigger.onTouch(actor);
                     }
                  }
                  iterIndex = -1;
                  for (int left = projectileCount; left > 0; left--) {
                     if (projectiles[++iterIndex].sprite.overlaps(actor.bodyUpper)) {
                        projectiles[iterIndex].collide(actor);
                     }
                  }
                  if (actor.wasCrouching) {
                     actor.bodyUpper.setCollisionRectangle(0, 2, actor.width, actor.height - 10);
                     actor.bodyUpper.setPosition(actor.x, actor.y + 8);
                     actor.bodyLower.setPosition(actor.x, actor.y + actor.bodyUpper.getFrameHeight());
                  } else {
                     actor.bodyUpper.setCollisionRectangle(0, 0, actor.width, actor.height);
                     actor.bodyUpper.setPosition(actor.x, actor.y);
                     actor.bodyLower.setPosition(actor.x, actor.y + actor.bodyUpper.getFrameHeight());
                  }
               }
            } catch (Exception e) {
            }
         }

         // Each pair of fighters is tested once. Overlapping living fighters are pushed apart by 8
         // pixels each, lose their horizontal speed, take each other as a target for 20 ticks if
         // they had none, and vibrate the phone when a human is involved and option 2 is on.
         int index = 0;
         for (int left = actors.length; left > 0; left--) {
            Fighter first = actors[index++];
            int otherIndex = index;
            if (first.alive) {
               for (int rest = actors.length - index; rest > 0; rest--) {
                  Fighter second = actors[otherIndex++];
                  if (second.alive && first.bodyUpper.overlaps(second.bodyUpper)) {
                     first.pushX = first.x < second.x ? -8 : 8;
                     second.pushX = second.x < first.x ? -8 : 8;
                     second.velocityX = 0;
                     first.velocityX = 0;
                     if (first.targetId == -1) {
                        first.targetId = second.id;
                        first.targetTimer = 20;
                     }
                     if (second.targetId == -1) {
                        second.targetId = first.id;
                        second.targetTimer = 20;
                     }
                     if ((!second.computerControlled || !first.computerControlled) && optionFlags[2]) {
                        vibrate(40L);
                     }
                  }
               }
            }
         }

         // Cycle the animated tiles through their four frames
         for (int k = 0; k < animatedTiles.length; k++) {
            // Each cell steps through its group of four: 53 to 56, 57 to 60 or 61 to 64. For 53
            // the next value is 53 % 4 + 53 = 54, and 56 wraps back to 56 % 4 + 53 = 53.
            int tile = tileData[animatedTiles[k]];
            int next;
            if (tile < 57) {
               next = tile++ % 4 + 53;
            } else if (tile <= 60) {
               next = tile++ % 4 + 57;
            } else {
               next = tile++ % 4 + 61;
            }
            tileData[animatedTiles[k]] = (byte) next;
            levelMapA.setCell(animatedTiles[k] % mapWidth, animatedTiles[k] / mapWidth, next);
         }

         // The post-decrement fires an entry when its counter was below 1, so a timer of 100
         // brings the item back on the 101st tick. The last entry is moved into the freed slot and
         // k steps back so it is checked this tick too.
         for (int k = 0; k < spawnCount; k++) {
            if (spawnTimers[k]-- < 1) {
               tileData[spawnTargets[k]] = (byte) spawnTypes[k];
               levelMapA.setCell(spawnTargets[k] % mapWidth, spawnTargets[k] / mapWidth, spawnTypes[k]);
               spawnTimers[k] = spawnTimers[spawnCount - 1];
               spawnTypes[k] = spawnTypes[spawnCount - 1];
               spawnTargets[k--] = spawnTargets[spawnCount-- - 1];
            }
         }
      }

      long now = System.currentTimeMillis();
      // Hill and crown scoring. The clock test holds for one whole second in every five, and the
      // 2-second gap since lastRefreshTime keeps it to one award per window.
      if (!levelOver && !menuPaused && gameMode > MODE_KILLS && (now - 1000L) / 1000L % 5L == 0L && now > lastRefreshTime + 2000L) {
         if (gameMode == MODE_HILL) {
            for (int i = 0; i < actors.length; i++) {
               Fighter actor = actors[i];
               // A fighter scores on the hill when its feet lie between goalY - 30 and goalY + 13
               // and its half-width span reaches the goalLeft to goalRight + 10 range.
               if (actor.y + actor.height <= goalY + 13 && actor.y + actor.height >= goalY - 30 && actor.x + actor.width / 2 >= goalLeft
                     && actor.x - actor.width / 2 <= goalRight + 10) {
                  actor.kills++;
               }
            }
         } else if (chasedId > -1) {
            actors[chasedId].kills++;
         }

         lastRefreshTime = now;
      }

      timings[17] = System.currentTimeMillis() - frameStart;
      // Timed modes end when the clock passes the limit; the kills mode ends once any fighter
      // reaches the target.
      if (levelTimeLimit > -1L) {
         levelOver = now - levelStartTime > levelTimeLimit;
      } else if (lockedTarget > -1) {
         for (int i = 0; i < actors.length; i++) {
            if (actors[i].kills >= lockedTarget) {
               levelOver = true;
            }
         }
      }

      timerRunning = timerRunning && !levelOver;
      // Counts ticks since the end; handleInput waits for more than 10 before building the
      // results.
      if (levelOver) {
         endCounter++;
      }

      timings[18] = System.currentTimeMillis() - frameStart;
      centerCamera();
   }

   /**
    * Draws whichever screen the flags select, checked in this order: the thin progress bar, the
    * loading screen, the tournament screens, the character screen, the start-up screen, the main
    * menu backdrop, the running level, the squad screen and a plain status screen. Exceptions are
    * swallowed and painting is reset at the end so the next repaint can run.
    */
   public void paint(Graphics graphics) {
      if (painting)
         return;
      try {
         painting = true;
         // The camera offset is read from the playfield map, which centerCamera positioned at the
         // end of the last tick.
         if (levelMapA != null) {
            cameraX = levelMapA.getX();
            cameraYPos = levelMapA.getY();
         }

         if (progressVisible) {
            graphics.setColor(200, 200, 200);
            // A 5-pixel bar: 45% of a 101-pixel width fills 45 pixels and the rest is black.
            int filled = screenWidth * progressPercent / 100;
            graphics.fillRect(0, 0, filled, 5);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(filled, 0, screenWidth - filled, 5);
            painting = false;
            return;
         }

         if (loadingScreen) {
            graphics.setClip(0, 0, 101, 80);
            // The text and track are redrawn only at 0% or when the repaint comes from outside
            // setProgress; during setProgress only the bar advances. The text is drawn twice in
            // dark red, one pixel off each way, then in light grey on top.
            if (progressPercent == 0 || !loadingRepaint) {
               if (loadingText == null) {
                  loadingText = midletRef.getString(405);
               }

               graphics.setColor(50, 50, 50);
               graphics.fillRect(0, 0, screenWidth, 80);
               graphics.setFont(fonts[0]);
               graphics.setColor(150, 0, 0);
               drawText(graphics, loadingText, (screenWidth - fonts[0].stringWidth(loadingText)) / 2 - 1, screenHeight / 2 - 1, screenWidth);
               drawText(graphics, loadingText, (screenWidth - fonts[0].stringWidth(loadingText)) / 2 + 1, screenHeight / 2 + 1, screenWidth);
               graphics.setColor(200, 200, 200);
               drawText(graphics, loadingText, (screenWidth - fonts[0].stringWidth(loadingText)) / 2, screenHeight / 2, screenWidth);
               graphics.setColor(100, 100, 100);
               graphics.fillRect(0, 70, screenWidth, 6);
            }

            graphics.setColor(50, 210, 0);
            graphics.fillRect(0, 70, screenWidth * progressPercent / 100, 6);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(screenWidth * progressPercent / 100, 70, 5, 6);
         } else if (menuMode) {
            if (!tournamentOver) {
               if (roundLabel == null) {
                  roundLabel = midlet.getString(227);
                  subtitleText = midlet.getString(228);
               }

               graphics.drawImage(menuBackground, 0, 0, 0);
               graphics.setColor(255, 255, 255);
               graphics.fillRect(96, 26, 4, 45);
               graphics.setColor(0, 0, 0);
               // Scroll thumb on a 45-pixel track: with 10 ranked ids it is 45 / 7 + 1 = 7 pixels
               // tall and at top row 6 sits 6 * 45 / 7 = 38 pixels down.
               graphics.fillRect(96, 26 + listTopIndex * 45 / (rankOrder.length - 3), 4, 45 / (rankOrder.length - 3) + 1);
               graphics.setFont(fonts[1]);
               graphics.setColor(70, 70, 70);
               // While more than four remain the heading is the round label with rankCounter; the
               // final four get the other heading.
               drawText(graphics, rankOrder.length > 4 ? roundLabel + " " + rankCounter : subtitleText, 13, 11, 50);
               graphics.setColor(250, 150, 0);
               drawText(graphics, rankOrder.length > 4 ? roundLabel + " " + rankCounter : subtitleText, 12, 10, 50);

               try {
                  graphics.setColor(200, 200, 200);
                  graphics.setFont(fonts[2]);

                  // Shows four rows from listTopIndex; a row past the end throws and ends the
                  // list.
                  for (int row = listTopIndex; row < 4 + listTopIndex; ++row) {
                     drawText(graphics, (row + 1) + ". " + rankNames[rankOrder[row]], 4, 27 + (row - listTopIndex) * 12, 73);
                     drawText(graphics, "" + rankScores[rankOrder[row]], 80, 27 + (row - listTopIndex) * 12, 20);
                  }
               } catch (Exception e) {
               }
            } else if (rankOrder.length > 4) {
               // The player is out of a tournament that still has more than four ranked.
               setProgress(0);
               if (bestPlaceText == null) {
                  bestPlaceText = midlet.getString(280);
               }

               System.gc();
               setProgress(50);
               if (frameImage == null) {
                  frameImage = midletRef.loadIcon(33);
               }

               setProgress(100);
               graphics.drawImage(frameImage, 0, 0, 0);
               graphics.setFont(fonts[1]);
               if (rankOrder.length > 4) {
                  graphics.setColor(0, 0, 0);
                  drawText(graphics, bestPlaceText, screenWidth / 2 - 3, screenHeight / 2, 60);
                  drawText(graphics, bestPlaceText, screenWidth / 2 + 3, screenHeight / 2, 60);
                  graphics.setColor(255, 0, 0);
                  drawText(graphics, bestPlaceText, screenWidth / 2, screenHeight / 2, 60);
               } else {
                  graphics.setColor(255, 0, 0);
                  drawText(graphics, placeIndex + ". place", screenWidth / 2 - 3, screenHeight / 2, 60);
                  drawText(graphics, placeIndex + ". place", screenWidth / 2 + 3, screenHeight / 2, 60);
                  graphics.setColor(255, 255, 255);
                  drawText(graphics, placeIndex + ". place", screenWidth / 2, screenHeight / 2, 60);
               }
            } else if (gameOverImage == null || scrollPos < 75) {
               // Podium for the final four: the top three ids are drawn at fixed spots, the player
               // (id 0) with the profile images and the others from their unitStats rows.
               System.gc();
               if (gameOverImage == null) {
                  setProgress(0);
                  setProgress(50);
                  gameOverImage = midletRef.loadIcon(32);
                  setProgress(100);
               }

               graphics.drawImage(gameOverImage, 0, 0, 0);

               try {
                  graphics.setClip(43, 21, 12, 27);
                  if (rankOrder[0] != 0) {
                     graphics.drawImage(characterImages[unitStats[rankOrder[0] - 1][0] - 1], 43, 21, 0);
                     graphics.drawImage(weaponImages[unitStats[rankOrder[0] - 1][1] - 1], 43, 33, 0);
                  } else {
                     graphics.drawImage(characterImages[playerStats[0]], 43, 21, 0);
                     graphics.drawImage(weaponImages[playerStats[1]], 43, 33, 0);
                  }

                  graphics.setClip(11, 32, 12, 27);
                  if (rankOrder[1] != 0) {
                     graphics.drawImage(characterImages[unitStats[rankOrder[1] - 1][0] - 1], 11, 32, 0);
                     graphics.drawImage(weaponImages[unitStats[rankOrder[1] - 1][1] - 1], 11, 44, 0);
                  } else {
                     graphics.drawImage(characterImages[playerStats[0]], 11, 32, 0);
                     graphics.drawImage(weaponImages[playerStats[1]], 11, 44, 0);
                  }

                  graphics.setClip(75, 37, 12, 27);
                  if (rankOrder[2] != 0) {
                     graphics.drawImage(characterImages[unitStats[rankOrder[2] - 1][0] - 1], 75, 37, 0);
                     graphics.drawImage(weaponImages[unitStats[rankOrder[2] - 1][1] - 1], 75, 49, 0);
                  } else {
                     graphics.drawImage(characterImages[playerStats[0]], 75, 37, 0);
                     graphics.drawImage(weaponImages[playerStats[1]], 75, 49, 0);
                  }
               } catch (Exception e) {
               }

               // The three names slide in by halving their distance to 75: from -20 scrollPos runs
               // 27, 51, 63, 69, 72, 73, 74 and then stays at 74, and the first unchanged step
               // updates the commands. Each name gets four dark copies around it as an outline.
               if (scrollPos > -10) {
                  graphics.setClip(0, 0, screenWidth, screenHeight);
                  graphics.setFont(fonts[1]);

                  for (int place = 2; place >= 0; --place) {
                     try {
                        String line = (place + 1) + ". " + rankNames[pickedSquad[finishOrder[place]]];
                        int width = Font.getDefaultFont().stringWidth(line);
                        graphics.setColor(30, 30, 30);
                        drawText(graphics, line, (screenWidth - width) / 2 + 1, -37 + place * 15 + scrollPos, 100);
                        drawText(graphics, line, (screenWidth - width) / 2 - 1, -35 + place * 15 + scrollPos, 100);
                        drawText(graphics, line, (screenWidth - width) / 2 + 1, -35 + place * 15 + scrollPos, 100);
                        drawText(graphics, line, (screenWidth - width) / 2 - 1, -37 + place * 15 + scrollPos, 100);
                        graphics.setColor(255, 255, 255);
                        drawText(graphics, line, (screenWidth - width) / 2, -36 + place * 15 + scrollPos, 0);
                     } catch (Exception e) {
                     }
                  }

                  int previous = scrollPos;
                  scrollPos += (75 - scrollPos) / 2;
                  if (previous == scrollPos) {
                     midletRef.updateCommands();
                  }
               }
            }
         } else if (phase == 2) {
            graphics.drawImage(pictureImage, 0, 0, 0);
            graphics.drawImage(logoImage, 19, 42, 0);
            // Photo preview: the midlet's picture is centred over a red square of photoSize, with
            // the clip letting 15 extra rows below it through. Nothing is drawn while the midlet
            // is resizing the picture.
            if (photoPreview) {
               if (midletRef.resizing) {
                  painting = false;
                  return;
               }
               graphics.drawImage(menuBackground, 0, 0, 0);
               messageText = midletRef.getString(407);
               graphics.setFont(fonts[1]);
               graphics.setColor(200, 200, 200);
               graphics.drawString(messageText, 9, 7, Graphics.TOP | Graphics.LEFT);
               graphics.setColor(255, 0, 0);
               graphics.fillRect((screenWidth - midletRef.pictureImage.getWidth()) / 2, (screenHeight - midletRef.pictureImage.getHeight()) / 2,
                     midletRef.photoSize, midletRef.photoSize);
               graphics.setClip((screenWidth - midletRef.pictureImage.getWidth()) / 2, (screenHeight - midletRef.pictureImage.getHeight()) / 2,
                     midletRef.photoSize, 15 + midletRef.photoSize);
               graphics.drawImage(midletRef.pictureImage, (screenWidth - midletRef.pictureImage.getWidth()) / 2,
                     (screenHeight - midletRef.pictureImage.getHeight()) / 2, 0);
            } else if (editingStats) {
               graphics.setFont(fonts[2]);
               graphics.setColor(220, 220, 220);
               // Experience is shown against the next level's need of level * 5, the same rule
               // addScore applies.
               drawText(graphics, labelExp + " " + playerStats[6] + "/" + playerStats[7] * 5, 8, 8, 80);
               drawText(graphics, labelPoints + ": " + playerStats[8], 8, 17, 65);
               graphics.setClip(80, 16, 12, 27);

               try {
                  graphics.drawImage(characterImages[playerStats[0]], 80, 16, 0);
               } catch (Exception e) {
               }

               graphics.drawImage(weaponImages[playerStats[1]], 80, 28, 0);

               try {
                  // Faces above 3 come from photos, and their framed picture from midlet.images at
                  // face - 4 slides in from scrollOffset.
                  if (playerStats[0] > 3) {
                     scrollOffset = (4 + scrollOffset) / 2;
                     graphics.setClip(0, 42, 40, 20);
                     graphics.drawImage(midletRef.images[playerStats[0] - 4], scrollOffset, 42, 0);
                  }
               } catch (Exception e) {
               }

               graphics.setFont(fonts[1]);
               graphics.setColor(255, 255, 255);
               graphics.setClip(0, 0, screenWidth, screenHeight + 7);
               // Brackets mark the selected row: rows 0 and 1 beside the figure, 13 pixels apart,
               // and rows 2 to 5 around the stat bars, 8 pixels apart, together with that stat's
               // help line.
               if (subMenuIndex < 2) {
                  graphics.drawString("[", 70, 18 + subMenuIndex * 13, Graphics.TOP | Graphics.LEFT);
                  graphics.drawString("]", 94, 18 + subMenuIndex * 13, Graphics.TOP | Graphics.LEFT);
               } else {
                  graphics.drawString("[", 15, 42 + (subMenuIndex - 2) * 8, Graphics.TOP | Graphics.LEFT);
                  graphics.drawString("]", 87, 42 + (subMenuIndex - 2) * 8, Graphics.TOP | Graphics.LEFT);
                  graphics.setColor(200, 200, 200);
                  drawText(graphics, helpLines[subMenuIndex - 2], 8, 32, 60);
               }
            } else {
               graphics.setFont(fonts[1]);
               graphics.setColor(0, 0, 0);
               drawText(graphics, titleText, 7, 6, 69);
               drawText(graphics, titleText, 9, 8, 69);
               graphics.setColor(255, 255, 255);
               drawText(graphics, titleText, 8, 7, 69);
               graphics.setColor(0, 0, 0);
               drawText(graphics, playerName, 8, 20, 69);
               drawText(graphics, playerName, 10, 22, 69);
               graphics.setColor(255, 0, 0);
               drawText(graphics, playerName, 9, 21, 69);
               graphics.setColor(0, 0, 0);
               drawText(graphics, labelLevel + " " + playerStats[7], 8, 30, 69);
               drawText(graphics, labelLevel + " " + playerStats[7], 10, 32, 69);
               graphics.setColor(255, 0, 0);
               drawText(graphics, labelLevel + " " + playerStats[7], 9, 31, 69);
               graphics.setClip(80, 11, 12, 27);
               graphics.drawImage(characterImages[playerStats[0]], 80, 11, 0);
               graphics.drawImage(weaponImages[playerStats[1]], 80, 23, 0);
            }

            if (!photoPreview) {
               graphics.setClip(0, 0, screenWidth, screenHeight);

               for (int i = 0; i < 4; ++i) {
                  graphics.setColor(0, 200, 0);
                  // Each stat bar is 56 pixels: 70 * value / 25 of it green, so 10 gives 28 green
                  // and 28 dark, and the maximum 20 fills it.
                  graphics.fillRect(30, 43 + i * 8, 70 * playerStats[2 + i] / 25, 5);
                  graphics.setColor(0, 50, 0);
                  graphics.fillRect(30 + 70 * playerStats[2 + i] / 25, 43 + i * 8, 56 - 70 * playerStats[2 + i] / 25, 5);
               }
            }
         } else if (!initialized) {
            // Start-up screen: at 0%, or before progressActive, the background and status text are
            // drawn; later percentages only redraw the strip at the bottom. The tip is drawn on
            // the first paint past 19% and then dropped, and at 80% the background is drawn over
            // everything.
            if (progressPercent != 0 && progressActive) {
               graphics.setFont(fonts[1]);
               graphics.setColor(0, 0, 0);
               graphics.fillRect(0, screenHeight - 6, screenWidth, 10);
               graphics.setColor(200, 200, 200);
               drawText(graphics, progressPercent + "%", (screenWidth - fonts[1].stringWidth(progressPercent + "%")) / 2, screenHeight - 5, 60);
               if (tipImage != null && progressPercent > 19) {
                  // This works out to screenWidth - 1 - text width, so the tip text ends one pixel
                  // from the right edge.
                  int tipX = screenWidth - tipImage.getWidth() - 1 - (fonts[1].stringWidth(tipText) - tipImage.getWidth());
                  graphics.setColor(250, 250, 250);
                  graphics.setFont(fonts[1]);
                  drawText(graphics, statusText, (screenWidth - fonts[1].stringWidth(statusText)) / 2, screenHeight - 25, 80);
                  graphics.setColor(0, 0, 0);
                  drawText(graphics, statusText, (screenWidth - fonts[1].stringWidth(statusText)) / 2 - 1, screenHeight - 26, 80);
                  graphics.drawImage(tipImage, screenWidth - tipImage.getWidth(), 20, 0);
                  if (fonts[1].stringWidth(tipText) > tipImage.getWidth()) {
                     graphics.setColor(255, 255, 255);
                     graphics.fillRect(tipX, 20, screenWidth - tipImage.getWidth() - tipX, tipImage.getHeight());
                     graphics.setColor(0, 0, 0);
                  }

                  graphics.setFont(fonts[1]);
                  graphics.drawString(tipText, tipX, 11 + tipImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                  tipImage = null;
               }

               if (progressPercent == 80) {
                  graphics.drawImage(backgroundImage, 0, 0, 0);
               }
            } else {
               graphics.drawImage(backgroundImage, 0, 0, 0);
               graphics.setColor(250, 250, 250);
               graphics.setFont(fonts[1]);
               drawText(graphics, statusText, (screenWidth - fonts[1].stringWidth(statusText)) / 2, screenHeight - 25, 80);
               graphics.setColor(0, 0, 0);
               drawText(graphics, statusText, (screenWidth - fonts[1].stringWidth(statusText)) / 2 - 1, screenHeight - 26, 80);
               progressActive = true;
            }
         } else if (phase == 0) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            graphics.setClip(0, 0, screenWidth, fullHeight);
         } else if (levelStartTime != 0L) {
            // Running level, drawn once the clock has started: background, playfield, floor and
            // sprite layers, then weapons of fighters facing 0 below the HUD layer and of those
            // facing 1 above it, effects, health bars, marker, crown and the clock or end screens.
            frameCounter += 1L;
            graphics.setClip(0, 0, screenWidth, screenHeight);

            try {
               // The background moves by the camera offset divided by the parallax divisors; a
               // zero divisor throws and the background is skipped for that frame.
               levelMapB.setPosition(-(cameraX / parallaxDivX), -(cameraYPos / parallaxDivY));
               levelMapB.paint(graphics);
            } catch (Exception e) {
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            levelMapA.paint(graphics);
            paintLayers(layerFloor, graphics, cameraX, cameraYPos);
            paintLayers(layerSprites, graphics, cameraX, cameraYPos);

            for (int i = 0; i < actors.length; ++i) {
               Fighter actor = actors[i];
               if (actor.alive && actor.facing == 0) {
                  // The weapon is placed 7 pixels left of the body, shifted by shieldTimer, and
                  // while standing on ground without a push it shifts with x % 4. The clip is 18
                  // by 12 pixels, cut short at the bottom of the playfield.
                  int drawX = actor.x + cameraX - 7 + actor.shieldTimer - (actor.onGround && actor.pushX == 0 ? actor.x % 4 : 0);
                  int drawY = actor.y + cameraYPos + 14 + (actor.wasCrouching ? 5 : 0);
                  graphics.setClip(drawX, drawY, 18, Math.min(12, Math.max(0, screenHeight - drawY)));
                  graphics.drawImage(actorImages[actor.weaponIndex], drawX, drawY, 0);
               }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintLayers(layerHud, graphics, cameraX, cameraYPos);

            for (int i = 0; i < actors.length; ++i) {
               Fighter actor = actors[i];
               if (actor.alive && actor.facing == 1) {
                  int drawX = actor.x + cameraX + 2 - actor.shieldTimer + (actor.onGround && actor.pushX == 0 ? actor.x % 4 : 0);
                  int drawY = actor.y + cameraYPos + 14 + (actor.wasCrouching ? 5 : 0);
                  graphics.setClip(drawX, drawY, 18, Math.min(12, Math.max(0, screenHeight - drawY)));
                  // Facing 1 draws the same image 12 pixels higher, so the clip shows its lower
                  // row of frames.
                  graphics.drawImage(actorImages[actor.weaponIndex], drawX, drawY - 12, 0);
               }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintLayers(layerEffects, graphics, cameraX, cameraYPos);
            graphics.setClip(0, 0, screenWidth, screenHeight);

            for (int i = 0; i < actors.length; ++i) {
               if (actors[i].computerControlled && actors[i].alive) {
                  graphics.setColor(0, 200, 0);
                  // Computer fighters get a 12-pixel bar 5 pixels above them, green for
                  // healthBarWidth and red for the rest.
                  graphics.fillRect(actors[i].x + cameraX, actors[i].y - 5 + cameraYPos, actors[i].healthBarWidth, 2);
                  graphics.setColor(200, 0, 0);
                  graphics.fillRect(actors[i].x + cameraX + actors[i].healthBarWidth, actors[i].y - 5 + cameraYPos, 12 - actors[i].healthBarWidth, 2);
               }
            }

            graphics.setColor(0, 0, 0);

            try {
               if (playerActor != null && playerActor.alive && !levelOver) {
                  // Bouncing marker above the player
                  markerOffset = Math.min(markerSpeed++ + markerOffset, 0);
                  // The offset falls by 4, 3, 2, 1, 0 to -10 and climbs back to 0 over nine
                  // frames, where the speed is reset to -4.
                  if (markerOffset >= 0) {
                     markerSpeed = -4;
                  }

                  graphics.drawImage(overlayImage, playerActor.x + cameraX - 1, playerActor.y - 15 + markerOffset + cameraYPos, 0);
               }
            } catch (Exception e) {
            }

            if (chasedId > -1 && actors[chasedId].alive) {
               graphics.drawImage(crownImage, actors[chasedId].x + cameraX + 1, cameraYPos + actors[chasedId].bodyUpper.getY() - 2, 0);
            }

            graphics.setFont(fonts[1]);
            // Paused: only the scoreboard of names and kills is drawn, each line with a dark
            // outline, and the HUD and clock are skipped.
            if (menuPaused) {
               try {
                  for (int i = 0; i < squadSize; ++i) {
                     String line = squadNames[squadIndices[i]] + "  " + actors[i].kills;
                     graphics.setColor(0, 0, 0);
                     drawText(graphics, line, (screenWidth - fonts[1].stringWidth(line)) / 2 - 1, 14 + i * 12, 90);
                     drawText(graphics, line, (screenWidth - fonts[1].stringWidth(line)) / 2 + 1, 16 + i * 12, 90);
                     drawText(graphics, line, (screenWidth - fonts[1].stringWidth(line)) / 2 + 1, 14 + i * 12, 90);
                     drawText(graphics, line, (screenWidth - fonts[1].stringWidth(line)) / 2 - 1, 16 + i * 12, 90);
                     graphics.setColor(255, 0, 0);
                     drawText(graphics, line, (screenWidth - fonts[1].stringWidth(line)) / 2, 15 + i * 12, 90);
                  }
               } catch (Exception e) {
               }

               painting = false;
               return;
            }

            if (levelOver) {
               // Before the results image exists the two winning halves close in by halving the
               // offset (100, 50, 25, ... 0); afterwards they part by doubling it, at least 2
               // pixels a frame, until it passes screenWidth.
               if (endScreenImage == null) {
                  endScreenX /= 2;
               } else if (endScreenX < screenWidth) {
                  endScreenX = Math.max(endScreenX + 2, endScreenX * 2);
               }

               // The end sound plays once per level, and soundCooldown holds off other sounds for
               // 100 ticks.
               if (!ending) {
                  ending = true;
                  if (musicOn) {
                     playSoundDefault(66);
                  } else if (soundEnabled) {
                     playSoundDefault(69);
                  }

                  soundCooldown = 100;
               }

               if (endScreenX < screenWidth) {
                  graphics.drawImage(winLeftImage, (screenWidth - winLeftImage.getWidth()) / 2 + endScreenX, screenHeight / 2 - winLeftImage.getHeight(), 0);
                  graphics.drawImage(winRightImage, (screenWidth - winRightImage.getWidth()) / 2 - endScreenX, screenHeight / 2, 0);
               } else if (endScreenImage != null) {
                  if (endScreenX > screenWidth) {
                     // The results image is uncovered from the top by half the remaining height
                     // plus one per frame: on an 80-pixel getHeight it runs 0, 41, 61, 71, 76, 79,
                     // 80.
                     endScreenY = Math.min((getHeight() - endScreenY) / 2 + endScreenY + 1, getHeight());
                  }

                  graphics.setClip(0, 0, screenWidth, endScreenY);
                  graphics.drawImage(endScreenImage, 0, endScreenY - endScreenImage.getHeight(), 0);
               }
            } else if (levelTimeLimit > 0L) {
               graphics.setColor(30, 30, 30);
               // Remaining time as minutes and seconds with a zero added below ten seconds, so
               // 65000 ms shows 1:05. The dark copy underneath gives a shadow, and in hill and
               // crown modes the text turns pale during each scoring second.
               long remaining = levelTimeLimit - (System.currentTimeMillis() - levelStartTime);
               String clock = remaining / 60000L + ":" + (remaining % 60000L / 10000L == 0L ? "0" : "") + remaining % 60000L / 1000L;
               graphics.drawString(clock, screenWidth - 24, 2, Graphics.TOP | Graphics.LEFT);
               if (gameMode != MODE_HILL && gameMode != MODE_CROWN || remaining / 1000L % 5L != 0L) {
                  graphics.setColor(255, 0, 0);
               } else {
                  graphics.setColor(255, 100, 100);
               }

               graphics.drawString(clock, screenWidth - 25, 1, Graphics.TOP | Graphics.LEFT);
            }

            if (needsHudRedraw) {
               paintHud(graphics);
            }
         } else if (menuBackground != null) {
            // Squad screen shown while loadLevel runs: mode name, the arena title string
            // levelTitleIds[mode] + arena - 1 (mode 3, arena 2 gives 331), and each squad member's
            // name and face, with load progress as a bar along the bottom.
            graphics.setFont(fonts[2]);
            graphics.setClip(0, 0, screenWidth, screenHeight + hudBarImage.getHeight());
            graphics.drawImage(menuBackground, 0, 0, 0);
            graphics.setColor(230, 230, 230);
            if (levelName == null) {
               levelName = midletRef.getString(209 + gameMode);
            }

            drawText(graphics, levelName, 5, 5, 90);
            drawText(graphics, midletRef.getString(levelTitleIds[gameMode] + (arena - 1)), 5, 15, 90);
            graphics.setColor(200, 200, 200);
            graphics.setFont(fonts[1]);
            int row = 0;

            try {
               for (; row < squadSize; ++row) {
                  graphics.setClip(0, 0, screenWidth, screenHeight + 7);
                  drawText(graphics, squadNames[squadIndices[row]], 28, 30 + row * 12, 65);
                  graphics.setClip(10, 28 + row * 12, 12, 12);
                  if (row == 0) {
                     graphics.drawImage(characterImages[playerStats[0]], 13, 27 + row * 12, 0);
                  } else {
                     graphics.drawImage(characterImages[unitStats[squadIndices[row] - 1][0] - 1], 13, 27 + row * 12, 0);
                  }
               }

               if (progressPercent > 0) {
                  graphics.setColor(0, 0, 0);
                  graphics.fillRect(0, 76, screenWidth * progressPercent / 100, 4);
               }
            } catch (Exception e) {
            }
         } else {
            // Fallback: black screen with the status text.
            graphics.setClip(0, 0, screenWidth, screenHeight + hudBarImage.getHeight());
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight + hudBarImage.getHeight());
            graphics.setColor(200, 200, 200);
            graphics.drawString(statusText, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
         }
      } catch (Exception e) {
      }
      painting = false;
   }

   /**
    * Chooses fonts (medium for a locale starting with zh, small otherwise), loads the start-up
    * background and status text, fixes the screen size and starts the game thread in phase 5,
    * whose first tick runs initGame.
    */
   public void loadFonts() {
      int size = System.getProperty("microedition.locale").startsWith("zh") ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
      fonts[0] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
      fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
      fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
      fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
      fonts[5] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, size);
      System.gc();
      backgroundImage = midletRef.loadIcon(162);
      phase = 5;
      statusText = midletRef.getString(250);
      screenWidth = getWidth();
      screenHeight = getHeight();
      restartThread();
   }

   /**
    * Starts a new game thread; assigning it ends the loop of any game thread started before.
    * Outside phase 2 the editor picture is released first, and in phase 2 the character menu
    * commands are set.
    */
   public void restartThread() {
      clearCommands();
      if (phase != 2) {
         pictureImage = null;
         System.gc();
      }
      gameThread = new Thread(this);
      gameThread.start();
      if (phase == 2) {
         setCommands(midletRef.characterMenuCommands);
      }
   }

   /**
    * Shared body of all threads, branching on which field holds the current thread.
    */
   public void run() {
      if (Thread.currentThread() == loaderThread) {
         setProgress(0);

         try {
            Thread.sleep(50L);
         } catch (Exception e) {
         }

         // Loader thread: runs the task named by loaderAction once and then clears its field.
         if (loaderAction == 0) {
            midletRef.showScreen(MainMidlet.SCREEN_PICTURE_LOAD);
         } else if (loaderAction == 1) {
            midletRef.sendSms();
         } else if (loaderAction == 2) {
            midletRef.confirmData();
         } else {
            loadAllImages();
         }

         loaderThread = null;
         return;
      }

      if (Thread.currentThread() == blinkThread) {
         // Toggles the scrolling of long texts every few seconds
         while (Thread.currentThread() == blinkThread) {
            try {
               // Every 4000 ms a repaint is forced and blinkOn flipped, which makes drawText
               // switch the alignment of texts too wide for their box. The thread ends when
               // blinkThread is replaced or cleared.
               if (System.currentTimeMillis() - lastAnimTime > BLINK_INTERVAL) {
                  repaint();
                  serviceRepaints();
                  lastAnimTime = System.currentTimeMillis();
                  blinkOn = !blinkOn;
               }
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         }

         return;
      }

      // Game loop for every phase except 2 and 4: one update and a synchronous repaint per frame,
      // then a sleep that makes the frame about 100 ms. A 30 ms frame sleeps 70 ms; a frame over
      // 100 ms asks for a negative sleep, which throws, and the catch sleeps 5 ms instead.
      if (phase != 2 && phase != 4) {
         long frameTime = 0L;
         while (Thread.currentThread() == gameThread) {
            try {
               long frameStart = System.currentTimeMillis();
               updateGame(frameTime);
               repaint();
               serviceRepaints();
               frameTime = System.currentTimeMillis() - frameStart;
               Thread.sleep(100L - frameTime);
            } catch (Exception e) {
               try {
                  Thread.sleep(5L);
               } catch (Exception e2) {
               }
            }
         }
         return;
      }

      // Phases 2 and 4 get one update and paint; later ones come from key handling through
      // tickRender.
      updateGame(0L);
      repaint();
      serviceRepaints();
   }

   /**
    * One update and paint for a key press; the short sleep and any exception are absorbed.
    */
   public void tickRender() {
      try {
         updateGame(0L);
         repaint();
         serviceRepaints();
         Thread.sleep(5L);
      } catch (Exception e) {
      }
   }

   public void renderFrame() {
      try {
         repaint();
         serviceRepaints();
         Thread.sleep(5L);
      } catch (Exception e) {
      }
   }

   /**
    * Draws the loading screen synchronously at the given percentage. loadingRepaint is set only
    * during this repaint so paint redraws just the bar; afterwards loadingScreen stays on until a
    * call with 100 or more.
    */
   public void setProgress(int percent) {
      loadingRepaint = true;
      loadingScreen = true;
      progressPercent = percent;
      repaint();
      serviceRepaints();
      loadingScreen = percent < 100;
      loadingRepaint = false;
   }

   /**
    * Resets all per-level state, reads the level file for levelIndex and the current gameMode,
    * builds the maps, fighters and AI graph, sets the mode's limits and starts the clock,
    * reporting progress through showProgressDirect.
    */
   public void loadLevel(int levelIndex) {
      startBlinkThread();
      levelLoading = false;
      inGame = true;
      frameCounter = 0L;
      markerSpeed = -3;
      markerOffset = 0;
      if (overlayImage == null) {
         overlayImage = midletRef.loadIcon(209);
      }

      if (soundEnabled) {
         stopSounds();
         // On the first level with effects on, sounds 68 to 76 except 70 are played and stopped at
         // once, which creates and caches their players before play begins.
         if (!introDone) {
            for (int i = 0; i < 9; ++i) {
               if (i != 2) {
                  playSoundDefault(68 + i);
               }
               stopSounds();
               showProgressDirect(5 + i);
            }
            introDone = true;
         }
         playSoundDefault(65);
      } else if (musicOn) {
         stopSounds();
      }
      resultStage = 0;
      soundCooldown = 0;
      squadPicked = false;
      quitRequested = false;
      showProgressDirect(14);
      if (tournament) {
         removeCommand(midletRef.continueSavedCommand);
         removeCommand(midletRef.clearCommand);
      }
      showProgressDirect(15);
      ending = false;
      commandsUpdated = false;
      entityList = new Vector();
      pendingEvents = new Vector();
      // Fresh live lists and pools of MAX_ENTITIES slots each, with every count reset.
      projectiles = new Bullet[50];
      projectilePool = new Bullet[50];
      effectsList = new Effect[50];
      effectPool = new Effect[50];
      poolCount = 0;
      effectCount = 0;
      projectilePoolSize = 0;
      projectileCount = 0;
      tileData = null;
      tileFlags = null;
      endScreenImage = null;
      zoneMap.clear();
      needsHudRedraw = true;
      zonesEnabled = false;
      scoreAdded = false;
      menuPaused = false;
      levelOver = false;
      endScreenY = 0;
      hillTiles = null;
      chasedId = -1;
      rankDone = false;
      clearLayers(layerHud);
      clearLayers(layerSprites);
      clearLayers(layerEffects);
      clearLayers(layerFloor);
      actors = null;
      // The winning halves start just inside the right edge and slide together at the end of the
      // level.
      endScreenX = screenWidth - 1;
      Fighter.nextId = 0;
      endCounter = 0;
      showProgressDirect(16);
      if (tileImage == null) {
         tileImage = midletRef.loadIcon(164);
      }
      System.gc();
      System.gc();
      showProgressDirect(20);
      // Effects when sound is on and music off, music when both are on.
      soundEnabled = !optionFlags[4] && optionFlags[0];
      musicOn = optionFlags[4] && optionFlags[0];
      System.gc();
      if (tileSetImage == null) {
         tileSetImage = midletRef.loadIcon(170);
      }
      showProgressDirect(23);
      actors = new Fighter[squadSize];

      try {
         // Level file: width and height bytes, one byte per cell, seven bytes per HitBox cell in
         // map order, the node count, an x and y byte per node, a link count with source, target
         // and type per link, and optionally a count of HitBox links with three bytes each.
         DataInputStream stream = new DataInputStream(midlet.getClass()
               .getResourceAsStream("/l" + levelIndex + levelSuffixes[gameMode] + ".lvl"));
         mapWidth = stream.readByte();
         mapHeight = stream.readByte();
         tileData = new byte[mapWidth * mapHeight];
         tileFlags = new byte[mapWidth * mapHeight];

         for (int pos = 0; pos < tileFlags.length; ++pos) {
            tileFlags[pos] = -1;
         }
         stream.read(tileData);

         int chestCount = 0;
         int animatedCount = 0;
         int exitCount = 0;
         int itemCount = 0;
         int healthCount = 0;
         int weaponCount = 0;
         int hillCount = 0;

         for (int pos = 0; pos < tileData.length; ++pos) {
            // Values of -20 and below carry a flag and stand for an empty tile
            if (tileData[pos] <= -20) {
               // Keeps the amount below -20 as the cell's flag, so -23 becomes flag 3, and empties
               // the cell.
               tileFlags[pos] = (byte) ((tileData[pos] + 20) * -1);
               tileData[pos] = 0;
            }

            // The first pass only counts each kind of cell so the arrays can be sized; 53 is
            // counted both as an animated cell and as an exit.
            byte tile = tileData[pos];
            if (tile == -1) {
               ++chestCount;
            } else if (tile >= 53 && tile <= 64) {
               ++animatedCount;
            } else if (tile == 65) {
               ++healthCount;
            } else if (tile >= 67 && tile <= 70) {
               ++weaponCount;
            } else if (tile == -3) {
               ++hillCount;
            }

            if (tile == 53) {
               ++exitCount;
            }

            if (tile >= 65 && tile <= 79) {
               ++itemCount;
            }
         }

         showProgressDirect(30);
         zonesEnabled = chestCount > 0;

         zones = new HitBox[chestCount];
         animatedTiles = new int[animatedCount];
         exitIndices = new int[exitCount];
         spawnTimers = new int[itemCount];
         spawnTypes = new int[itemCount];
         spawnTargets = new int[itemCount];
         itemTiles = new int[healthCount];
         zoneTiles = new int[chestCount];
         bonusTiles = new int[weaponCount];
         if (hillCount > 0) {
            hillTiles = new int[hillCount];
         }

         int weaponIndex = 0;
         int hillIndex = 0;
         int healthIndex = 0;
         int exitIndex = 0;
         int animatedIndex = 0;
         int chestIndex = 0;

         // The second pass records positions. HitBox data is read from the stream here, so those
         // records must come in the same row-major order as their cells; each such cell becomes
         // 71, and hill cells are emptied.
         for (int pos = 0; pos < tileData.length; ++pos) {
            byte tile = tileData[pos];
            if (tile != 0) {
               if (tile == -1) {
                  zones[chestIndex] = new HitBox(stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte(),
                        stream.readByte(), stream.readByte(), stream.readByte(), this, pos);
                  zoneTiles[chestIndex] = pos;
                  zoneMap.put(new Integer(pos), zones[chestIndex++]);
                  tileData[pos] = 71;
               } else if (tile >= 53 && tile <= 64) {
                  animatedTiles[animatedIndex++] = pos;
               } else if (tile == 65) {
                  itemTiles[healthIndex++] = pos;
               } else if (tile >= 67 && tile <= 70) {
                  bonusTiles[weaponIndex++] = pos;
               } else if (tile == -3) {
                  hillTiles[hillIndex++] = pos;
                  tileData[pos] = 0;
               }

               if (tile == 53) {
                  exitIndices[exitIndex++] = pos;
               }
            }
         }

         showProgressDirect(40);
         nodeCount = stream.readByte();
         showProgressDirect(45);

         linkTypes = new byte[nodeCount][nodeCount];
         nodeTiles = new int[nodeCount];
         for (int link = 0; link < nodeCount; ++link) {
            // Nodes are stored as column and row bytes and kept as a map position.
            nodeTiles[link] = stream.readByte() + stream.readByte() * mapWidth;
         }

         byte linkEntries = stream.readByte();
         for (int entry = 0; entry < linkEntries; ++entry) {
            linkTypes[stream.readByte()][stream.readByte()] = stream.readByte();
         }

         // Copies flags down: each non-empty cell takes the flag of the cell above, so a flagged
         // cell passes its flag to the cells stacked below it, while an empty cell passes on -1.
         for (int pos = mapWidth; pos < tileFlags.length; ++pos) {
            if (tileData[pos] > 0) {
               tileFlags[pos] = tileFlags[pos - mapWidth];
            }
         }

         showProgressDirect(50);

         try {
            // The HitBox links are optional; a file that ends before them throws here and the rest
            // of loading goes on.
            byte chestLinks = stream.readByte();
            showProgressDirect(55);

            for (int entry = 0; entry < chestLinks; ++entry) {
               zones[stream.readByte()].link(stream.readByte(), stream.readByte());
            }
            showProgressDirect(65);
         } catch (Exception e) {
         }

         stream.close();

         nodeLinks = new byte[nodeCount][];
         nodeBlocked = new boolean[nodeCount][nodeCount];

         // Builds, for each target node, the list of sources with a positive link into it:
         // linkTypes[2][5] = 1 and linkTypes[3][5] = 2 give nodeLinks[5] = {2, 3}.
         for (int target = 0; target < nodeCount; ++target) {
            int sourceCount = 0;
            for (int source = 0; source < nodeCount; ++source) {
               if (linkTypes[source][target] > 0) {
                  ++sourceCount;
               }
            }

            byte[] sources = new byte[sourceCount];
            int next = 0;
            for (int source = 0; source < nodeCount; ++source) {
               if (linkTypes[source][target] > 0) {
                  sources[next++] = (byte) source;
               }
            }

            nodeLinks[target] = sources;
         }

         showProgressDirect(70);
         levelMapA = new TileMap(mapWidth, mapHeight, tileImage, 10, 10, tileData, screenWidth, screenHeight);
         showProgressDirect(75);

         // Hill bounds from the hill cells: columns 12 to 15 in row 6 give goalLeft 125, goalRight
         // 155 and goalY 70. The cell below each hill cell is drawn as 80 in the map only;
         // tileData keeps its value.
         goalLeft = 10000;
         goalRight = 0;
         if (hillTiles != null) {
            for (int n = 0; n < hillTiles.length; ++n) {
               goalLeft = Math.min(goalLeft, hillTiles[n] % mapWidth * 10 + 5);
               goalRight = Math.max(goalRight, hillTiles[n] % mapWidth * 10 + 5);
               goalY = hillTiles[n] / mapWidth * 10 + 10;
               levelMapA.setCell(hillTiles[n] % mapWidth, hillTiles[n] / mapWidth + 1, 80);
            }
         }

         showProgressDirect(80);

         // The player's fighter uses the profile images and values derived from stats 2 to 5: all
         // four at 10 give 70, 8, 10 and 4.
         actors[0] = new Fighter(new CollisionSprite(characterImages[playerStats[0]], 12, 12),
               new CollisionSprite(weaponImages[playerStats[1]], 12, 15), 50, 20, playerStats[2] * 5 + 20, playerStats[3] / 2 + 3,
               playerStats[4] / 2 + 5, playerStats[5] / 3 + 1);
         playerActor = actors[0];

         showProgressDirect(83);

         for (int n = 1; n < squadSize; ++n) {
            // Squad index 4 is swapped for 5 before the rows are read.
            if (squadIndices[n] == 4) {
               squadIndices[n] = 5;
            }
            // Opponents take row squadIndex - 1 of unitStats; a value of 0 or below in column 2 is
            // read as unsigned by adding 256, so -56 becomes 200.
            actors[n] = new Fighter(new CollisionSprite(characterImages[unitStats[squadIndices[n] - 1][0] - 1], 12, 12),
                  new CollisionSprite(weaponImages[unitStats[squadIndices[n] - 1][1] - 1], 12, 15), 10, 10,
                  unitStats[squadIndices[n] - 1][2] > 0 ? unitStats[squadIndices[n] - 1][2] : 256 + unitStats[squadIndices[n] - 1][2],
                  unitStats[squadIndices[n] - 1][3], unitStats[squadIndices[n] - 1][4], unitStats[squadIndices[n] - 1][5]);
            actors[n].configureAi(unitStats[squadIndices[n] - 1][6], unitStats[squadIndices[n] - 1][7], unitStats[squadIndices[n] - 1][8]);
            actors[n].kills = 0;
         }

         // Divisors for the background scroll: a 400-pixel map with a 201-pixel background map on
         // a 101-pixel screen gives 400 / 100 = 4.
         parallaxDivX = mapWidth * 10 / (levelMapB.getWidth() - screenWidth);
         parallaxDivY = mapHeight * 10 / (levelMapB.getHeight() - screenHeight);
      } catch (Exception e) {
      }
      // A failure while reading the file ends that part of loading without a message; the mode
      // limits below are set regardless.
      showProgressDirect(90);

      // Mode limits, each doubled by option 3: timed 120 s, kills 8 kills with no clock, hill 150
      // s and crown 180 s, which also loads the crown image.
      if (gameMode == MODE_TIMED) {
         levelTimeLimit = 120000 * (optionFlags[3] ? 2 : 1);
         lockedTarget = -1;
      } else if (gameMode == MODE_KILLS) {
         levelTimeLimit = -1L;
         lockedTarget = 8 * (optionFlags[3] ? 2 : 1);
      } else if (gameMode == MODE_HILL) {
         levelTimeLimit = 150000 * (optionFlags[3] ? 2 : 1);
         lockedTarget = -1;
      } else if (gameMode == MODE_CROWN) {
         lockedTarget = -1;
         levelTimeLimit = 180000 * (optionFlags[3] ? 2 : 1);
         System.gc();
         if (crownImage == null) {
            crownImage = midletRef.loadIcon(171);
         }
      }

      showProgressDirect(100);
      stopSounds();

      if (soundEnabled) {
         playSound(68, false);
         soundCooldown = 10;
      } else if (musicOn) {
         playSound(65, true);
      }
      // The clock starts only now, after loading, and clearing blinkThread stops the blink loop.
      timerRunning = true;
      blinkThread = null;
      frameCounter = 0L;
      levelStartTime = lastRefreshTime = System.currentTimeMillis();
      System.gc();
   }

   /**
    * Keeps the player at half the width and a third of the height, clamped so the map stays on
    * screen: with a 101-pixel screen and a 400-pixel map the offset stays between -299 and 0, so x
    * 30 gives 0 and x 380 gives -299.
    */
   public void centerCamera() {
      int left = Math.max(Math.min(screenWidth / 2 - actors[0].x, 0), screenWidth - mapWidth * 10);
      int top = Math.max(Math.min(screenHeight / 3 - actors[0].y, 0), screenHeight - mapHeight * 10);
      levelMapA.setPosition(left, top);
   }

   /**
    * Loads what the game needs after start-up, once, on the game thread: options, sounds, config
    * values, the three other layer managers, images, created fighters, photos, the profile,
    * /warrior.dat and squad names. It ends by returning to the main menu through endGame.
    */
   public void initGame() {
      playerName = midlet.getString(219);
      imagesLoaded = false;
      setLight(true);
      // The stored 20x20 pictures are loaded on every call; the rest only the first time.
      midletRef.counter = loadImages();
      if (!initialized && gameThread == Thread.currentThread()) {
         maxCharacters = 20;
         progressActive = false;
         clearCommands();
         showProgress(0);
         loadOptions();
         soundEnabled = !optionFlags[4] && optionFlags[0];
         musicOn = optionFlags[4] && optionFlags[0];
         if (soundEnabled) {
            // Plays and stops the effects 68 to 76 except 70 once, caching their players.
            for (int i = 0; i < 9; i++) {
               if (i != 2) {
                  playSoundDefault(68 + i);
               }
               stopSounds();
            }
            introDone = true;
         }
         System.gc();
         tipImage = midletRef.loadIcon(208);
         tipText = midletRef.getString(243);
         showProgress(10);
         System.gc();
         showProgress(15);
         System.gc();
         showProgress(20);
         showProgress(30);
         resetTimers();
         System.gc();
         showProgress(35);
         fullHeight = super.getHeight();
         config204 = (byte) midlet.lookupValue(204);
         config205 = (byte) midlet.lookupValue(205);
         config206 = (byte) midlet.lookupValue(206);
         config207 = (byte) midlet.lookupValue(207);
         config208 = (byte) midlet.lookupValue(208);
         config209 = (byte) midlet.lookupValue(209);
         config210 = (byte) midlet.lookupValue(210);
         config217 = (byte) midlet.lookupValue(217);
         config220 = (byte) midlet.lookupValue(220);
         config221 = (byte) midlet.lookupValue(221);
         layerSprites = addLayerManager();
         layerEffects = addLayerManager();
         layerFloor = addLayerManager();
         try {
            showProgress(40);
         } catch (Exception e) {
         }
         showProgress(45);
         showProgress(50);
         showProgress(55);
         System.gc();
         winLeftImage = midletRef.loadIcon(166);
         winRightImage = midletRef.loadIcon(169);
         showProgress(60);

         // Characters created by the player
         String[] customNames = null;
         int[][] customStats = null;
         try {
            // Each created fighter record is a name length byte, that many name characters and
            // nine stat bytes. Records fill the arrays from the end, so the first one enumerated
            // lands in the last slot.
            RecordStore store = RecordStore.openRecordStore(recordStoreNames[5], false);
            recordCount = 0;
            if (store != null) {
               recordCount = store.getNumRecords();
               customNames = new String[recordCount];
               customStats = new int[recordCount][9];
               RecordEnumeration records = store.enumerateRecords(null, null, false);
               for (int i = 0; i < recordCount; i++) {
                  byte[] record = records.nextRecord();
                  int slot = recordCount - i - 1;
                  customNames[slot] = "";
                  for (int c = 1; c < 1 + record[0]; c++) {
                     customNames[slot] = customNames[slot] + (char) record[c];
                  }
                  int stat = 0;
                  for (int c = customNames[slot].length() + 1; c < record.length; c++) {
                     customStats[slot][stat++] = record[c];
                  }
               }
               store.closeRecordStore();
            }
            System.gc();
         } catch (Exception e) {
            recordCount = 0;
         }

         try {
            byte photoTotal = 0;
            Image[] photos = null;
            // Photo store: a count byte, then 12x12 pixels per photo with three bytes each, lowest
            // byte first and columns outermost. The saved transparent value comes back with a zero
            // alpha byte, any other pixel is made opaque.
            DataInputStream stream = midletRef.openStream(recordStoreNames[4]);
            if (stream != null) {
               photoTotal = stream.readByte();
               photos = new Image[photoTotal];
               for (int i = 0; i < photoTotal; i++) {
                  photos[i] = Image.createImage(24, 12);
                  for (int x = 0; x < 12; x++) {
                     for (int y = 0; y < 12; y++) {
                        int rgb = 0xff & stream.readByte() | (0xff & stream.readByte()) << 8 | (0xff & stream.readByte()) << 16;
                        int argb;
                        if (rgb == TRANSPARENT_RGB) {
                           argb = rgb & 0xffffff;
                        } else {
                           argb = rgb | 0xff000000;
                        }
                        com.siemens.mp.lcdui.Image.setPixelColor(photos[i], x, y, argb);
                     }
                  }
               }
            }
            if (stream != null) {
               stream.close();
            }
            // Face list: the four built-in icons first, then each photo as a two-frame mirrored
            // strip, so face indexes above 3 mean a photo.
            characterImages = new Image[4 + photoTotal];
            System.gc();
            for (int i = 0; i < 4; i++) {
               characterImages[i] = midletRef.loadIcon(177 + i);
            }
            if (stream != null) {
               stream.close();
            }
            for (int i = 0; i < photoTotal; i++) {
               characterImages[4 + i] = mirrorImage(photos[i]);
            }
         } catch (Exception e) {
         }
         showProgress(70);
         weaponImages = new Image[4];
         System.gc();
         for (int i = 0; i < 4; i++) {
            weaponImages[i] = midletRef.loadIcon(16 + i);
         }
         showProgress(80);
         // Loads the profile; when none is stored the defaults are written.
         DataInputStream stream = midletRef.openStream(recordStoreNames[0]);
         if (stream == null) {
            resetSave(true);
         } else {
            try {
               playerName = stream.readUTF();
               for (int i = 0; i < playerStats.length; i++) {
                  playerStats[i] = stream.readInt();
               }
               stream.close();
            } catch (Exception e) {
            }
         }
         showProgress(90);
         byte builtInCount = 0;
         try {
            // /warrior.dat holds a count byte and nine bytes per built-in fighter; a weapon image
            // outside 1 to 4 is set to 1. unitStats gets room for the created fighters after them.
            DataInputStream warriors = new DataInputStream(midlet.getClass().getResourceAsStream("/warrior.dat"));
            builtInCount = warriors.readByte();
            unitStats = new byte[builtInCount + recordCount][9];
            for (int i = 0; i < builtInCount; i++) {
               for (int s = 0; s < 9; s++) {
                  unitStats[i][s] = warriors.readByte();
                  if (s == 1 && (unitStats[i][s] < 1 || unitStats[i][s] > 4)) {
                     unitStats[i][s] = 1;
                  }
               }
            }
            warriors.close();
         } catch (Exception e) {
         }
         if (customStats != null) {
            for (int i = 0; i < recordCount; i++) {
               for (int s = 0; s < 9; s++) {
                  unitStats[i + builtInCount][s] = (byte) customStats[i][s];
               }
            }
         }
         showProgress(95);
         // Squad names: 0 is the player, 1 to 20 are strings 500 to 519, then the created
         // fighters, which is why maxCharacters grows by recordCount and random squad picks can
         // include them.
         squadNames = new String[maxCharacters + 1 + recordCount];
         squadNames[0] = playerName;
         for (int i = 0; i < maxCharacters; i++) {
            squadNames[i + 1] = midletRef.getString(500 + i);
         }
         if (customNames != null) {
            for (int i = 0; i < recordCount; i++) {
               squadNames[maxCharacters + i + 1] = customNames[i];
            }
         }
         maxCharacters += recordCount;
         blinkThread = null;
         if (optionFlags[0]) {
            playSound(64, false);
         }
         showProgress(100);
         // Marks start-up done so paint leaves the start-up screen.
         initialized = true;
         renderFrame();
         endGame();
         setCommands(midletRef.mainMenuCommands);
         tipText = null;
         blinkThread = null;
         System.gc();
         MainMidlet.clearResources();
      }
   }

   /**
    * Clears all movement and action codes, both paging flags and the scrolling flag, so nothing
    * stays held after a release.
    */
   public void resetState(long keys) {
      onTickHook(keys);
      actionMode = 0;
      moveDirection = 0;
      actionType = 0;
      lastKeys = 0;
      lastKeys = 0L;
      pressedPrev = false;
      pressedNext = false;
      scrolling = false;
   }

   /**
    * Returns to the main menu: reloads the backgrounds if freed, stops the level clock and the
    * game loop, leaves menu and tournament modes and shows the main screen. Progress is shown only
    * when leaving phase 1.
    */
   public void endGame() {
      if (phase == 1) {
         setProgress(0);
      }
      System.gc();
      if (backgroundImage == null) {
         backgroundImage = midletRef.loadIcon(162);
      }
      System.gc();
      if (phase == 1) {
         setProgress(40);
      }
      if (menuBackground == null) {
         menuBackground = midletRef.loadIcon(168);
      }
      if (phase == 1) {
         setProgress(80);
      }

      timerRunning = false;
      midletRef.needsRefresh = true;
      resetTimers();
      menuPaused = false;
      gameThread = null;
      System.gc();
      menuMode = false;
      tournamentOver = false;
      if (phase == 1) {
         setProgress(100);
      } else {
         loadingScreen = false;
      }

      phase = 0;
      midletRef.showScreen(MainMidlet.SCREEN_MAIN);
   }

   /**
    * Stops the level: the clock is zeroed, so paint no longer draws the level, fighter ids restart
    * at 0 and the win images move to the right edge.
    */
   public void resetTimers() {
      levelRunning = false;
      levelStartTime = 0L;
      Fighter.nextId = 0;
      System.gc();
      endScreenX = screenWidth;
      timerRunning = false;
   }

   /**
    * Records the two paging keys (-59 and -60), does the key-repeat bookkeeping and maps the key.
    * Key -12 pauses a running level once it has run more than 6 frames, and a -60 press while
    * editing stats runs an extra tick.
    */
   public void keyPressed(int key) {
      pressedNext = key == -59;
      pressedPrev = key == -60;

      if (!scrolling) {
         scrolling = true;
         repeatDelay = 0;
      } else {
         repeatDelay--;
      }
      updateKeyState(key);
      if (key == -12 && levelRunning && frameCounter > 6L && !menuPaused && !levelOver && phase == 1) {
         if (!menuPaused) {
            pauseGame();
         } else {
            midletRef.showScreen(MainMidlet.SCREEN_MAIN);
         }
      }
      if (pressedPrev && editingStats) {
         tickRender();
      }
   }

   /**
    * Turns the key bits into input codes for updateGame and advances the end-of-level flow. Only
    * the first match in this order counts: 1 up-left, 3 up-right, 7 and 9 down with fire to the
    * left or right, 4 left, 5 fire, 6 right, 2 or -59 up, 8 or -60 down, 0 the alternate fire.
    * Codes are only set here; keyReleased clears them.
    */
   public void handleInput(long keys) {
      onTickEmpty(keys);
      try {
         if (!scrolling) {
            scrolling = true;
            repeatDelay = 0;
         } else {
            repeatDelay--;
         }

         // Any key brings long texts back to left alignment.
         blinkOn = true;

         // A key during the podium slide lets the names show at once, since they are drawn only
         // above -10.
         if (tournamentOver && scrollPos < -9) {
            scrollPos = -9;
         }
         lastKeys = keys;
         if ((lastKeys & KEY_1_BIT) > 0L) {
            actionType = UP;
            moveDirection = LEFT;
         } else if ((lastKeys & KEY_3_BIT) > 0L) {
            actionType = UP;
            moveDirection = RIGHT;
         } else if ((lastKeys & KEY_7_BIT) > 0L) {
            actionType = DOWN;
            moveDirection = LEFT;
            actionMode = DIR_FIRE;
         } else if ((lastKeys & KEY_9_BIT) > 0L) {
            actionType = DOWN;
            moveDirection = RIGHT;
            actionMode = DIR_FIRE;
         } else if ((lastKeys & KEY_4_BIT) > 0L) {
            moveDirection = LEFT;
         } else if ((lastKeys & KEY_5_BIT) > 0L) {
            actionMode = DIR_FIRE;
         } else if ((lastKeys & KEY_6_BIT) > 0L) {
            moveDirection = RIGHT;
         } else if ((lastKeys & KEY_2_BIT) <= 0L && !pressedNext) {
            if ((lastKeys & KEY_8_BIT) <= 0L && !pressedPrev) {
               if ((lastKeys & KEY_0_BIT) > 0L) {
                  actionMode = DIR_ALT;
               }
            } else {
               actionType = DOWN;
               pressedPrev = false;
            }
         } else {
            actionType = UP;
            pressedNext = false;
         }

         // The first custom key pauses a level that has run more than 10 frames with the clock
         // going.
         if ((lastKeys & KEY_LEFT_BIT) > 0L && timerRunning && levelRunning && frameCounter > 10L && !menuPaused) {
            pauseGame();
         }
      } catch (Exception e) {
      }
      if (paused)
         return;
      if (phase == 2 || phase == 4) {
         tickRender();
      }

      // Results, stage 0: runs from a key press once the level has been over for 11 ticks.
      // Fighters are ordered by kills, highest first, and the player scores outside a tournament 3
      // for first, 1 for second and 0 otherwise; in a tournament 1 point is given from the second
      // round on, and in the final four a call with 15 - 5 * place follows.
      if (endCounter > 10 && endScreenImage == null && resultStage == 0) {
         endCounter = 0;
         finishOrder = new int[actors.length];
         for (int i = 0; i < finishOrder.length; i++) {
            finishOrder[i] = i;
         }
         for (int i = 0; i < finishOrder.length - 1; i++) {
            for (int j = i + 1; j < finishOrder.length; j++) {
               if (actors[finishOrder[i]].kills < actors[finishOrder[j]].kills) {
                  int swap = finishOrder[j];
                  finishOrder[j] = finishOrder[i];
                  finishOrder[i] = swap;
               }
            }
         }
         if (!tournament) {
            for (int i = 0; i < finishOrder.length; i++) {
               if (actors[finishOrder[i]] == playerActor) {
                  addScore(Math.max(0, 3 - i * 2));
               }
            }
         } else {
            if (rankCounter > 1) {
               addScore(1);
            }
            if (rankOrder.length == 4) {
               for (int i = 0; i < finishOrder.length; i++) {
                  if (actors[finishOrder[i]] == playerActor) {
                     addScore(Math.max(0, 15 - i * 5));
                  }
               }
            }
         }
         try {
            System.gc();
            if (cachedScreenImage == null) {
               cachedScreenImage = menuBackground;
            }
            // Results image: background, title and one row per fighter 11 pixels apart, the player
            // in red and the kills on the right.
            endScreenImage = Image.createImage(screenWidth, getHeight());
            Graphics graphics = endScreenImage.getGraphics();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(cachedScreenImage, 0, 0, 0);
            graphics.drawImage(resultsTitleImage, (screenWidth - resultsTitleImage.getWidth()) / 2, 6, 0);
            graphics.setFont(fonts[1]);
            for (int i = 0; i < finishOrder.length; i++) {
               if (squadIndices[finishOrder[i]] == 0) {
                  graphics.setColor(255, 50, 50);
               } else {
                  graphics.setColor(230, 230, 230);
               }
               drawText(graphics, (i + 1) + ". " + squadNames[squadIndices[finishOrder[i]]], 7, 24 + i * 11, 70);
               drawText(graphics, "" + actors[finishOrder[i]].kills, screenWidth - 15, 24 + i * 11, 15);
            }
         } catch (Exception e) {
         }
         if (optionFlags[0] && soundEnabled && resultStage == 0) {
            playSound(66, false);
         }
         resultStage = 1;
         return;
      }
      // Stage 1, on a key press at least 11 ticks after stage 0: a tournament updates and saves
      // the ranking and opens the ranking list, otherwise the main menu returns.
      if (levelOver && endScreenImage != null && endCounter > 10 && resultStage == 1) {
         resultStage = 2;
         if (tournament && !rankDone) {
            updateRanking(finishOrder);
            saveRanking();
         }
         System.gc();
         inGame = false;

         if (!tournament) {
            if (optionFlags[0]) {
               playSoundDefault(64);
            }
            endGame();
         } else {
            setProgress(0);
            if (optionFlags[0]) {
               playSound(67, true);
            }
            setProgress(35);
            menuMode = true;
            startBlinkThread();
            setProgress(75);
            resetTimers();
            setProgress(100);
         }
      }
   }

   /**
    * Draws the HUD strip below the playfield with a health bar 42 pixels wide at full health, so
    * 35 of 70 gives 21.
    */
   public void paintHud(Graphics graphics) {
      graphics.setClip(0, screenHeight, screenWidth, fullHeight - screenHeight);
      graphics.drawImage(hudBarImage, 0, screenHeight, 0);
      graphics.setColor(0, 200, 0);
      graphics.fillRect(51, screenHeight + 2, 42 * playerActor.health / playerActor.maxHealth, 3);
      needsHudRedraw = false;
   }

   /**
    * Freezes a level: updateGame returns early while menuPaused, the game thread ends, and
    * pauseTime lets resumeGame move the clock on.
    */
   public void pauseGame() {
      menuPaused = true;
      needsHudRedraw = true;
      midletRef.showScreen(MainMidlet.SCREEN_MAIN);
      gameThread = null;
      pauseTime = System.currentTimeMillis();
      frameCounter = 0L;
      if (optionFlags[0]) {
         playSound(67, true);
      }
   }

   /**
    * Leaving the screen during a level that has run more than 6 frames pauses it.
    */
   public void hideNotify() {
      super.hideNotify();
      if (phase == 1 && levelRunning && frameCounter > 6L && !menuPaused) {
         pauseGame();
      }
   }

   /**
    * Moves levelStartTime forward by the pause length, so a 30-second pause leaves the remaining
    * time unchanged, and shows MainMidlet.SCREEN_ROUND. In a tournament the next showScoreScreen
    * call is skipped.
    */
   public void resumeGame() {
      levelStartTime += System.currentTimeMillis() - pauseTime;
      menuPaused = false;
      midletRef.needsRefresh = true;
      frameCounter = 0L;
      skipNextMenu = tournament;
      needsHudRedraw = true;
      menuMode = false;
      tournamentOver = false;
      System.gc();
      midletRef.showScreen(MainMidlet.SCREEN_ROUND);
      if (soundEnabled) {
         stopSounds();
      } else if (musicOn) {
         playSound(65, true);
      }
   }

   /**
    * Takes an effect from the pool when one is free, otherwise creates one, and appends it to the
    * live list.
    */
   public void addEntity(int entityType, int x, int y) {
      if (poolCount == 0) {
         effectsList[effectCount] = new Effect(entityType, x, y, this);
      } else {
         effectsList[effectCount] = effectPool[--poolCount];
         effectPool[poolCount] = null;
         effectsList[effectCount].init(entityType, x, y, this);
      }

      ++effectCount;
   }

   /**
    * Writes the profile as the name in UTF followed by nine ints. Once a name has been entered a
    * single byte 0 is also written to store 1, which hasSave reads as no tournament in progress.
    */
   public void saveProgress() {
      try {
         squadNames[0] = playerName;
         ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(bytesOut);
         dataOut.writeUTF(playerName);
         for (int i = 0; i < playerStats.length; i++) {
            dataOut.writeInt(playerStats[i]);
         }

         midletRef.saveRecord(recordStoreNames[0], bytesOut.toByteArray());
         dataOut.close();
         if (nameEntered) {
            ByteArrayOutputStream flagBytes = new ByteArrayOutputStream();
            DataOutputStream flagOut = new DataOutputStream(flagBytes);
            flagOut.writeByte(0);
            midletRef.saveRecord(recordStoreNames[1], flagBytes.toByteArray());
            flagOut.close();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Default profile: name Player, face and weapon 1, all four stats 10, experience 0, level 1 and
    * no free points, which matches computeStats (39 + 1 - 40 = 0).
    */
   public void resetSave(boolean write) {
      try {
         playerName = "Player";
         for (int i = 0; i < playerStats.length; i++) {
            playerStats[i] = 10;
         }
         playerStats[0] = 1;
         playerStats[1] = 1;
         playerStats[6] = 0;
         playerStats[8] = 0;
         playerStats[7] = 1;
         if (write) {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            dataOut.writeUTF(playerName);
            for (int i = 0; i < playerStats.length; i++) {
               dataOut.writeInt(playerStats[i]);
            }
            midletRef.saveRecord(recordStoreNames[0], bytesOut.toByteArray());
            dataOut.close();
         }
      } catch (Exception e) {
      }
   }

   // Free points: 39 plus the level, minus the four spent stats
   public void computeStats() {
      // Level 3 with stats 10, 10, 12 and 9 leaves 42 - 41 = 1 point.
      int points = 39 + playerStats[7];
      for (int i = 0; i < 4; i++) {
         points -= playerStats[2 + i];
      }
      playerStats[8] = points;
   }

   /**
    * Same profile format as saveProgress; with no record the defaults are written, and a broken
    * one keeps whatever was read before the error.
    */
   public void loadSave() {
      DataInputStream readStream = midletRef.openStream(recordStoreNames[0]);

      if (readStream == null) {
         resetSave(true);
      } else {
         try {
            playerName = readStream.readUTF();
            for (int i = 0; i < playerStats.length; i++) {
               playerStats[i] = readStream.readInt();
            }
            readStream.close();
            return;
         } catch (Exception e) {
         }
      }
   }

   /**
    * At most one level per call: level 2 with 8 experience plus 3 reaches 11, at least 10, so
    * experience becomes 1 and level 3. scoreAdded lets only the first call after loadLevel count.
    */
   public void addScore(int result) {
      if (scoreAdded)
         return;
      playerStats[6] += result;
      if (playerStats[6] >= playerStats[7] * 5) {
         playerStats[6] -= playerStats[7] * 5;
         playerStats[7]++;
      }
      scoreAdded = true;
   }

   /**
    * Start-up progress, drawn by the !initialized branch of paint.
    */
   public void showProgress(int percent) {
      progressActive = true;
      progressPercent = percent;
      repaint();
      serviceRepaints();
   }

   /**
    * Shows only the thin top bar for this one repaint, as used during loadLevel.
    */
   public void showProgressDirect(int percent) {
      progressPercent = percent;
      progressVisible = true;
      repaint();
      serviceRepaints();
      progressVisible = false;
   }

   /**
    * Prepares the tournament ranking: a new tournament (saveCreated) ranks every character by id
    * with zero scores and saves it, otherwise the saved one is loaded. A call right after
    * resumeGame in a tournament is skipped once.
    */
   public void showScoreScreen() {
      if (skipNextMenu) {
         skipNextMenu = false;
         return;
      }
      tournamentOver = false;
      if (saveCreated) {
         rankCounter = 1;
         savedLevel = gameMode;
         rankOrder = new int[maxCharacters + 1];
         rankScores = new int[maxCharacters + 1];
         rankNames = new String[squadNames.length];
         for (int i = 0; i < rankOrder.length; i++) {
            rankOrder[i] = i;
            rankNames[i] = squadNames[i];
         }
         saveRanking();
      } else {
         loadRanking();
      }
      menuMode = true;
   }

   /**
    * Chooses the player's three opponents from the ranked ids and plays every other round off
    * screen. Runs once per level and only on the game thread.
    */
   public void pickRandomSquad() {
      if (squadPicked)
         return;
      if (Thread.currentThread() != gameThread)
         return;

      squadPicked = true;
      rankingBusy = true;
      listTopIndex = 0;
      pickedSquad = new int[4];
      // Indexed by character id, which is what rankOrder entries hold.
      boolean[] taken = new boolean[rankScores.length];
      pickedSquad[0] = 0;
      taken[0] = true;
      // From here squadNames and rankNames are the same array.
      squadNames = rankNames;
      try {
         for (int i = 1; i < pickedSquad.length; i++) {
            int pick;
            do {
               if (rankOrder.length == 4) {
               }
               pick = rankOrder[Fighter.randomInt(rankOrder.length)];
            } while (taken[pick]);
            pickedSquad[i] = pick;
            taken[pick] = true;
         }
      } catch (Exception e) {
      }

      // The remaining characters play their rounds in the background
      for (int group = 0; group < (rankOrder.length - 4) / 4; group++) {
         // The group count is (ranked - 4) / 4: with 21 ranked ids the player's four and four
         // groups of four take 20, leaving one.
         int[] members = new int[4];
         for (int j = 0; j < 4; j++) {
            int pick;
            do {
               pick = rankOrder[Fighter.randomInt(rankOrder.length)];
            } while (taken[pick]);
            members[j] = pick;
            taken[pick] = true;
         }

         // Each off-screen fighter's strength is Fighter.randomInt(15) plus a tenth of unitStats
         // column 2 plus columns 3 to 5; the group is sorted by it and places earn rankBonus -
         // place, in round 1 (rankCounter 1) 3, 2, 1 and 0.
         int[] strength = new int[4];
         try {
            for (int j = 0; j < 4; j++) {
               strength[j] = Fighter.randomInt(15) + unitStats[members[j] - 1][2] / 10 + unitStats[members[j] - 1][3]
                     + unitStats[members[j] - 1][4] + unitStats[members[j] - 1][5];
            }
         } catch (Exception e) {
         }
         for (int j = 0; j < 3; j++) {
            for (int k = j + 1; k < 4; k++) {
               if (strength[k] > strength[j]) {
                  int swap = strength[k];
                  strength[k] = strength[j];
                  strength[j] = swap;
                  swap = members[k];
                  members[k] = members[j];
                  members[j] = swap;
               }
            }
         }

         rankBonus = rankCounter + 2;
         for (int j = 0; j < 4; j++) {
            rankScores[members[j]] += rankBonus - j;
         }
      }

      // Ids left over get half of rankBonus.
      for (int i = 0; i < rankOrder.length; i++) {
         if (!taken[rankOrder[i]]) {
            rankScores[rankOrder[i]] += rankBonus / 2;
         }
      }
      rankingBusy = false;
   }

   /**
    * Adds the player's round to the ranking and re-sorts: place i earns rankBonus - i for the id
    * at that fighter's slot in pickedSquad, so in round 1 the places earn 3, 2, 1 and 0.
    * rankCounter moves on to the next round here.
    */
   public void updateRanking(int[] order) {
      rankDone = true;
      rankBonus = rankCounter++ + 2;
      for (int i = 0; i < order.length; i++) {
         for (int slot = 0; slot < pickedSquad.length; slot++) {
            if (order[i] == actors[slot].id) {
               rankScores[pickedSquad[order[i]]] += rankBonus - i;
            }
         }
      }
      // Sorts ids by score, highest first, by swapping.
      for (int i = 0; i < rankOrder.length - 1; i++) {
         for (int j = i + 1; j < rankOrder.length; j++) {
            if (rankScores[rankOrder[i]] < rankScores[rankOrder[j]]) {
               int swap = rankOrder[i];
               rankOrder[i] = rankOrder[j];
               rankOrder[j] = swap;
            }
         }
      }
      trimRanking();
      repaint();
      serviceRepaints();
   }

   /**
    * Once rankCounter is past 2 and more than four remain, the bottom two are dropped, or as many
    * as leave 18, so 21 ranked drops 3. If the player is among them the tournament ends instead
    * and nothing is cut, and no cut goes below four. With exactly four left the player's place in
    * the last round is recorded and the podium starts.
    */
   public void trimRanking() {
      if (rankCounter > 2 && rankOrder.length > 4) {
         int dropCount = 2;
         if (rankOrder.length > 18) {
            dropCount = rankOrder.length - 18;
         }
         tournamentOver = false;
         for (int i = 0; i < dropCount; i++) {
            tournamentOver = tournamentOver || rankOrder[rankOrder.length - 1 - i] == 0;
         }
         if (tournamentOver) {
            return;
         }
         int[] rankOrderTrimmed = new int[Math.max(4, rankOrder.length - dropCount)];
         for (int i = 0; i < rankOrderTrimmed.length; i++) {
            rankOrderTrimmed[i] = rankOrder[i];
         }
         rankOrder = rankOrderTrimmed;
         System.gc();
         return;
      }

      if (rankOrder.length == 4) {
         for (int i = 0; i < finishOrder.length; i++) {
            if (finishOrder[i] == 0) {
               placeIndex = i + 1;
            }
         }
         tournamentOver = true;
         scrollPos = -20;
      }
   }

   /**
    * Tournament record: a byte 1 while running or 0 when over; a running one adds the round, the
    * mode, the ordered ids and the scores, one byte each.
    */
   public void saveRanking() {
      try {
         ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(bytesOut);
         dataOut.writeByte(tournamentOver ? 0 : 1);
         if (!tournamentOver) {
            dataOut.writeByte(rankCounter);
            dataOut.writeByte(savedLevel);
            dataOut.writeByte(rankOrder.length);
            for (int i = 0; i < rankOrder.length; i++) {
               dataOut.writeByte(rankOrder[i]);
            }
            dataOut.writeByte(rankScores.length);
            for (int i = 0; i < rankScores.length; i++) {
               dataOut.writeByte(rankScores[i]);
            }
         }

         midletRef.saveRecord(recordStoreNames[1], bytesOut.toByteArray());
         dataOut.close();
      } catch (Exception e) {
      }
   }

   /**
    * Reads the format saveRanking writes, skipping the leading state byte. Names are rebuilt from
    * the player name and the current squadNames, and gameMode becomes the saved mode.
    */
   public void loadRanking() {
      try {
         DataInputStream readStream = midletRef.openStream(recordStoreNames[1]);

         readStream.readByte();
         rankCounter = readStream.readByte();
         savedLevel = readStream.readByte();
         byte orderLength = readStream.readByte();
         rankOrder = new int[orderLength];
         for (int i = 0; i < orderLength; i++) {
            rankOrder[i] = readStream.readByte();
         }
         byte scoreLength = readStream.readByte();
         rankScores = new int[scoreLength];
         for (int i = 0; i < scoreLength; i++) {
            rankScores[i] = readStream.readByte();
         }
         rankNames = new String[scoreLength];
         rankNames[0] = playerName;
         for (int i = 1; i < scoreLength; i++) {
            rankNames[i] = squadNames[i];
         }

         readStream.close();
      } catch (Exception e) {
      }
      tournamentOver = false;
      gameMode = savedLevel;
   }

   /**
    * True only when the tournament record exists and starts with 1.
    */
   public boolean hasSave() {
      boolean saved = false;
      try {
         DataInputStream readStream = midletRef.openStream(recordStoreNames[1]);
         saved = readStream != null && readStream.readByte() == 1;
         readStream.close();
      } catch (Exception e) {
      }

      return saved;
   }

   /**
    * Five booleans; with no record the first three (sound, light, vibration) are switched on and
    * the rest keep their values. The light setting is applied at once.
    */
   public void loadOptions() {
      try {
         DataInputStream readStream = midletRef.openStream(recordStoreNames[2]);

         if (readStream != null) {
            for (int i = 0; i < 5; i++) {
               optionFlags[i] = readStream.readBoolean();
            }
            readStream.close();
         } else {
            for (int i = 0; i < 3; i++) {
               optionFlags[i] = true;
            }
         }
      } catch (Exception e) {
      }
      setLight(optionFlags[1]);
   }

   /**
    * Saves the five options and recomputes the sound flags from them.
    */
   public void saveOptions() {
      try {
         ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(bytesOut);
         for (int i = 0; i < 5; i++) {
            dataOut.writeBoolean(optionFlags[i]);
         }
         midletRef.saveRecord(recordStoreNames[2], bytesOut.toByteArray());
         dataOut.close();
      } catch (Exception e) {
      }
      soundEnabled = !optionFlags[4] && optionFlags[0];
      musicOn = optionFlags[4] && optionFlags[0];
   }

   /**
    * Adds a photo as a new mirrored face and appends its pixels to store 4 after the photos
    * already there, raising the count byte. Fully transparent pixels are saved as TRANSPARENT_RGB,
    * three bytes per pixel lowest first; reading the earlier photos takes each to be the same size
    * as this one.
    */
   public void appendImage(Image inputImage) {
      Image[] images = new Image[characterImages.length + 1];
      for (int i = 0; i < characterImages.length; i++) {
         images[i] = characterImages[i];
      }
      images[images.length - 1] = mirrorImage(inputImage);
      characterImages = images;

      int[] rgb = new int[inputImage.getHeight() * inputImage.getWidth()];
      byte[] rgbBytes = new byte[rgb.length * 3];
      int imageWidth = inputImage.getWidth();
      int imageHeight = inputImage.getHeight();
      for (int x = 0; x < imageWidth; x++) {
         for (int y = 0; y < imageHeight; y++) {
            rgb[x * imageWidth + y] = com.siemens.mp.lcdui.Image.getPixelColor(inputImage, x, y);
            if (rgb[x * imageWidth + y] >> 24 == 0) {
               rgb[x * imageWidth + y] = TRANSPARENT_RGB;
            }
            rgbBytes[(x * imageWidth + y) * 3] = (byte) (rgb[x * imageWidth + y] & 0xFF);
            rgbBytes[(x * imageWidth + y) * 3 + 1] = (byte) (rgb[x * imageWidth + y] >> 8 & 0xFF);
            rgbBytes[(x * imageWidth + y) * 3 + 2] = (byte) (rgb[x * imageWidth + y] >> 16 & 0xFF);
         }
      }

      DataInputStream readStream = midletRef.openStream(recordStoreNames[4]);
      boolean firstPhoto = readStream == null;
      byte[] storedBytes = null;
      byte storedCount = 0;
      try {
         if (!firstPhoto) {
            storedCount = readStream.readByte();
            storedBytes = new byte[rgbBytes.length * storedCount];
            readStream.read(storedBytes);
            readStream.close();
         }
      } catch (Exception e) {
      }
      try {
         ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(bytesOut);
         if (firstPhoto) {
            dataOut.writeByte(1);
         } else {
            dataOut.writeByte(storedCount + 1);
            dataOut.write(storedBytes);
         }
         dataOut.write(rgbBytes);
         midletRef.saveRecord(recordStoreNames[4], bytesOut.toByteArray());
         dataOut.close();
      } catch (Exception e) {
      }
   }

   /**
    * Builds a 24x12 two-frame strip from the top-left 12x12 of an image: each pixel is copied to x
    * and to 23 - x, so the second frame is a mirror (x 2 lands at 2 and 21). Pixels other than 0
    * are made opaque.
    */
   public Image mirrorImage(Image inputImage) {
      Image flippedImage = Image.createImage(24, 12);
      for (int y = 0; y < 12; y++) {
         for (int x = 0; x < 12; x++) {
            int argb = com.siemens.mp.lcdui.Image.getPixelColor(inputImage, x, y);

            if (argb != 0) {
               argb |= 0xFF000000;
            }

            com.siemens.mp.lcdui.Image.setPixelColor(flippedImage, 23 - x, y, argb);
            com.siemens.mp.lcdui.Image.setPixelColor(flippedImage, x, y, argb);
         }
      }

      return flippedImage;
   }

   // Makes the background around a photo transparent, scanning from both sides
   public void trimImage(Image image) {
      try {
         int[] reference = new int[3];
         // Tolerance per colour channel: 45 for images wider than photoSize, 30 otherwise.
         int tolerance = image.getWidth() > midletRef.photoSize ? 45 : 30;
         byte[] edges = new byte[image.getHeight()];

         for (int y = 0; y < image.getHeight(); ++y) {
            int color = com.siemens.mp.lcdui.Image.getPixelColor(image, 0, y);
            reference[0] = color & 255;
            reference[1] = color >> 8 & 255;
            reference[2] = color >> 16 & 255;

            // Left pass per row: walks right from the first pixel while each pixel is close to the
            // last kept one or at least as bright in total, and stops at the first pixel that is
            // both different and darker; edges[y] keeps the last kept x.
            for (int x = 0; x < image.getWidth(); ++x) {
               int[] current = new int[3];
               int pixel = com.siemens.mp.lcdui.Image.getPixelColor(image, x, y);
               current[0] = pixel & 255;
               current[1] = pixel >> 8 & 255;
               current[2] = pixel >> 16 & 255;
               boolean differs = false;

               for (int c = 0; c < 3; ++c) {
                  differs = differs || Math.abs(current[c] - reference[c]) > tolerance;
               }

               if (current[0] + current[1] + current[2] >= reference[0] + reference[1] + reference[2]) {
                  differs = false;
               }
               if (!differs) {
                  for (int c = 0; c < 3; ++c) {
                     reference[c] = current[c];
                  }

                  edges[y] = (byte) x;
               } else {
                  x = image.getWidth();
               }
            }
         }

         for (int y = 0; y < image.getHeight(); ++y) {
            // A row whose edge juts out by more than 3 past both neighbours raises the row above
            // to match. Pixels left of each edge are then set to TRANSPARENT_RGB.
            if (y > 0 && y < image.getHeight() - 2 && edges[y - 1] < edges[y] - 3 && edges[y + 1] < edges[y] - 3) {
               edges[y - 1] = edges[y];
            }

            for (int x = 0; x < edges[y]; ++x) {
               com.siemens.mp.lcdui.Image.setPixelColor(image, x, y, TRANSPARENT_RGB);
            }
         }
         setProgress(progressPercent + 10);
         // Right pass over the photoSize square: the same walk from the right edge inward,
         // clearing each kept pixel at once.
         for (int y = 0; y < midletRef.photoSize; ++y) {
            int color = com.siemens.mp.lcdui.Image.getPixelColor(image, midletRef.photoSize - 1, y);
            reference[0] = color & 255;
            reference[1] = color >> 8 & 255;
            reference[2] = color >> 16 & 255;

            for (int x = 0; x < midletRef.photoSize; ++x) {
               int[] current = new int[3];
               int pixel = com.siemens.mp.lcdui.Image.getPixelColor(image, midletRef.photoSize - 1 - x, y);
               current[0] = pixel & 255;
               current[1] = pixel >> 8 & 255;
               current[2] = pixel >> 16 & 255;
               boolean differs = false;

               for (int c = 0; c < 3; ++c) {
                  differs = differs || Math.abs(current[c] - reference[c]) > tolerance;
               }

               if (current[0] + current[1] + current[2] >= reference[0] + reference[1] + reference[2]) {
                  differs = false;
               }

               if (!differs) {
                  for (int c = 0; c < 3; ++c) {
                     reference[c] = current[c];
                  }

                  com.siemens.mp.lcdui.Image.setPixelColor(image, midletRef.photoSize - 1 - x, y, TRANSPARENT_RGB);
               } else {
                  x = midletRef.photoSize;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Stores a fighter described by data: a name length byte, the name, six header bytes and a look
    * byte, followed for photo looks by pixel bytes. Looks of 4 and above build a 12x12 photo (11
    * data columns, the last one transparent) and add it as a face and as a framed 20x20 picture.
    * The record then goes to store 5 and the fighter is appended to squadNames and unitStats.
    */
   public void addRecord(byte[] data, String name, boolean replace) {
      int pos = 1 + name.length();
      byte[] header = new byte[6];

      for (int i = 0; i < 6; ++i) {
         header[i] = data[pos++];
      }

      byte look = data[pos++];
      byte appearance = (byte) (look + 1);
      setProgress(15);
      try {
         if (look >= 4) {
            midletRef.photoSize = 12;
            Image photo = Image.createImage(midletRef.photoSize, midletRef.photoSize);

            for (int y = 0; y < midletRef.photoSize; ++y) {
               for (int x = 0; x < midletRef.photoSize; ++x) {
                  if (x < 11) {
                     // Pixels are packed as 3-3-2 bit RGB
                     byte packed = data[pos++];
                     // Each field is widened to an 8-bit channel: the byte -1, with all bits set,
                     // gives 224, 224 and 192.
                     int color = 0xff000000 | (packed >> 5 & 7) << 5 << 16 | (packed >> 2 & 7) << 5 << 8 | (packed & 3) << 6;
                     if ((color & 0xffff00) == 57344) {
                        color &= 0xffffff;
                     }
                     com.siemens.mp.lcdui.Image.setPixelColor(photo, x, y, color);
                  } else {
                     com.siemens.mp.lcdui.Image.setPixelColor(photo, x, y, TRANSPARENT_RGB);
                  }
               }
            }

            setProgress(30);
            appendImage(photo);
            setProgress(40);
            Image framed = Image.createImage(20, 20);
            setProgress(50);
            framed.getGraphics().drawImage(photo, 4, 4, 0);
            storeImage(framed);
            setProgress(70);
            // A photo face takes the new face count, which is its index plus 1, matching the face
            // column that counts from 1.
            appearance = (byte) characterImages.length;
         }

         // Record layout as initGame reads it: length byte, name, nine stat bytes. The six header
         // bytes become stats 0 to 5, then stat 0 is replaced by the face, stat 1 raised by 1, and
         // stats 6 to 8 set to 60 + Fighter.randomInt(80), Fighter.randomInt(2) and
         // Fighter.randomInt(2) + 1, the values later passed to configureAi.
         byte[] record = new byte[10 + name.length()];

         for (int i = 0; i < 7 + name.length(); ++i) {
            record[i] = data[i];
         }

         setProgress(80);
         // faces and weapons of the built-in fighters count from 1, the player's from 0
         record[1 + name.length()] = appearance;
         record[2 + name.length()]++;
         record[7 + name.length()] = (byte) (60 + Fighter.randomInt(80));
         record[8 + name.length()] = (byte) Fighter.randomInt(2);
         record[9 + name.length()] = (byte) (Fighter.randomInt(2) + 1);

         RecordStore store = RecordStore.openRecordStore(recordStoreNames[5], true);
         if (replace) {
            // Replacing writes record id matchIndex + 1, since record ids start at 1.
            store.setRecord(midletRef.matchIndex + 1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }

         setProgress(85);
         recordCount = store.getNumRecords();
         store.closeRecordStore();
         setProgress(90);
         String[] names = new String[squadNames.length + 1];

         for (int i = 0; i < squadNames.length; ++i) {
            names[i] = squadNames[i];
         }

         names[squadNames.length] = name;
         squadNames = names;
         ++maxCharacters;
         setProgress(95);
         byte[][] stats = new byte[unitStats.length + 1][9];

         for (int i = 0; i < unitStats.length; ++i) {
            for (int s = 0; s < 9; ++s) {
               stats[i][s] = unitStats[i][s];
            }
         }
         for (int s = 0; s < 9; ++s) {
            stats[unitStats.length][s] = record[name.length() + s + 1];
         }

         unitStats = stats;
      } catch (Exception e) {
      }
   }

   /**
    * Appends the image to midlet.images and saves its pixels to store 6, three bytes each with
    * transparent pixels as TRANSPARENT_RGB, column by column, the layout loadImages reads for
    * 20x20 pictures.
    */
   public void storeImage(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      if (midletRef.images == null) {
         midletRef.images = new Image[0];
      }

      Image[] images = new Image[midletRef.images.length + 1];
      System.arraycopy(midletRef.images, 0, images, 0, midletRef.images.length);
      images[midletRef.images.length] = image;
      midletRef.images = images;
      int[] rgb = new int[width * height];
      byte[] rgbBytes = new byte[width * height * 3];
      int columns = width;
      int rows = height;

      for (int x = 0; x < columns; ++x) {
         for (int y = 0; y < rows; ++y) {
            rgb[x * columns + y] = com.siemens.mp.lcdui.Image.getPixelColor(image, x, y);
            if (rgb[x * columns + y] >> 24 == 0) {
               rgb[x * columns + y] = TRANSPARENT_RGB;
            }

            rgbBytes[(x * columns + y) * 3] = (byte) (rgb[x * columns + y] & 255);
            rgbBytes[(x * columns + y) * 3 + 1] = (byte) (rgb[x * columns + y] >> 8 & 255);
            rgbBytes[(x * columns + y) * 3 + 2] = (byte) (rgb[x * columns + y] >> 16 & 255);
         }
      }

      try {
         RecordStore store = RecordStore.openRecordStore(recordStoreNames[6], true);
         store.addRecord(rgbBytes, 0, rgbBytes.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Rebuilds midlet.images from store 6, one 20x20 picture per record, filled from the back in
    * the enumeration's order, which has no comparator. Returns the number of pictures, 0 for an
    * empty store or a failed open.
    */
   public int loadImages() {
      int count = 0;
      try {
         RecordStore store = RecordStore.openRecordStore(recordStoreNames[6], true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         records.reset();
         count = store.getNumRecords();
         if (count > 0) {
            midletRef.images = new Image[count];

            for (int i = 0; i < count; ++i) {
               midletRef.images[count - i - 1] = Image.createImage(20, 20);
               byte[] record = records.nextRecord();
               int offset = 0;

               for (int x = 0; x < 20; ++x) {
                  for (int y = 0; y < 20; ++y) {
                     int rgb = 0xff & record[offset++] | (0xff & record[offset++]) << 8 | (0xff & record[offset++]) << 16;
                     int argb;
                     if (rgb == TRANSPARENT_RGB) {
                        argb = rgb & 0xffffff;
                     } else {
                        argb = rgb | 0xff000000;
                     }
                     com.siemens.mp.lcdui.Image.setPixelColor(midletRef.images[count - i - 1], x, y, argb);
                  }
               }
            }

            store.closeRecordStore();
            return count;
         }
         store.closeRecordStore();
         return 0;
      } catch (Exception e) {
      }
      return count;
   }

   /**
    * Starts the blink thread only when none is registered.
    */
   public void startBlinkThread() {
      if (blinkThread == null) {
         blinkThread = new Thread(this);
         blinkThread.start();
      }
   }

   // Draws text clipped to a width; long texts alternate between left and right alignment
   public void drawText(Graphics graphics, String text, int x, int y, int width) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // Width is measured with the default font, not the one set on graphics. The 20-pixel-high
      // clip cuts the text to its box, and the caller's clip is put back afterwards.
      int textWidth = Font.getDefaultFont().stringWidth(text);
      graphics.setClip(x, y, width, 20);
      if (!blinkOn && textWidth > width) {
         graphics.drawString(text, x + width, y, Graphics.TOP | Graphics.RIGHT);
      } else {
         graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Loader-thread task: loads the level images once, later calls returning at once, then goes on
    * to startGame when loaderAction is 4 and to the character screen otherwise.
    */
   public void loadAllImages() {
      if (imagesLoaded) {
         return;
      }
      setProgress(0);
      if (overlayImage == null) {
         overlayImage = midletRef.loadIcon(209);
      }
      setProgress(5);
      if (tileImage == null) {
         tileImage = midletRef.loadIcon(164);
      }
      setProgress(25);
      setProgress(35);
      if (parallaxImage == null) {
         parallaxImage = midletRef.loadIcon(211);
      }
      setProgress(45);
      try {
         // The parallax background is a 4x4 map in which every cell shows the whole background
         // image.
         byte[] cells = new byte[16];
         for (int i = 0; i < 16; i++) {
            cells[i] = 1;
         }
         levelMapB = new TileMap(4, 4, parallaxImage, parallaxImage.getWidth(), parallaxImage.getHeight(), cells, screenWidth, screenHeight);
         parallaxImage = null;
         System.gc();
      } catch (Exception e) {
      }
      setProgress(50);
      actorSprites = new CollisionSprite[4];
      System.gc();

      for (int i = 0; i < actorSprites.length; ++i) {
         // Frame sizes come from lookup values 223 to 230, one pair per sprite.
         actorSprites[i] = new CollisionSprite(midletRef.loadIcon(198 + i), midlet.lookupValue(223 + i * 2), midlet.lookupValue(224 + i * 2));
      }
      setProgress(55);

      if (menuBackground == null) {
         menuBackground = midletRef.loadIcon(168);
      }

      setProgress(60);
      sprites = new CollisionSprite[3];
      System.gc();

      for (int i = 0; i < sprites.length; ++i) {
         sprites[i] = new CollisionSprite(midletRef.loadIcon(192 + i), 12, 12);
      }
      setProgress(70);
      try {
         actorImages = new Image[Bullet.frameCounts.length];
         System.gc();

         // One weapon image per entry of Bullet.frameCounts, from icon 48 on.
         for (int i = 0; i < Bullet.frameCounts.length; ++i) {
            actorImages[i] = midletRef.loadIcon(48 + i);
         }
      } catch (Exception e) {
      }
      setProgress(80);

      projectileSprites = new CollisionSprite[Bullet.frameCounts.length];

      for (int i = 0; i < projectileSprites.length; ++i) {
         try {
            System.gc();
            // Bullet sprites use icons from 224 on and frame sizes from lookup values 250 on; a
            // sprite that fails to load is left null.
            projectileSprites[i] = new CollisionSprite(midletRef.loadIcon(224 + i), midlet.lookupValue(250 + i * 2),
                  midlet.lookupValue(251 + i * 2));
         } catch (Exception e) {
         }
      }

      setProgress(85);
      if (cachedScreenImage == null) {
         cachedScreenImage = menuBackground;
      }

      resultsTitleImage = midletRef.loadIcon(167);
      setProgress(95);
      System.gc();
      if (hudBarImage == null) {
         hudBarImage = midletRef.loadIcon(165);
      }

      setProgress(100);
      imagesLoaded = true;
      if (loaderAction == 4) {
         startGame();
      } else {
         loadResources();
      }
      loaderThread = null;
   }
}
