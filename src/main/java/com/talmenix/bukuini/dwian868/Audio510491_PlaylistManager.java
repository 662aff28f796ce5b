/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, driven
 * by load, expand, save and cancel action intents, and reports each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static helpers can read progress from any ContextWrapper without a
 * reference to the running service. The last successfully loaded or expanded playlist is kept in a
 * static field, which expand uses as its template and save writes out, so those actions need a
 * prior load, expand or setCurrentPlaylist call. Cancel intents are acted on in onStartCommand,
 * ahead of the queue, by flagging the service and its current loader and builder. Loaded and
 * expanded playlists are also passed to AudioService.
 */
package com.talmenix.bukuini.dwian868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued intents are handled one at a time on the IntentService worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields carry state between the
 * two.
 */
public class Audio510491_PlaylistManager extends IntentService
{
    ////////////////////////////////////////////////////////////////////////
    // Class constants
    ////////////////////////////////////////////////////////////////////////
    public    static final String SHARED_PREFERENCES = "com.talmenix.bukuini.dwian868.Audio510491.PlaylistManager";

    public static final String
        ACTION_PREFIX = "com.talmenix.bukuini.dwian868.Audio510491.PlaylistManager.";        

    // Extras use a prefix without the activity name
    private static final String
        EXTRA_PREFIX  = "com.talmenix.bukuini.dwian868.PlaylistManager.";
    
    /**
     * Actions are what callers send in; broadcasts go back out through LocalBroadcastManager, so
     * only receivers registered in this process see them, and each one carries CATEGORY_DEFAULT.
     */
    public    static final String
        ACTION_LOAD   = ACTION_PREFIX + "action.LOAD",
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
        ACTION_SAVE   = ACTION_PREFIX + "action.SAVE",
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",

        BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
        
        BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR",
        
        EXTRA_STATUS                  = EXTRA_PREFIX + "extra.STATUS",
        EXTRA_FILENAME                = EXTRA_PREFIX + "extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "extra.PLAYLIST_ID",
        EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
        EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    ////////////////////////////////////////////////////////////////////////
    // Member variables
    ////////////////////////////////////////////////////////////////////////
    private  LocalBroadcastManager       broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to tell receivers why an action ended.
     */
    private  volatile PlaylistStatus     status    = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand when a cancel arrives and read on the worker thread by the load and
     * expand paths.
     */
    private  volatile boolean            cancelled;
    /**
     * Static so it outlives each service instance; it holds the playlist from the last successful
     * load or expand, or whatever setCurrentPlaylist was given.
     */
    private  static   Playlist           currentPlaylist;
    /**
     * Replaced for every load and save and kept in a field so a cancel or onDestroy on the main
     * thread can mark it cancelled.
     */
    private  volatile Playlist.PlaylistLoader     loader;
    /**
     * Replaced for every expand and kept so a cancel or onDestroy can call cancel on it while it
     * builds.
     */
    private  volatile Playlist.PlaylistBuilder   expander;

    ////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////
    public Audio510491_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio510491_PlaylistManager");
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Static methods
    ////////////////////////////////////////////////////////////////////////
    // For static access to persisted status
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Stays UNKNOWN when no status has been stored yet, for example before the first setStatus
        // call.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings;
        settings = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                                                               status.name()));
        
        return status;
    }
  
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so this works from any component without the running service
        // instance.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    static Intent buildLoadIntent(Context context, String filename)
    {
        // Explicit intent with no data URI that targets this service with ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio510491_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME,                filename);
        // An intent built here therefore reads the file whatever its timestamp, unlike an intent
        // without this extra, which falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,       0L); // skip staleness check
        
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces the shared playlist that ACTION_EXPAND reads as its template and ACTION_SAVE
        // writes out.
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Internal instance methods
    ////////////////////////////////////////////////////////////////////////
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        // Returns null on cancellation, loader failure, a stale file, a missing file or an I/O
        // error; the status set on the way tells these apart.
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        
        try
        {
            // Taken before open, so the time spent opening the file doesn't count toward its age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            
            // On cancel or failure the status is left as the caller set it, which for ACTION_LOAD
            // is LOADING.
            if (loader.isCancelled() || loader.hasFailed())
                playlist = null;
            else
            {
                // Skip staleness check if argument is <= 0
                long age = (now - loader.timestamp);
                // Example: a one-day limit (86,400,000 ms) with a file stamped two days ago gives
                // age 172,800,000, which is over the limit, so STALE is set and nothing is read; a
                // timestamp in the future gives a negative age and is also stale.
                if (maxAgeMilliseconds > 0 &&
                    (age < 0 || age > maxAgeMilliseconds))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    // Read only after the age check passes, so a stale file is never parsed.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean okToSave = true;
        
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            okToSave = false;
        }
        
        if (okToSave)
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces any loader left from a load, so a cancel or onDestroy during the save
            // targets this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            
            try
            {                
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver calling getStatus already
                // sees the final state.
                setStatus(PlaylistStatus.SAVED);
                
                // On success, send a "done-processing message" broadcast
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                
                // Only the success path returns here; bad input and IOException both fall through
                // to the error tail.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        // Persist status for static access
        SharedPreferences settings;
        settings = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is on disk before setStatus
                // returns and getStatus elsewhere sees it.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name, so callers set the error status before calling this to report
        // the cause.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Each extra is added only when non-null, so receivers must allow for either one being
        // absent.
        if (filename != null)   intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Service-related callbacks
    ////////////////////////////////////////////////////////////////////////
    @Override public void onCreate()
    {
        super.onCreate();
        
        // onCreate runs before onStartCommand and onHandleIntent, so the manager is set before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy()
    {
        // If we're saving a list, we let that complete
        if (status != PlaylistStatus.SAVING)
        {
            // Cancels by setting the loader's state field directly rather than stopping the worker
            // thread.
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // The builder is cancelled whether or not a save is under way.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Overridden processing method
    ////////////////////////////////////////////////////////////////////////
    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before the filename is checked, so a missing filename goes
            // LOADING then ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to a day when the extra is absent. Zero or negative disables the check.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                          DateUtils.DAY_IN_MILLIS);
                                                         
            if (filename != null && !"".equals(filename))
            {
                // Load playlist from file
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Check for cancellation
                if (!cancelled &&
                    (loader == null || !loader.isCancelled()) &&
                    (expander == null || !expander.isCancelled()))
                {
                    // On success, broadcast a "done-processing" message
                    if (playlist != null)
                    {
                        Intent outgoing = new Intent();
                        outgoing.setAction(BROADCAST_PLAYLIST_LOADED);
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current only on an uncancelled success; a cancelled
                        // or failed load leaves the previous playlist in place.
                        Audio510491_PlaylistManager.setCurrentPlaylist(playlist);
                        outgoing.putExtra(EXTRA_FILENAME, filename);
                        outgoing.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outgoing);
                    }
                    else
                    {
                        // If we got here without a cancellation, it means we
                        // actually hit an error.
                        Intent outgoing = new Intent();
                        outgoing.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
                        // when the loader itself reported cancel or failure.
                        outgoing.putExtra(EXTRA_STATUS, status.name());
                        outgoing.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(outgoing);
                    }
                    return;
                }

                // Reached when any of the three cancel signals is set, even if the playlist
                // loaded, so FRESH is overwritten and the playlist is not made current.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Reached only when the filename extra is missing or empty.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // The current playlist supplies the id, title and metadata for the expanded one.
            Playlist templatePlaylist = Audio510491_PlaylistManager.getCurrentPlaylist();
            if (templatePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistID = templatePlaylist.id;
            
            // Each resource id defaults to 0 when its extra is absent; the four arrays are read
            // together and passed to addTracks as parallel lists.
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saving needs both a non-empty filename and the flag; without a filename the flag is
            // not read.
            boolean saveAfterExpanding = false;
            if (filename != null && !"".equals(filename))
                saveAfterExpanding =
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist expandedPlaylist = null;
            // Checked before building, so an expand queued after a cancel builds nothing and
            // reports CANCELLED_EXPANDING with the template's id.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, templatePlaylist.id);
                return;
            }
            else if (templatePlaylist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // Seeded with the template's id and title; the remaining metadata is copied
                    // onto the builder below, before the tracks are added.
                    expander = new Playlist.PlaylistBuilder(templatePlaylist.id,
                                                             templatePlaylist.title);

                    if (expander != null)
                    {
                        String[] files     = res.getStringArray(filesResID);
                        String[] titles    = res.getStringArray(titlesResID);
                        String[] desc      = res.getStringArray(descriptionsResID);
                        String[] trackType = res.getStringArray(trackTypesResID);

                        expander.description = templatePlaylist.description;
                        expander.genre       = templatePlaylist.genre;
                        expander.author      = templatePlaylist.author;
                        expander.artwork     = templatePlaylist.artwork;
                        
                        expandedPlaylist =
                            expander.addTracks(files,
                                            titles,
                                            desc,
                                            trackType).build();
                    }
                    else
                        expandedPlaylist = null;
                }
                else
                    expandedPlaylist = null;
            }
            else
                expandedPlaylist = null;
            
            // Checked after the build, so a cancel that arrives while building discards the result
            // and reports CANCELLED_EXPANDING instead of EXPANDED.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Don't set the new filename, we didn't get to that yet
                broadcastError(null, playlistID);
                return;
            }
            
            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before it becomes current and before
                // the broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                if (expandedPlaylist != null)
                {
                    Intent outgoing = new Intent();
                    outgoing.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the template as current, so a later expand or save works from the
                    // expanded playlist.
                    Audio510491_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                    outgoing.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(outgoing);
                }
                
                // If we were given a filename, save the playlist to it
                if (saveAfterExpanding)
                {
                    // Runs on the same worker thread after the broadcast, so EXPANDED is followed
                    // by SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Set before savePlaylist checks its inputs, so invalid input goes SAVING then
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever playlist is current; a null one ends in ERROR_SAVING.
            savePlaylist(Audio510491_PlaylistManager.getCurrentPlaylist(), filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Handled in onStartCommand
        }
    }
    
    ////////////////////////////////////////////////////////////////////////
    // onStartCommand
    ////////////////////////////////////////////////////////////////////////
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel request is handled here rather than queued, so that it
        // can flag and stop any loading or expanding currently in progress.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction()))
        {
            // Written on the main thread; being volatile, the worker thread sees it at its next
            // check.
            cancelled = true;
            
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation of the loader and builder.
            stopSelf();
        }
        
        // The cancel intent still goes to super, which queues it like any other, so it also
        // reaches onHandleIntent, where ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Internal class methods
    ////////////////////////////////////////////////////////////////////////
    public static String getActionPrefix() { return ACTION_PREFIX; }
}
