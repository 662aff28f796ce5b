package com.talmenix.bukuini.dwian868;

/**
 * Holds the callback of the live-stream stats loader (ShoutcastFetchTask).
 */
interface AudioLoader {

	/**
	 * Called on the UI thread. On failure onStatusChanged comes first, with the stream uri and
	 * status -1 (page not fetched) or -3 (page not understood), then onFilesLoaded with
	 * ShoutcastInfo.empty().
	 */
	interface AudioLoadCallback {
		void onFilesLoaded(ShoutcastInfo result);
		void onStatusChanged(String html, int status);
	}
}
