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
	public static byte mState;
	public static float scaleX;
	public static float scaleY;
	public static int touchX;
	public static int touchY;
	private static byte[] loadedFlags;
	public static short screenWidth;
	public static short screenHeight;
	public static int lastHit = -1;
	public static int screenHeightHint = 854;
	static byte saveSlot = 0;
	protected static Font font = Font.create(Font.FACE, Font.STYLE, Font.SIZE);
	public static boolean inPause = false;
	public static Vector itemVectors = new Vector<>();
	public static boolean itemsLoaded = false;
	public static ColorMatrix colorMatrix = new ColorMatrix();
	public static final float identityMatrix[] = { 1.0F, 0.0F, 0.0F, 0.0F,
			0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F,
			0.0F, 0.0F, 0.0F, 1.0F, 0.0F };
	/**
	 * A 4x5 ColorMatrix: rows for red, green, blue and alpha, five columns each. This one doubles
	 * green and blue.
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
	public byte loadProgress;
	public byte prevState;
	public byte pendingMap;
	public byte returnState;
	public Game2 game;
	public int choice;
	public int menuValue;
	public int mpValue;
	public int extraOptionBValue;
	public int sfxValue;
	public int extraOptionAValue;
	public int cursorRow;
	public int offsetLeft;
	public int offsetTop;
	public int offsetRight;
	public int offsetBottom;
	public int offsetStep;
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
	public byte keyMap[] = null;
	private int activeKey = 0;
	private byte repeatTimer = 0;
	private byte keyCooldown = 0;
	public int repeatCount = 0;
	public int frameTick = 0;
	protected byte lineStep;
	public Vector tileVectors;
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
	protected boolean soundEnabled;
	protected boolean showBanner;
	protected byte sfxFlag;
	protected boolean saveDialogFlag;
	protected int musicLevel;
	protected byte effectsLevel;
	protected byte extraOptionA;
	protected byte extraOptionB;
	private byte coverMode;
	private String menuLines[];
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
	protected byte tipIndex;
	boolean firstFrame;
	boolean busy;
	int frameCount;
	boolean actionReady;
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
	public int gemCount;
	/** cards[0] is 1 once the discount card is bought (half price in the shops). */
	public int[] cards = new int[1];
	public int listTop;
	/*-----------------------sound----------------------*/
	public byte musicTrack[];
	int splashStep;
	public Image splashImage;
	Image lastSplashImage;
	public boolean stopRequested;
	public int colorA;
	public int colorB;
	boolean snapshotPending;
	private short pointerActive;
	public int touchState;
	public int pointerStepX;
	public int pointerStepY;
	public int touchLastCode;
	public short touchStartY;
	public boolean touchLocked;
	public boolean touchReady;
	public int hitZones[][];
	private Runtime runtime;
	int bitShift;
	private int dataTables[][];
	protected Image frames[];
	private byte spriteRefs[];
	protected String strings[];
	protected int intsA[];
	protected int configValues[];
	protected short shortsA[];
	protected int frameRects[];
	protected int pixelRows[][];
	protected int groupInfo[];
	protected short groupFrames[][][];
	public short spriteTable[][];
	public short spriteIndex[];
	public Image coverImage;
	public Image rateImage;
	public Image moreGamesImage;

	public GameLoop() {
		// Row height for scrolling: the font line height plus 2 px.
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
		showBanner = true;
		sfxFlag = 1;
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
		// sounds[0] is the music track; the higher slots hold effects loaded by showMenuItem.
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
		// Frames between scripted tutorial steps.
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
		gemCount = 10000;
		listTop = 180;
		// One track per map index, read as musicTrack[mapIndex]; -1 stops the music. Map indices
		// must stay below 113.
		byte cds[] = new byte[113];
		cds[0] = -1;
		cds[1] = 2;
		cds[2] = 2;
		cds[3] = 2;
		cds[4] = 1;
		cds[5] = 2;
		cds[6] = 6;
		cds[7] = 6;
		cds[8] = 4;
		cds[9] = 4;
		cds[10] = 4;
		cds[11] = 4;
		cds[12] = 4;
		cds[13] = 5;
		cds[14] = 1;
		cds[15] = 5;
		cds[16] = 5;
		cds[17] = 5;
		cds[18] = 5;
		cds[19] = 5;
		cds[20] = 5;
		cds[21] = 5;
		cds[22] = 1;
		cds[23] = 2;
		cds[24] = 2;
		cds[25] = 2;
		cds[26] = 1;
		cds[27] = 4;
		cds[28] = 1;
		cds[29] = 4;
		cds[30] = 4;
		cds[31] = 1;
		cds[32] = 6;
		cds[33] = 6;
		cds[34] = 5;
		cds[35] = 5;
		cds[36] = 1;
		cds[37] = 6;
		cds[38] = 2;
		cds[39] = 2;
		cds[40] = 1;
		cds[41] = 2;
		cds[42] = 2;
		cds[43] = 2;
		cds[44] = 2;
		cds[46] = 4;
		cds[47] = 4;
		cds[48] = 1;
		cds[49] = 4;
		cds[50] = 4;
		cds[51] = 4;
		cds[52] = 1;
		cds[53] = 2;
		cds[54] = 2;
		cds[55] = 2;
		cds[56] = 2;
		cds[57] = 2;
		cds[58] = 5;
		cds[59] = 1;
		cds[60] = 5;
		cds[61] = 5;
		cds[62] = 5;
		cds[63] = 5;
		cds[64] = 5;
		cds[65] = 5;
		cds[67] = 3;
		cds[69] = 2;
		cds[70] = -1;
		cds[71] = 4;
		cds[72] = 4;
		cds[73] = 4;
		cds[74] = 1;
		cds[75] = 4;
		cds[76] = 4;
		cds[77] = 4;
		cds[78] = 1;
		cds[79] = 5;
		cds[80] = 5;
		cds[81] = 5;
		cds[83] = 5;
		cds[84] = 5;
		cds[85] = 5;
		cds[86] = 1;
		cds[87] = 2;
		cds[88] = 2;
		cds[89] = 2;
		cds[90] = 1;
		cds[91] = 2;
		cds[92] = 2;
		cds[93] = 2;
		cds[95] = 5;
		cds[96] = 5;
		cds[97] = 5;
		cds[98] = 1;
		cds[99] = 5;
		cds[100] = 5;
		cds[101] = 5;
		cds[102] = 1;
		cds[103] = 4;
		cds[104] = 4;
		cds[105] = 4;
		cds[106] = 1;
		cds[107] = 4;
		cds[108] = 4;
		cds[109] = 4;
		cds[110] = 3;
		cds[111] = -1;
		cds[112] = 3;
		musicTrack = cds;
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
		// Up to 19 touch zones, each [left, top, right, bottom, key].
		hitZones = new int[19][5];
		runtime = Runtime.getRuntime();
		bitShift = 24;
		// res.png is read as a binary header, not as an image. The first int holds the number of
		// data tables in its top byte and, in bit 23, whether a block with the screen size and key
		// map follows the groups. Any read failure ends construction silently and leaves the
		// remaining fields null.
		try {
			InputStream is = GameActivity.getInstance().getAssets().open(
					RES_IMAGE);
			DataInputStream dis = new DataInputStream(is);
			int ints = dis.readInt();
			boolean flag;
			if ((ints >> 23 & 1) == 0)
				flag = false;
			else
				flag = true;
			dataTables = new int[ints >> 24][];
			for (int i = 0; i < dataTables.length; i++)
				dataTables[i] = (int[]) readArray(dis, 0, 1);

			frames = new Image[dataTables[3].length];
			spriteRefs = new byte[frames.length];
			for (int t = 0; t < spriteRefs.length; t++)
				spriteRefs[t] = 0;

			// This string is discarded but must be consumed to reach the arrays after it.
			dis.readUTF();
			strings = (String[]) readArray(dis, 0, 0);
			intsA = (int[]) readArray(dis, 0, 1);
			configValues = (int[]) readArray(dis, 0, 1);
			shortsA = (short[]) readArray(dis, 0, 2);
			for (int i = 0; i < bitmapVectors.length; i++)
				bitmapVectors[i] = new Vector<>();

			// There are two ints per frame rectangle, so the stored count is doubled. The array
			// itself is then read without a length prefix.
			frameRects = new int[dis.readShort() << 1];
			frameRects = (int[]) readArray(dis, frameRects.length, 1);
			int tableLength = dataTables[6].length;
			pixelRows = new int[tableLength][];
			loadedFlags = new byte[tableLength];
			// A stored group count of 0 or less gets 256 added: 0 means 256 groups, -1 means 255.
			int groupCount = dis.readShort();
			if (groupCount <= 0)
				groupCount += 256;
			groupInfo = new int[groupCount];
			groupFrames = new short[groupCount][][];
			for (int i = 0; i < groupCount; i++) {
				groupInfo[i] = dis.readInt();
				byte subCount = dis.readByte();
				groupFrames[i] = new short[subCount][];
				for (int j = 0; j < subCount; j++)
					groupFrames[i][j] = (short[]) readArray(dis, 0, 2);

			}

			// keyMap holds b3 pairs of bytes: a raw key code, then the code setKey substitutes for
			// it.
			if (flag) {
				saveSlot = dis.readByte();
				screenWidth = dis.readShort();
				screenHeight = dis.readShort();
				byte b3 = dis.readByte();
				if (b3 > 0)
					keyMap = (byte[]) readArray(dis, b3 << 1, 3);
			}
			// spriteTable rows may differ in length. spriteIndex starts at 0 in every row, which
			// means no substitution.
			short q1 = dis.readShort();
			if (q1 > 0) {
				spriteTable = new short[q1][];
				spriteIndex = new short[q1];
				for (int t = 0; t < q1; t++) {
					short t1 = dis.readShort();
					spriteTable[t] = new short[t1];
					for (int t3 = 0; t3 < t1; t3++)
						spriteTable[t][t3] = dis.readShort();

				}

			}
			dis.close();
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
	 * Moves index through a list of length entries for key a. Bit 0 of b enables -3 and 52 (back)
	 * and -4 and 54 (forward). Bit 1 enables -1 and 50 (back) and -2 and 56 (forward). Bit 2 wraps
	 * at the ends. 50, 52, 54 and 56 are the character codes of '2', '4', '6' and '8'. Example: b
	 * 5, length 3, index 2 and key -4 give 0; without bit 2 the index stays 2. With length 0 and
	 * wrapping, a step back gives -1.
	 */
	static int updateIndex(int index, int length, int a, int b) {
		if ((a == -2 || a == 56) && (b & 2) != 0 || (a == -4 || a == 54)
				&& (b & 1) != 0) {
			if (index + 1 < length)
				index++;
			else if ((b & 4) != 0)
				index = 0;
		}
		if ((a == -1 || a == 50) && (b & 2) != 0 || (a == -3 || a == 52)
				&& (b & 1) != 0)
			if (index > 0)
				index--;
			else if ((b & 4) != 0)
				index = length - 1;
		return index;
	}

	/**
	 * Takes the same keys as updateIndex but steps by c. Going back from an index below c wraps to
	 * the last entry, not to the last multiple of c. Example: length 10, c 3, index 1, key -1 and
	 * b 6 give 9.
	 */
	static int updateIndexExtended(int index, int length, int a, int b, int c) {
		if ((a == -2 || a == 56) && (b & 2) != 0 || (a == -4 || a == 54)
				&& (b & 1) != 0) {
			if (index + c < length)
				index += c;
			else if ((b & 4) != 0)
				index = 0;
		}
		if ((a == -1 || a == 50) && (b & 2) != 0 || (a == -3 || a == 52)
				&& (b & 1) != 0)
			if (index > (c - 1))
				index -= c;
			else if ((b & 4) != 0)
				index = length - 1;
		return index;
	}

	/**
	 * Returns the row-major index of the cell containing (px, py) in a rows by cols grid at (x,
	 * y), or -1. Edges count as inside, so a point on a shared border belongs to the earlier cell.
	 * Example: rows 4, cols 1 and cellH 100 from y 40: py 140 gives 0, py 141 gives 1.
	 */
	static int findHitIndex(int px, int py, int rows, int cols, int x, int y,
			int cellW, int cellH) {
		int t1[] = new int[4];
		for (int y1 = 0; y1 < rows; y1++) {
			for (int x1 = 0; x1 < cols; x1++) {
				t1[0] = x + 0 + (x1 * cellW);
				t1[1] = y + 0 + (y1 * cellH);
				t1[2] = t1[0] + cellW;
				t1[3] = t1[1] + cellH;
				if (pointInRect(t1, px, py)) {
					int index = x1 + (y1 * cols);
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * Sums per-character widths, skipping '&', '|' and the character right after '&', so markup
	 * adds no width. Returns 0 for null.
	 */
	static int measureText(String s) {
		int j = 0;
		if (s != null) {
			int width = 0;
			for (j = 0; j < s.length(); j++) {
				if (s.charAt(j) == '&' || s.charAt(j) == '|'
						|| j > 0 && s.charAt(j - 1) == '&')
					continue;
				width += font.stringWidth("" + s.charAt(j));
			}

			return width;
		}
		return j;
	}

	/**
	 * Reads field j of record i from a vector filled by loadDataSet. Element 1 holds one packed
	 * descriptor per field. A low byte of 0 marks a text field: bits 8-15 index the record's
	 * strings and the text goes to as[0]. Otherwise bits 8-15 pick one of the record's ints, bits
	 * 16-23 are a right shift and bits 24-31 a bit width. Example: descriptor 0x08040301 yields
	 * (ints[3] >> 4) & 0xFF. Returns 0 for text fields and when the record or field does not
	 * exist.
	 */
	static int readVectorValue(Vector vector, int i, int j,
			String as[]) {
		// Records start at element 2 and take two elements each: strings, then ints.
		int index = i * 2 + 2;
		if (index + 1 >= vector.size())
			return 0;
		int value[] = (int[]) vector.elementAt(1);
		if (j >= value.length)
			return 0;
		int compressed = value[j];
		int tmp = compressed >> 8 & 0xff;
		int shift = compressed >> 16 & 0xff;
		int offset = compressed >> 24 & 0xff;
		boolean flag = (compressed & 0xff) == 0;
		if (flag) {
			if (as != null) {
				String result[] = (String[]) vector
						.elementAt(index);
				as[0] = result[tmp];
			}
			return 0;
		}
		int src[] = (int[]) vector.elementAt(index + 1);
		tmp = src[tmp] >> shift;
		// A width of 32 or more keeps every bit left after the shift.
		if (offset < 32)
			tmp &= (1 << offset) - 1;
		return tmp;
	}

	/**
	 * Returns the image id drawn by piece j of frame ai[i], or -1 when that entry's top byte is
	 * all ones. With bitShift 24, base is 256, so the test compares the top byte with 255.
	 */
	private int getTileValue(short ai[], int i, int j) {
		int byteOffset = (32 - bitShift);
		int base = 1 << byteOffset;
		int tileRef[] = { ai[i] };
		byte b = (byte) (((pixelRows[tileRef[0]][j] >> bitShift) & base - 1) == base - 1 ? 1
				: 0);
		boolean flag = b != 0;
		if (flag)
			return -1;
		return frameRects[(pixelRows[tileRef[0]][j] >> 20 & 0xfff) << 1] >> 22 & 0x3ff;
	}

	/**
	 * Reads an array of type k: 0 String (UTF), 1 int, 2 short, 3 byte. When j is above 0, that
	 * length is used and no prefix is read; loadMap relies on this for fixed-size blocks.
	 * Otherwise a short length prefix is read. Returns null when the length is 0 or negative.
	 */
	protected static Object readArray(DataInputStream dis, int j, int k)
			throws IOException {
		Object obj = null;
		if (j <= 0)
			j = dis.readShort();
		if (j > 0)
			switch (k) {
			case 0:
				String as[] = new String[j];
				for (k = 0; k < j; k++)
					as[k] = dis.readUTF();

				obj = as;
				break;

			case 1:
				int ai[] = new int[j];
				for (k = 0; k < j; k++)
					ai[k] = dis.readInt();

				obj = ai;
				break;

			case 2:
				short as1[] = new short[j];
				for (k = 0; k < j; k++)
					as1[k] = dis.readShort();

				obj = as1;
				break;

			case 3:
				byte abyte0[] = new byte[j];
				dis.read(abyte0);
				obj = abyte0;
				break;
			}
		return obj;
	}

	/**
	 * Returns line i (counting from 0) of s, or "" when s has fewer lines. A negative i returns
	 * the first line. Example: lines a, b and c with i 1 give "b".
	 */
	static String cutLine(String s, int i) {
		String s1;
		while (s.length() > 0) {
			int j = s.indexOf('\n');
			if (j < 0) {
				s1 = s;
				s = "";
			} else {
				s1 = s.substring(0, j);
				s = s.substring(j + 1);
			}
			if (i <= 0)
				return s1;
			i--;
		}
		return "";
	}

	/**
	 * Replaces %0 to %9 with as[0] to as[9]. An entry that is missing or null inserts nothing.
	 * "%%" and a trailing '%' give one '%'; any other '%' is kept with the character after it.
	 */
	static String formatTemplate(String s, String as[]) {
		String s1 = "";
		for (int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			if (c != '%')
				s1 = new StringBuilder(String.valueOf(s1)).append(c)
						.toString();
			else {
				j++;
				int k = j < s.length() ? s.charAt(j) : '%';
				if (k >= 48 && k <= 57) {
					k -= 48;
					if (k < as.length && as[k] != null)
						s1 = new StringBuilder(String.valueOf(s1))
								.append(as[k]).toString();
				} else {
					s1 = new StringBuilder(String.valueOf(s1)).append(
							k == '%' ? "%" : "%" + (char) k).toString();
				}
			}
		}

		return s1;
	}

	/**
	 * Handles input for the text pages of states 1 and 5; mode is the number of scroll positions.
	 * The 75 px bottom corners give -6 and -7, and two small zones at the bottom centre give -1
	 * and -2.
	 */
	private void handleMenuInput(int mode, int key, int touchCode) {
		menuCount = (short) mode;

		setZone(0, 0, screenHeight - 75, 75, 75, -6);
		setZone(1, screenWidth - 75, screenHeight - 75, 75, 75, -7);
		setZone(2, screenWidth / 2 - 60, screenHeight - 30, 50, 30, -1);
		setZone(3, screenWidth / 2 + 15, screenHeight - 30, 50, 30, -2);

		if (touchCode != 0) {
			key = hitTestZone(touchCode >> 16, 0xffff & touchCode);
		}

		// vertical drag scrolls by one line
		if (touchStartY > touchDownY + lineStep) {
			// The anchor moves with each step, so a long drag scrolls one line per lineStep moved.
			// Dragging down gives -1.
			touchDownY = touchStartY;
			key = -1;
		} else if (touchStartY < touchDownY - lineStep) {
			touchDownY = touchStartY;
			key = -2;
		}

		if (key != 0) {
			// Only vertical keys move the selection, without wrapping, so it stays within
			// 0..mode-1.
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
	 * Adds delta to each channel of an RGB colour and clamps the result to 0..255. c[0] is blue,
	 * the low byte, hence the reversed order in setRgb. Example: 0x102030 with delta -0x18 gives
	 * red 0, green 0x08 and blue 0x18.
	 */
	static void setTint(Graphics g, int color, int delta) {
		int c[] = new int[3];
		for (int i = 0; i < 3; i++) {
			c[i] = color >> i * 8 & 0xff;
			c[i] += delta;
			c[i] = Math.min(255, Math.max(0, c[i]));
		}

		g.setRgb(c[2], c[1], c[0]);
	}

	/**
	 * Mirrors readArray: a short length, then the elements. A null array is written as length 0,
	 * so it reads back as null, and so does an empty array.
	 */
	protected static void writeArray(DataOutputStream dataOutputStream, Object arrObj, int type) throws IOException {
		int i;
		if (arrObj == null) {
			dataOutputStream.writeShort(0);
		} else {
			switch (type) {
			case 0:
				String arr[] = (String[]) arrObj;
				dataOutputStream.writeShort(arr.length);
				for (i = 0; i < arr.length; i++)
					dataOutputStream.writeUTF(arr[i]);

				break;

			case 1:
				int arr2[] = (int[]) arrObj;
				dataOutputStream.writeShort(arr2.length);
				for (i = 0; i < arr2.length; i++)
					dataOutputStream.writeInt(arr2[i]);

				break;

			case 2:
				short arr3[] = (short[]) arrObj;
				dataOutputStream.writeShort(arr3.length);
				for (i = 0; i < arr3.length; i++)
					dataOutputStream.writeShort(arr3[i]);

				break;

			case 3:
				byte arr4[] = (byte[]) arrObj;
				dataOutputStream.writeShort(arr4.length);
				dataOutputStream.write(arr4);
				break;
			}
		}
	}

	static void drawOutlinedText(String str, int i, int j, Graphics g) {
		g.setColor(0); // outline

		g.drawString(str, i + 1, j, 17);

		g.drawString(str, i - 1, j, 17);

		g.drawString(str, i, j + 1, 17);

		g.drawString(str, i, j - 1, 17);

		g.setColor(0xffffff); // fill

		g.drawString(str, i, j, 17);
	}

	/**
	 * tColorb is drawn one pixel higher, beneath tColora.
	 */
	static void drawTwoToneText(String text, int x, int y,
			Graphics g, int tColora, int tColorb, int anchor) {
		g.setColor(tColorb);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(tColora);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Drops the set's counts and empties it, with the mode as in adjustTileRefs. Mode 0 only
	 * lowers the counts; mode 2 also frees images that reach zero.
	 */
	private void releaseVector(Vector v, int releaseMode) {
		if (v.size() > 0)
			adjustTileRefs((short[]) v.elementAt(0),
					(short[]) v.elementAt(2), releaseMode, false);
		v.removeAllElements();
	}

	/**
	 * Keeps reference counts per id. Bit 0 of i chooses increment (1) or decrement (0) for the
	 * image ids in ai and the pixel-row ids in ai1. Bit 1 then loads missing pixel rows and loads
	 * or frees images to match the counts. With flag set, the map's frameIds are filtered by
	 * applyCollisionFlags and counted as well. Counts are bytes.
	 */
	private void adjustTileRefs(short ai[], short ai1[],
			int i, boolean flag) {
		if (!flag && ai != null)
			for (int k = 0; k < ai.length; k++) {
				short tileId = ai[k];
				if (tileId >= 0 && tileId < frames.length)
					if ((i & 1) != 0)
						spriteRefs[tileId]++;
					else
						spriteRefs[tileId]--;
			}

		if (ai1 != null)
			for (int l = 0; l < ai1.length; l++) {
				short tileId2 = ai1[l];
				if (tileId2 >= 0 && tileId2 < pixelRows.length)
					if ((i & 1) != 0)
						loadedFlags[tileId2]++;
					else
						loadedFlags[tileId2]--;
			}

		// Without bit 1 only the counts change. Images whose count dropped to zero stay in memory
		// until a later pass with bit 1.
		if ((i & 2) == 0)
			return;
		int j1 = 0;
		for (int k1 = 0; k1 < loadedFlags.length; k1++)
			if (pixelRows[k1] == null)
				j1++;

		if (j1 > 0)
			try {
				InputStream is = GameActivity.getInstance().getAssets()
						.open(RES_FRAME);
				DataInputStream dis = new DataInputStream(is);
				dis.skipBytes(dataTables[6][0]);
				for (int l1 = 0; l1 < loadedFlags.length; l1++)
					if (pixelRows[l1] == null) {
						pixelRows[l1] = (int[]) readArray(dis, 0, 1);
					}

				dis.close();
			} catch (Exception e) {
			}
		int i2 = 0;
		if (flag) {
			applyCollisionFlags();
			for (int i1 = 0; i1 < game.frameIds.length; i1++) {
				short tileId1 = game.frameIds[i1];
				if (tileId1 >= 0 && tileId1 < frames.length)
					if ((i & 1) != 0)
						spriteRefs[tileId1]++;
					else
						spriteRefs[tileId1]--;
			}

			for (int j2 = 0; j2 < spriteRefs.length; j2++)
				if (spriteRefs[j2] <= 0)
					frames[j2] = null;
				else if (frames[j2] == null)
					i2++;

		} else {
			for (int j2 = 0; j2 < spriteRefs.length; j2++)
				if (spriteRefs[j2] <= 0)
					frames[j2] = null;
				else if (frames[j2] == null)
					i2++;

		}
		if (i2 <= 0) {
			loadProgress = -1; // nothing to load: the bar ends here too
			return;
		}
		// In states 99 and up a load shows the progress bar, starting it at 10 if none is running.
		if (mState >= 99 && loadProgress <= 0 && autoPlay)
			loadProgress = 10;
		// The rest of the bar is shared out over the images to load. Example: starting at 10 with
		// 4 images, the bar shows 32, 55, 77 and then 100.
		int j2 = 100 - loadProgress;
		int k2 = 0;
		try {
			for (int k3 = 0; k3 < spriteRefs.length; k3++)
				if (spriteRefs[k3] > 0 && frames[k3] == null) {
					frames[k3] = Image.load((new StringBuilder("/")
							.append(k3).append(".png")).toString());
					k2++;
					if (mState >= 99 && autoPlay) {
						loadProgress = (byte) ((100 - j2) + (j2 * k2) / i2);
						flushImages();
						// The UI thread is told when the first image of the pass starts loading
						// and when the bar reaches 100.
						if (k2 == 1)
							GameActivity.getInstance().runOnUiThread(
									new LoadingStartedTask(this));
						if (loadProgress == 100)
							GameActivity.getInstance().runOnUiThread(
									new LoadingFinishedTask(this));
					}
					if (loadProgress % 2 == 0)
						System.gc();
				}

			if (loadProgress >= 0 && autoPlay && !busy)
				loadProgress = -1;
			loadProgress = -1;
		} catch (Exception e2) {
			return;
		}
	}

	/**
	 * Fills vector with data set i from resDataSets.bin, at offset dataTables[1][i]. Element 0
	 * holds the field names and element 1 the field descriptors, both of length k. Then come l
	 * records, each a String[k2] followed by an int[l2]. Always returns true; a read error leaves
	 * whatever records were read so far.
	 */
	private boolean loadDataSet(int i, Vector vector) {
		vector.removeAllElements();
		InputStream is = null;
		try {
			is = GameActivity.getInstance().getAssets()
					.open(RES_DATA_SETS);
		} catch (IOException e) {
			e.printStackTrace();
		}
		DataInputStream dis = new DataInputStream(is);
		try {
			dis.skip(dataTables[1][i]);
			short k = dis.readShort();
			short l = dis.readShort();
			String as[] = (String[]) readArray(dis, k, 0);
			int ai[] = (int[]) readArray(dis, k, 1);
			vector.addElement(as);
			vector.addElement(ai);
			short k2 = dis.readShort();
			short l2 = dis.readShort();
			for (int i3 = 0; i3 < l; i3++) {
				String as2[] = new String[k2];
				for (int k4 = 0; k4 < k2; k4++)
					as2[k4] = dis.readUTF();

				vector.addElement(as2);
				int ai2[] = new int[l2];
				for (int l4 = 0; l4 < l2; l4++)
					ai2[l4] = dis.readInt();

				vector.addElement(ai2);
			}

		} catch (Exception exception2) {
		}
		try {
			dis.close();
		} catch (Exception exception) {
		}
		return true;
	}

	/**
	 * Loads sprite set i from resUI.bin, at offset dataTables[4][i], into vector. Element 0 holds
	 * the image ids, element 1 the frame list that drawVectorFrame indexes, and element 2 the
	 * pixel-row ids. Earlier contents are released first so their counts are not held twice. With
	 * flag false the counts are only raised, and the images load on the next call that passes mode
	 * bit 1. With flag true they load at once.
	 */
	private boolean loadResourceSet(int i, Vector vector, boolean flag) {
		short as2[] = null;
		releaseVector(vector, 0);
		InputStream is;
		try {
			is = GameActivity.getInstance().getAssets()
					.open(RES_UI);
		} catch (IOException e) {
			e.printStackTrace();
			is = null;
		}
		DataInputStream dis = new DataInputStream(is);
		short as[] = null;
		try {
			dis.skip(dataTables[4][i]);
			as = (short[]) readArray(dis, 0, 2);
			as2 = (short[]) readArray(dis, 0, 2);
			short as1[] = (short[]) readArray(dis, 0, 2);
			// The file order is image ids, row ids, frames. The vector order is different, and
			// releaseVector depends on it.
			vector.addElement(as);
			vector.addElement(as1);
			vector.addElement(as2);
		} catch (Exception exception1) {
		}
		try {
			// Each set moves the bar up by 5 as long as it stays below 100.
			if (mState >= 99 && autoPlay && loadProgress + 5 < 100) {
				loadProgress += 5;
			}
			dis.close();
			adjustTileRefs(as, as2, flag ? 3 : 1, false);
		} catch (Exception exception) {
		}
		return true;
	}

	/**
	 * The rectangle is [left, top, right, bottom], inclusive on all four edges.
	 */
	static boolean pointInRect(int ai[], int i, int j) {
		return i >= ai[0] && i <= ai[2] && j >= ai[1] && j <= ai[3];
	}

	/**
	 * Rectangles are [left, top, right, bottom]. s1 is overwritten with the overlap. Returns false
	 * for an empty overlap, in which case s1 may be only partly updated.
	 */
	static boolean intersectRect(short s[], short s1[]) {
		boolean flag1 = false;
		s1[0] = (short) Math.max(s[0], s1[0]);
		s1[2] = (short) Math.min(s[2], s1[2]);
		if (s1[2] > s1[0]) {
			s1[1] = (short) Math.max(s[1], s1[1]);
			s1[3] = (short) Math.min(s[3], s1[3]);
			if (s1[3] > s1[1]) {
				flag1 = true;
			}
		}
		return flag1;
	}

	/**
	 * Splits at c but stops at a separator in first position. Example: A, c, c, B gives "A" and a
	 * second piece that still starts with c. A string that starts with c stays whole.
	 */
	static String[] splitLines(String s, char c) {
		Vector vector = new Vector<>();
		do {
			int i = s.indexOf(c);
			if (i <= 0)
				break;
			vector.addElement(s.substring(0, i));
			s = s.substring(i + 1);
		} while (true);
		vector.addElement(s);
		String as[] = new String[vector.size()];
		for (int j = 0; j < vector.size(); j++)
			as[j] = (String) vector.elementAt(j);
		vector.removeAllElements();
		return as;
	}

	/**
	 * Breaks s into lines narrower than i pixels. A newline or '$' ends a line even when it is
	 * empty. With flag set, the widths of '&', '|' and the character after '&' are subtracted, as
	 * in measureText. A character that would make the line i px or wider starts the next line.
	 */
	static String[] wrapText(String s, int i,
			boolean flag) {
		Vector vector = new Vector<>();
		int j = s.length();
		int k = 0;
		int l = 0;
		String word = "";
		while (j > k) {
			char ch = s.charAt(k);
			if (ch != '\n' && ch != '$') {
				if (flag
						&& (ch == '&' || ch == '|' || k > 0
								&& s.charAt(k - 1) == '&'))
					l += font.stringWidth(String.valueOf(ch));
				String s2 = (new StringBuilder(String.valueOf(word)))
						.append(ch).toString();
				if (font.stringWidth(s2) - l + 0 >= i) {
					vector.addElement(word);
					s2 = "" + ch;
					l = 0;
				}
				word = s2;
			} else {
				vector.addElement(word);
				word = "";
			}
			k++;
		}
		if (word.length() > 0)
			vector.addElement(word);
		String lines[] = new String[vector.size()];
		for (k = 0; k < vector.size(); k++)
			lines[k] = (String) vector.elementAt(k);
		vector.removeAllElements();
		return lines;
	}

	public static void flushImages() {
		GameThread.instance().pump();
	}

	/**
	 * Gives the box of frame rectangle frameIndex centred on (x, y). Example: width 40 at x 100
	 * spans 80 to 120.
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
	 * Draws nothing in state 101. Elsewhere it draws pieces 0 to k2 + 4 of frame 0 of menuSprites,
	 * where the first k2 pieces are the buttons hit-tested in state 100.
	 */
	private void drawTips(Graphics g) {
		if (menuLines != null) {
			String as[] = menuLines;
			int rows = tipOffsetX;
			int tipLineY = tipY;
			byte tipCount = this.tipCount;
			int anim = frameTick;

			int ai[] = new int[as.length];

			if (as != null) {
				ai[0] = font.stringWidth(as[0]);
				for (int j2 = 1; j2 < as.length; j2++)
					ai[j2] = font.stringWidth(as[j2]);

			}

			if (rows < 0)
				rows = screenWidth;
			if (tipLineY < 0)
				tipLineY = screenHeight;

			if (mState != 101) {
				int k2 = Config.largeScreen ? 5 : 4;

				for (int l2 = 0; l2 < k2 + 5; l2++) {
					drawVectorFrame(g, menuSprites, screenWidth / 2,
							screenHeight / 2, 0, l2, null);
				}
				return;
			}
		}
	}

	/**
	 * Draws digits and a few symbols as glyphs of frame 2, 16 px apart. Characters from '0' to 'A'
	 * use their code minus 48 unless remapped: '%' and '@' to 10, '-', '/' and ':' to 11, '*' and
	 * '+' to 12. '$' maps to 18, past the last glyph 17, so like any other character it leaves a
	 * blank cell.
	 */
	private void drawDigits(Graphics g, int i, int j, String s) {
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			int l = ch - 48;
			switch (ch) {
			case '$':
				l = 18;
				break;

			case '%':
				l = 10;
				break;

			case '*':
				l = 12;
				break;

			case '+':
				l = 12;
				break;

			case '-':
				l = 11;
				break;

			case '/':
				l = 11;
				break;

			case ':':
				l = 11;
				break;

			case '@':
				l = 10;
				break;
			}

			if (l >= 0 && l <= 17) {
				drawVectorFrame(g, menuSprites, i, j, 2, l, null);
				i += 16;
			} else {
				i += 16;
			}
		}

	}

	public static void showMessage(String s) {
		GameActivity.getInstance().runOnUiThread(new MessageTask(s));
	}

	private static void drawShadowText(String s, int i, int j, Graphics g) {
		g.setColor(0);
		g.drawString(s, i + 1, j + 1, 20);
		g.setColor(0xffffff);
		g.drawString(s, i, j, 20);
	}

	static void sleepBriefly() {
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}
	}

	private static void clearBackground(Graphics graphics) {
		graphics.setColor(2296324);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static boolean isDebug() {
		return false;
	}

	/**
	 * If i is the held key, marks it to be dropped after tick next reports it.
	 */
	public final void handleKeyCode(int i) {
		if (activeKey != 0 && activeKey == i) {
			repeatCount = -1;

			if (keyCooldown <= 0)
				keyCooldown = 8;
		}
	}

	/**
	 * Only key 100 resumes: the state returns to prevState, the music restarts with the stored id
	 * and volume, the map panel's vectors are released and the game is redrawn. Any other key only
	 * clears input.
	 */
	private void onStateChanged(int newState) {
		if (!firstFrame)
			quitRequested = true;

		if (newState == 100) {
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
	 * Runs the action that a state's input signalled through actionReady, then places the touch
	 * pad once the item set is loaded.
	 */
	private void updateState() {
		switch (mState) {
		case 1:
			if (actionReady) {
				mState = returnState;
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
				// A result of 1 confirms: the title assets are dropped and the game state is
				// entered, travelling to pendingMap when it is set.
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
				if (initStarted) {
					// On a first run with no saved items, a new character is created with 50% HP
					// and MP auto-recover, level 1 and stage 1, and saved at once.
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
				if (selection != 0 && GameActivity.soundOn) {
					soundEnabled = true;
					sfxFlag = (byte) selection;
					musicLevel = selection;
					if (GameActivity.soundOn) {
						sfxFlag = 2;
						musicLevel = 2;
					}
					playSound(0, -1);
				} else {
					soundEnabled = false;
					sfxFlag = 0;
					musicLevel = 0;
				}
				if (!GameActivity.soundOn) {
					showBanner = false;
					effectsLevel = 0;
				}
				introLength1 = ((short[]) introSprites1.elementAt(1)).length;
				introLength2 = ((short[]) introSprites2.elementAt(1)).length + introLength2;
				introLength3 = ((short[]) introSprites3.elementAt(1)).length + introLength3;
				introLength4 = ((short[]) introSprites4.elementAt(1)).length + introLength4;
				// An intro with at most one frame goes straight to the title.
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
				// menuValue from the save menu: 3 is a loaded slot, 1 a new game with the chosen
				// class, 2 going back.
				if (menuValue == 3) {
					actionReady = false;
					mState = returnState;
					Log.e("nStatus", "" + (int) mState);
					if (returnState == 100)
						selection = 0;
					byte byte0 = dialog.getResult();
					if (byte0 != 2 && byte0 == 1) {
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

		// The pad is placed only once, because padCenter stays set afterwards. Pieces 7 and 6 of
		// frame 0 of itemVectors give the pad and the action button, and wrapCoords shifts them by
		// half a screen as in getPoint.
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
			// Below a height hint of 600 px, the pad and its touch areas shrink.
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
	private void applyCollisionFlags() {
		try {
			if (game.frameIds != null) {
				short ai[] = game.frameIds;
				short ai2[] = game.frameIds.clone();
				for (int j = 0; j < game.layers[1].length; j++) {
					short tileId = game.layers[1][j];
					if ((groupInfo[tileId] >> 4 & 0x3f) == 1) {
						if (j < 3)
							for (int k = 0; k < groupFrames[tileId].length; k++) {
								for (int k1 = 0; k1 < groupFrames[tileId][k].length; k1++) {
									for (int l1 = 0; l1 < pixelRows[groupFrames[tileId][k][k1]].length; l1++) {
										int val = getTileValue(groupFrames[tileId][k], k1, l1);
										for (int i2 = 0; i2 < game.frameIds.length; i2++)
											if (val == game.frameIds[i2])
												ai2[i2] = -1;

									}

								}

							}
					} else if ((groupInfo[tileId] >> 4 & 0x3f) != 1) {
						for (int i1 = 0; i1 < groupFrames[tileId].length; i1++) {
							for (int l = 0; l < groupFrames[tileId][i1].length; l++) {
								for (int i2 = 0; i2 < pixelRows[groupFrames[tileId][i1][l]].length; i2++) {
									int tileVal = getTileValue(groupFrames[tileId][i1], l, i2);
									for (int k2 = 0; k2 < game.frameIds.length; k2++)
										if (tileVal == game.frameIds[k2]) {
											ai2[k2] = game.frameIds[k2];
										}
								}
							}
						}

					}
				}

				short tileId = game.layers[1][game.classIndex];
				for (int j1 = 0; j1 < groupFrames[tileId].length; j1++) {
					for (int i2 = 0; i2 < groupFrames[tileId][j1].length; i2++) {
						for (int j2 = 0; j2 < pixelRows[groupFrames[tileId][j1][i2]].length; j2++) {
							int tileRef = getTileValue(groupFrames[tileId][j1], i2, j2);
							for (int k2 = 0; k2 < game.frameIds.length; k2++)
								if (tileRef == game.frameIds[k2])
									ai2[k2] = game.frameIds[k2];
						}
					}
				}

				game.frameIds = ai2;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns the whole string when i is negative, otherwise its line i, and null for an index
	 * outside strings.
	 */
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
	 * Column choices per class. They must match the columns drawSpriteFrame looks up for the same
	 * class.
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
	 * Starts a press. touchDown* is the drag anchor and touchStart* the current position; neither
	 * changes while touchLocked is set.
	 */
	public final void onTouchDown(float x, float y) {
		pointerX = (short) x;
		pointerY = (short) y;
		if (!touchLocked) {
			touchDownX = touchStartX = (short) x;
			touchDownY = touchStartY = (short) y;
		}
		pointerActive = 1;
		// In the pause state, a touch anywhere on screen resumes.
		if (mState == 102) {
			int t[] = new int[4];
			t[2] = screenWidth;
			t[3] = screenHeight;
			if (pointInRect(t, pointerX, pointerY))
				activeKey = 100;
			onStateChanged(activeKey);
		}
	}

	/**
	 * Records key i as held, after translating it through the keyMap pairs; the first match wins.
	 * In the pause state any key resumes.
	 */
	public final void setKey(int i) {
		if (keyMap != null) {
			for (int j = 0; j < keyMap.length; j += 2)
				if (i == keyMap[j]) {
					i = keyMap[j + 1];
					break;
				}

		}
		if (activeKey != i) {
			if (activeKey == 0 && keyCooldown <= 0)
				repeatTimer = -1;
			else
				repeatTimer = 0;
			activeKey = i;
			repeatCount = 0;
		}
		if (mState == 102) {
			activeKey = 100;
			onStateChanged(activeKey);
		}
	}

	/**
	 * Stores zone i as [left, top, right, bottom, key]. Key 0 disables the zone. i must be below
	 * 19.
	 */
	final void setZone(int i, int j, int k, int l, int i1, int j1) {
		hitZones[i][0] = j;
		hitZones[i][1] = k;
		hitZones[i][2] = (j + l);
		hitZones[i][3] = (k + i1);
		hitZones[i][4] = j1;
	}

	/**
	 * Union of the boxes of every drawn piece of pixel row spriteIndex, offset by (x, y). If no
	 * piece is drawn, bounds keeps its old values.
	 */
	final void computeSpriteBounds(int x, int y, int spriteIndex, short bounds[]) {
		short cur[] = new short[4];
		int spriteRef[] = { spriteIndex };
		int row[] = pixelRows[spriteRef[0]];
		if (row.length > 0) {
			boolean init = false;
			for (int ii = 0; ii < row.length; ii++)
				if ((row[ii] >> 24 & 0xff) != 255) {
					int frameIdx = row[ii] >> 20 & 0xfff;

					int dx = (row[ii] >> 10 & 0x3ff) - 512;
					int dy = (row[ii] & 0x3ff) - 512;
					if (!init) {
						computeBounds(x + dx, y + dy, frameIdx, bounds);
						init = true;
					} else {
						computeBounds(dx + x, dy + y, frameIdx, cur);
						if (bounds[0] > cur[0])
							bounds[0] = cur[0];
						if (bounds[1] > cur[1])
							bounds[1] = cur[1];
						if (bounds[2] < cur[2])
							bounds[2] = cur[2];
						if (bounds[3] < cur[3])
							bounds[3] = cur[3];
					}
				}
		}
	}

	/**
	 * Writes the positions of the frame's last two pieces into result as x,y pairs, so result
	 * needs 4 slots. A piece marked 255 leaves its pair untouched but still uses up its slot.
	 */
	final void computeDotPositions(int x, int y, short tiles[], int tileRef, short result[]) {
		int ref[] = { tiles[tileRef % tiles.length] };
		int rows[] = pixelRows[ref[0]];
		if (rows.length > 0) {
			byte idx = 0;
			for (int i = rows.length - 2; i < rows.length; i++) {
				if ((rows[i] >> 24 & 255) != 255) {
					int val = rows[i];
					int dx = (val >> 10 & 0x3ff) - 512;
					int dy = (val & 0x3ff) - 512;
					result[idx * 2] = (short) (dx + x);
					result[idx * 2 + 1] = (short) (dy + y);
				}
				idx = (byte) (idx + 1);
			}
		}
	}

	/**
	 * Draws the current state. Errors are printed, and the frame stays as far as it was drawn.
	 */
	public final void render(Graphics g) {
		int j1 = 0;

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
					int i1 = frameTick / 2 % 3 + 1;
					drawTwoToneText("Music", screenWidth
							/ 2 - 60
							- font.stringWidth("Music") / 2 - 100,
							63, g, 5513217, 5513217, 20);
					String s;
					if (choice == 0)
						s = "OFF";
					else
						s = "ON";
					drawTwoToneText(s, screenWidth / 2 + 60
							- font.stringWidth(s) / 2, 63, g,
							5513217, 5513217, 20);
					drawVectorFrame(
							g,
							tileVectors,
							(screenWidth / 2 + 60) - 22
									- (cursorRow == 0 ? i1 : 0), 75, 4, 0,
							null);
					drawVectorFrame(
							g,
							tileVectors,
							screenWidth / 2 + 60 + 22
									+ (cursorRow == 0 ? i1 : 0), 75, 4, 1,
							null);
					drawTwoToneText("Sound effects", screenWidth / 2
							- 60
							- font.stringWidth("Sound effects") / 2
							- 100, 163, g, 5513217, 5513217, 20);
					String s1;
					if (sfxValue == 0)
						s1 = "OFF";
					else
						s1 = "ON";
					drawTwoToneText(s1, screenWidth / 2 + 60
							- font.stringWidth(s1) / 2, 163, g,
							5513217, 5513217, 20);
					drawVectorFrame(
							g,
							tileVectors,
							(screenWidth / 2 + 60) - 22
									- (cursorRow == 1 ? i1 : 0), 175, 4, 0,
							null);
					drawVectorFrame(
							g,
							tileVectors,
							screenWidth / 2 + 60 + 22
									+ (cursorRow == 1 ? i1 : 0), 175, 4, 1,
							null);
					drawTwoToneText("Auto recover HP", screenWidth
							/ 2 - 60
							- font.stringWidth("Auto recover HP")
							/ 2 - 100, 263, g, 5513217, 5513217,
							20);
					String s2 = (new StringBuilder()).append(
							(int) game.autoRecover[0]).append("%")
							.toString();
					if (game.autoRecover[0] == 0)
						s2 = "None";
					drawTwoToneText(s2, screenWidth / 2 + 60
							- font.stringWidth(s2) / 2, 263, g,
							5513217, 5513217, 20);
					drawVectorFrame(
							g,
							tileVectors,
							(screenWidth / 2 + 60) - 22
									- (cursorRow == 2 ? i1 : 0), 275, 4, 0,
							null);
					drawVectorFrame(
							g,
							tileVectors,
							screenWidth / 2 + 60 + 22
									+ (cursorRow == 2 ? i1 : 0), 275, 4, 1,
							null);
					drawTwoToneText("Auto recover MP", screenWidth
							/ 2 - 60
							- font.stringWidth("Auto recover MP")
							/ 2 - 100, 363, g, 5513217, 5513217,
							20);
					String s3 = (new StringBuilder()).append(
							(int) game.autoRecover[1]).append("%")
							.toString();
					if (game.autoRecover[1] == 0)
						s3 = "None";
					drawTwoToneText(s3, screenWidth / 2 + 60
							- font.stringWidth(s3) / 2, 363, g,
							5513217, 5513217, 20);
					drawVectorFrame(
							g,
							tileVectors,
							(screenWidth / 2 + 60) - 22
									- (cursorRow == 3 ? i1 : 0), 375, 4, 0,
							null);
					drawVectorFrame(
							g,
							tileVectors,
							screenWidth / 2 + 60 + 22
									+ (cursorRow == 3 ? i1 : j1), 375, 4, 1,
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
						// Areas the map does not cover stay white and so turn into the transparent
						// white below.
						image.bitmap.eraseColor(-1);
						snapshotGraphics = new Graphics(new Canvas(image.bitmap));
						game.redrawFlags |= 1;
						game.draw(snapshotGraphics);
						int w = snapshotImage.bitmap.getWidth();
						int h = snapshotImage.bitmap.getHeight();
						int ai[] = new int[w * h];
						snapshotImage.bitmap.getPixels(ai, 0, w, 0, 0, w, h);
						snapshotImage = null;
						for (; j1 < ai.length; j1++) {
							// The shift is signed, so an alpha of 128 or more comes out negative.
							// The << 24 below restores the same byte.
							int alpha = (ai[j1] & ~0xffffff) >> 24;
							// Grey = (3R + 6G + B) / 10. Example: 0xFF804020 gives (384 + 384 +
							// 32) / 10 = 80, so the pixel becomes 0xFF505050. Pure white, whatever
							// its alpha, becomes 0x00FFFFFF.
							int gray = (((ai[j1] & 0xff0000) >> 16) * 3 + ((ai[j1] & 0xff00) >> 8) * 6 + (ai[j1] & 0xff)) / 10;
							if ((ai[j1] & 0xffffff) == 0xffffff)
								ai[j1] = 0xffffff;
							else
								ai[j1] = alpha << 24 | gray << 16 | gray << 8 | gray;
						}
						g.drawRgb(ai, screenWidth, screenWidth, screenHeight);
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
							// Each banner frame shows for 3 renders, and the banner hides after
							// frames * 3 renders. Example: 8 frames last 24 renders.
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
					// Pause screen. The return skips the loading overlay and dialogs.
					short i1 = screenHeight;
					byte j2 = lineStep;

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

					// render advances the tick of the sequence on show; run decides when to switch
					// sequences.
					if (introSequence == 0) {
						introTick1++;
						int tempTick = introTick1 / 3;
						drawVectorFrame(g, introSprites1, screenWidth / 2,
								screenHeight / 2, tempTick, -1, null);
					} else if (introSequence == 1) {
						introTick2++;
						int tempTick = introTick2 / 3;
						drawVectorFrame(g, introSprites2, screenWidth / 2,
								screenHeight / 2, tempTick, -1, null);
					} else if (introSequence == 2) {
						introTick3++;
						int tempTick = introTick3 / 3;
						drawVectorFrame(g, introSprites3, screenWidth / 2,
								screenHeight / 2, tempTick, -1, null);
					} else if (introSequence == 3) {
						introTick4++;
						int tempTick = introTick4 / 3;
						drawVectorFrame(g, introSprites4, screenWidth / 2,
								screenHeight / 2, tempTick, -1, null);
					}
					drawVectorFrame(g, tileVectors, screenWidth,
							screenHeight, 4, 10, null);
					break;

				case 120:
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

						for (int j = 0; j < 3; j++)
							if (!ConfirmDialog.saveSlots[j]
									.equals(game.labels[81])) {
								// Each slot's pieces start at slot * 9 + 4: pieces 4 to 6 are the
								// card and delete button, 7 or 8 depends on slotClass, 9 +
								// slotClass follows, and 12 marks the level position.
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
								// drawDigits steps 16 px per digit, so a two-digit level starts 8
								// px further left to stay centred.
								if (game.slotLevel[j] < 10) {
									drawDigits(g, posLevel[0] + 37,
											posLevel[1], "" + (int) game.slotLevel[j]);
								} else {
									drawDigits(g, (posLevel[0] + 37) - 8,
											posLevel[1], "" + (int) game.slotLevel[j]);
								}
							}
					}
					break;

				default:
					break;
				}
				// While loadProgress is positive, the loading screen is drawn over whatever the
				// state drew.
				if (loadProgress > 0 && drawEnabled) {
					clearBackground(g);
					int i = screenHeight / 4;
					g.setColor(0xffffff);
					g.drawString((new StringBuilder(
							String.valueOf(loadProgress))).append("%")
							.toString(), screenWidth - 5, screenHeight
							- 5, 40);
					if (game != null && game.mapIndex >= 0) {
						hudTick++;
						if (hudTick > 1000)
							hudTick = 0;
						// hudTick wraps at 1000, and the 12-frame animation advances every second
						// render.
						int frame = hudTick / 2 % 12;
						drawVectorFrame(g, loadingSprites,
								screenWidth / 2,
								screenHeight - 10, frame, -1, null);
						// strings[7] and strings[16] hold one line per map, picked by mapIndex. A
						// recommended level of "0" is not shown.
						String level = cutLine(strings[7], game.mapIndex);
						int stringWidth = font.stringWidth(level);
						int pointX = screenWidth - stringWidth >> 1;

						g.setColor(0xffffff);
						g.drawString(level, pointX + 2, i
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
							g.drawString(recommendedText, pointX2 + 2, i
									- (font.getLineHeight() / 2) + 30, 20);
						}
						// strings[9] holds one tip per line, chosen by tipIndex. A tip that wraps
						// to more than one line goes in a text box.
						String lines[] = wrapText(cutLine(strings[9], tipIndex),
								screenWidth - 40, false);
						g.setColor(0xffffff);
						drawShadowText("Tips:", screenWidth / 2
								- font.stringWidth("Tips:") / 2,
								screenHeight / 2 - 15, g);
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
	 * Fills the k by l area at (i, j) with frame k1 of tileVectors. When l1 is 0 or more it also
	 * draws a border from frame l1: pieces 4 and 6 along the top and bottom every i1 px, pieces 5
	 * and 7 down the sides every j1 px, then corners 0 to 3 clockwise from top left.
	 */
	protected final void drawTiledFrame(Graphics g, int i, int j,
			int k, int l, int i1, int j1, int k1, int l1) {
		short tiles[] = (short[]) tileVectors.elementAt(1);

		int frameIndex = k1 % tiles.length;
		int tempRef[] = { tiles[frameIndex] };
		int row[] = pixelRows[tempRef[0]];
		if (row.length > 0) {
			int rectIndex = (row[0] >> 20 & 0xfff) << 1;
			int tileW = frameRects[rectIndex + 1] >> 12 & 0xfff;
			// Frames above 8 are 2 px narrower and are drawn as one column: piece 0 in the first
			// column and piece 1 in the others. The tile that overruns the area goes 24 px in from
			// the right edge.
			if (frameIndex > 8)
				tileW -= 2;
			int tileH = frameRects[rectIndex + 1] & 0xfff;
			// Tiles per row, rounded up. Example: width 100 and tile width 24 give 4 + 1 = 5
			// tiles.
			int x_val = k / tileW + ((k % tileW + (tileW - 1)) / tileW);
			int y_val = l / tileH + ((l % tileH + (tileH - 1)) / tileH);
			for (int iy = 0; iy < y_val; iy++) {
				for (int ix = 0; ix < x_val; ix++) {
					// A tile that runs past the right or bottom edge is clipped to the area.
					if ((iy + 1) * tileH > l || (ix + 1) * tileW > k) {
						if (frameIndex > 8)
							drawVectorFrame(g, tileVectors, i + k
									- 24, j + (iy * tileH), frameIndex, 0,
									new short[] { (short) ((ix * tileW) + i),
											(short) ((iy * tileH) + j),
											(short) (i + k), (short) (j + l) });
						else
							drawVectorFrame(g, tileVectors,
									i + (ix * tileW), j + (iy * tileH),
									frameIndex, 0,
									new short[] { (short) ((ix * tileW) + i),
											(short) ((iy * tileH) + j),
											(short) (i + k), (short) (j + l) });
					} else if (frameIndex <= 8 || ix == 0) {
						drawVectorFrame(g, tileVectors, i + (ix * tileW),
								j + (iy * tileH), frameIndex, 0, null);
						if (k <= 24 && frameIndex > 8)
							break;
					} else {
						drawVectorFrame(g, tileVectors, i + (ix * tileW),
								j + (iy * tileH), frameIndex, 1, null);
					}
				}

			}

			if (l1 >= 0) {
				for (int k2 = i1; k2 < k - i1; k2 += i1) {
					drawVectorFrame(g, tileVectors, k2 + i, j, l1, 4,
							null);
					drawVectorFrame(g, tileVectors, k2 + i, j + l, l1, 6,
							null);
				}
				for (int l2 = j1; l2 < l - j1; l2 += j1) {
					drawVectorFrame(g, tileVectors, i, j + l2, l1, 5,
							null);
					drawVectorFrame(g, tileVectors, k + i, j + l2, l1, 7,
							null);
				}
				drawVectorFrame(g, tileVectors, i, j, l1, 0, null);
				drawVectorFrame(g, tileVectors, i + k, j, l1, 1, null);
				drawVectorFrame(g, tileVectors, i + k, j + l, l1, 2, null);
				drawVectorFrame(g, tileVectors, i, j + l, l1, 3, null);
			}
		}
	}

	/**
	 * Uses the same glyph mapping as drawDigits, from frame 26 of digitSprites, 12 px apart.
	 */
	protected final void drawSmallText(Graphics g, int i, int j,
			String s) {
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			int l = ch - 48;
			switch (ch) {
			case '$':
				l = 18;
				break;

			case '%':
				l = 10;
				break;

			case '*':
				l = 12;
				break;

			case '+':
				l = 12;
				break;

			case '-':
				l = 11;
				break;

			case '/':
				l = 11;
				break;

			case ':':
				l = 11;
				break;

			case '@':
				l = 10;
				break;
			}

			if (l >= 0 && l <= 17) {
				drawVectorFrame(g, digitSprites, i, j, 26, l, null);
				i += 12;
			} else {
				i += 12;
			}
		}

	}

	/**
	 * Uses the same glyph mapping, from frame k of itemVectors, advancing l px per character and
	 * clipping each glyph to ai.
	 */
	protected final void drawScaledText(Graphics g, int i, int j,
			String s, short ai[], int k, int l) {
		for (int i1 = 0; i1 < s.length(); i1++) {
			char ch = s.charAt(i1);
			int k1 = ch - 48;
			switch (ch) {
			case '$':
				k1 = 18;
				break;

			case '%':
				k1 = 10;
				break;

			case '*':
				k1 = 12;
				break;

			case '+':
				k1 = 12;
				break;

			case '-':
				k1 = 11;
				break;

			case '/':
				k1 = 11;
				break;

			case ':':
				k1 = 11;
				break;

			case '@':
				k1 = 10;
				break;
			}

			if (k1 >= 0 && k1 <= 17) {
				drawVectorFrame(g, itemVectors, i, j, k, k1, ai);
				i += l;
			} else {
				i += l;
			}
		}

	}

	/**
	 * Draws frame l of the set's frame list, taken modulo its length: every piece when i1 is
	 * negative, otherwise only piece i1. Does nothing until the set is loaded.
	 */
	final void drawVectorFrame(Graphics g, Vector vector, int x, int y,
			int l, int i1, short ai[]) {
		if (vector.size() >= 2) {
			short frames[] = (short[]) vector.elementAt(1);
			drawSpriteFrame(g, frames, x, y, l, i1, ai);
		}
	}

	/**
	 * Places one character of text at each piece of frame k; characters beyond the number of
	 * pieces are dropped. The glyph frame depends on the piece's image id: 2, 3 and 4 pick 11, 12
	 * and 13, anything else picks 7. The text is centred on the piece by half its total width.
	 */
	final void drawLabel(Graphics g, Vector vector, int i, int j, int k,
			String text, short ai[]) {
		if (vector.size() >= 2) {
			short frames[] = (short[]) vector.elementAt(1);
			int tmp[] = { frames[k % frames.length] };
			int v[] = pixelRows[tmp[0]];
			if (v.length > 0)
				for (int i_ = 0; i_ < v.length && i_ < text.length(); i_++) {
					int frameIndex = v[i_] >> 20 & 0xfff;

					int dx = (v[i_] >> 10 & 0x3ff) - 512;
					int dy = (v[i_] & 0x3ff) - 512;
					int j_ = frameIndex << 1;

					int charWidth = frameRects[j_ + 1] >> 12 & 0xfff;
					int l_ = 7;
					if ((frameRects[j_ + 0] >> 22 & 0x3ff) == 2)
						l_ = 11;
					if ((frameRects[j_ + 0] >> 22 & 0x3ff) == 3)
						l_ = 12;
					if ((frameRects[j_ + 0] >> 22 & 0x3ff) == 4)
						l_ = 13;
					drawScaledText(g, (i + dx) - (text.length() * charWidth) / 2 - 7, dy + j, "" + text.charAt(i_), ai, l_, charWidth);
				}
		}
	}

	final void drawSpriteFrame(Graphics g, short ai[], int i, int j, int k,
			int l, short clipRect[]) {
		int tmp[] = { ai[k % ai.length] };
		int v[] = pixelRows[tmp[0]];
		for (int k1 = 0; k1 < v.length; k1++)
			if ((l < 0 || k1 == l) && (v[k1] >> 24 & 255) != 255) {
				// Each pixel-row entry packs one piece: bits 20-31 give the frame rectangle index,
				// bits 10-19 the x offset and bits 0-9 the y offset, both offsets biased by 512.
				// An entry whose top byte is 255 draws nothing. Example: an x field of 500 places
				// the piece 12 px left of the anchor.
				int frameIndex = (v[k1] >> 20) & 4095;
				int dx = ((v[k1] >> 10) & 1023) - 512;
				int dy = (v[k1] & 1023) - 512;
				short clipRight;
				short clipBottom;
				if (clipRect != null) {
					clipRight = clipRect[2];
					clipBottom = clipRect[3];
				} else {
					clipRight = screenWidth;
					clipBottom = screenHeight;
				}
				int dstX = i + dx;
				int dstY = dy + j;
				// A frame rectangle is two ints. The first holds the image id in bits 22-31 and
				// the source x and y in bits 11-21 and 0-10, each biased by 1024. The second holds
				// a transform code in bits 24-31, the width in bits 12-23 and the height in bits
				// 0-11.
				int j_ = frameIndex << 1;

				// Image id 315 is never drawn; hasSpecialTile tests for the same id.
				int charID = (frameRects[j_ + 0] >> 22) & 1023;
				if (charID == 315)
					continue;
				// While the tutorial's first highlight entry is 0, pieces using the image in
				// spriteTable[0][0] are hidden.
				if ((game.tutorial != null) && (game.tutorial.highlightFrames != null) && (game.tutorial.highlightFrames[0][0] == 0) && (spriteTable[0][0] == charID))
					continue;
				// Each spriteTable row lists alternative image ids. The column picked here by
				// classIndex (row 0: 20, 0 or 10; other rows: 18, 0 or 9) is the id the art uses,
				// and it is replaced by the column in spriteIndex. These columns must match
				// applyFrameSet. A spriteIndex of 0 never substitutes.
				if (this.spriteTable != null) {
					int col = 0;
					for (int k2 = 0; k2 < this.spriteTable.length; k2++) {
						switch (game.classIndex) {
						case 0:
							col = (k2 == 0) ? 20 : 18;
							break;
						case 1:
							col = 0;
							break;
						case 2:
							col = (k2 == 0) ? 10 : 9;
							break;
						}
						if ((spriteIndex[k2] > 0) && (spriteTable[k2][col] == charID)) {
							charID = spriteTable[k2][spriteIndex[k2]];
						}
					}
				}
				Image img0 = frames[charID];
				int u_ = (frameRects[j_] >> 11 & 2047) - 1024 + 0;
				int v_ = (frameRects[j_] & 2047) - 1024;
				int flip = frameRects[j_ + 1] >> 24 & 255;
				int w = frameRects[j_ + 1] >> 12 & 4095;
				int h = frameRects[j_ + 1] & 4095;
				// With no image loaded for this id and a negative source offset, the preceding
				// image id is used. The offset is then wrapped by adding 2048. Example: a source x
				// field of 1000 gives -24, which becomes 2024.
				if (img0 == null && (u_ < 0 || v_ < 0)) {
					int newID = charID - 1;

					img0 = frames[newID];
				} else if (img0 == null)
					continue;
				int dw;
				int dh;
				// Transform codes 1, 3, 6 and 7 give a screen box whose width is the source height
				// and whose height is the source width. The other codes keep the source
				// orientation. Either way the box is centred on the anchor.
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
				int x0_;
				int y0_;
				// With a clip rectangle, pieces wholly outside it are skipped and the clip start
				// moves inward. drawRegion still gets the unclipped x0 and y0, so the image is not
				// shifted.
				if (clipRect != null) {
					short left = (short) Math.max(x0, clipRect[0]);
					if ((short) Math.min(x1, clipRect[2]) <= left)
						continue;
					short top = (short) Math.max(y0, clipRect[1]);
					if ((short) Math.min(y1, clipRect[3]) <= top)
						continue;
					if (x0 < clipRect[0])
						x0_ = clipRect[0];
					else
						x0_ = x0;
					if (y0 < clipRect[1])
						y0_ = clipRect[1];
					else
						y0_ = y0;
					if (x1 > clipRect[2])
						x1 = clipRect[2];
					if (y1 > clipRect[3])
						y1 = clipRect[3];
				} else {
					y0_ = y0;
					x0_ = x0;
				}
				if (x1 <= x0_ || y1 <= y0_ || x0_ >= clipRight || y0_ >= clipBottom || x1 <= 0 || y1 <= 0)
					continue;
				if (u_ < 0)
					u_ += 2048;
				if (v_ < 0)
					v_ += 2048;
				if (u_ + w > img0.bitmap.getWidth())
					w = img0.bitmap.getWidth() - u_;
				if (v_ + h > img0.bitmap.getHeight())
					h = img0.bitmap.getHeight() - v_;
				g.clipRect(x0_, y0_, x1 - x0_, y1 - y0_);
				// Each transform code maps to one drawRegion transform. This table and the
				// width/height swap above must change together.
				switch (flip) {
				case 0:
					g.drawRegion(img0, u_, v_, w, h, 0, x0, y0);
					break;

				case 1:
					g.drawRegion(img0, u_, v_, w, h, 6, x0, y0);
					break;

				case 2:
					g.drawRegion(img0, u_, v_, w, h, 3, x0, y0);
					break;

				case 3:
					g.drawRegion(img0, u_, v_, w, h, 5, x0, y0);
					break;

				case 4:
					g.drawRegion(img0, u_, v_, w, h, 2, x0, y0);
					break;

				case 5:
					g.drawRegion(img0, u_, v_, w, h, 1, x0, y0);
					break;

				case 6:
					g.drawRegion(img0, u_, v_, w, h, 7, x0, y0);
					break;

				case 7:
					g.drawRegion(img0, u_, v_, w, h, 4, x0, y0);
					break;
				}
				g.clipRect(0, 0, screenWidth, screenHeight);
			}

	}

	/**
	 * Lowers the map's counts without freeing images. A later pass with mode bit 1, such as the
	 * next loadMap, frees the images left at zero.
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
	 * Uses the same packing as pollTouch.
	 */
	public final void setPointer(short nX, short nY) {
		pointerX = nX;
		pointerY = nY;
		touchState = pointerX << 16 | pointerY;
	}

	/**
	 * Replaces the map in game2 with resmap<mapNumber>.bin. Returns false without reading when
	 * mapNumber is outside dataTables[5]. The file layout must match what preloadMaps steps over:
	 * name, frame ids, animation ids, the first script's strings and ints, 12 parameter bytes, 5
	 * info ints, spawn points, two layers, further scripts, then the tile grid.
	 */
	final boolean loadMap(int mapNumber, Game2 game2) {
		boolean flag = false;
		mapId = mapNumber;
		releaseMap(game2);
		loadProgress = -1;
		if (dataTables[5] != null && mapNumber >= 0
				&& mapNumber < dataTables[5].length) {
			String s = (new StringBuilder("resmap")).append(mapNumber)
					.append(".bin").toString();
			flag = true;
			if (mState >= 99) {
				// tipIndex picks the tip line shown on the loading screen.
				tipIndex = (byte) game.random(9);
				loadProgress = 10;
			}
			InputStream is1 = null;
			try {
				is1 = GameActivity.getInstance().getAssets().open(s);
			} catch (IOException e) {
				e.printStackTrace();
			}
			DataInputStream dis1 = new DataInputStream(is1);
			try {
				game2.mapName = dis1.readUTF();
				game2.frameIds = (short[]) readArray(dis1, 0, 2);
				game2.animIds = (short[]) readArray(dis1, 0, 2);
				String as[] = (String[]) readArray(dis1, 0, 0);
				int ai2[] = (int[]) readArray(dis1, 0, 1);
				game2.mapParams = new byte[12];
				dis1.read(game2.mapParams);
				game2.mapInfo = (int[]) readArray(dis1, 5, 1);
				short word0 = dis1.readShort();
				// Spawn points are x,y pairs, so twice the count of shorts follows, with no
				// prefix.
				if (word0 > 0)
					game2.spawnPoints = (short[]) readArray(dis1, word0 * 2, 2);
				for (int j1 = 0; j1 < 2; j1++) {
					short word1 = dis1.readShort();
					game2.layers[j1] = new short[word1];
					for (int l1 = 0; l1 < word1; l1++)
						game2.layers[j1][l1] = dis1.readShort();

				}

				short word2 = dis1.readShort();
				// Slot 0 holds the script read before the parameters; the other scripts follow in
				// file order.
				game2.scriptStrings = new String[word2 + 1][];
				game2.scriptInts = new int[word2 + 1][];
				game2.scriptStrings[0] = as;
				game2.scriptInts[0] = ai2;
				for (int k1 = 0; k1 < word2; k1++) {
					game2.scriptStrings[k1 + 1] = (String[]) readArray(
							dis1, 0, 0);
					game2.scriptInts[k1 + 1] = (int[]) readArray(dis1, 0,
							1);
				}

				// Width and height are unsigned bytes, 0 to 255.
				int i3 = dis1.readByte();
				int j3 = dis1.readByte();
				if (i3 < 0) {
					i3 += 256;
					i3 = (short) i3;
				}
				if (j3 < 0) {
					j3 += 256;
					j3 = (short) j3;
				}
				// tileGrid has j3 rows of i3 ints each, read without prefixes.
				game2.tileGrid = new int[j3][];
				for (int k3 = 0; k3 < j3; k3++)
					game2.tileGrid[k3] = (int[]) readArray(dis1,
							i3, 1);

				// Example: width 20 and height 15, with params 6 and 9 set to 16 and 0, give
				// metric 8 = 320. Metrics 10 and 11 keep the width and height.
				game2.mapMetrics[8] = (short) (game2.mapParams[6] * i3 + game2.mapParams[9]
						* j3);
				game2.mapMetrics[9] = (short) (game2.mapParams[8] * j3 + game2.mapParams[7]
						* i3);
				game2.mapMetrics[10] = (short) i3;
				game2.mapMetrics[11] = (short) j3;

			} catch (Exception exception3) {
			}
			try {
				dis1.close();
				// Shared sets are loaded only when empty. releaseVectors empties them, so the next
				// map loads them again.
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

				// Mode 3 with flag set counts the map's ids, filters them for the current class
				// and loads all pending images in one pass, after the shared sets above.
				adjustTileRefs(game2.frameIds, game2.animIds, 3, true);

				if (loadProgress != -1) {
					loadProgress = 100;
					loadProgress = -1;
				}
			} catch (Exception exception4) {
			}
		}
		return flag;
	}

	/**
	 * True when any drawn piece of frame i uses image id 315, the id drawSpriteFrame skips.
	 */
	final boolean hasSpecialTile(short ai[], int i) {
		boolean flag = false;
		int ai1[] = { ai[i % ai.length] };
		int ai2[] = pixelRows[ai1[0]];
		if (ai2.length > 0) {
			for (int j = 0; j < ai2.length; j++) {
				if ((ai2[j] >> 24 & 0xff) == 255)
					continue;
				int l = (ai2[j] >> 20 & 0xfff) << 1;
				if ((frameRects[l] >> 22 & 0x3ff) == 315)
					return true;
			}

		}
		return flag;
	}

	final short[] getPoint(Vector vector, int i, int j, int k, int l) {
		return getPoint(vector, i, j, k, l, false);
	}

	/**
	 * Returns the position of piece l of frame k, offset from (i, j). Returns null when the set is
	 * not loaded, the frame is empty or l is out of range. With flag set, each coordinate moves
	 * half a screen toward the other half, and a value exactly at the centre is kept. Example:
	 * with screen width 480, x 400 becomes 160 and x 100 becomes 340.
	 */
	public final short[] getPoint(Vector vector, int i, int j, int k,
			int l, boolean flag) {
		if (vector.size() < 2)
			return null;
		short frames[] = (short[]) vector.elementAt(1);
		int tmp[] = { frames[k % frames.length] };
		int ai[] = pixelRows[tmp[0]];
		if (ai.length <= 0)
			return null;
		if (l > ai.length - 1)
			return null;
		int k1 = (ai[l] >> 10 & 0x3ff) - 512;
		int l1 = (ai[l] & 0x3ff) - 512;
		int i1 = i + k1;
		int j1 = j + l1;
		if (flag) {
			if (i1 > screenWidth >> 1)
				i1 -= screenWidth >> 1;
			else if (i1 < screenWidth >> 1)
				i1 += screenWidth >> 1;

			if (j1 > screenHeight >> 1)
				j1 -= screenHeight >> 1;
			else if (j1 < screenHeight >> 1)
				j1 += screenHeight >> 1;
		}
		return (new short[] { (short) i1, (short) j1 });
	}

	public final int getTileIdAt(int index) {
		int tileCount = pixelRows[index][pixelRows[index].length - 1];

		// (v >> 23) & 0x1fe equals 510 exactly when bits 24-31 are all ones. So the last entry is
		// returned only when it is a marker that draws nothing; otherwise the result is -1.
		return (tileCount >> 23 & 0x1fe) == 510 ? tileCount : -1;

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
	 * Runs menu action action with variant actionId: 0 opens the save menu (0) or saves to the
	 * current slot (1), 1 opens help, 2 opens settings, 3 saves (0) or quits to the title (1), 6
	 * opens the confirm dialog of state 103. Each state entered remembers returnState.
	 */
	public final boolean handleAction(int action, int actionId) {
		boolean flag = true;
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
				// labels[81] marks an empty slot. A used slot is overwritten only after
				// confirmation.
				if (!ConfirmDialog.saveSlots[game.saveSlot].equals(game.labels[81])
						&& !DialogHelper.of(game).confirm(getLine(4, 6), 0))
					flag = false;
				if (flag) {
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
			// The editing fields start from the current settings.
			choice = sfxFlag;
			sfxValue = effectsLevel;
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
				// The title sets are counted first and mapVectors is loaded last with flag true,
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
				return flag;
			}
			break;

		case 4:
			if (Config.largeScreen && !"".equals("")) {
				Intent intent = new Intent("android.intent.action.VIEW");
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
	public final int getConfigValue(int i) {
		int ai[] = configValues;
		int j = 0;
		if ((i >= 0) && (i < ai.length))
			j = configValues[i];
		return j;
	}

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
	 * Switches row i of spriteTable to column j. One image reference moves from the current
	 * column's id to the new one, then a load/free pass runs. autoPlay is cleared around the pass
	 * so it shows no loading bar and posts no loading tasks.
	 */
	public final void swapFrame(int i, int j) {
		if (spriteTable != null) {
			short oldId = spriteTable[i][spriteIndex[i]];
			short newId = spriteTable[i][j];
			spriteRefs[oldId]--;
			spriteRefs[newId]++;
			spriteIndex[i] = (short) j;
			autoPlay = false;
			adjustTileRefs(null, null, 2, false);
			autoPlay = true;
		}
	}

	/**
	 * Loads sound i. Ids above 20 go to sounds[i - 20] from a second resource base; the others go
	 * to sounds[0]. sounds has 42 slots, so i must stay below 62. A load failure leaves the slot
	 * as it was.
	 */
	final void showMenuItem(int i) {
		try {
			if (i > 20)
				sounds[i - 20] = SoundLoader.load(0x7f050007 + i - 21);
			else
				sounds[0] = SoundLoader.load(0x7f050000 + i);
		} catch (Exception exception) {
		}
	}

	/**
	 * Plays music track soundId in sounds[0], reloading it only when the id changes; -1 stops and
	 * releases the track. Does nothing while soundEnabled is false, and that includes stopping, so
	 * callers that must stop the track turn soundEnabled on around the call.
	 */
	public final void playSound(int soundId, int volume) {
		boolean flag = soundEnabled;
		try {
			if (flag) {
				if (soundId == -1) {
					if (sounds[0] != null) {
						sounds[0].stop();
						sounds[0].release();
						sounds[0] = null;
					}
				} else {
					if (sounds[0] == null)
						showMenuItem(soundId);
					else if (this.soundId != soundId) {
						sounds[0].release();
						sounds[0] = null;
						showMenuItem(soundId);
					}
					// The id and volume are kept so onStateChanged can restart the track after a
					// pause.
					this.soundId = (byte) soundId;
					soundVolume = (byte) volume;
					sounds[0].setVolume(volume);
					sounds[0].play();
					try {
						Thread.sleep(10L);
					} catch (Exception e1) {

					}

				}
			}
		} catch (Exception exception) {
		}
	}

	public final void resetInput() {
		repeatCount = 0;
		activeKey = 0;
		repeatTimer = 0;
		keyCooldown = 0;
	}

	/**
	 * Plays sound effect i (above 20) at volume 1 while effects are on, loading it on first use.
	 * Failures are ignored.
	 */
	final void handleKeyCodeState(int i) {
		if (showBanner) {
			try {
				if (sounds[i - 20] == null) {
					showMenuItem(i);
				}

				sounds[i - 20].setVolume(1);
				sounds[i - 20].play();
			} catch (Exception exception) {
			}

		}
	}

	/**
	 * Small areas either side of the bottom centre act as keys -1 and -2 when there is somewhere
	 * to move.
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
	 * Returns the key to handle this frame, or 0. A held key is returned on every tick while
	 * repeatTimer is not positive. Once repeatCount is nonzero, this is the key's last report and
	 * a 16-tick cooldown starts.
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
	 * Returns the key of the first enabled zone, in index order, that contains the point, or 0
	 * when none does.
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
	 * prevState is not overwritten when already paused, so a second pause still returns to the
	 * game state. playSound(-1) stops the music.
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

	public final void endPause() {
		inPause = false;
		stopRequested = false;
		if (game != null)
			game.redrawFlags = 127;
	}

	/**
	 * Frees the shared sets loaded by loadMap. The data sets hold no images, so they are just
	 * emptied.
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
	 * Walks every map file in the same layout as loadMap. The only purpose is to size
	 * visitedFlags[i] to the script count plus one, with every entry set to 1. Any change to the
	 * map format must be made here as well.
	 */
	final void preloadMaps() {
		if (dataTables[5] != null) {
			for (int i = 0; i < dataTables[5].length; i++) {
				String mapFile = (new StringBuilder("resmap")).append(i)
						.append(".bin").toString();
				InputStream is = null;
				try {
					is = GameActivity.getInstance().getAssets().open(mapFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				DataInputStream dis = new DataInputStream(is);
				try {
					dis.readUTF();
					readArray(dis, 0, 2);
					readArray(dis, 0, 2);
					readArray(dis, 0, 0);
					readArray(dis, 0, 1);
					// These are the 12 parameter bytes, read as a fixed-size byte array.
					readArray(dis, 12, 3);
					readArray(dis, 5, 1);
					short word0 = dis.readShort();
					if (word0 > 0)
						readArray(dis, word0 * 2, 2);
					for (int j = 0; j < 2; j++) {
						short word1 = dis.readShort();

						for (int j1 = 0; j1 < word1; j1++)
							dis.readShort();

					}

					short word2 = dis.readShort();
					game.visitedFlags[i] = new byte[word2 + 1];

					for (int k = 0; k < game.visitedFlags[i].length; k++)
						game.visitedFlags[i][k] = 1;

				} catch (Exception exception) {
				}
				try {
					dis.close();
				} catch (Exception exception1) {
				}
			}
		}

	}

	/**
	 * Saves to the current slot only when it is available; otherwise nothing is written.
	 */
	public final void advanceSave() {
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
	 * A pointerX of -1 makes pollTouch report nothing until the next touch.
	 */
	public final void clearTouch() {
		pointerX = -1;
		pointerY = -1;
		pointerActive = 0;
		touchState = 0;
	}

	/**
	 * Returns the pointer packed as x << 16 | y, or 0 for none, so a point at (0, 0) reads as no
	 * touch. Outside states 100, 101 and 120, presses in the bottom-left or bottom-right corner
	 * become keys -6 and -7 instead. Those corners are 120 by 60, or 60 by 35 in state 106. A
	 * point is reported on every frame while pressed and once more after release.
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
				bottom = 0;
				right = 0;
				top = 0;
			}
			if (pointInRect(new int[] { 0, top, right, bottom }, pointerX, pointerY)) {
				setKey(-6);
				clearTouch();
			} else {
				int left2;
				int top2;
				short right2;
				short bottom2;
				if (mState != 101 && mState != 100 && mState != 120) {
					if (mState == 106) {
						left2 = screenWidth - 60;
						top2 = screenHeight - 35;
						right2 = screenWidth;
						bottom2 = screenHeight;
					} else {
						left2 = screenWidth - 120;
						top2 = screenHeight - 60;
						right2 = screenWidth;
						bottom2 = screenHeight;
					}
				} else {
					bottom2 = 0;
					right2 = 0;
					top2 = 0;
					left2 = 0;
				}
				if (pointInRect(new int[] { left2, top2, right2, bottom2 }, pointerX, pointerY)) {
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
	 * Disables every zone. The rectangles stay until they are set again.
	 */
	final void clearHits() {
		for (int i = 0; i < hitZones.length; i++)
			hitZones[i][4] = 0;

	}

	/**
	 * Thread body: loads the first sets, builds the game from saved data, then runs the 40 ms
	 * frame loop until quitRequested is set.
	 */
	@Override
	public final void run() {
		drawEnabled = false;
		frameTick = 5;

		// Pumps four frames, then loads tileVectors and enters state 99.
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

		// Every set here but the last is loaded with flag false. menuSprites, loaded last with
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

		game = new Game2(this,
				dataTables[5] == null ? 0 : dataTables[5].length);

		// Saved settings and slots are read before state 107 uses them. selection carries the
		// saved sound flag into the first updateState.
		dialog = new ConfirmDialog(game);
		dialog.readAll();
		dialog.applyLoaded();
		selection = sfxFlag;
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
				// touchLatch is cleared once the same packed point repeats on a later frame.
				if (touch != 0 && touchLastCode != touch) {
					touchLastCode = touch;
				} else if (touchLastCode != 0 && touchLastCode == touch) {
					touchLatch = false;
				}
				if (touch == 0) {
					clickCountX = 0;
					clickCountY = 0;
				}

				switch (mState) {
				case 1: {
					// Scroll positions are the lines beyond what fits on screen, plus 5. Example:
					// 30 lines, height 800 and lineStep 20 give 30 + 5 - 40, clamped to 0.
					int rows = dialogLinesA.length + 5 - screenHeight / lineStep;
					if (rows < 0)
						rows = 0;
					handleMenuInput(rows, key, touch);
					break;
				}

				case 2:
					setZone(0, 0, screenHeight - 75, 75, 75, -6);
					setZone(1, screenWidth - 75, screenHeight - 75, 75, 75, -7);
					if (touch != 0) {
						int px = touch >> 16;
						int py = 0xffff & touch;
						// This result is discarded. The row is picked first, then zones 2 and 3
						// move to that row's arrows and the point is tested again.
						hitTestZone(px, py);
						// The rows are 360 px wide and 100 px tall, starting at y 40.
						int row = findHitIndex(px, py, 4, 1, screenWidth / 2 - 180, 40, 360, 100);
						if (row != -1)
							cursorRow = (short) row;
						setZone(2, screenWidth / 2 + 4 - 20 - 10, cursorRow * 100 + 67 - 10, 60, 60, -3);
						setZone(3, screenWidth / 2 + 81 - 10, cursorRow * 100 + 67 - 10, 60, 60, -4);
						key = hitTestZone(px, py);
					}
					if (key != 0) {
						// Vertical keys move between rows with wrapping; the horizontal keys below
						// change the row's value, also with wrapping.
						cursorRow = updateIndex(cursorRow, 4, key, 6);

						switch (cursorRow) {
						case 0:
							choice = updateIndex(choice, 2, key, 5);
							sfxFlag = (byte) choice;
							if (sfxFlag > 0) {
								musicLevel = sfxFlag;
								soundEnabled = true;
								if (returnState == 100) {
									playSound(0, -1);
									break;
								}
								// musicTrack holds one track per map; an entry of -1 stops the
								// music.
								playSound(musicTrack[game.mapIndex], -1);
								break;
							}
							// playSound ignores calls while sound is off, so sound is switched on
							// just long enough to stop the track.
							musicLevel = sfxFlag;
							soundEnabled = true;
							playSound(-1, -1);
							soundEnabled = false;
							break;

						case 1:
							sfxValue = updateIndex(sfxValue, 2, key, 5);
							effectsLevel = (byte) sfxValue;
							if (effectsLevel > 0) {
								showBanner = true;
								break;
							}
							showBanner = false;
							break;

						case 2:
							menuValue = updateIndex(menuValue, 10, key, 5);
							// Values 0 to 9 are stored as 0 to 90 percent.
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
					int rows = dialogLinesB.length + 5 - screenHeight / lineStep;
					if (rows < 0)
						rows = 0;
					handleMenuInput(rows, key, touch);
					break;
				}

				case 100: {
					// Title menu. Each button's hit box is 140 by 60 around its piece in frame 0
					// of menuSprites, and where boxes overlap the later button wins. The chosen
					// index becomes the action that updateState passes to handleAction.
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
						for (int t = 0; t < buttons; t++) {
							short[] pt = getPoint(menuSprites, screenWidth / 2, screenHeight / 2, 0, t);
							hit = px <= pt[0] + 70 && px >= pt[0] - 70 && py <= pt[1] + 30
									&& py >= pt[1] - 30 ? t : hit;
						}
						if (hit != -1) {
							selection = (short) hit;
							actionReady = true;
						}
						key = hitTestZone(px, py);
					}
					if (key != 0) {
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
					// Input is cleared every frame here, so a held key acts only once.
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

					// A true result ends the session. The state goes to the title, the class
					// frames and map counts are dropped, the panels and tutorial are cleared, and
					// the title sets are loaded again with mapVectors last, so a single pass loads
					// their images.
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
							// Acts only while activeKey is nonzero.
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
					// In state 106, step 0 shows splashImage: -6 moves to the second image and -7
					// goes to the title. In step 1 either key exits, and -6 first opens a web
					// page.
					switch (splashStep) {
					case 0:
						soundEnabled = true;
						playSound(-1, -1);
						soundEnabled = false;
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
								sfxFlag = (byte) musicLevel;
								playSound(0, -1);
							} else {
								soundEnabled = false;
							}
							mState = 100;
							GameActivity.getInstance().runOnUiThread(new LogoFinishedTask(this));
						}
						break;

					case 1:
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
					actionReady = true;
					resetInput();
					clearTouch();
					break;

				case 108:
					// The intro plays four sequences in turn, three renders per frame. render
					// advances the ticks, and this check needs an exact match on the last tick,
					// len * 3 - 1.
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
					// listTop marks where the list starts, so fewer rows fit below it.
					int rows = menuLabels.length + 3 - (screenHeight - listTop) / lineStep;
					if (rows < 0)
						rows = 0;
					menuCount = (short) rows;
					if (touch != 0) {
						int px = touch >> 16;
						int py = touch & 0xffff;
						key = hitTestZone(px, py);
						if (pageMode == 1) {
							setZone(0, screenWidth / 2 - 80, screenHeight - 85, 160, 60, -6);
							setZone(1, screenWidth - 75, 0, 75, 75, -7);
							// Class page: three cards in a row, each 267 by 200.
							int hit = findHitIndex(px, py, 1, 3, 0, screenHeight / 2 - 26 - 100, 267, 200);
							if (hit != -1)
								choice = (short) hit;
						} else if (pageMode == 0) {
							setZone(0, screenWidth - 75, 0, 75, 75, -7);
							for (int t = 0; t < 3; t++) {
								short pt2[] = getPoint(menuSprites, screenWidth / 2, screenHeight / 2, 1, t);
								// A save slot card is 200 by 360 around its piece. Touching one
								// selects it and confirms.
								if (px <= pt2[0] + 100 && px >= pt2[0] - 100 && py <= pt2[1] + 180
										&& py >= pt2[1] - 180) {
									cursorRow = t;
									key = -6;
									clearTouch();
								}
							}
							for (int t = 0; t < 3; t++) {
								if (!ConfirmDialog.saveSlots[t].equals(game.labels[81])) {
									// Each slot's pieces start at slot * 9 + 4, and piece 5 is the
									// delete button. labels[81] marks an empty slot.
									short pt3[] = getPoint(menuSprites, screenWidth / 2, screenHeight / 2, 1, t * 9 + 5);
									if (px <= pt3[0] + 70 && px >= pt3[0] - 70 && py <= pt3[1] + 30
											&& py >= pt3[1] - 30) {
										clearTouch();
										key = 0; // the Delete button is no tap on its card
										if (DialogHelper.of(game).confirm("Delete save?", 0)) {
											clearTouch();
											ConfirmDialog.saveSlots[t] = game.labels[81];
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
							choice = updateIndex(choice, 3, key, 5);
							if (choice != previous)
								selection = 0;
							resetInput();
							clearTouch();
							selection = updateIndex(selection, rows, key, 2);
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
								// A locked class costs 100 gems. Without enough gems, a purchase
								// is requested instead.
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
								actionReady = true;
								// A used slot is loaded and started (menuValue 3); an empty one
								// opens the class page.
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

				if (inPause) {
					try {
						Thread.sleep(40L);
					} catch (Exception e1) {
					}
				} else {
					updateState();
					GameThread.instance().pump();
				}
				long curTime = System.currentTimeMillis();
				// Pads each frame to 40 ms, about 25 frames per second.
				if (curTime - lastTime < 40L) {
					Thread.sleep(40L - (curTime - lastTime));
				}
				lastTime = System.currentTimeMillis();
				frameTick++;
			}
			return;

		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}
}
