/*
 * Background task that turns one asset descriptor into a TrackInfo: doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and reads it, and onPostExecute hands the
 * result, possibly null, to the callback given at construction.
 */
package com.talmenix.bukuini.dwian868;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year from an asset's file descriptor (which it closes) and hands them
 * to the callback on the UI thread, or null when nothing could be read.
 */
final class AssetInfoLoader extends AsyncLoader<AssetFileDescriptor, TrackInfo> {
	private final AudioTrackInfoCallback callback;

	AssetInfoLoader(AudioTrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are both needed because an asset descriptor can cover only a slice
			// of a larger packed file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackInfo.read(retriever);
		} catch(Exception e) {
			TrackInfo.release(retriever);
			return null;
		} finally {
			try {
				fd.close();
			} catch(Exception e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfoReceived(info);
	}
}
