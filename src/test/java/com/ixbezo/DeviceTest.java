/*
 * Robolectric tests of the device features that pages reach through the activities' JavaScript
 * handlers. They cover native and WebView dialogs, the location handed to the radar page, and the
 * compass sensor listener that follows both the page and the activity lifecycle.
 */
package com.ixbezo;

import static com.ixbezo.ScreensTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	/**
	 * Clicks the given button of the newest dialog, then runs the main looper so the click's
	 * handlers finish before the caller asserts.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void dialogsShowAndAnswerThePage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.jsHandler.nativeAlert("Wrong password");
		assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		WebChromeClient chrome = web(activity).getWebChromeClient();
		final List<Boolean> answers = new ArrayList<>();
		JsResult.ResultReceiver page = result -> answers.add(result.getResult());
		// True tells the WebView that the app shows its own dialog for the confirm.
		assertTrue(chrome.onJsConfirm(activity.wv, "", "Sure?", new JsResult(page)));
		answer(DialogInterface.BUTTON_POSITIVE);
		JsResult cancelled = new JsResult(page);
		chrome.onJsConfirm(activity.wv, "", "Sure?", cancelled);
		// Cancelling adds nothing to answers, so the two trues asserted below come from this
		// confirm's OK and the alert's OK.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(cancelled).wasCancelled());
		chrome.onJsAlert(activity.wv, "", "Saved", new JsResult(page));
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(true, true), answers);

		final List<Boolean> allowed = new ArrayList<>();
		// The prompt is answered at once, without a dialog, with allow set to true.
		chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> allowed.add(allow));
		assertEquals(List.of(true), allowed);
	}

	private static Location location(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Grants both location permissions, turns each provider on or off and gives each a different
	 * last fix. It then asks the home page's handler for a location and returns the last URL the
	 * WebView loaded.
	 */
	private static String radar(boolean gps, boolean network) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		// The GPS fix (1.5, 2.5) and the network fix (3.5, 4.5) differ, so the loaded URL shows
		// which provider was chosen.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 1.5, 2.5));
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
				location(LocationManager.NETWORK_PROVIDER, 3.5, 4.5));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.jsHandler.getLocation("{\"range\":5}");
		return web(home).getLastLoadedUrl();
	}

	@Test
	public void radarGetsTheGpsLocationFirst() {
		// The longitude comes first: 2.5 then 1.5, followed by the options passed through
		// unchanged.
		assertEquals("javascript:window.showRadar(2.5, 1.5, {\"range\":5});", radar(true, true));
	}

	@Test
	public void radarFallsBackToTheNetworkThenToNothing() {
		assertEquals("javascript:window.showRadar(4.5, 3.5, {\"range\":5});", radar(false, true));
		// With both providers off no script is run, so the last URL is still the home page loaded
		// at start.
		assertEquals(BaseActivity.htmlFile("home"), radar(false, false));
	}

	@Test
	public void compassFollowsThePageAndTheActivity() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		// Without a magnetic sensor in the shadow manager there would be nothing for the listener
		// to register on.
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowSensors.addSensor(magnetic);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();

		((HomeActivity.JSHandler) home.jsHandler).compassEnable();
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {20, 0, -40}).build());
		// The heading reaches the page as a rotate call.
		assertEquals("javascript:rotate(270.0)", web(home).getLastLoadedUrl());

		// Pausing and stopping unregisters the listener; restarting and resuming registers exactly
		// one again.
		controller.pause().stop();
		assertTrue(shadowSensors.getListeners().isEmpty());
		controller.restart().resume();
		assertEquals(1, shadowSensors.getListeners().size());

		// Leaving for the matches page turns the compass off, and a later resume keeps it off.
		home.jsHandler.callIntent("matches");
		assertTrue(shadowSensors.getListeners().isEmpty());
		controller.pause().stop().restart().resume();
		assertTrue(shadowSensors.getListeners().isEmpty());
	}
}
