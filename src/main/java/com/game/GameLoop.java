/*
 * Runs the game's frame loop on its own thread and owns the resource tables, the input state and
 * the screen-state machine. The constructor parses res.png into bit-packed tables that the load
 * and draw methods decode. run() loads sprite sets, builds the Game2 and reads the saves. It then
 * loops about every 40 ms: tick and pollTouch yield one key and one packed touch, the switch on
 * the static mState handles them, and updateState acts on actionReady. render draws the same
 * state. Images are reference-counted per id, and adjustTileRefs loads or frees them after
 * loadResourceSet, releaseVector, loadMap or swapFrame change the counts.
 */
package com.game;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import compat.micro.edition.lcdui.Font;
import compat.micro.edition.lcdui.Graphics;
import compat.micro.edition.lcdui.Image;
import compat.micro.edition.media.Sound;
import compat.micro.edition.media.SoundLoader;
import com.obvator.lostKingdom.GameActivity;
import com.obvator.lostKingdom.GameThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class GameLoop implements Runnable {
	/**
	 * Screen state shared with render and the input callbacks. The switches here handle 1 and 5
	 * (scrolling text pages), 2 (settings), 99 and 100 (title), 101 (map play), 102 (pause), 103
	 * (dialog), 106 (splash), 107 (startup), 108 (intro) and 120 (save slot and class choice).
	 */
	public static byte mState;
	/**
	 * Set once in run as touchX / screenWidth and touchY / screenHeight, after the screen size has
	 * been read from res.png.
	 */
	public static float scaleX;
	public static float scaleY;
	public static int touchX;
	public static int touchY;
	/**
	 * Per pixel-row reference count, indexed like pixelRows and sized from dataTables[6].
	 * adjustTileRefs raises and lowers it.
	 */
	private static byte[] loadedFlags;
	/**
	 * Read from the screen block of res.png when header bit 23 is set; otherwise they stay 0.
	 * Nearly all layout in this class is computed from them.
	 */
	public static short screenWidth;
	public static short screenHeight;
	public static int lastHit = -1;
	/**
	 * Only checked in updateState: below 600 the on-screen pad gets the smaller radii set there.
	 */
	public static int screenHeightHint = 854;
	/**
	 * Read from the screen block of res.png.
	 */
	static byte saveSlot = 0;
	protected static Font font = Font.create(Font.FACE, Font.STYLE, Font.SIZE);
	public static boolean inPause = false;
	/**
	 * Sprite set 2 of resUI.bin, loaded by loadMap when empty. updateState places the pad and
	 * action button from its frame 0, and drawScaledText takes its glyphs from it.
	 */
	public static Vector itemVectors = new Vector<>();
	/**
	 * While false, state 107 applies the new-game defaults on its first pass and then sets it.
	 */
	public static boolean itemsLoaded = false;
	public static ColorMatrix colorMatrix = new ColorMatrix();
	/**
	 * Android ColorMatrix arrays are 4 rows of 5 values. Here indices 0, 6, 12 and 18 are 1, which
	 * is the identity.
	 */
	public static final float identityMatrix[] = { 1.0F, 0.0F, 0.0F, 0.0F,
			0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F,
			0.0F, 0.0F, 0.0F, 1.0F, 0.0F };
	/**
	 * Same layout as the identity, but the green and blue diagonal entries (indices 6 and 12) are
	 * 2, which doubles those channels.
	 */
	public static float boostMatrix[] = { 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
			2F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
			1.0F, 0.0F };
	public static boolean skipFlag = false;
	public static boolean showLogo = false;
	public static boolean touchLatch = false;
	public static boolean unlockedA = false;
	public static boolean unlockedB = false;
	public int menuCount;
	/**
	 * Loading bar percentage. render covers the screen with the bar whenever it is above 0 and
	 * drawEnabled is set; -1 means no bar. adjustTileRefs, loadResourceSet and loadMap move it.
	 */
	public byte loadProgress;
	/**
	 * State saved by beginPause and restored by handlePauseKey on key 100. beginPause does not
	 * overwrite it while already in 102, so a second pause keeps the real state.
	 */
	public byte prevState;
	/**
	 * When nonzero, confirming in states 103 and 120 calls game.changeState(0, pendingMap, true).
	 * The map loop sets it to 4 on key -6 or -9.
	 */
	public byte pendingMap;
	/**
	 * State to return to when screens 1, 2, 5, 103 and 120 close; the code that opens them records
	 * it before switching.
	 */
	public byte returnState;
	public Game2 game;
	/**
	 * In the settings screen choice, effectsValue, menuValue and mpValue hold the edited values
	 * (music on or off, effects, recovery tenths) and cursorRow the row. In state 120 choice is
	 * the class column, cursorRow the slot, and menuValue the result read by updateState: 1 class
	 * picked, 2 back, 3 slot loaded.
	 */
	public int choice;
	public int menuValue;
	public int mpValue;
	public int extraOptionBValue;
	public int effectsValue;
	public int extraOptionAValue;
	public int cursorRow;
	public int offsetLeft;
	public int offsetTop;
	public int offsetRight;
	public int offsetBottom;
	public int offsetStep;
	/**
	 * Created afresh for each save, load or prompt and set back to null after use. States 103 and
	 * 120 use it while it is non-null.
	 */
	protected ConfirmDialog dialog;
	int mapId;
	Image snapshotImage;
	Graphics snapshotGraphics;
	public short touchDownX;
	public short touchDownY;
	public short touchStartX;
	public String dialogTexts[];
	public String sendingTexts[];
	public String promptSplitLines[];
	public int clickCountX;
	public int clickCountY;
	private short pointerX;
	private short pointerY;
	private int tipOffsetX;
	private int tipY;
	private byte tipCount;
	private String dialogLinesA[];
	private String dialogLinesB[];
	public int selection;
	private String RES_IMAGE = "res.png";
	private String RES_UI = "resUI.bin";
	private String RES_DATA_SETS = "resDataSets.bin";
	private String RES_FILES = "resFiles.bin";
	private String RES_IMAGE_ALT = "resimg.png";
	private String RES_FRAME = "resFrame.bin";
	private boolean drawEnabled = true;
	public boolean autoPlay = true;
	private Vector[] bitmapVectors = new Vector[4];
	public boolean wrapCoords = true;
	/**
	 * Stays null when res.png has no screen block or when its key count is 0 or less.
	 */
	public byte keyMap[] = null;
	/**
	 * activeKey is the key held now, 0 for none. tick reports it while repeatTimer is 0 or below.
	 * handleKeyCode sets repeatCount to -1 to drop it, and keyCooldown counts passes after a drop.
	 */
	private int activeKey = 0;
	private byte repeatTimer = 0;
	private byte keyCooldown = 0;
	public int repeatCount = 0;
	/**
	 * Advanced once per loop pass in run and used by render for animation phases. run's startup
	 * also uses it as a countdown from 5.
	 */
	public int frameTick = 0;
	/**
	 * Scroll step in pixels for the text pages: one drag of this length moves the text one line.
	 */
	protected byte lineStep;
	/**
	 * Sprite set 1 of resUI.bin: the tiles drawTiledFrame fills with, plus the arrow and icon
	 * pieces of the settings and intro screens.
	 */
	public Vector tileVectors;
	/**
	 * Sprite set 0. It is loaded with loadNow true at the end of each title load, so that call
	 * loads the images of all sets counted before it. Its size also gates drawing the title cover.
	 */
	protected Vector mapVectors;
	private boolean quitRequested;
	private final byte stateZeroA;
	private final byte state99;
	public final byte state101;
	public final byte state102;
	public final byte state103;
	public final byte state104;
	public final byte state105;
	public final byte state106;
	public final byte state107;
	public final byte state108;
	public final byte state109;
	public final byte state110;
	public final byte state111;
	public final byte state0;
	public final byte state6;
	public final byte state2;
	public final byte state1;
	public final byte state5;
	public final byte state4;
	public final byte state3;
	public final byte state120;
	public boolean purchaseFlagA;
	public boolean adEnabled;
	public boolean purchaseFlagB;
	public boolean purchaseFlagC;
	/**
	 * playSound does nothing while this is false. Code that must stop the music with sound off
	 * therefore sets it true around playSound(-1, -1).
	 */
	protected boolean soundEnabled;
	protected boolean effectsOn;
	/**
	 * The music option, 0 for off. The settings screen writes it and musicLevel together.
	 */
	protected byte musicSetting;
	protected boolean saveDialogFlag;
	/**
	 * Also decides whether leaving the splash turns the music on.
	 */
	protected int musicLevel;
	protected byte effectsLevel;
	protected byte extraOptionA;
	protected byte extraOptionB;
	private byte coverMode;
	private String menuLines[];
	/**
	 * Each sprite-set vector is empty until loadResourceSet fills it with image ids, frame list
	 * and pixel-row ids. releaseVector empties it again, and an empty vector draws nothing.
	 */
	protected Vector digitSprites;
	protected Vector uiSet6;
	protected Vector uiSet7;
	protected Vector spareSprites;
	protected Vector menuSprites;
	protected Vector loadingSprites;
	protected Vector bannerSprites;
	protected Vector introSprites1;
	protected Vector introSprites2;
	protected Vector introSprites3;
	protected Vector introSprites4;
	protected Vector extraSprites;
	protected Vector classSpritesA;
	protected Vector classSpritesB;
	protected Vector classSpritesC;
	/**
	 * Data-set vectors filled by loadDataSet in loadMap and read with readVectorValue.
	 * releaseVectors empties them so the next map reloads them.
	 */
	protected Vector equipData;
	protected Vector consumableData;
	protected Vector itemData;
	protected Vector materialData;
	protected Vector skillData;
	protected Vector prizeData;
	protected Vector stockData;
	protected Vector dataSet7;
	protected Vector dataSet8;
	protected Vector dataSet9;
	protected Vector dataSet10;
	public int hudTick;
	public int introSequence;
	public int introTick1;
	public int introTick2;
	public int introTick3;
	public int introTick4;
	public int listLenF;
	public int introLength1;
	public int introLength2;
	public int introLength3;
	public int introLength4;
	public int listLenG;
	Sound sounds[];
	byte soundId;
	byte soundVolume;
	protected byte cursorMode;
	protected byte pageFlags[];
	protected byte hintFlags[];
	protected byte statFlags[];
	/**
	 * Line of strings[9] shown as a tip on the loading screen; loadMap picks it with
	 * game.random(9).
	 */
	protected byte tipIndex;
	boolean firstFrame;
	boolean busy;
	int frameCount;
	/**
	 * Set by the screen handlers when a choice is confirmed. updateState, called later on the same
	 * loop pass, acts on it and clears it.
	 */
	boolean actionReady;
	/**
	 * True only between run's startup and the first state-107 action, which then builds the text
	 * tables.
	 */
	boolean initStarted;
	boolean stateFlagA;
	boolean stateFlagB;
	int pendingValue;
	/*----------------tutorial-----------------*/
	private short tutorialStep;
	public final byte code1;
	public final byte code2;
	public final byte code3;
	public final byte code4;
	public final byte code5;
	public final byte code6;
	public final byte code7;
	public final byte code8;
	public final byte code9;
	public final byte code10;
	public final byte code11;
	public final byte code12;
	public final byte code13;
	public final byte code14;
	public final byte code15;
	public final byte code16;
	public final byte code17;
	public final byte code18;
	public final byte code19;
	public final byte code64;
	public final byte code65;
	public final byte code66;
	public boolean paletteOn;
	public String menuLabels[];
	public int pageMode;
	public boolean loadingFlag;
	public boolean menuOpen;
	public boolean flagQ;
	public boolean flagR;
	public boolean classAUnlocked;
	public boolean classBUnlocked;
	/**
	 * Spent 100 at a time to unlock a class in state 120.
	 */
	public int gemCount;
	/** cards[0] is 1 once the discount card is bought (half price in the shops). */
	public int[] cards = new int[1];
	public int listTop;
	/*-----------------------sound----------------------*/
	public byte musicTrack[];
	/**
	 * 0 shows splashImage and 1 shows lastSplashImage; state 106 moves from 0 to 1 on key -6.
	 */
	int splashStep;
	public Image splashImage;
	Image lastSplashImage;
	public boolean stopRequested;
	public int colorA;
	public int colorB;
	/**
	 * When set, state 101 renders the map into an off-screen image and draws it in grey. Leaving
	 * the map clears it.
	 */
	boolean snapshotPending;
	/**
	 * 1 while a finger is down. pollTouch clears the position after reporting it once the finger
	 * is up.
	 */
	private short pointerActive;
	/**
	 * Packed touch, with x in the high 16 bits and y in the low 16, as pollTouch returns it.
	 */
	public int touchState;
	public int pointerStepX;
	public int pointerStepY;
	public int touchLastCode;
	public short touchStartY;
	/**
	 * While set, touch down and move leave the drag anchors alone; touch up clears it.
	 */
	public boolean touchLocked;
	public boolean touchReady;
	/**
	 * Shared by every screen. Handlers rewrite the zones they need each pass, and clearHits turns
	 * them all off.
	 */
	public int hitZones[][];
	private Runtime runtime;
	/**
	 * Bit position of the empty-piece marker tested by getTileValue; 24 tests the top byte.
	 */
	int bitShift;
	/**
	 * Tables read from res.png. Their uses here: [1] byte offsets into resDataSets.bin, [3] one
	 * entry per image id, [4] offsets into resUI.bin, [5] one entry per map, and [6] one entry per
	 * pixel row, with [6][0] the start of the rows in resFrame.bin.
	 */
	private int dataTables[][];
	/**
	 * Loaded images by id, null when not loaded. adjustTileRefs loads /id.png and frees an image
	 * when its count drops to 0.
	 */
	protected Image frames[];
	private byte spriteRefs[];
	/**
	 * Text table from res.png. Lines within an entry are separated by '\n' and are read with
	 * cutLine or getLine.
	 */
	protected String strings[];
	protected int intsA[];
	protected int configValues[];
	protected short shortsA[];
	/**
	 * Two ints per frame. The first holds the image id in bits 22-31, source x + 1024 in bits
	 * 11-21 and source y + 1024 in bits 0-10. The second holds the flip code in bits 24-31, the
	 * width in bits 12-23 and the height in bits 0-11.
	 */
	protected int frameRects[];
	/**
	 * One list of pieces per frame, loaded lazily from resFrame.bin. A piece packs a frameRects
	 * index in bits 20-31, x offset + 512 in bits 10-19 and y offset + 512 in bits 0-9. A top byte
	 * of 255 marks a piece that draws nothing. Example: 0x3829FC is frame 3 at offset (10, -4).
	 */
	protected int pixelRows[][];
	/**
	 * Bits 4-9 give a group's type; filterFrameIds treats type 1 specially.
	 */
	protected int groupInfo[];
	/**
	 * Per group, lists of pixel-row ids read from res.png and walked by filterFrameIds.
	 */
	protected short groupFrames[][][];
	/**
	 * Row r lists alternative image ids. drawSpriteFrame replaces the id in the row's class column
	 * with the one in column spriteIndex[r], and swapFrame changes that column.
	 */
	public short spriteTable[][];
	public short spriteIndex[];
	/**
	 * Title images loaded from /cover.png, /rate.png and /moregame.png. They are set to null on
	 * entering the map and reloaded on return to the title.
	 */
	public Image coverImage;
	public Image rateImage;
	public Image moreGamesImage;

	/**
	 * Sets the defaults, then reads res.png in a fixed order: table count and flags, data tables,
	 * one skipped UTF string, texts, two int tables, a short table, frame rectangles, groups, the
	 * optional screen block and the sprite-swap table. Any exception ends parsing silently and
	 * leaves the later tables null.
	 */
	public GameLoop() {
		// Line height plus 2 px of spacing.
		lineStep = (byte) (font.getLineHeight() + 2);
		tileVectors = new Vector<>();
		mapVectors = new Vector<>();
		quitRequested = false;
		stateZeroA = 0;
		state99 = 99;
		state101 = 101;
		state102 = 102;
		state103 = 103;
		state104 = 104;
		state105 = 105;
		state106 = 106;
		state107 = 107;
		state108 = 108;
		state109 = 109;
		state110 = 110;
		state111 = 111;
		state0 = 0;
		state6 = 6;
		state2 = 2;
		state1 = 1;
		state5 = 5;
		state4 = 4;
		state3 = 3;
		state120 = 120;
		purchaseFlagA = false;
		adEnabled = false;
		purchaseFlagB = false;
		purchaseFlagC = true;
		soundEnabled = true;
		effectsOn = true;
		musicSetting = 1;
		saveDialogFlag = false;
		musicLevel = 0;
		effectsLevel = 1;
		extraOptionA = 0;
		extraOptionB = 0;
		coverMode = 0;
		menuLines = null;
		digitSprites = new Vector<>();
		uiSet6 = new Vector<>();
		uiSet7 = new Vector<>();
		spareSprites = new Vector<>();
		menuSprites = new Vector<>();
		loadingSprites = new Vector<>();
		bannerSprites = new Vector<>();
		introSprites1 = new Vector<>();
		introSprites2 = new Vector<>();
		introSprites3 = new Vector<>();
		introSprites4 = new Vector<>();
		extraSprites = new Vector<>();
		classSpritesA = new Vector<>();
		classSpritesB = new Vector<>();
		classSpritesC = new Vector<>();
		equipData = new Vector<>();
		consumableData = new Vector<>();
		itemData = new Vector<>();
		materialData = new Vector<>();
		skillData = new Vector<>();
		prizeData = new Vector<>();
		stockData = new Vector<>();
		dataSet7 = new Vector<>();
		dataSet8 = new Vector<>();
		dataSet9 = new Vector<>();
		dataSet10 = new Vector<>();
		hudTick = 0;
		introSequence = 0;
		introTick1 = 0;
		introTick2 = 0;
		introTick3 = 0;
		introTick4 = 0;
		listLenF = 0;
		introLength1 = 0;
		introLength2 = 0;
		introLength3 = 0;
		introLength4 = 0;
		listLenG = 0;
		// sounds[0] is the music track; the higher slots hold effects loaded by loadSound.
		sounds = new Sound[42];
		soundId = -1;
		soundVolume = -1;
		cursorMode = 0;
		pageFlags = new byte[2];
		hintFlags = new byte[8];
		statFlags = new byte[12];
		tipIndex = 0;
		firstFrame = true;
		busy = false;
		frameCount = 0;
		actionReady = false;
		initStarted = false;
		stateFlagA = false;
		stateFlagB = false;
		pendingValue = 0;
		tutorialStep = 10;
		code1 = 1;
		code2 = 2;
		code3 = 3;
		code4 = 4;
		code5 = 5;
		code6 = 6;
		code7 = 7;
		code8 = 8;
		code9 = 9;
		code10 = 10;
		code11 = 11;
		code12 = 12;
		code13 = 13;
		code14 = 14;
		code15 = 15;
		code16 = 16;
		code17 = 17;
		code18 = 18;
		code19 = 19;
		code64 = 64;
		code65 = 65;
		code66 = 66;
		paletteOn = false;
		menuLabels = new String[] { "" };
		pageMode = 0;
		loadingFlag = false;
		menuOpen = false;
		flagQ = false;
		flagR = false;
		classAUnlocked = true;
		classBUnlocked = true;
		// Starting gem balance.
		gemCount = 10000;
		listTop = 180;
		// Music track per map index, read by the settings screen as musicTrack[game.mapIndex]. An
		// entry of -1 stops the music through playSound(-1, ...). Entries not set stay 0, the same
		// track the title plays with playSound(0, -1).
		byte tracks[] = new byte[113];
		tracks[0] = -1;
		tracks[1] = 2;
		tracks[2] = 2;
		tracks[3] = 2;
		tracks[4] = 1;
		tracks[5] = 2;
		tracks[6] = 6;
		tracks[7] = 6;
		tracks[8] = 4;
		tracks[9] = 4;
		tracks[10] = 4;
		tracks[11] = 4;
		tracks[12] = 4;
		tracks[13] = 5;
		tracks[14] = 1;
		tracks[15] = 5;
		tracks[16] = 5;
		tracks[17] = 5;
		tracks[18] = 5;
		tracks[19] = 5;
		tracks[20] = 5;
		tracks[21] = 5;
		tracks[22] = 1;
		tracks[23] = 2;
		tracks[24] = 2;
		tracks[25] = 2;
		tracks[26] = 1;
		tracks[27] = 4;
		tracks[28] = 1;
		tracks[29] = 4;
		tracks[30] = 4;
		tracks[31] = 1;
		tracks[32] = 6;
		tracks[33] = 6;
		tracks[34] = 5;
		tracks[35] = 5;
		tracks[36] = 1;
		tracks[37] = 6;
		tracks[38] = 2;
		tracks[39] = 2;
		tracks[40] = 1;
		tracks[41] = 2;
		tracks[42] = 2;
		tracks[43] = 2;
		tracks[44] = 2;
		tracks[46] = 4;
		tracks[47] = 4;
		tracks[48] = 1;
		tracks[49] = 4;
		tracks[50] = 4;
		tracks[51] = 4;
		tracks[52] = 1;
		tracks[53] = 2;
		tracks[54] = 2;
		tracks[55] = 2;
		tracks[56] = 2;
		tracks[57] = 2;
		tracks[58] = 5;
		tracks[59] = 1;
		tracks[60] = 5;
		tracks[61] = 5;
		tracks[62] = 5;
		tracks[63] = 5;
		tracks[64] = 5;
		tracks[65] = 5;
		tracks[67] = 3;
		tracks[69] = 2;
		tracks[70] = -1;
		tracks[71] = 4;
		tracks[72] = 4;
		tracks[73] = 4;
		tracks[74] = 1;
		tracks[75] = 4;
		tracks[76] = 4;
		tracks[77] = 4;
		tracks[78] = 1;
		tracks[79] = 5;
		tracks[80] = 5;
		tracks[81] = 5;
		tracks[83] = 5;
		tracks[84] = 5;
		tracks[85] = 5;
		tracks[86] = 1;
		tracks[87] = 2;
		tracks[88] = 2;
		tracks[89] = 2;
		tracks[90] = 1;
		tracks[91] = 2;
		tracks[92] = 2;
		tracks[93] = 2;
		tracks[95] = 5;
		tracks[96] = 5;
		tracks[97] = 5;
		tracks[98] = 1;
		tracks[99] = 5;
		tracks[100] = 5;
		tracks[101] = 5;
		tracks[102] = 1;
		tracks[103] = 4;
		tracks[104] = 4;
		tracks[105] = 4;
		tracks[106] = 1;
		tracks[107] = 4;
		tracks[108] = 4;
		tracks[109] = 4;
		tracks[110] = 3;
		tracks[111] = -1;
		tracks[112] = 3;
		musicTrack = tracks;
		splashStep = 0;
		splashImage = null;
		lastSplashImage = null;
		stopRequested = false;
		colorA = -65281;
		colorB = 1677215;
		snapshotPending = false;
		pointerActive = 0;
		touchState = 0;
		pointerStepX = 0;
		pointerStepY = 0;
		touchLastCode = 0;
		touchStartY = 0;
		touchLocked = false;
		touchReady = true;
		hitZones = new int[19][5];
		runtime = Runtime.getRuntime();
		bitShift = 24;
		try {
			InputStream stream = GameActivity.getInstance().getAssets().open(
					RES_IMAGE);
			DataInputStream in = new DataInputStream(stream);
			// Bits 24-31 give the number of data tables, and bit 23 says whether a screen block
			// follows the groups. Example: 0x07800000 means 7 tables plus a screen block.
			int header = in.readInt();
			boolean hasScreenBlock;
			if ((header >> 23 & 1) == 0)
				hasScreenBlock = false;
			else
				hasScreenBlock = true;
			dataTables = new int[header >> 24][];
			for (int i = 0; i < dataTables.length; i++)
				dataTables[i] = (int[]) readArray(in, 0, 1);

			// One image slot and one reference count per entry of dataTables[3].
			frames = new Image[dataTables[3].length];
			spriteRefs = new byte[frames.length];
			for (int i = 0; i < spriteRefs.length; i++)
				spriteRefs[i] = 0;

			// A UTF string read and discarded.
			in.readUTF();
			strings = (String[]) readArray(in, 0, 0);
			intsA = (int[]) readArray(in, 0, 1);
			configValues = (int[]) readArray(in, 0, 1);
			shortsA = (short[]) readArray(in, 0, 2);
			for (int i = 0; i < bitmapVectors.length; i++)
				bitmapVectors[i] = new Vector<>();

			// The short is the frame count; each frame takes two ints, read with no length prefix.
			frameRects = new int[in.readShort() << 1];
			frameRects = (int[]) readArray(in, frameRects.length, 1);
			// Pixel rows are only sized here; adjustTileRefs reads their contents from
			// resFrame.bin.
			int tableLength = dataTables[6].length;
			pixelRows = new int[tableLength][];
			loadedFlags = new byte[tableLength];
			// A count of 0 or below is taken as 256 more, so a short of 0 means 256 groups and -56
			// means 200.
			int groupCount = in.readShort();
			if (groupCount <= 0)
				groupCount += 256;
			groupInfo = new int[groupCount];
			groupFrames = new short[groupCount][][];
			// Each group is an info int, a byte count of sub-lists, and that many prefixed short
			// arrays.
			for (int i = 0; i < groupCount; i++) {
				groupInfo[i] = in.readInt();
				byte subCount = in.readByte();
				groupFrames[i] = new short[subCount][];
				for (int j = 0; j < subCount; j++)
					groupFrames[i][j] = (short[]) readArray(in, 0, 2);

			}

			// keyMap holds keyCount pairs of bytes: a raw key code, then the code setKey substitutes for
			// it.
			if (hasScreenBlock) {
				// The screen block is a save-slot byte, width and height shorts, then the key-pair
				// count as a byte.
				saveSlot = in.readByte();
				screenWidth = in.readShort();
				screenHeight = in.readShort();
				byte keyCount = in.readByte();
				if (keyCount > 0)
					keyMap = (byte[]) readArray(in, keyCount << 1, 3);
			}
			// Sprite-swap table: rowCount rows, each a length followed by that many shorts.
			// spriteIndex starts at column 0 in every row.
			short rowCount = in.readShort();
			if (rowCount > 0) {
				spriteTable = new short[rowCount][];
				spriteIndex = new short[rowCount];
				for (int row = 0; row < rowCount; row++) {
					short rowLength = in.readShort();
					spriteTable[row] = new short[rowLength];
					for (int col = 0; col < rowLength; col++)
						spriteTable[row][col] = in.readShort();

				}

			}
			in.close();
			// Example: a height of 480 gives 320.
			listTop = (screenHeight / 2) + 80;
			try {
				coverImage = Image.load("/cover.png");
				rateImage = Image.load("/rate.png");
				moreGamesImage = Image.load("/moregame.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			loadDataSet(0, new Vector());
			return;
		} catch (Exception exception) {
		}
	}

	/**
	 * Moves index through a list of length entries for key keyCode. Bit 0 of flags enables -3 and 52 (back)
	 * and -4 and 54 (forward). Bit 1 enables -1 and 50 (back) and -2 and 56 (forward). Bit 2 wraps
	 * at the ends. 50, 52, 54 and 56 are the character codes of '2', '4', '6' and '8'. Example: flags
	 * 5, length 3, index 2 and key -4 give 0; without bit 2 the index stays 2. With length 0 and
	 * wrapping, a step back gives -1.
	 */
	static int updateIndex(int index, int length, int keyCode, int flags) {
		if ((keyCode == -2 || keyCode == 56) && (flags & 2) != 0 || (keyCode == -4 || keyCode == 54)
				&& (flags & 1) != 0) {
			if (index + 1 < length)
				index++;
			else if ((flags & 4) != 0)
				index = 0;
		}
		if ((keyCode == -1 || keyCode == 50) && (flags & 2) != 0 || (keyCode == -3 || keyCode == 52)
				&& (flags & 1) != 0)
			if (index > 0)
				index--;
			else if ((flags & 4) != 0)
				index = length - 1;
		return index;
	}

	/**
	 * Takes the same keys as updateIndex but steps by step. Going back from an index below step wraps to
	 * the last entry, not to the last multiple of step. Example: length 10, step 3, index 1, key -1 and
	 * flags 6 give 9.
	 */
	static int updateIndexExtended(int index, int length, int keyCode, int flags, int step) {
		if ((keyCode == -2 || keyCode == 56) && (flags & 2) != 0 || (keyCode == -4 || keyCode == 54)
				&& (flags & 1) != 0) {
			if (index + step < length)
				index += step;
			else if ((flags & 4) != 0)
				index = 0;
		}
		if ((keyCode == -1 || keyCode == 50) && (flags & 2) != 0 || (keyCode == -3 || keyCode == 52)
				&& (flags & 1) != 0)
			if (index > (step - 1))
				index -= step;
			else if ((flags & 4) != 0)
				index = length - 1;
		return index;
	}

	/**
	 * Hit-tests a grid of rows by cols cells, each cellW by cellH, with its top-left at (x, y),
	 * and returns the row-major index of the cell holding (px, py), or -1. Edges count as inside,
	 * so a point on a shared border goes to the earlier cell. Example: rows 4, cols 1, y 40, cellH
	 * 100 and py 150 give 1.
	 */
	static int findHitIndex(int px, int py, int rows, int cols, int x, int y,
			int cellW, int cellH) {
		int rect[] = new int[4];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				rect[0] = x + 0 + (col * cellW);
				rect[1] = y + 0 + (row * cellH);
				rect[2] = rect[0] + cellW;
				rect[3] = rect[1] + cellH;
				if (pointInRect(rect, px, py)) {
					int index = col + (row * cols);
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * Sums the widths of single characters, skipping '&', '|' and the character after each '&',
	 * the same markup wrapText can discount. Returns 0 for null. Example: "a&bc" measures only 'a'
	 * and 'c'.
	 */
	static int measureText(String text) {
		int j = 0;
		if (text != null) {
			int width = 0;
			for (j = 0; j < text.length(); j++) {
				if (text.charAt(j) == '&' || text.charAt(j) == '|'
						|| j > 0 && text.charAt(j - 1) == '&')
					continue;
				width += font.stringWidth("" + text.charAt(j));
			}

			return width;
		}
		return j;
	}

	/**
	 * Reads field fieldIndex of record recordIndex from a vector filled by loadDataSet. Element 1 holds one packed
	 * descriptor per field. A low byte of 0 marks a text field: bits 8-15 index the record's
	 * strings and the text goes to textOut[0]. Otherwise bits 8-15 pick one of the record's ints, bits
	 * 16-23 are a right shift and bits 24-31 a bit width. Example: descriptor 0x08040301 yields
	 * (ints[3] >> 4) & 0xFF. Returns 0 for text fields and when the record or field does not
	 * exist.
	 */
	static int readVectorValue(Vector vector, int recordIndex, int fieldIndex,
			String textOut[]) {
		// Records start at element 2 and take two elements each, so record 3 uses elements 8
		// (texts) and 9 (ints).
		int index = recordIndex * 2 + 2;
		if (index + 1 >= vector.size())
			return 0;
		int descriptors[] = (int[]) vector.elementAt(1);
		if (fieldIndex >= descriptors.length)
			return 0;
		int descriptor = descriptors[fieldIndex];
		int value = descriptor >> 8 & 0xff;
		int shift = descriptor >> 16 & 0xff;
		int bitWidth = descriptor >> 24 & 0xff;
		boolean isText = (descriptor & 0xff) == 0;
		if (isText) {
			if (textOut != null) {
				String texts[] = (String[]) vector
						.elementAt(index);
				textOut[0] = texts[value];
			}
			return 0;
		}
		int ints[] = (int[]) vector.elementAt(index + 1);
		value = ints[value] >> shift;
		if (bitWidth < 32)
			value &= (1 << bitWidth) - 1;
		return value;
	}

	/**
	 * Returns the image id drawn by piece j of frame frameIds[i], or -1 when that entry's top byte is
	 * all ones. With bitShift 24, base is 256, so the test compares the top byte with 255.
	 */
	private int getTileValue(short frameIds[], int i, int j) {
		int byteOffset = (32 - bitShift);
		int base = 1 << byteOffset;
		int tileRef[] = { frameIds[i] };
		byte b = (byte) (((pixelRows[tileRef[0]][j] >> bitShift) & base - 1) == base - 1 ? 1
				: 0);
		boolean noImage = b != 0;
		if (noImage)
			return -1;
		return frameRects[(pixelRows[tileRef[0]][j] >> 20 & 0xfff) << 1] >> 22 & 0x3ff;
	}

	/**
	 * Reads an array of type k: 0 String (UTF), 1 int, 2 short, 3 byte. When length is above 0, that
	 * length is used and no prefix is read; loadMap relies on this for fixed-size blocks.
	 * Otherwise a short length prefix is read. Returns null when the length is 0 or negative.
	 */
	protected static Object readArray(DataInputStream in, int length, int k)
			throws IOException {
		Object result = null;
		if (length <= 0)
			length = in.readShort();
		if (length > 0)
			switch (k) {
			case 0:
				String texts[] = new String[length];
				for (k = 0; k < length; k++)
					texts[k] = in.readUTF();

				result = texts;
				break;

			case 1:
				int ints[] = new int[length];
				for (k = 0; k < length; k++)
					ints[k] = in.readInt();

				result = ints;
				break;

			case 2:
				short shorts[] = new short[length];
				for (k = 0; k < length; k++)
					shorts[k] = in.readShort();

				result = shorts;
				break;

			case 3:
				byte bytes[] = new byte[length];
				in.read(bytes);
				result = bytes;
				break;
			}
		return result;
	}

	/**
	 * Returns line i, counting from 0, of s split at '\n', or "" when s has fewer lines. A
	 * negative i gives the first line. Example: "a\nb\nc" with i 1 gives "b", and "a\n" with i 1
	 * gives "".
	 */
	static String cutLine(String s, int i) {
		String line;
		while (s.length() > 0) {
			int breakAt = s.indexOf('\n');
			if (breakAt < 0) {
				line = s;
				s = "";
			} else {
				line = s.substring(0, breakAt);
				s = s.substring(breakAt + 1);
			}
			if (i <= 0)
				return line;
			i--;
		}
		return "";
	}

	/**
	 * Replaces %0 to %9 with args[0] to args[9]. An entry that is missing or null inserts nothing.
	 * "%%" and a trailing '%' give one '%'; any other '%' is kept with the character after it.
	 */
	static String formatTemplate(String template, String args[]) {
		String result = "";
		for (int j = 0; j < template.length(); j++) {
			char c = template.charAt(j);
			if (c != '%')
				result = new StringBuilder(String.valueOf(result)).append(c)
						.toString();
			else {
				j++;
				int next = j < template.length() ? template.charAt(j) : '%';
				if (next >= 48 && next <= 57) {
					next -= 48;
					if (next < args.length && args[next] != null)
						result = new StringBuilder(String.valueOf(result))
								.append(args[next]).toString();
				} else {
					result = new StringBuilder(String.valueOf(result)).append(
							next == '%' ? "%" : "%" + (char) next).toString();
				}
			}
		}

		return result;
	}

	/**
	 * Input for the scrolling text pages. mode is the number of scroll positions: it is stored in
	 * menuCount for checkNavButtons and bounds selection through updateIndex with flags 2, so only
	 * -1, -2, 50 and 56 move it, without wrapping. Confirm or back keys (-5 to -8, 53) set
	 * actionReady, and updateState then returns to returnState.
	 */
	private void handleMenuInput(int mode, int key, int touchCode) {
		menuCount = (short) mode;

		// 75 px squares in the bottom corners send -6 and -7, and two 50 by 30 buttons at the
		// bottom centre send -1 and -2.
		setZone(0, 0, screenHeight - 75, 75, 75, -6);
		setZone(1, screenWidth - 75, screenHeight - 75, 75, 75, -7);
		setZone(2, screenWidth / 2 - 60, screenHeight - 30, 50, 30, -1);
		setZone(3, screenWidth / 2 + 15, screenHeight - 30, 50, 30, -2);

		// A touch replaces key with the key of the zone it hits, or 0 when it hits none.
		if (touchCode != 0) {
			key = hitTestZone(touchCode >> 16, 0xffff & touchCode);
		}

		// vertical drag scrolls by one line
		if (touchStartY > touchDownY + lineStep) {
			// Moving the anchor to the finger means the next step needs another lineStep of drag
			// beyond this point.
			touchDownY = touchStartY;
			key = -1;
		} else if (touchStartY < touchDownY - lineStep) {
			touchDownY = touchStartY;
			key = -2;
		}

		if (key != 0) {
			// -6, -5 and 53 and -7 and -8 run the same code on this page.
			selection = updateIndex(selection, mode, key, 2);

			switch (key) {
			case -8:
			case -7:
				actionReady = true;
				resetInput();
				clearTouch();
				game.redrawFlags = 127;
				break;

			case -6:
			case -5:
			case 53:
				actionReady = true;
				resetInput();
				clearTouch();
				game.redrawFlags = 127;
				break;
			}
		}
	}

	/**
	 * Sets the colour to color, read as 0xRRGGBB, with delta added to each channel and clamped to
	 * 0..255. Example: 0x80FF10 with delta 20 gives red 148, green 255 and blue 36.
	 */
	static void setTint(Graphics g, int color, int delta) {
		int channels[] = new int[3];
		for (int i = 0; i < 3; i++) {
			channels[i] = color >> i * 8 & 0xff;
			channels[i] += delta;
			channels[i] = Math.min(255, Math.max(0, channels[i]));
		}

		g.setRgb(channels[2], channels[1], channels[0]);
	}

	/**
	 * Writes the format readArray reads with length 0: a short length, then the elements. null
	 * writes length 0, which readArray returns as null.
	 */
	protected static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
		int i;
		if (array == null) {
			out.writeShort(0);
		} else {
			switch (type) {
			case 0:
				String texts[] = (String[]) array;
				out.writeShort(texts.length);
				for (i = 0; i < texts.length; i++)
					out.writeUTF(texts[i]);

				break;

			case 1:
				int ints[] = (int[]) array;
				out.writeShort(ints.length);
				for (i = 0; i < ints.length; i++)
					out.writeInt(ints[i]);

				break;

			case 2:
				short shorts[] = (short[]) array;
				out.writeShort(shorts.length);
				for (i = 0; i < shorts.length; i++)
					out.writeShort(shorts[i]);

				break;

			case 3:
				byte bytes[] = (byte[]) array;
				out.writeShort(bytes.length);
				out.write(bytes);
				break;
			}
		}
	}

	/**
	 * Draws white text with a 1 px black outline by stamping black copies at the four neighbouring
	 * offsets first.
	 */
	static void drawOutlinedText(String text, int x, int y, Graphics g) {
		g.setColor(0); // outline

		g.drawString(text, x + 1, y, 17);

		g.drawString(text, x - 1, y, 17);

		g.drawString(text, x, y + 1, 17);

		g.drawString(text, x, y - 1, 17);

		g.setColor(0xffffff); // fill

		g.drawString(text, x, y, 17);
	}

	/**
	 * shadeColor is drawn one pixel higher, beneath textColor.
	 */
	static void drawTwoToneText(String text, int x, int y,
			Graphics g, int textColor, int shadeColor, int anchor) {
		g.setColor(shadeColor);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Drops one reference to each image id (element 0) and pixel-row id (element 2) of a loaded
	 * set, then empties it. An empty set is skipped, so releasing twice does not count twice.
	 * releaseMode 2 also frees the images that reach 0, so callers pass it on the last release of
	 * a group to free everything in one pass.
	 */
	private void releaseVector(Vector set, int releaseMode) {
		if (set.size() > 0)
			adjustTileRefs((short[]) set.elementAt(0),
					(short[]) set.elementAt(2), releaseMode, false);
		set.removeAllElements();
	}

	/**
	 * Keeps reference counts per id. Bit 0 of mode chooses increment (1) or decrement (0) for the
	 * image ids in imageIds and the pixel-row ids in rowIds. Bit 1 then loads missing pixel rows and loads
	 * or frees images to match the counts. With withMap set, the map's frameIds are filtered by
	 * filterFrameIds and counted as well. Counts are bytes.
	 */
	private void adjustTileRefs(short imageIds[], short rowIds[],
			int mode, boolean withMap) {
		// With withMap set, imageIds are the map's frameIds, which are counted below after
		// filtering, so they are not counted here as well.
		if (!withMap && imageIds != null)
			for (int k = 0; k < imageIds.length; k++) {
				short imageId = imageIds[k];
				if (imageId >= 0 && imageId < frames.length)
					if ((mode & 1) != 0)
						spriteRefs[imageId]++;
					else
						spriteRefs[imageId]--;
			}

		if (rowIds != null)
			for (int l = 0; l < rowIds.length; l++) {
				short rowId = rowIds[l];
				if (rowId >= 0 && rowId < pixelRows.length)
					if ((mode & 1) != 0)
						loadedFlags[rowId]++;
					else
						loadedFlags[rowId]--;
			}

		if ((mode & 2) == 0)
			return;
		// Every row still null is read, whatever its count.
		int missingRows = 0;
		for (int row = 0; row < loadedFlags.length; row++)
			if (pixelRows[row] == null)
				missingRows++;

		if (missingRows > 0)
			try {
				InputStream stream = GameActivity.getInstance().getAssets()
						.open(RES_FRAME);
				DataInputStream in = new DataInputStream(stream);
				// Rows are read from offset dataTables[6][0] in row order, each with a length
				// prefix.
				in.skipBytes(dataTables[6][0]);
				for (int row = 0; row < loadedFlags.length; row++)
					if (pixelRows[row] == null) {
						pixelRows[row] = (int[]) readArray(in, 0, 1);
					}

				in.close();
			} catch (Exception e) {
			}
		int toLoad = 0;
		if (withMap) {
			filterFrameIds();
			for (int k = 0; k < game.frameIds.length; k++) {
				short imageId = game.frameIds[k];
				if (imageId >= 0 && imageId < frames.length)
					if ((mode & 1) != 0)
						spriteRefs[imageId]++;
					else
						spriteRefs[imageId]--;
			}

			// An image is freed when its count is 0 or less, and counted for loading when its
			// count is positive and it is not yet loaded.
			for (int id = 0; id < spriteRefs.length; id++)
				if (spriteRefs[id] <= 0)
					frames[id] = null;
				else if (frames[id] == null)
					toLoad++;

		} else {
			for (int id = 0; id < spriteRefs.length; id++)
				if (spriteRefs[id] <= 0)
					frames[id] = null;
				else if (frames[id] == null)
					toLoad++;

		}
		if (toLoad <= 0) {
			loadProgress = -1; // nothing to load: the bar ends here too
			return;
		}
		// The bar only moves in state 99 or above with autoPlay set. It starts at 10 unless
		// loadResourceSet has already raised it.
		if (mState >= 99 && loadProgress <= 0 && autoPlay)
			loadProgress = 10;
		// Each loaded image fills an equal share of what is left. Example: starting from 10 with
		// three images, the bar reads 40, 70 and 100, and reaching 100 posts LoadingFinishedTask.
		int barLeft = 100 - loadProgress;
		int loaded = 0;
		try {
			for (int id = 0; id < spriteRefs.length; id++)
				if (spriteRefs[id] > 0 && frames[id] == null) {
					frames[id] = Image.load((new StringBuilder("/")
							.append(id).append(".png")).toString());
					loaded++;
					if (mState >= 99 && autoPlay) {
						loadProgress = (byte) ((100 - barLeft) + (barLeft * loaded) / toLoad);
						// Pumps the thread after each image so the bar can be redrawn during the
						// load.
						flushImages();
						if (loaded == 1)
							GameActivity.getInstance().runOnUiThread(
									new LoadingStartedTask(this));
						if (loadProgress == 100)
							GameActivity.getInstance().runOnUiThread(
									new LoadingFinishedTask(this));
					}
					// System.gc runs after an image whenever loadProgress is even.
					if (loadProgress % 2 == 0)
						System.gc();
				}

			if (loadProgress >= 0 && autoPlay && !busy)
				loadProgress = -1;
			// After a completed pass the bar is always ended with -1.
			loadProgress = -1;
		} catch (Exception e) {
			// An exception stops the pass; images after it stay unloaded and loadProgress keeps
			// its value.
			return;
		}
	}

	/**
	 * Fills vector with data set setIndex from resDataSets.bin, at offset dataTables[1][setIndex]. Element 0
	 * holds the field names and element 1 the field descriptors, both of length fieldCount. Then come recordCount
	 * records, each a String[textCount] followed by an int[intCount]. Always returns true; a read error leaves
	 * whatever records were read so far.
	 */
	private boolean loadDataSet(int setIndex, Vector vector) {
		vector.removeAllElements();
		InputStream stream = null;
		try {
			stream = GameActivity.getInstance().getAssets()
					.open(RES_DATA_SETS);
		} catch (IOException e) {
			e.printStackTrace();
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			in.skip(dataTables[1][setIndex]);
			short fieldCount = in.readShort();
			short recordCount = in.readShort();
			String fieldNames[] = (String[]) readArray(in, fieldCount, 0);
			int descriptors[] = (int[]) readArray(in, fieldCount, 1);
			vector.addElement(fieldNames);
			vector.addElement(descriptors);
			// Every record has the same numbers of texts and ints, read once here.
			short textCount = in.readShort();
			short intCount = in.readShort();
			for (int record = 0; record < recordCount; record++) {
				String texts[] = new String[textCount];
				for (int i = 0; i < textCount; i++)
					texts[i] = in.readUTF();

				vector.addElement(texts);
				int ints[] = new int[intCount];
				for (int i = 0; i < intCount; i++)
					ints[i] = in.readInt();

				vector.addElement(ints);
			}

		} catch (Exception exception) {
		}
		try {
			in.close();
		} catch (Exception exception) {
		}
		return true;
	}

	/**
	 * Loads sprite set setIndex from resUI.bin, at offset dataTables[4][setIndex], into vector. Element 0 holds
	 * the image ids, element 1 the frame list that drawVectorFrame indexes, and element 2 the
	 * pixel-row ids. Earlier contents are released first so their counts are not held twice. With
	 * loadNow false the counts are only raised, and the images load on the next call that passes mode
	 * bit 1. With loadNow true they load at once.
	 */
	private boolean loadResourceSet(int setIndex, Vector vector, boolean loadNow) {
		short rowIds[] = null;
		releaseVector(vector, 0);
		InputStream stream;
		try {
			stream = GameActivity.getInstance().getAssets()
					.open(RES_UI);
		} catch (IOException e) {
			e.printStackTrace();
			stream = null;
		}
		DataInputStream in = new DataInputStream(stream);
		short imageIds[] = null;
		try {
			in.skip(dataTables[4][setIndex]);
			imageIds = (short[]) readArray(in, 0, 2);
			rowIds = (short[]) readArray(in, 0, 2);
			short frameList[] = (short[]) readArray(in, 0, 2);
			vector.addElement(imageIds);
			vector.addElement(frameList);
			vector.addElement(rowIds);
		} catch (Exception exception) {
		}
		try {
			// Each set adds 5 to a running bar as long as the result stays under 100, so 10
			// becomes 15.
			if (mState >= 99 && autoPlay && loadProgress + 5 < 100) {
				loadProgress += 5;
			}
			in.close();
			adjustTileRefs(imageIds, rowIds, loadNow ? 3 : 1, false);
		} catch (Exception exception) {
		}
		return true;
	}

	/**
	 * rect is [left, top, right, bottom]; all four edges count as inside.
	 */
	static boolean pointInRect(int rect[], int x, int y) {
		return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
	}

	/**
	 * Rectangles are [left, top, right, bottom]. target is overwritten with the overlap. Returns false
	 * for an empty overlap, in which case target may be only partly updated.
	 */
	static boolean intersectRect(short rect[], short target[]) {
		boolean overlaps = false;
		target[0] = (short) Math.max(rect[0], target[0]);
		target[2] = (short) Math.min(rect[2], target[2]);
		if (target[2] > target[0]) {
			target[1] = (short) Math.max(rect[1], target[1]);
			target[3] = (short) Math.min(rect[3], target[3]);
			if (target[3] > target[1]) {
				overlaps = true;
			}
		}
		return overlaps;
	}

	/**
	 * Splits at separator but stops at a separator in first position. Example: A, separator, separator, B gives "A" and a
	 * second piece that still starts with separator. A string that starts with separator stays whole.
	 */
	static String[] splitLines(String text, char separator) {
		Vector vector = new Vector<>();
		do {
			int pos = text.indexOf(separator);
			if (pos <= 0)
				break;
			vector.addElement(text.substring(0, pos));
			text = text.substring(pos + 1);
		} while (true);
		vector.addElement(text);
		String parts[] = new String[vector.size()];
		for (int j = 0; j < vector.size(); j++)
			parts[j] = (String) vector.elementAt(j);
		vector.removeAllElements();
		return parts;
	}

	/**
	 * Breaks text into lines narrower than maxWidth pixels. A newline or '$' ends a line even when it is
	 * empty. With skipMarkup set, the widths of '&', '|' and the character after '&' are subtracted, as
	 * in measureText. A character that would make the line maxWidth px or wider starts the next line.
	 */
	static String[] wrapText(String text, int maxWidth,
			boolean skipMarkup) {
		Vector vector = new Vector<>();
		int length = text.length();
		int pos = 0;
		int markupWidth = 0;
		String word = "";
		while (length > pos) {
			char ch = text.charAt(pos);
			if (ch != '\n' && ch != '$') {
				if (skipMarkup
						&& (ch == '&' || ch == '|' || pos > 0
								&& text.charAt(pos - 1) == '&'))
					markupWidth += font.stringWidth(String.valueOf(ch));
				String candidate = (new StringBuilder(String.valueOf(word)))
						.append(ch).toString();
				if (font.stringWidth(candidate) - markupWidth + 0 >= maxWidth) {
					vector.addElement(word);
					candidate = "" + ch;
					markupWidth = 0;
				}
				word = candidate;
			} else {
				vector.addElement(word);
				word = "";
			}
			pos++;
		}
		// A trailing empty line is dropped, but an empty line before a '\n' or '$' is kept.
		// Example: "ab\n\ncd" gives "ab", "" and "cd".
		if (word.length() > 0)
			vector.addElement(word);
		String lines[] = new String[vector.size()];
		for (pos = 0; pos < vector.size(); pos++)
			lines[pos] = (String) vector.elementAt(pos);
		vector.removeAllElements();
		return lines;
	}

	public static void flushImages() {
		GameThread.instance().pump();
	}

	/**
	 * Writes [left, top, right, bottom] of frame frameIndex centred on (x, y), taking its size
	 * from the second frameRects int. Example: a 30 by 20 frame at (100, 50) gives [85, 40, 115,
	 * 70].
	 */
	private void computeBounds(int x, int y, int frameIndex, short bounds[]) {
		int indexB = frameIndex << 1;
		int width = frameRects[indexB + 1] >> 12 & 0xfff;
		int height = frameRects[indexB + 1] & 0xfff;

		bounds[0] = (short) (x - (width >> 1));
		bounds[1] = (short) (y - (height >> 1));
		bounds[2] = (short) (width + bounds[0]);
		bounds[3] = (short) (height + bounds[1]);
	}

	/**
	 * Draws nothing in state 101. Elsewhere it draws pieces 0 to buttonCount + 4 of frame 0 of menuSprites,
	 * where the first buttonCount pieces are the buttons hit-tested in state 100.
	 */
	private void drawTips(Graphics g) {
		if (menuLines != null) {
			String lines[] = menuLines;
			int tipX = tipOffsetX;
			int tipLineY = tipY;
			byte tipCount = this.tipCount;
			int anim = frameTick;

			int widths[] = new int[lines.length];

			if (lines != null) {
				widths[0] = font.stringWidth(lines[0]);
				for (int i = 1; i < lines.length; i++)
					widths[i] = font.stringWidth(lines[i]);

			}

			if (tipX < 0)
				tipX = screenWidth;
			if (tipLineY < 0)
				tipLineY = screenHeight;

			if (mState != 101) {
				int buttonCount = Config.largeScreen ? 5 : 4;

				// Pieces sit at fixed offsets from the screen centre. State 100 hit-tests the
				// first buttonCount of them with 140 by 60 boxes around the same offsets.
				for (int piece = 0; piece < buttonCount + 5; piece++) {
					drawVectorFrame(g, menuSprites, screenWidth / 2,
							screenHeight / 2, 0, piece, null);
				}
				return;
			}
		}
	}

	/**
	 * Draws text from glyph pieces of frame 2 of menuSprites, advancing 16 px per character.
	 * Digits map to glyphs 0-9, '%' and '@' to 10, '-', '/' and ':' to 11, and '*' and '+' to 12.
	 * Other characters use c - 48, so ';' to 'A' draw glyphs 11 to 17. '$' maps to 18 and, like
	 * anything outside 0-17, leaves a 16 px gap.
	 */
	private void drawDigits(Graphics g, int x, int y, String text) {
		for (int k = 0; k < text.length(); k++) {
			char ch = text.charAt(k);
			int glyph = ch - 48;
			switch (ch) {
			case '$':
				glyph = 18;
				break;

			case '%':
				glyph = 10;
				break;

			case '*':
				glyph = 12;
				break;

			case '+':
				glyph = 12;
				break;

			case '-':
				glyph = 11;
				break;

			case '/':
				glyph = 11;
				break;

			case ':':
				glyph = 11;
				break;

			case '@':
				glyph = 10;
				break;
			}

			if (glyph >= 0 && glyph <= 17) {
				drawVectorFrame(g, menuSprites, x, y, 2, glyph, null);
				x += 16;
			} else {
				x += 16;
			}
		}

	}

	/**
	 * Posts a MessageTask to the UI thread; it runs later, not during this call.
	 */
	public static void showMessage(String message) {
		GameActivity.getInstance().runOnUiThread(new MessageTask(message));
	}

	/**
	 * Draws white text over a black copy offset 1 px down and right.
	 */
	private static void drawShadowText(String text, int x, int y, Graphics g) {
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, 20);
		g.setColor(0xffffff);
		g.drawString(text, x, y, 20);
	}

	static void sleepBriefly() {
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}
	}

	/**
	 * Fills the whole screen with one fixed colour; used behind the pause, intro and loading
	 * screens.
	 */
	private static void clearBackground(Graphics graphics) {
		graphics.setColor(2296324);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static boolean isDebug() {
		return false;
	}

	/**
	 * If keyCode is the held key, marks it to be dropped after tick next reports it.
	 */
	public final void handleKeyCode(int keyCode) {
		if (activeKey != 0 && activeKey == keyCode) {
			repeatCount = -1;

			if (keyCooldown <= 0)
				keyCooldown = 8;
		}
	}

	/**
	 * Only key 100 resumes. The state before the pause comes back, the track and volume saved by
	 * the last playSound restart, game.mapPanel.releaseVectors is called and its wrapCoords set,
	 * any tutorial is reset, and redraw bit 2 is set. Input is cleared in every case, so the
	 * resuming tap is not passed on.
	 */
	private void handlePauseKey(int key) {
		if (!firstFrame)
			quitRequested = true;

		if (key == 100) {
			System.gc();
			mState = prevState;
			inPause = false;
			playSound(soundId, soundVolume);
			if (game != null) {
				if (game.mapPanel != null) {
					game.mapPanel.releaseVectors();
					game.mapPanel.wrapCoords = true;
				}
				if (game.tutorial != null) {
					Tutorial.reset();
				}
				game.redrawFlags |= 2;
			}
		}

		resetInput();
		clearTouch();
	}

	/**
	 * Runs after each loop pass outside the pause and carries out what the screen handlers flagged
	 * with actionReady, then places the on-screen pad once its sprites exist. Each case that acts
	 * clears actionReady, so an action runs once.
	 */
	private void updateState() {
		switch (mState) {
		case 1:
			if (actionReady) {
				mState = returnState;
				// selection takes the state's own number. For states 1 and 2 that is the title
				// entry whose handleAction opened them.
				selection = 1;
				actionReady = false;
				GameActivity.getInstance().runOnUiThread(new HelpClosedTask(this));
			}
			break;

		case 2:
			if (actionReady) {
				mState = returnState;
				selection = 2;
				actionReady = false;
				GameActivity.getInstance().runOnUiThread(new SettingsClosedTask(this));
			}
			break;

		case 5:
			if (actionReady) {
				mState = returnState;
				selection = 5;
				actionReady = false;
			}
			break;

		case 100:
			if (actionReady) {
				// The title entry index is the action number, run with actionId 0: entry 0 opens
				// the slot screen, 1 the first text page, 2 the settings, 3 saves, and 6 opens a
				// dialog.
				handleAction(selection, 0);
				actionReady = false;
			}
			break;

		case 103:
			if (actionReady) {
				actionReady = false;
				mState = returnState;
				if (returnState == 100)
					selection = 6;
				// With saveDialogFlag clear, only a dialog result of 1 leaves the title. The title
				// sets are released with menuSprites last and with mode 2, so one pass frees all
				// their images, and the state becomes 101.
				if (!saveDialogFlag) {
					byte result = dialog.getResult();
					if (result != 2 && result == 1) {
						releaseVector(mapVectors, 0);
						releaseVector(classSpritesA, 0);
						releaseVector(classSpritesB, 0);
						releaseVector(classSpritesC, 0);
						releaseVector(menuSprites, 2);
						coverImage = null;
						rateImage = null;
						moreGamesImage = null;
						menuLines = null;
						System.gc();
						mState = 101;
						if (pendingMap != 0) {
							game.changeState(0, pendingMap, true);
							BasePanel.selectedIndex = -1;
							BasePanel.pressTimer = 0;
							BasePanel.activeIndex = 0;
							game.messageQueue.removeAllElements();
							game.travelling = false;
							resetInput();
							clearTouch();
							if (game.tutorial != null) {
								Tutorial.reset();
							}
						}
					}
				}
				dialog = null;
			}
			break;

		case 107:
			if (actionReady) {
				// initStarted is true only on the first pass after run. Then the text tables are
				// built, and a fresh player (itemsLoaded false) gets new-game values, which are
				// written at once.
				if (initStarted) {
					if (!itemsLoaded) {
						game.autoRecover[0] = 50;
						game.autoRecover[1] = 50;
						game.playerLevel = 1;
						game.resetStats();
						game.stage = 1;
						game.subStage = 0;
						classAUnlocked = true;
						classBUnlocked = true;
						itemsLoaded = true;
						dialog.write();
					}
					dialog = null;
					coverMode = 0;
					dialogLinesA = wrapText(
							strings[3],
							screenWidth - 40, false);
					dialogLinesB = wrapText(
							strings[12],
							(screenWidth - 40), false);
					promptSplitLines = splitLines(strings[14], '\n');
					Texts.names = splitLines(strings[7], '\n');
					sendingTexts = GameLoop
							.wrapText(
									"Sending text message. Do not quit or go out of the game. Do not reply to the message manually, or you will not be able to complete the purchase. Pleas wait and complete the purchase.",
									screenWidth - 20, false);
					dialogTexts = GameLoop
							.wrapText(
									"Dear User, hello! This phone is currently unable to complete the purchase. Please try again or use another payment method. Thank you for your support! For more information, please contact 5550100000. Press any key to continue.",
									screenWidth - 20, false);

					ShopPage.initTexts();
					RewardConfig.initTables();
				}
				// selection here is the musicSetting restored from the save, which run copied.
				// Music turns on only if that is nonzero and the activity reports sound on, and
				// then at level 2.
				if (selection != 0 && GameActivity.soundOn) {
					soundEnabled = true;
					musicSetting = (byte) selection;
					musicLevel = selection;
					if (GameActivity.soundOn) {
						musicSetting = 2;
						musicLevel = 2;
					}
					playSound(0, -1);
				} else {
					soundEnabled = false;
					musicSetting = 0;
					musicLevel = 0;
				}
				if (!GameActivity.soundOn) {
					effectsOn = false;
					effectsLevel = 0;
				}
				// Frame counts of the four intro sets, which state 108 uses to end each sequence.
				// An intro of one frame or less goes straight to the title.
				introLength1 = ((short[]) introSprites1.elementAt(1)).length;
				introLength2 = ((short[]) introSprites2.elementAt(1)).length + introLength2;
				introLength3 = ((short[]) introSprites3.elementAt(1)).length + introLength3;
				introLength4 = ((short[]) introSprites4.elementAt(1)).length + introLength4;
				if (introLength1 <= 1) {
					mState = 100;

					releaseVector(introSprites1, 0);
					releaseVector(introSprites2, 0);
					releaseVector(introSprites3, 0);
					releaseVector(introSprites4, 0);

					GameActivity.getInstance().runOnUiThread(new IntroFinishedTask(this));
				} else {
					mState = 108;
				}
				if (!initStarted)
					selection = 107;
				else
					selection = 0;
				actionReady = false;
				initStarted = false;
			}
			break;

		case 108:
			if (actionReady) {
				actionReady = false;
				mState = 100;

				releaseVector(introSprites1, 0);
				releaseVector(introSprites2, 0);
				releaseVector(introSprites3, 0);
				releaseVector(introSprites4, 0);

				GameActivity.getInstance().runOnUiThread(new IntroSkippedTask(this));
			}
			break;

		case 120:
			if (actionReady) {
				// menuValue 3 means a save slot was loaded in state 120; it leaves the title the
				// same way as state 103.
				if (menuValue == 3) {
					actionReady = false;
					mState = returnState;
					Log.e("nStatus", "" + mState);
					if (returnState == 100)
						selection = 0;
					byte answer = dialog.getResult();
					if (answer != 2 && answer == 1) {
						releaseVector(mapVectors, 0);
						releaseVector(classSpritesA, 0);
						releaseVector(classSpritesB, 0);
						releaseVector(classSpritesC, 0);
						releaseVector(menuSprites, 2);
						coverImage = null;
						rateImage = null;
						moreGamesImage = null;
						menuLines = null;
						System.gc();
						mState = 101;
						if (pendingMap != 0) {
							game.changeState(0, pendingMap, true);
							BasePanel.selectedIndex = -1;
							BasePanel.pressTimer = 0;
							BasePanel.activeIndex = 0;
							game.messageQueue.removeAllElements();
							game.travelling = false;
							resetInput();
							clearTouch();
							if (game.tutorial != null) {
								Tutorial.reset();
							}
						}
					}
					dialog = null;
					actionReady = false;
					break;
				}
				// menuValue 1 means a class was picked for an empty slot. The title sets are
				// released, the character is built for class choice in slot cursorRow, and the map
				// state begins.
				if (menuValue == 1) {
					dialog = null;
					releaseVector(mapVectors, 0);
					releaseVector(menuSprites, 0);
					releaseVector(classSpritesA, 2);
					releaseVector(classSpritesB, 2);
					releaseVector(classSpritesC, 2);
					coverImage = null;
					rateImage = null;
					moreGamesImage = null;
					menuLines = null;
					System.gc();
					game.classIndex = choice;
					game.saveSlot = cursorRow;
					game.initCharacter();
					dialog = new ConfirmDialog(game);
					dialog.readGame();
					dialog.applyLoaded();
					dialog = null;
					mState = 101;
					actionReady = false;
					break;
				}
				// menuValue 2 backs out of the screen.
				if (menuValue == 2) {
					dialog = null;
					mState = returnState;
					selection = 0;
					GameActivity.getInstance().runOnUiThread(new SaveMenuClosedTask(this));
				}
				actionReady = false;
			}
			break;

		default:
			break;
		}

		// The pad is placed once, while its centre is still null and the item sprites are loaded:
		// the pad from piece 7 and the action button from piece 6 of frame 0, both with
		// wrapCoords. padLocked keeps the current centre and origin.
		if (GameThread.view.padCenter == null && game != null && itemVectors.size() > 0) {
			if (!GameThread.view.padLocked) {
				short pt[] = getPoint(itemVectors, screenWidth / 2,
						screenHeight / 2, 0, 7, wrapCoords);
				GameThread.view.padCenter = new Point(pt[0], pt[1]);
				GameThread.view.padOrigin = new Point(GameThread.view.padCenter.x,
						GameThread.view.padCenter.y);
				Game2.padPoint = new Point(GameThread.view.padOrigin.x,
						GameThread.view.padOrigin.y);
			}
			short pt[] = getPoint(itemVectors, screenWidth / 2,
					screenHeight / 2, 0, 6, wrapCoords);
			GameThread.view.actionButton = new Point(pt[0], pt[1]);
			if (screenHeightHint < 600) {
				GameThread.view.padRadius = 60;
				GameThread.view.knobRadius = 35;
				GameThread.view.padTouchRadius = GameThread.view.padRadius;
				GameThread.view.buttonTouchRadius = 150;
				GameThread.view.padDragRadius = GameThread.view.padRadius;
			}
		}

	}

	/**
	 * Filters game.frameIds, which hold image ids, by the groups in layers[1]. For a group of type
	 * 1 (bits 4-9 of groupInfo) in one of the first three slots, the ids its pieces draw are set to
	 * -1. For any other group they are restored. The group at layers[1][classIndex] is applied
	 * last, so its ids always survive. adjustTileRefs skips ids of -1, so their images are not
	 * loaded. On an exception frameIds stays unchanged.
	 */
	private void filterFrameIds() {
		try {
			if (game.frameIds != null) {
				short ids[] = game.frameIds;
				short filtered[] = game.frameIds.clone();
				for (int slot = 0; slot < game.layers[1].length; slot++) {
					short group = game.layers[1][slot];
					if ((groupInfo[group] >> 4 & 0x3f) == 1) {
						if (slot < 3)
							for (int sub = 0; sub < groupFrames[group].length; sub++) {
								for (int row = 0; row < groupFrames[group][sub].length; row++) {
									for (int piece = 0; piece < pixelRows[groupFrames[group][sub][row]].length; piece++) {
										int imageId = getTileValue(groupFrames[group][sub], row, piece);
										for (int idx = 0; idx < game.frameIds.length; idx++)
											if (imageId == game.frameIds[idx])
												filtered[idx] = -1;

									}

								}

							}
					} else if ((groupInfo[group] >> 4 & 0x3f) != 1) {
						for (int sub = 0; sub < groupFrames[group].length; sub++) {
							for (int row = 0; row < groupFrames[group][sub].length; row++) {
								for (int piece = 0; piece < pixelRows[groupFrames[group][sub][row]].length; piece++) {
									int imageId = getTileValue(groupFrames[group][sub], row, piece);
									for (int idx = 0; idx < game.frameIds.length; idx++)
										if (imageId == game.frameIds[idx]) {
											filtered[idx] = game.frameIds[idx];
										}
								}
							}
						}

					}
				}

				short group = game.layers[1][game.classIndex];
				for (int sub = 0; sub < groupFrames[group].length; sub++) {
					for (int row = 0; row < groupFrames[group][sub].length; row++) {
						for (int piece = 0; piece < pixelRows[groupFrames[group][sub][row]].length; piece++) {
							int imageId = getTileValue(groupFrames[group][sub], row, piece);
							for (int idx = 0; idx < game.frameIds.length; idx++)
								if (imageId == game.frameIds[idx])
									filtered[idx] = game.frameIds[idx];
						}
					}
				}

				game.frameIds = filtered;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	final String getLine(int lineIndex, int i) {
		String ret = null;
		if (lineIndex >= 0 && lineIndex < strings.length) {
			if (i < 0)
				ret = strings[lineIndex];
			else
				ret = cutLine(strings[lineIndex], i);
		}
		return ret;
	}

	/**
	 * Points spriteTable rows 0 to 4 at the class's own column: 20 then 18 for class 0, 0 for
	 * class 1, and 10 then 9 for class 2. These are the columns drawSpriteFrame matches against,
	 * so the rows then draw their default ids. The table needs at least five rows, and 21 columns
	 * for class 0.
	 */
	final void applyFrameSet() {
		if (game.classIndex == 0) {
			swapFrame(0, 20);
			swapFrame(1, 18);
			swapFrame(2, 18);
			swapFrame(3, 18);
			swapFrame(4, 18);
		} else if (game.classIndex == 1) {
			swapFrame(0, 0);
			swapFrame(1, 0);
			swapFrame(2, 0);
			swapFrame(3, 0);
			swapFrame(4, 0);
		} else if (game.classIndex == 2) {
			swapFrame(0, 10);
			swapFrame(1, 9);
			swapFrame(2, 9);
			swapFrame(3, 9);
			swapFrame(4, 9);
		}
	}

	/**
	 * Starts a press: it sets the pointer and, unless touchLocked, both drag anchors. In the pause
	 * state a tap inside the screen sets key 100 and resumes through handlePauseKey.
	 */
	public final void onTouchDown(float x, float y) {
		pointerX = (short) x;
		pointerY = (short) y;
		if (!touchLocked) {
			touchDownX = touchStartX = (short) x;
			touchDownY = touchStartY = (short) y;
		}
		pointerActive = 1;
		if (mState == 102) {
			int screenRect[] = new int[4];
			screenRect[2] = screenWidth;
			screenRect[3] = screenHeight;
			if (pointInRect(screenRect, pointerX, pointerY))
				activeKey = 100;
			handlePauseKey(activeKey);
		}
	}

	/**
	 * Records key keyCode as held, after translating it through the keyMap pairs; the first match wins.
	 * In the pause state any key resumes.
	 */
	public final void setKey(int keyCode) {
		if (keyMap != null) {
			for (int j = 0; j < keyMap.length; j += 2)
				if (keyCode == keyMap[j]) {
					keyCode = keyMap[j + 1];
					break;
				}

		}
		// A key arriving from idle after the cooldown gets repeatTimer -1, any other change 0;
		// tick reports the key in both cases.
		if (activeKey != keyCode) {
			if (activeKey == 0 && keyCooldown <= 0)
				repeatTimer = -1;
			else
				repeatTimer = 0;
			activeKey = keyCode;
			repeatCount = 0;
		}
		if (mState == 102) {
			activeKey = 100;
			handlePauseKey(activeKey);
		}
	}

	/**
	 * Stores zone index as [left, top, right, bottom, key]. Key 0 disables the zone. index must be below
	 * 19.
	 */
	final void setZone(int index, int x, int y, int w, int h, int key) {
		hitZones[index][0] = x;
		hitZones[index][1] = y;
		hitZones[index][2] = (x + w);
		hitZones[index][3] = (y + h);
		hitZones[index][4] = key;
	}

	/**
	 * Writes into bounds the union of the boxes of every drawing piece of pixel row spriteIndex,
	 * each placed at (x, y) plus its offset. bounds is left untouched when the row has no drawing
	 * piece.
	 */
	final void computeSpriteBounds(int x, int y, int spriteIndex, short bounds[]) {
		short box[] = new short[4];
		int spriteRef[] = { spriteIndex };
		int row[] = pixelRows[spriteRef[0]];
		if (row.length > 0) {
			boolean init = false;
			for (int i = 0; i < row.length; i++)
				if ((row[i] >> 24 & 0xff) != 255) {
					int frameIdx = row[i] >> 20 & 0xfff;

					int dx = (row[i] >> 10 & 0x3ff) - 512;
					int dy = (row[i] & 0x3ff) - 512;
					if (!init) {
						computeBounds(x + dx, y + dy, frameIdx, bounds);
						init = true;
					} else {
						computeBounds(dx + x, dy + y, frameIdx, box);
						if (bounds[0] > box[0])
							bounds[0] = box[0];
						if (bounds[1] > box[1])
							bounds[1] = box[1];
						if (bounds[2] < box[2])
							bounds[2] = box[2];
						if (bounds[3] < box[3])
							bounds[3] = box[3];
					}
				}
		}
	}

	/**
	 * Writes the positions of the last two pieces of frame tiles[tileRef % length] into result as
	 * x, y pairs: the first into result[0..1] and the second into result[2..3]. A piece whose top
	 * byte is 255 leaves its pair unchanged. The row needs at least two pieces.
	 */
	final void computeDotPositions(int x, int y, short tiles[], int tileRef, short result[]) {
		int rowRef[] = { tiles[tileRef % tiles.length] };
		int row[] = pixelRows[rowRef[0]];
		if (row.length > 0) {
			byte slot = 0;
			for (int i = row.length - 2; i < row.length; i++) {
				if ((row[i] >> 24 & 255) != 255) {
					int piece = row[i];
					int dx = (piece >> 10 & 0x3ff) - 512;
					int dy = (piece & 0x3ff) - 512;
					result[slot * 2] = (short) (dx + x);
					result[slot * 2 + 1] = (short) (dy + y);
				}
				slot = (byte) (slot + 1);
			}
		}
	}

	/**
	 * Draws the frame for mState, or the splash image while showLogo is set. A loading bar above 0
	 * is drawn over any state; otherwise a current DialogHelper message box is drawn last.
	 * Exceptions are printed and leave the frame as far as it got.
	 */
	public final void render(Graphics g) {
		int pixel = 0;

		try {
			g.setFont(font);

			if (showLogo) {
				switch (splashStep) {
				case 0:
					if (splashImage != null) {
						g.drawImage(splashImage, 0, 0, 0);
					}
					break;
				case 1:
					if (lastSplashImage != null) {
						g.drawImage(lastSplashImage, 0, 0, 0);
					}
					break;
				}

			} else {
				switch (mState) {
				case 1:
					drawTiledFrame(g, 0, 0, screenWidth, screenHeight, 60, 60, 5, 0);
					DialogHelper.of(game).drawTextBox(g, 20, 25, screenWidth - 20,
							screenHeight - 50, dialogLinesA, selection, null,
							5513217, 5513217, true);
					BasePanel.drawButtons(g, "Confirm", "Return", 25, screenHeight - 20, 5513217);
					break;

				case 2: {
					drawTiledFrame(g, 0, 0, screenWidth, screenHeight, 60, 60, 5, 0);
					// Arrows on the selected row swing by 1 to 3 px, changing every two frames:
					// frameTick 0-1 gives 1, 2-3 gives 2, 4-5 gives 3, and 6 gives 1 again.
					int arrowShift = frameTick / 2 % 3 + 1;
					drawTwoToneText("Music", screenWidth
							/ 2 - 60
							- font.stringWidth("Music") / 2 - 100,
							63, g, 5513217, 5513217, 20);
					String musicText;
					if (choice == 0)
						musicText = "OFF";
					else
						musicText = "ON";
					drawTwoToneText(musicText, screenWidth / 2 + 60
							- font.stringWidth(musicText) / 2, 63, g,
							5513217, 5513217, 20);
					drawVectorFrame(
							g,
							tileVectors,
							(screenWidth / 2 + 60) - 22
									- (cursorRow == 0 ? arrowShift : 0), 75, 4, 0,
							null);
					drawVectorFrame(
							g,
							tileVectors,
							screenWidth / 2 + 60 + 22
									+ (cursorRow == 0 ? arrowShift : 0), 75, 4, 1,
							null);
					drawTwoToneText("Sound effects", screenWidth / 2
							- 60
							- font.stringWidth("Sound effects") / 2
							- 100, 163, g, 5513217, 5513217, 20);
					String sfxText;
					if (effectsValue == 0)
						sfxText = "OFF";
					else
						sfxText = "ON";
					drawTwoToneText(sfxText, screenWidth / 2 + 60
							- font.stringWidth(sfxText) / 2, 163, g,
							5513217, 5513217, 20);
					drawVectorFrame(
							g,
							tileVectors,
							(screenWidth / 2 + 60) - 22
									- (cursorRow == 1 ? arrowShift : 0), 175, 4, 0,
							null);
					drawVectorFrame(
							g,
							tileVectors,
							screenWidth / 2 + 60 + 22
									+ (cursorRow == 1 ? arrowShift : 0), 175, 4, 1,
							null);
					drawTwoToneText("Auto recover HP", screenWidth
							/ 2 - 60
							- font.stringWidth("Auto recover HP")
							/ 2 - 100, 263, g, 5513217, 5513217,
							20);
					String hpText = (new StringBuilder()).append(
							game.autoRecover[0]).append("%")
							.toString();
					if (game.autoRecover[0] == 0)
						hpText = "None";
					drawTwoToneText(hpText, screenWidth / 2 + 60
							- font.stringWidth(hpText) / 2, 263, g,
							5513217, 5513217, 20);
					drawVectorFrame(
							g,
							tileVectors,
							(screenWidth / 2 + 60) - 22
									- (cursorRow == 2 ? arrowShift : 0), 275, 4, 0,
							null);
					drawVectorFrame(
							g,
							tileVectors,
							screenWidth / 2 + 60 + 22
									+ (cursorRow == 2 ? arrowShift : 0), 275, 4, 1,
							null);
					drawTwoToneText("Auto recover MP", screenWidth
							/ 2 - 60
							- font.stringWidth("Auto recover MP")
							/ 2 - 100, 363, g, 5513217, 5513217,
							20);
					String mpText = (new StringBuilder()).append(
							game.autoRecover[1]).append("%")
							.toString();
					if (game.autoRecover[1] == 0)
						mpText = "None";
					drawTwoToneText(mpText, screenWidth / 2 + 60
							- font.stringWidth(mpText) / 2, 363, g,
							5513217, 5513217, 20);
					drawVectorFrame(
							g,
							tileVectors,
							(screenWidth / 2 + 60) - 22
									- (cursorRow == 3 ? arrowShift : 0), 375, 4, 0,
							null);
					drawVectorFrame(
							g,
							tileVectors,
							screenWidth / 2 + 60 + 22
									+ (cursorRow == 3 ? arrowShift : pixel), 375, 4, 1,
							null);

					BasePanel.drawButtons(g, "Confirm", "Return", 25, screenHeight - 20, 5513217);
					break;
				}

				case 5:
					drawTiledFrame(g, 0, 0, screenWidth, screenHeight, 60, 60, 5, 0);
					DialogHelper.of(game).drawTextBox(g, 20, 25, screenWidth - 20,
							screenHeight - 50, dialogLinesB, selection, null,
							5513217, 5513217, true);
					BasePanel.drawButtons(g, "Confirm", "Return", 25, screenHeight - 20, 5513217);
					break;

				case 99:
				case 100:
					// The cover shows only once mapVectors is loaded; coverMode 1, set in run,
					// gives a black screen instead.
					if (mapVectors.size() > 0) {
						switch (coverMode) {
						case 0:
							if (mState == 100) {
								g.setColor(0);
								g.fillRect(0, 0, screenWidth, screenHeight);
								g.drawImage(coverImage, screenWidth >> 1,
										screenHeight >> 1, 3);
								g.drawImage(rateImage, 10, 290, 20);
								g.drawImage(moreGamesImage, 10, 180, 20);
							}
							break;

						case 1:
							g.setColor(0);
							g.fillRect(0, 0, screenWidth, screenHeight);
							break;

						default:
							break;
						}
					}

					if (mState == 100)
						drawTips(g);
					break;

				case 101:
					if (snapshotPending) { // grayscale snapshot of the map
						snapshotImage = Image.create(screenWidth, screenHeight);
						Image image = snapshotImage;
						if (!image.bitmap.isMutable())
							throw new IllegalStateException();
						image.bitmap.eraseColor(-1);
						snapshotGraphics = new Graphics(new Canvas(image.bitmap));
						game.redrawFlags |= 1;
						game.draw(snapshotGraphics);
						int w = snapshotImage.bitmap.getWidth();
						int h = snapshotImage.bitmap.getHeight();
						int pixels[] = new int[w * h];
						snapshotImage.bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
						snapshotImage = null;
						for (; pixel < pixels.length; pixel++) {
							int alpha = (pixels[pixel] & ~0xffffff) >> 24;
							int gray = (((pixels[pixel] & 0xff0000) >> 16) * 3 + ((pixels[pixel] & 0xff00) >> 8) * 6 + (pixels[pixel] & 0xff)) / 10;
							// Grey is (3R + 6G + B) / 10 with alpha kept. Example: 0xFF804020
							// gives (384 + 384 + 32) / 10 = 80, so 0xFF505050. Pure white, as
							// cleared above, becomes 0x00FFFFFF.
							if ((pixels[pixel] & 0xffffff) == 0xffffff)
								pixels[pixel] = 0xffffff;
							else
								pixels[pixel] = alpha << 24 | gray << 16 | gray << 8 | gray;
						}
						g.drawRgb(pixels, screenWidth, screenWidth, screenHeight);
					} else {
						game.draw(g);
						if (game.bannerVisible) {
							drawVectorFrame(g, bannerSprites,
									screenWidth / 2,
									screenHeight / 2,
									game.bannerTick / 3, -1, null);
							drawVectorFrame(g, itemVectors,
									screenWidth / 2, 200, 1, 3,
									null);
							drawOutlinedText(Texts.names[game.bannerTextIndex],
									screenWidth / 2,
									(30 - font.getLineHeight()) / 2 + 200,
									g);
							// The banner shows each frame for three renders and hides after the
							// last one: eight frames last 24 renders.
							game.bannerTick++;
							if (game.bannerTick == ((short[]) bannerSprites
									.elementAt(1)).length * 3) {
								game.bannerTick = 0;
								game.bannerVisible = false;
							}
						}
					}

					if (game.hasOverlay() && menuLines == null)
						break;

					drawTips(g);
					break;

				case 102: {
					short height = screenHeight;
					byte step = lineStep;

					clearBackground(g);
					g.setColor(0xffffff);
					g.drawString("Tap the screen to continue",
							screenWidth / 2
									- font.stringWidth("Tap the screen to continue")
									/ 2, screenHeight / 2
									- font.getLineHeight() / 2, 0);
					return;
				}

				case 103:
					if (dialog != null)
						dialog.draw(g);
					break;

				case 107:
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					break;

				case 108:
					clearBackground(g);

					if (introSequence == 0) {
						introTick1++;
						drawVectorFrame(g, introSprites1, screenWidth / 2,
								screenHeight / 2, introTick1 / 3, -1, null);
					} else if (introSequence == 1) {
						introTick2++;
						drawVectorFrame(g, introSprites2, screenWidth / 2,
								screenHeight / 2, introTick2 / 3, -1, null);
					} else if (introSequence == 2) {
						introTick3++;
						drawVectorFrame(g, introSprites3, screenWidth / 2,
								screenHeight / 2, introTick3 / 3, -1, null);
					} else if (introSequence == 3) {
						introTick4++;
						drawVectorFrame(g, introSprites4, screenWidth / 2,
								screenHeight / 2, introTick4 / 3, -1, null);
					}
					drawVectorFrame(g, tileVectors, screenWidth,
							screenHeight, 4, 10, null);
					break;

				case 120:
					// Class page: the chosen class's sprite set animates at frameTick / 2.
					if (pageMode == 1) {
						if (dialog != null) {
							if (choice == 0) {
								drawVectorFrame(g, classSpritesA,
										screenWidth / 2,
										screenHeight / 2,
										frameTick / 2, -1, null);
							}
							if (choice == 1) {
								drawVectorFrame(g, classSpritesB,
										screenWidth / 2,
										screenHeight / 2,
										frameTick / 2, -1, null);
							}
							if (choice == 2) {
								drawVectorFrame(g, classSpritesC,
										screenWidth / 2,
										screenHeight / 2,
										frameTick / 2, -1, null);
							}
						}
						break;
					}
					if (pageMode == 0 && dialog != null) {
						g.drawImage(coverImage, screenWidth >> 1, screenHeight >> 1, 3);
						g.drawImage(rateImage, 10, 290, 20);
						g.drawImage(moreGamesImage, 10, 180, 20);
						drawTiledFrame(g, 0, 0, screenWidth + 0, screenHeight + 0, 60, 60, 7, -1);
						for (int i = 0; i < 4; i++)
							drawVectorFrame(g, menuSprites, screenWidth / 2,
									screenHeight / 2, 1, i, null);

						// A slot whose label equals game.labels[81] is empty and draws no card
						// details. Slot j uses pieces j*9+4 onward of frame 1, with the class icon
						// at piece slotClass[j] + 9 + j*9.
						for (int j = 0; j < 3; j++)
							if (!ConfirmDialog.saveSlots[j]
									.equals(game.labels[81])) {
								drawVectorFrame(g, menuSprites, screenWidth / 2,
										screenHeight / 2, 1, j * 9 + 4,
										null);
								drawVectorFrame(g, menuSprites, screenWidth / 2,
										screenHeight / 2, 1, j * 9 + 5,
										null);
								drawVectorFrame(g, menuSprites, screenWidth / 2,
										screenHeight / 2, 1, j * 9 + 6,
										null);
								short delPos[] = getPoint(menuSprites,
										screenWidth / 2, screenHeight / 2,
										1, j * 9 + 6);
								g.setColor(0);
								g.drawString("Delete", delPos[0], delPos[1],
										3);
								if (game.slotClass[j] < 2) {
									drawVectorFrame(g, menuSprites,
											screenWidth / 2,
											screenHeight / 2, 1, j * 9 + 7,
											null);
								} else {
									drawVectorFrame(g, menuSprites,
											screenWidth / 2,
											screenHeight / 2, 1, j * 9 + 8,
											null);
								}
								drawVectorFrame(g, menuSprites, screenWidth / 2,
										screenHeight / 2, 1,
										game.slotClass[j] + 9 + j * 9, null);
								drawVectorFrame(g, menuSprites, screenWidth / 2,
										screenHeight / 2, 1, j * 9 + 12,
										null);
								short posLevel[] = getPoint(
										menuSprites, screenWidth / 2,
										screenHeight / 2, 1, j * 9 + 12);
								// Two-digit levels start 8 px further left, half of a 16 px glyph.
								if (game.slotLevel[j] < 10) {
									drawDigits(g, posLevel[0] + 37,
											posLevel[1], "" + game.slotLevel[j]);
								} else {
									drawDigits(g, (posLevel[0] + 37) - 8,
											posLevel[1], "" + game.slotLevel[j]);
								}
							}
					}
					break;

				default:
					break;
				}
				// Loading screen: the percentage at the bottom right, and while a map is set, a
				// 12-frame animation advancing every two renders, the map's line of strings[7],
				// its recommended level from strings[16] unless "0", and tip line tipIndex of
				// strings[9].
				if (loadProgress > 0 && drawEnabled) {
					clearBackground(g);
					int levelY = screenHeight / 4;
					g.setColor(0xffffff);
					g.drawString((new StringBuilder(
							String.valueOf(loadProgress))).append("%")
							.toString(), screenWidth - 5, screenHeight
							- 5, 40);
					if (game != null && game.mapIndex >= 0) {
						hudTick++;
						if (hudTick > 1000)
							hudTick = 0;
						int frame = hudTick / 2 % 12;
						drawVectorFrame(g, loadingSprites,
								screenWidth / 2,
								screenHeight - 10, frame, -1, null);
						String level = cutLine(strings[7], game.mapIndex);
						int stringWidth = font.stringWidth(level);
						int pointX = screenWidth - stringWidth >> 1;

						g.setColor(0xffffff);
						g.drawString(level, pointX + 2, levelY
								- (font.getLineHeight() / 2), 20);
						String recommendedLevel = cutLine(strings[16], game.mapIndex);

						if (!recommendedLevel.equals("0")) {
							String recommendedText = (new StringBuilder(
									"Recommended Level"))
									.append(recommendedLevel).append(" Level")
									.toString();
							int stringWidth2 = font.stringWidth(recommendedText);
							int pointX2 = screenWidth - stringWidth2 >> 1;
							g.setColor(0xffffff);
							g.drawString(recommendedText, pointX2 + 2, levelY
									- (font.getLineHeight() / 2) + 30, 20);
						}
						String lines[] = wrapText(cutLine(strings[9], tipIndex),
								screenWidth - 40, false);
						g.setColor(0xffffff);
						drawShadowText("Tips:", screenWidth / 2
								- font.stringWidth("Tips:") / 2,
								screenHeight / 2 - 15, g);
						// A tip that wraps to several lines goes in a text box; a single line is
						// centred.
						if (lines.length > 1)
							DialogHelper.of(game).drawTextBox(
									g,
									20,
									(screenHeight / 2) + 10,
									screenWidth - 40,
									150,
									lines,
									0,
									null,
									16777215,
									0,
									false);
						else
							drawShadowText(cutLine(strings[9], tipIndex),
									screenWidth / 2
											- font.stringWidth(cutLine(strings[9],
													tipIndex)) / 2,
									screenHeight / 2 + 10, g);
					}
				} else if (DialogHelper.current != null)
					DialogHelper.of(game).draw(g);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Fills the w by h area at (x, y) with frame fillFrame of tileVectors. When borderFrame is 0 or more it also
	 * draws a border from frame borderFrame: pieces 4 and 6 along the top and bottom every stepX px, pieces 5
	 * and 7 down the sides every stepY px, then corners 0 to 3 clockwise from top left.
	 */
	protected final void drawTiledFrame(Graphics g, int x, int y,
			int w, int h, int stepX, int stepY, int fillFrame, int borderFrame) {
		short tiles[] = (short[]) tileVectors.elementAt(1);

		int frameIndex = fillFrame % tiles.length;
		int row[] = pixelRows[tiles[frameIndex]];
		if (row.length > 0) {
			// Tile size comes from the frame's first piece. Frames above 8 are drawn from two
			// pieces, piece 0 in the first column and piece 1 after it, and their width is taken 2
			// px narrower.
			int rectIndex = (row[0] >> 20 & 0xfff) << 1;
			int tileW = frameRects[rectIndex + 1] >> 12 & 0xfff;
			if (frameIndex > 8)
				tileW -= 2;
			int tileH = frameRects[rectIndex + 1] & 0xfff;
			// Rounds up: w 100 with 60 px tiles gives 1 + (40 + 59) / 60 = 2 columns, and w 120
			// gives exactly 2.
			int tilesAcross = w / tileW + ((w % tileW + (tileW - 1)) / tileW);
			int tilesDown = h / tileH + ((h % tileH + (tileH - 1)) / tileH);
			for (int iy = 0; iy < tilesDown; iy++) {
				for (int ix = 0; ix < tilesAcross; ix++) {
					// A tile that would pass the right or bottom edge is clipped to the area. For
					// frames above 8 it is drawn 24 px in from the right edge.
					if ((iy + 1) * tileH > h || (ix + 1) * tileW > w) {
						if (frameIndex > 8)
							drawVectorFrame(g, tileVectors, x + w
									- 24, y + (iy * tileH), frameIndex, 0,
									new short[] { (short) ((ix * tileW) + x),
											(short) ((iy * tileH) + y),
											(short) (x + w), (short) (y + h) });
						else
							drawVectorFrame(g, tileVectors,
									x + (ix * tileW), y + (iy * tileH),
									frameIndex, 0,
									new short[] { (short) ((ix * tileW) + x),
											(short) ((iy * tileH) + y),
											(short) (x + w), (short) (y + h) });
					} else if (frameIndex <= 8 || ix == 0) {
						drawVectorFrame(g, tileVectors, x + (ix * tileW),
								y + (iy * tileH), frameIndex, 0, null);
						// For frames above 8, an area at most 24 px wide draws one column per row.
						if (w <= 24 && frameIndex > 8)
							break;
					} else {
						drawVectorFrame(g, tileVectors, x + (ix * tileW),
								y + (iy * tileH), frameIndex, 1, null);
					}
				}

			}

			if (borderFrame >= 0) {
				for (int edgeX = stepX; edgeX < w - stepX; edgeX += stepX) {
					drawVectorFrame(g, tileVectors, edgeX + x, y, borderFrame, 4,
							null);
					drawVectorFrame(g, tileVectors, edgeX + x, y + h, borderFrame, 6,
							null);
				}
				for (int edgeY = stepY; edgeY < h - stepY; edgeY += stepY) {
					drawVectorFrame(g, tileVectors, x, y + edgeY, borderFrame, 5,
							null);
					drawVectorFrame(g, tileVectors, w + x, y + edgeY, borderFrame, 7,
							null);
				}
				drawVectorFrame(g, tileVectors, x, y, borderFrame, 0, null);
				drawVectorFrame(g, tileVectors, x + w, y, borderFrame, 1, null);
				drawVectorFrame(g, tileVectors, x + w, y + h, borderFrame, 2, null);
				drawVectorFrame(g, tileVectors, x, y + h, borderFrame, 3, null);
			}
		}
	}

	/**
	 * Uses the same character mapping as drawDigits, taking glyph pieces of frame 26 of
	 * digitSprites and advancing 12 px per character.
	 */
	protected final void drawSmallText(Graphics g, int x, int y,
			String text) {
		for (int k = 0; k < text.length(); k++) {
			char ch = text.charAt(k);
			int glyph = ch - 48;
			switch (ch) {
			case '$':
				glyph = 18;
				break;

			case '%':
				glyph = 10;
				break;

			case '*':
				glyph = 12;
				break;

			case '+':
				glyph = 12;
				break;

			case '-':
				glyph = 11;
				break;

			case '/':
				glyph = 11;
				break;

			case ':':
				glyph = 11;
				break;

			case '@':
				glyph = 10;
				break;
			}

			if (glyph >= 0 && glyph <= 17) {
				drawVectorFrame(g, digitSprites, x, y, 26, glyph, null);
				x += 12;
			} else {
				x += 12;
			}
		}

	}

	/**
	 * Uses the same glyph mapping, from frame glyphFrame of itemVectors, advancing step px per character and
	 * clipping each glyph to clip.
	 */
	protected final void drawScaledText(Graphics g, int x, int y,
			String text, short clip[], int glyphFrame, int step) {
		for (int pos = 0; pos < text.length(); pos++) {
			char ch = text.charAt(pos);
			int glyph = ch - 48;
			switch (ch) {
			case '$':
				glyph = 18;
				break;

			case '%':
				glyph = 10;
				break;

			case '*':
				glyph = 12;
				break;

			case '+':
				glyph = 12;
				break;

			case '-':
				glyph = 11;
				break;

			case '/':
				glyph = 11;
				break;

			case ':':
				glyph = 11;
				break;

			case '@':
				glyph = 10;
				break;
			}

			if (glyph >= 0 && glyph <= 17) {
				drawVectorFrame(g, itemVectors, x, y, glyphFrame, glyph, clip);
				x += step;
			} else {
				x += step;
			}
		}

	}

	/**
	 * Draws frame frameIndex of the set's frame list, taken modulo its length: every piece when pieceIndex is
	 * negative, otherwise only piece pieceIndex. Does nothing until the set is loaded.
	 */
	final void drawVectorFrame(Graphics g, Vector vector, int x, int y,
			int frameIndex, int pieceIndex, short clip[]) {
		if (vector.size() >= 2) {
			short frames[] = (short[]) vector.elementAt(1);
			drawSpriteFrame(g, frames, x, y, frameIndex, pieceIndex, clip);
		}
	}

	/**
	 * Places one character of text at each piece of frame labelFrame; characters beyond the number of
	 * pieces are dropped. The glyph frame depends on the piece's image id: 2, 3 and 4 pick 11, 12
	 * and 13, anything else picks 7. The text is centred on the piece by half its total width.
	 */
	final void drawLabel(Graphics g, Vector vector, int x, int y, int labelFrame,
			String text, short clip[]) {
		if (vector.size() >= 2) {
			short frames[] = (short[]) vector.elementAt(1);
			int pieces[] = pixelRows[frames[labelFrame % frames.length]];
			if (pieces.length > 0)
				for (int pos = 0; pos < pieces.length && pos < text.length(); pos++) {
					int frameIndex = pieces[pos] >> 20 & 0xfff;

					int dx = (pieces[pos] >> 10 & 0x3ff) - 512;
					int dy = (pieces[pos] & 0x3ff) - 512;
					int rectBase = frameIndex << 1;

					int charWidth = frameRects[rectBase + 1] >> 12 & 0xfff;
					int glyphFrame = 7;
					if ((frameRects[rectBase + 0] >> 22 & 0x3ff) == 2)
						glyphFrame = 11;
					if ((frameRects[rectBase + 0] >> 22 & 0x3ff) == 3)
						glyphFrame = 12;
					if ((frameRects[rectBase + 0] >> 22 & 0x3ff) == 4)
						glyphFrame = 13;
					drawScaledText(g, (x + dx) - (text.length() * charWidth) / 2 - 7, dy + y, "" + text.charAt(pos), clip, glyphFrame, charWidth);
				}
		}
	}

	/**
	 * Decodes and draws the pieces of frame frameList[frame % length] at (x, y), with onlyPiece
	 * limiting it to one piece. Each piece is placed by its offset, takes its image and source
	 * rectangle from frameRects, may be swapped through spriteTable, and is clipped to clipRect
	 * (or the screen) before drawRegion.
	 */
	final void drawSpriteFrame(Graphics g, short frameList[], int x, int y, int frame,
			int onlyPiece, short clipRect[]) {
		int pieces[] = pixelRows[frameList[frame % frameList.length]];
		for (int piece = 0; piece < pieces.length; piece++)
			if ((onlyPiece < 0 || piece == onlyPiece) && (pieces[piece] >> 24 & 255) != 255) {
				int frameIndex = (pieces[piece] >> 20) & 4095;
				int dx = ((pieces[piece] >> 10) & 1023) - 512;
				int dy = (pieces[piece] & 1023) - 512;
				short clipRight;
				short clipBottom;
				if (clipRect != null) {
					clipRight = clipRect[2];
					clipBottom = clipRect[3];
				} else {
					clipRight = screenWidth;
					clipBottom = screenHeight;
				}
				int dstX = x + dx;
				int dstY = dy + y;
				int rectBase = frameIndex << 1;

				int imageId = (frameRects[rectBase + 0] >> 22) & 1023;
				// Image id 315 is never drawn; hasSpecialTile tests for it.
				if (imageId == 315)
					continue;
				// While the tutorial's first highlight entry is 0, pieces using the image id at
				// spriteTable[0][0] are hidden.
				if ((game.tutorial != null) && (game.tutorial.highlightFrames != null) && (game.tutorial.highlightFrames[0][0] == 0) && (spriteTable[0][0] == imageId))
					continue;
				// For each row, an id equal to the row's class column is replaced by the id in
				// column spriteIndex[row] when that column is above 0. Rows are checked in order,
				// so a replaced id can be matched again by a later row.
				if (this.spriteTable != null) {
					int col = 0;
					for (int row = 0; row < this.spriteTable.length; row++) {
						switch (game.classIndex) {
						case 0:
							col = (row == 0) ? 20 : 18;
							break;
						case 1:
							col = 0;
							break;
						case 2:
							col = (row == 0) ? 10 : 9;
							break;
						}
						if ((spriteIndex[row] > 0) && (spriteTable[row][col] == imageId)) {
							imageId = spriteTable[row][spriteIndex[row]];
						}
					}
				}
				Image image = frames[imageId];
				int srcX = (frameRects[rectBase] >> 11 & 2047) - 1024 + 0;
				int srcY = (frameRects[rectBase] & 2047) - 1024;
				int flip = frameRects[rectBase + 1] >> 24 & 255;
				int w = frameRects[rectBase + 1] >> 12 & 4095;
				int h = frameRects[rectBase + 1] & 4095;
				// When this id's image is not loaded and a source coordinate is negative, the
				// previous id's image is used. A negative coordinate later becomes 2048 plus
				// itself, so -1000 becomes 1048.
				if (image == null && (srcX < 0 || srcY < 0)) {
					int prevId = imageId - 1;

					image = frames[prevId];
				} else if (image == null)
					continue;
				int dw;
				int dh;
				// Flip codes 1, 3, 6 and 7 turn the region, so its screen box is h wide and w
				// tall; the others keep w by h. The box is centred on the piece position.
				if (flip == 1 || flip == 3 || flip == 6 || flip == 7) {
					dw = w;
					dh = h;
				} else {
					dw = h;
					dh = w;
				}

				int x0 = dstX - (dh >> 1);
				int y0 = dstY - (dw >> 1);
				int x1 = dh + x0;
				int y1 = dw + y0;
				int clipX;
				int clipY;
				// The box is trimmed to clipRect. The piece is skipped when nothing is left, when
				// it starts past the right or bottom limit, or when it ends at or before 0.
				if (clipRect != null) {
					short left = (short) Math.max(x0, clipRect[0]);
					if ((short) Math.min(x1, clipRect[2]) <= left)
						continue;
					short top = (short) Math.max(y0, clipRect[1]);
					if ((short) Math.min(y1, clipRect[3]) <= top)
						continue;
					if (x0 < clipRect[0])
						clipX = clipRect[0];
					else
						clipX = x0;
					if (y0 < clipRect[1])
						clipY = clipRect[1];
					else
						clipY = y0;
					if (x1 > clipRect[2])
						x1 = clipRect[2];
					if (y1 > clipRect[3])
						y1 = clipRect[3];
				} else {
					clipY = y0;
					clipX = x0;
				}
				if (x1 <= clipX || y1 <= clipY || clipX >= clipRight || clipY >= clipBottom || x1 <= 0 || y1 <= 0)
					continue;
				if (srcX < 0)
					srcX += 2048;
				if (srcY < 0)
					srcY += 2048;
				// Width and height are cut so the source region stays inside the bitmap.
				if (srcX + w > image.bitmap.getWidth())
					w = image.bitmap.getWidth() - srcX;
				if (srcY + h > image.bitmap.getHeight())
					h = image.bitmap.getHeight() - srcY;
				g.clipRect(clipX, clipY, x1 - clipX, y1 - clipY);
				// The flip code becomes drawRegion's transform argument through this table; the
				// screen clip is restored after each piece.
				switch (flip) {
				case 0:
					g.drawRegion(image, srcX, srcY, w, h, 0, x0, y0);
					break;

				case 1:
					g.drawRegion(image, srcX, srcY, w, h, 6, x0, y0);
					break;

				case 2:
					g.drawRegion(image, srcX, srcY, w, h, 3, x0, y0);
					break;

				case 3:
					g.drawRegion(image, srcX, srcY, w, h, 5, x0, y0);
					break;

				case 4:
					g.drawRegion(image, srcX, srcY, w, h, 2, x0, y0);
					break;

				case 5:
					g.drawRegion(image, srcX, srcY, w, h, 1, x0, y0);
					break;

				case 6:
					g.drawRegion(image, srcX, srcY, w, h, 7, x0, y0);
					break;

				case 7:
					g.drawRegion(image, srcX, srcY, w, h, 4, x0, y0);
					break;
				}
				g.clipRect(0, 0, screenWidth, screenHeight);
			}

	}

	/**
	 * Empties the map's lists and drops one reference to each of its frame and animation ids
	 * (counts only, no free pass), then nulls the map data so loadMap can refill it.
	 */
	final void releaseMap(Game2 game2) {
		game2.actorList.removeAllElements();
		game2.effectList.removeAllElements();
		game2.eventList.removeAllElements();
		adjustTileRefs(game2.frameIds, game2.animIds, 0, false);
		game2.frameIds = null;
		game2.animIds = null;
		game2.mapName = null;
		game2.mapParams = null;
		game2.mapInfo = null;
		game2.spawnPoints = null;
		game2.scriptStrings = null;
		game2.scriptInts = null;
		game2.tileGrid = null;
	}

	/**
	 * Packs touchState the same way pollTouch packs its result.
	 */
	public final void setPointer(short nX, short nY) {
		pointerX = nX;
		pointerY = nY;
		touchState = pointerX << 16 | pointerY;
	}

	/**
	 * Reads resmapN.bin into game2 after releasing the previous map, then loads any shared sprite
	 * and data sets not yet loaded and runs one load pass for everything. Returns true whenever
	 * mapNumber is a valid map, even if reading fails part-way; fields read before the failure are
	 * kept. In state 99 or above it starts the loading bar at 10 and picks a tip.
	 */
	final boolean loadMap(int mapNumber, Game2 game2) {
		boolean loaded = false;
		mapId = mapNumber;
		releaseMap(game2);
		loadProgress = -1;
		if (dataTables[5] != null && mapNumber >= 0
				&& mapNumber < dataTables[5].length) {
			String fileName = (new StringBuilder("resmap")).append(mapNumber)
					.append(".bin").toString();
			loaded = true;
			if (mState >= 99) {
				tipIndex = (byte) game.random(9);
				loadProgress = 10;
			}
			InputStream stream = null;
			try {
				stream = GameActivity.getInstance().getAssets().open(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			DataInputStream in = new DataInputStream(stream);
			try {
				// File order: name, frame ids, animation ids, script 0 texts and ints, 12
				// parameter bytes, 5 info ints without a prefix, spawn pairs, two layers, further
				// scripts, width and height, then the grid. preloadMaps reads the same order, so
				// both must change together.
				game2.mapName = in.readUTF();
				game2.frameIds = (short[]) readArray(in, 0, 2);
				game2.animIds = (short[]) readArray(in, 0, 2);
				// The first text and int arrays become script 0 below.
				String firstTexts[] = (String[]) readArray(in, 0, 0);
				int firstInts[] = (int[]) readArray(in, 0, 1);
				game2.mapParams = new byte[12];
				in.read(game2.mapParams);
				game2.mapInfo = (int[]) readArray(in, 5, 1);
				// The count is of points; each point takes two shorts.
				short spawnCount = in.readShort();
				if (spawnCount > 0)
					game2.spawnPoints = (short[]) readArray(in, spawnCount * 2, 2);
				for (int layer = 0; layer < 2; layer++) {
					short layerLength = in.readShort();
					game2.layers[layer] = new short[layerLength];
					for (int i = 0; i < layerLength; i++)
						game2.layers[layer][i] = in.readShort();

				}

				short scriptCount = in.readShort();
				game2.scriptStrings = new String[scriptCount + 1][];
				game2.scriptInts = new int[scriptCount + 1][];
				game2.scriptStrings[0] = firstTexts;
				game2.scriptInts[0] = firstInts;
				for (int script = 0; script < scriptCount; script++) {
					game2.scriptStrings[script + 1] = (String[]) readArray(
							in, 0, 0);
					game2.scriptInts[script + 1] = (int[]) readArray(in, 0,
							1);
				}

				// Width and height are unsigned bytes, so -56 becomes 200.
				int width = in.readByte();
				int height = in.readByte();
				if (width < 0) {
					width += 256;
					width = (short) width;
				}
				if (height < 0) {
					height += 256;
					height = (short) height;
				}
				// tileGrid has height rows of width ints each, read without prefixes.
				game2.tileGrid = new int[height][];
				for (int row = 0; row < height; row++)
					game2.tileGrid[row] = (int[]) readArray(in,
							width, 1);

				// Example: mapParams[6] 16, mapParams[9] 8, width 10 and height 5 give 16*10 + 8*5
				// = 200.
				game2.mapMetrics[8] = (short) (game2.mapParams[6] * width + game2.mapParams[9]
						* height);
				game2.mapMetrics[9] = (short) (game2.mapParams[8] * height + game2.mapParams[7]
						* width);
				game2.mapMetrics[10] = (short) width;
				game2.mapMetrics[11] = (short) height;

			} catch (Exception exception) {
			}
			try {
				in.close();
				// Shared sets are only counted here, with loadNow false, and are loaded by the
				// pass below.
				if (digitSprites.size() == 0)
					loadResourceSet(4, digitSprites, false);
				if (itemVectors.size() == 0)
					loadResourceSet(2, itemVectors, false);
				if (uiSet6.size() == 0)
					loadResourceSet(6, uiSet6, false);
				if (uiSet7.size() == 0)
					loadResourceSet(7, uiSet7, false);
				if (bannerSprites.size() == 0)
					loadResourceSet(9, bannerSprites, false);
				if (equipData.size() == 0)
					loadDataSet(0, equipData);
				if (consumableData.size() == 0)
					loadDataSet(1, consumableData);
				if (itemData.size() == 0)
					loadDataSet(2, itemData);
				if (materialData.size() == 0)
					loadDataSet(3, materialData);
				if (skillData.size() == 0)
					loadDataSet(4, skillData);
				if (prizeData.size() == 0)
					loadDataSet(5, prizeData);
				if (stockData.size() == 0)
					loadDataSet(6, stockData);
				if (dataSet7.size() == 0)
					loadDataSet(7, dataSet7);
				if (dataSet8.size() == 0)
					loadDataSet(8, dataSet8);
				if (dataSet9.size() == 0)
					loadDataSet(9, dataSet9);
				if (dataSet10.size() == 0)
					loadDataSet(10, dataSet10);

				// Mode 3 with withMap set counts the map's ids, filters them for the current class
				// and loads all pending images in one pass, after the shared sets above.
				adjustTileRefs(game2.frameIds, game2.animIds, 3, true);

				if (loadProgress != -1) {
					loadProgress = 100;
					loadProgress = -1;
				}
			} catch (Exception exception) {
			}
		}
		return loaded;
	}

	/**
	 * True when any drawing piece of frame frameList[i % length] uses image id 315, the id
	 * drawSpriteFrame skips.
	 */
	final boolean hasSpecialTile(short frameList[], int i) {
		boolean flag = false;
		int rowRef[] = { frameList[i % frameList.length] };
		int pieces[] = pixelRows[rowRef[0]];
		if (pieces.length > 0) {
			for (int j = 0; j < pieces.length; j++) {
				if ((pieces[j] >> 24 & 0xff) == 255)
					continue;
				int rectBase = (pieces[j] >> 20 & 0xfff) << 1;
				if ((frameRects[rectBase] >> 22 & 0x3ff) == 315)
					return true;
			}

		}
		return flag;
	}

	final short[] getPoint(Vector vector, int x, int y, int frameIndex, int pieceIndex) {
		return getPoint(vector, x, y, frameIndex, pieceIndex, false);
	}

	/**
	 * Returns the position of piece pieceIndex of frame frameIndex, offset from (x, y). Returns null when the set is
	 * not loaded, the frame is empty or pieceIndex is out of range. With wrap set, each coordinate moves
	 * half a screen toward the other half, and a value exactly at the centre is kept. Example:
	 * with screen width 480, x 400 becomes 160 and x 100 becomes 340.
	 */
	public final short[] getPoint(Vector vector, int x, int y, int frameIndex,
			int pieceIndex, boolean wrap) {
		if (vector.size() < 2)
			return null;
		short frames[] = (short[]) vector.elementAt(1);
		int pieces[] = pixelRows[frames[frameIndex % frames.length]];
		if (pieces.length <= 0)
			return null;
		if (pieceIndex > pieces.length - 1)
			return null;
		int dx = (pieces[pieceIndex] >> 10 & 0x3ff) - 512;
		int dy = (pieces[pieceIndex] & 0x3ff) - 512;
		int px = x + dx;
		int py = y + dy;
		if (wrap) {
			if (px > screenWidth >> 1)
				px -= screenWidth >> 1;
			else if (px < screenWidth >> 1)
				px += screenWidth >> 1;

			if (py > screenHeight >> 1)
				py -= screenHeight >> 1;
			else if (py < screenHeight >> 1)
				py += screenHeight >> 1;
		}
		return (new short[] { (short) px, (short) py });
	}

	/**
	 * Returns the last piece of pixel row index when its top byte is 255, the empty-piece marker,
	 * and -1 otherwise. Shifting by 23 and masking with 0x1fe moves bits 24-31 into bits 1-8,
	 * which equal 510 only when all are set.
	 */
	public final int getTileIdAt(int index) {
		int lastEntry = pixelRows[index][pixelRows[index].length - 1];

		return (lastEntry >> 23 & 0x1fe) == 510 ? lastEntry : -1;

	}

	/**
	 * Ends the press and clears the drag anchors. A release inside the rate or more-games image,
	 * as drawn at (10, 290) and (10, 180), opens the matching page; where their areas overlap
	 * (y 290 to 303), only the rate page.
	 */
	public final void onTouchUp(float x, float y) {
		Log.d("released", "nPoint=0");

		pointerActive = 0;
		touchLocked = false;
		touchLatch = false;
		touchStartX = 0;
		touchDownX = 0;
		touchStartY = 0;
		touchDownY = 0;

		if (mState == 100 && rateImage != null && x >= 10.0F && x <= 135.0F && y >= 290.0F && y <= 413.0F)
		{
			GameActivity.getInstance().openGoogleSearch();
		}
		else if (mState == 100 && moreGamesImage != null && x >= 10.0F && x <= 135.0F && y >= 180.0F && y <= 303.0F)
		{
			GameActivity.getInstance().openMoreGames();
		}

	}

	/**
	 * Runs title-menu action action, with actionId choosing a variant. Returns true only after
	 * action 3 variant 1 returns to the title; every other path returns false. An empty save slot
	 * holds game.labels[81] in ConfirmDialog.saveSlots, and a used one holds labels[saveSlot +
	 * 82].
	 */
	public final boolean handleAction(int action, int actionId) {
		boolean confirmed = true;
		switch (action) {
		case 0:
			if (actionId == 0) {
				returnState = mState;
				mState = 120;
				dialog = new ConfirmDialog(game);
				pageMode = 0;
				selection = 0;
				choice = 0;
				menuValue = 0;
				cursorRow = 0;
				GameActivity.getInstance().runOnUiThread(new SaveMenuOpenedTask(this));
				break;
			}
			if (actionId == 1) {
				dialog = new ConfirmDialog(game);
				// Overwriting a used slot needs a confirmation; declining skips the save.
				if (!ConfirmDialog.saveSlots[game.saveSlot].equals(game.labels[81])
						&& !DialogHelper.of(game).confirm(getLine(4, 6), 0))
					confirmed = false;
				if (confirmed) {
					if (!dialog.isSlotAvailable(game.saveSlot + 1)) {
						DialogHelper.of(game).show(getLine(4, 5), null, 2);
						break;
					}
					ConfirmDialog.saveSlots[game.saveSlot] = game.labels[game.saveSlot + 82];
					dialog.write();
					dialog = null;
					DialogHelper.of(game).show(cutLine(strings[4], 4), null, 2);
				}
			}
			break;

		case 1:
			if (actionId != 0 && actionId != 1)
				break;
			returnState = mState;
			mState = 1;
			selection = 0;
			GameActivity.getInstance().runOnUiThread(new HelpOpenedTask(this));
			break;

		case 2:
			returnState = mState;
			mState = 2;
			cursorRow = 0;
			// The settings screen edits copies. The autoRecover percentages become tenths, so 50
			// gives index 5.
			choice = musicSetting;
			effectsValue = effectsLevel;
			menuValue = game.autoRecover[0] / 10;
			mpValue = game.autoRecover[1] / 10;
			extraOptionBValue = extraOptionB;
			extraOptionAValue = extraOptionA;
			GameActivity.getInstance().runOnUiThread(new SettingsOpenedTask(this));
			break;

		case 3:
			if (actionId == 0) {
				dialog = new ConfirmDialog(game);
				dialog.write();
				dialog = null;
				GameActivity.getInstance().runOnUiThread(new GameSavedTask(this));
				break;
			}
			if (actionId == 1 && game.confirmQuit()) {
				BasePanel.selectedIndex = -1;
				game.mapIndex = -1;
				// The title sets are counted first and mapVectors is loaded last with loadNow true,
				// so one pass loads all their images.
				loadResourceSet(3, menuSprites, false);
				loadResourceSet(10, classSpritesA, false);
				loadResourceSet(11, classSpritesB, false);
				loadResourceSet(12, classSpritesC, false);
				loadResourceSet(0, mapVectors, true);
				try {
					coverImage = Image.load("/cover.png");
					rateImage = Image.load("/rate.png");
					moreGamesImage = Image.load("/moregame.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				mState = 100;
				selection = 0;
				playSound(0, -1);
				Spawner.enabled = false;
				GameActivity.getInstance().runOnUiThread(
						new TitleReturnedTask(this));
				return confirmed;
			}
			break;

		case 4:
			if (Config.largeScreen && !"".equals("")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse(""));
				GameActivity.getInstance().startActivity(intent);
			}
			break;

		case 6:
			if (actionId == 0) {
				dialog = new ConfirmDialog(game);
				returnState = mState;
				mState = 103;
				saveDialogFlag = false;
				break;
			}
			if (actionId == 1) {
				dialog = new ConfirmDialog(game);
				returnState = mState;
				mState = 103;
				saveDialogFlag = false;
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Returns 0 for an index outside configValues.
	 */
	public final int getConfigValue(int index) {
		int value = 0;
		if ((index >= 0) && (index < configValues.length))
			value = configValues[index];
		return value;
	}

	/**
	 * Moves the drag point unless touchLocked, and moves the pointer only while a press is active.
	 */
	public final void onTouchMove(float x, float y) {
		if (!touchLocked) {
			touchStartX = (short) x;
			touchStartY = (short) y;
		}
		if (pointerActive > 0) {
			pointerX = (short) x;
			pointerY = (short) y;
		}
	}

	/**
	 * Switches row rowIndex of spriteTable to column colIndex. One image reference moves from the current
	 * column's id to the new one, then a load/free pass runs. autoPlay is cleared around the pass
	 * so it shows no loading bar and posts no loading tasks.
	 */
	public final void swapFrame(int rowIndex, int colIndex) {
		if (spriteTable != null) {
			short oldId = spriteTable[rowIndex][spriteIndex[rowIndex]];
			short newId = spriteTable[rowIndex][colIndex];
			spriteRefs[oldId]--;
			spriteRefs[newId]++;
			spriteIndex[rowIndex] = (short) colIndex;
			autoPlay = false;
			adjustTileRefs(null, null, 2, false);
			autoPlay = true;
		}
	}

	/**
	 * Loads sound id. Ids above 20 go to sounds[id - 20] from a second resource base; the others go
	 * to sounds[0]. sounds has 42 slots, so id must stay below 62. A load failure leaves the slot
	 * as it was.
	 */
	final void loadSound(int id) {
		try {
			if (id > 20)
				sounds[id - 20] = SoundLoader.load(0x7f050007 + id - 21);
			else
				sounds[0] = SoundLoader.load(0x7f050000 + id);
		} catch (Exception exception) {
		}
	}

	/**
	 * Plays soundId as the music track in slot 0, or stops and releases it for -1. A track already
	 * loaded under the same id is replayed without reloading; a different id releases the old one
	 * first. Nothing happens while soundEnabled is false, and failures are ignored.
	 */
	public final void playSound(int soundId, int volume) {
		boolean enabled = soundEnabled;
		try {
			if (enabled) {
				if (soundId == -1) {
					if (sounds[0] != null) {
						sounds[0].stop();
						sounds[0].release();
						sounds[0] = null;
					}
				} else {
					if (sounds[0] == null)
						loadSound(soundId);
					else if (this.soundId != soundId) {
						sounds[0].release();
						sounds[0] = null;
						loadSound(soundId);
					}
					// The id and volume are kept so handlePauseKey can restart the track after a
					// pause.
					this.soundId = (byte) soundId;
					soundVolume = (byte) volume;
					sounds[0].setVolume(volume);
					sounds[0].play();
					try {
						Thread.sleep(10L);
					} catch (Exception e) {

					}

				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Drops the held key and its timers. The pointer is cleared separately by clearTouch, so most
	 * handlers call both.
	 */
	public final void resetInput() {
		repeatCount = 0;
		activeKey = 0;
		repeatTimer = 0;
		keyCooldown = 0;
	}

	/**
	 * Plays sound effect id (above 20) at volume 1 while effects are on, loading it on first use.
	 * Failures are ignored.
	 */
	final void playEffect(int id) {
		if (effectsOn) {
			try {
				if (sounds[id - 20] == null) {
					loadSound(id);
				}

				sounds[id - 20].setVolume(1);
				sounds[id - 20].play();
			} catch (Exception exception) {
			}

		}
	}

	/**
	 * Taps on two small targets at the bottom centre step the selection: left of centre sends -1
	 * while selection is above 0, and right sends -2 while selection + 1 is below menuCount.
	 * setKey followed by handleKeyCode makes tick report the key once and then drop it.
	 */
	final void checkNavButtons(int x, int y) {
		int cx = screenWidth / 2;
		if (selection > 0 && pointInRect(new int[] { cx - 8, screenHeight - 8, cx - 1,
				screenHeight }, x, y)) {
			setKey(-1);
			handleKeyCode(-1);
		}
		if (selection + 1 < menuCount) {
			int cursorHit[] = { cx + 1, screenHeight - 16, (cx + 8),
					screenHeight };
			if (pointInRect(cursorHit, x, y)) {
				setKey(-2);
				handleKeyCode(-2);
			}
		}

	}

	/**
	 * Returns the key to act on this pass, or 0. A held key is reported every pass. Once
	 * handleKeyCode has marked it released, tick still reports it this pass, then clears it and
	 * starts a 16-pass cooldown, so a press that starts and ends between two passes is still seen
	 * once.
	 */
	public final int tick() {
		if (keyCooldown > 0)
			keyCooldown--;
		int result = 0;
		if (repeatTimer > 0) {
			repeatTimer--;
		} else if (activeKey != 0) {
			result = activeKey;
			if (repeatTimer < 0) {
				repeatTimer = 0;
			}
		}
		if (repeatCount != 0) {
			repeatCount = 0;
			activeKey = 0;
			repeatTimer = 0;
			keyCooldown = 16;
		}
		return result;
	}

	/**
	 * Returns the key of the first enabled zone that holds (px, py), checking in zone order with
	 * edges counted as inside, or 0 when none does.
	 */
	public final int hitTestZone(int px, int py) {
		int hit = 0;
		int tempBounds[] = new int[4];
		for (int i = 0; i < hitZones.length; i++)
			if (hitZones[i][4] != 0) {
				tempBounds[0] = hitZones[i][0];
				tempBounds[1] = hitZones[i][1];
				tempBounds[2] = hitZones[i][2];
				tempBounds[3] = hitZones[i][3];
				if (pointInRect(tempBounds, px, py))
					return hitZones[i][4];
			}
		return hit;
	}

	/**
	 * Enters state 102 unless stopRequested is set, resetting any tutorial and stopping the music.
	 * prevState keeps the state to return to.
	 */
	public final void beginPause() {
		if (!stopRequested) {
			if (game != null && game.tutorial != null) {
				Tutorial.reset();
			}

			playSound(-1, 0);
			if (mState != 102)
				prevState = mState;
			mState = 102;
			inPause = true;
		}
	}

	/**
	 * Clears the pause flags and forces a full redraw. mState stays 102 until key 100 reaches
	 * handlePauseKey.
	 */
	public final void endPause() {
		inPause = false;
		stopRequested = false;
		if (game != null)
			game.redrawFlags = 127;
	}

	/**
	 * Releases the shared sets that loadMap loads (counts only) and empties the data sets so the
	 * next loadMap reads them again.
	 */
	protected final void releaseVectors() {
		releaseVector(digitSprites, 0);
		releaseVector(itemVectors, 0);
		releaseVector(uiSet6, 0);
		releaseVector(uiSet7, 0);
		releaseVector(bannerSprites, 0);
		for (int i = 0; i < bitmapVectors.length; i++)
			releaseVector(bitmapVectors[i], 0);

		equipData.removeAllElements();
		consumableData.removeAllElements();
		itemData.removeAllElements();
		materialData.removeAllElements();
		skillData.removeAllElements();
		stockData.removeAllElements();
		prizeData.removeAllElements();
		dataSet7.removeAllElements();
		dataSet8.removeAllElements();
		dataSet9.removeAllElements();
		dataSet10.removeAllElements();
	}

	/**
	 * Walks every map file up to its script count without keeping the data, and gives each map a
	 * visitedFlags row of scriptCount + 1 entries, all 1. readArray with length 12 and type 3
	 * skips the 12 parameter bytes.
	 */
	final void preloadMaps() {
		if (dataTables[5] != null) {
			for (int i = 0; i < dataTables[5].length; i++) {
				String mapFile = (new StringBuilder("resmap")).append(i)
						.append(".bin").toString();
				InputStream stream = null;
				try {
					stream = GameActivity.getInstance().getAssets().open(mapFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				DataInputStream in = new DataInputStream(stream);
				try {
					in.readUTF();
					readArray(in, 0, 2);
					readArray(in, 0, 2);
					readArray(in, 0, 0);
					readArray(in, 0, 1);
					readArray(in, 12, 3);
					readArray(in, 5, 1);
					short spawnCount = in.readShort();
					if (spawnCount > 0)
						readArray(in, spawnCount * 2, 2);
					for (int layer = 0; layer < 2; layer++) {
						short layerLength = in.readShort();

						for (int entry = 0; entry < layerLength; entry++)
							in.readShort();

					}

					short scriptCount = in.readShort();
					game.visitedFlags[i] = new byte[scriptCount + 1];

					for (int k = 0; k < game.visitedFlags[i].length; k++)
						game.visitedFlags[i][k] = 1;

				} catch (Exception exception) {
				}
				try {
					in.close();
				} catch (Exception exception) {
				}
			}
		}

	}

	/**
	 * Writes the current slot only when isSlotAvailable accepts it; otherwise nothing is saved and
	 * nothing is shown.
	 */
	public final void autoSave() {
		dialog = new ConfirmDialog(game);
		if (!dialog.isSlotAvailable(game.saveSlot + 1))
			dialog = null;
		else {
			ConfirmDialog.saveSlots[game.saveSlot] = game.labels[game.saveSlot + 82];
			dialog.write();
			dialog = null;
		}
	}

	/**
	 * A pointer of -1 makes pollTouch report no touch until the next press.
	 */
	public final void clearTouch() {
		pointerX = -1;
		pointerY = -1;
		pointerActive = 0;
		touchState = 0;
	}

	/**
	 * Returns the touch to handle this pass, packed as x << 16 | y, or 0. Outside states 100, 101
	 * and 120, the bottom-left corner acts as key -6 and the bottom-right as key -7 (120 by 60 px,
	 * or 60 by 35 in state 106), and these return 0. A position keeps being reported while the
	 * finger is down and once more after it lifts, unless a handler clears it first.
	 */
	protected final int pollTouch() {
		int result = 0;
		if (pointerX >= 0) {
			int top;
			int right;
			short bottom;
			if (mState != 101 && mState != 100 && mState != 120) {
				if (mState == 106) {
					top = screenHeight - 35;
					right = 60;
					bottom = screenHeight;
				} else {
					top = screenHeight - 60;
					bottom = screenHeight;
					right = 120;
				}
			} else {
				// In these states both corner rectangles shrink to [0, 0, 0, 0].
				bottom = 0;
				right = 0;
				top = 0;
			}
			if (pointInRect(new int[] { 0, top, right, bottom }, pointerX, pointerY)) {
				setKey(-6);
				clearTouch();
			} else {
				int cornerLeft;
				int cornerTop;
				short cornerRight;
				short cornerBottom;
				if (mState != 101 && mState != 100 && mState != 120) {
					if (mState == 106) {
						cornerLeft = screenWidth - 60;
						cornerTop = screenHeight - 35;
						cornerRight = screenWidth;
						cornerBottom = screenHeight;
					} else {
						cornerLeft = screenWidth - 120;
						cornerTop = screenHeight - 60;
						cornerRight = screenWidth;
						cornerBottom = screenHeight;
					}
				} else {
					cornerBottom = 0;
					cornerRight = 0;
					cornerTop = 0;
					cornerLeft = 0;
				}
				if (pointInRect(new int[] { cornerLeft, cornerTop, cornerRight, cornerBottom }, pointerX, pointerY)) {
					setKey(-7);
					clearTouch();
				} else {
					result = pointerY | pointerX << 16;
					if (pointerActive <= 0)
						clearTouch();
				}
			}
		}
		return result;
	}

	/**
	 * Disables all zones by zeroing their keys; the rectangles stay.
	 */
	final void clearHits() {
		for (int i = 0; i < hitZones.length; i++)
			hitZones[i][4] = 0;

	}

	@Override
	public final void run() {
		// Counts frameTick down from 5, pumping on each of the first four passes. On the fifth it
		// counts the tile set and sets state 99 with coverMode 1, while drawEnabled keeps the
		// loading bar hidden.
		drawEnabled = false;
		frameTick = 5;

		while (frameTick > 0) {
			frameTick--;
			frameCount++;

			if (frameTick <= 0) {
				loadResourceSet(1, tileVectors, false);
				mState = 99;
				coverMode = 1;
				break;
			}
			GameThread.instance().pump();
		}

		scaleX = (float) touchX / screenWidth;
		scaleY = (float) touchY / screenHeight;
		System.gc();
		drawEnabled = true;

		// Every set here but the last is loaded with loadNow false. menuSprites, loaded last with
		// true, triggers the one pass that loads the images of all of them.
		loadResourceSet(13, introSprites1, false);
		loadResourceSet(14, introSprites2, false);
		loadResourceSet(15, introSprites3, false);
		loadResourceSet(16, introSprites4, false);
		loadResourceSet(0, mapVectors, false);
		loadResourceSet(8, loadingSprites, false);
		loadResourceSet(10, classSpritesA, false);
		loadResourceSet(11, classSpritesB, false);
		loadResourceSet(12, classSpritesC, false);
		loadResourceSet(3, menuSprites, true);

		resetInput();
		clearTouch();
		mState = 107;

		// The Game2 gets the number of maps, or 0 when res.png had no map table.
		game = new Game2(this,
				dataTables[5] == null ? 0 : dataTables[5].length);

		// Reads all saves and applies them. The musicSetting from the save then becomes the
		// selection that state 107 reads.
		dialog = new ConfirmDialog(game);
		dialog.readAll();
		dialog.applyLoaded();
		selection = musicSetting;
		initStarted = true;

		try {
			long lastTime = System.currentTimeMillis();

			while (!quitRequested) {
				int key = tick();
				int touch = pollTouch();
				// A message box on show takes the next tap or key and closes.
				if (DialogHelper.current != null && (key != 0 || touch != 0)) {
					DialogHelper.dismiss();
					resetInput();
					clearTouch();
					key = touch = 0;
				}
				touchState = touch;
				// A new touch code is remembered; the same code on a following pass clears
				// touchLatch.
				if (touch != 0 && touchLastCode != touch) {
					touchLastCode = touch;
				} else if (touchLastCode != 0 && touchLastCode == touch) {
					touchLatch = false;
				}
				// With no touch, the click counters restart from 0.
				if (touch == 0) {
					clickCountX = 0;
					clickCountY = 0;
				}

				switch (mState) {
				case 1: {
					// Scroll positions are the lines plus 5, minus the lines that fit on screen.
					// Example: 30 lines, height 480 and lineStep 20 give 30 + 5 - 24 = 11.
					int positions = dialogLinesA.length + 5 - screenHeight / lineStep;
					if (positions < 0)
						positions = 0;
					handleMenuInput(positions, key, touch);
					break;
				}

				case 2:
					setZone(0, 0, screenHeight - 75, 75, 75, -6);
					setZone(1, screenWidth - 75, screenHeight - 75, 75, 75, -7);
					if (touch != 0) {
						int px = touch >> 16;
						int py = 0xffff & touch;
						hitTestZone(px, py);
						// Rows are 360 by 100 px cells from y 40, so a tap at y 150 selects row 1.
						int row = findHitIndex(px, py, 4, 1, screenWidth / 2 - 180, 40, 360, 100);
						if (row != -1)
							cursorRow = (short) row;
						// Arrow zones beside the selected row send -3 and -4, which change its
						// value through updateIndex with flags 5.
						setZone(2, screenWidth / 2 + 4 - 20 - 10, cursorRow * 100 + 67 - 10, 60, 60, -3);
						setZone(3, screenWidth / 2 + 81 - 10, cursorRow * 100 + 67 - 10, 60, 60, -4);
						key = hitTestZone(px, py);
					}
					if (key != 0) {
						// Rows move with the up and down keys and wrap (flags 6); values move with
						// left and right and wrap (flags 5).
						cursorRow = updateIndex(cursorRow, 4, key, 6);

						switch (cursorRow) {
						case 0:
							choice = updateIndex(choice, 2, key, 5);
							musicSetting = (byte) choice;
							if (musicSetting > 0) {
								musicLevel = musicSetting;
								soundEnabled = true;
								if (returnState == 100) {
									playSound(0, -1);
									break;
								}
								// Outside the title, the music comes from musicTrack for the
								// current map.
								playSound(musicTrack[game.mapIndex], -1);
								break;
							}
							// Music off: sound is enabled only for the stop call.
							musicLevel = musicSetting;
							soundEnabled = true;
							playSound(-1, -1);
							soundEnabled = false;
							break;

						case 1:
							effectsValue = updateIndex(effectsValue, 2, key, 5);
							effectsLevel = (byte) effectsValue;
							if (effectsLevel > 0) {
								effectsOn = true;
								break;
							}
							effectsOn = false;
							break;

						case 2:
							menuValue = updateIndex(menuValue, 10, key, 5);
							// Ten steps of 10%, so index 9 gives 90.
							game.autoRecover[0] = (byte) (menuValue * 10);
							break;

						case 3:
							mpValue = updateIndex(mpValue, 10, key, 5);
							game.autoRecover[1] = (byte) (mpValue * 10);
							break;

						default:
							break;
						}
						// Every change is saved at once.
						dialog = new ConfirmDialog(game);
						dialog.write();
						dialog = null;
						resetInput();
						clearTouch();
						switch (key) {
						case -8:
						case -7:
							actionReady = true;
							resetInput();
							clearTouch();
							game.redrawFlags = 127;
							break;

						case -6:
						case -5:
						case 53:
							actionReady = true;
							resetInput();
							clearTouch();
							game.redrawFlags = 127;
							break;

						default:
							break;
						}
					}
					break;

				case 5: {
					int positions = dialogLinesB.length + 5 - screenHeight / lineStep;
					if (positions < 0)
						positions = 0;
					handleMenuInput(positions, key, touch);
					break;
				}

				case 100: {
					// Title menu lines come from strings[0] on large screens and strings[11]
					// otherwise; at most three are kept as tips.
					String[] lines = splitLines(strings[Config.largeScreen ? 0 : 11], '\n');
					int count = 3;
					int lineY = screenHeight - lineStep * 3 - 10;
					if (3 > lines.length)
						count = lines.length;
					menuLines = lines;
					tipCount = (byte) count;
					tipOffsetX = -1;
					tipY = lineY;
					if (mState == 100)
						clearHits();
					if (touch != 0) {
						int px = touch >> 16;
						int py = touch & 0xffff;
						int hit = -1;
						int buttons = Config.largeScreen ? 5 : 4;
						// Each button is a 140 by 60 box around pieces 0 to buttons - 1 of frame
						// 0, and a later button wins where boxes overlap. clearHits has disabled
						// every zone, so the hitTestZone call below leaves key 0.
						for (int button = 0; button < buttons; button++) {
							short[] pt = getPoint(menuSprites, screenWidth / 2, screenHeight / 2, 0, button);
							hit = px <= pt[0] + 70 && px >= pt[0] - 70 && py <= pt[1] + 30
									&& py >= pt[1] - 30 ? button : hit;
						}
						if (hit != -1) {
							selection = (short) hit;
							actionReady = true;
						}
						key = hitTestZone(px, py);
					}
					if (key != 0) {
						// Left and right keys move the selection with wrapping over the menu
						// lines.
						selection = updateIndex(selection, menuLines.length, key, 5);
						switch (key) {
						case -6:
						case -5:
						case 53:
							actionReady = true;
							break;
						default:
							break;
						}
						resetInput();
						clearTouch();
						clearHits();
					}
					resetInput();
					clearTouch();
					break;
				}

				case 101:
					// Scripted tutorials count frames. At each multiple of tutorialStep they may
					// show a hint and send a key; between steps the key is forced to 0, so the
					// player's keys are ignored while a tutorial runs. Steps that only show a hint
					// leave the key as it was. With tutorialStep 10 and 40 ms frames, steps come
					// 400 ms apart. Tutorials are checked in this order, and a later one
					// overwrites the key set by an earlier one. There is none after a return to the title.
					if (game.tutorial != null) {
					if (game.tutorial.skillTutorial) {
						if (game.tutorial.skillStep == tutorialStep) {
							DialogHelper.of(game).show("Enter the Skill menu", null, 2);
							key = -6;
						} else if (game.tutorial.skillStep == tutorialStep * 2) {
							DialogHelper.of(game).show("Move your finger to choose skill", null, 2);
							key = -6;
						} else if (game.tutorial.skillStep == tutorialStep * 3) {
							DialogHelper.of(game).show(
									"Press the confirm key to open a detailed menu. From there you can add points and set key bindings",
									null, 2);
							key = 56;
						} else if (game.tutorial.skillStep == tutorialStep * 4) {
							key = -6;
						} else if (game.tutorial.skillStep == tutorialStep * 5) {
							DialogHelper.of(game).show(
									"After setting key bindings, you can use skills with the set key shortcuts on the bottom of the screen",
									null, 2);
							key = -6;
						} else if (game.tutorial.skillStep == tutorialStep * 6) {
							key = -7;
						} else if (game.tutorial.skillStep == tutorialStep * 7) {
							key = -7;
							game.tutorial.skillTutorial = false;
						} else {
							key = 0;
						}
						game.tutorial.skillStep++;
					}
					if (game.tutorial.synthesisTutorial) {
						if (game.tutorial.synthesisStep == tutorialStep) {
							DialogHelper.of(game).show("Enter Synthesis Menu", null, 2);
							key = -6;
						} else if (game.tutorial.synthesisStep == tutorialStep * 2) {
							DialogHelper.of(game).show("Click the gear to use for Synthesis", null, 2);
							key = 48;
						} else if (game.tutorial.synthesisStep == tutorialStep * 3) {
							DialogHelper.of(game).show("You can choose between Synthesis and Godlike Synthesis", null, 2);
							key = -7;
						} else if (game.tutorial.synthesisStep == tutorialStep * 4) {
							key = -7;
							game.tutorial.synthesisTutorial = false;
						} else {
							key = 0;
						}
						game.tutorial.synthesisStep++;
					}
					if (game.tutorial.itemTutorial) {
						if (game.tutorial.itemStep == tutorialStep) {
							DialogHelper.of(game).show("Enter Item Menu", null, 2);
							key = -6;
						} else if (game.tutorial.itemStep == tutorialStep * 2) {
							key = 48;
						} else if (game.tutorial.itemStep == tutorialStep * 3) {
							DialogHelper.of(game).show("Choose equipment", null, 2);
							key = -6;
						} else if (game.tutorial.itemStep == tutorialStep * 4) {
							DialogHelper.of(game).show("Click equipment to open a detailed menu. Choose the equipment button", null,
									2);
							key = -6;
						} else if (game.tutorial.itemStep == tutorialStep * 5) {
							key = -7;
						} else if (game.tutorial.itemStep == tutorialStep * 6) {
							key = -7;
							game.tutorial.itemTutorial = false;
						} else {
							key = 0;
						}
						game.tutorial.itemStep++;
					}
					if (game.tutorial.enchantTutorial) {
						if (game.tutorial.enchantStep == tutorialStep) {
							key = -6;
						} else if (game.tutorial.enchantStep == tutorialStep * 2) {
							DialogHelper.of(game).show("Enter Item Menu, choose a weapon", null, 2);
							key = -6;
						} else if (game.tutorial.enchantStep == tutorialStep * 3) {
							DialogHelper.of(game).show("Clicking equipment to open a detailed menu. Choose the enchantment option",
									null, 2);
							key = 56;
						} else if (game.tutorial.enchantStep == tutorialStep * 4) {
							key = -6;
						} else if (game.tutorial.enchantStep == tutorialStep * 5) {
							key = -6;
						} else if (game.tutorial.enchantStep == tutorialStep * 6) {
							DialogHelper.of(game).show("Choose scroll and confirm", null, 2);
							key = -6;
						} else if (game.tutorial.enchantStep == tutorialStep * 7) {
							key = -7;
						} else if (game.tutorial.enchantStep == tutorialStep * 8) {
							key = -7;
							game.tutorial.enchantTutorial = false;
						} else {
							key = 0;
						}
						game.tutorial.enchantStep++;
					}
					if (game.tutorial.refineTutorial) {
						if (game.tutorial.refineStep == tutorialStep) {
							key = -6;
						} else if (game.tutorial.refineStep == tutorialStep * 2) {
							DialogHelper.of(game).show("Enter the Item Menu. Choose a piece of equipment", null, 2);
							key = -6;
						} else if (game.tutorial.refineStep == tutorialStep * 3) {
							DialogHelper.of(game).show("Open a detailed menu by pressing the confirm key. Choose Refine", null, 2);
							key = -6;
						} else if (game.tutorial.refineStep == tutorialStep * 4) {
							DialogHelper.of(game).show("Choose Refining Stone and confirm", null, 2);
							key = -6;
						} else if (game.tutorial.refineStep == tutorialStep * 5) {
							key = -7;
						} else if (game.tutorial.refineStep == tutorialStep * 6) {
							key = -7;
							game.tutorial.refineTutorial = false;
						} else {
							key = 0;
						}
						game.tutorial.refineStep++;
					}
					if (game.tutorial.attributeTutorial) {
						if (game.tutorial.attributeStep == tutorialStep) {
							DialogHelper.of(game).show("Enter Attributes Menu", null, 2);
							key = -6;
						} else if (game.tutorial.attributeStep == tutorialStep * 2) {
							DialogHelper.of(game).show(
									"There are 4 attributes to choose from. Add points and confirm. On the bottom of the menu a detailed explanation of the attributes can be seen",
									null, 2);
							key = -7;
						} else if (game.tutorial.attributeStep == tutorialStep * 3) {
							key = -7;
							game.tutorial.attributeTutorial = false;
						} else {
							key = 0;
						}
						game.tutorial.attributeStep++;
					}
					if (game.tutorial.arenaTutorial) {
						if (game.tutorial.arenaStep == tutorialStep) {
							DialogHelper.of(game).show("Names of the monsters that can be challenged", null, 2);
						} else if (game.tutorial.arenaStep == tutorialStep * 2) {
							DialogHelper.of(game).show("Gold required to challenge", null, 2);
						} else if (game.tutorial.arenaStep == tutorialStep * 3) {
							DialogHelper.of(game).show("Each win guarantees a reward", null, 2);
						} else if (game.tutorial.arenaStep == tutorialStep * 4) {
							DialogHelper.of(game).show(
									"Enter the battle interface below. You can wait for the combat info to be displayed, or you rightclick to skip and see the results",
									null, 2);
							key = -6;
							game.tutorial.arenaTutorial = false;
						} else {
							key = 0;
						}
						game.tutorial.arenaStep++;
					}
					if (game.tutorial.elfTutorial) {
						if (game.tutorial.elfStep == tutorialStep) {
							DialogHelper.of(game).show("Enter Elf Menu", null, 2);
							key = -6;
						} else if (game.tutorial.elfStep == tutorialStep * 2) {
							DialogHelper.of(game).show("You can summon or dismiss an Elf here", null, 2);
							key = -6;
						} else if (game.tutorial.elfStep == tutorialStep * 3) {
							key = 56;
						} else if (game.tutorial.elfStep == tutorialStep * 4) {
							DialogHelper.of(game).show("There are 4 Elf attributes to choose from. Add points and confirm", null, 2);
							key = 56;
						} else if (game.tutorial.elfStep == tutorialStep * 5) {
							key = 56;
						} else if (game.tutorial.elfStep == tutorialStep * 6) {
							key = 56;
						} else if (game.tutorial.elfStep == tutorialStep * 7) {
							key = 56;
						} else if (game.tutorial.elfStep == tutorialStep * 8) {
							DialogHelper.of(game).show("Here you can use Elven Fruits to add Elf attributes", null, 2);
							key = -7;
						} else if (game.tutorial.elfStep == tutorialStep * 9) {
							key = -7;
							game.tutorial.elfTutorial = false;
						} else {
							key = 0;
						}
						game.tutorial.elfStep++;
					}
					}

					// When game.update returns true the map ends and the title returns. The
					// default class images are restored, the map and panels released, the tutorial
					// dropped, each roster entry's flags[3] set to -1, and the shared sets
					// released. Then the title sets are counted and loaded in one pass by the last
					// call, and the title music starts.
					if (game.update(key, touch)) {
						mState = 100;
						snapshotPending = false;
						applyFrameSet();
						releaseMap(game);
						if (game.mapPanel != null)
							game.mapPanel = null;
						if (game.shopPanel != null)
							game.shopPanel = null;
						if (game.popupPanel != null)
							game.popupPanel = null;
						DialogHelper.of(game);
						DialogHelper.dismiss();
						game.tutorial = null;
						for (int tempIdx = 0; tempIdx < game.roster.entries.size(); tempIdx++) {
							((Entry) game.roster.entries.elementAt(tempIdx)).flags[3] = -1;
						}

						releaseVectors();
						BasePanel.selectedIndex = -1;
						game.mapIndex = -1;
						playSound(0, -1);
						loadResourceSet(3, menuSprites, false);
						loadResourceSet(10, classSpritesA, false);
						loadResourceSet(11, classSpritesB, false);
						loadResourceSet(12, classSpritesC, false);
						loadResourceSet(0, mapVectors, true);
						try {
							coverImage = Image.load("/cover.png");
							rateImage = Image.load("/rate.png");
							moreGamesImage = Image.load("/moregame.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}

					if (key != 0 && !game.hasOverlay()) {
						switch (key) {
						case -9:
						case -6:
							// -6 or -9 only acts while the key is still held. It then calls
							// changeState(0, 6, true), empties the message queue and sets
							// pendingMap to 4.
							if (activeKey != 0) {
								game.changeState(0, 6, true);
								game.messageQueue.removeAllElements();
								game.messageQueue.trimToSize();
								game.travelling = true;
								pendingMap = 4;
								Tutorial.reset();
							}
							resetInput();
							clearTouch();
							break;

						case -7:
							resetInput();
							clearTouch();
							break;

						default:
							break;
						}
					}
					break;

				case 103:
					dialog.update(saveDialogFlag, key, touch);
					break;

				case 106:
					switch (splashStep) {
					case 0:
						// While the first splash shows, the music is stopped on every pass, with
						// sound enabled only for that call.
						soundEnabled = true;
						playSound(-1, -1);
						soundEnabled = false;
						// -6 moves to the second splash image; -7 closes the splash and goes to
						// the title, turning the music on if musicLevel is above 0.
						if (key == -6) {
							try {
								lastSplashImage = Image.load("/logo/last.png");
							} catch (IOException e) {
							}
							splashImage = null;
							System.gc();
							splashStep = 1;
							resetInput();
							clearTouch();
						}
						if (key == -7) {
							showLogo = false;
							splashImage = null;
							System.gc();
							resetInput();
							clearTouch();
							if (musicLevel > 0) {
								soundEnabled = true;
								musicSetting = (byte) musicLevel;
								playSound(0, -1);
							} else {
								soundEnabled = false;
							}
							mState = 100;
							GameActivity.getInstance().runOnUiThread(new LogoFinishedTask(this));
						}
						break;

					case 1:
						// Either key on the second image exits the game; -6 first calls openUrl.
						if (key == -6) {
							try {
								GameActivity.getInstance().openUrl("http://wapgame.189.cn");
							} catch (Exception e) {
							}
							GameActivity.getInstance().exitGame();
							resetInput();
							clearTouch();
						}
						if (key == -7) {
							GameActivity.getInstance().exitGame();
							resetInput();
							clearTouch();
						}
						break;

					default:
						break;
					}
					break;

				case 107:
					// Flags startup at once, so updateState runs state 107 on this same pass.
					actionReady = true;
					resetInput();
					clearTouch();
					break;

				case 108:
					// Each intro frame shows for three renders, and render advances the ticks. A
					// sequence of 10 frames hands over at tick 29.
					if (introTick1 == introLength1 * 3 - 1)
						introSequence = 1;
					if (introTick2 == introLength2 * 3 - 1)
						introSequence = 2;
					if (introTick3 == introLength3 * 3 - 1)
						introSequence = 3;
					if (introTick4 == introLength4 * 3 - 1) {
						actionReady = true;
						resetInput();
						clearTouch();
					}
					if (key == -7) {
						actionReady = true;
						resetInput();
						clearTouch();
					}
					break;

				case 120: {
					// Scroll positions for the label list below listTop, or 0 when it fits.
					int positions = menuLabels.length + 3 - (screenHeight - listTop) / lineStep;
					if (positions < 0)
						positions = 0;
					menuCount = (short) positions;
					if (touch != 0) {
						int px = touch >> 16;
						int py = touch & 0xffff;
						key = hitTestZone(px, py);
						if (pageMode == 1) {
							setZone(0, screenWidth / 2 - 80, screenHeight - 85, 160, 60, -6);
							setZone(1, screenWidth - 75, 0, 75, 75, -7);
							// Class page: three 267 by 200 cells side by side from x 0, with their
							// top at screenHeight / 2 - 126; a tap picks choice 0 to 2.
							int hit = findHitIndex(px, py, 1, 3, 0, screenHeight / 2 - 26 - 100, 267, 200);
							if (hit != -1)
								choice = (short) hit;
						} else if (pageMode == 0) {
							setZone(0, screenWidth - 75, 0, 75, 75, -7);
							for (int slot = 0; slot < 3; slot++) {
								// A tap inside the 200 by 360 box around a card selects and
								// confirms that slot.
								short card[] = getPoint(menuSprites, screenWidth / 2, screenHeight / 2, 1, slot);
								if (px <= card[0] + 100 && px >= card[0] - 100 && py <= card[1] + 180
										&& py >= card[1] - 180) {
									cursorRow = slot;
									key = -6;
									clearTouch();
								}
							}
							for (int slot = 0; slot < 3; slot++) {
								if (!ConfirmDialog.saveSlots[slot].equals(game.labels[81])) {
									short deleteButton[] = getPoint(menuSprites, screenWidth / 2, screenHeight / 2, 1, slot * 9 + 5);
									// A tap on a filled slot's delete box asks first; confirming
									// marks the slot empty and saves.
									if (px <= deleteButton[0] + 70 && px >= deleteButton[0] - 70 && py <= deleteButton[1] + 30
											&& py >= deleteButton[1] - 30) {
										clearTouch();
										key = 0; // the Delete button is no tap on its card
										if (DialogHelper.of(game).confirm("Delete save?", 0)) {
											clearTouch();
											ConfirmDialog.saveSlots[slot] = game.labels[81];
											dialog.write();
										}
									}
								}
							}
						}
					}
					if (key != 0) {
						if (pageMode == 1) {
							int previous = choice;
							// Changing class resets the list selection to 0.
							choice = updateIndex(choice, 3, key, 5);
							if (choice != previous)
								selection = 0;
							resetInput();
							clearTouch();
							selection = updateIndex(selection, positions, key, 2);
							switch (key) {
							case -8:
							case -7:
								actionReady = true;
								pageMode = 0;
								resetInput();
								clearTouch();
								game.redrawFlags = 127;
								break;

							case -6:
							case -5:
							case 53:
								// Classes 1 and 2 cost 100 gems while locked. Without enough gems,
								// a purchase request for that class is sent instead and the choice
								// is not confirmed.
								if (choice == 1 && !classAUnlocked) {
									if (DialogHelper.of(game).confirm(
											"This character class has not been unlocked, Do you want to spend100Gems to unlock new characters? If you do not have enough diamonds an SMS will be sent to help you unlock",
											0)) {
										if (gemCount >= 100) {
											gemCount -= 100;
											classAUnlocked = true;
											dialog.write();
											actionReady = true;
											menuValue = 1;
										} else {
											DialogHelper.of(game).show(
													"You have consumed all diamonds.", null, 2);
											game.requestPurchase(2, 0);
										}
									}
									resetInput();
									clearTouch();
									game.redrawFlags = 127;
									break;
								}
								if (choice == 2 && !classBUnlocked) {
									if (DialogHelper.of(game).confirm(
											"This character class has not been unlocked, Do you want to spend100Gems to unlock new characters? If you do not have enough diamonds an SMS will be sent to help you unlock",
											0)) {
										if (gemCount >= 100) {
											gemCount -= 100;
											classBUnlocked = true;
											dialog.write();
											actionReady = true;
											menuValue = 1;
										} else {
											DialogHelper.of(game).show(
													"You have consumed all diamonds.", null, 2);
											game.requestPurchase(2, 1);
										}
									}
									resetInput();
									clearTouch();
									game.redrawFlags = 127;
									break;
								}
								actionReady = true;
								menuValue = 1;
								resetInput();
								clearTouch();
								game.redrawFlags = 127;
								break;

							default:
								break;
							}
							break;
						}
						if (pageMode == 0) {
							cursorRow = updateIndex(cursorRow, 3, key, 5);
							resetInput();
							clearTouch();
							switch (key) {
							case -8:
							case -7:
								actionReady = true;
								menuValue = 2;
								resetInput();
								clearTouch();
								game.redrawFlags = 127;
								break;

							case -6:
							case -5:
							case 53:
								// A filled slot is loaded (menuValue 3), recording loadState 1 on
								// success or 2 with a message on failure. An empty slot opens the
								// class page.
								actionReady = true;
								if (!ConfirmDialog.saveSlots[cursorRow].equals(game.labels[81])) {
									menuValue = 3;
									busy = true;
									if (!dialog.loadSlot(cursorRow + 1)) {
										dialog.loadState = 2;
										DialogHelper.of(game).show(cutLine("Failed to recover saved data", 0), null, 2);
									} else {
										dialog.loadState = 1;
										dialog.readGame();
										dialog.applyLoaded();
									}
									busy = false;
								} else {
									pageMode = 1;
								}
								resetInput();
								clearTouch();
								game.redrawFlags = 127;
								break;

							default:
								break;
							}
						}
					}
					break;
				}

				default:
					break;
				}

				// While paused, the pass only sleeps 40 ms and skips updateState and the pump.
				if (inPause) {
					try {
						Thread.sleep(40L);
					} catch (Exception e) {
					}
				} else {
					updateState();
					GameThread.instance().pump();
				}
				long curTime = System.currentTimeMillis();
				// Passes are paced to 40 ms, so a pass that took 15 ms sleeps 25.
				if (curTime - lastTime < 40L) {
					Thread.sleep(40L - (curTime - lastTime));
				}
				lastTime = System.currentTimeMillis();
				frameTick++;
			}
			return;

		} catch (Exception exception) {
			// Any exception ends the loop and with it the thread.
			exception.printStackTrace();
		}

	}
}
