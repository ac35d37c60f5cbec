/*
 * Names three tracker kinds: app, global and e-commerce.
 */
package com.obvator.lostKingdom;

public enum TrackerType {
	APP_TRACKER,

	GLOBAL_TRACKER,

	ECOMMERCE_TRACKER,
	
}
