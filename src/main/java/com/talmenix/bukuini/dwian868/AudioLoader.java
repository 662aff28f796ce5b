/*
 * Groups the stats loader's callback under one type; AudioLoader itself declares no methods, and
 * listeners implement AudioLoadCallback.
 */
package com.talmenix.bukuini.dwian868;

/**
 * Holds the callback of the live-stream stats loader (ShoutcastFetchTask).
 */
interface AudioLoader {

	/**
	 * Called on the UI thread. On failure onError comes first, with the stream uri and
	 * status -1 (page not fetched) or -3 (page not understood), then onLoaded with
	 * ShoutcastInfo.empty().
	 */
	interface AudioLoadCallback {
		void onLoaded(ShoutcastInfo result);
		void onError(String streamUri, int status);
	}
}
