/*
 * Tests of the jobs that reach the server, run against a StandInServer started fresh for each
 * test. signIn points WebService at it through the ixbezo.server property and copies the sign-in
 * cookie into the WebView's CookieManager, so the app's requests act for user ann. Assertions then
 * read what the server recorded on that user. Work that runs on other threads is waited for with
 * await.
 */
package com.ixbezo;

import static com.ixbezo.ScreensTest.web;
import static com.ixbezo.UserTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.IInAppBillingService;
import com.ixbezo.server.StandInServer;
import com.ixbezo.services.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The jobs that reach the app's server, run against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	private StandInServer server;
	private StandInServer.User user;

	@Before
	public void signIn() throws Exception {
		// The address is built from the port the server reports, so tests don't depend on a fixed
		// port.
		server = new StandInServer(0);
		String address = "http://localhost:" + server.port() + "/";
		System.setProperty("ixbezo.server", address);
		HttpURLConnection login = (HttpURLConnection) new URL(address + "login").openConnection();
		login.setDoOutput(true);
		try (OutputStream out = login.getOutputStream()) {
			// A form post that signs up and signs in, after which the server holds a user under
			// "ann".
			out.write("login=ann&password=secret&signup=1".getBytes("UTF-8"));
		}
		assertEquals(200, login.getResponseCode());
		// The cookie that the pages' sign-in leaves in the WebView.
		CookieManager.getInstance().setCookie(address, login.getHeaderField("Set-Cookie"));
		user = server.users.get("ann");
	}

	@After
	public void stop() {
		server.stop();
		// Clearing the property makes server() fall back to its default for the tests that follow.
		System.clearProperty("ixbezo.server");
	}

	/**
	 * Polls up to 500 times, 20 ms apart, for about ten seconds. Each pass idles the main looper
	 * so callbacks posted from worker threads run. The final assert fails the test if done never
	 * became true.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * A 4 by 4 PNG in a temporary file, enough for a real image upload.
	 */
	private static File image() throws Exception {
		File file = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void pickedPhotoIsUploadedAndThePageCalledBack() throws Exception {
		final File photo = image();
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The page asks for a photo, and the app starts a pick activity for result.
		home.jsHandler.addImage();
		ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

		// The gallery app's provider answers the picked image's file path.
		Uri picked = Uri.parse("content://gallery/images/1");
		shadowOf(home.getContentResolver()).setCursor(picked, new BaseCursor() {
			@Override public int getColumnIndex(String column) { return 0; }
			@Override public boolean moveToFirst() { return true; }
			@Override public String getString(int column) { return photo.getPath(); }
			@Override public void close() { }
		});
		// Hands the pick result back as the gallery would, with the picked uri as data.
		shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The loader is shown before the upload finishes.
		assertEquals("javascript:LOADER.show();", web(home).getLastLoadedUrl());

		// The page is called back only once the upload has finished on another thread.
		await(() -> "javascript:cbImageUpload();".equals(web(home).getLastLoadedUrl()));
		// The server recorded an image URL under its own /images/ path for the signed-in user.
		assertTrue(user.image.startsWith("http://localhost:" + server.port() + "/images/"));
	}

	@Test
	public void subscriptionBuysThroughTheStoreAndReportsThePurchase() throws Exception {
		// The bind intent the app uses for the store's billing service; the shadow routes it to
		// the BillingService set up here.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		BillingService store = Robolectric.setupService(BillingService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingService.class.getName()), store.onBind(bind));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		home.jsHandler.payScreen();
		ShadowActivity.IntentSenderRequest buy = shadowOf(home).getLastIntentSenderRequest();
		assertEquals(BaseActivity.RESULT_FROM_PURCHASE, buy.requestCode);
		Intent purchase = shadowOf(((RoboIntentSender) buy.intentSender).getPendingIntent()).getSavedIntent();
		// The buy intent asks for sku knf1 as a subscription.
		assertEquals("knf1", purchase.getStringExtra("sku"));
		assertEquals("subs", purchase.getStringExtra("type"));

		// The cancelled result sends nothing, so exactly one payment is expected below.
		home.onActivityResult(BaseActivity.RESULT_FROM_PURCHASE, Activity.RESULT_CANCELED, new Intent());
		home.onActivityResult(BaseActivity.RESULT_FROM_PURCHASE, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"knf1\",\"purchaseToken\":\"t1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "sig1"));
		// The report is posted on its own thread, so the test waits for it.
		await(() -> !user.payments.isEmpty());
		assertEquals(1, user.payments.size());
		assertEquals("sig1", user.payments.get(0)[0]);
		assertEquals("{\"productId\":\"knf1\",\"purchaseToken\":\"t1\"}", user.payments.get(0)[1]);

		// A store that answers "already owned" (7) gives no buy intent, and none is started.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingService.class.getName()), new IInAppBillingService.Stub() {
					@Override
					public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
						Bundle owned = new Bundle();
						owned.putInt("RESPONSE_CODE", 7);
						return owned;
					}
				});
		HomeActivity owner = Robolectric.buildActivity(HomeActivity.class).setup().get();
		owner.jsHandler.payScreen();
		assertNull(shadowOf(owner).getLastIntentSenderRequest());
	}

	@Test
	public void deviceRegistersForPushWhenPlayServicesIsInstalled() throws Exception {
		// Without Play services the first home screen shows the error dialog and stores no
		// registration id.
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(prefs().contains("registrationId"));

		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Installing the Play services package is enough here for checkPlayServices to pass on the
		// next start.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Registration runs on an AsyncTask; the id the server received equals the one stored in
		// preferences.
		await(() -> user.regId != null);
		assertEquals(prefs().getString("registrationId", null), user.regId);
	}

	@Test
	public void userImageIsDownloadedOnceAndShownFromTheCache() throws Exception {
		final File photo = image();
		// uploadImage runs on the calling thread, so the callback has already deleted the file
		// when the next line checks.
		WebService.getInstance().uploadImage(photo, () -> photo.delete());
		assertFalse(photo.exists());
		prefs().edit().putString("userImage", user.image).commit();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ImageView first = home.findViewById(R.id.userImage);
		await(() -> first.getDrawable() != null);

		// With the server stopped, the second screen can only show the image from the cache.
		server.stop();
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ImageView second = again.findViewById(R.id.userImage);
		await(() -> second.getDrawable() != null);

		// A download that fails leaves nothing in the cache, so a later load fetches the image.
		File late = new File(again.getFilesDir(), "late.png");
		final ImageView third = new ImageView(again);
		// The view starts hidden. A load of the missing file still makes it visible, which tells
		// the test the attempt has ended.
		third.setVisibility(View.GONE);
		ImageLoader.loadImage(late.toURI().toString(), third, again);
		await(() -> third.getVisibility() == View.VISIBLE);
		// Now a file exists at the same URI, and the next load must fetch it rather than reuse the
		// failed attempt.
		Files.move(image().toPath(), late.toPath());
		ImageLoader.loadImage(late.toURI().toString(), third, again);
		await(() -> third.getDrawable() != null);
	}
}
