package com.game;

/** One roster entry; flags[3] = -1 marks it unplaced when the session ends. */
public final class Entry {
	public byte[] flags = new byte[4];
}
