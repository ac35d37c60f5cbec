package com.game;

/** Build-time switches. */
public final class Config {
	/** true: five title buttons and the title text in strings[0] instead of strings[11]. */
	public static boolean largeScreen = false;
}
