package com.game;

/** Map names for the banner, one per map index (the lines of strings[7], set in state 107). */
public final class Texts {
	public static String[] names = new String[0];
}
