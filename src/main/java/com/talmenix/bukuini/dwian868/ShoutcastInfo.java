/*
 * Holds the values parsed from the stats page. parse finds the body, strips any tags, splits on
 * commas and fills the fields, and returns null for anything else.
 */
package com.talmenix.bukuini.dwian868;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's stats from its SHOUTcast v1 page /7.html. The shared empty() instance stands
 * for "no stats"; the screens test for it by identity.
 */
final class ShoutcastInfo {
	/**
	 * All counts are 0 and the title is "". Its fields are public and mutable, yet shared by every
	 * caller of empty(), so they must not be changed.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Stream status: 0 offline, otherwise online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The current song title, never null. */
	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads the page, whose body text is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
	 * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE (the title may hold commas). Returns null
	 * when the page does not have that form.
	 */
	static ShoutcastInfo parse(String page) {
		Matcher body = BODY.matcher(page);
		if(!body.find()) return null;
		// The limit of 7 keeps commas inside the title, e.g. "12,1,30,100,9,128,Song, Part 2"
		// gives the title "Song, Part 2".
		String[] values = body.group(1).replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six commas gives fewer than seven values and returns null.
		if(values.length < 7) return null;
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.status = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
		} catch(NumberFormatException e) {
			return null;
		}
		// Unlike the numbers, the title is not trimmed, so spaces after its comma are kept.
		info.songTitle = values[6];
		return info;
	}
}
