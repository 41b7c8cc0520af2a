/*
 * Launches the activity with no saved playlist, prints the title, each list row, the track title
 * and which transport buttons show, then asserts that three rows came up with "Low tone" first and
 * that the playlist was written out.
 */
package com.bratania.antitikus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Open the player, and the README's start command: launches Audio158906 as the launcher would and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExampleTest {

	@Test
	public void firstStartListsTheTracksFromTheArraysAndSavesThem() throws Exception {
		AppHost host = new AppHost();
		Audio158906 a = host.launch().get();
		ListView list = a.getListView();

		System.out.println("Title: " + a.getSupportActionBar().getTitle());
		for(int i = 0; i < list.getAdapter().getCount(); i++) {
			AudioItem item = (AudioItem) list.getAdapter().getItem(i);
			System.out.println("Row " + i + ": " + item.getTitle() + " - " + item.getDescription());
		}
		System.out.println("Track title: " + ((TextView) a.findViewById(R.id.track_title)).getText());
		// getResourceEntryName turns each id back into its resource name, so the printed lines
		// read prev, play, pause and next.
		for(int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.next}) {
			System.out.println(a.getResources().getResourceEntryName(id) + " button "
					+ (a.findViewById(id).getVisibility() == View.VISIBLE ? "shows" : "hidden"));
		}

		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Low tone", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
		// Both the SAVED status and the file on disk are checked, so a status set without writing
		// the file still fails.
		assertEquals(PlaylistManagerStatus.SAVED, Audio158906_PlaylistManager.getStatus(a));
		assertTrue(new File(a.getFilesDir(), "Audio158906_playlist.json").exists());
		assertEquals("Antitikus", a.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}
}
