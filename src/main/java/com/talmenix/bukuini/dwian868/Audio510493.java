/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and controls playback through a
 * bound AudioService, mostly by sending it intents. onStart binds the playback and cache services
 * and registers four local receivers, and onStop undoes each of them. The service connection, the
 * receivers and refreshServiceState keep the seek bar, time labels, title and play/pause buttons
 * in step with the service. Playlists are built from resource arrays or obtained from
 * Audio510493_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with broadcasts and
 * passes playlists through its static loaded-playlist slot. Context-menu actions set ringtones
 * behind permission prompts, share track text, drive cache downloads and open a track info dialog
 * that background metadata tasks fill.
 */
package com.talmenix.bukuini.dwian868;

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

public class Audio510493 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance of this screen shares one reachability helper; isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
	private static boolean enabled = true;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True from the moment bindService is requested until onStop, so onStart and playTrack do not
	 * bind twice while a connection is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound = false;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * under "StatusText" and compared with the no_track string to decide whether a fresh
	 * now-playing title should replace it.
	 */
	private String statusText;
	private View trackInfoView;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean menuShareEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Vertical scroll of the track info dialog, saved on rotation and reapplied by onPrepareDialog
	 * after layout.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog (id 2) is open; cleared by its OK button or cancel, and
	 * read in onCreate to pick a max age of 0 for the playlist load.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched behind the progress dialog (id 3); saved under
	 * "GettingTrackInfo" so a recreated activity restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The metadata fetch currently running, kept so that cancelling the progress dialog or
	 * destroying the activity can cancel it.
	 */
	AsyncLoader metadataTask;
	/**
	 * Stream url compared by isNewStreamUri; restored from and saved to the bundle under
	 * "LastBad7Html", and a live stream with this url skips the network fetch.
	 */
	volatile String lastBadStreamUri;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from metadata
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Request to start track 0 once a playlist and a service are both available; consumed by
	 * onServiceConnected or refreshAdapter.
	 */
	private boolean autoPlayPending;
	private CacheStatusListener playlistWatcher;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Background color picked in onToolbarSwatchReady and applied to the music control bar.
	 */
	private int toolbarColor;
	/**
	 * Color for enabled icons and for text in the control bar; onCreate and onToolbarSwatchReady
	 * overwrite both defaults through applyToolbarColors.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;
	int appNameRes = -1;
	/**
	 * Ringtone request that waits on a permission prompt: 1 ringtone, 2 notification, 3 alarm, or
	 * -1 for none; it outlives the dialog and the system settings screen.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position of the track waiting on that permission, or -1; it is always set and
	 * cleared together with pendingRequestCode.
	 */
	private int pendingTrackIndex = -1;
	private Toast toast = null;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	/**
	 * Position passed in the launching intent's "AutoPlayTrack" extra, or -1; it is played once
	 * both playlist and service exist and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the track arrays need the playlist manager to expand them; then playlists are
	 * loaded, saved on stop and reloaded on restart instead of being built in place.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can expand the refresh action later; it survives rotation through the
	 * bundle.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh menu item in the options menu; it is true only for expandable playlists.
	 */
	private boolean needRefresh;
	private PlaylistManagerReceiver playlistReceiver;
	private int lastRotation = -1;
	private boolean isRetaining;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	/**
	 * Receives the AudioService instance; connecting syncs the playlist in both directions,
	 * replays any pending autoplay and refreshes the controls.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance; get() may yield null, which
			// the checks below allow for.
			Audio510493.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio510493.this.serviceBound = true;
			Audio510493.this.refreshServiceState();
			// A paused service that plays this screen's playlist makes the current-time label
			// blink, as the Paused broadcast does.
			if (Audio510493.this.audioService != null && Audio510493.this.isPlayingCurrentPlaylist() && Audio510493.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio510493.this.startBlinking();
			}
			// When the service already plays the same playlist, its instance is adopted so that
			// index and state are shared; a different non-empty service playlist is left
			// untouched, and an empty or missing one is replaced by this screen's.
			if (Audio510493.this.playlist != null && Audio510493.this.audioService != null) {
				Playlist _playlist = Audio510493.this.audioService.getPlaylist();
				if (_playlist != null && _playlist.size() != 0) {
					if (Audio510493.this.playlist.isSameAs(_playlist)) {
						Audio510493.this.playlist = _playlist;
						Audio510493.this.audioService.startPosition = 0;
						Audio510493.this.audioService.setAutoResume(false);
						PlaylistAdapter _adapter = (PlaylistAdapter) Audio510493.this.playlistView.getAdapter();
						if (_adapter != null) {
							_adapter.setPlaylist(_playlist);
						}
					}
				} else {
					Audio510493.this.audioService.setPlaylist(Audio510493.this.playlist);
					Audio510493.this.audioService.startPosition = 0;
					Audio510493.this.audioService.setAutoResume(false);
				}

				// A specific track from the launch intent wins over the generic request for track
				// 0; both flags are cleared so playback starts only once.
				if (Audio510493.this.autoPlayTrack >= 0) {
					Audio510493.this.playTrack(Audio510493.this.autoPlayTrack);
					Audio510493.this.autoPlayTrack = -1;
					Audio510493.this.autoPlayPending = false;
				} else if (Audio510493.this.autoPlayPending) {
					Audio510493.this.playTrack(0);
					Audio510493.this.autoPlayPending = false;
				}
			}
			Audio510493.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio510493.this.serviceBound = false;
		}
	};
	/**
	 * Receives the AudioCacheService instance, points it at the cache files and starts reconciling
	 * cache states with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Audio510493.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio510493.this.cacheBound = true;
			// A cache map this process holds already is not loaded again, and sends no LOADED
			boolean _cacheLoaded = AudioCacheService.getCacheMap("audio_cache.dat") != null;
			Audio510493.this.cacheService.setCurrentCache("audio_cache.dat");
			Audio510493.this.cacheService.requestLoad("Audio510493_cache.dat");
			// Otherwise reconciliation waits until AudioCacheServiceReceiver sees the LOADED
			// broadcast.
			if (_cacheLoaded) {
				Audio510493.this.syncCache();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio510493.this.cacheBound = false;
			// The watcher belongs to the lost connection and is dropped with it.
			Audio510493.this.playlistWatcher = null;
		}
	};
	/**
	 * Each tick swaps the current-time label between visible and invisible; it runs while playback
	 * is paused, and stopBlinking makes the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio510493.this.currentTimeView != null) {
				Audio510493.this.currentTimeView.setVisibility(Audio510493.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag is flipped after use, so a tick with blinkVisible false hides the label
				// and the next tick shows it.
				Audio510493.this.blinkVisible = !Audio510493.this.blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second while it plays; the runnable reposts itself only
	 * when isPlaying is true, so polling ends by itself on pause or stop and refreshServiceState
	 * starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Audio510493.this.audioService != null) {
				if (Audio510493.this.seekBar != null) {
					int _position = Audio510493.this.audioService.getCurrentPosition();
					// A position of -1 means the service has none yet, and the label then reads
					// 0:00.
					if (_position != -1) {
						Audio510493.this.seekBar.setProgress(_position);
						Audio510493.this.setCurrentTimeText(TimeFormatter.format(_position));
					} else {
						Audio510493.this.seekBar.setProgress(_position);
						Audio510493.this.setCurrentTimeText("0:00");
					}
					if (Audio510493.this.audioService.isPlaying()) {
						Audio510493.this.seekBar.postDelayed(Audio510493.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from a track's tags, for example title "Song", artist "A", no album and
	 * year "1999" give "Song (A, 1999)"; album "B" with year "1999" and no artist gives "Song (B,
	 * 1999)". Remote items get a space and their uri appended, and an item without a title falls
	 * back to its uri alone. The result is always wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String _text = "";
		if (item != null) {
			String _title = item.title;
			if (_title != null && _title.length() > 0) {
				String _artist = item.artist;
				String _album = item.album;
				String _year = item.year;
				boolean _hasArtist = _artist != null && _artist.length() > 0;
				boolean _hasAlbum = _album != null && _album.length() > 0;
				boolean _hasYear = _year != null && _year.length() > 0;
				// The parenthesised part is added only when at least one of artist, album or year
				// is non-empty; a bare title stays as it is.
				if (_hasArtist || _hasAlbum || _hasYear) {
					String _details = _title + " (";
					if (_hasArtist) {
						_details = _details + _artist;
						if (_hasAlbum) {
							_details = _details + ", " + _album;
						}
						if (_hasYear) {
							_details = _details + ", " + _year;
						}
					} else if (!_hasAlbum) {
						if (_hasYear) {
							_details = _details + _year;
						}
					} else {
						_details = _details + _album;
						if (_hasYear) {
							_details = _details + ", " + _year;
						}
					}
					_title = _details + ")";
				}
				_text = item.isRemote() ? (_title.length() > 0 ? _title + " " : _title) + item.uri : _title;
			} else {
				String _uri = item.uri;
				if (_uri != null && _uri.length() > 0) {
					_text = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, _text);
	}

	/**
	 * Fills the track info fields read by onPrepareDialog. With live-stream info the title becomes
	 * the item title, two line separators and the current song title, and a five-line status block
	 * lists online state, listeners, peak, maximum and bitrate. Artist, album and year are always
	 * cleared here, so those dialog sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String _shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			String _separator = System.getProperty("line.separator");
			this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + _separator + _separator + info.getSongTitle() : item.title;
			_shoutcast = new StringBuilder()
					.append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(_separator)
					.append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(_separator)
					.append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(_separator)
					.append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(_separator)
					.append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			this.trackInfoTitle = item.title;
			_shoutcast = "";
		}
		this.trackInfoShoutcast = _shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Completion point for a metadata fetch. Task and pending item are cleared at once so a state
	 * save no longer restarts the fetch; the dialog work is posted to the UI thread, where the
	 * progress dialog is removed, the fields are filled and the info dialog is shown from the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.metadataTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio510493.this.removeDialog(3);
					Audio510493.this.fillTrackInfo(item, info);
					Audio510493.this.trackInfoScrollY = 0;
					Audio510493.this.showingTrackInfo = true;
					// fillTrackInfo must run before this, because onPrepareDialog reads the
					// trackInfo fields when the dialog is shown.
					Audio510493.this.showDialog(2);
					Audio510493.this.isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * A null url never counts as new.
	 */
	private boolean isNewStreamUri(String url) {
		return url != null && !url.equals(this.lastBadStreamUri);
	}

	/**
	 * False for a missing cache service or an empty path, without touching the disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
	}

	/**
	 * SEQUENTIAL draws the plain shuffle icon in the inactive color; SHUFFLE keeps the current
	 * drawable and colors it active.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton _shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (_shuffleIndicator != null) {
			int _color;
			switch (mode) {
				case SEQUENTIAL:
					_shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					_color = this.inactiveIconColor;
					break;
				case SHUFFLE:
					_color = this.activeIconColor;
					break;
				default:
					_shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					_shuffleIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			_shuffleIndicator.setColorFilter(_color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Each repeat mode picks its drawable and color: OFF is plain and inactive, ONE_TRACK uses the
	 * repeat-one icon in the active color, and ALL_TRACKS uses the plain icon in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView _repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (_repeatIndicator != null) {
			int _color;
			switch (mode) {
				case OFF:
					_repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					_color = this.inactiveIconColor;
					break;
				case ONE_TRACK:
					_repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					_color = this.activeIconColor;
					break;
				case ALL_TRACKS:
					_repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					_repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					_color = this.activeIconColor;
					break;
				default:
					_repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					_repeatIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			_repeatIndicator.setColorFilter(_color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both icons follow the modes stored in preferences, not the service's own modes.
	 */
	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	/**
	 * Applies the mode to both this screen's playlist and the service's playlist, persists it
	 * under PLAYLIST_MODE and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMessage) {
		Playlist _playlist = this.playlist;
		if (_playlist != null) {
			_playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}

		}

		_playlist = null;
		if (this.audioService != null) {
			_playlist = this.audioService.getPlaylist();
		}

		if (_playlist != null) {

			_playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needToShuffle = true;
				// When the service holds the very playlist just shuffled above, its order already
				// matches and a second shuffle is skipped; a separate copy is shuffled only when
				// its order differs.
				if (this.playlist != null) {
					needToShuffle = !_playlist.hasSameOrder(this.playlist);
				}

				if (needToShuffle) {
					_playlist.shuffle();
				}
			}
		}

		this.updateShuffleIcon(shuffleMode);
		SharedPreferences _prefs = this.getPrefs();
		if (_prefs != null) {
			SharedPreferences.Editor _editor = _prefs.edit();
			if (_editor != null) {
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				_editor.putString("PLAYLIST_MODE", shuffleMode.name());
				_editor.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0) {
			this.showToast(successMessage);
		}
	}

	/**
	 * Updates service and local playlist, redraws the icon, persists the mode under REPEAT_MODE
	 * and optionally toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIcon(repeatMode);
		SharedPreferences _prefs = this.getPrefs();
		if (_prefs != null) {
			SharedPreferences.Editor _editor = _prefs.edit();
			if (_editor != null) {
				_editor.putString("REPEAT_MODE", repeatMode.name());
				_editor.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0) {
			this.showToast(successMessage);
		}

	}

	/**
	 * The stored name, defaulting to SEQUENTIAL, decides whenever preferences exist, and valueOf
	 * throws on a name that is not a ShuffleMode; the playlist, service and SEQUENTIAL fallbacks
	 * apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode _shuffleMode = null;
		SharedPreferences _prefs = this.getPrefs();
		if (_prefs != null) {
			_shuffleMode = Playlist.ShuffleMode.valueOf(_prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (_shuffleMode == null) {
			if (this.playlist != null) {
				_shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				_shuffleMode = this.audioService.getShuffleMode();
			} else {
				_shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return _shuffleMode;
	}

	/**
	 * Same lookup order as getShuffleMode, under the REPEAT_MODE key with OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode _repeatMode = null;
		SharedPreferences _prefs = this.getPrefs();
		if (_prefs != null) {
			_repeatMode = Playlist.RepeatMode.valueOf(_prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (_repeatMode == null) {
			if (this.playlist != null) {
				_repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				_repeatMode = this.audioService.getRepeatMode();
			} else {
				_repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return _repeatMode;
	}

	/**
	 * Gate for most UI updates: true only when the bound service holds a playlist isSameAs this
	 * screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. When the service's
	 * playlist does not match this screen's, it must be the same playlist as the loaded one, or
	 * the service is left alone. The current track is then looked up in the loaded copy by the
	 * service's index, by item and finally by uri, and the service's state is copied before the
	 * swap.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (this.audioService != null && loadedPlaylist != null) {
			Playlist _oldPlaylist = this.audioService.getPlaylist();
			if (_oldPlaylist != null) {
				Playlist.prepareComparison();
				if (!_oldPlaylist.matches(this.playlist)) {
					if (!_oldPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int _oldTrackIndex = _oldPlaylist.getCurrentIndex();
					// The stored index counts only if the item there is the one the service is
					// playing; for example index 3 holding a different item after a reorder
					// triggers a search for the playing item in the loaded copy.
					if (_oldTrackIndex == -1 || !AudioItem.areSame(_oldPlaylist.getItem(_oldTrackIndex), this.audioService.getCurrentItem())) {
						AudioItem _oldTrack = this.audioService.getCurrentItem();
						if (_oldTrack != null) {
							_oldTrackIndex = loadedPlaylist.indexOf(_oldTrack);
							if (_oldTrackIndex == -1) {
								_oldTrackIndex = loadedPlaylist.indexOf(_oldTrack.uri);
							}
						} else {
							_oldTrackIndex = -1;
						}
					}

					// A lookup that found nothing leaves -1, and the loaded playlist then keeps
					// its own index.
					if (loadedPlaylist.isValidIndex(_oldTrackIndex)) {
						loadedPlaylist.setCurrentIndex(_oldTrackIndex);
					}
				}

				loadedPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Plays the track at the given position: the index is set locally, the service receives this
	 * playlist and a PLAY intent carrying the index, and the controls refresh.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		// The item is read from the adapter, so playlistView must already exist, as onCreate
		// ensures.
		PlaylistAdapter _adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem _item = _adapter != null ? (AudioItem) _adapter.getItem(index) : null;
		if (_item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);
				// startService keeps the service running on its own rather than only while bound,
				// and carries the track index to it.
				Intent _svc = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				_svc.putExtra("com.talmenix.bukuini.dwian868.extra.TRACK_INDEX", index);
				this.startService(_svc);
				// Dropping the cached title view makes refreshServiceState pick up the new
				// now-playing text.
				this.trackTitleView = null;
				// A service reference without a live binding is bound again; otherwise the
				// controls are refreshed at once.
				if (!this.serviceBound) {
					this.serviceBinding = true;
					this.bindService(_svc, this.serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.refreshServiceState();
				}
			}
		}
	}

	/**
	 * Redraws all playback controls from the service. The seek bar is looked up again on each call
	 * because onStop drops it; when the service is not playing this playlist, every control is
	 * reset to its idle state.
	 */
	void refreshServiceState() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				String _timeText;
				int _millis;
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when no view is cached or the shown
					// text is empty or no_track, so text set by broadcasts is not overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					_millis = this.audioService.getCurrentPosition();
					if (_millis != -1) {
						this.seekBar.setProgress(_millis);
						_timeText = TimeFormatter.format(_millis);
					} else {
						this.seekBar.setProgress(0);
						_timeText = "0:00";
					}

					this.setCurrentTimeText(_timeText);
					// The same variables are reused for the total duration, which falls back to
					// 0:00 when the service reports -1.
					_timeText = "0:00";
					_millis = this.audioService.getDuration();
					if (_millis != -1) {
						_timeText = TimeFormatter.format(_millis);
					}

					this.setTotalTimeText(_timeText);
					// Progress polling starts only while playing; progressRunnable then keeps
					// itself going.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Only user drags seek, and only when the service plays this playlist; the label
				// follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio510493.this.audioService != null) {
							if (Audio510493.this.isPlayingCurrentPlaylist()) {
								Audio510493.this.audioService.seekTo(progress);
							}

							Audio510493.this.setCurrentTimeText(TimeFormatter.format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				// Rows are redrawn so no item keeps a playing look once the service plays
				// something else.
				RecyclerView.Adapter _adapter = this.playlistView.getAdapter();
				if (_adapter != null) {
					_adapter.notifyDataSetChanged();
				}
			}

		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}

	}

	/**
	 * statusText is stored before the view lookup so the text survives even when the layout has no
	 * title view.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * A textColor of -1 asks for the toolbar theme's primary text color; when that theme attribute
	 * is absent the active color keeps its previous value. The inactive color is the themed
	 * secondary text color, or stays equal to the active one.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int _themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (_themeRes != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, _themeRes));
				this.activeIconColor = textColor;
			}
		} else {
			this.activeIconColor = textColor;
		}

		this.inactiveIconColor = this.activeIconColor;
		int _themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (_themeRes != 0) {
			this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, _themeRes), this.activeIconColor);
		}

		ImageView _play = (ImageView) this.findViewById(R.id.play);
		if (_play != null) {
			_play.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView _pause = (ImageView) this.findViewById(R.id.pause);
		if (_pause != null) {
			_pause.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView _trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (_trackTitle != null) {
			_trackTitle.setTextColor(this.activeIconColor);
		}

		TextView _timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (_timeCurrent != null) {
			_timeCurrent.setTextColor(this.activeIconColor);
		}

		ImageView _prev = (ImageView) this.findViewById(R.id.prev);
		if (_prev != null) {
			_prev.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView _next = (ImageView) this.findViewById(R.id.next);
		if (_next != null) {
			_next.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start out in the inactive color; updateModeIcons recolors them from
		// the stored modes.
		ImageView _shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (_shuffle != null) {
			_shuffle.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView _repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (_repeat != null) {
			_repeat.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView _timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (_timeTotal != null) {
			_timeTotal.setTextColor(this.activeIconColor);
		}
	}

	/**
	 * Starts SetRingtoneService for the track at index after several checks, each failing with a
	 * long toast: external storage must be mounted, a playlist and item must exist, live streams
	 * are refused, and a ringtone needs a device with phone hardware.
	 */
	private void setRingtone(final int index, int ringtoneType) {
		String _state = Environment.getExternalStorageState();
		if ("mounted".equals(_state)) {
			if (this.playlist != null) {
				AudioItem _item = null;
				if (this.playlist.isValidIndex(index)) {
					_item = this.playlist.getItem(index);
				}

				if (_item != null) {
					if (_item.type.isLiveStream()) {
						String _message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, _message, Toast.LENGTH_LONG).show();
					} else if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Item, audio folder and type travel as extras; the outcome comes back as
						// a broadcast to SetRingtoneReceiver.
						Intent _svc = new Intent(this, SetRingtoneService.class);
						_svc.putExtra("com.talmenix.bukuini.dwian868.SetRingtoneService.AUDIO_ITEM", _item);
						_svc.putExtra("com.talmenix.bukuini.dwian868.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
						_svc.putExtra("com.talmenix.bukuini.dwian868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(_svc);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String _message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, _message, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhone() {
		boolean _result = true;
		TelephonyManager _tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (_tm != null) {
			int _phoneType = _tm.getPhoneType();
			if (_phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				_result = false;
			}
		}

		return _result;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so only later versions
	 * ask the system.
	 */
	private boolean canWriteSettings() {
		boolean _result = false;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			_result = Settings.System.canWrite(this);
		} else {
			_result = true;
		}

		return _result;
	}

	/**
	 * Remembers the request and asks the user to open the system write-settings screen for this
	 * package. Its result arrives in onActivityResult under request code 50, which then continues
	 * with the storage permission step; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		String _message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(_message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent _intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						_intent.setData(Uri.parse("package:com.talmenix.bukuini.dwian868"));
						Audio510493.this.startActivityForResult(_intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio510493.this.pendingRequestCode = -1;
						Audio510493.this.pendingTrackIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio510493.this.pendingRequestCode = -1;
				Audio510493.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second permission step: with storage write permission already granted the ringtone is set at
	 * once. Otherwise permission is requested under requestCode 1, 2 or 3, so
	 * onRequestPermissionsResult can tell the ringtone kind, after an explanation dialog when the
	 * system asks for one.
	 */
	private void saveRingtoneWithPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String _message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(_message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio510493.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio510493.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio510493.this.pendingRequestCode = -1;
								Audio510493.this.pendingTrackIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio510493.this.pendingRequestCode = -1;
						Audio510493.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}

		} else {
			// Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
			switch (requestCode) {
				case 1:
					this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtone(index, RingtoneManager.TYPE_ALARM);
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back or outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder _builder = new AlertDialog.Builder(this);
		_builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when the service is playing and
	 * its playlist is this screen's.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean _fPlaying = isPlaying && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (_fPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (_fPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Needs the label to be known, because the blink may have left it invisible and it is forced
	 * visible here.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * One toast is reused so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM map to a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int _messageId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				_messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				_messageId = R.string.notification_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_ALARM:
				_messageId = R.string.alarm_sound;
		}

		return this.getString(_messageId);
	}

	/**
	 * The playlist goes to the manager through its static slot before the SAVE intent is sent; the
	 * intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent _intent = new Intent("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.action.SAVE", null, this, Audio510493_PlaylistManager.class);
		_intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILENAME", "Audio510493_playlist.json");
		Audio510493_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(_intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays. A builder with path
	 * and modes but no tracks is passed through the static slot, the arrays go as resource ids,
	 * and the manager is asked to save the result afterwards. The refresh spinner runs until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent _intent = new Intent("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio510493_PlaylistManager.class);
		Playlist.PlaylistBuilder _builder = new Playlist.PlaylistBuilder(this);
		_builder.path = "Audio510493/playlist_950579_797311_510493";
		_builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		_builder.shuffleMode = this.getShuffleMode();
		_builder.repeatMode = this.getRepeatMode();
		_builder.ownerClassName = this.getClass().getName();
		Audio510493_PlaylistManager.setLoadedPlaylist(_builder.build());
		_intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510493_track_files);
		_intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510493_track_titles);
		_intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510493_track_descriptions);
		_intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510493_track_types);
		_intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILENAME", "Audio510493_playlist.json");
		_intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(_intent);
		this.showRefreshAction();
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is kept in
	 * refreshSpinning for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshSpinning = false;
		} else {
			this.refreshSpinning = true;
		}

	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshSpinning = false;
	}

	/**
	 * The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
	 * the second makes it expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent _intent = new Intent("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.action.LOAD", null, this, Audio510493_PlaylistManager.class);
		_intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.FILENAME", "Audio510493_playlist.json");
		_intent.putExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(_intent);
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context-menu listener, or
	 * gives the existing adapter the current playlist. It then restores the saved scroll position
	 * and runs a pending autoplay.
	 */
	private void refreshAdapter() {
		if (this.playlistView != null) {
			if (this.playlistView.getAdapter() == null) {
				PlaylistAdapter _adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio510493);
				this.playlistView.setAdapter(_adapter);
			} else {
				PlaylistAdapter _adapter = (PlaylistAdapter) this.playlistView.getAdapter();
				if (_adapter != null) {
					_adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences _prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (_prefs != null) {
				// Position written by savePlaylistState into this activity's own preferences.
				int _listIndex = _prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(_listIndex);
				}
			}

			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayTrack >= 0) {
					boolean _samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					// Autoplay starts only when the service is stopped, or paused on a different
					// playlist, so it never interrupts running playback.
					if (this.audioService.isStopped() || this.audioService.isPaused() && !_samePlaylist) {
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				} else if (this.autoPlayPending) {
					boolean _samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !_samePlaylist) {
						this.playTrack(0);
					}
				} else {
					return;
				}

				this.autoPlayPending = false;
			}

		}
	}

	/**
	 * Stores the first fully visible row and, when a playlist exists, its playback state and
	 * current index; NO_POSITION, meaning no row is fully visible, is stored as 0.
	 */
	private void savePlaylistState() {
		int _listIndex = 0;
		if (this.layoutManager != null) {
			_listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (_listIndex == RecyclerView.NO_POSITION) {
				_listIndex = 0;
			}

			SharedPreferences _prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (_prefs != null) {
				SharedPreferences.Editor _editor = _prefs.edit();
				if (_editor != null) {
					_editor.putInt("listIndex", _listIndex);
					if (this.playlist != null) {
						_editor.putString("playerState", this.playlist.playbackState.name());
						_editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					_editor.commit();
				}
			}
		}

	}

	/**
	 * A named file kept apart from getPreferences; it holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.talmenix.bukuini.dwian868.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's recorded status decides how to refresh: an
		// EXPANDED playlist is expanded again, a SAVED one is reloaded with the default max age.
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus _status = Audio510493_PlaylistManager.readStatus(this);
			if (_status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (_status == PlaylistStatus.SAVED) {
				this.loadPlaylist(Audio510493_PlaylistManager.DEFAULT_CACHE_MILLISECS);
			}
		}

	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		} else {
			this.playTrack(index);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for one row; each entry uses its group id for the action and its
	 * item id for the row position, which onContextItemSelected decodes. Track info is offered
	 * only for a real item, and the ringtone entry only on devices with a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem _audioItem = this.playlist.getItem(position);
			if (_audioItem != null) {
				menu.setHeaderTitle(_audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio510493_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int _id = view.getId();
			// Play sends the service this playlist first, so the index in the PLAY intent refers
			// to it; without a playlist track 0 is requested.
			if (_id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent _svc = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int _index = 0;
					if (this.playlist != null) {
						_index = this.playlist.getCurrentIndex();
					}

					_svc.putExtra("com.talmenix.bukuini.dwian868.extra.TRACK_INDEX", _index);
					_svc.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYER_TYPE", 0);
					this.startService(_svc);
					getEventName();
					this.getActivityTitleForAnalytics();
					return;
				}
			} else if (_id == R.id.pause) {
				if (this.audioService != null) {
					Intent _svc = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(_svc);
					return;
				}
			} else if (_id == R.id.stop) {
				if (this.audioService != null) {
					Intent _svc = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(_svc);
					return;
				}
			} else if (_id == R.id.prev) {
				if (this.isPlayingCurrentPlaylist()) {
					Intent _svc = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(_svc);
					return;
				}

				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter _adapter = this.playlistView.getAdapter();
					if (_adapter != null) {
						_adapter.notifyDataSetChanged();
					}
					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (_id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					Intent _svc = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(_svc);
					return;
				}

				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter _adapter = this.playlistView.getAdapter();
					if (_adapter != null) {
						_adapter.notifyDataSetChanged();
					}
					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (_id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (_id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode _repeat = this.getRepeatMode();
				switch (_repeat) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				}
			}

		}
	}

	/**
	 * The item id is the playlist position and the group id selects the action. Groups 1 to 4 and
	 * 6 come from onCreateItemContextMenu. Any listed group returns true even when its preconditions
	 * fail. Only unknown groups and id -1 reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int _id = item.getItemId();
		if (_id == -1) {
			return super.onContextItemSelected(item);
		}

		int _groupId = item.getGroupId();
		// Track info opens the progress dialog; onPrepareDialog starts the fetch for pendingItem.
		if (_groupId == 6) {
			if (this.playlist != null) {
				AudioItem _audioItem = this.playlist.getItem(_id);
				if (_audioItem != null) {
					_audioItem.type.isLiveStream();
					this.pendingItem = _audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}

		AudioItem _audioItem;
		Intent _intent;
		switch (_groupId) {
			// Ringtone, notification and alarm share two steps: system write-settings access
			// first, then storage permission, with pendingRequestCode carrying the kind across
			// both prompts.
			case 1:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.saveRingtoneWithPermission(1, _id);
						return true;
					}

					this.requestWriteSettingsPermission(1, _id);
					return true;
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.saveRingtoneWithPermission(2, _id);
						return true;
					}

					this.requestWriteSettingsPermission(2, _id);
					return true;
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.saveRingtoneWithPermission(3, _id);
						return true;
					}

					this.requestWriteSettingsPermission(3, _id);
					return true;
				}
				break;
			case 4:
				if (this.shareEnabled) {
					_intent = null;
					if (this.playlist != null) {
						_audioItem = this.playlist.getItem(_id);
						if (_audioItem != null) {
							String _listeningText = this.buildListeningText(_audioItem);
							// Falls back to the app name when the built text is empty.
							if (_listeningText.length() == 0) {
								_listeningText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameRes));
							}

							_intent = new Intent("android.intent.action.SEND");
							_intent.setType("text/plain");
							_intent.putExtra("android.intent.extra.TEXT", _listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (_intent != null) {
						this.startActivity(_intent);
						return true;
					}
				}
				break;
			// Downloads a track and plays it afterwards: a PLAY intent for this track is wrapped
			// in a PendingIntent that the cache service fires on success, together with a pending
			// reload of the saved playlist. Each PendingIntent gets its own IdGenerator request
			// code, because PendingIntents whose intents differ only in extras would otherwise be
			// reused.
			case 11:
				if (this.playlist != null) {
					_audioItem = this.playlist.getItem(_id);
					if (_audioItem != null && _audioItem.isDownloadable() && !_audioItem.type.isLiveStream()) {
						int _requestCode = IdGenerator.next();
						Playlist _playlist = this.playlist;
						String _title = _audioItem.title;
						Intent _svc = new Intent("com.talmenix.bukuini.dwian868.audio.action.PLAY", null, this, AudioService.class);
						_svc.putExtra("com.talmenix.bukuini.dwian868.extra.TRACK_INDEX", _id);
						_svc.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYER_TYPE", 0);
						if (_playlist != null) {
							_svc.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYLIST_ID", _playlist.id);
						}

						_svc.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYLIST_MANAGER_PREFIX", Audio510493_PlaylistManager.getActionPrefix());
						if (_title != null && !_title.isEmpty()) {
							_svc.putExtra("com.talmenix.bukuini.dwian868.extra.TITLE", _title);
						}

						Intent _loadIntent = Audio510493_PlaylistManager.createLoadIntent(this, "Audio510493_playlist.json");
						_svc.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), _loadIntent, 0));
						PendingIntent _onSuccessIntent = PendingIntent.getService(this, _requestCode, _svc, 0);
						if (_onSuccessIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.downloadAudio(_audioItem.uri, false, true, _onSuccessIntent);
							} else {
								// Without a bound cache service the same request is sent as a
								// DOWNLOAD intent that carries the autoplay PendingIntent.
								_intent = new Intent("com.talmenix.bukuini.dwian868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								_intent.putExtra("com.talmenix.bukuini.dwian868.extra.FROM_URI", _audioItem.uri);
								_intent.putExtra("com.talmenix.bukuini.dwian868.extra.AUTOPLAY", true);
								_intent.putExtra("com.talmenix.bukuini.dwian868.extra.AUTOPLAY_INTENT", _onSuccessIntent);
								this.startService(_intent);
							}

							getEventName();
							this.getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Download only; the autoplay extra is false.
			case 12:
				if (this.playlist != null) {
					_audioItem = this.playlist.getItem(_id);
					if (_audioItem != null && _audioItem.isDownloadable() && !_audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(_audioItem.uri);
						} else {
							_intent = new Intent("com.talmenix.bukuini.dwian868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							_intent.putExtra("com.talmenix.bukuini.dwian868.extra.FROM_URI", _audioItem.uri);
							_intent.putExtra("com.talmenix.bukuini.dwian868.extra.AUTOPLAY", false);
							this.startService(_intent);
						}

						return true;
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					_audioItem = this.playlist.getItem(_id);
					if (_audioItem != null) {
						this.cacheService.cancelDownload(_audioItem.uri);
						return true;
					}
				}
				break;
			// Both groups start playback of the chosen position.
			case 14:
			case 15:
				this.playTrack(_id);
				getEventName();
				this.getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only on the track the service is currently playing from this
			// playlist.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(_id)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					_intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(_intent);
					return true;
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(_id)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					_intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(_intent);
					return true;
				}
				break;
			// Restarts a track from zero: the current track is sought to 0 and its saved cache
			// progress reset, while any other track only has its saved progress reset, which needs
			// the cache service.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean _found = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(_id)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getTrackUri(_id), 0);
						}
						_found = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getTrackUri(_id), 0);
						_found = true;
					}

					if (_found) {
						RecyclerView.Adapter _adapter = this.playlistView.getAdapter();
						if (_adapter != null) {
							_adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached file, directly through the bound service or else through a DELETE
			// intent.
			case 19:
				if (this.playlist != null) {
					_audioItem = this.playlist.getItem(_id);
					if (_audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(_audioItem.uri);
						} else {
							_intent = new Intent("com.talmenix.bukuini.dwian868.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							_intent.putExtra("com.talmenix.bukuini.dwian868.extra.FROM_URI", _audioItem.uri);
							this.startService(_intent);
						}

						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the screen: the music controls are inflated, buttons wired to onClick, the playlist
	 * list set up and saved state restored. The playlist is then loaded or expanded through the
	 * manager, or built at once from resource arrays.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio510493_activity_title);
		ViewStub _placeholder = (ViewStub) this.findViewById(R.id.music_controls);
		if (_placeholder != null) {
			_placeholder.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			_placeholder.setInflatedId(View.NO_ID);
			if (_placeholder.inflate() == null) {
				_placeholder.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton _prev = (ImageButton) this.findViewById(R.id.prev);
		if (_prev != null) {
			_prev.setOnClickListener(this);
		}

		ImageButton _next = (ImageButton) this.findViewById(R.id.next);
		if (_next != null) {
			_next.setOnClickListener(this);
		}

		ImageButton _shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (_shuffle != null) {
			_shuffle.setOnClickListener(this);
		}

		ImageButton _repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (_repeat != null) {
			_repeat.setOnClickListener(this);
		}

		this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if (this.appNameRes == -1) {
			this.appNameRes = AppUtils.getAppNameRes(this);
		}

		boolean _showTrackInfo;
		// Restores the fields written by onSaveInstanceState; the keys must match on both sides.
		if (bundle != null) {
			_showTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = _showTrackInfo;
			this.lastBadStreamUri = bundle.getString("LastBad7Html");
			this.pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				// A saved pending item means the progress dialog was up, which counts as track
				// info showing.
				_showTrackInfo = true;
			}

			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			_showTrackInfo = false;
		}

		Intent _intent = this.getIntent();
		if (_intent != null) {
			this.autoPlayTrack = _intent.getIntExtra("AutoPlayTrack", -1);
			_intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// When the manager is not already loading or expanding, an expandable playlist is loaded
		// and a plain one is built here and shown at once.
		if (!Audio510493_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510493_track_types, R.array.Audio510493_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// When track info was showing or being fetched, a max age of 0 is passed instead.
				long _maxAge = !this.showingTrackInfo && !_showTrackInfo ? Audio510493_PlaylistManager.DEFAULT_CACHE_MILLISECS : 0L;
				this.loadPlaylist(_maxAge);
			} else {
				Playlist.PlaylistBuilder _builder = new Playlist.PlaylistBuilder(this);
				_builder.path = "Audio510493/playlist_950579_797311_510493";
				_builder = _builder.addTracks(this, R.array.Audio510493_track_files, R.array.Audio510493_track_titles, R.array.Audio510493_track_descriptions, R.array.Audio510493_track_types);
				_builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				_builder.shuffleMode = this.getShuffleMode();
				_builder.repeatMode = this.getRepeatMode();
				_builder.ownerClassName = this.getClass().getName();
				this.playlist = _builder.build();
				this.refreshAdapter();
			}
		} else {
			// While the manager is busy its broadcast will deliver the playlist; only a fresh
			// start needs expandability worked out, since a restored bundle already holds it.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510493_track_types, R.array.Audio510493_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			if (Audio510493_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// The volume keys adjust music volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout _adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, _adLayout);
		Display _display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (_display != null) {
			this.lastRotation = _display.getRotation();
		}

		this.applyToolbarColors(-1);
	}

	/**
	 * Request 50 returns from the system write-settings screen; access is checked again and, when
	 * granted, the stored ringtone request continues to the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean _enabled = this.canWriteSettings();
			if (_enabled) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.saveRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 come from saveRingtoneWithPermission; a grant sets the matching ringtone kind
	 * for pendingTrackIndex. The pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Scroll position and playlist state are stored each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.isRetaining = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Undoes what onStart set up: the service binding and the four receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable && !Audio510493_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// A bind requested but not yet connected is unbound too, which is why serviceBinding is
		// checked as well.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		if (this.cacheServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}

		// Views are looked up again after a restart.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * An rgb of -1 leaves the control bar background unchanged, while the icon and text colors are
	 * still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int textColor) {
		if (rgb != -1) {
			this.toolbarColor = rgb;
			LinearLayout _root = (LinearLayout) this.findViewById(R.id.music_controls);
			if (_root != null) {
				_root.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(textColor);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Handles toolbar menu items; whenever _processed is false the superclass is offered the item
	 * and its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem option) {
		boolean _processed = true;
		Playlist.ShuffleMode _shuffleMode;
		Playlist.RepeatMode _repeat;
		switch (option.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				this.savePlaylistState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				_shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(_shuffleMode, null);
				_processed = false;
				break;
			case R.id.shuffle_mode_off:
				_shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(_shuffleMode, null);
				_processed = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat menu items do nothing without a playlist.
				if (this.playlist != null) {
					_repeat = Playlist.RepeatMode.OFF;
					this.setRepeatMode(_repeat, null);
				} else {
					_processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					_repeat = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(_repeat, null);
				} else {
					_processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					_repeat = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(_repeat, null);
				} else {
					_processed = false;
				}
				break;
			case R.id.share:
				// Share prefers the service's now-playing text when a track is prepared, adding
				// the uri for remote items; otherwise the current item of this playlist is
				// described, and an empty text falls back to the app name.
				String _text = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					String _title = this.audioService.getNowPlayingText();
					if (_title != null && _title.length() > 0 && !_title.equals(this.getString(R.string.no_track))) {
						_text = this.getString(R.string.listening_to, _title);
					}

					AudioItem _audioItem = this.audioService.getCurrentItem();
					if (_audioItem != null && _audioItem.isRemote()) {
						if (_text.length() > 0) {
							_text = _text + " ";
						}

						_text = _text + _audioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					_text = this.buildListeningText(this.playlist.getCurrentItem());
				}

				if (_text.length() == 0) {
					_text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameRes));
				}

				Intent _intent = new Intent("android.intent.action.SEND");
				_intent.setType("text/plain");
				_intent.putExtra("android.intent.extra.TEXT", _text);
				this.startActivity(_intent);
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent _svc = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(_svc);
				}
				break;
			default:
				_processed = false;
		}

		if (!_processed) {
			if (super.onOptionsItemSelected(option)) {
				return true;
			}
		}

		return _processed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater _inflater = this.getMenuInflater();
		_inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem _shareMenuItem;
		if (this.menuShareEnabled) {
			_shareMenuItem = menu.findItem(R.id.share);
			if (_shareMenuItem != null) {
				_shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (_shareMenuItem != null) {
					_shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					_shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(_inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem _shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (_shuffleItem != null) {
			SubMenu _subMenu = _shuffleItem.getSubMenu();
			if (_subMenu != null) {
				MenuItem _checkedShuffleItem = null;
				Playlist.ShuffleMode _shuffleMode = this.getShuffleMode();
				if (_shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					_checkedShuffleItem = _subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					_checkedShuffleItem = _subMenu.findItem(R.id.shuffle_mode_on);
				}

				if (_checkedShuffleItem != null) {
					_checkedShuffleItem.setChecked(true);
				}
			}
		}

		MenuItem _repeatItem = menu.findItem(R.id.repeat_mode);
		if (_repeatItem != null) {
			SubMenu _subMenu = _repeatItem.getSubMenu();
			if (_subMenu != null) {
				MenuItem _checkedRepeatItem = null;
				Playlist.RepeatMode _repeatMode = this.getRepeatMode();
				switch (_repeatMode) {
					case ONE_TRACK:
						_checkedRepeatItem = _subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						_checkedRepeatItem = _subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						_checkedRepeatItem = _subMenu.findItem(R.id.repeat_mode_off);
				}

				if (_checkedRepeatItem != null) {
					_checkedRepeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout _adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, _adLayout);
	}

	/**
	 * Cancels any running metadata fetch and stops the blinker before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		if (this.blinker != null) {
			this.blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is the track info dialog. Each optional section, made of heading, divider line
		// and text, is shown only when its text is non-empty; otherwise all three are hidden.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView _titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (_titleView != null) {
					String _title = this.getString(R.string.track_has_no_title);
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						_title = this.trackInfoTitle;
					}

					_titleView.setText(_title);
				}

				View _heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View _line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView _artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (_heading != null) {
						_heading.setVisibility(View.VISIBLE);
					}

					if (_line != null) {
						_line.setVisibility(View.VISIBLE);
					}

					if (_artistView != null) {
						_artistView.setText(this.trackInfoArtist);
						_artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (_heading != null) {
						_heading.setVisibility(View.GONE);
					}

					if (_line != null) {
						_line.setVisibility(View.GONE);
					}

					if (_artistView != null) {
						_artistView.setVisibility(View.GONE);
					}
				}

				_heading = this.trackInfoView.findViewById(R.id.album_heading);
				_line = this.trackInfoView.findViewById(R.id.album_line);
				TextView _albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (_heading != null) {
						_heading.setVisibility(View.VISIBLE);
					}

					if (_line != null) {
						_line.setVisibility(View.VISIBLE);
					}

					if (_albumView != null) {
						_albumView.setText(this.trackInfoAlbum);
						_albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (_heading != null) {
						_heading.setVisibility(View.GONE);
					}

					if (_line != null) {
						_line.setVisibility(View.GONE);
					}

					if (_albumView != null) {
						_albumView.setVisibility(View.GONE);
					}
				}

				_heading = this.trackInfoView.findViewById(R.id.year_heading);
				_line = this.trackInfoView.findViewById(R.id.year_line);
				TextView _yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (_heading != null) {
						_heading.setVisibility(View.VISIBLE);
					}

					if (_line != null) {
						_line.setVisibility(View.VISIBLE);
					}

					if (_yearView != null) {
						_yearView.setText(this.trackInfoYear);
						_yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (_heading != null) {
						_heading.setVisibility(View.GONE);
					}

					if (_line != null) {
						_line.setVisibility(View.GONE);
					}

					if (_yearView != null) {
						_yearView.setVisibility(View.GONE);
					}
				}

				_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				_line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView _shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (_heading != null) {
						_heading.setVisibility(View.VISIBLE);
					}

					if (_line != null) {
						_line.setVisibility(View.VISIBLE);
					}

					if (_shoutcastView != null) {
						_shoutcastView.setText(this.trackInfoShoutcast);
						_shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (_heading != null) {
						_heading.setVisibility(View.GONE);
					}

					if (_line != null) {
						_line.setVisibility(View.GONE);
					}

					if (_shoutcastView != null) {
						_shoutcastView.setVisibility(View.GONE);
					}
				}

				_heading = this.trackInfoView.findViewById(R.id.description_heading);
				_line = this.trackInfoView.findViewById(R.id.description_line);
				TextView _descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (_heading != null) {
						_heading.setVisibility(View.VISIBLE);
					}

					if (_line != null) {
						_line.setVisibility(View.VISIBLE);
					}

					if (_descriptionView != null) {
						_descriptionView.setText(this.trackInfoDescription);
						_descriptionView.setVisibility(View.VISIBLE);
						final ScrollView _sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (_sv != null) {
							// Scrolling is posted so it runs after layout; trackInfoScrollY is 0
							// for a fresh dialog and the saved offset for one restored after
							// rotation.
							_sv.post(new Runnable() {
								@Override
								public final void run() {
									_sv.scrollTo(0, Audio510493.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (_heading != null) {
						_heading.setVisibility(View.GONE);
					}

					if (_line != null) {
						_line.setVisibility(View.GONE);
					}

					if (_descriptionView != null) {
						_descriptionView.setVisibility(View.GONE);
					}

				}
			}
		} else if (id == 3) {
			final AudioItem _item = this.pendingItem;
			if (_item != null) {
				boolean _fLive = _item.type.isLiveStream();
				if (_fLive) {
					// A live stream is fetched only when its url differs from lastBadStreamUri. Otherwise
					// empty info is shown straight away.
					if (this.isNewStreamUri(_item.uri)) {
						this.pendingItem = _item;
						Audio510493_LoadListener _listener = new Audio510493_LoadListener(this, _item);
						ShoutcastFetchTask _task = new ShoutcastFetchTask(_listener);
						this.metadataTask = _task;
						_task.execute(new String[]{_item.uri});
					} else {
						this.showTrackInfo(_item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingItem = _item;
					Audio510493_TrackInfoListener _listener = new Audio510493_TrackInfoListener(this, _item);
					// Asset tracks are read through a file descriptor from the app's assets; every
					// other uri goes to FileMetadataTask.
					if (_item.isAsset()) {
						AssetInfoLoader _assetInfoLoader = new AssetInfoLoader(_listener);
						this.metadataTask = _assetInfoLoader;

						try {
							String _path = _item.uri;
							// Asset paths are relative to the playlist's audio folder when it has
							// one.
							// A dialog restored before the playlist has loaded has no folder.
							if (this.playlist != null && this.playlist.audioFolder != null && !"".equals(this.playlist.audioFolder)) {
								_path = this.playlist.audioFolder + "/" + _path;
							}

							AssetFileDescriptor _afd = this.getAssets().openFd(_path);
							_assetInfoLoader.execute(new AssetFileDescriptor[]{_afd});
						} catch (IOException e1) {
							// When the asset cannot be opened the fetch state is cleared and a
							// fallback runnable is posted.
							e1.printStackTrace();
							this.metadataTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio510493_FallbackRunnable(this, _item));
							}
						}
					} else {
						FileMetadataTask _fileMetadataTask = new FileMetadataTask(_listener);
						this.metadataTask = _fileMetadataTask;
						_fileMetadataTask.execute(new String[]{_item.uri});
					}
				}
			} else {
				if (this.handler != null) {
					this.handler.post(new Audio510493_TrackInfoErrorRunnable(this));
				}
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				LayoutInflater _inflater = LayoutInflater.from(this);
				this.trackInfoView = _inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Closing the dialog clears showingTrackInfo, so it is not shown again
						// after rotation.
						Audio510493.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio510493.this.showingTrackInfo = false;
					}
				}).create();
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the managed dialog, so the next
						// request builds a fresh one.
						if (Audio510493.this.metadataTask != null) {
							Audio510493.this.metadataTask.cancel(true);
							Audio510493.this.metadataTask = null;
							Audio510493.this.pendingItem = null;
							Audio510493.this.removeDialog(3);
						}

					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBadStreamUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View v = this.trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				int _scrollY = v.getScrollY();
				this.trackInfoScrollY = _scrollY;
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the playback and cache services, registers the four local receivers that onStop
	 * removes, and draws the controls in their idle state until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getStreamType(this);
		Intent _svc;
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// The START intent is used only for binding; BIND_AUTO_CREATE creates the service if
			// needed.
			_svc = new Intent("com.talmenix.bukuini.dwian868.audio.action.START", null, this, AudioService.class);
			_svc.putExtra("com.talmenix.bukuini.dwian868.extra.PLAYER_TYPE", 0);
			this.bindService(_svc, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound) {
			// The flag is set when binding is requested, so onStop unbinds even if the connection
			// never arrived.
			this.cacheBound = true;
			this.bindService(new Intent("com.talmenix.bukuini.dwian868.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter _filter;
		// All receivers use LocalBroadcastManager, so only broadcasts sent inside this process
		// reach them.
		if (this.audioServiceReceiver == null) {
			_filter = new IntentFilter("com.talmenix.bukuini.dwian868.broadcast.STATE_CHANGED");
			_filter.addAction("com.talmenix.bukuini.dwian868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			_filter.addAction("com.talmenix.bukuini.dwian868.broadcast.POSITION_CHANGED");
			_filter.addAction("com.talmenix.bukuini.dwian868.broadcast.TRACK_CHANGED");
			_filter.addAction("com.talmenix.bukuini.dwian868.broadcast.ERROR");
			_filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, _filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			_filter = new IntentFilter("com.talmenix.bukuini.dwian868.SetRingtoneService.RINGTONE_SET");
			_filter.addAction("com.talmenix.bukuini.dwian868.SetRingtoneService.ERROR");
			_filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, _filter);
			}
		}

		if (this.playlistReceiver == null) {
			_filter = new IntentFilter("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_LOADED");
			_filter.addAction("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			_filter.addAction("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_SAVED");
			_filter.addAction("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			_filter.addAction("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.ERROR");
			_filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, _filter);
			}
		}

		if (this.cacheServiceReceiver == null) {
			_filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			_filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			_filter.addAction(AudioCacheService.BROADCAST_DELETED);
			_filter.addAction(AudioCacheService.BROADCAST_CANCELLED);
			_filter.addAction(AudioCacheService.BROADCAST_ERROR);
			_filter.addAction(AudioCacheService.BROADCAST_LOADED);
			_filter.addCategory("android.intent.category.DEFAULT");
			this.cacheServiceReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.cacheServiceReceiver, _filter);
		}

		this.refreshServiceState();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reconciles the cache flags and states with the loaded cache map in the background. A
	 * reconciliation still running may have read an older map, so it is cancelled; the serial
	 * executor starts the new one only after it has ended.
	 */
	private void syncCache() {
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}
		this.cacheSyncTask = new CacheSyncTask();
		this.cacheSyncTask.activity = this;
		this.cacheSyncTask.execute();
	}

	/**
	 * Redraws the rows on each cache change, and reconciles them once a cache file has loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio510493.this.playlistView != null && Audio510493.this.playlistView.getAdapter() != null) {
				Audio510493.this.playlistView.getAdapter().notifyDataSetChanged();
			}
			if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
				Audio510493.this.syncCache();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talmenix.bukuini.dwian868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				if ("com.talmenix.bukuini.dwian868.SetRingtoneService.ERROR".equals(action)) {
				}

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Applies playlist manager results: a loaded or expanded playlist replaces this
			// screen's, keeps the stored modes and is handed to the service; a missing one
			// triggers expansion.
			boolean updateService;
			String _action = intent.getAction();
			String _status;
			Playlist.RepeatMode _repeat;
			Playlist.ShuffleMode _mode;
			Playlist _loadedPlaylist;
			if ("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(_action)) {
				// The service only takes the loaded playlist when it has none or already plays this one.
				updateService = true;
				// Computed before this.playlist is replaced below, so the check compares the
				// service's playlist with the playlist shown so far.
				if (Audio510493.this.audioService == null || Audio510493.this.audioService.getPlaylist() != null && !Audio510493.this.audioService.getPlaylist().isSameAs(Audio510493.this.playlist)) {
					updateService = false;
				}

				_repeat = Audio510493.this.getRepeatMode();
				_mode = Audio510493.this.getShuffleMode();
				_loadedPlaylist = Audio510493_PlaylistManager.getLoadedPlaylist();
				if (_loadedPlaylist != null) {
					Audio510493.this.playlist = _loadedPlaylist;
					// Modes stored in preferences override those read from the playlist file.
					Audio510493.this.playlist.repeatMode = _repeat;
					Audio510493.this.playlist.shuffleMode = _mode;
					Audio510493.this.syncServicePlaylist(Audio510493.this.playlist);
					Audio510493.this.refreshAdapter();
					Audio510493.this.updateModeIcons();
					// The loaded playlist is written back at once.
					Audio510493.this.savePlaylist();
					if (updateService) {
						Audio510493.this.audioService.setPlaylist(Audio510493.this.playlist);
						Audio510493.this.audioService.startPosition = 0;
					}

					Audio510493.this.refreshServiceState();
					if (Audio510493.this.audioService != null && Audio510493.this.isPlayingCurrentPlaylist() && Audio510493.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio510493.this.startBlinking();
					}
				}
			} else if ("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(_action)) {
				// Nothing could be loaded, so the playlist is rebuilt from the track arrays.
				Audio510493.this.expandPlaylist();
			} else {
				if ("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(_action)) {
					updateService = true;
					if (Audio510493.this.audioService == null || Audio510493.this.audioService.getPlaylist() != null && !Audio510493.this.audioService.getPlaylist().isSameAs(Audio510493.this.playlist)) {
						updateService = false;
					}

					_repeat = Audio510493.this.getRepeatMode();
					_mode = Audio510493.this.getShuffleMode();
					_loadedPlaylist = Audio510493_PlaylistManager.getLoadedPlaylist();
					if (_loadedPlaylist != null) {
						Audio510493.this.playlist = _loadedPlaylist;
						Audio510493.this.playlist.repeatMode = _repeat;
						Audio510493.this.playlist.shuffleMode = _mode;
						Audio510493.this.syncServicePlaylist(Audio510493.this.playlist);
						Audio510493.this.refreshAdapter();
						Audio510493.this.updateModeIcons();
						if (updateService) {
							Audio510493.this.audioService.setPlaylist(Audio510493.this.playlist);
							Audio510493.this.audioService.startPosition = 0;
						}
					}

					// The spinner stops even when no expanded playlist was handed over.
					Audio510493.this.hideRefreshAction();
				} else if ("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(_action)) {
				} else if ("com.talmenix.bukuini.dwian868.Audio510493.PlaylistManager.broadcast.ERROR".equals(_action)) {
					_status = intent.getStringExtra("com.talmenix.bukuini.dwian868.PlaylistManager.extra.STATUS");
					if (_status != null) {
						// valueOf throws on a status name that is not a PlaylistStatus; only
						// expanding errors stop the spinner.
						PlaylistStatus _playlistStatus = PlaylistStatus.valueOf(_status);
						switch (_playlistStatus) {
							case ERROR_LOADING:
							case ERROR_SAVING:
							default:
								break;
							case ERROR_EXPANDING:
								Audio510493.this.hideRefreshAction();
						}
					}
				}

			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String _action = intent.getAction();
			// Every broadcast is ignored unless the service plays this screen's playlist.
			if (Audio510493.this.isPlayingCurrentPlaylist()) {
				String _state;
				if ("com.talmenix.bukuini.dwian868.broadcast.STATE_CHANGED".equals(_action)) {
					_state = intent.getStringExtra("com.talmenix.bukuini.dwian868.extra.STATE");
					intent.getIntExtra("com.talmenix.bukuini.dwian868.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState; valueOf throws otherwise, and
					// also for a missing extra.
					switch (AudioService.PlaybackState.valueOf(_state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							Audio510493.this.updatePlayPauseButtons(true);
							Audio510493.this.stopBlinking();
							if (Audio510493.this.seekBar != null) {
								Audio510493.this.seekBar.setProgress(0);
							}

							Audio510493.this.setCurrentTimeText("0:00");
							break;
						// Stop resets progress and buttons and clears the title unless it already
						// reads no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// A full refresh also restarts progress polling.
							refreshServiceState();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so the playing row updates.
					RecyclerView.Adapter _adapter = playlistView.getAdapter();
					if (_adapter != null) {
						_adapter.notifyDataSetChanged();
					}
				} else {
					int _position;
					if ("com.talmenix.bukuini.dwian868.broadcast.POSITION_CHANGED".equals(_action)) {
						if (seekBar != null) {
							_position = intent.getIntExtra("com.talmenix.bukuini.dwian868.extra.SEEK_POSITION", 0);
							seekBar.setProgress(_position);
							setCurrentTimeText(TimeFormatter.format(_position));
						}
					} else {
						if ("com.talmenix.bukuini.dwian868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(_action)) {
							_state = intent.getStringExtra("com.talmenix.bukuini.dwian868.extra.NOW_PLAYING_TEXT");
							// An empty text shows no_track; new text that arrives while the
							// service is stopped becomes an empty title, unless the title already
							// reads no_track.
							if (_state != null && _state.length() != 0) {
								if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
									_state = "";
								}
							} else {
								_state = getString(R.string.no_track);
							}

							setTrackTitle(_state);
						} else {
							if (!"com.talmenix.bukuini.dwian868.broadcast.TRACK_CHANGED".equals(_action)) {
								// Errors replace the title with the service's message.
								if ("com.talmenix.bukuini.dwian868.broadcast.ERROR".equals(_action)) {
									_state = intent.getStringExtra("com.talmenix.bukuini.dwian868.extra.ERROR_MESSAGE");
									if (_state != null) {
										setTrackTitle(_state);
									}
								}
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Checks each playlist item's cache record against the files on disk on a background thread,
	 * reading the activity's playlist and services through the activity field, which must be set
	 * before execute. Work stops between items once cancelled, and the result says whether any
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio510493 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist _playlist = this.activity.playlist;
			boolean _changed = false;
			if (_playlist != null && this.activity.cacheService != null) {
				boolean _urlCacheSupported = NetworkState.hasExternalStorage();
				boolean _downloadAllowed = NetworkState.isDownloadAllowed();
				String _url;
				if (this.activity.audioService != null) {
					boolean _nowPlayingIsActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem _nowPlayingItem = _nowPlayingIsActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					_changed = false;
					int _size = this.activity.playlist.size();

					for (int i = 0; i < _size && !this.isCancelled(); ++i) {
						AudioItem _item = this.activity.playlist.getItem(i);
						if (_item != null) {
							_url = _item.uri;
							boolean _isNowPlaying = _item.isSameAs(_nowPlayingItem);
							// A cached record whose file is gone, or without external storage,
							// loses its cached flag; a DOWNLOADED record without the flag gets it
							// back when the file exists, or drops to NONE otherwise.
							if (this.activity.cacheService.hasItem(_url)) {
								CacheItem _cacheItem = this.activity.cacheService.getCacheItem(_url);
								if (_cacheItem.cached) {
									if (!(_urlCacheSupported && this.activity.cachedFileExists(_cacheItem.fileName))) {
										this.activity.cacheService.setItemFlag(_url, false);
										_changed = true;
									}
								} else if (_cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (_urlCacheSupported && this.activity.cachedFileExists(_cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(_url, true);
									} else {
										this.activity.cacheService.setItemStatus(_url, CacheItem.CacheState.NONE);
									}

									_changed = true;
								}

								CacheItem.CacheState _cacheItemState = _cacheItem.state;
								// Queued downloads resume when downloading is allowed and the item
								// can be downloaded and is not a live stream; stale PLAYING or
								// STREAMING records of items not now playing become STOPPED.
								if (_downloadAllowed && _cacheItemState == CacheItem.CacheState.QUEUED) {
									if (_item.isDownloadable() && !_item.type.isLiveStream()) {
										this.activity.cacheService.download(_item.uri);
									}
								} else if ((_cacheItemState == CacheItem.CacheState.PLAYING || _cacheItemState == CacheItem.CacheState.STREAMING) && (!_nowPlayingIsActive || !_isNowPlaying)) {
									this.activity.cacheService.setItemStatus(_url, CacheItem.CacheState.STOPPED);
									_changed = true;
								}
							}

							// The item being played gets STREAMING, PLAYING or PAUSED from the
							// service; a service that is neither playing nor paused leaves the
							// record unchanged.
							if (_nowPlayingIsActive && _isNowPlaying) {
								CacheItem.CacheState _cacheItemState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										_cacheItemState = CacheItem.CacheState.STREAMING;
									} else {
										_cacheItemState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									_cacheItemState = CacheItem.CacheState.PAUSED;
								}

								this.activity.cacheService.setItemStatus(_url, _cacheItemState);
								_changed = true;
							}
						}
					}
				} else {
					_changed = false;
					int _playlistSize = this.activity.playlist.size();

					for (int i = 0; i < _playlistSize && !this.isCancelled(); ++i) {
						AudioItem _item = this.activity.playlist.getItem(i);
						if (_item != null) {
							_url = _item.uri;
							if (this.activity.cacheService.hasItem(_url)) {
								CacheItem _cacheItem = this.activity.cacheService.getCacheItem(_url);
								if (_cacheItem.cached) {
									if (_urlCacheSupported && this.activity.cachedFileExists(_cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setItemFlag(_url, false);
								} else {
									if (_cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (_urlCacheSupported && this.activity.cachedFileExists(_cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(_url, true);
									} else {
										this.activity.cacheService.setItemStatus(_url, CacheItem.CacheState.NONE);
									}
								}

								_changed = true;
							}
						}
					}
				}
			}

			return new Boolean(_changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only for a task that was not cancelled and changed at least one record.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean _changed = (Boolean) result;
			if (!this.isCancelled() && _changed && this.activity.playlistView != null) {
				RecyclerView.Adapter _adapter = this.activity.playlistView.getAdapter();
				if (_adapter != null) {
					_adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
