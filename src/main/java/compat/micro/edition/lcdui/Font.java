package compat.micro.edition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/** lcdui-style font over an Android Paint. */
public final class Font {
	/** The system face, the only one. */
	public static final int FACE = 0;
	public static final int STYLE = Typeface.NORMAL;
	/** Text size in px, readable on the 800x480 screen. */
	public static final int SIZE = 18;

	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Font() {
	}

	/** style: a Typeface style; size: text size in px. */
	public static Font create(int face, int style, int size) {
		Font font = new Font();
		font.paint.setTypeface(Typeface.defaultFromStyle(style));
		font.paint.setTextSize(size);
		return font;
	}

	public int getLineHeight() {
		return paint.getFontMetricsInt(null);
	}

	public int stringWidth(String text) {
		return (int) Math.ceil(paint.measureText(text));
	}
}
