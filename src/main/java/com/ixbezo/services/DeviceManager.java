/*
 * Checks for Google Play services and registers the device with Google Cloud Messaging once. The
 * id is stored in the "ixbezo.com" preferences and then posted to the server through WebService.
 * Callers check checkPlayServices before initializeGCM. The stored id is what keeps later calls
 * from registering again.
 */
package com.ixbezo.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages and hands its registration id to the server.
 */
public class DeviceManager {

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private final Activity activity;

	private DeviceManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Each call builds a new manager around the given activity; nothing is cached.
	 */
	public static DeviceManager getInstance(Activity activity) {
		return new DeviceManager(activity);
	}

	/** True when Google Play services is available; else shows its error dialog where the user can mend it. */
	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	/** Registers in the background unless a registration id is stored already. */
	public void initializeGCM() {
		final SharedPreferences pref = activity.getSharedPreferences("ixbezo.com", Context.MODE_PRIVATE);
		// The empty default means an absent id fails this test, so only a first run, or one after
		// a failed registration, goes on.
		if (pref.getString("registrationId", "").length() > 0) {
			return;
		}
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String registrationId = gcm.register(SENDER_ID);
					pref.edit().putString("registrationId", registrationId).commit();
					// sendRegistrationId posts on its caller's thread, which here is the
					// AsyncTask's worker, so the network call stays off the main thread.
					WebService.getInstance().sendRegistrationId(registrationId);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
}
