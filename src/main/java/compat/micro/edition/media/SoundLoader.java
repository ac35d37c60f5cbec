package compat.micro.edition.media;

import android.media.MediaPlayer;

import com.obvator.lostKingdom.GameActivity;

import java.io.IOException;

public final class SoundLoader {
	/** Prepares raw resource resId; throws when it is missing or cannot be played. */
	public static Sound load(int resId) throws IOException {
		MediaPlayer player = MediaPlayer.create(GameActivity.getInstance(), resId);
		if (player == null)
			throw new IOException("cannot play raw resource 0x" + Integer.toHexString(resId));
		return new Sound(player);
	}
}
