package compat.micro.edition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvator.lostKingdom.GameActivity;

import java.io.IOException;
import java.io.InputStream;

/** lcdui-style image over an Android Bitmap. */
public final class Image {
	public Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** name is absolute ("/x.png"), from the assets root. */
	public static Image load(String name) throws IOException {
		try (InputStream in = GameActivity.getInstance().getAssets().open(name.substring(1))) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null)
				throw new IOException("cannot decode " + name);
			return new Image(bitmap);
		}
	}

	/** A mutable, transparent ARGB image. */
	public static Image create(int w, int h) {
		return new Image(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}
}
