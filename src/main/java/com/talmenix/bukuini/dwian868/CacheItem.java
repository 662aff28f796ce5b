/*
 * Holds one cache entry as public mutable fields; empty() gives an uncached NONE item with an
 * empty path and progress 0.
 */
package com.talmenix.bukuini.dwian868;

/**
 * One download-cache entry: whether the file is cached, the file's path, the item's state and
 * the saved playback position.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;
	/** Path of the cached file, "" until one is assigned. */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** Saved playback position. */
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}

	/**
	 * A field-by-field copy, and the String is immutable, so changing either item's fields
	 * afterwards leaves the other as it was.
	 */
	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.cached = cached;
		item.fileName = fileName;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
