package compat.micro.edition.media;

import android.media.MediaPlayer;

/** One loaded track. A track the player cannot play in its state is skipped. */
public final class Sound {
	private final MediaPlayer player;

	Sound(MediaPlayer player) {
		this.player = player;
	}

	/** Starts the track; a playing effect starts over, playing looped music goes on. */
	public void play() {
		try {
			if (!player.isPlaying())
				player.start();
			else if (!player.isLooping())
				player.seekTo(0);
		} catch (IllegalStateException e) {
		}
	}

	public void stop() {
		try {
			player.stop();
		} catch (IllegalStateException e) {
		}
	}

	public void release() {
		player.release();
	}

	/** The game passes -1 for music (full volume, looped) and 1 for effects (full, once); 0 mutes. */
	public void setVolume(int level) {
		float volume = level == 0 ? 0 : 1;
		player.setVolume(volume, volume);
		player.setLooping(level < 0);
	}
}
