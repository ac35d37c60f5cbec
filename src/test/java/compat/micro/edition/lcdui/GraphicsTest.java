package compat.micro.edition.lcdui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.game.GameLoop;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Pixels drawn by real Skia on a 200x120 bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	private final Bitmap screen = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
	private final Graphics g = new Graphics(new Canvas(screen));

	/** {left, top, right, bottom}, inclusive, of the pixels drawn since the last erase. */
	private int[] drawn() {
		int b[] = { 200, 120, -1, -1 };
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 200; x++)
				if (Color.alpha(screen.getPixel(x, y)) != 0) {
					b[0] = Math.min(b[0], x);
					b[1] = Math.min(b[1], y);
					b[2] = Math.max(b[2], x);
					b[3] = Math.max(b[3], y);
				}
		return b;
	}

	/** GameLoop's own (package-private) text helper, both tones white. */
	private int[] gameText(String s, int x, int y, int anchor) throws Exception {
		Method m = GameLoop.class.getDeclaredMethod("drawTwoToneText", String.class, int.class, int.class,
				Graphics.class, int.class, int.class, int.class);
		m.setAccessible(true);
		screen.eraseColor(0);
		m.invoke(null, s, x, y, g, 0xffffff, 0xffffff, anchor);
		return drawn();
	}

	@Test
	public void anchorsPlaceImagesAndTextWhereLcduiDoes() throws Exception {
		Image img = Image.create(20, 10);
		img.bitmap.eraseColor(Color.RED);
		// anchor, expected left, top for an image drawn at 100,50
		int cases[][] = { { 0, 100, 50 }, { 20, 100, 50 }, { 17, 90, 50 }, { 3, 90, 45 }, { 40, 80, 40 } };
		for (int c[] : cases) {
			screen.eraseColor(0);
			g.drawImage(img, 100, 50, c[0]);
			assertArrayEquals("anchor " + c[0], new int[] { c[1], c[2], c[1] + 19, c[2] + 9 }, drawn());
		}

		// Ink of "Hg" lies inside the line box that the anchor places.
		int lh = Font.create(Font.FACE, Font.STYLE, Font.SIZE).getLineHeight();
		int b[] = gameText("Hg", 100, 30, 17); // HCENTER|TOP
		assertTrue(Math.abs((b[0] + b[2]) / 2 - 100) <= 2 && b[1] >= 29 && b[1] < 30 + lh / 2 && b[3] < 30 + lh);
		b = gameText("Hg", 10, 30, 20); // LEFT|TOP
		assertTrue(b[0] >= 10 && b[0] <= 13 && b[1] >= 29 && b[3] < 30 + lh);
		b = gameText("Hg", 190, 110, 40); // RIGHT|BOTTOM
		assertTrue(b[2] <= 190 && b[2] >= 186 && b[3] <= 110 && b[3] >= 106 && b[1] > 110 - lh);
	}

	@Test
	public void aClipReplacesTheClipBefore() {
		g.clipRect(0, 0, 10, 10);
		g.clipRect(0, 0, 200, 120); // GameLoop's reset after a sprite piece
		g.setColor(0x00ff00);
		g.fillRect(0, 0, 200, 120);
		assertArrayEquals(new int[] { 0, 0, 199, 119 }, drawn());

		screen.eraseColor(0);
		g.clipRect(0, 0, 50, 50);
		g.setClip(40, 40, 50, 50); // not the intersection 40,40..49,49
		g.fillRect(0, 0, 200, 120);
		assertArrayEquals(new int[] { 40, 40, 89, 89 }, drawn());
	}

	@Test
	public void regionsAreTransformedAsLcduiSprites() {
		// A 6x3 sheet; the region is its 4x2 block at 1,1, every pixel distinct.
		Image sheet = Image.create(6, 3);
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 3; j++)
				sheet.bitmap.setPixel(i, j, Color.rgb(40 * i + 20, 100 * j + 20, 0));
		g.drawRegion(sheet, 1, 1, 4, 2, 2, 10, 10); // MIRROR
		g.drawRegion(sheet, 1, 1, 4, 2, 5, 30, 10); // ROT90 (clockwise): 2 wide, 4 tall
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 2; j++) {
				int src = sheet.bitmap.getPixel(1 + i, 1 + j);
				assertEquals(src, screen.getPixel(10 + 3 - i, 10 + j));
				assertEquals(src, screen.getPixel(30 + 1 - j, 10 + i));
			}
		screen.eraseColor(0);
		g.drawRegion(sheet, 1, 1, 4, 2, 5, 30, 10);
		assertArrayEquals(new int[] { 30, 10, 31, 13 }, drawn());
	}
}
