/*
 * Runs playlist loading, expanding and saving on a background worker thread, and reports each
 * outcome through local broadcasts. onStartCommand handles CANCEL right away by flagging the
 * current loader, builder and service, and passes every intent on to be queued. onHandleIntent
 * then takes queued intents one at a time and routes them by action. LOAD reads a stored playlist
 * into the static loadedPlaylist. EXPAND and SAVE work only on that static playlist, so a LOAD or
 * setLoadedPlaylist must come first. Each step's status goes through setStatus to an instance
 * field and to shared preferences, where the static readStatus helpers let other components query
 * it.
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

public class Audio510493_PlaylistManager extends IntentService {
    /**
     * Used to build the preferences file name PACKAGE_PREFIX + ".PlaylistManager", which
     * readStatus and setStatus must share so that they read and write the same status.
     */
    public static final String PACKAGE_PREFIX = "com.talmenix.bukuini.dwian868.Audio510493";
    public static final String ACTION_PREFIX = "com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.";
    public static final String ACTION_LOAD = "com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so receivers must use
     * these constants rather than building keys from ACTION_PREFIX.
     */
    public static final String EXTRA_FILENAME = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used only when a LOAD intent carries no max-age extra.
     */
    public static final long DEFAULT_CACHE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * The preferences key holding the status as an enum name, such as "LOADING".
     */
    public static final String STATUS_KEY = "STATUS";

    /**
     * Static so a loaded playlist outlives the service instance, which IntentService stops once
     * its queue is empty. It is the shared input for EXPAND and SAVE and the output of LOAD and
     * EXPAND.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written only by a CANCEL intent in onStartCommand on the main thread and read on the worker
     * thread, so it is volatile for visibility.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the CANCEL path and onDestroy reach the loader and builder from outside the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio510493_PlaylistManager() {
        super("Audio510493_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Starter util
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio510493_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the freshness test, so whatever playlist is
        // stored gets read no matter how old it is.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    /**
     * Getters/Setters
     */

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Stays UNKNOWN when no status has been persisted yet.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PACKAGE_PREFIX + ".PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws if the stored string is not an enum name; only setStatus writes this
            // key, and it always stores status.name().
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio510493_PlaylistManager.loadedPlaylist = playlist;
    }


    /**
     * Utils
     */

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        // Reads the persisted value rather than a field, so code outside the running service
        // instance sees the last status that was committed.
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Load the Playlist
     */

    private Playlist loadPlaylist(String filename, long cacheMilliseconds) {
        // Load the playlist
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long start = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // dt is the stored playlist's age when loading began. For example, with a
                    // one-day limit of 86,400,000 ms and a timestamp two hours old, dt is
                    // 7,200,000, so the playlist is fresh. A timestamp in the future gives a
                    // negative dt, which is never fresh.
                    long dt = start - playlistLoader.timestamp;
                    boolean isFresh = dt >= 0 && dt <= cacheMilliseconds;
                    // A limit of zero or less accepts any age. Otherwise a playlist that is not
                    // fresh returns null with status STALE, and onHandleIntent reports that as
                    // PLAYLIST_NOT_LOADED.
                    if (cacheMilliseconds <= 0 || isFresh) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; in the other order it would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /*
     * Save the Playlist
     */

    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field so that CANCEL and onDestroy can reach the one
            // doing the writing.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    // The return skips the error path below, which runs for a null playlist, a
                    // null or empty filename, or a failed write.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /*
     * Internal utils
     */

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so the new status is in preferences before any broadcast
        // that follows, and receivers calling readStatus see it.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX + ".PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }


    /**
     * Life-cycle
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before any intent is handled, because every result path sends through
        // broadcastManager; IntentService calls onCreate before it starts handling intents.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any current work
        if (status != PlaylistStatus.SAVING) {
            // A loader is not cancelled while the status is SAVING, so a save already under way is
            // left to finish when the service is destroyed.
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_CACHE_MILLISECS);

                // An empty or missing filename is reported as ERROR_LOADING, and the filename is
                // then sent as null or "".
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = null;

                    // Try to load the playlist
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Check for cancellation
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation is checked after the load returns and wins even when a
                        // playlist was read, so the caller gets ERROR with CANCELLED_LOADING
                        // instead of LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Did we load the-requested Playlist?
                    if (playlist != null) { // Yes! So broadcast the good news
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save it for reuse to avoid reloading!
                            loadedPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get the playlist id and can fetch the playlist itself
                            // through getLoadedPlaylist.
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        return;
                    }

                    // Broadcast the bad news about failing to load
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING when the loader failed without throwing.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist already loaded; without one the request ends with
                // ERROR_EXPANDING and no ids.
                Playlist shallowPlaylist = loadedPlaylist;
                if (shallowPlaylist != null) {

                    String playlistId = shallowPlaylist.id;
                    // Each missing resource extra defaults to 0, which is not a valid resource id,
                    // so getStringArray below throws Resources.NotFoundException; callers must
                    // supply all four ids.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check for cancellation first
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shallowPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (shallowPlaylist != null) {

                        // Expand the Playlist
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the id and title here; the other metadata is
                            // copied from the shallow playlist before the tracks are added.
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(
                                            shallowPlaylist.id,
                                            shallowPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] types = res.getStringArray(typesResId);
                                playlistExpander.description = shallowPlaylist.description;
                                playlistExpander.artwork = shallowPlaylist.artwork;
                                playlistExpander.author = shallowPlaylist.author;
                                playlistExpander.category = shallowPlaylist.category;
                                expandedPlaylist =
                                        playlistExpander
                                                .addTracks(files, titles, descs, types)
                                                .build();
                            }
                        }
                    }

                    // Check for cancellation again
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A CANCEL that arrives during addTracks or build is caught here, and no
                        // expanded result is published.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // See if we succeeded
                    if (expandedPlaylist != null) {
                        // Yes! So just let people know about it
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService sees the expanded playlist before the static reference is
                        // swapped and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shallow playlist means a later SAVE writes the
                            // expanded one.
                            loadedPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on this worker thread, so the status moves from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING, each with its own
                            // broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no loaded playlist this goes straight to ERROR_SAVING and an ERROR
                // broadcast.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here on the calling thread, so it reaches work running on the
            // worker thread instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any current work
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels a loader or builder
                // that is still running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed up to be queued; a queued CANCEL reaches
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
