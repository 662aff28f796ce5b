/*
 * Declares only the nested callback, which takes an item key and its new CacheState.
 */
package com.talmenix.bukuini.dwian868;

/**
 * Marks a watcher of cache item states. CacheStatusCallback is told each state change of an item
 * in an AudioCacheMap.
 */
public interface CacheStatusListener
{
	interface CacheStatusCallback
	{
		void onStatusChanged(String key, CacheItem.CacheState newState);
	}
}
