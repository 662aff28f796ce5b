/*
 * Drives a music player screen that lists one playlist in a RecyclerView, controls playback
 * through a bound AudioService and tracks downloads through a bound AudioCacheService. onStart
 * binds both services and registers four local broadcast receivers, and onStop unbinds and
 * unregisters them. Between those calls, the service connections and receivers push playback,
 * cache and playlist changes into the seek bar, time labels, title, play/pause buttons and list
 * rows. A fixed playlist is built from resource arrays in onCreate; an expandable one is loaded,
 * expanded and saved by the playlist manager service, and each result it broadcasts replaces the
 * playlist field and is handed to the audio service. Shuffle and repeat modes persist in shared
 * preferences and are applied to every new playlist.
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

/**
 * The activity is its own click, row-click and row context-menu listener, so refreshList passes
 * this same object three times when it builds the PlaylistAdapter.
 */
public class Audio510394 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean analyticsEnabled = true;

	// Parent
	private static AndromoActivity.ParentReachability parentReachability =
			new AndromoActivity.ParentReachability();

	/**
	 * Ids handed to showDialog and removeDialog. onCreateDialog and onPrepareDialog both switch on
	 * these two values, so they must stay distinct from each other and from any id the base class
	 * uses.
	 */
	static final int DIALOG_TRACK_INFO			= 2;
	static final int DIALOG_GETTING_TRACK_INFO	= 3;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered with
	 * localBroadcast. onStart creates and registers a receiver only when its field is null, and
	 * onStop unregisters it and nulls the field, so the pairing stays one to one across repeated
	 * start and stop cycles.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcast;

	// Audio cache
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set to true in onStart as soon as bindService is called, before any connection arrives, so
	 * it means "bind requested or bound". onStop relies on it to unbind exactly once, and
	 * onServiceDisconnected clears it.
	 */
	private boolean cacheBound;
	/**
	 * Null until cacheConnection delivers the service. While it is null, the cache actions in
	 * onContextItemSelected fall back to starting AudioCacheService with an explicit intent, and
	 * CacheSyncTask does no work.
	 */
	private AudioCacheService audioCacheService;
	private CacheStatusListener statusListener;

	/**
	 * Stays -1 until onCreate looks it up once. The share actions use it for the fallback
	 * "Listening to" text when no track text can be built.
	 */
	int appNameRes = -1;

	// For 'Set as' and permissions
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, keeps a "Set as" request alive across the write-settings
	 * screen and the storage permission prompt. Codes 1, 2 and 3 mean ringtone, notification and
	 * alarm. Both fields go back to -1 on every path that ends or declines the request, and
	 * onActivityResult resumes only when neither is -1.
	 */
	private int pendingTrackIndex = -1;

	// For track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the live
	 * view, and onPrepareDialog applies it after the text has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what onPrepareDialog shows. showTrackInfo fills them, they are
	 * saved and restored with the instance state, and a null or empty one hides its section of the
	 * dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is non-null from choosing "track info" until
	 * showTrackInfo runs or the load is cancelled, and it is saved in the bundle so a recreated
	 * activity can show the progress dialog and start the load again.
	 */
	AudioItem pendingItem;
	/**
	 * The metadata task that is running, kept so that cancelling the progress dialog or destroying
	 * the activity can cancel it.
	 */
	AsyncLoader pendingLoader;
	/**
	 * A live-stream uri equal to this value is not fetched again (see isNewStreamUri). It survives
	 * recreation under the "LastBad7Html" key, which must match between onSaveInstanceState and
	 * onCreate.
	 */
	volatile String lastBadStreamUri;

	// Playlist shown in this activity
	private Playlist playlist;

	// For playlist expansion
	private boolean playlistExpandable;
	/**
	 * Consumed by onServiceConnected or refreshList, whichever first runs with both a playlist and
	 * a service. Each clears it after deciding, so the first track is started at most once.
	 */
	private boolean playFirstPending;

	// To report the stream type
	private StreamType streamType = StreamType.STREAM;

	// Set when a configuration change retains an instance
	private boolean configRetained;

	// Views for status & progress
	private TextView titleView;
	/**
	 * These fields cache view lookups. Each setter looks the view up again when its field is null,
	 * and playTrack and onStop null titleView and seekBar so the next update finds them fresh.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	// Recycler view for list of tracks
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	// Refresh progress indicator and status
	private MenuItem refreshItem;
	/**
	 * True when the refresh indicator should spin but the menu item did not exist yet.
	 * onCreateOptionsMenu starts the spin once it finds the item, and the flag is saved across
	 * recreation under StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and is also restored from the bundle.
	 */
	private boolean refreshNeeded;

	// For updating the AppCompat toolbar color
	private int toolbarColor;

	// Manage displayed track info
	boolean showingTrackInfo;

	// Current status text
	private String statusText;

	// Play button
	private ImageButton playButton;

	// Pause button
	private ImageButton pauseButton;

	// Reused toast for status messages
	private Toast toast = null;

	// Colors
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both colours start with the same value until applyThemeColors derives them from the toolbar
	 * theme. Active tints the controls that are on, and inactive tints the off state of shuffle
	 * and repeat.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	// Connection to local audio service
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested records that
	 * bindService has already been called, so onStart and playTrack do not bind twice and onStop
	 * unbinds once, even when no connection has arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// For handling 'Set as ringtone', etc.
	private boolean ringtoneEnabled = true;
	/**
	 * Each flag gates one context-menu entry. onCreateItemContextMenu adds the entry only when its
	 * flag is set, and onContextItemSelected checks the same flag again before acting on it.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action-bar icon or
	 * removed from the menu.
	 */
	private boolean shareMenuVisible = true;

	// Blinking current time while paused
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, which is the main thread. Posting to it
	 * moves loader results and dialog work onto the UI thread after the current callback returns.
	 */
	private final Handler handler = new Handler();

	// Display rotation at creation
	private int displayRotation = -1;

	// Track to play automatically
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService once the bind completes, then reconciles this activity's playlist
	 * with the one the service holds and starts any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Get the Service binder
			ServiceBinder binder = (ServiceBinder) service;
			// serviceRef.get() can return null, so every later step checks audioService before
			// using it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			// When the service is paused on this playlist, the blinking time display restarts, so
			// the paused state shows again right after reconnecting.
			if((audioService != null) && isPlayingCurrent() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if(blinkTimer != null) blinkTimer.start();
			}

			/* Use the service's playlist if it is the same one, or hand this
			   activity's playlist to the service if it has none. */
			if((playlist != null) && (audioService != null)) {
				// If the service already holds a non-empty list that isSameAs this one, the
				// service's instance replaces the local one. Both then share one object, with its
				// current index and order, and the adapter is given that object too.
				Playlist p = audioService.getPlaylist();
				if((p != null) && (p.size() != 0)) {
					if(playlist.isSameAs(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Update the adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if(adapter != null) adapter.setPlaylist(p);
					}
				} else {
					// The service has no playlist or an empty one, so it adopts this activity's
					// list. As everywhere a list is handed over, startPosition is reset to 0 and
					// auto-resume is turned off.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Play specified track or first one from start of playlist
				if(autoPlayTrack >= 0) {
					// An AutoPlayTrack index from the launching intent takes priority over
					// playFirstPending. Both are cleared so that a later reconnection does not
					// start the track again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if(playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			// Restore toggle controls state
			updateShuffleIcon(getShuffleMode());
			// The icons are set from getShuffleMode and getRepeatMode, which read the saved
			// preferences first, so they show the stored modes whichever playlist object is now in
			// use.
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here. audioService keeps its reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	/**
	 * Receives AudioCacheService, selects the cache to use and requests a load. Reconciliation
	 * then starts either right away or when the LOADED broadcast arrives.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Get the Service binder
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// A cache map this process holds already is not loaded again, and sends no LOADED
			boolean cacheLoaded = (AudioCacheService.getCacheMap("audio_cache.dat") != null);
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.requestLoad("Audio510394_cache.dat");
			// When the map was not yet loaded, AudioCacheServiceReceiver calls syncCache on LOADED
			// instead.
			if(cacheLoaded) syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			statusListener = null;
		}
	};

	/**
	 * Each tick toggles the current-time view between visible and invisible, so the time blinks
	 * while playback is paused. For example, the first tick with blinkOn false hides the view and
	 * sets blinkOn to true, and the next tick shows it again. stopBlink stops the timer and leaves
	 * the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				if(blinkOn) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = ! blinkOn;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The updater reschedules itself on the seek bar only while the service reports
			// playing, so the loop ends on its own at pause or stop. refreshPlayerUi posts it
			// again when playback resumes.
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position. The time text then shows
					// "0:00" instead of a formatted -1.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(Audio510394.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * For "Listening to..."
	 * @param item AudioItem with details to use for message
	 * @return Localized string for "Listening to..."
	 */
	private String buildTrackText(AudioItem item) {

		// Get track text
		String text = "";
		String temp;
		if(item != null) {
			temp = item.title;
			if((temp != null) && (temp.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Album, artist and year are joined in that order with commas, in parentheses
				// after the title. For example, title "Song", no album, artist "Band" and year
				// "1999" give "Song (Band, 1999)". For a remote item the uri follows after a
				// space.
				if(hasAlbum || hasArtist || hasYear) {
					temp += " (";
					if(hasAlbum) {
						temp += album;
						if(hasArtist) temp += ", " + artist;
						if(hasYear) temp += ", " + year;
					} else if(hasArtist) {
						temp += artist;
						if(hasYear) temp += ", " + year;
					} else if(hasYear) {
						temp += year;
					}
					temp += ")";
				}
				if(item.isRemote()) {
					if(temp.length() > 0) temp += " ";
					temp += item.uri;
				}
				text = temp;
			} else {
				// Without a title, the uri alone is used. An item with neither leaves text empty,
				// and the resource string is still formatted with that empty argument.
				temp = item.uri;
				if((temp != null) && (temp.length() > 0)) text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Runs a "Set as" request once WRITE_EXTERNAL_STORAGE is held. With the permission it starts
	 * SetRingtoneService at once. Otherwise it requests the permission, first through a confirm
	 * dialog when Android asks for a rationale, and onRequestPermissionsResult completes the
	 * request. Every path that finishes or declines the request resets the pending fields.
	 */
	private void requestSetAs(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The permission request code is the "Set as" code itself,
										// so onRequestPermissionsResult can dispatch on 1, 2 or 3
										// and read the track from pendingTrackIndex.
										ActivityCompat.requestPermissions(Audio510394.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, pendingRequestCode);
										return;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code starts
			// nothing but still clears the pending request.
			switch(requestCode) {
				case 1:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * its age limit. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which then starts expansion. onCreate passes 0 while a track info
	 * dialog is being restored and 24 hours otherwise; onRestart passes 24 hours.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.action.LOAD", null,
				this, Audio510394_PlaylistManager.class);
		intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILENAME", "Audio510394_playlist.json");
		intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the pending load at once, then does all dialog work in a Runnable posted to handler.
	 * Direct calls from onPrepareDialog and calls from loader listeners therefore both touch views
	 * on the main thread, after the current callback has returned.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		// The loader is finished
		pendingLoader = null;
		pendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog drops the managed progress dialog, so it is not shown again
					// when the activity is recreated.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Create a Shoutcast description text
					String description = "";
					String eol = System.getProperty("line.separator");
					// With Shoutcast data, a non-empty song title is added below the track title
					// after a blank line, and the description lists online status, current and
					// unique listeners, peak, maximum and bitrate, one per line. Without data,
					// only the item's title and description are used.
					if((info != null) && (info != ShoutcastInfo.empty())) {
						if(info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						description = getString(info.status != 0? R.string.metadata_status_online:
								R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = description;
					// Album, artist and year are cleared, so onPrepareDialog hides those three
					// sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in the inactive colour. SHUFFLE keeps the current
	 * drawable and tints it in the active colour. Any other mode gets the inactive look and
	 * returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			PorterDuff.Mode p = PorterDuff.Mode.SRC_IN;
			int color;
			switch(mode) {
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, p);
					return;
			}
			shuffle.setColorFilter(color, p);
		}
	}

	/**
	 * Sets the mode on the shown playlist and on the service's playlist, which may be the same
	 * object, shuffling each when the mode is SHUFFLE. It then updates the icon, stores the mode
	 * under PLAYLIST_MODE and shows message only when it is non-empty.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {

		// Set displayed playlist's mode
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		// Set playing playlist's mode
		Playlist p;
		if(audioService != null) p = audioService.getPlaylist();
		else p = null;
		if(p != null) {
			p.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {

				// No need to shuffle again if lists are identical
				boolean needsShuffle;
				if(playlist != null)
					needsShuffle = (! p.hasSameOrder(playlist));
				else
					needsShuffle = true;
				if(needsShuffle) p.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit stores the value before it returns, so a getShuffleMode call right
				// afterwards reads the new mode.
				prefsEditor.commit();
			}
		}

		// Optionally notify user of setting
		if(message != null) {
			if(message.length() > 0) showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive colour. ONE_TRACK switches to the repeat-one icon,
	 * and ALL_TRACKS uses the plain repeat icon. Both active modes end tinted with the active
	 * colour, and any other mode returns early with the inactive look.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			int color;
			switch(mode) {
				case OFF: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the shown playlist, refreshes the icon and stores it
	 * under REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) audioService.setRepeatMode(mode);
		if(playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		// Optionally notify user of setting
		if(message != null) {
			if(message.length() > 0) showToast(message);
		}
	}

	/**
	 * OK and Cancel both report to onOkClick, which tells them apart by its which argument.
	 * onCancel covers a dismissal by back or a touch outside, which fires neither button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onOkClick,
			DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOkClick)
				.setNegativeButton(android.R.string.cancel, onOkClick)
				.setOnCancelListener(onCancel)
				.create().show();
	}

	/**
	 * When both buttons exist, exactly one is visible. Pause shows only when the service is
	 * playing and its playlist is this one, so a service playing another list leaves play visible
	 * here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playable = (isPlaying && isPlayingCurrent());
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			if(playable) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			if(playable) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a bound cache service or with a null or empty path, so no file lookup happens
	 * in those cases.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(fileName).exists();
	}

	/**
	 * True for any non-null uri that differs from lastBadStreamUri. While lastBadStreamUri is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewStreamUri(String uri) {
		return ((uri != null) && (! uri.equals(lastBadStreamUri)));
	}

	/**
	 * Shows a confirm dialog and, on OK, opens the system screen that grants this package the
	 * right to modify system settings. The result comes back in onActivityResult under request
	 * code 50, which resumes the pending "Set as" request. Cancel or dismissal drops the request.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" +
										"com.talmenix.bukuini.dwian868"));
								startActivityForResult(intent, 50);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track
	private void attachPlaylistToService(Playlist newPlaylist) {
		if((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service's list matches the shown list, the new list is handed over as
				// it is. Otherwise it is handed over only if isSameAs says it is the same
				// playlist, and its current index is first moved to the service's track.
				if(! servicePlaylist.matches(playlist)) {
					if(! servicePlaylist.isSameAs(newPlaylist)) return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is used only if that row holds the item the service is
					// playing. Otherwise the item is looked up in the new list, first as an item
					// and then by uri. For example, if index 3 holds a different item and the
					// playing item sits at 5 in the new list, 5 becomes current.
					if((trackIndex == -1) || (! AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index unchanged.
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state, which savePositionState
				// later stores as playerState.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service has no playlist or after the checks above. A service list
			// that neither matches the shown list nor is the same playlist as the new one returned
			// earlier, so the service keeps playing it.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		if((message == null) || (message.length() == 0)) return;
		// One Toast is created lazily and reused, so a new message replaces the text on screen
		// instead of queueing another toast.
		if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if(toast == null) return;
		toast.setText(message);
		toast.show();
	}

	/**
	 * Colours the player controls. A textColor of -1 means "derive from the toolbar theme". If that
	 * theme attribute is missing, activeColor keeps its previous value, initially 0xDFFFFFFF.
	 */
	private void applyThemeColors(int textColor) {

		// Save main theme color
		if(textColor == -1) {
			int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.createThemedContext(this, themeResId)
				);
				activeColor = textColor;
			}
		} else activeColor = textColor;

		// Save secondary (subdued) theme color
		inactiveColor = activeColor;
		// inactiveColor starts equal to activeColor and becomes the theme's secondary text colour
		// only when the toolbar theme attribute exists.
		int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, themeResId), activeColor);
		}

		// Set play and pause button colors
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if(playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if(pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set title color
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(activeColor);
		}

		// Set current time color
		TextView curTimeView = (TextView) findViewById(R.id.time_current);
		if(curTimeView != null) {
			curTimeView.setTextColor(activeColor);
		}

		// Set previous and next button colors
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if(prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if(nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set shuffle and repeat colors
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start inactive here. updateShuffleIcon and updateRepeatIcon tint them
		// again from the saved modes.
		if(shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Set total time color
		TextView totTimeView = (TextView) findViewById(R.id.time_total);
		if(totTimeView != null) {
			totTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that the item is not a live stream and, for ringtones, that the device has
	 * telephony. The first failing check shows a long toast. If all pass, SetRingtoneService
	 * starts with the item, the playlist's audio folder and the ringtone type.
	 */
	private void startSetRingtoneService(int trackIndex, int type) {

		// Check to make sure storage is available
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				AudioItem item;
				if(playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
				else item = null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if((! isPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio510394.this, SetRingtoneService.class);
						intent.putExtra("com.talmenix.bukuini.dwian868.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.talmenix.bukuini.dwian868.SetRingtoneService.AUDIO_FOLDER",
								playlist.audioFolder);
						intent.putExtra("com.talmenix.bukuini.dwian868.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String displayTime) {

		// Try to get total time view
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		// If total time view is there, use it!
		if(totalTimeView != null) totalTimeView.setText(displayTime);
	}

	/**
	 * Sets the current index on the shown list, then starts the track through the service only
	 * when the adapter has an item at index and the service is known; otherwise only the index
	 * changes. recycler must already exist, since onCreate sets it.
	 */
	private void playTrack(int index) {
		if(playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item;
		if(adapter != null) item = (AudioItem) adapter.getItem(index);
		else item = null;
		if((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// The play action and service class come from the service object itself, and the
			// TRACK_INDEX extra selects the track.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.talmenix.bukuini.dwian868.extra.TRACK_INDEX", index);
			startService(intent);

			// Force view updates
			titleView = null;

			// If service isn't bound, do it now
			if(! serviceBound) {
				// When the service is not bound, the same intent is used to bind it, and
				// refreshPlayerUi then runs from onServiceConnected.
				serviceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void setCurrentTime(String minutesAndSeconds) {

		// Try to get current time view
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		// If current time view is there, use it!
		if(currentTimeView != null) currentTimeView.setText(minutesAndSeconds);
	}

	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String ringtoneTypeName(int type) {
		// Only the three RingtoneManager types used here are accepted; any other value throws
		// IllegalArgumentException.
		switch(type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so refreshPlayerUi and the receivers
		// can compare against the last title. It is also saved across recreation.
		statusText = title;

		// Try to get title view
		if(titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		// If title view is there, use it!
		if(titleView != null) titleView.setText(title);
	}

	// A track row was tapped
	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored before they reach playTrack.
		if(index < 0) return;
		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Builds the context menu for a track row
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry's group id names the action and its item id the row, and
		// onContextItemSelected reads them back the same way. Group 6 is track info, groups 1 to 3
		// set a ringtone, notification or alarm sound, and group 4 shares.
		if((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, matching the check in
			// startSetRingtoneService.
			if(ringtoneEnabled && isPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio510394_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {

		// Update music controls background color
		if(swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) controls.setBackgroundColor(toolbarColor);
		}

		// Update track title, current, & total time text colors
		applyThemeColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gives the playlist manager a playlist with the current modes and owner class but no tracks
	 * added, then asks it to rebuild the tracks from the resource arrays and save the result to
	 * the JSON file. PLAYLIST_EXPANDED delivers the new list, and the refresh indicator spins
	 * until that broadcast or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.action.EXPAND",
				null, context, Audio510394_PlaylistManager.class);

		// Hand the playlist manager a playlist with the current settings
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio510394/playlist_950579_797311_510394";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio510394_PlaylistManager.setPlaylist(builder.build());

		// Expand playlist
		intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio510394_track_files);
		intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio510394_track_titles);
		intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio510394_track_descriptions);
		intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio510394_track_types);
		intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILENAME",
				"Audio510394_playlist.json");
		intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, restores
	 * the scroll position saved by savePositionState, and then resolves any pending autoplay.
	 */
	private void refreshList() {

		// Update the recycler
		if(recycler == null) return;
		RecyclerView.Adapter adapter = recycler.getAdapter();
		if(adapter == null) {
			adapter = new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio510394);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
			if(playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null) layoutManager.scrollToPosition(index);
		}

		// Start playing the requested or the first track, if needed
		if((playlist != null) && (audioService != null)) {
			// The requested track plays only when the service is stopped, or paused on a different
			// playlist. A list that is already playing, or paused on this screen, is therefore not
			// restarted. autoPlayTrack is cleared either way.
			if(autoPlayTrack >= 0) {
				Playlist p = audioService.getPlaylist();
				boolean playlistNotSet = (! playlist.isSameAs(p));
				if(audioService.isStopped() || (audioService.isPaused() && playlistNotSet)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing to autoplay and no first-track request, nothing more happens;
				// playFirstPending is already false on this path.
				if(! playFirstPending) return;
				Playlist p = audioService.getPlaylist();
				boolean playlistNotSet = (! playlist.isSameAs(p));
				if(audioService.isStopped() || (audioService.isPaused() && playlistNotSet)) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	/**
	 * Named preferences that hold the shuffle and repeat modes. The list position uses
	 * getPreferences instead, which is a separate file private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.talmenix.bukuini.dwian868.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins, with OFF as the default when nothing is stored. The playlist and
	 * service fallbacks run only when getPrefs returns null, and a stored name that is not a
	 * RepeatMode makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		// Load currently saved mode
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		// If not saved, return current mode
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if(audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		// Load currently saved mode
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		// If not saved, return current mode
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if(audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row under listIndex, or 0 when no row is fully visible, along
	 * with the playlist's playback state and current index. refreshList scrolls back to listIndex.
	 */
	private void savePositionState() {

		// Find which item is currently visible
		if(layoutManager == null) return;
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(pos == RecyclerView.NO_POSITION) pos = 0;

		// Save the list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", pos);

				// Save the playlist state, too
				if(playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist is the same playlist as the shown one.
	 * Controls and receivers use it to ignore a service that is playing another list.
	 */
	private boolean isPlayingCurrent() {
		if((audioService == null) || (playlist == null)) return false;
		return playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23. On earlier versions the right comes with
		// the manifest permission, so the check simply passes.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean isPhone() {
		// Only PHONE_TYPE_NONE counts as not a phone, and a missing TelephonyManager counts as a
		// phone.
		boolean isWiFiOnly = false;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(telephony != null) {
			int phoneType = telephony.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE) isWiFiOnly = true;
		}
		return (! isWiFiOnly);
	}

	// Starts the refresh indicator, or remembers to start it once the menu item exists
	private void showRefreshItem() {
		if(refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
		// refreshSpinning stays true only while the item is missing, so onCreateOptionsMenu can
		// start the spin later.
		refreshSpinning = (refreshItem == null);
	}

	private void hideRefreshItem() {
		if(refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * When the service is playing this playlist, syncs the seek bar, time labels, title and
	 * play/pause buttons with it; otherwise resets them to the "no track" state. It looks up the
	 * seek bar again every time, so it also works after onStop has nulled the field.
	 */
	void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if((audioService != null) && (isPlayingCurrent())) {
				seekBar.setEnabled(true);
				// Duration and position are read only once the player is prepared; until then the
				// bar stays at 0.
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none has been shown yet or the
					// "no track" text is showing, so a message set by a receiver stays on screen.
					if((titleView == null) || (statusText == null) ||
							(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String value;
					int timeMilliSecs = audioService.getCurrentPosition();
					if(timeMilliSecs != -1) {
						seekBar.setProgress(timeMilliSecs);
						value = TimeFormatter.format(timeMilliSecs);
					} else {
						seekBar.setProgress(0);
						value = "0:00";
					}
					setCurrentTime(value);
					timeMilliSecs = audioService.getDuration();
					if(timeMilliSecs != -1) {
						value = TimeFormatter.format(timeMilliSecs);
					} else {
						value = "0:00";
					}
					setTotalTime(value);
					boolean isPlaying = audioService.isPlaying();
					// Starts the once-a-second progress loop while playing.
					if(isPlaying) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// Listen for user interaction
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
							                              boolean fromUser) {
								// Only drags made by the user seek, and only while the service
								// still plays this list. Otherwise just the time label follows the
								// thumb.
								if(fromUser && (audioService != null)) {
									if(isPlayingCurrent()) audioService.seekTo(progress);
									setCurrentTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				// Rows are redrawn so that the list matches the reset controls.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Passes the current playlist to the manager through its static setter, then starts the SAVE
	 * action, which writes to the same JSON file that loadPlaylistFile reads.
	 */
	private void savePlaylist() {

		// Save in-memory playlist to file
		Intent intent = new Intent("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.action.SAVE",
				null, this, Audio510394_PlaylistManager.class);
		intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILENAME", "Audio510394_playlist.json");
		Audio510394_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void stopBlink() {
		// The view is made visible after the timer stops, so blinking cannot leave the time
		// hidden.
		if((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get local broadcast manager
		localBroadcast = LocalBroadcastManager.getInstance(this);

		// Set default title
		setToolbarTitle(R.string.Audio510394_activity_title);

		// Inflate controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsStub != null) {
			// The controls layout replaces the stub. With NO_ID, the inflated root keeps the id
			// from its own layout, which onToolbarSwatchReady later looks up as a LinearLayout.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if(inflated == null) controlsStub.setVisibility(View.GONE);
		}

		// Set listeners for audio buttons
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if(button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if(button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if(button != null) button.setOnClickListener(this);

		// Set up the recycler
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that changes to its content do not change its own
		// size, so updates skip a full relayout.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Resource used for the app name in the 'Listening to' message
		if(appNameRes == -1) appNameRes = AppUtils.getAppNameRes(this);

		// Restore instance state
		boolean showedTrackInfo = false;
		// Restores the dialog and refresh state. A pending track-info load counts as a shown
		// dialog, which makes the playlist load below use a max age of 0.
		if(savedInstanceState != null) {

			// Restore info about previously shown track dialog
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showedTrackInfo = showingTrackInfo;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) showedTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for passed in data
		Intent intent = getIntent();
		if(intent != null) {
			// -1 means no track was requested. Otherwise onServiceConnected or refreshList plays
			// the track once both the service and a playlist are present.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// No default item to play
		playFirstPending = false;

		// Read and update playlist, if necessary
		if(! Audio510394_PlaylistManager.isLoadingOrExpanding(this)) {

			// Check if playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio510394_track_types,
					R.array.Audio510394_track_files);

			// If playlist can be expanded, load the saved one first
			if(playlistExpandable) {

				// Enable automatic playlist refreshing
				refreshNeeded = true;

				// First try to retrieve saved playlist
				long maxLoadAge;
				// A max age of 0 is passed while a track info dialog is being restored, and 24
				// hours otherwise.
				if(showingTrackInfo || showedTrackInfo) maxLoadAge = 0;
				else maxLoadAge = 24 * 3600000L; // 24 hours in ms
				loadPlaylistFile(maxLoadAge);
			} else {

				// Build & refresh a submitted playlist
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.path = "Audio510394/playlist_950579_797311_510394";
				builder = builder.addTracks(this,	R.array.Audio510394_track_files,
						R.array.Audio510394_track_titles,
						R.array.Audio510394_track_descriptions,
						R.array.Audio510394_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {

			// If starting for first time, check if can/must be expanded
			if(savedInstanceState == null) {
				// A manager still busy from an earlier instance will broadcast its own result.
				// Only a first start decides expandability here, because a recreated activity
				// restored it from the bundle.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio510394_track_types,
						R.array.Audio510394_track_files);
				refreshNeeded = playlistExpandable;
			}

			// If playlist is currently being expanded, change UI for that
			if(Audio510394_PlaylistManager.isExpanding(this)) showRefreshItem();
		}

		// Direct volume keys to adjust stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set & enable the custom ad layout, if there is one
		final LinearLayout adHolder =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adHolder);

		// Get display rotation
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) displayRotation = display.getRotation();

		// Set theme colors for controls
		applyThemeColors(-1);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// Codes 1 to 3 are the "Set as" codes from requestSetAs. A grant starts the service for
		// pendingTrackIndex and a denial does nothing. The pending fields are cleared only after
		// the switch, because the cases still read pendingTrackIndex.
		switch(requestCode) {
			case 1: {

				// If the permission has been granted, use it
				if((grantResults.length > 0) &&
						(grantResults[0] ==
								PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {

				// If the permission has been granted, use it
				if((grantResults.length > 0) &&
						(grantResults[0] ==
								PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {

				// If the permission has been granted, use it
				if((grantResults.length > 0) &&
						(grantResults[0] ==
								PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TRACK_INFO: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
				// the dialog's views. OK and cancel both clear showingTrackInfo, so a recreated
				// activity does not treat the dialog as open.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running loader and forgets
						// the item. When no loader is running, the cancel just dismisses the
						// dialog.
						if(pendingLoader != null) {
							pendingLoader.cancel(true);
							pendingLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show a share item
		if(shareMenuVisible) {
			MenuItem temp = menu.findItem(R.id.share);
			if(temp != null) {

				// Make the share item appear as an icon in the action bar
				temp.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set Share icon
				temp.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				temp.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else menu.removeItem(R.id.share);

		// Show the refresh item
		if(refreshNeeded) {
			// The refresh item exists only when refreshNeeded is set. A spin requested before the
			// menu existed starts here.
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshSpinning) showRefreshItem();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask does not deliver its result to onPostExecute, so no track info is
		// shown for a destroyed activity. The blink timer is stopped for the same reason.
		if(pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		pendingItem = null;
		audioService = null;
		if(blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Decodes items built by onCreateItemContextMenu: the item id is the row and the group id is
	 * the action. Groups 1 to 3 pass through the write-settings and storage permission steps
	 * before SetRingtoneService runs; groups 11 to 19 handle downloads, playback and stored
	 * progress for the row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem selectedItem) {

		// Get selected row number
		int index = selectedItem.getItemId();
		// An item id of -1 is not a row entry, so the item goes to the base class.
		if(index == -1) return super.onContextItemSelected(selectedItem);

		// The menu group tells which action was chosen
		int id = selectedItem.getGroupId();

		// Process context menu clicks
		boolean consumed = true;
		Intent intent;
		switch(id) {
			case 1:
				if(ringtoneEnabled) {
					// Setting a sound needs the system write-settings right first and storage
					// permission second. requestWriteSettings reaches requestSetAs through
					// onActivityResult.
					if(! canWriteSettings()) {
						requestWriteSettings(1, index);
					} else {
						requestSetAs(1, index);
					}
				}
				break;
			case 2:
				if(notificationEnabled) {
					if(! canWriteSettings()) {
						requestWriteSettings(2, index);
					} else {
						requestSetAs(2, index);
					}
				}
				break;
			case 3:
				if(alarmEnabled) {
					if(! canWriteSettings()) {
						requestWriteSettings(3, index);
					} else {
						requestSetAs(3, index);
					}
				}
				break;
			case 4:
				if(shareEnabled) {
					intent = null;
					if(playlist != null) {
						AudioItem item = playlist.getItem(index);
						if(item != null) {
							String text = buildTrackText(item);
							if(text.length() == 0) text = getString(R.string.listening_to,
									AppUtils.getAppName(this, appNameRes));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if(intent != null) startActivity(intent);
				}
				break;
			case 6:
				if(playlist != null) {

					// Try to get the selected track and show its info
					AudioItem item = playlist.getItem(index);
					if(item != null) {
						item.type.isLiveStream();
						// Storing pendingItem before showDialog lets onPrepareDialog start the
						// matching loader.
						pendingItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if(playlist != null) {

					// Try to get the selected track
					AudioItem item = playlist.getItem(index);
					if(item != null) {
						// Downloads a non-live track and plays it when done. The PLAY intent
						// carries the row index, player type, playlist id, manager prefix and
						// title, plus a PendingIntent that reloads the saved playlist, and is
						// wrapped in its own PendingIntent for the cache service.
						if(item.isDownloadable() && (! item.type.isLiveStream())) {

							// Set up a PendingIntent that plays the track once it is downloaded
							int requestCode = IdGenerator.next();

							// Tell service to play requested track
							Playlist p = playlist;
							String title = item.title;
							intent = new Intent("com.talmenix.bukuini.dwian868.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.talmenix.bukuini.dwian868.extra.TRACK_INDEX", index);
							intent.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYER_TYPE", 0);
							if(p != null) intent.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYLIST_ID",
									p.id);
							intent.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYLIST_MANAGER_PREFIX",
									Audio510394_PlaylistManager.getPrefix());
							if((title != null) && (! title.isEmpty())) {
								intent.putExtra("com.talmenix.bukuini.dwian868.extra.TITLE", title);
							}

							// Intent for the playlist manager to load the playlist
							Intent loadIntent = Audio510394_PlaylistManager.createLoadIntent(this,
									"Audio510394_playlist.json");
							int requestId = IdGenerator.next();
							PendingIntent loadPendingIntent = PendingIntent.getService(
									this, requestId, loadIntent, 0);
							intent.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);

							PendingIntent intentToUse = PendingIntent.getService(this,
									requestCode, intent, 0);

							// Show message only if service didn't initialize properly
							if(intentToUse != null) {

								// Download the track and play it afterwards
								if(audioCacheService != null) {
									audioCacheService.downloadAudio(item.uri,
											false, true, intentToUse);
								} else {

									// Start the cache service to download the audio
									Intent cacheIntent = new Intent(
											"com.talmenix.bukuini.dwian868.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra(
											"com.talmenix.bukuini.dwian868.extra.FROM_URI",
											item.uri);
									cacheIntent.putExtra(
											"com.talmenix.bukuini.dwian868.extra.AUTOPLAY",
											true);
									cacheIntent.putExtra(
											"com.talmenix.bukuini.dwian868.extra.AUTOPLAY_INTENT",
											intentToUse);
									startService(cacheIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				if(playlist != null) {

					// Try to get the selected track
					AudioItem item = playlist.getItem(index);
					if(item != null) {
						if(item.isDownloadable() && (! item.type.isLiveStream())) {
							// Download only, without autoplay, again through the bound service or
							// a DOWNLOAD intent. Live streams and non-downloadable items are
							// skipped.
							if(audioCacheService != null) {
								audioCacheService.download(item.uri);
							} else {
								intent = new Intent("com.talmenix.bukuini.dwian868.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.talmenix.bukuini.dwian868.extra.FROM_URI",
										item.uri);
								intent.putExtra("com.talmenix.bukuini.dwian868.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				if(playlist != null) {
					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					if(audioCacheService != null) {

						// Try to get the selected track
						AudioItem item = playlist.getItem(index);
						if(item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
				}
				break;
			case 14:
			// Groups 14 and 15 both play the row.
			case 15:
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause, like stop below, acts only when the row is the current track of the list
				// the service is playing.
				if((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Resetting progress seeks to 0 when the row is the one playing, and zeroes the
				// stored progress whenever the cache service is bound. Rows are redrawn only if
				// something changed.
				if((audioService != null) && (playlist != null)) {
					boolean needsRefresh = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						// Reset cached progress for this item
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
						}
						needsRefresh = true;
					} else {
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
							needsRefresh = true;
						}
					}
					if(needsRefresh) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(playlist != null) {

					// Try to get the selected track
					AudioItem item = playlist.getItem(index);
					if(item != null) {
						if(audioCacheService != null) {
							// Deletion goes to the bound service, or else to a DELETE intent that
							// starts it.
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							intent = new Intent("com.talmenix.bukuini.dwian868.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.talmenix.bukuini.dwian868.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				consumed = super.onContextItemSelected(selectedItem);
		}
		return consumed;
	}

	/**
	 * Runs every time a managed dialog is shown, including after recreation. For the info dialog
	 * it fills the views from the trackInfo fields; for the progress dialog it starts the right
	 * loader for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO) {
			// Skipped unless showingTrackInfo is set and the view exists, in which case the dialog
			// keeps whatever it showed before.
			if((showingTrackInfo) && (trackInfoView != null)) {

				// Update title text
				TextView titleTextView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null) {
					String title;
					// An empty title shows the "no title" text rather than a blank line.
					if((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
						title = getString(R.string.track_has_no_title);
					else title = trackInfoTitle;
					titleTextView.setText(title);
				}

				// Update the album fields
				View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
						trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView =
						(TextView) trackInfoView.findViewById(R.id.album_text);
				// Each optional section hides its heading, divider line and text together when its
				// string is null or empty, and shows all three otherwise. Artist, year, Shoutcast
				// and description below follow the same rule.
				if((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
					if(albumHeading != null) albumHeading.setVisibility(View.GONE);
					if(albumLine != null) albumLine.setVisibility(View.GONE);
					if(albumTextView != null) albumTextView.setVisibility(View.GONE);
				} else {
					if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if(albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}

				// Update the artist fields
				View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
					if(artistHeading != null) artistHeading.setVisibility(View.GONE);
					if(artistLine != null) artistLine.setVisibility(View.GONE);
					if(artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				} else {
					if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if(artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}

				// Update the year fields
				View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
						trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView =
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
					if(yearHeading != null) yearHeading.setVisibility(View.GONE);
					if(yearLine != null) yearLine.setVisibility(View.GONE);
					if(yearTextView != null) yearTextView.setVisibility(View.GONE);
				} else {
					if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if(yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}

				// Update the Shoutcast fields
				View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if(shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				} else {
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}

				// Update description
				View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if(descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				} else {
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionTextView != null) {

						// Set the dialog description
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Set scroll position
						final ScrollView scrollview = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						// Posting the scroll waits until the ScrollView has laid out the new text;
						// scrolling at once would be limited by the old content height.
						if(scrollview != null) scrollview.post(new Runnable() {
							@Override
							public void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if(id == DIALOG_GETTING_TRACK_INFO) {
			// Picks a loader: live streams ask the stream server, assets are read through their
			// file descriptor, and anything else is read by uri. Each loader reports to a listener
			// bound to this activity and to the item.
			if(pendingItem != null) {

				// Live streams get their info from the stream server
				if(pendingItem.type.isLiveStream()) {

					// If new content is detected, get it and show dialog
					boolean doLoad = isNewStreamUri(pendingItem.uri);
					// A live-stream uri equal to lastBadStreamUri is not fetched again. The dialog then
					// shows only the item's own fields.
					if(doLoad) {
						final AudioItem current = pendingItem;
						ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(
								new AudioItemListener(this, current));
						pendingLoader = fetchTask;
						// pendingLoader is set before execute, so cancelling the dialog can stop
						// the fetch.
						fetchTask.execute(current.uri);
					} else {

						// Otherwise show the item's own info
						showTrackInfo(pendingItem, ShoutcastInfo.empty());
					}
					return;
				}

				// Get asynchronous retrievers to get info for the dialog
				final AudioItem current = pendingItem;
				AudioItemLoadedListener listener = new AudioItemLoadedListener(this, current);
				if(pendingItem.isAsset()) {
					AssetInfoLoader loader = new AssetInfoLoader(listener);
					pendingLoader = loader;

					// Read the metadata from the asset file
					try {
						String path = pendingItem.uri;
						// A dialog restored before the playlist has loaded has no folder
						String folder = (playlist == null) ? null : playlist.audioFolder;
						// Asset paths are relative to the playlist's audio folder when it has one.
						// For example, folder "music" and uri "a.mp3" open "music/a.mp3".
						if((folder != null) && (! "".equals(folder))) {
							path = folder + "/" + path;
						}
						AssetFileDescriptor fd = getAssets().openFd(path);
						loader.execute(fd);
					} catch(IOException e) {
						// An asset that cannot be opened clears the pending load and posts a
						// fallback task for the item.
						e.printStackTrace();
						pendingLoader = null;
						pendingItem = null;
						if(handler != null) {
							handler.post(new AudioItemFallbackTask(
									this, current));
						}
						return;
					}
				} else {
					FileMetadataTask loader = new FileMetadataTask(listener);
					pendingLoader = loader;
					loader.execute(pendingItem.uri);
				}
			} else {
				// Without a pending item, an error task is posted instead.
				if(handler != null) handler.post(new AudioItemErrorTask(this));
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the saved modes. Any shuffle
	 * mode other than SEQUENTIAL checks "on"; OFF, or any repeat mode not listed, checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Update shuffle mode checkbox
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null) {
				MenuItem subItem;
				switch(getShuffleMode()) {
					case SEQUENTIAL:
						subItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
						break;
					case SHUFFLE:
					default:
						subItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
					break;
				}
				if(subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Update repeat mode checkbox
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null) {
				MenuItem subItem;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
					break;
					default:
						break;
				}
				subItem = repeatMenu.findItem(id);
				if(subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items left with consumed false are offered to the base class after local handling. Shuffle
	 * items are applied here and still passed on, and repeat items do nothing without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Process options menu clicks
		boolean consumed = true;
		int id = item.getItemId();
		switch(id) {
			case R.id.refresh:
				// The scroll position is saved first, since the expanded list replaces the current
				// one and refreshList scrolls back to the saved row.
				savePositionState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share: {

				// Share text
				String text = "";
				// Share text prefers the service's now-playing text plus a remote uri, then the
				// shown list's current track, and finally a generic line with the app name.
				if((audioService != null) && (audioService.isPrepared())) {
					String title = audioService.getNowPlayingText();
					if((title != null) && (title.length() > 0) &&
							(! (title.equals(getString(R.string.no_track))))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if((currentItem != null) && (currentItem.isRemote())) {
						if(text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				} else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = buildTrackText(playlist.getCurrentItem());
				}
				if(text.length() == 0) text = getString(R.string.listening_to,
						AppUtils.getAppName(this, appNameRes));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			default:
				consumed = false;
		}
		if(consumed) return true;
		if(super.onOptionsItemSelected(item)) return true;
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Code 50 is the write-settings screen. If the right is now granted, the stored
			// request goes on to the storage permission step; otherwise it is dropped.
			case 50: {
				if(canWriteSettings()) {
					if((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestSetAs(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		// Respond to button clicks
		if(view == null) return;
		int id = view.getId();
		int currentIndex = 0;
		// Play hands the shown list to the service and starts its current index, or index 0 when
		// there is no playlist.
		if(id == R.id.play) {

			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if(playlist != null) currentIndex = playlist.getCurrentIndex();
				intent.putExtra("com.talmenix.bukuini.dwian868.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev) {
			// Previous and next drive the service when it plays this list. Otherwise they only
			// move the shown list's cursor and redraw the rows.
			if(isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if(id == R.id.next) {
			if(isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if(id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes and shows a toast naming the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch(mode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the list position
		savePositionState();
		configRetained = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, picks up the manager's last result for an expandable playlist. An EXPANDED
		// status expands again, and SAVED reloads the file if it is under 24 hours old; other
		// statuses do nothing here.
		if(playlistExpandable) {

			// Continue with the playlist manager's last state
			AdHelper.reset();
			PlaylistStatus status = Audio510394_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {

				// Try to load most recent saved playlist
				loadPlaylistFile(24 * 3600000L); // 24 hours in ms
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get stream type
		streamType = PodcastPreferences.getStreamType(this);

		// Get reference to service
		if(! (serviceBound || serviceBindRequested)) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.talmenix.bukuini.dwian868.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Get reference to cache service
		if(! cacheBound) {
			// cacheBound is set before the connection completes, so a repeated onStart does not
			// bind a second time.
			cacheBound = true;
			bindService(new Intent("com.talmenix.bukuini.dwian868.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if(audioServiceReceiver == null) {
			// All four receivers are registered here and unregistered in onStop. The null checks
			// keep this pairing one to one.
			IntentFilter filter = new IntentFilter("com.talmenix.bukuini.dwian868.broadcast.STATE_CHANGED");
			filter.addAction("com.talmenix.bukuini.dwian868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talmenix.bukuini.dwian868.broadcast.POSITION_CHANGED");
			filter.addAction("com.talmenix.bukuini.dwian868.broadcast.TRACK_CHANGED");
			filter.addAction("com.talmenix.bukuini.dwian868.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talmenix.bukuini.dwian868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talmenix.bukuini.dwian868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if(audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addAction(AudioCacheService.BROADCAST_CANCELLED);
			filter.addAction(AudioCacheService.BROADCAST_ERROR);
			filter.addAction(AudioCacheService.BROADCAST_LOADED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Initialize player ui
		refreshPlayerUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here are the ones onCreate reads back; renaming one side loses that
		// value after recreation.
		super.onSaveInstanceState(outState);

		// Save info about previously shown track dialog
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise TrackInfoScrollY is not written, and onCreate defaults it to 0.
		if((showingTrackInfo) && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if(scrollview != null) {
				this.trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it
		if(playlistExpandable) {
			if(! Audio510394_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}

		// Stop cache synchronization task during background
		if(cacheSyncTask != null) {
			// The sync task is cancelled so that it stops working against services that are about
			// to be unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the service
		if(serviceBound || serviceBindRequested) {
			// Unbinding also covers a bind that is still pending, which serviceBindRequested
			// records.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister broadcast receivers
		if(audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if(audioCacheServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Mark these as needing refresh when view is recreated
		titleView = null;
		seekBar = null;

		// Hide refresh progress indicator
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Mirrors service broadcasts onto the controls, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(! isPlayingCurrent()) return;
			if("com.talmenix.bukuini.dwian868.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.talmenix.bukuini.dwian868.extra.STATE");
				intent.getIntExtra("com.talmenix.bukuini.dwian868.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState; a null or unknown name makes valueOf
				// throw.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					// Preparing shows pause at once and rewinds the display before any position
					// arrives.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if(seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if(seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// Stopped blanks the title, unless the "no track" placeholder is showing,
						// which it keeps.
						if((statusText != null) &&
								(! statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						// Paused keeps the position and starts the blinking time.
						updatePlayPauseButtons(false);
						if(blinkTimer != null) blinkTimer.start();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			if("com.talmenix.bukuini.dwian868.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar == null) return;
				int progress = intent.getIntExtra("com.talmenix.bukuini.dwian868.extra.SEEK_POSITION", 0);
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
				return;
			}
			if("com.talmenix.bukuini.dwian868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.talmenix.bukuini.dwian868.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". While the service is stopped, a new text is
				// blanked unless the placeholder is showing, matching the Stopped branch.
				if((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(! statusText.equals(getString(R.string.no_track))))
					text = "";
				setTrackTitle(text);
				return;
			}
			if("com.talmenix.bukuini.dwian868.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if("com.talmenix.bukuini.dwian868.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.talmenix.bukuini.dwian868.extra.ERROR_MESSAGE");
				if(message != null) setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(! "com.talmenix.bukuini.dwian868.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.talmenix.bukuini.dwian868.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles the cache flags and states with the loaded cache map and the shown playlist in
	 * the background. A reconciliation still running may have read an older map or list, so it is
	 * cancelled; the serial executor starts the new one only after it has ended.
	 */
	private void syncCache() {
		if(cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		// activity is assigned before execute, because doInBackground reads it on the worker
		// thread.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Redraws the rows on each cache change, and reconciles them once a cache file has loaded
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if((recycler != null) && (recycler.getAdapter() != null)) {
				recycler.getAdapter().notifyDataSetChanged();
			}
			if(AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) syncCache();
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded list replaces the shown one, takes
	 * the saved modes and is handed to the service; a missing saved list starts expansion; an
	 * expansion error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isCurrent is computed before the field is replaced. After the swap, isSameAs would
			// compare against the new list.
			if("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// The service plays this activity's playlist, or none at all
				boolean isCurrent = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist))));

				// Use the saved user settings for the modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio510394_PlaylistManager.getPlaylist();
				if(p != null) {

					// Update the in-memory copy of the list
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The new list is reconciled with the service before the adapter and cache
					// sync see it.
					attachPlaylistToService(playlist);

					// Update the adapter
					refreshList();
					syncCache();

					// Restore toggle controls state
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the new playlist
					savePlaylist();

					// Hand the playlist to the service if it is the current one
					if(isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();

					if((audioService != null) && (isPlayingCurrent())) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							if(blinkTimer != null) blinkTimer.start();
						}
					}
				}
				return;
			}
			if("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Start a background service to expand the playlist
				expandPlaylist();
				return;
			}
			if("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// The service plays this activity's playlist, or none at all
				boolean isCurrent = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist))));

				// Use the saved user settings for the modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio510394_PlaylistManager.getPlaylist();
				if(p != null) {

					// Update the in-memory copy of the list
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);

					// Refresh the adapter
					refreshList();
					syncCache();

					// Restore toggle controls state
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Hand the playlist to the service if it is the current one
					if(isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh indicator stops whether or not a playlist came back.
				hideRefreshItem();
				return;
			}
			if("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if("com.talmenix.bukuini.dwian868.Audio510394.PlaylistManager.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.STATUS");
				if(name != null) {
					// Only ERROR_EXPANDING acts, by stopping the refresh indicator. A status name
					// that is not a PlaylistStatus makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch(status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							// Hide refresh icon
							hideRefreshItem();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache items with files and playback on a worker thread, reading activity fields
	 * directly. doInBackground returns whether any row changed, and onPostExecute redraws the list
	 * unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio510394 activity;

		@Override
		protected final Object doInBackground(Object... args) {

			// Bring the cache item states in line with the files and the service
			boolean refreshView = false;
			if((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean storageMounted = NetworkState.hasExternalStorage();
				// downloadOk decides whether QUEUED items are sent to download again.
				final boolean downloadOk = NetworkState.isDownloadAllowed();
				final boolean currentlyPlaying;
				AudioItem currentItem;
				if(activity.audioService != null) {
					// With a service, playing states are corrected as well as file flags.
					// currentItem is AudioItem.empty() when the service plays another list, so no
					// row matches it.
					currentlyPlaying = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					if(currentlyPlaying) currentItem =
							activity.audioService.getCurrentItem();
					else currentItem = AudioItem.empty();
					int entries = activity.playlist.size();
					for(int index = 0; index < entries; ++index) {
						if(isCancelled()) break;
						AudioItem item = activity.playlist.getItem(index);
						if(item != null) {
							final String id = item.uri;
							final boolean isCurrentAudioUri = item.isSameAs(currentItem);
							// Items the cache service does not know are left alone, apart from the
							// current-track step below.
							if(activity.audioCacheService.hasItem(id)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);

								// Clear the flag if the cached file is gone
								if(cacheItem.cached) {
									// Presence requires external storage to be mounted, so without
									// it every available item loses its flag.
									boolean cachePresent = storageMounted &&
											activity.isCachedFilePresent(cacheItem.fileName);
									if(! cachePresent) {
										activity.audioCacheService.setItemFlag(id, false);
										refreshView = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// Set the flag if the downloaded file is there, else reset the state
									boolean cachePresent = storageMounted &&
											activity.isCachedFilePresent(cacheItem.fileName);
									if(cachePresent) {
										activity.audioCacheService.setItemFlag(id, true);
									} else {
										// A DOWNLOADED item whose file is absent, or is not checked
										// because external storage is missing, goes back to NONE.
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}
									refreshView = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if(downloadOk && (state == CacheItem.CacheState.QUEUED)) {

									// Restart queued downloads
									if(item.isDownloadable() && (! item.type.isLiveStream())) {
										activity.audioCacheService.download(item.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {

									// Stop items marked as playing that the service isn't playing
									boolean notPlaying =
											((! currentlyPlaying) || (! isCurrentAudioUri));
									if(notPlaying) {
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
										refreshView = true;
									}
								}
							}

							// Mirror the service's state for the current track
							if(currentlyPlaying && isCurrentAudioUri) {
								// The current track's state is copied from the service: playing
								// becomes STREAMING or PLAYING, paused becomes PAUSED, and any
								// other state skips the write through continue.
								CacheItem.CacheState cacheState;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if(activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setItemStatus(id, cacheState);
								refreshView = true;
							}
						}
					}
				} else {
					// Without a service only file presence is checked; queued downloads and
					// playing states are left unchanged.
					int entries = activity.playlist.size();
					for(int index = 0; index < entries; ++index) {
						if(isCancelled()) break;
						AudioItem item = activity.playlist.getItem(index);
						if(item != null) {
							String id = item.uri;
							if(activity.audioCacheService.hasItem(id)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
								if(cacheItem.cached) {
									if(! (storageMounted && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(id, false);
										refreshView = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(id, true);
									} else {
										activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
									}
									refreshView = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(refreshView);
		}

		@Override
		protected final void onPostExecute(Object retValue) {
			// The result of a cancelled run is discarded, so it cannot redraw rows from an older
			// snapshot.
			if(! isCancelled()) {
				Boolean updated = (Boolean) retValue;
				if((updated) && (activity.recycler != null)) {
					RecyclerView.Adapter baseAdapter = activity.recycler.getAdapter();
					if(baseAdapter != null) {

						// Refresh the list to show the current item states
						baseAdapter.notifyDataSetChanged();
					}
				}
			}
			return;
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
