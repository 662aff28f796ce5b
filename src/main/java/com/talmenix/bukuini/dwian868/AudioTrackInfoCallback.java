package com.talmenix.bukuini.dwian868;

/**
 * Receives the tags read by AssetInfoLoader or FileMetadataTask, on the UI thread.
 */
interface AudioTrackInfoCallback {

	/** The info is null when nothing could be read. */
	void onTrackInfoReceived(TrackInfo trackInfo);
}
