/*
 * Tests Playlist moves directly, and tests how the manager handles saved files and a failed
 * expansion, reusing the PlaylistJobsTest helpers. playlist builds the three tracks from the app's
 * resource arrays. moved checks what a move returned and the index it left.
 */
package com.bratania.antitikus;

import static com.bratania.antitikus.AdvanceReason.MANUAL;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under repeat, refresh and the saved playlist: Playlist moves no other test reaches, stale or broken saved file, ERROR_EXPANDING. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	static Playlist playlist() {
		Playlist p = new Playlist("p", "c", null);
		p.addItems(RuntimeEnvironment.getApplication().getResources(), R.array.Audio158906_track_files,
				R.array.Audio158906_track_titles, R.array.Audio158906_track_descriptions, R.array.Audio158906_track_types);
		return p;
	}

	static void moved(boolean expected, boolean moved, int index, Playlist p) {
		assertEquals(expected, moved);
		assertEquals(index, p.getCurrentIndex());
	}

	@Test
	public void previousWrapsOnlyWhenRepeatingAllAndAManualNextDoesNotRepeatOne() {
		Playlist p = playlist();
		// The first previous is expected to report a move and land on 0, and a second one to stay
		// there; repeat-all wraps it to the last index, 2.
		moved(true, p.moveToPrevious(), 0, p);
		moved(false, p.moveToPrevious(), 0, p);
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		moved(true, p.moveToPrevious(), 2, p);
		p.setRepeatMode(RepeatMode.ONE_TRACK);
		// Under repeat-one a MANUAL next from the last track reports no move and stays on 2.
		moved(false, p.moveToNext(MANUAL), 2, p);
	}

	static void rebuilt(String content, long age) throws Exception {
		PlaylistJobsTest.write(content, age);
		Audio158906 a = PlaylistJobsTest.start(new AppHost()).get();
		// A rebuilt list starts with the resources' "Low tone", and that list must be written back
		// to the file.
		assertEquals("Low tone", PlaylistJobsTest.title(a, 0));
		assertTrue(PlaylistJobsTest.saved().contains("Low tone"));
	}

	@Test
	public void staleSavedPlaylistIsRebuilt() throws Exception {
		// 2 × 86400000 ms backdates the file by two days.
		rebuilt(PlaylistJobsTest.json("Saved ", 3), 2 * 86400000L);
	}

	@Test
	public void brokenSavedPlaylistIsRebuilt() throws Exception {
		// Truncated JSON that cannot parse.
		rebuilt("{\"items\":", 0);
	}

	@Test
	public void failedExpansionHidesSpinner() throws Exception {
		AppHost h = new AppHost();
		Audio158906 a = PlaylistJobsTest.start(h).get();
		PlaylistJobsTest.menu(a, R.id.refresh);
		// Clearing the manager's playlist right after asking for a refresh, before the looper
		// runs, must end in ERROR_EXPANDING with the spinner hidden and the three old rows kept.
		Audio158906_PlaylistManager.setPlaylist(null);
		PlaylistJobsTest.settle(h);
		assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Audio158906_PlaylistManager.getStatus(a));
		assertNull(PlaylistJobsTest.refresh(a).getActionView());
		assertEquals(3, a.getListView().getCount());
	}
}
