/*
 * Keeps the items in a private list filled only by PlaylistBuilder.build or fromJson, with
 * currentIndex pointing into it. Play order is a separate int array: trackAt maps a step of the
 * order to an item index and stepOf maps back, so next and previous move by steps and shuffling
 * never reorders items. Without an order of the right length the playlist plays sequentially.
 * matches() compares cached signatures that prepareComparison invalidates for every playlist at
 * once.
 */
package com.talmenix.bukuini.dwian868;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * An ordered list of audio items with a current track, the play state of that track and shuffle
 * and repeat modes. Shuffling leaves the items where they are and only changes the order next and
 * previous walk. PlaylistBuilder makes a playlist from the track arrays (expanding remote M3U
 * playlists), PlaylistLoader saves it to and reads it from a JSON file in the app's files.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpansionMode { AUTOMATIC }

	/** Why the playlist moves on: a user request, or the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	private static final Random random = new Random();

	// Bumped by prepareComparison, so the next matches() rebuilds the signatures it compares
	private static volatile int comparisonRound;

	public String id, title, author, description, artwork, genre, category;
	// Asset tracks are read from assets/<audioFolder>/<uri>
	public String audioFolder;
	// Class name of the screen that made the playlist
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	// Shuffle order: order[k] is the index of the item played k-th while shuffling; empty until shuffle()
	private int[] order = new int[0];
	private int currentIndex = -1;
	/**
	 * Text of the items' uri, type and title; signatureRound records the comparison round it was
	 * built in.
	 */
	private String signature;
	private int signatureRound;

	/**
	 * Private, so playlists come only from PlaylistBuilder.build and fromJson.
	 */
	private Playlist() {
	}

	/** True when one of the entries is a remote playlist, which expansion turns into its tracks. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// The arrays are paired by index and the shorter one ends the scan; a PLAYLIST entry with
		// an empty file does not count.
		for(int i = 0; (i < types.length) && (i < files.length); ++i) {
			if((AudioItem.ItemType.parse(types[i]) == AudioItem.ItemType.PLAYLIST) &&
					(files[i].length() > 0)) return true;
		}
		return false;
	}

	/** Call before a round of matches(), so playlists changed since the last round compare anew. */
	public static void prepareComparison() {
		++comparisonRound;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	// -1 when there is no current track
	public int getCurrentIndex() {
		return currentIndex;
	}

	// An index outside the list leaves no current track
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	// The uri the download cache keys the track by
	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return (item == null) ? null : item.uri;
	}

	/** Index of the item with the same uri, type and title, or -1. */
	public int indexOf(AudioItem item) {
		// A null item means the loop never runs, so the answer is -1; the identity check finds the
		// very same object first.
		for(int i = 0; (item != null) && (i < items.size()); ++i) {
			AudioItem candidate = items.get(i);
			if((candidate == item) || (candidate.isSameAs(item) && (candidate.type == item.type) &&
					same(candidate.title, item.title))) return i;
		}
		return -1;
	}

	/** Index of the first item with this uri, or -1. */
	public int indexOf(String uri) {
		for(int i = 0; i < items.size(); ++i) {
			if(same(items.get(i).uri, uri)) return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. On COMPLETED, ONE_TRACK stays on the track. At the end
	 * of the list ALL_TRACKS and ONE_TRACK wrap to the start, OFF stays and returns false.
	 */
	public boolean next(AdvanceReason reason) {
		int count = items.size();
		if(count == 0) return false;
		// A playlist switched to SHUFFLE (the screens set the stored mode) makes its order on the first move
		if((shuffleMode == ShuffleMode.SHUFFLE) && (order.length != count)) shuffle();
		if(currentIndex == -1) {
			// With no current track both directions start at step 0; in SHUFFLE that is order[0],
			// which is random when shuffle() had no current track to put first.
			currentIndex = trackAt(0);
			return true;
		}
		// ONE_TRACK repeats only on COMPLETED; a MANUAL next still moves on, and wraps at the end
		// because repeat is not OFF.
		if((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) return true;
		int step = stepOf(currentIndex) + 1;
		if(step >= count) {
			// Example, sequential with 3 items on index 2: step 3 is past the end, so OFF returns
			// false and keeps index 2, while ALL_TRACKS or ONE_TRACK go to index 0.
			if(repeatMode == RepeatMode.OFF) return false;
			step = 0;
		}
		// Shuffled example: order [1,0,2] on index 0 gives step 1+1 = 2 and moves to item 2.
		currentIndex = trackAt(step);
		return true;
	}

	/** Moves to the previous track in play order; at the start it wraps unless repeat is OFF. */
	public boolean previous() {
		int count = items.size();
		if(count == 0) return false;
		// A playlist switched to SHUFFLE (the screens set the stored mode) makes its order on the first move
		if((shuffleMode == ShuffleMode.SHUFFLE) && (order.length != count)) shuffle();
		if(currentIndex == -1) {
			currentIndex = trackAt(0);
			return true;
		}
		int step = stepOf(currentIndex) - 1;
		if(step < 0) {
			if(repeatMode == RepeatMode.OFF) return false;
			// Example: at step 0 with 3 items, ALL_TRACKS goes to step 2, the last of the play
			// order.
			step = count - 1;
		}
		currentIndex = trackAt(step);
		return true;
	}

	/** Makes a new shuffle order that starts with the current track. */
	public void shuffle() {
		resetOrder();
		// Fisher-Yates over the identity order from resetOrder, making each arrangement equally
		// likely.
		for(int i = order.length - 1; i > 0; --i) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Then the current track is swapped to step 0. Example: order [2,0,1] with current 1
		// becomes [1,0,2]. With no current track (-1) nothing matches and the order stays random.
		for(int k = 0; k < order.length; ++k) {
			if(order[k] == currentIndex) {
				order[k] = order[0];
				order[0] = currentIndex;
				break;
			}
		}
	}

	/** Same playlist: both have this id. */
	public boolean isSameAs(Playlist other) {
		return (other == this) || ((other != null) && (id != null) && id.equals(other.id));
	}

	/** Both play the same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if(other == this) return true;
		if((other == null) || (other.size() != size())) return false;
		for(int k = 0; k < size(); ++k) {
			// Compares step by step through each side's trackAt, so a shuffled playlist whose
			// order happens to be 0,1,2 matches a sequential one of the same items.
			if(! AudioItem.areSame(getItem(trackAt(k)), other.getItem(other.trackAt(k)))) return false;
		}
		return true;
	}

	/** Same playlist holding the same items (uri, type, title) at the same places, on the same current track. */
	public boolean matches(Playlist other) {
		return isSameAs(other) && (currentIndex == other.currentIndex) && getSignature().equals(other.getSignature());
	}

	private String getSignature() {
		// A stale round forces a rebuild, so changes to an item's uri, type or title made before
		// the last prepareComparison are seen; within one round the cached text is reused.
		if((signature == null) || (signatureRound != comparisonRound)) {
			StringBuilder text = new StringBuilder();
			for(AudioItem item : items) {
				text.append(item.uri).append('\t').append(item.type).append('\t').append(item.title).append('\n');
			}
			signature = text.toString();
			signatureRound = comparisonRound;
		}
		return signature;
	}

	private boolean isShuffled() {
		// A SHUFFLE playlist whose order does not cover every item plays, and compares in
		// hasSameOrder, sequentially.
		return (shuffleMode == ShuffleMode.SHUFFLE) && (order.length == items.size());
	}

	// Item index at a step of the play order
	private int trackAt(int step) {
		return isShuffled() ? order[step] : step;
	}

	// Step of the play order at which an item plays
	private int stepOf(int index) {
		for(int k = 0; isShuffled() && (k < order.length); ++k) {
			if(order[k] == index) return k;
		}
		return index;
	}

	private void resetOrder() {
		order = new int[items.size()];
		for(int i = 0; i < order.length; ++i) order[i] = i;
	}

	private static boolean same(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	private static String at(String[] values, int index) {
		return ((values != null) && (index < values.length)) ? values[index] : null;
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// org.json drops a key whose value is null, so null fields are left out and come back as
		// null through optString with a null fallback.
		json.put("id", id).put("title", title).put("author", author).put("description", description)
				.put("artwork", artwork).put("genre", genre).put("category", category)
				.put("audioFolder", audioFolder).put("ownerClassName", ownerClassName)
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("expansionMode", expansionMode.name()).put("currentIndex", currentIndex);
		JSONArray steps = new JSONArray();
		// The shuffle order is saved as item indices, so a reopened shuffled playlist resumes the
		// same order; playbackState is not saved.
		for(int index : order) steps.put(index);
		json.put("order", steps);
		JSONArray tracks = new JSONArray();
		for(AudioItem item : items) {
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("album", item.album)
					.put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
		}
		return json.put("items", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.title = json.optString("title", null);
		playlist.author = json.optString("author", null);
		playlist.description = json.optString("description", null);
		playlist.artwork = json.optString("artwork", null);
		playlist.genre = json.optString("genre", null);
		playlist.category = json.optString("category", null);
		playlist.audioFolder = json.optString("audioFolder", null);
		playlist.ownerClassName = json.optString("ownerClassName", null);
		// getString throws JSONException for a missing mode and valueOf throws
		// IllegalArgumentException for an unknown name; PlaylistLoader.read catches both.
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
		JSONArray tracks = json.getJSONArray("items");
		for(int i = 0; i < tracks.length(); ++i) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
					track.optString("description", null), AudioItem.ItemType.valueOf(track.getString("type")));
			item.album = track.optString("album", null);
			item.artist = track.optString("artist", null);
			item.year = track.optString("year", null);
			playlist.items.add(item);
		}
		JSONArray steps = json.optJSONArray("order");
		// A missing order, or one whose length differs from the items, is dropped; the playlist
		// plays sequentially until a move in SHUFFLE makes a new one.
		if((steps != null) && (steps.length() == playlist.items.size())) {
			playlist.order = new int[steps.length()];
			for(int k = 0; k < steps.length(); ++k) playlist.order[k] = steps.getInt(k);
		}
		// Set after the items are added, since setCurrentIndex checks against their count; an
		// out-of-range saved index becomes -1.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		return playlist;
	}

	/**
	 * Saves a playlist as JSON with a timestamp to a file in the app's private files, or opens such
	 * a file and reads the playlist back. Another thread may set state to CANCELLED; open then stops
	 * reading.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Public and volatile so another thread can write CANCELLED directly; setState then never
		 * replaces it.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		// When the file was saved (System.currentTimeMillis), known after open or save
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		// A loader that saves this playlist
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		// A cancel from another thread is never overwritten
		private synchronized void setState(LoaderState next) {
			if(state != LoaderState.CANCELLED) state = next;
		}

		/**
		 * Reads and parses the file and its timestamp. Throws FileNotFoundException when there is
		 * no such file, IOException when it can't be read or is not a saved playlist.
		 */
		public void open(Context context, String filename) throws IOException {
			setState(LoaderState.LOADING);
			try(InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) != -1; ) {
					// Checked after each chunk arrives and before it is kept; a cancel returns
					// with state CANCELLED and nothing parsed.
					if(isCancelled()) return;
					text.write(buffer, 0, n);
				}
				// Decoding the whole byte buffer at once keeps a multi-byte UTF-8 character intact
				// when it is split across two reads.
				json = new JSONObject(text.toString("UTF-8"));
				// A file without a timestamp fails here with JSONException and so reports as not a
				// saved playlist.
				timestamp = json.getLong("timestamp");
			} catch(JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Not a saved playlist: " + filename, e);
			} catch(IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** The whole playlist of the opened file. */
		public Playlist read(Context context) throws IOException {
			try {
				playlist = fromJson(json.getJSONObject("playlist"));
				setState(LoaderState.LOADED);
				return playlist;
			} catch(JSONException | IllegalArgumentException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Broken saved playlist", e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.SAVING);
			try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				timestamp = System.currentTimeMillis();
				// File layout: one object with the save time under "timestamp" and the playlist's
				// JSON under "playlist", which is what open and read expect.
				JSONObject file = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
				out.write(file.toString().getBytes("UTF-8"));
				// The stream is closed after SAVED is set; if closing fails, the catch below still
				// turns the state into FAILED.
				setState(LoaderState.SAVED);
			} catch(JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Unable to save playlist " + filename, e);
			} catch(IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}
	}

	/**
	 * Makes a playlist. Its path (e.g. "Audio510394/playlist_...") gives the playlist id and the
	 * asset folder. addTracks adds the entries of the track arrays; a "playlist" entry is a remote
	 * M3U file, fetched over HTTP and added as one item per track it lists. cancel() may come from
	 * another thread and stops a running fetch; build() then still returns what was added.
	 */
	public static class PlaylistBuilder {

		private enum BuilderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * build uses path as both the playlist id and its audioFolder.
		 */
		public String path, title, author, description, artwork, genre, category, ownerClassName;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;

		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		private volatile BuilderState state = BuilderState.PENDING;
		/**
		 * The connection of the remote fetch in progress, shared so cancel() can disconnect it
		 * from another thread.
		 */
		private volatile HttpURLConnection connection;

		// The caller sets path
		public PlaylistBuilder(Context context) {
		}

		// Rebuilds the playlist with this id; its assets stay in the folder named by the id
		public PlaylistBuilder(String id, String title) {
			this.path = id;
			this.title = title;
		}

		public boolean isPending() {
			return state == BuilderState.PENDING;
		}

		public boolean isRunning() {
			return state == BuilderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}

		public void cancel() {
			// The state is set before the connection is read, while addRemotePlaylist publishes
			// its connection before checking the state, so a cancel racing a new fetch is seen by
			// one side or the other.
			synchronized(this) {
				state = BuilderState.CANCELLED;
			}
			HttpURLConnection running = connection;
			if(running != null) running.disconnect();
		}

		// Ends a run, unless it was cancelled meanwhile
		private synchronized void finish(BuilderState next) {
			if(state == BuilderState.RUNNING) state = next;
		}

		/** Adds the entries of the four track arrays. */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			synchronized(this) {
				// Each call re-enters RUNNING, so a later successful call clears a FAILED left by
				// an earlier one and build no longer returns null; items accumulate across calls.
				if(state != BuilderState.CANCELLED) state = BuilderState.RUNNING;
			}
			try {
				// files sets the count; a cancel stops the loop before the next entry.
				for(int i = 0; (i < files.length) && isRunning(); ++i) {
					AudioItem.ItemType type = AudioItem.ItemType.parse(types[i]);
					if(type == AudioItem.ItemType.PLAYLIST) {
						addRemotePlaylist(files[i], at(titles, i), at(descriptions, i));
					} else {
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
				}
				finish(BuilderState.FINISHED);
			} catch(IOException e) {
				if(! isCancelled()) e.printStackTrace();
				// A fetch ended by cancel's disconnect lands here without a stack trace, and
				// finish leaves CANCELLED in place, so build still returns the items added so far.
				finish(BuilderState.FAILED);
			} catch(RuntimeException e) {
				// A disconnect from cancel() may also end the HTTP read this way
				if(! isCancelled()) throw e;
			}
			return this;
		}

		// Adds one remote file per track of the M3U at url, titled by #EXTINF or else by the entry
		private void addRemotePlaylist(String url, String title, String description) throws IOException {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			connection = http;
			try {
				if(isCancelled()) return;
				int code = http.getResponseCode();
				// Any non-200 status fails the run, so build returns null unless a later addTracks
				// succeeds.
				if(code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + url);
				BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
				String trackTitle = null;
				for(String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					if(line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// Example: "#EXTINF:120,Song Name" gives "Song Name"; a tag without a
						// comma gives no title.
						trackTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
					} else if((line.length() > 0) && (! line.startsWith("#"))) {
						// Relative entries are resolved against the playlist's own URL, so a bare
						// file name points next to the M3U file.
						String uri = new URL(http.getURL(), line).toString();
						boolean named = (trackTitle != null) && (trackTitle.length() > 0);
						// The remembered #EXTINF title is used for this entry only and then
						// cleared; an entry without one takes the title of the playlist entry.
						items.add(new AudioItem(uri, named ? trackTitle : title, description,
								AudioItem.ItemType.FILE));
						trackTitle = null;
					}
				}
			} finally {
				connection = null;
				http.disconnect();
			}
		}

		/** The playlist made so far, with no current track; null when fetching a remote playlist failed. */
		public Playlist build() {
			// FAILED comes only from the last addTracks run; a cancelled or never-run builder
			// still builds.
			if(state == BuilderState.FAILED) return null;
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.audioFolder = path;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.genre = genre;
			playlist.category = category;
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.expansionMode = expansionMode;
			// The items are copied into the playlist's own list, so later addTracks calls do not
			// change a built playlist.
			playlist.items.addAll(items);
			// currentIndex is still -1 here, so the shuffled order starts at a random track.
			if(shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}
	}
}
