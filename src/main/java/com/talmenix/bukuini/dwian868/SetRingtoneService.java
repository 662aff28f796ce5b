/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, the folder and the sound type. setSound picks the shared directory and media-store flag,
 * openAudio opens the source, and copy streams it either into a media-store entry (Android 10 and
 * later) or into a public file that is then registered. The outcome is sent as a single local
 * broadcast whichever path ran.
 */
package com.talmenix.bukuini.dwian868;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio (an asset of
 * the playlist's folder or a remote file) into the shared folder for that kind of sound, registers
 * the copy with the media store and sets it as default. Answers with the local broadcast
 * RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extras and broadcast actions all start with the class name, so they do not collide with
	 * other components' keys.
	 */
	private static final String PREFIX = "com.talmenix.bukuini.dwian868.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// An intent without a sound type is treated as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// A live stream has no file that could become a sound.
		boolean done = (item != null) && !item.type.isLiveStream() && setSound(item, folder, type);
		Intent broadcast = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// Receivers must list CATEGORY_DEFAULT in their IntentFilter, because the broadcast
		// carries it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies the item into the type's shared folder, adds it to the media store flagged as that
	 * kind of sound and makes it the default one. Returns false on any failure.
	 */
	private boolean setSound(AudioItem item, String folder, int type) {
		// The defaults cover TYPE_RINGTONE and any type value that is neither notification nor
		// alarm.
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.Media.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		}
		// The copy is named after the last path segment of the uri, e.g. ".../files/dusk.ogg"
		// gives "dusk.ogg". Its MIME type comes from that name's extension and is null when the
		// extension is unknown.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(flag, true);
		ContentResolver resolver = getContentResolver();
		Uri uri = null;
		File file = null;
		// try-with-resources closes the source on both branches and on failure; copy closes the
		// output.
		try (InputStream in = openAudio(item, folder)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store names the shared file and hands out a stream to it
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, resolver.openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				// file is set before copying, so a partly written file is still known and removed
				// by the uri == null branch below.
				file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				// Before Android 10 the media store is told where the written file lies through
				// the DATA column.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
		} catch (IOException | RuntimeException e) {
			// The media store refuses what it can't take with runtime exceptions
			if (file == null && uri != null) {
				resolver.delete(uri, null, null);
			}
			uri = null;
		}
		if (uri == null) {
			if (file != null) {
				file.delete();
			}
			return false;
		}
		// Reached only when an entry was inserted and the copy finished.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	private static void copy(InputStream in, OutputStream output) throws IOException {
		try (OutputStream out = output) {
			byte[] buffer = new byte[8192];
			// Copies 8 KiB at a time until read returns -1.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
	}

	// Asset tracks live under the playlist's folder (if any); anything else is fetched over HTTP.
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With a folder, the asset path is folder + "/" + uri, e.g. "pods" and "a.ogg" give
			// "pods/a.ogg"; otherwise it is the uri alone.
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		}
		// Any other item is opened as a URL, and setSound's try block closes the returned stream.
		return new URL(item.uri).openConnection().getInputStream();
	}
}
