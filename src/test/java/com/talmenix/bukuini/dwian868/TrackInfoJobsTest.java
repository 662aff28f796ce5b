/*
 * Checks the track info entry (context-menu group 6) of each playlist screen: a progress dialog
 * while a loader reads tags or stream stats, then the info dialog. The AsyncTask executor is
 * swapped for a PausedExecutorService, so background work runs only when finishLoaders runs it,
 * and idling the main looper then delivers the result. loader() reads the screen's own field for
 * its running loader, which tests expect cleared once the loader ends or is cancelled. shownInfo
 * flattens the info dialog into one string that tests compare whole.
 */
package com.talmenix.bukuini.dwian868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoJobsTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {{Audio510394.class}, {Audio510491.class}, {Audio510493.class}});
	}

	private final Class<? extends Activity> screen;
	/**
	 * Holds every AsyncTask's background work until runAll.
	 */
	private final PausedExecutorService loaders = new PausedExecutorService();
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public TrackInfoJobsTest(Class<? extends Activity> screen)
	{
		this.screen = screen;
	}

	@Before
	public void start()
	{
		controller = new Host().start(screen);
		activity = controller.get();
		// Only tasks started after this line queue in loaders.
		ShadowPausedAsyncTask.overrideExecutor(loaders);
	}

	@After
	public void stop()
	{
		// shutdownNow discards loaders a test left queued.
		loaders.shutdownNow();
	}

	private AudioItem row(int row)
	{
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
				.getAdapter()).getItem(row);
	}

	/** Row 2 as a live stream at uri (Audio510394's arrays name no stream, so its row 2 is made one). */
	private AudioItem stream(String uri)
	{
		AudioItem item = row(2);
		item.type = AudioItem.ItemType.STREAM;
		item.uri = uri;
		return item;
	}

	private void trackInfo(int row)
	{
		RoboMenuItem item = new RoboMenuItem(row);
		// Group 6 is the track info entry; the item id names the row.
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		// Idling shows the progress dialog, or for an unreadable asset the info dialog at once,
		// before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishLoaders()
	{
		loaders.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AsyncLoader loader()
	{
		// Each screen keeps its loader in a field of its own name; null means none is running.
		if(activity instanceof Audio510394) return ((Audio510394) activity).pendingLoader;
		if(activity instanceof Audio510491) return ((Audio510491) activity).infoTask;
		return ((Audio510493) activity).metadataTask;
	}

	/** The shown info dialog as "title|section=text|...", checking each section's heading and line. */
	private String shownInfo()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		StringBuilder out = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
		// Sections are read in this fixed order, so album and artist tags give
		// "title|album=Tides|artist=Ana Lim|description=...".
		for(String section : new String[] {"album", "artist", "year", "shoutcast", "description"})
		{
			TextView text = dialog.findViewById(id(section + "_text"));
			int visibility = text.getVisibility();
			// A section's heading and line must share its text's visibility.
			assertEquals(section, visibility, dialog.findViewById(id(section + "_heading")).getVisibility());
			assertEquals(section, visibility, dialog.findViewById(id(section + "_line")).getVisibility());
			// Visible sections add "|name=text"; a hidden one must be GONE, not INVISIBLE.
			if(visibility == View.VISIBLE) out.append('|').append(section).append('=').append(text.getText());
			else assertEquals(section, View.GONE, visibility);
		}
		return out.toString();
	}

	private int id(String name)
	{
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	// An asset track's tags, read from the asset the screen opens, fill dialog 2.
	@Test
	public void assetTrackInfoShowsItsTags() throws Exception
	{
		AudioItem item = row(0);
		String folder = screen.getSimpleName() + "/playlist_950579_797311_" + screen.getSimpleName().substring(5);
		long offset;
		try(AssetFileDescriptor fd = activity.getAssets().openFd(folder + "/" + item.uri))
		{
			// The shadow retriever keys metadata by data source; with the transform below, a
			// descriptor becomes "asset@" plus its start offset, a key unique to this asset.
			offset = fd.getStartOffset();
		}
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		DataSource source = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana Lim");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tides");
		trackInfo(0);
		// The progress dialog is up before any loader work has run.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		finishLoaders();
		assertEquals(item.title + "|album=Tides|artist=Ana Lim|description=" + item.description, shownInfo());
		// The loader field is cleared once the loader delivers.
		assertNull(loader());
	}

	// A screen turned while an asset's info loads (Audio510394's playlist still loading) shows the info dialog.
	@Test
	public void assetTrackInfoSurvivesTurn()
	{
		AudioItem item = row(0);
		trackInfo(0);
		// recreate destroys the screen and builds a new one; the loader queued before still runs
		// from loaders.
		activity = controller.recreate().get();
		// The host's part: Android brings the managed progress dialog back; Robolectric's shadow does not
		activity.showDialog(3);
		finishLoaders();
		assertTrue(shownInfo().startsWith(item.title));
	}

	// A remote file's tags, read from its URL, fill dialog 2.
	@Test
	public void remoteFileTrackInfoShowsItsTags()
	{
		AudioItem item = row(1);
		// Keyed by the uri with an empty header map, so only a retriever given that same pair
		// reports the year.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		trackInfo(1);
		finishLoaders();
		// The description section is hidden when the item has none.
		String description = item.description.isEmpty() ? "" : "|description=" + item.description;
		assertEquals(item.title + "|year=1999" + description, shownInfo());
	}

	// The live stream's stats page from the stand-in server fills the stream section.
	@Test
	public void liveStreamTrackInfoShowsServerStats()
	{
		AudioItem item = stream("http://127.0.0.1:8868/stream");
		trackInfo(2);
		finishLoaders();
		String shown = shownInfo();
		// \Q and \E take title and description literally; listener counts vary with live
		// connections so any digits pass, while 32 and 24 are the server's fixed maximum and
		// bitrate. The title may be followed by a blank line and one word.
		assertTrue(shown, shown.matches("\\Q" + item.title + "\\E(\n\n\\w+)?\\|shoutcast=Stream is online\n"
				+ "\\d+ listeners \\(\\d+ unique\\)\nPeak listeners: \\d+\nMax listeners: 32\nBitrate: 24 kbps"
				+ "\\|description=\\Q" + item.description + "\\E"));
	}

	// A progress dialog with no item to load ends in the failure toast.
	@Test
	public void progressWithoutItemGivesToast()
	{
		// Shown directly, with no track chosen first.
		activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// The dialog is removed, not only dismissed, so the screen no longer manages a dialog 3.
		assertNull(shadowOf(activity).getDialogById(3));
	}

	// An asset that cannot be opened gives the dialog with the item's own fields only.
	@Test
	public void unreadableAssetShowsItemOnly()
	{
		AudioItem item = row(0);
		item.uri = "missing.ogg";
		trackInfo(0);
		// No progress dialog or loader for an asset that cannot be opened.
		assertEquals(item.title + "|description=" + item.description, shownInfo());
		assertNull(loader());
	}

	// Cancelling the progress dialog cancels the loader and nothing is shown afterwards.
	@Test
	public void cancellingProgressStopsLoader()
	{
		trackInfo(1);
		Dialog progress = ShadowDialog.getLatestDialog();
		AsyncLoader loader = loader();
		assertTrue(progress instanceof ProgressDialog && loader != null);
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loader.isCancelled());
		assertNull(loader());
		finishLoaders();
		// A cancelled task still finishes once its work runs, but shows nothing: the latest dialog
		// stays the hidden progress one.
		assertEquals(AsyncTask.Status.FINISHED, loader.getStatus());
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	// Rule: a stream whose stats page could not be fetched shows the item only and is not fetched again.
	@Test
	public void failedStreamIsNotFetchedAgain() throws Exception
	{
		int closedPort;
		// Binding port 0 takes a free port; closing it leaves nothing listening there, so
		// connections are refused.
		try(ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		AudioItem item = stream("http://127.0.0.1:" + closedPort + "/stream");
		trackInfo(2);
		assertTrue(loader() instanceof ShoutcastFetchTask);
		finishLoaders();
		assertEquals(item.title + "|description=" + item.description, shownInfo());
		ShadowDialog.getLatestDialog().dismiss();
		trackInfo(2);
		// The second request queues no task, so the failure stays remembered for this item.
		assertNull(loader());
		assertFalse(loaders.hasQueuedTasks());
		assertEquals(item.title + "|description=" + item.description, shownInfo());
	}
}
