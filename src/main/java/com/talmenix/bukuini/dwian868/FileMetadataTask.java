/*
 * Opens a MediaMetadataRetriever on the given uri, lets TrackInfo.read turn it into a TrackInfo
 * and passes that result, or null after any exception, to the callback.
 */
package com.talmenix.bukuini.dwian868;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads artist, album and year from an http(s) URL or a file path and hands them to the callback
 * on the UI thread, or null when nothing could be read.
 */
final class FileMetadataTask extends AsyncLoader<String, TrackInfo> {
	private final AudioTrackInfoCallback callback;

	FileMetadataTask(AudioTrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if(uri.matches("(?i)https?://.*")) retriever.setDataSource(uri, new HashMap<String, String>());
			else retriever.setDataSource(uri);
			return TrackInfo.read(retriever);
		} catch(Exception e) {
			TrackInfo.release(retriever);
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfoReceived(info);
	}
}
