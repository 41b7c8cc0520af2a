/*
 * Builds the no-network alert for an activity. Its positive button opens the system wireless
 * settings through a small listener that holds the activity. The cancel button has no listener and
 * only closes the dialog.
 */
package com.bratania.antitikus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Builds the dialog shown when the network is missing; its button opens the system's network
 * settings.
 */
public class DialogFactory {

	public static AlertDialog createNetworkSettingsDialog(Activity activity) {
		return (new AlertDialog.Builder(activity)).
				setTitle(R.string.network_dialog_title).
				setMessage(R.string.network_unavailable).
				setPositiveButton(R.string.network_settings, new SettingsListener(activity)).
				setNegativeButton(android.R.string.cancel, null).
				create();
	}

	/**
	 * A static nested class, so it keeps no hidden reference to an outer instance and holds only
	 * the activity it was given.
	 */
	private static class SettingsListener implements DialogInterface.OnClickListener {
		private final Activity activity;

		SettingsListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		}
	}
}
