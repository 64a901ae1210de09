package com.Calvitro.DJMAAFKANLAHOFFLINE;

/**
 * How podcast episodes are played. STREAM is ordinal 0, the PLAYER_TYPE the screens send.
 */
public enum PlayerType {
	STREAM
}
