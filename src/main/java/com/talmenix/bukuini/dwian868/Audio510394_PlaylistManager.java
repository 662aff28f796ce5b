/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through LocalBroadcastManager. Requests come as intents with the LOAD, EXPAND, SAVE or
 * CANCEL action. CANCEL is acted on in onStartCommand, on the main thread, so it reaches a job
 * that is already running. The job state is kept in a volatile field and copied into
 * SharedPreferences, which lets the static isExpanding-style checks read it from any component.
 * The last loaded or expanded playlist sits in a static field that EXPAND reads as its input and
 * SAVE writes out.
 */
package com.talmenix.bukuini.dwian868;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio510394_PlaylistManager
extends IntentService
{
	private static final String EXTRA_PREFIX
		= "com.talmenix.bukuini.dwian868.PlaylistManager.extra.";
	
	private static final String ACTION_PREFIX
		= "com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.action.";	
	
	private static final String ACTION_CANCEL 
		= ACTION_PREFIX + "CANCEL";	

	private static final String ACTION_LOAD 
		= ACTION_PREFIX + "LOAD";	

	private static final String ACTION_SAVE 
		= ACTION_PREFIX + "SAVE";	

	private static final String ACTION_EXPAND 
		= ACTION_PREFIX + "EXPAND";	

	private static final String BROADCAST_PREFIX
		= "com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED
		= BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED
		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR
		= BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extra keys shared by request intents and by the broadcasts this service sends.
	 */
	private static final String 
		MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		FILENAME = EXTRA_PREFIX + "FILENAME",
		PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * or builder while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Static so the playlist outlives each service instance; an IntentService stops itself once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;	

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by CANCEL and not cleared in this instance, so each later load or expand still queued is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager; 
	
	public Audio510394_PlaylistManager() 
	{
		super("Audio510394_PlaylistManager");
	}
	
	public static String getPrefix()
	{ return "com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager."; }
	
	/**
	 * Reads the persisted status rather than the field, so it works while the service is not
	 * running and returns whatever status was written last.
	 */
	static boolean isExpanding(final ContextWrapper pContext)
	{
		return getStatus(pContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper pContext)
	{
		final PlaylistStatus status = getStatus(pContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper pContext)
	{
		final PlaylistStatus status = getStatus(pContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setPlaylist(final Playlist pPlaylist)
	{ currentPlaylist = pPlaylist; }

	static Playlist getPlaylist()
	{ return currentPlaylist; }

	static Intent createLoadIntent(final Context pContext, final String pFilename)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_LOAD);

		final ComponentName componentName = new ComponentName(pContext, Audio510394_PlaylistManager.class);
		intent.setComponent(componentName);

		intent.putExtra(FILENAME, pFilename);
		// A max age of 0 makes load accept any age. When the extra is absent, the default is a
		// day.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	/**
	 * A running save is left to finish. Loading is cancelled through the loader state, and an
	 * expansion through the builder.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isLoading() || loader.isSaving()))
		{ loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

		if (builder != null && (builder.isRunning() || builder.isPending()))
		{ builder.cancel(); }
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
	{
		// The CANCEL intent is still passed to super below, so it is queued and later reaches
		// onHandleIntent, where nothing is done.
		if (pIntent != null && ACTION_CANCEL.equals(pIntent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (builder != null)
				builder.cancel();
			stopSelf();
		}
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}
	
	@Override
	protected void onHandleIntent(Intent pIntent)
	{
		
		if (pIntent != null)
		{
			final String action = pIntent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = pIntent.getStringExtra(FILENAME);				
				// Defaults to one day when the extra is missing; createLoadIntent always sends 0,
				// which accepts any age.
				final long maxAge = pIntent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = load(filename, maxAge);
					
					// Cancellation is checked after load returns, so a cancel wins even over a
					// playlist that was read in full.
					if (cancelled || (	loader != null && loader.isCancelled())
						||				( builder != null && builder.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{

						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only when a load succeeds.
								currentPlaylist = playlist;
								broadcast.putExtra(FILENAME, filename);
								broadcast.putExtra(PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							// The status here is the one load left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader failed without
							// throwing.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(STATUS, status.name());
							broadcast.putExtra(FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static reference is read once, so a concurrent setPlaylist cannot change the
				// input midway through the expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// The four ids name parallel string arrays of files, titles, descriptions and
					// track types; they default to 0 when missing.
					final int filesResId = pIntent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = pIntent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = pIntent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = pIntent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = pIntent.getStringExtra(FILENAME);
					// Only an empty filename turns saving off; a null filename with the flag set
					// reaches save, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = 	"".equals(filename) ? false
								:	pIntent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
		
					final Playlist expandedPlaylist;
						
					if (cancelled)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist == null)
					{
						expandedPlaylist = null;
					}
					else
					{
						final Resources resources = getResources();
						if (resources == null)
						{
							expandedPlaylist = null;
						}
						else
						{
							
							// Stored in the field so a CANCEL or onDestroy can cancel the build
							// while it runs.
							builder = new Playlist.PlaylistBuilder
											( playlist.id, playlist.title );
		
							if (builder == null)
								expandedPlaylist = null;
							else
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.title = playlist.title;
								builder.author = playlist.author;
		
								builder.description = playlist.description;
	
								builder.artwork = playlist.artwork;
	
								expandedPlaylist =  builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel seen before the expansion started has been reported above.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) { ; }
					else if (builder != null
							&& builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// AudioService receives the expanded playlist before the broadcast is
						// sent.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded( expandedPlaylist );
						
						if (expandedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// The status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING, each step sending its own broadcast.
						if (saveAfterExpanding) 
						{
							save(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = pIntent.getStringExtra(FILENAME);
				// Saves the shared playlist as it stands; if there is none, save reports
				// ERROR_SAVING.
				save(currentPlaylist, filename);				
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	// pMaxAge is the maximum age in milliseconds; 0 or less accepts any age
	private Playlist load(final String pFilename, final long pMaxAge)
	{ 
		Playlist playlist = null;

		// Replaces the field so that a cancel from the main thread reaches this loader.
		loader = new Playlist.PlaylistLoader();
		
		
		if (loader != null)
		{
			try
			{ 
				final long now = System.currentTimeMillis();
			
				loader.open(this, pFilename);
	
				// A cancelled or failed open leaves the status at LOADING and returns null.
				if (loader.isCancelled()
					||	loader.hasFailed()) { ; }
				else
				{
					// A timestamp in the future gives a negative age and counts as stale. Example:
					// pMaxAge 86400000 and a file written 25 hours ago give age 90000000, which is
					// STALE.
					final long age = now - loader.timestamp; 
					if ((	pMaxAge > 0 
						&& (age < 0 || age > pMaxAge) ))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
			            // Only a file within the age limit is read; AudioService gets the playlist
			            // before it is returned.
			            playlist = loader.read(this);
			            setStatus(PlaylistStatus.FRESH);
			            AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{ setStatus(PlaylistStatus.NOT_FOUND); }
			catch (final IOException e)
			{ e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage.
	 */
	private void save(final Playlist pPlaylist, final String pFilename)
	{
		if (pPlaylist == null || pFilename == null || "".equals(pFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Setting the status to SAVING first keeps onDestroy from cancelling this loader.
			loader = new Playlist.PlaylistLoader(pPlaylist);
			if (loader == null) {;}
			else
			{
				try
				{
					loader.save(this, pFilename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME, pFilename);
					broadcastManager.sendBroadcast(broadcast);
				}	
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(pFilename, null);
				}
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; the preferences name must match the one in
	 * setStatus.
	 */
	static PlaylistStatus getStatus( final ContextWrapper pContextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences =
			pContextWrapper.getSharedPreferences(
				"com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The field is set first so that broadcastError, which reads it, reports the new status.
	 * commit writes the preference synchronously before returning.
	 */
	private void setStatus(PlaylistStatus pStatus)
	{
		status = pStatus;
		final SharedPreferences sharedPreferences =
			getSharedPreferences(
				"com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", pStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers must call setStatus first, since the STATUS extra comes from the field; null
	 * arguments are left out of the broadcast.
	 */
	private void broadcastError(final String pFilename, final String pPlaylistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if (pFilename != null)
			broadcast.putExtra(FILENAME, pFilename);
		if (pPlaylistId != null)
			broadcast.putExtra(PLAYLIST_ID, pPlaylistId);
		broadcastManager.sendBroadcast(broadcast);
	}

 }
