/*
 * Lists the playback modes, which are stored and read back by constant name.
 */
package com.talmenix.bukuini.dwian868;

/**
 * How remote audio is played: STREAM plays it straight from its URL.
 */
public enum StreamType {
	STREAM
}
