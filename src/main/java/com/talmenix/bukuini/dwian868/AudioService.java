/*
 * Owns one MediaPlayer at a time and the playlist it plays through. Screens drive it with start
 * intents and read it through the getters, and setState sends every state change as a local
 * broadcast and copies it onto the held playlist. Playback always takes one path: play or
 * changeTrack picks the track, playCurrent releases the old player and prepares a new one
 * asynchronously, and onPrepared seeks and starts it. releasePlayer remembers where a prepared
 * track stood, for onPrepared to use when autoResume is on.
 */
package com.talmenix.bukuini.dwian868;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;

/**
 * Bound and started service that plays the playlist the screens hand it, one MediaPlayer per
 * track. Start intents carry the actions (PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREVIOUS);
 * every change is told through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR). A PLAY for a playlist the service does not hold sends
 * its PLAYLIST_LOAD_INTENT and waits for the manager to hand the playlist over through
 * onPlaylistLoaded or onPlaylistExpanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.talmenix.bukuini.dwian868.audio.action.";
	private static final String BROADCAST = "com.talmenix.bukuini.dwian868.broadcast.";
	private static final String EXTRA = "com.talmenix.bukuini.dwian868.extra.";

	/** The running service, for the managers' hooks. */
	private static volatile AudioService instance;

	/** Position (ms) the next prepared track starts from; reset once used. */
	public int startPosition;
	/** When set, a track prepared again starts where its last playback was cut off. */
	private boolean autoResume;
	private int resumePosition;
	private AudioItem resumeItem;

	private Handler handler;
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer; getDuration, getCurrentPosition and seekTo
	 * check it before touching the player.
	 */
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";

	// PLAY request waiting for its playlist
	private String pendingPlaylistId;
	/**
	 * -1 means the playlist's own current track once it arrives.
	 */
	private int pendingTrackIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so this Handler posts there; handOver uses it to move
		// playlist hand-overs off the managers' worker threads.
		handler = new Handler();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if(getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// A PLAY naming a playlist other than the held one, or arriving when none is held,
			// waits for that playlist; a PLAY with no id plays from the held one.
			if((id != null) && ((playlist == null) || (! id.equals(playlist.id)))) {
				// Play once the playlist manager has loaded the playlist
				pendingPlaylistId = id;
				pendingTrackIndex = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				try {
					// Without a load intent the request stays pending until some manager hands
					// over that playlist id.
					if(load != null) load.send();
				} catch(PendingIntent.CanceledException e) {
					// A cancelled load intent drops the request, since the playlist it waits for
					// will not be loaded by it.
					pendingPlaylistId = null;
				}
			} else {
				// A later request replaces one still waiting for its playlist
				pendingPlaylistId = null;
				play(index);
			}
		} else if(getPauseAction().equals(action)) {
			if(state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if(getStopAction().equals(action)) {
			stop();
		} else if(getNextAction().equals(action)) {
			// The track changes only when the playlist reports that it moved.
			if((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) changeTrack();
		} else if(getPreviousAction().equals(action)) {
			if((playlist != null) && playlist.previous()) changeTrack();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// instance is volatile because handOver reads it on worker threads; it is cleared only
		// while it still points here, so a newer service is not wiped.
		if(instance == this) instance = null;
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	/** A playlist manager has read a playlist (called on its worker thread). */
	public static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/** A playlist manager has expanded a playlist (called on its worker thread). */
	public static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist p) {
		final AudioService service = instance;
		// With no running service the playlist is dropped; nothing keeps it for later.
		if((service == null) || (p == null)) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// Only the waiting request's playlist, and only when it holds the track
				String id = service.pendingPlaylistId;
				int index = (service.pendingTrackIndex >= 0) ? service.pendingTrackIndex : p.getCurrentIndex();
				// Example: a pending PLAY with TRACK_INDEX 3 plays item 3 of p, and with -1 it
				// plays p's current index; a different id, or an index p does not hold, leaves the
				// request pending for a later hand-over.
				if((id != null) && id.equals(p.id) && p.isValidIndex(index)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(p);
					service.play(index);
				}
			}
		});
	}

	/**
	 * Plays track index of the held playlist (-1: its current track, else the first). The paused
	 * track is resumed instead of started again.
	 */
	private void play(int index) {
		if(playlist == null) return;
		// Example: index -1 with a current index of 4 plays track 4; if the current index is also
		// negative, track 0 plays.
		if(index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
		if(! playlist.isValidIndex(index)) return;
		// Resuming needs the paused player to hold the requested track's uri; any other track, or
		// any other state, starts the track from scratch.
		if((state == PlaybackState.Paused) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		playCurrent();
	}

	/** After next or previous: plays the new current track, or only tells of it when stopped. */
	private void changeTrack() {
		// While stopped, next and previous only move the current index; STATE_CHANGED is sent
		// again along with TRACK_CHANGED so the screens refresh.
		if(state != PlaybackState.Stopped) playCurrent();
		else {
			send(broadcast("TRACK_CHANGED"));
			setState(PlaybackState.Stopped);
		}
	}

	/** Opens the playlist's current track and prepares it; onPrepared starts it. */
	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		// The old player goes before the null check, so a position with no item still stops
		// playback.
		releasePlayer();
		if(item == null) {
			stop();
			return;
		}
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if(item.isAsset()) {
				String folder = playlist.audioFolder;
				// An empty audioFolder means the uri is itself the asset path; otherwise the two
				// are joined as folder/uri.
				AssetFileDescriptor fd = getAssets().openFd(
						TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else player.setDataSource(getPlayablePath(item));
			// Preparing is set before TRACK_CHANGED goes out, so screens reading the new track
			// already see that state.
			setState(PlaybackState.Preparing);
			send(broadcast("TRACK_CHANGED"));
			player.prepareAsync();
		} catch(Exception e) {
			// Any failure to open or set the source, such as a missing asset, ends in failed,
			// which stops and broadcasts ERROR.
			failed();
		}
	}

	/** The local file of a remote item the download cache holds, else its URL. */
	private String getPlayablePath(AudioItem item) {
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if((map != null) && map.isCached(item.uri)) {
			String path = map.getPath(item.uri);
			// Only the map registered as audio_cache.dat is consulted; a cached entry whose file
			// is gone, or no registered map, falls back to streaming the URL.
			if((path != null) && new File(path).exists()) return path;
		}
		return item.uri;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		int position = startPosition;
		// A resume point applies only to the same uri that was cut off and then overrides
		// startPosition; example: cut off at 42000 ms, that track prepared again starts at 42000,
		// while startPosition is cleared either way.
		if(autoResume && AudioItem.areSame(resumeItem, currentItem)) position = resumePosition;
		startPosition = 0;
		if(position > 0) mp.seekTo(position);
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion advances with COMPLETED, so the playlist can tell it apart from a manual
		// NEXT; when it reports no next track, playback stops.
		if((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) playCurrent();
		else stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** Stops and tells the screens the current track could not be played. */
	private void failed() {
		String name = currentItem.title;
		if(TextUtils.isEmpty(name)) name = currentItem.uri;
		releasePlayer();
		setState(PlaybackState.Stopped);
		send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + name));
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if(player == null) return;
		// Only a prepared player has a meaningful position; an unprepared one keeps the earlier
		// resume point.
		if(prepared) {
			resumeItem = currentItem;
			resumePosition = player.getCurrentPosition();
		}
		player.release();
		player = null;
		prepared = false;
	}

	/** Sets and tells the state (also to the held playlist), and the now-playing text if it changed. */
	private void setState(PlaybackState newState) {
		state = newState;
		if(playlist != null) playlist.playbackState = newState;
		send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
		String text = getNowPlayingText();
		// Sent only when the text differs from the last one sent; example: Playing to Paused keeps
		// the same title, so nothing is sent.
		if(! text.equals(nowPlayingText)) {
			nowPlayingText = text;
			send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
		}
	}

	private Intent broadcast(String name) {
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void send(Intent intent) {
		broadcaster.sendBroadcast(intent);
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is prepared (playing or paused), so duration and position are known. */
	public boolean isPrepared() {
		return prepared;
	}

	/** Playing a live stream. */
	public boolean isStreaming() {
		return isPlaying() && currentItem.type.isLiveStream();
	}

	/** Length of the prepared track in ms, -1 when none is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** Position in the prepared track in ms, -1 when none is prepared. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Ignored until onPrepared; the broadcast carries the requested position, not one read back
	 * from the player.
	 */
	public void seekTo(int position) {
		if(! prepared) return;
		player.seekTo(position);
		send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
	}

	/** Title (else uri) of the track being played; "" when stopped. */
	public String getNowPlayingText() {
		if((state == PlaybackState.Stopped) || (currentItem == null)) return "";
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	/** The track the player holds (it may differ from the playlist's current one). */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if(playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Holds p as the playlist to play; it takes the service's state, a dropped one is stopped. */
	public void setPlaylist(Playlist p) {
		// The dropped playlist is marked Stopped so it no longer shows playback; the new one takes
		// the service's current state, such as Playing.
		if((playlist != null) && (playlist != p)) playlist.playbackState = PlaybackState.Stopped;
		playlist = p;
		if(p != null) p.playbackState = state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}
}
