package compat.micro.edition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * lcdui-style drawing on an Android Canvas. Anchors are lcdui's (0 = TOP|LEFT). Unlike lcdui,
 * clipRect replaces the clip as setClip does (GameLoop resets it with clipRect(0,0,W,H)).
 */
public final class Graphics {
	private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32, BASELINE = 64;
	/** Sprite transforms 0-7: clockwise rotation, applied after the mirror. */
	private static final int ROTATION[] = { 0, 180, 0, 180, 270, 90, 270, 90 };
	/** Bit t is set when transform t mirrors (1, 2, 4 and 7). */
	private static final int MIRRORED = 0x96;
	private static final Font DEFAULT_FONT = Font.create(Font.FACE, Font.STYLE, Font.SIZE);

	private final Canvas canvas;
	private final int baseCount;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private final RectF box = new RectF();
	private final Rect src = new Rect();
	private final Rect dst = new Rect();

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		baseCount = canvas.getSaveCount();
		paint.setStrokeWidth(1);
		setFont(DEFAULT_FONT);
		setColor(0);
	}

	public void setFont(Font font) {
		paint.setTypeface(font.paint.getTypeface());
		paint.setTextSize(font.paint.getTextSize());
	}

	public void setColor(int rgb) {
		paint.setColor(0xff000000 | rgb);
	}

	public void setRgb(int r, int g, int b) {
		paint.setColor(Color.rgb(r, g, b));
	}

	public void fillRect(int x, int y, int w, int h) {
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	/** The outline covers w + 1 by h + 1 pixels, as in lcdui. */
	public void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	public void drawString(String text, int x, int y, int anchor) {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		x -= offset(anchor, HCENTER, RIGHT, (int) Math.ceil(paint.measureText(text)));
		if ((anchor & VCENTER) != 0)
			y -= (fm.ascent + fm.descent) / 2;
		else if ((anchor & BOTTOM) != 0)
			y -= fm.descent;
		else if ((anchor & BASELINE) == 0)
			y -= fm.ascent;
		canvas.drawText(text, x, y, paint);
	}

	/** A null image (title art that failed to load) draws nothing. */
	public void drawImage(Image img, int x, int y, int anchor) {
		if (img == null)
			return;
		Bitmap bitmap = img.bitmap;
		canvas.drawBitmap(bitmap, x - offset(anchor, HCENTER, RIGHT, bitmap.getWidth()),
				y - offset(anchor, VCENTER, BOTTOM, bitmap.getHeight()), null);
	}

	private static int offset(int anchor, int center, int end, int size) {
		return (anchor & center) != 0 ? size / 2 : (anchor & end) != 0 ? size : 0;
	}

	/** Draws the w by h ARGB pixels at 0,0, blended by their alpha. */
	public void drawRgb(int argb[], int scan, int w, int h) {
		canvas.drawBitmap(Bitmap.createBitmap(argb, 0, scan, w, h, Bitmap.Config.ARGB_8888), 0, 0, null);
	}

	/** Draws the region transformed (lcdui Sprite codes) with its top-left at x, y. */
	public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
		matrix.setScale((MIRRORED >> transform & 1) != 0 ? -1 : 1, 1);
		matrix.postRotate(ROTATION[transform]);
		box.set(0, 0, w, h);
		matrix.mapRect(box);
		matrix.postTranslate(x - box.left, y - box.top);
		src.set(sx, sy, sx + w, sy + h);
		dst.set(0, 0, w, h);
		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(img.bitmap, src, dst, null);
		canvas.restore();
	}

	public void clipRect(int x, int y, int w, int h) {
		setClip(x, y, w, h);
	}

	/** Replaces the clip: the canvas as handed over, then only this rectangle. */
	public void setClip(int x, int y, int w, int h) {
		canvas.restoreToCount(baseCount);
		canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	/**
	 * Translucent cooldown pie over the 54x54 box at x, y: angleDeg degrees counter-clockwise
	 * from 12 o'clock, as lcdui fillArc(x, y, 54, 54, 90, angleDeg).
	 */
	public void drawCooldownArc(int x, int y, int angleDeg) {
		paint.setAlpha(0xa0);
		box.set(x, y, x + 54, y + 54);
		canvas.drawArc(box, -90, -angleDeg, true, paint);
		paint.setAlpha(0xff);
	}

	/** Translucent highlight bar h tall from x, y across a 180 px list row (name and price). */
	public void drawSelection(int x, int y, int h) {
		paint.setAlpha(0x60);
		canvas.drawRect(x, y, x + 180, y + h, paint);
		paint.setAlpha(0xff);
	}
}
