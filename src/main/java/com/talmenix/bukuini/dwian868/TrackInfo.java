/*
 * Reads three tags from a MediaMetadataRetriever, replacing absent ones with "". It returns no
 * object when the file has none of them.
 */
package com.talmenix.bukuini.dwian868;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one audio file shown in the track-info dialog: artist, album and year ("" when missing).
 */
final class TrackInfo {
	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the tags from a retriever whose data source is set, then releases it. Returns null
	 * when all three are empty.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// read always releases the retriever, so callers must not use it again afterwards.
		release(retriever);
		// The joined string is empty only when all three tags are empty, e.g. only a year gives a
		// TrackInfo with "" for artist and album.
		return (info.artist + info.album + info.year).length() == 0 ? null : info;
	}

	/** Releases a retriever; its failure changes nothing. */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch(Exception e) {
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a missing tag; here it becomes "" so the fields are never
		// null.
		return value == null ? "" : value;
	}
}
