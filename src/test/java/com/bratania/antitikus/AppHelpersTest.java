/*
 * Robolectric tests of two startup helpers: the offline dialog that leads to wireless settings,
 * and the store link that picks a scheme by what can handle it. AppHost launches the activity and
 * pumps its looper. started reads the next activity intent the shadow application recorded. reset
 * clears ActivityHelper's static state around each test, so the show-once rule does not leak from
 * one test into the next.
 */
package com.bratania.antitikus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Network-settings dialog and store link (Market112400 through MarketLauncher). */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The package-specific tail shared by the market and web store URLs.
	 */
	static final String ID = "details?id=com.bratania.antitikus";

	@Before
	@After
	public void reset() {
		ActivityHelper.resetState();
	}

	private void offline() {
		// A null active network is what the app reads as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private String started() {
		Intent i = shadowOf(app).getNextStartedActivity();
		// Action and data are joined by a space, with "null" for absent data; the result is null
		// when nothing was started.
		return i == null ? null : i.getAction() + " " + i.getDataString();
	}

	private String market() {
		new Market112400().runIntent(app);
		return started();
	}

	@Test
	public void withoutNetworkTheDialogShowsAndItsButtonOpensNetworkSettings() throws Exception {
		offline();
		AppHost host = new AppHost();
		host.launch();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.network_unavailable), shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains pending work before the started activity is read.
		host.pump(0);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS + " null", started());
	}

	@Test
	public void networkDialogShowsOnlyWhenOfflineAndOnceUntilReset() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		// Online, no dialog shows.
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		offline();
		host.launch();
		host.launch();
		// Two offline launches show only one dialog in total.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		ActivityHelper.resetState();
		host.launch();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void storeLinkOpensGooglePlayWhereAStoreAppTakesIt() {
		ComponentName store = new ComponentName("store", "store.Main");
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addDataScheme("market");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, f);
		assertEquals(Intent.ACTION_VIEW + " market://" + ID, market());
	}

	@Test
	public void withoutAStoreAppTheLinkOpensTheWebStoreElseToasts() {
		assertEquals(Intent.ACTION_VIEW + " http://play.google.com/store/apps/" + ID, market());
		// From here an unresolvable start throws instead of being recorded, so the helper must
		// fall back to the toast.
		shadowOf(app).checkActivities(true);
		assertNull(market());
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeLinkOnAmazonDevicesOpensTheAmazonStore() {
		// The manufacturer alone switches the link to the amzn scheme, with the package as p.
		ShadowBuild.setManufacturer("Amazon");
		assertEquals(Intent.ACTION_VIEW + " amzn://apps/android?p=com.bratania.antitikus", market());
	}
}
