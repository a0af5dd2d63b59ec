/*
 * Robolectric tests of which page each activity loads and what it runs in the page once loading
 * ends. The file also holds the helpers web, pageFinished and settle that the other test classes
 * import. HomeActivity, the screen with a drawer, loads pages in place. MainActivity and
 * ChatActivity hand calls for drawer pages to a new HomeActivity through the callIntent and params
 * extras.
 */
package com.ixbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The shadow records every URL loaded, so tests read the scripts run in the page as the last
	 * loaded URL.
	 */
	static ShadowWebView web(BaseActivity activity) {
		return shadowOf(activity.wv);
	}

	/** Acts as the WebView when the page has loaded, and gives what the app then ran in it. */
	static String pageFinished(BaseActivity activity) {
		ShadowWebView web = web(activity);
		// Passing the current URL makes the page the app just loaded the one that has finished.
		web.getWebViewClient().onPageFinished(activity.wv, web.getLastLoadedUrl());
		return web.getLastLoadedUrl();
	}

	/** Acts as the display: lets time pass and draws a frame, so that drawers end their slide. */
	static void settle(BaseActivity activity) {
		for (int frame = 0; frame < 2; frame++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void loggedOutStartLoadsTheSignInPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertNotNull(activity.findViewById(R.id.mainWeb));
		assertNull(activity.findViewById(R.id.drawer_layout));
		assertEquals("file:///android_asset/www/index.htm", web(activity).getLastLoadedUrl());
		// Once loaded, the page's frame gets the android class, and no sendParams follows when no
		// params were given.
		assertEquals("javascript:$('#frame').addClass('android');", pageFinished(activity));
	}

	@Test
	public void forwardedStartHandsTheCallToHome() {
		// MainActivity started with callIntent forwards both extras to HomeActivity and finishes
		// itself.
		Intent start = new Intent().putExtra("callIntent", "profile_edit").putExtra("params", "signup");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();

		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("profile_edit", home.getStringExtra("callIntent"));
		assertEquals("signup", home.getStringExtra("params"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void homeScreenLoadsHomeOrTheCalledPage() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNotNull(home.findViewById(R.id.drawer_layout));
		assertEquals("file:///android_asset/www/home.htm", web(home).getLastLoadedUrl());

		Intent call = new Intent().putExtra("callIntent", "profile_edit").putExtra("params", "signup");
		HomeActivity profile = Robolectric.buildActivity(HomeActivity.class, call).setup().get();
		assertEquals("file:///android_asset/www/profile_edit.htm", web(profile).getLastLoadedUrl());
		// The params extra follows the class marker as a quoted string handed to sendParams.
		assertEquals("javascript:$('#frame').addClass('android');window.sendParams(\"signup\");", pageFinished(profile));
	}

	@Test
	public void chatScreenHandsTheIdToThePage() {
		Intent chat = new Intent().putExtra("id", "{\"id\":7}");
		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();

		assertEquals("file:///android_asset/www/mailbox.htm", web(activity).getLastLoadedUrl());
		// The JSON id is passed as a string literal, so its quotes arrive escaped.
		assertEquals("javascript:$('#frame').addClass('android');window.sendParams(\"{\\\"id\\\":7}\");",
				pageFinished(activity));
	}

	@Test
	public void drawerItemsLoadTheirPagesAndCloseTheDrawer() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
		// The two arrays are parallel: each menu item loads the page at the same index.
		int[] items = {R.id.menuMatches, R.id.menuProfile, R.id.menuRadar, R.id.menuInbox, R.id.menuHome};
		String[] pages = {"matches", "profile_edit", "radar", "inbox", "home"};
		for (int i = 0; i < items.length; i++) {
			// Reopened each round because a clicked item closes the drawer.
			home.jsHandler.toggleMenuForce(true);
			settle(home);
			assertTrue(drawer.isDrawerOpen(home.leftDrawer));
			home.findViewById(items[i]).performClick();
			settle(home);
			assertEquals(BaseActivity.htmlFile(pages[i]), web(home).getLastLoadedUrl());
			assertFalse(drawer.isDrawerOpen(home.leftDrawer));
			// Opening the asset fails the test when the page file is missing from the app's
			// assets.
			home.getAssets().open("www/" + pages[i] + ".htm").close();
		}
		// The settings page has no drawer item here and is reached only through callIntent.
		home.jsHandler.callIntent("settings");
		assertEquals(BaseActivity.htmlFile("settings"), web(home).getLastLoadedUrl());
		home.getAssets().open("www/settings.htm").close();
		home.getAssets().open("www/index.htm").close();
		home.getAssets().open("www/mailbox.htm").close();
	}

	@Test
	public void screenWithoutDrawerHandsHomeAndProfileToHome() {
		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity has no drawer, so the home call starts HomeActivity and finishes.
		start.jsHandler.callIntent("home");
		assertEquals(HomeActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id", "")).setup().get();
		chat.jsHandler.callIntent("profile_edit", "signup");
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("profile_edit", profile.getStringExtra("callIntent"));
		assertEquals("signup", profile.getStringExtra("params"));
		// The mailbox call opens another ChatActivity rather than going through HomeActivity.
		chat.jsHandler.callIntent("mailbox", "{\"id\":3}");
		assertEquals(ChatActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}
}
