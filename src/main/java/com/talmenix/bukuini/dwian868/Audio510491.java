/*
 * Shows one audio playlist in a RecyclerView with a bar of play, pause, previous, next, shuffle
 * and repeat controls, and hands playback to a bound AudioService and downloads to a bound
 * AudioCacheService. The playlist is either built at once from string-array resources or, when
 * those resources make it expandable, loaded or expanded by Audio510491_PlaylistManager. The
 * manager reports its outcome as local broadcasts, whose handler installs the new playlist and
 * passes it on to the audio service. onStart binds both services and registers four
 * LocalBroadcastManager receivers, and onStop undoes each of these and saves an expandable
 * playlist while the manager is idle, so the two must stay paired. Track details come from a
 * background loader held in infoTask while a progress dialog shows, and reach the info dialog
 * through showTrackInfo. Shuffle and repeat modes live in shared preferences and are read back by
 * getShuffleMode and getRepeatMode wherever a playlist is built or an indicator drawn.
 */
package com.talmenix.bukuini.dwian868;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio510491 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * These three codes serve twice: as runtime-permission request codes, and as the
	 * pendingRequestCode values that setSoundWithPermission and onRequestPermissionsResult switch
	 * on to pick the ringtone, notification or alarm sound type.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it before
	 * going on to the storage-permission step.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Managed-dialog ids for showDialog. The get-info dialog is the progress dialog, and preparing
	 * it is what starts the background loader; the track-info dialog then shows the result.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GET_TRACK_INFO_DIALOG = 3;

	// Menu item groups
	private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
	/**
	 * Group ids of the per-track context menu. onContextItemSelected switches on the group id,
	 * while the item id carries the track index.
	 */
	private static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ITEM_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_ITEM_SHARE = 4;
	private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;

    // Order of the context menu items
	private static final int CONTEXT_MENU_ITEM_ORDER = 0;

    /**
     * getEventName joins the lower-cased "Audio" with this suffix, giving "audio_event".
     */
    private static final String EVENT_NAME_SUFFIX = "_event";

	/**
	 * Actions broadcast by the playlist manager. onStart registers all five for
	 * PlaylistManagerReceiver, which switches on them.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.talmenix.bukuini.dwian868.Audio510491.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.talmenix.bukuini.dwian868.Audio510491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.talmenix.bukuini.dwian868.Audio510491.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.talmenix.bukuini.dwian868.Audio510491.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.talmenix.bukuini.dwian868.Audio510491.PlaylistManager.broadcast.ERROR";

	/**
	 * Keys in this activity's private preferences (getPreferences), written by
	 * savePlaybackPosition. refreshPlaylistView reads the list index back to restore the scroll
	 * position.
	 */
	private static final String PLAYER_STATE_PLAYLIST = "playerState";
	private static final String CURRENT_TRACK_INDEX_PLAYLIST = "currentTrack";
	private static final String LIST_INDEX_PLAYLIST = "listIndex";

	/**
	 * Null until a playlist has been built or the manager reports one. onServiceConnected replaces
	 * it with the service's own instance when both describe the same playlist, so the activity and
	 * service then share one object.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when startProgress runs before the refresh menu item exists; onCreateOptionsMenu sees it
	 * and starts the spinner then.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is open. It is saved with the instance state, and on
	 * recreation it makes onCreate load the playlist with a maximum age of zero.
	 */
	boolean showingTrackInfo;

	// Task for getting track info
	AudioItem pendingItem;
	/**
	 * The loader that is running; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy. pendingItem is the item whose details it fetches, and a non-null pendingItem is
	 * saved so the fetch can resume.
	 */
	AsyncLoader infoTask;
	/**
	 * A stream uri that isNewStreamUri treats as not new, so its info is not fetched again. It
	 * survives recreation through the saved instance state.
	 */
	volatile String lastBadStreamUri;

	// Track info dialog text
	private View trackInfoView;
	/**
	 * Text shown by the track-info dialog. These fields are kept in the instance state so
	 * onPrepareDialog can redraw the dialog after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view; it is captured in onSaveInstanceState and
	 * reapplied after the description is laid out.
	 */
	int trackInfoScrollY;


	/**
	 * Mirror of the title text, set only through setTrackTitle. Callers compare it with the
	 * no_track string to decide whether a title is really showing.
	 */
	private String statusText;
	/**
	 * Result of Playlist.isExpandable for this activity's resource arrays. It picks the
	 * manager-driven path in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the playlist and the service are ready; onCreate
	 * clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	/**
	 * -1 means the app-name resource has not been looked up yet; onCreate resolves it once.
	 */
	int appNameRes = -1;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so the field also records whether it is registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The sound request that waits on a permission prompt or the write-settings screen; -1 in both
	 * means none. Every result or cancel path resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private Toast toast = null;
	/**
	 * Tints for the control icons, kept until applyTheme computes them from the toolbar theme or a
	 * swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

    private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and cleared only in onStop. Together with
	 * serviceBound it keeps onStart from binding twice and tells onStop that an unbind is due.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    private AudioCacheService cacheService;
    /**
     * Set before the bind call rather than in the connection callback, so a second onStart does
     * not bind again and onStop knows to unbind.
     */
    private boolean cacheBound;

	/**
	 * Gates for the context-menu entries and their handlers; an entry is only added, and only
	 * acted on, while its flag is true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Toggled on each tick, so the current-time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkOn = false;
	private CacheStatusListener loadingTask;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	/**
	 * Created on the activity's thread, so runnables posted to it from loader callbacks touch
	 * dialogs and views on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation captured in onCreate.
	 */
	private int rotation = -1;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Runs while this playlist is paused. blinkOn decides the visibility and is then flipped; e.g.
	 * two ticks from blinkOn=false hide the time and then show it. stopBlinking ends it and forces
	 * the view visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Swatch colour given by the base class, used as the controls' background.
	 */
	private int toolbarColor;
	/**
	 * Track to auto-play from the launching intent, -1 for none. onServiceConnected or
	 * refreshPlaylistView consumes it, whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs once the audio service is connected. The cast assumes the binder is a
		// ServiceBinder. Controls are refreshed first. If the service already holds a non-empty
		// playlist, the activity adopts that instance only when isSameAs says it is this one;
		// otherwise the service keeps playing its own list. If the service holds no playlist, it
		// receives this one. In both cases startPosition is reset to 0 and auto-resume is turned
		// off, then any pending auto-play runs.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null) {
				// A paused session for this playlist resumes blinking when the activity comes
				// back, since the Paused broadcast was sent while no receiver was registered.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							// Sharing the service's instance means the current index and playback
							// state the service advances are what the list rows show.
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					// An explicit track wins over the generic pending flag. For example,
					// autoPlayTrack=3 plays index 3 and clears both, so neither fires again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// The indicators reflect the preference values, which can have changed while the
			// activity was not bound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
		// Runs once the cache service is connected. It selects the current cache file, then asks
		// for a load that will broadcast LOADED, which in turn runs syncCache.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// A cache map this process holds already is not loaded again, and sends no LOADED
			boolean cacheLoaded = AudioCacheService.getCacheMap("audio_cache.dat") != null;
			// cacheLoaded was read before these two calls, so it reflects what the process already
			// held before this bind.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.requestLoad("Audio510491_cache.dat");
			if (cacheLoaded) {
				syncCache();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing loadingTask here drops the cache-status listener together with the service
			// it came from.
			cacheBound = false;
			loadingTask = null;
		}
	};

	/**
	 * Polls the playback position once a second. It reposts itself only while the service reports
	 * playing, so pausing or stopping ends the loop; updateControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// The service reports -1 when it has no position, and the time text then shows
					// 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio510491_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static boolean flag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Boolean for restoring track info state
		boolean trackInfoPending = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio510491_activity_title);

		// Inflate the music controls layout
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// With NO_ID as the inflated id, the inflated root keeps the id from its own layout. A
		// stub that yields no view is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) stub.setVisibility(View.GONE);
		}

		// Set event listeners for music control buttons
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Other methods call recyclerView.getAdapter() without a null check, so the layout must
		// provide this view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once; a recreated activity keeps -1 until this runs.
		if (appNameRes == -1) {
			appNameRes = AppUtils.getAppNameRes(this);
		}

		if (savedInstanceState != null) {
			// The track-info fields are restored before the playlist decision below, because a
			// dialog being restored changes the maximum age passed to loadPlaylist.
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_TAG);
			lastBadStreamUri = savedInstanceState.getString(LAST_BAD_STREAM_URI_TAG);
			pendingItem = savedInstanceState.getParcelable(GET_TRACK_INFO_ITEM_TAG);
			// A saved pendingItem means a track-info fetch was in progress and will run again when
			// the dialog is prepared.
			trackInfoPending = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_DIALOG_TITLE_TAG);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_DIALOG_ALBUM_TAG);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_DIALOG_ARTIST_TAG);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_DIALOG_YEAR_TAG);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_DIALOG_SHOUTCAST_TAG);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DIALOG_DESCRIPTION_TAG);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_DIALOG_SCROLLY_TAG, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
			// Restores the title before the service reconnects and before updateControls decides
			// whether to overwrite it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ACTION_TAG);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_TAG);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_TAG, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Three paths. If the manager is idle and the playlist is expandable, it is loaded in the
		// background. If the manager is idle and the playlist is not expandable, it is built here
		// at once. If the manager is busy, the playlist stays null until a manager broadcast
		// delivers it, and the spinner shows if an expansion is running.
		if (!Audio510491_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio510491_track_types, R.array.Audio510491_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is 0 when a track-info dialog is being restored, otherwise
				// 24*60*60*1000 = 86,400,000 ms.
				loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// The built playlist gets the same path, expansion mode, modes and owner name that
				// expandPlaylist gives the manager's version.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio510491/playlist_950579_797311_510491";
				builder = builder.addTracks(this, R.array.Audio510491_track_files, R.array.Audio510491_track_titles, R.array.Audio510491_track_descriptions, R.array.Audio510491_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

                refreshPlaylistView();
			}
		} else {
			// Only on a fresh start; after recreation the expandable and refresh flags were
			// already restored from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio510491_track_types, R.array.Audio510491_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio510491_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Stays -1 when there is no default display.
			rotation = display.getRotation();
		}

		// -1 asks applyTheme for colours from the toolbar theme; onToolbarSwatchReady may recolour
		// later.
		applyTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchTitle) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(swatchTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with a fixed icon; when sharing is off, it is
		// removed from the menu.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists and remembered so startProgress
		// can expand its action view. A start that was deferred by progressWhenReady happens here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		int id = item.getItemId();
		switch (id) {
			// The scroll position and current track are saved before the manager rebuilds the
			// playlist.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String listening = "";
				// A prepared service describes what it plays: its now-playing text, then the uri
				// of a remote item. Without it, the local current item is used, and as a last
				// resort the app name.
				if (audioService != null && audioService.isPrepared()) {
					String text = audioService.getNowPlayingText();
					// The no_track placeholder is not worth sharing and falls through to the
					// app-name text.
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						listening = getString(R.string.listening_to, text);
					}
					AudioItem podcast = audioService.getCurrentItem();
					if (podcast != null && podcast.isRemote()) {
						if (listening.length() > 0) {
							listening += " ";
						}
						// e.g. text "Song" on a remote item gives the listening_to string for
						// "Song", a space, then the item's uri.
						listening += podcast.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					listening = buildNowPlayingText(track);
				}
				if (listening.length() == 0) {
					listening = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
				startActivity(shareIntent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Shuffle choices leave handled false, so the base class also receives the item after
			// the mode is set.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			// Repeat choices pass no message, so no toast appears; without a playlist nothing is
			// changed and the base class gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			// Sent to the bound service's own class with its stop action; does nothing when
			// unbound.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				handled = false;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is stored only when a fetch is under way; its absence on restore means no
		// fetch resumes.
		if (pendingItem != null) {
			outState.putParcelable(GET_TRACK_INFO_ITEM_TAG, pendingItem);
		}
		outState.putString(LAST_BAD_STREAM_URI_TAG, lastBadStreamUri);
		outState.putBoolean(TRACK_INFO_DIALOG_TAG, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_DIALOG_SCROLLY_TAG, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_DIALOG_TITLE_TAG, trackInfoTitle);
		outState.putString(TRACK_INFO_DIALOG_ALBUM_TAG, trackInfoAlbum);
		outState.putString(TRACK_INFO_DIALOG_ARTIST_TAG, trackInfoArtist);
		outState.putString(TRACK_INFO_DIALOG_YEAR_TAG, trackInfoYear);
		outState.putString(TRACK_INFO_DIALOG_SHOUTCAST_TAG, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DIALOG_DESCRIPTION_TAG, trackInfoDescription);

		// Restored in onCreate so a recreated activity resumes the spinner and knows whether to
		// keep the refresh item.
		outState.putBoolean(START_PROGRESS_ACTION_TAG, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_TAG, playlistExpandable);
		outState.putString(STATUS_TEXT_TAG, statusText);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the saved list position and current track are current whenever
		// the activity is backgrounded.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change teardown; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, a playlist the manager reports EXPANDED is expanded again, and a SAVED one is
		// reloaded with a 24-hour maximum age; any other status does nothing.
		if (playlistExpandable) {
            AdHelper.reset();
			PlaylistStatus status = Audio510491_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on each start so a changed preference applies without recreating the activity.
		streamType = PodcastPreferences.getStreamType(this);

		// The START intent with player type 0 both creates the service if needed and binds to it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			cacheBound = true;
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver goes through LocalBroadcastManager, so only broadcasts sent within this
		// process reach it. The null checks make a repeated onStart harmless.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_ACTION_AUDIO_STATE_CHANGED);
			filter.addAction(BROADCAST_ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_ACTION_AUDIO_POSITION_CHANGED);
			filter.addAction(BROADCAST_ACTION_AUDIO_TRACK_CHANGED);
			filter.addAction(BROADCAST_ACTION_AUDIO_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_ACTION_SET);
			filter.addAction(RINGTONE_ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_ACTION_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addAction(AudioCacheService.BROADCAST_CANCELLED);
			filter.addAction(AudioCacheService.BROADCAST_ERROR);
			filter.addAction(AudioCacheService.BROADCAST_LOADED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Refreshes the controls from whatever audioService still references; the connection
		// callback refreshes them again once bound.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written out unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio510491_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// A running cache reconciliation is cancelled because the cache service is about to be
		// unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even while a bind is still pending, so the connection does not outlive the stop.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these forces the next updateControls to find the views again; a null titleView
		// also lets it replace the title with the service's now-playing text.
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		// The loader is cancelled before the activity is torn down so its result is not delivered
		// to a finished activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: with permission now granted, the remembered
		// request moves on to the storage-permission step; otherwise it is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				// Both values must be set; e.g. a request cleared by a cancelled confirm dialog
				// leaves -1 and nothing happens.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Context-menu item ids carry the track index, because onCreateItemContextMenu passes
	 * trackIndex as the item id. The group id chooses the action. An id of -1 goes to the base
	 * class untouched.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;

		switch (item.getGroupId()) {
			// Stores the item and shows the progress dialog; preparing that dialog is what starts
			// the fetch.
			case CONTEXT_MENU_ITEM_TRACK_INFO:
				if (playlist != null) {
					AudioItem podcast = playlist.getItem(position);
					if (podcast != null) {
						podcast.type.isLiveStream();
						pendingItem = podcast;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			// Setting a sound takes two steps: write-settings access on API 23 and later, then the
			// storage permission inside setSoundWithPermission.
			case CONTEXT_MENU_ITEM_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_SHARE:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String text = buildNowPlayingText(track);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download, then play. The play request is wrapped in a PendingIntent that the cache
			// service fires once the download ends. It starts AudioService at this track and
			// carries the playlist id, manager prefix, title, and a nested PendingIntent that
			// reloads the saved playlist file.
			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator. With
						// flags 0, an equal intent under the same code would reuse an earlier
						// PendingIntent and its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, position);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (currentPlaylist != null) {
							playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						}
						playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio510491_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(EXTRA_TITLE, title);
						}
						Intent loadIntent = Audio510491_PlaylistManager.buildLoadIntent(this, "Audio510491_playlist.json");
						playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise an intent with the
						// same uri and autoplay data starts it.
						if (cacheService != null) {
							cacheService.downloadAudio(track.uri, false, true, autoplayIntent);
						} else {
							intent = new Intent(AUDIO_ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, track.uri);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download the track
				if (playlist != null) {
					// Plain download with no autoplay; live streams and items that are not
					// downloadable are skipped.
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(track.uri);
						} else {
							intent = new Intent(AUDIO_ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, track.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound service; nothing happens while it is unbound.
			case 13:
				// Cancel the download
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Both groups play the chosen track.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Acts only when the service plays this playlist and the chosen row is its current
			// track, so a context menu on another row cannot pause unrelated playback.
			case 16:
				// Pause the current track
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop the current track
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Rewind the track to the start
				if (audioService != null && playlist != null) {
					boolean needCheck = false;
					// The current track is rewound in the player and its stored progress reset.
					// For any other track only the stored progress in the cache is reset, which
					// needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(position), 0);
						}
						needCheck = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(position), 0);
						needCheck = true;
					}
					// The rows are redrawn so the reset progress shows.
					if (needCheck) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy of the track, through the bound service or by starting it
			// with a delete intent.
			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						} else {
							intent = new Intent(AUDIO_ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, track.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Called once per id until removeDialog; onPrepareDialog runs on every showDialog. The info
	 * dialog's OK button and cancel both clear showingTrackInfo, so a dismissed dialog is not
	 * restored on recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			default:
				return super.onCreateDialog(id);
			case TRACK_INFO_DIALOG:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case GET_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the loader and removes the dialog, so the next request builds a
				// new one. When no loader is running, the dialog is just cancelled.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
		}

		return dialog;
	}

	/**
	 * Runs before each showing. The info dialog is filled from the trackInfo fields. The progress
	 * dialog starts a fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The title row always shows, with a placeholder when empty. Each other field
				// shows its heading, divider and text only when non-empty and hides all three
				// otherwise.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								textView.setText(trackInfoTitle);
							} else {
								textView.setText(getString(R.string.track_has_no_title));
							}
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								// Posted so the scroll runs after the new text is laid out. Only
								// the description branch restores the scroll offset.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case GET_TRACK_INFO_DIALOG:
				// Three routes by item kind: live streams use a stream-info fetch, assets a loader
				// fed an asset descriptor, and other items a file metadata task given the uri.
				// Each result arrives through a listener that ends in showTrackInfo or a fallback.
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose uri equals lastBadStreamUri is not fetched again. It shows with
						// empty stream info instead.
						if (isNewStreamUri(item.uri)) {
							pendingItem = item;
							ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(new Audio510491_LoadListener(this, item));
							infoTask = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						Audio510491_TrackInfoListener listener = new Audio510491_TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoLoader loader = new AssetInfoLoader(listener);
							infoTask = loader;
							try {
								String fromFile = item.uri;
								// A dialog restored before the playlist has loaded has no folder
								String audioFolder = playlist == null ? null : playlist.audioFolder;
								// e.g. audioFolder "music" and uri "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens "a.mp3".
								String fullPath = (audioFolder == null || "".equals(audioFolder) ? "" : audioFolder + "/") + fromFile;
								AssetFileDescriptor afd = getAssets().openFd(fullPath);
								loader.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// An asset that cannot be opened clears the fetch state and posts
								// the fallback runnable, so the progress dialog is not left open.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio510491_FallbackRunnable(this, item));
								}
							}
						} else {
							// Non-asset, non-stream items are read by uri.
							FileMetadataTask metadataTask = new FileMetadataTask(listener);
							infoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// No item to fetch, such as a restore without a saved item, posts the error
					// runnable instead.
					if (handler != null) {
						handler.post(new Audio510491_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Ticks the submenu entries that match the stored modes each time the menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem root = menu.findItem(R.id.shuffle_mode);
		if (root != null) {
			SubMenu submenu = root.getSubMenu();
			if (submenu != null) {
				MenuItem option = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					option = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					option = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (option != null) {
					option.setChecked(true);
				}
			}
		}

		root = menu.findItem(R.id.repeat_mode);
		if (root != null) {
			SubMenu submenu = root.getSubMenu();
			if (submenu != null) {
				MenuItem option = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						option = submenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						option = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						option = submenu.findItem(R.id.repeat_mode_all);
						break;
				}
				if (option != null) {
					option.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted storage permission sets the remembered track as the sound for the request type; a
	 * denial or an empty result array sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, including codes the base class handles.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Play hands the current playlist to the service and plays its current index, or index 0 when
	 * there is no playlist. Previous and next go to the service when it plays this playlist;
	 * otherwise they only move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The player type 0 matches the START intent sent in onStart.
					intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Negative indexes, such as a row with no adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every entry uses the track index as its item id and the action as its group id, which
	 * onContextItemSelected relies on. An invalid index leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track-info entry exists only when the row's item can be read.
				menu.add(CONTEXT_MENU_ITEM_TRACK_INFO, trackIndex, CONTEXT_MENU_ITEM_ORDER, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone-capable device; see hasPhone.
			if (ringtoneAllowed && hasPhone()) {
				menu.add(CONTEXT_MENU_ITEM_RINGTONE, trackIndex, CONTEXT_MENU_ITEM_ORDER, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, trackIndex, CONTEXT_MENU_ITEM_ORDER, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_ITEM_ALARM_SOUND, trackIndex, CONTEXT_MENU_ITEM_ORDER, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_ITEM_SHARE, trackIndex, CONTEXT_MENU_ITEM_ORDER, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reconciles the cache map with the files on storage off the main thread. It reads the
	 * activity's playlist and services through activity and returns whether any row needs
	 * redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio510491 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			boolean refreshNeeded = false;
			// Nothing happens until both the playlist and the bound cache service exist; the
			// result is then false.
			if (activity.playlist != null && activity.cacheService != null) {
                boolean hasExternal = NetworkState.hasExternalStorage();
				boolean isOnline = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When another playlist is playing, the empty item stands in as the current
					// item.
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean sameItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A cached flag is cleared when external storage is missing, the
								// file name is empty, or the file is gone.
								if (cacheItem.cached) {
									boolean exists = hasExternal && activity.cacheService != null &&
											(cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													new File(cacheItem.fileName).exists());

									if (!exists) {
										activity.cacheService.setItemFlag(url, false);
										refreshNeeded = true;
									}
								} else {
									// A DOWNLOADED item that is not flagged is flagged when its
									// file exists, and reset to NONE when it does not.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = hasExternal && activity.cacheService != null &&
												(cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
														new File(cacheItem.fileName).exists());

										if (exists) {
											activity.cacheService.setItemFlag(url, true);
										} else {
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										refreshNeeded = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only while downloads are allowed; live
								// streams and items that are not downloadable are skipped.
								if (isOnline && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else {
									// A PLAYING or STREAMING mark on anything but the service's
									// current item of this playlist is stale and becomes STOPPED.
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!isPlaylistPlaying || !sameItem) {
											activity.cacheService.setItemStatus(item.uri, CacheItem.CacheState.STOPPED);
											refreshNeeded = true;
										}
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while it plays,
							// and PAUSED while paused; a stopped player leaves its state as it is.
							if (isPlaylistPlaying && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									refreshNeeded = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									refreshNeeded = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the file flags are reconciled; queue and play
					// states are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									boolean exists = hasExternal && activity.cacheService != null &&
											(cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													new File(cacheItem.fileName).exists());

									if (!exists) {
										activity.cacheService.setItemFlag(url, false);
										refreshNeeded = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = hasExternal && activity.cacheService != null &&
												(cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
														new File(cacheItem.fileName).exists());

										if (exists) {
											activity.cacheService.setItemFlag(url, true);
										} else {
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}

										refreshNeeded = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(refreshNeeded);
		}

		/**
		 * Rows are redrawn only when something changed and the task was not cancelled.
		 */
		protected final void onPostExecute(Object result) {
			boolean refreshNeeded = ((Boolean)result).booleanValue();

			if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		protected final void onCancelled() {
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state and current index. commit writes at once, before the process may go away.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_PLAYLIST, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_PLAYLIST, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_INDEX_PLAYLIST, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + EVENT_NAME_SUFFIX;
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillis as the maximum-age
	 * extra. The answer comes back as LOADED or NOT_LOADED, and NOT_LOADED leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent startIntent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Audio510491_PlaylistManager.class);
		startIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, "Audio510491_playlist.json");
		startIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(startIntent);
	}

	/**
	 * Gives the manager an empty playlist carrying this activity's path, modes and owner name,
	 * plus the resource arrays to fill it from. The manager also saves the file after expanding.
	 * The spinner starts here and stops on EXPANDED or on an expansion error.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, getApplicationContext(), Audio510491_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio510491/playlist_950579_797311_510491";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

        // Set before the start request is sent, so the EXPAND request finds this playlist as the
        // manager's current one.
        Audio510491_PlaylistManager.setCurrentPlaylist(builder.build());

		startIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, R.array.Audio510491_track_files);
		startIntent.putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, R.array.Audio510491_track_titles);
		startIntent.putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio510491_track_descriptions);
		startIntent.putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio510491_track_types);
		startIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, "Audio510491_playlist.json");
        startIntent.putExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(startIntent);
		startProgress();
	}

	/**
	 * Expands the refresh item's action view as a spinner, or defers that until
	 * onCreateOptionsMenu creates the item.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			// Start once the refresh menu item exists
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred start, so a menu created later does not show a stale spinner.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
	 * stores the mode in preferences and shows msg when given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		AudioService localService = audioService;
		Playlist servicePlaylist = (localService != null ? localService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When both hold the same instance, as after onServiceConnected adopts the
				// service's list, the local shuffle already reordered it. hasSameOrder then
				// prevents a second shuffle.
				boolean shuffle = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// getShuffleMode reads this value first, so the stored mode decides later playlist builds.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_TAG, shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and stores it
	 * in preferences, where getRepeatMode reads it first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_TAG, repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Remembers the request and checks the storage permission. Without it, the method shows a
	 * rationale dialog or asks the system, and onRequestPermissionsResult finishes the job. With
	 * it, the method sets the sound at once and clears the request.
	 */
	private void setSoundWithPermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
					// The same listener serves both buttons, because showConfirmDialog passes it
					// twice, so the button id decides. Cancel clears the pending request.
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio510491.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), ok, cancel);
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}

		// Maps the request code to the RingtoneManager type.
		switch (requestCode) {
			case ALARM_SOUND_PERMISSION_REQUEST_CODE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RINGTONE_PERMISSION_REQUEST_CODE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same click listener is attached to OK and Cancel; callers tell them apart by the button
	 * id.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener ok,
								   DialogInterface.OnCancelListener cancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, ok)
				.setNegativeButton(android.R.string.cancel, ok)
				.setOnCancelListener(cancel)
				.create()
				.show();
	}

	/**
	 * Selects the track locally, then needs an adapter item at that index and a service before
	 * anything plays. A missing adapter or service leaves only the local selection changed.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The adapter must already exist, so a playlist shown through refreshPlaylistView is a
		// precondition for playing.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);


			// A null title view makes updateControls show the service's now-playing text for the
			// new track.
			titleView = null;

			// If the connection dropped, the play intent is reused to bind again;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}

		}
	}

	/**
	 * Only acts when the time view exists; forcing it visible keeps a stop mid-blink from leaving
	 * the time hidden.
	 */
	private void stopBlinking() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Looks up the seek bar each time, because onStop clears it. Without a service playing this
	 * playlist, everything resets to a no-track view. With one, the seek bar, times and title are
	 * filled from the service, and the progress poll starts while playing.
	 */
	void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		} else {
			seekBar.setEnabled(true);
		}

		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when none is cached, no title view is cached, or the
			// placeholder is showing, so a title from a now-playing broadcast is not overwritten.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				String text = audioService.getNowPlayingText();
				setTrackTitle(text);
			}
			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int dur = audioService.getDuration();
			if (dur != -1) {
				setTotalTime(TimeFormatter.format(dur));
			} else {
				setTotalTime("0:00");
			}
			// Starts the once-a-second poll; it stops itself when playback stops.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// Only user drags seek, and only for this playlist; programmatic progress updates arrive
		// with fromTouch false.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				if (fromTouch) {
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while this playlist is the one
	 * playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Both time setters look up their views on first use and ignore calls while the view is
	 * absent.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title survives to the saved
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Checks that external storage is mounted, a playlist exists, the index is valid and the item
	 * is not a live stream. It then starts SetRingtoneService with the item, the playlist's audio
	 * folder and the sound type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
			// Notification and alarm sounds are allowed on any device; the ringtone type needs a
			// phone.
			if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.audioFolder);
				intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Remembers the request and asks the user to open the system write-settings screen for this
	 * package. The answer returns to onActivityResult with WRITE_SETTINGS_REQUEST_CODE; a no or a
	 * cancel drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case Dialog.BUTTON_POSITIVE:
						Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettings.setData(Uri.parse("package:com.talmenix.bukuini.dwian868"));
						startActivityForResult(writeSettings, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				ok, cancel);
	}

	/**
	 * One Toast is reused, so fast toggling replaces its text instead of queuing a toast per tap.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Gives the readable name used in error toasts; a type other than the three sound types throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Sequential mode resets the icon and uses the secondary tint. Shuffle keeps the current icon
	 * and switches to the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the primary tint,
	 * and OFF with the secondary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * App-wide preferences under PREFS_NAME hold the modes; the list position uses the
	 * per-activity getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins and defaults to OFF. The fallback to the playlist or the service
	 * applies only when the preferences object is null. A stored name that is not a RepeatMode
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String prefKey = REPEAT_MODE_TAG;
		Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode result = (prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString(prefKey, defaultMode.name())) :
				null);
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = defaultMode;
				}
			}
		}
		return result;
	}

	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String prefKey = PLAYLIST_MODE_TAG;
		Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode result = (prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString(prefKey, defaultMode.name())) :
				null);
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = defaultMode;
				}
			}
		}
		return result;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!RINGTONE_ACTION_SET.equals(action)) {
				RINGTONE_ACTION_ERROR.equals(action);
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new playlist is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// Both callers have already set the playlist field to newPlaylist before calling.
				// A service list that neither matches it nor isSameAs it belongs to something
				// else, and the early return leaves the service untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept unless it is -1 or points at a different
					// item than the one playing. In that case the playing item is looked up in the
					// new list by item, then by uri; e.g. a track at index 4 of the old list found
					// at 2 in the new one makes 2 current.
					int finalIndex = servicePlaylist.getCurrentIndex();
					if (finalIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(finalIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							finalIndex = newPlaylist.indexOf(serviceTrack);
							if (finalIndex == -1) {
								finalIndex = newPlaylist.indexOf(serviceTrack.uri);
							}
						} else {
							finalIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(finalIndex)) {
						newPlaylist.setCurrentIndex(finalIndex);
					}
				}
				// The new list takes over the service's playback state, so rows show the right
				// playing or paused mark.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Installs the playlists the manager produces. refresh is computed before the field is
	 * replaced, so it records whether the service held nothing or the previous playlist. That
	 * decides whether the service is switched to the new object.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_ACTION_PLAYLIST_LOADED.equals(action)) {
				boolean refresh = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The stored modes are applied to the loaded list before it reaches the service
				// and the view.
				Playlist loadedPlaylist = Audio510491_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is written back through the manager right after it is
					// shown.
					savePlaylist();

					if (refresh) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if (BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from its resource arrays.
				expandPlaylist();
			} else if (BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// Same as LOADED, except there is no save here (the expand request asked the
				// manager to save) and the spinner stops even when no playlist was produced.
				boolean refresh = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio510491_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (refresh) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopProgress();
			} else if (BROADCAST_ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (BROADCAST_ACTION_ERROR.equals(action)) {
				String error = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
				if (error != null) {
					// The status string must name a PlaylistStatus value; only an expansion error
					// needs the spinner stopped.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first call, with this activity as context, click listener and
	 * context-menu listener; later calls only swap in the playlist. Then it scrolls to the saved
	 * row and runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created even when playlist is null.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio510491));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the row index stored by savePlaybackPosition; 0 when nothing was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int playlistPosition = prefs.getInt(LIST_INDEX_PLAYLIST, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(playlistPosition);
			}
		}

		// Auto-play only starts when the service is stopped or paused on another playlist, so
		// playback in progress is not interrupted. autoPlayTrack is consumed either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
					playTrack(0);
				}
			} else {
				// No pending auto-play leaves both flags as they are; without a playlist or
				// service the request waits for onServiceConnected.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * With -1 the primary colour comes from the toolbar theme's primary text colour; otherwise the
	 * given swatch colour is used. The secondary colour is derived from the primary one through
	 * the same theme, and falls back to it when there is no toolbar theme.
	 */
	private void applyTheme(int primary) {
		if (primary == -1) {
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = primary;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView v = (ImageView)findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators start with the secondary tint; updateShuffleIndicator and
		// updateRepeatIndicator retint them by mode.
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		t = (TextView)findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
	}

	/**
	 * Ends a fetch: it clears the task state at once, then on the main thread closes the progress
	 * dialog, builds the dialog text and opens the info dialog.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			final AudioItem podcastFinal = item;
			final ShoutcastInfo infoFinal = info;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					String shoutcast = "";
					// Without stream info, the title is the item's title. With it, the stream's
					// song title follows after two line separators.
					if (infoFinal == null || infoFinal == ShoutcastInfo.empty()) {
						trackInfoTitle = podcastFinal.title;
					} else {
						String newline = System.getProperty("line.separator");
						String streamTitle = infoFinal.getSongTitle();
						if (streamTitle.length() > 0) {
							trackInfoTitle = podcastFinal.title + newline + newline + streamTitle;
						} else {
							trackInfoTitle = podcastFinal.title;
						}
						// The stream block lists online or offline (non-zero status means online),
						// then current and unique listeners, peak, maximum and bitrate, one per
						// line.
						shoutcast = getString(infoFinal.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_current_listeners,
								infoFinal.currentListeners, infoFinal.uniqueListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_peak_listeners, infoFinal.peakListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_max_listeners, infoFinal.maxListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_bitrate, infoFinal.bitrate);
					}
					trackInfoShoutcast = shoutcast;

					// Artist, album and year are always blanked here, so their rows stay hidden in
					// the dialog; the scroll restarts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = podcastFinal.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewStreamUri(podcastFinal.uri);
				}
			});
		}
	}

	/**
	 * A null uri never counts as new. Any other uri is new unless it equals lastBadStreamUri.
	 */
	private boolean isNewStreamUri(String uri) {
		return uri != null && !uri.equals(lastBadStreamUri);
	}

	/**
	 * True only when a service is bound, a playlist exists, and the service's playlist isSameAs
	 * this one; most control updates and all service broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A missing telephony service counts as a phone. A device reporting PHONE_TYPE_NONE hides the
	 * ringtone entry and is refused the ringtone type in setRingtone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Audio510491_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, "Audio510491_playlist.json");
        // The SAVE request carries only the file name; the playlist itself goes through the
        // manager's current-playlist slot, set just before the request.
        Audio510491_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Composes the share text from the title plus any artist, album and year in parentheses, then
	 * the uri for remote items. e.g. title "Song", artist "A", year "1999" and no album give "Song
	 * (A, 1999)". With no title it falls back to the uri, then to an empty string. The result is
	 * always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String listening = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// The item has a title
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					// The item has at least one extra attribute
					title += " (";
					if (hasArtist) {
						// The item has an artist
						title += artist;
						if (hasAlbum) {
							// The item has an album and an artist
							title += ", " + album;
						}
						if (hasYear) {
							// The item has a year and an artist
							title += ", " + year;
						}
					} else if (hasAlbum) {
						// The item has an album, but no artist
						title += album;
						if (hasYear) {
							// The item has a year and an album, but no artist
							title += ", " + year;
						}
					} else if (hasYear) {
						// The item has a year, but no album or artist
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					// Append the item's address
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				listening = title;
			} else {
				// The item has no title
				String url = item.uri;
				if (url != null && url.length() > 0) {
					// The item has a URL
					listening = item.uri;
				} else {
					// The item has neither a title nor a URL
					listening = "";
				}
			}
		}
		listening = getString(R.string.listening_to, listening);
		return listening;
	}

	/**
	 * Keys for the saved instance state and, for the two mode keys, for the app-wide preferences.
	 */
	private static final String PLAYLIST_MODE_TAG = "PLAYLIST_MODE";
	private static final String PLAYLIST_IS_EXPANDABLE_TAG = "PlaylistIsExpandable";
	private static final String REPEAT_MODE_TAG = "REPEAT_MODE";
	private static final String STATUS_TEXT_TAG = "StatusText";
	private static final String START_PROGRESS_ACTION_TAG = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_TAG = "NeedRefreshAction";
	private static final String GET_TRACK_INFO_ITEM_TAG = "GettingTrackInfo";
	private static final String LAST_BAD_STREAM_URI_TAG = "LastBad7Html";
	private static final String TRACK_INFO_DIALOG_TAG = "ShowingTrackInfo";
	private static final String TRACK_INFO_DIALOG_TITLE_TAG = "TrackInfoTitle";
	private static final String TRACK_INFO_DIALOG_ALBUM_TAG = "TrackInfoAlbum";
	private static final String TRACK_INFO_DIALOG_ARTIST_TAG = "TrackInfoArtist";
	private static final String TRACK_INFO_DIALOG_YEAR_TAG = "TrackInfoYear";
	private static final String TRACK_INFO_DIALOG_SHOUTCAST_TAG = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DIALOG_DESCRIPTION_TAG = "TrackInfoDescription";
	private static final String TRACK_INFO_DIALOG_SCROLLY_TAG = "TrackInfoScrollY";
	private static final String AUTO_PLAY_TRACK_TAG = "AutoPlayTrack";

	/**
	 * Name of the app-wide preferences file that holds the shuffle and repeat modes.
	 */
	private static final String PREFS_NAME = "com.talmenix.bukuini.dwian868.AudioActivity";

	/**
	 * Actions and extras exchanged with the audio, cache and ringtone services and the playlist
	 * manager; an intent or broadcast only matches when the strings are equal.
	 */
	private static final String AUDIO_ACTION_START = "com.talmenix.bukuini.dwian868.audio.action.START";
	private static final String AUDIO_ACTION_PLAY = "com.talmenix.bukuini.dwian868.audio.action.PLAY";
	private static final String AUDIO_ACTION_CACHE_DOWNLOAD = "com.talmenix.bukuini.dwian868.AudioCache.action.DOWNLOAD";
	private static final String AUDIO_ACTION_CACHE_DELETE = "com.talmenix.bukuini.dwian868.AudioCache.action.DELETE";

	private static final String EXTRA_PLAYER_TYPE = "com.talmenix.bukuini.dwian868.extra.PLAYER_TYPE";
	private static final String EXTRA_AUTOPLAY = "com.talmenix.bukuini.dwian868.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.talmenix.bukuini.dwian868.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_FROM_URI = "com.talmenix.bukuini.dwian868.extra.FROM_URI";
	private static final String EXTRA_TRACK_INDEX = "com.talmenix.bukuini.dwian868.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.talmenix.bukuini.dwian868.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.talmenix.bukuini.dwian868.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.talmenix.bukuini.dwian868.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.talmenix.bukuini.dwian868.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.talmenix.bukuini.dwian868.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.talmenix.bukuini.dwian868.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.talmenix.bukuini.dwian868.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.talmenix.bukuini.dwian868.extra.ERROR_MESSAGE";

	/**
	 * Broadcasts from the audio service, registered for AudioServiceReceiver in onStart.
	 */
	private static final String BROADCAST_ACTION_AUDIO_STATE_CHANGED = "com.talmenix.bukuini.dwian868.broadcast.STATE_CHANGED";
	private static final String BROADCAST_ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED = "com.talmenix.bukuini.dwian868.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ACTION_AUDIO_POSITION_CHANGED = "com.talmenix.bukuini.dwian868.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_ACTION_AUDIO_TRACK_CHANGED = "com.talmenix.bukuini.dwian868.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ACTION_AUDIO_ERROR = "com.talmenix.bukuini.dwian868.broadcast.ERROR";

	private static final String RINGTONE_ACTION_SET = "com.talmenix.bukuini.dwian868.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ACTION_ERROR = "com.talmenix.bukuini.dwian868.SetRingtoneService.ERROR";
	private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.talmenix.bukuini.dwian868.SetRingtoneService.AUDIO_ITEM";
	private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.talmenix.bukuini.dwian868.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.talmenix.bukuini.dwian868.SetRingtoneService.RINGTONE_TYPE";

	private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.talmenix.bukuini.dwian868.Audio510491.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.talmenix.bukuini.dwian868.Audio510491.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.talmenix.bukuini.dwian868.Audio510491.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.talmenix.bukuini.dwian868.PlaylistManager.extra.STATUS";

	/**
	 * Updates the controls from audio-service broadcasts; every broadcast is ignored unless the
	 * service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if (BROADCAST_ACTION_AUDIO_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state extra must name a PlaybackState; a missing or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// clear the title
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// updateControls reads the duration and position again and restarts the
					// progress poll.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Pausing shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
				}
				// Redraws the rows after every state change so the playing mark follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_ACTION_AUDIO_POSITION_CHANGED.equals(action)) {
				// Ignored while the seek bar is not looked up, for instance before the first
				// updateControls.
				if (seekBar != null) {
					int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if (BROADCAST_ACTION_AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty text shows the no_track placeholder. A text that arrives while the
				// service is stopped blanks a real title instead of showing it.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
				}
				setTrackTitle(title);
			} else if (BROADCAST_ACTION_AUDIO_TRACK_CHANGED.equals(action)) {
			} else if (BROADCAST_ACTION_AUDIO_ERROR.equals(action)) {
				// Service errors replace the track title; a broadcast without a message is
				// ignored.
				String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Reconciles the cache flags and states with the loaded cache map in the background. A
	 * reconciliation still running may have read an older map, so it is cancelled; the serial
	 * executor starts the new one only after it has ended.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Redraws the rows on each cache change, and reconciles them once a cache file has loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
				syncCache();
			}
		}
	}
}
