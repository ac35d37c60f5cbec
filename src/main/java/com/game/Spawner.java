package com.game;

/** Monster spawning switch; cleared when the player quits to the title. */
public final class Spawner {
	public static boolean enabled = true;
}
