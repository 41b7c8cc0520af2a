/*
 * Tests AudioCacheService through intents and broadcasts against a local HTTP server. start clears
 * the recorded broadcasts and sends an action intent to the service. await pumps the host until a
 * broadcast with the wanted action carries an extra containing the given text. The server answers
 * with a fixed 4096-byte body, an HTML type for paths ending in .html, and for paths starting with
 * /slow a long chunked stream that is slow enough to cancel. cs is the instance the host also
 * binds to the activity, so tests can set its items directly.
 */
package com.bratania.antitikus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Adapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Download to cache (its context menu, error, cancel, delete) and the cache file. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Actions are built as P + "AudioCache.action." + act, broadcasts as P +
	 * "AudioCache.broadcast." + act, and extras as X + key.
	 */
	static final String P = "com.bratania.antitikus.", X = P + "extra.";
	/**
	 * Filled in serve with (byte) i, so values cycle through 0..127 then -128..-1; a truncated or
	 * shifted copy fails assertArrayEquals.
	 */
	static final byte[] DATA = new byte[4096];
	final AppHost host = new AppHost();
	final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Field initialisers run in order, so host already exists here and this returns the instance
	 * its constructor created.
	 */
	final AudioCacheService cs = host.service(AudioCacheService.class);
	HttpServer srv;
	String base;

	@Before
	public void serve() throws Exception {
		for(int i = 0; i < DATA.length; i++) {
			DATA[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.setExecutor(pool);
		srv.createContext("/", x -> {
			String p = x.getRequestURI().getPath();
			boolean slow = p.startsWith("/slow");
			x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
			// A length of 0 makes HttpServer send a chunked body, so the slow response has no
			// known length.
			x.sendResponseHeaders(200, slow ? 0 : DATA.length);
			try(OutputStream o = x.getResponseBody()) {
				// The slow body is 400 writes of 4096 bytes (1,638,400 bytes) 25 ms apart, about
				// ten seconds in all.
				for(int i = 0; i < (slow ? 400 : 1); i++) {
					o.write(DATA);
					o.flush();
					Thread.sleep(slow ? 25 : 0);
				}
			}
			catch(Exception e) {
				// the client went away
			}
		});
		srv.start();
		base = "http://127.0.0.1:" + srv.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		srv.stop(0);
		pool.shutdownNow();
	}

	Intent sent(String act, String key, String val) {
		// Iterates a copy, because broadcasts may be recorded while the loop runs; the first match
		// in order wins, and contains lets a key such as "text/html" match inside a longer
		// message.
		for(Intent i : shadowOf(host.app).getBroadcastIntents().toArray(new Intent[0])) {
			String v = i.getStringExtra(X + key);
			if(i.getAction().equals(P + "AudioCache.broadcast." + act) && v != null && v.contains(val)) {
				return i;
			}
		}
		return null;
	}

	Intent await(String act, String key, String val) throws Exception {
		host.pumpUntil(() -> sent(act, key, val) != null);
		return sent(act, key, val);
	}

	void start(String act, String key, String val) {
		// Clearing first means await sees only the broadcasts caused by this start.
		shadowOf(host.app).clearBroadcastIntents();
		host.app.startService(new Intent(P + "AudioCache.action." + act, null, host.app, AudioCacheService.class).putExtra(X + key, val));
	}

	/** Long-presses the row and lists the groups of the context menu that the screen builds. */
	static String offers(Audio158906 a, int row) {
		assertTrue(a.getListView().getChildAt(row).performLongClick());
		// The context menu shows as an AlertDialog whose adapter holds MenuItems; each group id is
		// followed by a space, e.g. "6 14 ".
		Adapter m = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getAdapter();
		String s = "";
		for(int i = 0; i < m.getCount(); i++) {
			s += ((MenuItem) m.getItem(i)).getGroupId() + " ";
		}
		return s;
	}

	/** Picks the group from the row's context menu, which must offer it. */
	void pick(Audio158906 a, int row, int group) {
		offers(a, row);
		assertTrue(TrackInfoTest.pick(group));
		host.pump(0);
	}

	/**
	 * Marks u as downloaded to "/c/" + u with the given progress; no file is written.
	 */
	void put(String u, int progress) {
		cs.setPath(u, "/c/" + u);
		cs.setProgress(u, progress);
		cs.setCompleted(u, true);
		cs.setStatus(u, CacheStatus.DOWNLOADED);
	}

	/**
	 * Joins path, status, progress and completed, so one assertEquals compares the whole item.
	 */
	String d(String u) {
		CacheItem i = cs.getItem(u);
		return i.path + i.status + i.progress + i.completed;
	}

	@Test
	public void downloadIntentCachesTheFileASecondIsAlreadyInCacheDeleteRemovesIt() throws Exception {
		String u = base + "a.mp3";
		start("DOWNLOAD", "FROM_URI", u);
		await("DOWNLOADING", "FROM_URI", u);
		// TO_PATH from the DOWNLOADED broadcast must lie in the cache directory and hold exactly
		// DATA.
		File f = new File(await("DOWNLOADED", "FROM_URI", u).getStringExtra(X + "TO_PATH"));
		assertEquals(cs.getCachePath(), f.getParent());
		assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
		assertTrue(cs.isCached(u));
		start("DOWNLOAD", "FROM_URI", u);
		assertEquals(f.getPath(), await("ALREADY_IN_CACHE", "FROM_URI", u).getStringExtra(X + "TO_PATH"));
		start("DELETE", "FROM_URI", u);
		await("DELETED", "FROM_URI", u);
		assertFalse(f.exists());
		assertFalse(cs.isCached(u));
	}

	@Test
	public void anHtmlPageEndsInError() throws Exception {
		String u = base + "page.html";
		start("DOWNLOAD", "FROM_URI", u);
		await("ERROR", "FILE", "text/html");
		assertEquals(CacheStatus.ERROR, cs.getStatus(u));
		assertFalse(cs.isCached(u));
		assertFalse(new File(cs.getFilePath(u)).exists());
	}

	@Test
	public void contextMenuDownloadsPlaysPausesStopsCancelsAndDeletes() throws Exception {
		String u = base + "a.mp3", s = base + "slow.mp3";
		// The saved playlist puts the fast file on row 0 and the slow one on row 1.
		Files.write(new File(host.app.getFilesDir(), "Audio158906_playlist.json").toPath(),
				("{\"path\":\"Audio158906/playlist_629141_417767_158906\",\"activityClassName\":\"" + Audio158906.class.getName()
				+ "\",\"items\":[{\"uri\":\"" + u + "\",\"type\":\"REMOTE_FILE\"},{\"uri\":\"" + s + "\",\"type\":\"REMOTE_FILE\"}]}").getBytes());
		Audio158906 a = host.launch().get();
		assertTrue(host.started.stream().anyMatch(i -> (P + "AudioCache.action.START").equals(i.getAction())));
		assertSame(cs, a.audioCacheService);
		// Whole strings pin both which groups are offered and their order; row 0's list changes
		// once it is cached and playing, while row 1's stays the same.
		assertEquals("6 14 15 18 12 11 1 2 3 4 ", offers(a, 0));
		// Picks from the dialog still open after offers; the test then expects the download to
		// finish and the track to play.
		assertTrue(TrackInfoTest.pick(11));
		File f = new File(await("DOWNLOADED", "FROM_URI", u).getStringExtra(X + "TO_PATH"));
		AudioService as = a.audioService;
		host.pumpUntil(() -> as.isPlaying());
		assertEquals(u, as.getCurrentItem().getUri());
		assertEquals("6 14 15 16 17 18 19 1 2 3 4 ", offers(a, 0));
		assertEquals("6 14 15 18 12 11 1 2 3 4 ", offers(a, 1));
		pick(a, 0, 16);
		assertEquals(AudioState.Paused, as.getState());
		pick(a, 0, 17);
		assertEquals(AudioState.Stopped, as.getState());
		// A non-zero progress makes the reset by group 18 visible as 0.
		cs.setProgress(u, 50);
		pick(a, 0, 18);
		assertEquals(0, cs.getItem(u).progress);
		pick(a, 0, 19);
		await("DELETED", "FROM_URI", u);
		assertFalse(f.exists());
		pick(a, 1, 12);
		await("DOWNLOADING", "FROM_URI", s);
		assertEquals("6 14 15 18 13 1 2 3 4 ", offers(a, 1));
		assertTrue(TrackInfoTest.pick(13));
		// After group 13 on the running slow download, the status must reach CANCELLED, no file
		// may remain and no DOWNLOADED may be sent.
		host.pumpUntil(() -> cs.getStatus(s) == CacheStatus.CANCELLED);
		assertFalse(new File(cs.getFilePath(s)).exists());
		assertNull(sent("DOWNLOADED", "FROM_URI", s));
		// Waits for the manager so the test does not end with a job running.
		host.pumpUntil(() -> !Audio158906_PlaylistManager.isRunning(a));
	}

	@Test
	public void requestLoadSavesTheLoadedFileFirstAndAMissingFileErrs() throws Exception {
		// b.dat is saved holding only u2, and a.dat holding u1 and u2. Loading a.dat must undo the
		// progress of 99. requestLoad of b.dat must first save the loaded a.dat (with progress
		// 20), then load b.dat, which lacks u1. Loading a.dat again brings back 20, which proves
		// the save. A missing file sends ERROR and leaves loadedFile unchanged.
		put("u2", 1);
		start("SAVE_CACHE", "FILENAME", "b.dat");
		await("SAVED", "FILENAME", "b.dat");
		put("u1", 10);
		String saved = d("u1");
		start("SAVE_CACHE", "FILENAME", "a.dat");
		await("SAVED", "FILENAME", "a.dat");
		cs.setProgress("u1", 99);
		start("LOAD_CACHE", "FILENAME", "a.dat");
		await("LOADED", "FILENAME", "a.dat");
		assertEquals(saved, d("u1"));
		cs.setProgress("u1", 20);
		shadowOf(host.app).clearBroadcastIntents();
		cs.requestLoad("b.dat");
		await("LOADED", "FILENAME", "b.dat");
		assertTrue(sent("SAVED", "FILENAME", "a.dat") != null);
		assertFalse(cs.contains("u1"));
		assertTrue(cs.contains("u2"));
		cs.requestLoad("a.dat");
		host.pumpUntil(() -> cs.getItem("u1").progress == 20);
		start("LOAD_CACHE", "FILENAME", "none.dat");
		await("ERROR", "FILE", "");
		assertEquals("a.dat", cs.loadedFile);
	}
}
