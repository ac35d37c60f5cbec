package com.game;

import android.graphics.Point;

/** Screen geometry for the joystick. */
final class Geometry {
	/** Angle from a to b in radians, screen coordinates (y down). */
	static double angleBetween(Point a, Point b) {
		return Math.atan2(b.y - a.y, b.x - a.x);
	}

	/** Rounded distance between two points. */
	static int distance(int x1, int y1, int x2, int y2) {
		return (int) Math.round(Math.sqrt((double) (x2 - x1) * (x2 - x1) + (double) (y2 - y1) * (y2 - y1)));
	}
}
