/*
 * Tests playback through the activity's views and the shared AudioService instance. start launches
 * the activity through AppHost and looks up the service and the seek bar. run advances the main
 * looper's clock, so AppHost's two-second tracks end in simulated time, then delivers queued
 * starts. check compares the service state and title and which of the play and pause buttons is
 * shown. The tests expect rows 0 to 2 of the default playlist to be Low, Middle and High tone.
 */
package com.bratania.antitikus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileWriter;
import java.time.Duration;

/** Play, pause, previous/next and seek (the time's hour rule), and shuffle/repeat in AudioService (repeat at a track's end, shuffle order), and a source that fails. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	AppHost host = new AppHost();
	Audio158906 a;
	AudioService s;
	SeekBar bar;

	void start() throws Exception {
		a = host.launch().get();
		s = host.service(AudioService.class);
		bar = (SeekBar) a.findViewById(R.id.seekbar);
	}

	void run(long ms) {
		// idleFor moves the paused looper clock and runs everything posted within that span, such
		// as track completion and UI updates; pump(0) then delivers the starts the UI sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.pump(0);
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	boolean shows(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		a.findViewById(id).performClick();
		run(0);
	}

	void tap(int row) {
		shadowOf(a.getListView()).performItemClick(row);
		run(0);
	}

	/** The service's state and item, and the play/pause button that state shows. */
	void check(AudioState state, String title) {
		assertEquals(state, s.getState());
		assertEquals(title, s.getCurrentItem().getTitle());
		// Exactly one of the two buttons is visible: pause while playing, play otherwise.
		assertEquals(state == AudioState.Playing, shows(R.id.pause));
		assertEquals(state != AudioState.Playing, shows(R.id.play));
	}

	static String item(String uri, String title, String type) {
		return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"type\":\"" + type + "\"}";
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		start();
		tap(1);
		check(AudioState.Playing, "Middle tone");
		assertEquals("Middle tone", text(R.id.track_title));
		// A 2000 ms track shows as "0:02", and the bar's max is the duration in milliseconds.
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(2000, bar.getMax());
		run(1000);
		// The 100 ms tolerance allows for the UI update interval.
		assertEquals(1000, bar.getProgress(), 100);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void aTrackOfAnHourShowsHours() throws Exception {
		// 3725000 ms is 1 h 2 min 5 s, so the total shows as "1:02:05"; a two-second track shows
		// no hour field.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
		start();
		tap(0);
		assertEquals("1:02:05", text(R.id.time_total));
	}

	@Test
	public void pauseBlinksPlayResumesStopResets() throws Exception {
		start();
		tap(0);
		run(700);
		click(R.id.pause);
		check(AudioState.Paused, "Low tone");
		// While paused, the current time is hidden after 500 ms and shown again 500 ms later.
		run(500);
		assertFalse(shows(R.id.time_current));
		run(500);
		assertTrue(shows(R.id.time_current));
		run(500);
		click(R.id.play);
		check(AudioState.Playing, "Low tone");
		assertTrue(shows(R.id.time_current));
		// Over 1500 ms of pause the position stays near the 700 ms reached before pausing.
		assertEquals(700, s.getPosition(), 100);
		run(1000);
		assertTrue(bar.getProgress() > 0);
		assertTrue(shadowOf(a).clickMenuItem(R.id.stop));
		run(0);
		check(AudioState.Stopped, "Low tone");
		assertEquals(0, bar.getProgress());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void nextAndPreviousGoThroughTheServiceElseMoveTheSelection() throws Exception {
		start();
		tap(0);
		click(R.id.next);
		check(AudioState.Playing, "Middle tone");
		assertEquals("Middle tone", text(R.id.track_title));
		click(R.id.prev);
		check(AudioState.Playing, "Low tone");
		// The service turns to another app's playlist: the buttons only move our selection.
		s.setPlaylist(new Playlist("other", "x", null));
		click(R.id.next);
		assertEquals(1, a.playlist.getCurrentIndex());
		assertEquals("Low tone", s.getCurrentItem().getTitle());
		assertEquals(Typeface.BOLD, ((TextView) a.getListView().getChildAt(1).findViewById(R.id.item_title)).getTypeface().getStyle());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		start();
		tap(0);
		long t = SystemClock.uptimeMillis();
		for(int act : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// The touch goes down at x 10 and moves and lifts at three quarters of the width: 3/4
			// of 2000 is about 1500 ms, hence over 1000 and "0:01".
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, act, act == 0 ? 10 : bar.getWidth() * 3 / 4f, 5, 0));
		}
		run(0);
		assertTrue(s.getPosition() > 1000);
		assertEquals(bar.getProgress(), s.getPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void atATracksEndTheServiceStopsRepeatsOrWraps() throws Exception {
		start();
		tap(2);
		// Row 2 is the last row: without repeat the service stops at its end and the bar goes back
		// to 0.
		run(2000);
		check(AudioState.Stopped, "High tone");
		assertEquals(0, bar.getProgress());
		// The first click on the repeat box sets repeat-one, so the Middle tone restarts at 0; the
		// second click sets repeat-all, so the last track wraps to index 0.
		click(R.id.indicator_repeat_box);
		tap(1);
		run(2000);
		check(AudioState.Playing, "Middle tone");
		assertEquals(0, s.getPosition(), 100);
		click(R.id.indicator_repeat_box);
		tap(2);
		run(2000);
		check(AudioState.Playing, "Low tone");
		assertEquals(0, a.playlist.getCurrentIndex());
	}

	/** A saved shuffled playlist (order 2, 0, 1) of an asset, a remote file and a missing asset. */
	@Test
	public void theServiceWalksTheShuffleOrderAndAMissingAssetEndsInError() throws Exception {
		// Items are Remote, Gone and High at indices 0 to 1 to 2, with the order [2,0,1]: High
		// plays first, then Remote, then Gone, which fails and leaves the service Stopped with an
		// error title.
		try(FileWriter w = new FileWriter(host.app.getFileStreamPath("Audio158906_playlist.json"))) {
			w.write("{\"path\":\"Audio158906/playlist_629141_417767_158906\",\"activityClassName\":\""
					+ Audio158906.class.getName() + "\",\"playlistMode\":\"SHUFFLE\",\"shuffleOrder\":[2,0,1],\"items\":["
					+ item("http://127.0.0.1/low.mp3", "Remote", "REMOTE_FILE") + "," + item("gone.ogg", "Gone", "ASSET")
					+ "," + item("high_tone.ogg", "High", "ASSET") + "]}");
		}
		// The preference under this name and key is set to SHUFFLE as well as the file's
		// playlistMode.
		host.app.getSharedPreferences("com.bratania.antitikus.AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		start();
		tap(2);
		check(AudioState.Playing, "High");
		run(2000);
		check(AudioState.Playing, "Remote");
		run(2000);
		check(AudioState.Stopped, "Gone");
		assertTrue(text(R.id.track_title).startsWith("Unable to play Gone"));
		tap(2);
		check(AudioState.Playing, "High");
	}
}
