/*
 * Tests the playlist manager's jobs and the action bar menus through the activity. write stores a
 * saved playlist file and backdates its modified time by age. json builds n items on one asset
 * titled by prefix and index. start launches through AppHost, and settle waits until the manager
 * stops and then pumps 100 ms more. item walks the view tree to the ActionMenuView so tests can
 * read the refresh item's action view and the checked submenu items.
 */
package com.bratania.antitikus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Shuffle/repeat indicators and the submenus' checks, Refresh, saved playlist, Go to current track, rotation. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
	static File file() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio158906_playlist.json");
	}

	static void write(String content, long age) throws Exception {
		Files.write(file().toPath(), content.getBytes());
		// An age of 0 keeps the file fresh; PlaylistRulesTest passes two days to make it stale.
		file().setLastModified(System.currentTimeMillis() - age);
	}

	static String saved() throws Exception {
		return new String(Files.readAllBytes(file().toPath()));
	}

	static String json(String prefix, int n) throws Exception {
		JSONArray items = new JSONArray();
		// Every item uses the same asset, so only the titles tell saved rows apart from rebuilt
		// ones.
		for(int i = 0; i < n; i++) items.put(new JSONObject().put("uri", "low_tone.ogg").put("title", prefix + i));
		return new JSONObject().put("path", "Audio158906/playlist_629141_417767_158906")
				.put("activityClassName", Audio158906.class.getName()).put("items", items).toString();
	}

	static String title(Audio158906 a, int row) {
		return ((AudioItem) a.getListView().getAdapter().getItem(row)).getTitle();
	}

	static void settle(AppHost h) throws Exception {
		h.pumpUntil(() -> !Audio158906_PlaylistManager.isRunning(h.app));
		// The extra 100 ms lets main looper work and starts posted after the manager stops finish
		// as well.
		h.pump(100);
	}

	static ActivityController<Audio158906> start(AppHost h) throws Exception {
		ActivityController<Audio158906> c = h.launch();
		settle(h);
		return c;
	}

	static void menu(Audio158906 a, int id) {
		shadowOf(a).clickMenuItem(id);
	}

	/** An item of the action bar's menu. */
	static MenuItem item(View v, int id) {
		if(v instanceof ActionMenuView) return ((ActionMenuView) v).getMenu().findItem(id);
		// Depth-first; a view that is not a ViewGroup adds nothing, and the first match found is
		// returned.
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			MenuItem m = item(((ViewGroup) v).getChildAt(i), id);
			if(m != null) return m;
		}
		return null;
	}

	static MenuItem refresh(Audio158906 a) {
		return item(a.getWindow().getDecorView(), R.id.refresh);
	}

	@Test
	public void refreshShowsSpinnerRebuildsAndSaves() throws Exception {
		write(json("Saved ", 3), 0);
		AppHost h = new AppHost();
		Audio158906 a = start(h).get();
		assertEquals("Saved 0", title(a, 0));
		menu(a, R.id.refresh);
		// One idle shows the spinner before the job ends; after settle the action view is gone and
		// the list is rebuilt from resources and saved.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refresh(a).getActionView().isShown());
		settle(h);
		assertNull(refresh(a).getActionView());
		assertEquals("Low tone", title(a, 0));
		assertTrue(saved().contains("Low tone"));
	}

	@Test
	public void youngSavedPlaylistIsLoaded() throws Exception {
		write(json("Saved ", 2), 0);
		Audio158906 a = start(new AppHost()).get();
		assertEquals(2, a.getListView().getCount());
		assertEquals("Saved 1", title(a, 1));
	}

	@Test
	public void goToCurrentTrackSelectsPlayingRowElseToasts() throws Exception {
		AppHost h = new AppHost();
		Audio158906 a = start(h).get();
		ListView l = a.getListView();
		menu(a, R.id.goto_current_track);
		// With nothing playing the item only toasts; after row 2 plays and the selection moves to
		// 0, it must select row 2 again without a toast.
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		shadowOf(l).performItemClick(2);
		h.pumpUntil(() -> a.audioService.isPlaying());
		l.setSelection(0);
		menu(a, R.id.goto_current_track);
		h.pump(0);
		assertEquals(2, l.getSelectedItemPosition());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsStatusTextAndListPosition() throws Exception {
		// 40 rows, so position 30 can be the first visible row.
		write(json("T", 40), 0);
		AppHost h = new AppHost();
		ActivityController<Audio158906> c = start(h);
		ListView l = c.get().getListView();
		shadowOf(l).performItemClick(1);
		h.pumpUntil(() -> c.get().audioService.isPlaying());
		l.setSelection(30);
		h.pump(0);
		String status = text(c.get(), R.id.track_title);
		// recreate destroys and recreates the activity on the same host; the status text and the
		// first visible position must survive.
		c.recreate();
		settle(h);
		assertEquals(status, text(c.get(), R.id.track_title));
		assertEquals(30, c.get().getListView().getFirstVisiblePosition());
	}

	static String text(Audio158906 a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void icon(Audio158906 a, int view, int drawable) {
		// Drawables loaded from one resource share a ConstantState, so assertSame checks which
		// image the indicator shows.
		assertSame(a.getDrawable(drawable).getConstantState(), ((ImageView) a.findViewById(view)).getDrawable().getConstantState());
	}

	@Test
	public void shuffleAndRepeatIndicatorsToastAndAreRemembered() throws Exception {
		AppHost h = new AppHost();
		ActivityController<Audio158906> c = start(h);
		Audio158906 a = c.get();
		// Each row holds the view or menu id to act on, the indicator view, its expected drawable,
		// the expected toast (0 means act through the menu and expect no toast) and the menu item
		// that must be checked. Two clicks on the repeat box go to repeat-one and then repeat-all,
		// and the menu sets repeat-one again.
		int[][] steps = {
				{R.id.indicator_shuffle_box, R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on, R.string.audio_shuffle_is_on, R.id.shuffle_mode_on},
				{R.id.indicator_repeat_box, R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one, R.string.repeating_current_song, R.id.repeat_mode_single},
				{R.id.indicator_repeat_box, R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all, R.string.repeating_all_songs, R.id.repeat_mode_all},
				{R.id.repeat_mode_single, R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one, 0, R.id.repeat_mode_single}};
		for(int[] s : steps) {
			ShadowToast.reset();
			if(s[3] == 0) menu(a, s[0]); else a.findViewById(s[0]).performClick();
			h.pump(0);
			assertEquals(s[3] == 0 ? null : a.getString(s[3]), ShadowToast.getTextOfLatestToast());
			icon(a, s[1], s[2]);
			assertTrue(item(a.getWindow().getDecorView(), s[4]).isChecked());
		}
		// Full teardown, then a launch on the same host must restore shuffle on and repeat-one.
		c.pause().stop().destroy();
		a = start(h).get();
		icon(a, R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
		icon(a, R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one);
	}
}
