/*
 * Robolectric tests of the signed-in user: what saveUserObject stores and hands on, how stored
 * JSON reaches the page, logout from each screen, and Facebook sign-in with and without a cached
 * session. prefs reads the same "ixbezo.com" preferences the app writes, and ServerTest imports
 * it.
 */
package com.ixbezo;

import static com.ixbezo.ScreensTest.pageFinished;
import static com.ixbezo.ScreensTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SessionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	/**
	 * Same file name and mode as DeviceManager uses, so tests see what the app wrote.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ixbezo.com", Context.MODE_PRIVATE);
	}

	/** Leaves a Facebook session in the SDK's token cache, as the Facebook sign-in would. */
	static void seedFacebookSession(String token, String... permissions) {
		Session session = new Session.Builder(RuntimeEnvironment.getApplication()).build();
		// The token expires an hour from now, so the SDK treats the cached session as valid.
		session.open(AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 3600000),
				null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList(permissions)), null);
		// Runs the main looper so the session's open callbacks finish before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void signedInUserIsStoredShownAndHandedToThePage() {
		MainActivity signIn = Robolectric.buildActivity(MainActivity.class).setup().get();
		// From the sign-in screen the login is stored and HomeActivity is started.
		signIn.jsHandler.saveUserObject("{\"login\":\"ann\"}", "{\"login\":\"ann\",\"password\":\"p\"}", "0", "ann", "");
		assertEquals("ann", prefs().getString("userLogin", null));
		assertEquals(HomeActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals("ann", ((TextView) home.findViewById(R.id.userLogin)).getText().toString());
		home.jsHandler.loadCredentials();
		// The stored credentials go to autoLogin as a JSON string literal that the page decodes.
		assertEquals("javascript:window.autoLogin(decodeJSON(\"{\\\"login\\\":\\\"ann\\\",\\\"password\\\":\\\"p\\\"}\"));",
				web(home).getLastLoadedUrl());

		// A quote or a % reaches the page as it was stored, not URL-decoded by the WebView.
		home.jsHandler.updateUser("{\"text\":\"it's 100%25\"}");
		home.jsHandler.loadUserObject();
		assertEquals("javascript:window.setUser(decodeJSON(\"{\\\"text\\\":\\\"it's 100\\u002525\\\"}\"), true);",
				web(home).getLastLoadedUrl());

		// Called on the home screen with "1", this loads profile_edit in place with params signup
		// and updates the drawer's login to bob.
		home.jsHandler.saveUserObject("{}", "{}", "1", "bob", "");
		assertEquals(BaseActivity.htmlFile("profile_edit"), web(home).getLastLoadedUrl());
		assertEquals("javascript:$('#frame').addClass('android');window.sendParams(\"signup\");", pageFinished(home));
		assertEquals("bob", ((TextView) home.findViewById(R.id.userLogin)).getText().toString());
	}

	@Test
	public void logoutClearsTheUserAndFacebookAndStartsOver() {
		// A stored user and fbConnected, together with a cached session, give logout something to
		// clear on both sides.
		prefs().edit().putString("user", "{}").putBoolean("fbConnected", true).commit();
		seedFacebookSession("TOKEN", "email");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_logout).performClick();
		// Logout empties the whole preferences file, not just the user.
		assertTrue(prefs().getAll().isEmpty());
		assertNull(Session.openActiveSessionFromCache(home));
		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());

		prefs().edit().putString("user", "{}").commit();
		HomeActivity settings = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The settings page reaches logout through callIntent with the same result.
		settings.jsHandler.callIntent("logout");
		assertTrue(prefs().getAll().isEmpty());
		assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id", "")).setup().get();
		chat.jsHandler.callIntent("logout");
		assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		// Only one activity is started from the chat screen.
		assertNull(shadowOf(chat).getNextStartedActivity());
	}

	@Test
	public void facebookSignInCompletesFromACachedSession() {
		seedFacebookSession("TOKEN", "email", "publish_actions");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// With a cached session, the button hands its token straight to the page and hides the
		// Facebook hint and button.
		home.findViewById(R.id.fbButton).performClick();

		assertEquals("javascript:window.fbLogin(\"TOKEN\")", web(home).getLastLoadedUrl());
		assertTrue(prefs().getBoolean("fbConnected", false));
		assertEquals(View.GONE, home.findViewById(R.id.fbHint).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.fbButton).getVisibility());
	}

	@Test
	public void facebookSignInWithoutSessionGoesThroughTheSdk() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// With no cached session the SDK's LoginActivity is started for result, and the button
		// stays visible.
		home.jsHandler.fbLogin();

		ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		assertEquals(View.VISIBLE, home.findViewById(R.id.fbButton).getVisibility());

		// Cancelling that activity leaves the active session in CLOSED_LOGIN_FAILED.
		shadowOf(home).receiveResult(login.intent, android.app.Activity.RESULT_CANCELED, new Intent());
		ShadowLooper.idleMainLooper();
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
	}
}
