/*
 * Drives the track info dialog through a row's context menu, against a local HTTP server and a
 * playlist file written before each launch. launch() starts the server and seeds the playlist,
 * context() and pick() choose a menu entry, info() waits through the progress dialog, fields()
 * flattens the result to one string and ok() closes it. halt() stops the server after each test so
 * the next launch binds a fresh one.
 */
package com.bratania.antitikus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Track info (live stream with its Shoutcast page, a page that is no 7.html, a file's tags),
 * rotation (also while an asset's info is pending and the list still loads). Android's own
 * managed dialogs replace Robolectric's, which neither dismiss nor restore.
 */
@Config(shadows = TrackInfoTest.RealDialogs.class)
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The first test's expected text shows how these are read: 5 listeners, 3 unique, peak 10, max
	 * 100, 128 kbps and the song "Band - Song".
	 */
	static final String PAGE = "<html><body>5,1,10,100,3,128,Band - Song</body></html>";
	static HttpServer server;
	/**
	 * Volatile because the handler increments it on the server's thread while the test thread
	 * reads it.
	 */
	static volatile int hits;

	@ForType(Activity.class)
	interface Real {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}

	@Implements(Audio158906.class)
	public static class RealDialogs extends ShadowActivity {
		@RealObject
		Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Real.class, activity).removeDialog(id);
		}
	}

	/** Serves page (null: 404) on 127.0.0.1; the saved playlist holds an asset, a live stream and a remote file there. */
	static ActivityController<Audio158906> launch(AppHost h, String page) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URIs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			hits++;
			byte[] b = (page == null ? "" : page).getBytes();
			x.sendResponseHeaders(page == null ? 404 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		hits = 0;
		String u = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		JSONArray items = new JSONArray();
		// Row 0 is the asset, row 1 the live stream and row 2 the remote file; the tests use this
		// numbering.
		for(AudioItem i : new AudioItem[] {new AudioItem("low_tone.ogg", "Low tone", "A sine tone at 330 Hz", AudioType.ASSET),
				new AudioItem(u + "stream", "Radio", "Live", AudioType.LIVE_STREAM),
				new AudioItem(u + "gone.ogg", "Gone", "", AudioType.REMOTE_FILE)}) {
			items.put(i.toJSON());
		}
		// Written before launch, so the activity loads this playlist instead of filling the list
		// from its arrays as on a first start.
		Files.write(new File(h.app.getFilesDir(), "Audio158906_playlist.json").toPath(), new JSONObject()
				.put("path", "Audio158906/playlist_629141_417767_158906")
				.put("activityClassName", Audio158906.class.getName()).put("items", items).toString().getBytes());
		return h.launch();
	}

	@After
	public void halt() {
		if(server != null) {
			server.stop(0);
		}
		server = null;
	}

	/** Clicks the entry of the given group in the row's context menu; false when it is not offered. */
	static boolean pick(int group) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		Adapter m = shadowOf(d).getAdapter();
		for(int i = 0; i < m.getCount(); i++) {
			if(((MenuItem) m.getItem(i)).getGroupId() == group) {
				// clickOnItem takes the adapter position, which need not match the group id, hence
				// the search.
				shadowOf(d).clickOnItem(i);
				return true;
			}
		}
		return false;
	}

	static void context(Audio158906 a, int row, int group) {
		assertTrue(a.getListView().getChildAt(row).performLongClick());
		assertTrue(pick(group));
	}

	static Dialog info(AppHost h, Audio158906 a, int row) throws Exception {
		// Group 6 is the entry that opens track info; the progress dialog it shows is replaced
		// once the lookup finishes.
		context(a, row, 6);
		Dialog p = ShadowDialog.getLatestDialog();
		assertTrue(p instanceof ProgressDialog && p.isShowing());
		// Waits for a newer dialog rather than a fixed time, since the stream row first fetches
		// its page from the server.
		h.pumpUntil(() -> ShadowDialog.getLatestDialog() != p);
		assertFalse(p.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Title, Shoutcast status, description, artist, album and year as the dialog shows them (null: hidden). */
	static String fields(Dialog d) {
		String s = "";
		for(int id : new int[] {R.id.title_text, R.id.shoutcast_text, R.id.description_text, R.id.artist_text, R.id.album_text, R.id.year_text}) {
			TextView v = d.findViewById(id);
			// A hidden view adds the text "null", so the file row reads
			// "Gone|null|null|Band|Record|1999|".
			s += (v.getVisibility() == View.VISIBLE ? v.getText() : null) + "|";
		}
		return s;
	}

	static void ok(AppHost h, Dialog d) throws Exception {
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.pump(0);
		assertFalse(d.isShowing());
	}

	@Test
	public void trackInfoShowsTitleDescriptionAndShoutcastStatus() throws Exception {
		AppHost h = new AppHost();
		Audio158906 a = launch(h, PAGE).get();
		Dialog d = info(h, a, 1);
		assertEquals("Radio\n\nBand - Song|Online\nListeners: 5 (3 unique)\nPeak listeners: 10\nMax listeners: 100\n"
				+ "Bitrate: 128 kbps|Live|null|null|null|", fields(d));
		ok(h, d);
		assertEquals("Low tone|null|A sine tone at 330 Hz|null|null|null|", fields(info(h, a, 0)));
	}

	@Test
	public void aStatusPageThatIsNo7HtmlIsLeftOutAndNotFetchedAgain() throws Exception {
		AppHost h = new AppHost();
		Audio158906 a = launch(h, "<html><body>Not found</body></html>").get();
		// Opening the same row twice with only one hit shows the rejected page is not requested
		// again.
		for(int i = 0; i < 2; i++) {
			Dialog d = info(h, a, 1);
			assertEquals("Radio|null|Live|null|null|null|", fields(d));
			ok(h, d);
		}
		assertEquals(1, hits);
	}

	@Test
	public void aFilesTagsShowAndSurviveRotation() throws Exception {
		AppHost h = new AppHost();
		ActivityController<Audio158906> c = launch(h, PAGE);
		String u = c.get().playlist.getItem(2).getUri();
		// The tags are registered against the row's exact URI, which is the key the retriever
		// shadow looks them up by.
		ShadowMediaMetadataRetriever.addMetadata(u, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
		ShadowMediaMetadataRetriever.addMetadata(u, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(u, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(u, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog d = info(h, c.get(), 2);
		// The title stays the playlist's "Gone" although a title tag is set, and the empty
		// description is hidden.
		assertEquals("Gone|null|null|Band|Record|1999|", fields(d));
		c.recreate();
		h.pump(0);
		Dialog e = ShadowDialog.getLatestDialog();
		// A different instance with the same text shows the dialog was rebuilt after recreation.
		assertNotSame(d, e);
		assertTrue(e.isShowing() && c.get().showingTrackInfo);
		assertEquals(fields(d), fields(e));
		ok(h, e);
		context(c.get(), 0, 6);
		// Recreating while row 0's progress dialog is still up checks that the pending lookup
		// still ends in the info dialog.
		c.recreate();
		h.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Low tone|null|A sine tone at 330 Hz|null|null|null|", fields(ShadowDialog.getLatestDialog()));
	}
}
