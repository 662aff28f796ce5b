/*
 * Thread-safe record of download-cache items keyed by uri. Setters create an item on first touch
 * through item(). Getters never add one and hand out copies, or CacheItem.empty() for an unknown
 * uri, so editing a returned item never changes the map. mergeFrom joins two maps by progress
 * rank, createPath picks a free file name, and read and write turn the map into one JSON object
 * and back.
 */
package com.talmenix.bukuini.dwian868;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's items by uri: state, cached flag, file path and saved position. Every
 * method locks the map, since the screens' sync tasks and the cache services read and write it
 * off the main thread. getItem returns a copy. It is stored as one JSON object keyed by uri.
 */
public class AudioCacheMap
{
	public interface MapListener
	{
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public MapListener mapListener;
	/**
	 * volatile because setState reads it outside the lock while another thread may set it.
	 */
	public volatile CacheStatusListener.CacheStatusCallback statusCallback;
	private final Map<String,CacheItem> items = new HashMap<String,CacheItem>();

	public AudioCacheMap(MapListener listener)
	{
		mapListener = listener;
	}

	/** The item of uri, created on first use. */
	private CacheItem item(String uri)
	{
		// Callers hold the lock, except read, which fills a new map that no other thread can see
		// yet.
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri,item);
		}
		return item;
	}

	public synchronized boolean hasItem(String uri)
	{
		return items.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String uri)
	{
		return getItem(uri).state;
	}

	/**
	 * statusCallback is told only of a real change, outside the lock.
	 */
	public void setState(String uri,CacheItem.CacheState state)
	{
		synchronized (this)
		{
			CacheItem item = item(uri);
			// A repeated state returns early, so listeners get no duplicate event, but an unknown
			// uri has still gained an item by now.
			if (item.state == state)
				return;
			item.state = state;
		}
		// Read once into a local so the null check and the call use the same callback; the call
		// comes after the lock is released, so a slow listener does not hold up other threads.
		CacheStatusListener.CacheStatusCallback callback = statusCallback;
		if (callback != null)
		{
			callback.onStatusChanged(uri,state);
		}
	}

	public synchronized boolean isCached(String uri)
	{
		return getItem(uri).cached;
	}

	public synchronized void setCached(String uri,boolean cached)
	{
		item(uri).cached = cached;
	}

	public synchronized String getPath(String uri)
	{
		return getItem(uri).fileName;
	}

	public synchronized void setPath(String uri,String path)
	{
		item(uri).fileName = path;
	}

	public synchronized void setProgress(String uri,int progress)
	{
		item(uri).progress = progress;
	}

	/**
	 * Adds the other map's items this one lacks. Where both hold a uri, the other's item replaces
	 * this one only if it got further towards a local file (see rank); on a tie this one stays.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String,CacheItem> others;
		// Other's items are copied under its lock and merged under this one, so the two locks are
		// never held together and two maps merging into each other cannot deadlock.
		synchronized (other)
		{
			others = new HashMap<String,CacheItem>(other.items);
			for (Map.Entry<String,CacheItem> e : others.entrySet())
				e.setValue(e.getValue().copy());
		}
		synchronized (this)
		{
			for (Map.Entry<String,CacheItem> e : others.entrySet())
			{
				CacheItem mine = items.get(e.getKey());
				// Example: this map holds u as QUEUED (rank 1) and other holds it as DOWNLOADING
				// (rank 2), so other's copy replaces it; if both are DOWNLOADED (3 each), this one
				// stays.
				if (mine == null || rank(e.getValue()) > rank(mine))
					items.put(e.getKey(),e.getValue());
			}
		}
	}

	/** Cached or downloaded 3, downloading 2, queued 1, anything else 0. */
	private static int rank(CacheItem item)
	{
		// The cached flag outranks the state, so a cached item whose state says QUEUED still ranks
		// 3.
		if (item.cached || item.state == CacheItem.CacheState.DOWNLOADED)
			return 3;
		if (item.state == CacheItem.CacheState.DOWNLOADING)
			return 2;
		return (item.state == CacheItem.CacheState.QUEUED) ? 1 : 0;
	}

	/**
	 * A path in getDirectory() named after the uri's last segment, numbered ("1_name", ...) while
	 * that file exists or another item uses it.
	 */
	public synchronized String createPath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		// Characters other than word characters, dots and hyphens become underscores; example: a
		// last segment of "song one.mp3" becomes song_one.mp3.
		name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^\\w.-]","_");
		File file = new File(getDirectory(),name);
		// Example: if song.mp3 exists, the loop tries 1_song.mp3, then 2_song.mp3, stopping at a
		// name that is neither on disk nor any item's fileName, even an item whose file is not yet
		// written.
		for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++)
		{
			file = new File(getDirectory(),n + "_" + name);
		}
		return file.getPath();
	}

	private boolean isPathUsed(String path)
	{
		for (CacheItem item : items.values())
		{
			if (path.equals(item.fileName))
				return true;
		}
		return false;
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),"AudioCache").getPath();
	}

	/** Reads a map written by write, closing the stream. */
	public static AudioCacheMap read(InputStream in,MapListener listener) throws IOException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer,0,n);
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			AudioCacheMap map = new AudioCacheMap(listener);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String uri = keys.next();
				JSONObject o = json.getJSONObject(uri);
				CacheItem item = map.item(uri);
				item.cached = o.getBoolean("cached");
				item.fileName = o.getString("fileName");
				// A missing field throws JSONException and an unknown state name throws
				// IllegalArgumentException; both become IOException below, so one bad entry fails
				// the whole read.
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
				item.progress = o.getInt("progress");
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e.getMessage(),e);
		}
		finally
		{
			in.close();
		}
	}

	/** Writes the map as JSON, closing the stream. */
	public void write(OutputStream out) throws IOException
	{
		try
		{
			JSONObject json = new JSONObject();
			// Only building the JSON needs the lock; the write to out happens after it is
			// released.
			synchronized (this)
			{
				for (Map.Entry<String,CacheItem> e : items.entrySet())
				{
					CacheItem item = e.getValue();
					json.put(e.getKey(),new JSONObject().put("cached",item.cached).put("fileName",item.fileName)
							.put("state",item.state.name()).put("progress",item.progress));
				}
			}
			out.write(json.toString().getBytes("UTF-8"));
		}
		catch (JSONException e)
		{
			throw new IOException(e.getMessage(),e);
		}
		finally
		{
			out.close();
		}
	}
}
