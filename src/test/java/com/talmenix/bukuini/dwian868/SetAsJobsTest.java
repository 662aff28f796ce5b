/*
 * Drives the context-menu set-as entries of each of three playlist screens through Robolectric:
 * group 1 for ringtone, 2 for notification and 3 for alarm, each on a chosen row. It then checks
 * what reaches the ringtone service. Before each test, start opens the screen through Host and
 * registers a local receiver that records the service's answers in answers. Helpers build a row's
 * real context menu (entry, choose), forge an older entry (select), press or cancel dialogs
 * (confirm, cancelDialog) and answer the storage request through the intent started for result
 * (answerStorage). assertSound checks the default sound URI, its bytes and its media store row.
 */
package com.talmenix.bukuini.dwian868;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetAsJobsTest
{
	/**
	 * The one permission every storage request must name; answerStorage compares each request
	 * against it.
	 */
	private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
	/**
	 * Ends with a dot, so each service action reads as this prefix plus RINGTONE_SET or ERROR.
	 */
	private static final String SERVICE = "com.talmenix.bukuini.dwian868.SetRingtoneService.";

	/**
	 * The name pattern labels each run by its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][]{{Audio510394.class}, {Audio510491.class}, {Audio510493.class}});
	}

	private final Class<? extends Activity> screen;
	private Host host;
	private Activity activity;
	/**
	 * Service answers in arrival order, each reduced by start's receiver to RINGTONE_SET or ERROR.
	 */
	private final List<String> answers = new ArrayList<>();

	public SetAsJobsTest(Class<? extends Activity> screen)
	{
		this.screen = screen;
	}

	@Before
	public void start()
	{
		host = new Host();
		activity = host.start(screen).get();
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		// An IntentFilter matches only intents whose categories it holds, so adding the default
		// category lets broadcasts carrying it match too; intents with no category match either
		// way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Strips SERVICE so tests compare short names such as "RINGTONE_SET".
				answers.add(intent.getAction().substring(SERVICE.length()));
			}
		}, filter);
	}

	// Each set-as entry goes through the write-settings and storage steps, then the chosen track becomes that default sound
	@Test
	public void setAsRingtoneNotificationAndAlarm() throws Exception
	{
		// With write settings refused, the first entry must pass the write-settings dialog before
		// anything else.
		allowWriteSettings(false);
		choose(1, 0);
		confirm(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
		// The screen asks for write settings with this fixed request code.
		assertEquals(50, asked.requestCode);
		allowWriteSettings(true);
		// The mode is allowed before the result arrives, so the returning screen finds write
		// settings granted and moves on to the storage request.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
		// The storage request code equals the menu group, here 1 for ringtone; the tests below use
		// 2 for notification and 3 for alarm.
		answerStorage(1, PERMISSION_GRANTED);
		host.settle();
		assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE, 0);
		// Write settings and storage are both granted now, so the next entries start the service
		// with no dialog or request in between.
		choose(2, 1);
		host.settle();
		assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION, 1);
		choose(3, 0);
		host.settle();
		assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, 0);
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), answers);
	}

	// A live stream, missing storage, a ringtone without telephony and a gone row are refused with their toasts
	@Test
	public void refusalsShowTheirToasts()
	{
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Index of the final row; with five rows, last is 4.
		int last = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
		if(item(last).type.isLiveStream()) // Audio510394's rows hold no live stream
		{
			choose(2, last);
			assertRefused("A live stream cannot be set as notification sound");
		}
		// With storage removed, the alarm entry is refused before any service start, with a toast
		// naming the alarm sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(3, 0);
		assertRefused("No external storage: unable to set the alarm sound");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row last + 1 lies past the adapter's end, as a menu built before the list shrank would
		// name it.
		select(2, last + 1);
		assertRefused("Could not get the selected track");
		// Without telephony the row's menu no longer offers group 1, so select forges that entry.
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertRefused("This device cannot use a ringtone");
		choose(2, 0);
		// A notification on row 0 still passes every check and starts the service.
		assertNotNull(shadowOf(host.app).peekNextStartedService());
		assertNull(entry(1, 0));
	}

	// A declined or cancelled dialog, write settings still refused, a denied or empty grant drop the pending request; an accepted rationale asks again
	@Test
	public void permissionStepsDropDeclinedRequests()
	{
		allowWriteSettings(false);
		choose(2, 0);
		// Declining the dialog drops the request, so the next choose meets the same dialog afresh.
		confirm(R.string.write_settings_permission_request, AlertDialog.BUTTON_NEGATIVE);
		choose(2, 0);
		cancelDialog();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		choose(2, 0);
		confirm(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		// RESULT_CANCELED while write settings are still refused drops the pending request; the
		// later RESULT_OK then finds nothing to resume, so no storage request follows.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		allowWriteSettings(true);
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		choose(2, 0);
		// Write settings are allowed now, so the notification entry goes straight to the storage
		// request, which is denied.
		answerStorage(2, PERMISSION_DENIED);
		choose(3, 0);
		// No results at all, as when a permission request is interrupted; answerStorage then also
		// sends an empty name array.
		answerStorage(3);
		assertNull(shadowOf(host.app).peekNextStartedService());
		// A late grant for code 3 finds no pending track and gives the toast instead of a service
		// start.
		activity.onRequestPermissionsResult(3, STORAGE, new int[]{PERMISSION_GRANTED});
		assertRefused("Could not get the selected track");

		// Once a rationale is due, the storage request is preceded by the file-save dialog.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		choose(3, 0);
		confirm(R.string.file_save_permission_request, AlertDialog.BUTTON_NEGATIVE);
		choose(3, 0);
		cancelDialog();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		activity.onRequestPermissionsResult(3, STORAGE, new int[]{PERMISSION_GRANTED});
		assertRefused("Could not get the selected track");
		choose(3, 0);
		confirm(R.string.file_save_permission_request, AlertDialog.BUTTON_POSITIVE);
		answerStorage(3, PERMISSION_GRANTED);
		host.settle();
		// Only the last accepted request reached the service; every dropped one sent nothing.
		assertEquals(Arrays.asList("RINGTONE_SET"), answers);
	}

	private void cancelDialog()
	{
		ShadowDialog.getLatestDialog().cancel();
		// Idling lets the dialog's cancel handling run before the test checks what was started.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertRefused(String toast)
	{
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedService());
		// Reset so a later assertRefused cannot match this toast again.
		ShadowToast.reset();
	}

	/** Picks a menu entry that was built for the row earlier. */
	private void select(int group, int row)
	{
		// The item id carries the row and the group id the action, the same pair choose takes from
		// a built menu.
		RoboMenuItem stale = new RoboMenuItem(row);
		stale.setGroupId(group);
		activity.onContextItemSelected(stale);
	}

	private void allowWriteSettings(boolean allowed)
	{
		// MODE_ERRORED is used as refused and MODE_ALLOWED as granted, for this app's uid and
		// package.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private AudioItem item(int row)
	{
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
	}

	/** The entry of that group in the row's context menu, built as a long press builds it. */
	private MenuItem entry(int group, int row)
	{
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
		// on screen work here.
		recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for(int i = 0; i < menu.size(); ++i)
		{
			// The first item of the group wins; null means the row's menu lacks it, which choose
			// turns into a failure and test 2 uses to show an entry is withheld.
			if(menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	private void choose(int group, int row)
	{
		MenuItem chosen = entry(group, row);
		assertNotNull("row " + row + " offers no entry " + group, chosen);
		activity.onContextItemSelected(chosen);
	}

	private void confirm(int message, int button)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checking the message first ensures a button is never pressed on the wrong dialog.
		assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		// Click handlers may post work, so the main looper is idled before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the screen's storage request as the system's permission screen does. */
	private void answerStorage(int code, int... results)
	{
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(code, asked.requestCode);
		assertArrayEquals(STORAGE, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		if((results.length > 0) && (results[0] == PERMISSION_GRANTED))
		{
			// The grant comes before the result, so a permission check made during the callback
			// already sees it.
			shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		}
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, results.length > 0 ? STORAGE : new String[0])
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	private void assertSound(int type, String folder, String flag, int row) throws Exception
	{
		String uri = item(row).uri;
		String name = Uri.parse(uri).getLastPathSegment();
		// Remote tracks are compared with their copy under stubs/files at the same path, asset
		// tracks with the screen's asset file: Audio510394 reads
		// Audio510394/playlist_950579_797311_510394/<name>, substring(5) dropping "Audio".
		File source = uri.startsWith("http") ? new File("stubs/files" + Uri.parse(uri).getPath())
				: new File("src/main/assets/" + screen.getSimpleName() + "/playlist_950579_797311_"
						+ screen.getSimpleName().substring(5), name);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		// Null means the screen never made this type's default sound.
		assertNotNull(sound);
		try(InputStream in = host.app.getContentResolver().openInputStream(sound);
			Cursor entry = host.app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null))
		{
			assertArrayEquals(Files.readAllBytes(source.toPath()), ByteStreams.toByteArray(in));
			assertTrue(entry.moveToFirst());
			// The copy must sit in the type's standard folder, such as "Ringtones/", and carry
			// that type's flag column set to 1.
			assertEquals(folder + "/", entry.getString(0));
			assertEquals(1, entry.getInt(1));
		}
	}
}
