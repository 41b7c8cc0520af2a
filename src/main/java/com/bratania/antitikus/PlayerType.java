/*
 * STREAM is the sole constant, so valueOf accepts no other name.
 */
package com.bratania.antitikus;

/**
 * The kind of player AudioService uses; stored by name in the preferences.
 */
public enum PlayerType {
	STREAM
}
