/*
 * Tests setting a track as ringtone, notification or alarm sound and sharing it, driving row menus
 * through the TrackInfoTest helpers with a row and a group number. start mounts external storage
 * and launches the activity through TrackInfoTest.launch, and stop closes that helper's server
 * after each test. sent counts the recorded broadcasts with an action, and SetRingtoneService
 * answers with broadcasts named SET plus a suffix. refused checks the latest toast and that no
 * service start is queued.
 */
package com.bratania.antitikus;

import static com.bratania.antitikus.TrackInfoTest.context;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** Set as ringtone, notification or alarm sound (SetRingtoneService, the checks) and share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
	static final String SET = "com.bratania.antitikus.SetRingtoneService.";
	final AppHost h = new AppHost();
	Audio158906 a;

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a = TrackInfoTest.launch(h, null).get();
		h.pump(0);
	}

	@After
	public void stop() {
		TrackInfoTest.server.stop(0);
	}

	long sent(String action) {
		return shadowOf(h.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}

	static String text(Intent i) {
		return i.getAction() + " " + i.getType() + " " + i.getStringExtra(Intent.EXTRA_TEXT);
	}

	void refused(String toast) {
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(h.app).getNextStartedService());
	}

	@Test
	public void setsTheTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
		String[] dirs = {"Ringtones", "is_ringtone", "Notifications", "is_notification", "Alarms", "is_alarm"};
		byte[] sound = a.getAssets().open(a.playlist.getFolder() + "/low_tone.ogg").readAllBytes();
		for(int g = 1; g <= 3; g++) {
			// Broadcasts are never cleared here, so after the g-th set the RINGTONE_SET count is
			// g.
			long n = g;
			context(a, 0, g);
			h.pumpUntil(() -> sent(SET + "RINGTONE_SET") == n);
			// Groups 1 and 2 match RingtoneManager's TYPE_RINGTONE and TYPE_NOTIFICATION values;
			// group 3 is mapped to TYPE_ALARM.
			Uri u = RingtoneManager.getActualDefaultRingtoneUri(a, g == 3 ? RingtoneManager.TYPE_ALARM : g);
			// dirs holds a pair per group: the relative path at 2g-2 and its flag column at 2g-1,
			// e.g. g = 2 expects "Notifications 1".
			Cursor c = a.getContentResolver().query(u, new String[] {"relative_path", dirs[g * 2 - 1]}, null, null, null);
			assertTrue(c.moveToFirst());
			assertEquals(dirs[g * 2 - 2] + " 1", c.getString(0) + " " + c.getInt(1));
			// The stored sound must equal the asset's bytes.
			assertArrayEquals(sound, a.getContentResolver().openInputStream(u).readAllBytes());
		}
	}

	@Test
	public void aSoundThatCannotBeFetchedAnswersError() throws Exception {
		// Row 2 cannot be fetched: the service must answer ERROR, leave no default notification
		// sound and insert nothing into MediaStore.
		context(a, 2, 2);
		h.pumpUntil(() -> sent(SET + "ERROR") == 1);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(0, a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void theChecksToastAndStartNothing() throws Exception {
		context(a, 1, 2);
		refused("A live stream cannot be set as notification sound");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the alarm request is refused before any service starts.
		context(a, 0, 3);
		refused("No external storage to set the alarm sound");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.getListView().getChildAt(0).performLongClick();
		// The phone type changes after the menu is built, so group 1 is still offered and then
		// refused; the next menu no longer offers it, while group 2 still starts
		// SetRingtoneService.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertTrue(TrackInfoTest.pick(1));
		refused("This device has no phone for a ringtone");
		a.getListView().getChildAt(0).performLongClick();
		assertFalse(TrackInfoTest.pick(1));
		assertTrue(TrackInfoTest.pick(2));
		assertEquals(SetRingtoneService.class.getName(), shadowOf(h.app).getNextStartedService().getComponent().getClassName());
	}

	/** The text of the action bar share provider's intent. */
	String provided() throws Exception {
		h.pump(0);
		// Reads the share intent from the ActionBarSherlock chooser model for share_history.xml by
		// reflection, with access forced on get and getIntent.
		Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Object model = get.invoke(null, a, "share_history.xml");
		Method intent = model.getClass().getMethod("getIntent");
		intent.setAccessible(true);
		return text((Intent) intent.invoke(model));
	}

	@Test
	public void shareSendsListeningToThePlayingOrChosenItem() throws Exception {
		// With nothing played yet the text names the app; a radio row is shared as "Radio" plus
		// its URI.
		assertEquals("android.intent.action.SEND text/plain Listening to Antitikus", provided());
		shadowOf(a.getListView()).performItemClick(0);
		h.pumpUntil(() -> a.audioService.isPlaying());
		assertEquals("android.intent.action.SEND text/plain Listening to Low tone", provided());
		a.findViewById(R.id.next).performClick();
		h.pumpUntil(() -> a.audioService.isPlaying());
		assertEquals("android.intent.action.SEND text/plain Listening to Radio " + a.playlist.getItem(1).getUri(), provided());
		a.findViewById(R.id.prev).performClick();
		h.pumpUntil(() -> a.audioService.isPlaying());
		// The share menu item starts the send for the current track, while group 4 on row 1 shares
		// that row even though Low tone is playing.
		assertTrue(shadowOf(a).clickMenuItem(R.id.share));
		assertEquals("android.intent.action.SEND text/plain Listening to Low tone", text(shadowOf(h.app).getNextStartedActivity()));
		context(a, 1, 4);
		assertEquals("android.intent.action.SEND text/plain Listening to Radio " + a.playlist.getItem(1).getUri(),
				text(shadowOf(h.app).getNextStartedActivity()));
	}
}
