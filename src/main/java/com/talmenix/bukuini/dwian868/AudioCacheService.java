/*
 * Keeps an in-memory map of downloaded audio, keyed by source URI, for one named cache file at a
 * time. It drives the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services and handles the local broadcasts they send back through four inner receivers. Callers
 * bind to it or send onStartCommand actions. downloadAudio queues a download, and the downloader's
 * broadcasts update item state, the progress notification, the pending set and the activeDownloads
 * count that keeps the service in the foreground. A static registry holds maps by file name, and
 * change and save timestamps let saveIfChanged write the current map only when it is dirty.
 * onCreate must run first, because it sets up the broadcaster, the notification channel and the
 * receivers that every other path relies on.
 */
package com.talmenix.bukuini.dwian868;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener
{
	/**
	 * Turns FileDownloader broadcasts into map updates, re-broadcasts and changes to the pending
	 * set and download count. A broadcast is acted on only when its cache file name equals
	 * currentFileName or its URI is already an item of the current map. Downloads started for a
	 * cache that has since been switched away get no handling here except the hand-off to
	 * AudioCacheUpdater on DOWNLOADED.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c,Intent i)
		{
			final String action = i.getAction();
			String file_name = i.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			// downloadAudio and cancelDownload stamp each request with the cache file name current
			// at that moment. For example, a download queued under cache "a" that reports after a
			// switch to "b" gets false here.
			boolean is_current_cache = (file_name != null && file_name.equals(currentFileName));
			if ("com.talmenix.bukuini.dwian868.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String s = i.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (s != null && s.length() > 0 && (is_current_cache || cacheMap.hasItem(s)))
				{
					// s is reused for the target path, so the URI is read from the intent again
					// for the state change and the pending set.
					s = i.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					cacheMap.setState(i.getStringExtra(AudioCacheService.EXTRA_FROM_URI),CacheItem.CacheState.DOWNLOADING);
					String from_uri = i.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
					// A set keeps one copy of the URI. Marking it pending here lets the later
					// DOWNLOADED, CANCELLED or ERROR broadcast take the branch that lowers
					// activeDownloads.
					addPendingDownload(from_uri);
					broadcastDownloading(from_uri,s);
				}
			}
			// This if starts a new chain with PROGRESS as its else branch. Each action string
			// matches only one branch, so at most one branch of the receiver runs per broadcast.
			if ("com.talmenix.bukuini.dwian868.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// Set when the item is handled, then cleared below for a URI that is neither
				// current nor pending, so only downloads this service counted lower
				// activeDownloads.
				boolean decrement_download_count = false;
				String from_uri = i.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (from_uri != null && from_uri.length() > 0)
				{
					if (is_current_cache || cacheMap.hasItem(from_uri))
					{
						decrement_download_count = true;
						String path = i.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						// The item is marked cached and DOWNLOADED before the autoplay intent is
						// sent.
						cacheMap.setCached(from_uri,true);
						cacheMap.setState(from_uri,CacheItem.CacheState.DOWNLOADED);
						// The autoplay flag and PendingIntent are read from the broadcast's
						// extras, where downloadAudio put them on the request. A cancelled
						// PendingIntent is skipped and the rest of the handling goes on.
						if (i.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false))
						{
							Parcelable autoplay_intent_parcel = i.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
							if (autoplay_intent_parcel != null)
							{
								PendingIntent autoplay_intent = (PendingIntent)autoplay_intent_parcel;
								if (autoplay_intent != null)
								{
									try
									{
										autoplay_intent.send();
									}
									catch (PendingIntent.CanceledException e)
									{
										/* Do nothing if the pending intent is cancelled */
									}
								}
							}
						}
						// Example: when is_current_cache is false and the URI is not pending, this
						// service did not count the download, so the count is left as it is.
						if (!is_current_cache && !isPending(from_uri))
						{
							decrement_download_count = false;
						}
						// pendingDownloads is dropped to null once empty. isPending treats null as
						// empty, and addPendingDownload creates a new set.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// Announced before the count drops, so listeners hear of the file before
						// the service saves and leaves the foreground.
						broadcastDownloaded(from_uri,path);
						if (decrement_download_count)
						{
							activeDownloads--;
							// The count is clamped at zero. When the last download ends, the map
							// is saved if dirty, and stopForeground(true) also removes the
							// download notification.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				/* If this is not the current cache, use AudioCacheUpdater to process the download. */
				if (!is_current_cache)
				{
					// The hand-off needs a non-empty cache file name, URI and target path; a
					// broadcast missing any of them is dropped. When the URI is also an item of
					// the current map, the block above has already updated it and this still runs.
					String to_path = i.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					if (file_name != null && !file_name.isEmpty() && from_uri != null && !from_uri.isEmpty() && to_path != null && !to_path.isEmpty())
					{
						// All extras of the downloader broadcast, autoplay ones included, are
						// copied first. The file name, key and path are then set under
						// EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY and EXTRA_PATH. Broadcasts with
						// AudioCacheUpdater actions come back to AudioCacheUpdaterReceiver.
						Intent cache_update = new Intent("com.talmenix.bukuini.dwian868.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(), AudioCacheUpdater.class);
						if (i != null)
						{
							cache_update.putExtras(i.getExtras());
						}
						cache_update.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,file_name);
						cache_update.putExtra(AudioCacheService.EXTRA_KEY,from_uri);
						cache_update.putExtra(AudioCacheService.EXTRA_PATH,to_path);
						// Started with startForegroundService, which from Android O on requires
						// the started service to call startForeground promptly.
						ContextCompat.startForegroundService(AudioCacheService.this,cache_update);
					}
				}
			}
			else
			if ("com.talmenix.bukuini.dwian868.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Progress only refreshes the shared notification and changes no map state.
				final String from_uri = i.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (from_uri != null && from_uri.length() > 0 && (is_current_cache || cacheMap.hasItem(from_uri)))
				{
					long progress_bytes = i.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES,0);
					long total_bytes = i.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES,0);
					String to_path = i.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					String filename_only = "";
					if (to_path != null)
					{
						filename_only = to_path;
						// Keeps the part after the last separator, trying '/' first and a
						// backslash only when there is no '/'. Example: "/music/ep1.mp3" gives
						// "ep1.mp3", and a path with no separator is shown whole.
						int last_separator = to_path.lastIndexOf('/');
						if (last_separator < 0)
						{
							last_separator = to_path.lastIndexOf('\\');
						}
						if (last_separator >= 0)
						{
							filename_only = filename_only.substring(last_separator + 1);
						}
					}
					NotificationCompat.Builder builder = getNotificationBuilder();
					builder.setContentText(filename_only);
					// Both counts default to 0 when absent and are cast to int. The bar is
					// determinate because the last argument is false.
					builder.setProgress((int)total_bytes,(int)progress_bytes,false);
					Notification notification = builder.build();
					// The id matches the one passed to startForeground in downloadAudio, so this
					// replaces the foreground notification instead of posting a second one.
					notificationManager.notify(R.id.audio_download_notification,notification);
				}
			}
			// Any known item is marked CANCELLED, but the pending set and count change only for
			// downloads this service counted, as in the DOWNLOADED branch.
			if ("com.talmenix.bukuini.dwian868.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String from_uri = i.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (from_uri != null && from_uri.length() > 0 && (is_current_cache || cacheMap.hasItem(from_uri)))
				{
					cacheMap.setState(from_uri,CacheItem.CacheState.CANCELLED);
					if (is_current_cache || isPending(from_uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.talmenix.bukuini.dwian868.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String from_uri = i.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (from_uri != null && from_uri.length() > 0 && (is_current_cache || cacheMap.hasItem(from_uri)))
				{
					cacheMap.setState(from_uri,CacheItem.CacheState.ERROR);
					final String error_message = i.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
					// A supplied message travels as broadcastErrorMessage sends it: the message in
					// EXTRA_ERROR_MESSAGE, the key in EXTRA_FILE.
					if (error_message != null && error_message.length() > 0)
					{
						Intent intent = new Intent();
						intent.setAction(AudioCacheService.BROADCAST_ERROR);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,error_message);
						intent.putExtra(AudioCacheService.EXTRA_FILE,from_uri);
						localBroadcast.sendBroadcast(intent);
					}
					else
					{
						// With no message, the generic error carries an empty EXTRA_FILE, so
						// listeners cannot tell which URI failed.
						broadcastError();
					}
					// Same bookkeeping as CANCELLED: only a counted download lowers
					// activeDownloads.
					if (is_current_cache || isPending(from_uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the AudioCacheSaver outcome for the file named in savingFileName; a broadcast for
	 * any other name is ignored. Every outcome clears savingFileName so startSave accepts that
	 * name again, then starts any load waiting in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c,Intent i)
		{
			final String action = i.getAction();
			if ("com.talmenix.bukuini.dwian868.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = i.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					// lastSaveTime moves only on a successful save, so after a cancel or error
					// hasChangedSinceSave stays true and the next saveIfChanged retries. It takes
					// the time the save started, so a change made while it ran is saved later.
					lastSaveTime = savingStartTime;
					broadcastAudioCacheSaved(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else
			if ("com.talmenix.bukuini.dwian868.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = i.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					// A cancelled or failed save leaves lastSaveTime alone, so the map still
					// counts as changed and the next saveIfChanged tries again.
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else
			if ("com.talmenix.bukuini.dwian868.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = i.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. EXTRA_MERGE_AND_DELETE tells the two kinds of request
	 * apart: true comes from requestLoad, which merges another cache file into the current one and
	 * deletes it, and false comes from startLoad, which loads the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c,Intent i)
		{
			final String action = i.getAction();
			if ("com.talmenix.bukuini.dwian868.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = i.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					final boolean merge_and_delete = i.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,false);
					if (merge_and_delete)
					{
						// filename must differ from currentFileName; a merge request naming the
						// current file is ignored.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
						{
							// The loaded map is looked up in the shared registry under the file's
							// name. If none is registered, nothing happens and the file is kept.
							AudioCacheMap loaded_map = getCacheMap(filename);
							if (loaded_map != null)
							{
								// The loaded map takes this service's listeners before it becomes
								// current, so its later status changes and delete results are
								// broadcast.
								loaded_map.mapListener = mapListener;
								loaded_map.statusCallback = statusListener;
								if (loaded_map != cacheMap && cacheMap != null)
								{
									// The loaded map absorbs the current items and then replaces
									// cacheMap. It is registered under currentFileName, not under
									// the loaded file's name.
									loaded_map.mergeFrom(cacheMap);
								}
								cacheMap = loaded_map;
								putCacheMap(currentFileName,cacheMap);
								/* The loaded file has been merged into the current cache; delete it. */
								final File file = getFileStreamPath(filename);
								final String path = (file != null) ? file.getAbsolutePath() : null;
								// The file is looked up in the app's private files directory,
								// deleted in the background, and the delete result is ignored.
								if (file != null && file.exists())
								{
									FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onDeleteFinished(boolean result)
										{
										}
									});
									deleter.execute(path);
								}
								// Marking the name not found and dropping it from the registry
								// stop requestLoad and getCacheMap from finding it again.
								// lastChangeTime makes the merged map dirty, so the next
								// saveIfChanged writes it.
								markNotFound(AudioCacheService.this,filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else
					{
						// A plain load is applied only while its file is still current; if
						// setCurrentCache has moved on, the result is dropped.
						if (filename.equals(currentFileName))
						{
							// autoload true makes switchToCache merge the items already in memory
							// into the map registered for the file, then make that map current.
							switchToCache(filename,true);
							if (filename.equals(pendingFileName))
							{
								pendingFileName = "";
							}
							// A finished load counts as a change, so the next saveIfChanged writes
							// the merged map back.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			}
			else
			if ("com.talmenix.bukuini.dwian868.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Only the load that startLoad is tracking is reported, because merge requests
				// never set loadingFileName.
				final String filename = i.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else
			if ("com.talmenix.bukuini.dwian868.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = i.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				final boolean merge_and_delete = i.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,false);
				// A missing merge source is remembered in preferences so requestLoad stops asking
				// for it. A missing current file is reported as a generic error.
				if (merge_and_delete)
				{
					markNotFound(AudioCacheService.this,filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else
			if ("com.talmenix.bukuini.dwian868.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = i.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				final boolean merge_and_delete = i.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,false);
				// Errors on merge requests are ignored and the file is not marked, so a later
				// requestLoad tries it again.
				if (!merge_and_delete)
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that finished under a cache file that was no
	 * longer current. For example, a URI queued under cache "a" and finished after a switch to "b"
	 * skips the map update in FileDownloaderReceiver but is still pending, so SAVED here removes
	 * it and lowers activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c,Intent i)
		{
			final String action = i.getAction();
			if ("com.talmenix.bukuini.dwian868.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = i.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					final String path = i.getStringExtra(AudioCacheService.EXTRA_PATH);
					// Here autoplay fires only after the updater has reported SAVED for the
					// non-current file.
					boolean autoplay = i.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false);
					if (autoplay)
					{
						Parcelable autoplay_intent_parcel = i.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if (autoplay_intent_parcel != null)
						{
							PendingIntent autoplay_intent = (PendingIntent)autoplay_intent_parcel;
							if (autoplay_intent != null)
							{
								try
								{
									autoplay_intent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									/* Do nothing if the pending intent is cancelled */
								}
							}
						}
					}
					// A key that FileDownloaderReceiver has already taken off the pending set is
					// only announced, so the count is lowered once per download.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key,path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key,path);
					}
				}
			}
			else
			if ("com.talmenix.bukuini.dwian868.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Cancel and error from the updater only undo the bookkeeping of a pending key and
				// send no broadcast.
				final String key = i.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else
			if ("com.talmenix.bukuini.dwian868.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = i.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Name of the cache file whose map is in cacheMap; it stays empty until setCurrentCache or a
	 * switch picks one. It is stamped on each download and cancel request.
	 */
	private String currentFileName = "";
	/**
	 * A cache file whose load waits for the running save to end. The saver receiver starts it, and
	 * startLoad clears it.
	 */
	private String pendingFileName = "";
	/**
	 * Wall-clock millis of the last status change or applied load, compared with lastSaveTime by
	 * hasChangedSinceSave.
	 */
	private long lastChangeTime = 0;
	/**
	 * Takes the value of savingStartTime only when a save reports SAVED.
	 */
	private long lastSaveTime = 0;
	/**
	 * When the running save began; it becomes lastSaveTime on success.
	 */
	private long savingStartTime = 0;
	/**
	 * The names being loaded and saved start null, and onCreate sets them to empty. While a job
	 * runs, they stop a second request for the same name from starting.
	 */
	private String loadingFileName;
	private String savingFileName;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads that keep the service in the foreground; every decrement is followed by a clamp at
	 * zero.
	 */
	private int activeDownloads;
	/**
	 * When non-null, receives each status change after it has been broadcast.
	 */
	private CacheStatusListener.CacheStatusCallback listener;
	/**
	 * URIs whose download this service started, or saw begin, and has not yet seen end; null
	 * stands for empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Set in onCreate. Every broadcast helper uses it, so none may run before onCreate.
	 */
	LocalBroadcastManager localBroadcast;

	/**
	 * Extra keys shared with FileDownloader, AudioCacheSaver, AudioCacheLoader and
	 * AudioCacheUpdater; both sides of an intent must use the same key.
	 */
	public final static String EXTRA_ERROR_MESSAGE = "com.talmenix.bukuini.dwian868.extra.ERROR_MESSAGE";
	public final static String EXTRA_FROM_URI = "com.talmenix.bukuini.dwian868.extra.FROM_URI";
	public final static String EXTRA_KEY = "com.talmenix.bukuini.dwian868.extra.KEY";
	public final static String EXTRA_OVERWRITE = "com.talmenix.bukuini.dwian868.extra.OVERWRITE";
	public final static String EXTRA_PATH = "com.talmenix.bukuini.dwian868.extra.PATH";
	public final static String EXTRA_TO_PATH = "com.talmenix.bukuini.dwian868.extra.TO_PATH";
	public final static String EXTRA_AUTOPLAY = "com.talmenix.bukuini.dwian868.extra.AUTOPLAY";
	public final static String EXTRA_AUTOPLAY_INTENT = "com.talmenix.bukuini.dwian868.extra.AUTOPLAY_INTENT";
	public final static String EXTRA_ACCEPT_HEADER = "com.talmenix.bukuini.dwian868.extra.ACCEPT_HEADER";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talmenix.bukuini.dwian868.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_FILENAME = "com.talmenix.bukuini.dwian868.extra.FILENAME";
	public final static String EXTRA_FILE = "com.talmenix.bukuini.dwian868.extra.FILE";
	public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.talmenix.bukuini.dwian868.extra.AUDIO_CACHE_FILENAME";
	public final static String EXTRA_STATUS = "com.talmenix.bukuini.dwian868.extra.STATUS";
	public final static String EXTRA_PROGRESS_BYTES = "com.talmenix.bukuini.dwian868.extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = "com.talmenix.bukuini.dwian868.extra.TOTAL_BYTES";
	public final static String EXTRA_MERGE_AND_DELETE = "com.talmenix.bukuini.dwian868.extra.MERGE_AND_DELETE";
	public final static String EXTRA_TIMESTAMP = "com.talmenix.bukuini.dwian868.extra.TIMESTAMP";
	public final static String EXTRA_ONLY_IF_CHANGED = "com.talmenix.bukuini.dwian868.extra.ONLY_IF_CHANGED";

	/**
	 * onStartCommand dispatches on ACTION_START, ACTION_SAVE_CACHE, ACTION_LOAD_CACHE,
	 * ACTION_DOWNLOAD and ACTION_DELETE. The BROADCAST_ values are sent through the
	 * LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	public final static String ACTION_START = "com.talmenix.bukuini.dwian868.AudioCache.action.START";
	public final static String ACTION_LOAD_CACHE = "com.talmenix.bukuini.dwian868.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SAVE_CACHE = "com.talmenix.bukuini.dwian868.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_DOWNLOAD = "com.talmenix.bukuini.dwian868.AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = "com.talmenix.bukuini.dwian868.AudioCache.action.DELETE";
	public final static String ACTION_SET_ITEM = "com.talmenix.bukuini.dwian868.AudioCache.action.SET_ITEM";
	public final static String BROADCAST_STATUS_CHANGE = "com.talmenix.bukuini.dwian868.AudioCache.broadcast.STATUS_CHANGE";
	public final static String BROADCAST_DOWNLOADING = "com.talmenix.bukuini.dwian868.AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_DOWNLOADED = "com.talmenix.bukuini.dwian868.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_ALREADY_IN_CACHE = "com.talmenix.bukuini.dwian868.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_DELETED = "com.talmenix.bukuini.dwian868.AudioCache.broadcast.DELETED";
	public final static String BROADCAST_SAVED = "com.talmenix.bukuini.dwian868.AudioCache.broadcast.SAVED";
	public final static String BROADCAST_LOADED = "com.talmenix.bukuini.dwian868.AudioCache.broadcast.LOADED";
	public final static String BROADCAST_CANCELLED = "com.talmenix.bukuini.dwian868.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_ERROR = "com.talmenix.bukuini.dwian868.AudioCache.broadcast.ERROR";
	/**
	 * SharedPreferences file holding a "notfound_" flag per cache file name, written by
	 * markNotFound and read by requestLoad.
	 */
	public static final String PREF_NAME = "AudioCacheService";

	/**
	 * The maps are static, so other classes can reach them by file name through getCacheMap and
	 * putCacheMap, and they outlive a service instance. ConcurrentHashMap rejects null values, so
	 * a null map removes the entry instead.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * A null or empty name is ignored. startSave, switchToCache, setCurrentCache and the merge
	 * path all register maps here.
	 */
	public static void putCacheMap(final String filename,AudioCacheMap map)
	{
		if (filename == null || filename.length() <= 0)
			return;
		if (AudioCacheService.cacheMaps == null)
		{
			AudioCacheService.cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
		}
		if (AudioCacheService.cacheMaps != null)
		{
			if (map != null)
			{
				AudioCacheService.cacheMaps.put(filename,map);
			}
			else
			{
				AudioCacheService.cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before anything has been registered, or for an unknown name.
	 */
	public static AudioCacheMap getCacheMap(final String filename)
	{
		if (filename == null || filename.length() <= 0 || AudioCacheService.cacheMaps == null)
			return null;
		return AudioCacheService.cacheMaps.get(filename);
	}

	/**
	 * Attached to every map this service creates or takes from the registry. It turns delete
	 * results into DELETED broadcasts or an error message naming the path.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
	{
		@Override
		public void onDeleteResult(String from_uri,String to_path,boolean success)
		{
			if (success)
			{
				broadcastDeleted(from_uri,to_path);
			}
			else
			{
				broadcastErrorMessage(from_uri,getString(R.string.unable_to_delete_file,to_path));
			}
		}
	};

	/**
	 * The current map, usable before any cache file is chosen. onCreate replaces a null or
	 * AudioCacheMap.EMPTY map, and onDestroy detaches and clears it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Every state change stamps lastChangeTime, which makes hasChangedSinceSave true, then is
	 * broadcast and forwarded.
	 */
	private CacheStatusListener.CacheStatusCallback statusListener = new CacheStatusListener.CacheStatusCallback()
	{
		@Override
		public void onStatusChanged(String key,CacheItem.CacheState new_state)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key,new_state);
			if (listener != null)
			{
				listener.onStatusChanged(key,new_state);
			}
		}
	};

	private void broadcastStatusChange(final String key, CacheItem.CacheState new_state)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out as its enum name, so DOWNLOADED becomes the string "DOWNLOADED", and
		// the key goes under EXTRA_FILE.
		intent.putExtra(EXTRA_STATUS,new_state.name());
		intent.putExtra(EXTRA_FILE,key);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * filename must not be null. Choosing the name already current does nothing. Choosing a first
	 * name merges in the items added before any cache was chosen. Otherwise the current map is
	 * registered and saved under its own name, and the new file's map replaces it without a merge.
	 */
	public final void setCurrentCache(final String filename)
	{
		if (filename.length() > 0)
		{
			boolean current_retained = false;
			if (cacheMap != null)
			{
				if (filename.equals(currentFileName))
				{
					/* This file is the current one. Don't do anything. */
					current_retained = true;
				}
				else
				{ /* currentFileName is a different file than the requested one. */
					if (currentFileName != null && currentFileName.length() > 0)
					{
						/* Both currentFileName and filename are defined and are different.
						 * Save the current cache.
						 */
						putCacheMap(currentFileName,cacheMap);
						// The old map stays registered under its name, so the switch below does
						// not lose it and a later switch back reuses it instead of loading.
						saveCache(currentFileName);
					}
					else
					{
						/* No current file yet: switch and merge the in-memory items. */
						switchToCache(filename,true);
						return;
					}
				}
			}
			if (!current_retained)
			{
				// Also reached when cacheMap is null, as after onDestroy.
				switchToCache(filename,false);
		    }
		}
	}

	/**
	 * Static so it can take any Context. apply writes asynchronously, and a null or empty name is
	 * ignored.
	 */
	private static void markNotFound(final Context context,final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename,true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * These delegators do nothing, or return a default, when cacheMap is null, as after onDestroy.
	 */
	public final void setItemStatus(final String key,CacheItem.CacheState state)
	{
		if (cacheMap != null)
		{
			cacheMap.setState(key,state);
		}
	}

	public final void setItemFlag(final String key,boolean flag)
	{
		if (cacheMap != null)
		{
			cacheMap.setCached(key,flag);
		}
	}

	public final void setProgress(final String key,int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key,progress);
		}
	}

	public final CacheItem getCacheItem(final String key)
	{
		CacheItem item;
		if (cacheMap != null)
		{
			item = cacheMap.getItem(key);
		}
		else
		{
			// Returns CacheItem.empty() rather than null, so callers need no null check on this
			// path.
			item = CacheItem.empty();
		}
		return item;
	}

	public final boolean hasItem(final String key)
	{
		boolean result = false;
		if (cacheMap != null)
		{
			result = cacheMap.hasItem(key);
		}
		return result;
	}

	public final boolean isCached(final String key)
	{
		boolean result = false;
		if (cacheMap != null)
		{
			result = cacheMap.isCached(key);
		}
		return result;
	}

	public final String getFilePath(final String key)
	{
		// Empty string when there is no map; otherwise whatever the map stores for the key.
		String result = "";
		if (cacheMap != null)
		{
			result = cacheMap.getPath(key);
		}
		return result;
	}

   /**
	* Downloads audio to the cache.  This is a convenience method to call
	* downloadAudio() with default parameters: skip download if cached,
	* start immediately and do not autoplay on completion.
	* @param from_uri URI for file to download.
	* @return true if the item is already cached or if the download is started,
	*         otherwise false.
	*/
	public boolean download(final String from_uri)
	{
		return downloadAudio(from_uri,false,false,null);
	}

   /**
	* Removes a downloaded file from the cache.
	* @param key Original URL of the file.
	* @return true if file deletion started,
	*         otherwise false.
	*/
	public boolean deleteCachedFile(final String key)
	{
		// Returns false when the storage holding the cached files is not mounted or the key is
		// not cached. A cached entry with an empty path counts as done. A missing file is only
		// marked not cached and READY, with no broadcast.
		boolean result = false;
		if (cacheMap != null && key != null && key.length() > 0)
		{
			if (NetworkState.hasExternalStorage())
			{
				if (cacheMap.isCached(key))
				{
					final String path = cacheMap.getPath(key);
					if (path != null && path.length() > 0)
					{
						File file = new File(path);
						if (file != null && file.exists())
						{
							// The delete runs in a FileDeleteTask, and true is returned as soon as
							// it starts. The map is updated only when the task reports success.
							FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
							{
								@Override
								public void onDeleteFinished(boolean result)
								{
									if (result)
									{
										cacheMap.setCached(key,false);
										/* The file is gone; mark the item as not cached. */
										cacheMap.setState(key,CacheItem.CacheState.READY);
										broadcastDeleted(key,path);
									}
									else
									{
										broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
									}
								}
							});
							deleter.execute(path);
							result = true;
						}
						else
						{
							cacheMap.setCached(key,false);
							/* The cache file is missing; mark the item as not cached. */
							cacheMap.setState(key,CacheItem.CacheState.READY);
							result = true;
						}
					}
					else
					{
						result = true;
					}
				}
			}
		}
		return result;
	}

   /**
	* Cancels a queued or running download by asking the FileDownloader to
	* stop it.
	* @param key Original URL used to download the file.
	*/
	public void cancelDownload(final String key)
	{
		// Only QUEUED or DOWNLOADING items are sent to FileDownloader, and the map changes later,
		// when its CANCELLED broadcast arrives. The current cache name lets that broadcast pass
		// the receiver's check.
		if (cacheMap != null && key != null && key.length() > 0)
		{
			if (cacheMap != null)
			{
				CacheItem.CacheState downloading_state = cacheMap.getState(key);
				if (downloading_state == CacheItem.CacheState.QUEUED || downloading_state == CacheItem.CacheState.DOWNLOADING)
				{
					final Intent intent = new Intent("com.talmenix.bukuini.dwian868.FileDownloader.action.CANCEL",null,getApplicationContext(), FileDownloader.class);
					intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
					intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP,System.currentTimeMillis());
					intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,currentFileName);
					startService(intent);
				}
			}
		}
	}

   /**
	* Downloads an audio file at the URI in from_uri to the cache.
	*
	* @param from_uri URI of the audio file to be downloaded.
	* @param force_overwrite_disposition If true then any cached item will
	*        be overwritten, if it exists.
	* @param autoplay If true then if the file is successfully downloaded, the
	*        pending intent specified in autoplay_intent will be executed.
	* @param autoplay_intent Intent to execute if autoplay is true and the
	*        download and cache processes succeeded.
	* @return true if the file is already cached or a download was started,
	*         otherwise false.
	*/
	public boolean downloadAudio(final String from_uri,final boolean force_overwrite_disposition,final boolean autoplay,PendingIntent autoplay_intent)
	{
		// Checked before the count rises, so a repeated request for a pending URI returns true
		// without touching activeDownloads or the notification.
		if (isPending(from_uri))
		{
			/* This item is already pending download.  Don't do anything. */
			return true;
		}
		// startForeground runs on every counted call with the shared builder and an empty text;
		// the builder may still hold progress from an earlier download.
		NotificationCompat.Builder builder = getNotificationBuilder();
		builder.setContentText("");
		Notification notification = builder.build();
		// The count rises on every call that gets past the pending check, before the uri is
		// validated. It falls when the receivers handle DOWNLOADED, CANCELLED or ERROR for a
		// pending uri, or SAVED, CANCELLED or ERROR from AudioCacheUpdater, and at the end of this
		// call when no download was started.
		activeDownloads++;
		startForeground(R.id.audio_download_notification,notification);
		boolean result = false;
		// A null map or an empty URI starts nothing and returns false, and the check at the end
		// then undoes the increment.
		if (cacheMap != null && from_uri != null && from_uri.length() > 0)
		{
			boolean do_download = false;
			if (force_overwrite_disposition)
			{
				do_download = true;
			}
			else
			{
				if (!cacheMap.isCached(from_uri))
				{
					do_download = true;
				}
				else
				{
					// Example: an item marked cached whose file no longer exists gets do_download
					// true and is downloaded again.
					String fname = cacheMap.getPath(from_uri);
					do_download = true;
					File file = new File(fname);
					if (file != null && file.exists())
					{
						do_download = false;
						// An existing file resets the item to READY and returns true without
						// involving the downloader.
						cacheMap.setState(from_uri,CacheItem.CacheState.READY);
						result = true;
						/* Broadcast an announcement that the file is in the cache. */
						Intent intent = new Intent();
						intent.setAction(BROADCAST_ALREADY_IN_CACHE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(AudioCacheService.EXTRA_FROM_URI,from_uri);
						intent.putExtra(AudioCacheService.EXTRA_TO_PATH,fname);
						localBroadcast.sendBroadcast(intent);
					}
				}
			}
			if (do_download)
			{
				// Without a network nothing is queued and the result stays false.
				if (NetworkState.isAvailable())
				{
					cacheMap.setState(from_uri,CacheItem.CacheState.QUEUED);
					/* Ensure that the cache folder exists. */
					File audio_dir = new File(cacheMap.getDirectory());
					audio_dir.mkdirs();
					/* Assign the target path for the download. */
					String to_path_name = cacheMap.createPath(from_uri);
					cacheMap.setPath(from_uri,to_path_name);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
					intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getPath(from_uri));
					intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
					intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,autoplay);
					intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,currentFileName);
					intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP,System.currentTimeMillis());
					if (autoplay_intent != null)
					{
						intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,autoplay_intent);
					}
					// The downloader is always told not to overwrite; force_overwrite_disposition
					// only decides whether a download is requested here.
					intent.putExtra(AudioCacheService.EXTRA_OVERWRITE,false);
					ArrayList<String> unacceptable_mime_types_list = new ArrayList<String>();
					unacceptable_mime_types_list.add("text/html");
					intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES,unacceptable_mime_types_list);
					startService(intent);
					// Marking the URI pending after startService is what keeps the increment in
					// place at the end of this method.
					addPendingDownload(from_uri);
					result = true;
				}
			}
		}
		// Example: with no downloads running, a call for a cached item whose file exists raises
		// the count from 0 to 1 and shows the notification, then lowers it back to 0 and leaves
		// the foreground. Unlike the receivers, this path does not call saveIfChanged.
		if (!isPending(from_uri))
		{
			activeDownloads--;
			if (activeDownloads <= 0)
			{
				activeDownloads = 0;
				stopForeground(true);
			}
		}
		return result;
	}

	/* Broadcast announcements */

	public void broadcastDeleted(final String from_uri,final String to_path)
	{
		// Each helper sends a local broadcast with CATEGORY_DEFAULT. A URI travels under
		// EXTRA_FROM_URI, a cache file name under EXTRA_FILENAME and a key under EXTRA_FILE.
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI,from_uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH,to_path);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastDownloading(final String from_uri, final String to_path)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastDownloaded(final String from_uri, final String to_path)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty key marks an error that is not tied to one URI.
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastErrorMessage(final String key,final String error_message)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,error_message);
		intent.putExtra(AudioCacheService.EXTRA_FILE,key);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastAudioCacheSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
		localBroadcast.sendBroadcast(intent);
	}

	void broadcastCancelled(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
		localBroadcast.sendBroadcast(intent);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// Built once and shared by every notification update, so settings made by one caller
			// persist for the next. "audio_cache" is the channel id created in onCreate.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading));
			notificationBuilder.setCategory("service");
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			notificationBuilder.setTicker("");
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		// Setup order matters: the download and broadcast paths use NetworkState and the broadcast
		// manager, and from Android O on the channel must exist before the foreground notification
		// is posted.
		super.onCreate();
		NetworkState.init(this);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			/* Create an Android O notification channel. */
			String id = "audio_cache";
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			// Low importance, hidden on the lock screen, with no badge, lights or vibration.
			NotificationChannel channel = new NotificationChannel(id,name,importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// AudioCacheMap.EMPTY is replaced by a fresh map so items can be stored.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusCallback = statusListener;
		// Each receiver is registered with the LocalBroadcastManager for its own component's
		// actions only.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talmenix.bukuini.dwian868.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.talmenix.bukuini.dwian868.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.talmenix.bukuini.dwian868.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.talmenix.bukuini.dwian868.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.talmenix.bukuini.dwian868.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcast.registerReceiver(downloaderReceiver,filter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talmenix.bukuini.dwian868.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.talmenix.bukuini.dwian868.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.talmenix.bukuini.dwian868.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcast.registerReceiver(saverReceiver,filter);
				// savingFileName and loadingFileName start empty here, so the first startSave or
				// startLoad for any name proceeds.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talmenix.bukuini.dwian868.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.talmenix.bukuini.dwian868.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.talmenix.bukuini.dwian868.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.talmenix.bukuini.dwian868.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcast.registerReceiver(loaderReceiver,filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talmenix.bukuini.dwian868.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.talmenix.bukuini.dwian868.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.talmenix.bukuini.dwian868.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcast.registerReceiver(updaterReceiver,filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before saveIfChanged runs, so this instance does not handle
		// the saver's reply to that last save.
		if (downloaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// Listeners are detached after the save request, so the map, which may stay in the
		// registry, no longer calls back into this instance.
		if (cacheMap != null)
		{
			cacheMap.statusCallback = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * ArraySet keeps one copy of each URI. The set is created on first use because it is nulled
	 * whenever it empties.
	 */
	void addPendingDownload(final String from_uri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(from_uri);
	}

	boolean isPending(final String from_uri)
	{
		boolean result = false;
		if (pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri))
		{
			result = true;
		}
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent's action selects the job, and an unrecognised action does nothing.
		final String action = intent.getAction();
		if (action.equals(AudioCacheService.ACTION_START))
		{
			/* Starting the service is all that is needed. */
		}
		else
		if (action.equals(AudioCacheService.ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// An empty name falls back to the current file; if that is empty too, startSave
			// ignores the request. With EXTRA_ONLY_IF_CHANGED, the save runs only when
			// hasChangedSinceSave returns true.
			if (filename == null || filename.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0)
				{
					filename = currentFileName;
				}
			}
			final boolean save_only_if_changed = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED,false);
			if (!save_only_if_changed || hasChangedSinceSave())
			{
				saveCache(filename);
			}
		}
		else
		if (action.equals(AudioCacheService.ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}
			startLoad(filename);
		}
		else
		if (action.equals(ACTION_DOWNLOAD))
		{
			String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE,false);
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false);
			// The autoplay PendingIntent is passed through to the downloader request.
			Parcelable autoplay_intent_parcel = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			PendingIntent autoplay_intent = null;
			if (autoplay_intent_parcel != null)
			{
				autoplay_intent = (PendingIntent)autoplay_intent_parcel;
			}
			downloadAudio(from_uri,overwrite,autoplay,autoplay_intent);
		}
		else
		if (action.equals(ACTION_DELETE))
		{
			String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			deleteCachedFile(from_uri);
		}
		// START_NOT_STICKY: the system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	private void saveCache(String filename)
	{
		startSave(filename,cacheMap);
	}

	/**
	 * A second request for the name already being saved is dropped, not queued. The map is
	 * registered under the name before the saver starts.
	 */
	private void startSave(String filename,AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null)
		{
			if (!filename.equals(savingFileName))
			{
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.putCacheMap(filename,map);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
				savingFileName = filename;
				savingStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * loadingFileName blocks a second load of the same name until it is cleared by LOADED for the
	 * current file, CANCELLED, FILE_NOT_FOUND or ERROR. A request waiting in pendingFileName for
	 * this name is cleared, since it is now running.
	 */
	final void startLoad(final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFileName))
			{
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
				loadingFileName = filename;
				startService(intent);
				if (filename.equals(pendingFileName))
				{
					pendingFileName = "";
				}
			}
		}
	}

   /**
	* Asks the AudioCacheLoader to load a cache file and merge it into the
	* current cache, unless the file was marked as not found or is the
	* current one.
	*/
	public void requestLoad(final String filename)
	{
		// filename must not be null. A name flagged in preferences, or equal to the current file,
		// is skipped. The request sets no loadingFileName, so it can run beside a load from
		// startLoad.
		if (filename.length() > 0)
		{
			boolean marked_not_found = false;
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
				if (prefs != null)
				{
					marked_not_found = prefs.getBoolean("notfound_" + filename,false);
				}
			}
			if (!marked_not_found && !filename.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
				intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,true);
				startService(intent);
			}
		}
	}

	/* Makes the cache map of filename the current one, creating and loading it if unknown. */
	private void switchToCache(String filename,boolean autoload)
	{
		// Unknown name: a map is made, registered and loaded, and the LOADED reply calls back here
		// with autoload and finds the registered map. Known name: the listeners are reattached
		// and, with autoload, the current items are merged in.
		AudioCacheMap map = getCacheMap(filename);
		if (map == null)
		{
			// With autoload the items in memory are kept; the loaded map absorbs them on LOADED.
			if (!autoload || cacheMap == null)
				cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusCallback = statusListener;
			AudioCacheService.putCacheMap(filename,cacheMap);
			startLoad(filename);
		}
		else
		{
			map.mapListener = mapListener;
			map.statusCallback = statusListener;
			if (autoload)
			{
				if (cacheMap != null && map != cacheMap)
				{
					map.mergeFrom(cacheMap);
				}
			}
			cacheMap = map;
		}
		// currentFileName changes last, after the new map is in place.
		currentFileName = filename;
	}

	private void saveIfChanged()
	{
		// Saves only the current file, and only when startSave is not already saving it.
		if (hasChangedSinceSave())
		{
			/* Assert that lastChangeTime >= lastSaveTime. */
			startSave(currentFileName,cacheMap);
		}
	}

	private boolean hasChangedSinceSave()
	{
		// Strictly greater: both times start at 0, so a service with no changes never saves. A
		// change in the same millisecond the save started counts as saved.
		return (lastChangeTime > lastSaveTime);
	}
}
