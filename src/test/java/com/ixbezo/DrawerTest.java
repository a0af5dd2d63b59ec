/*
 * Robolectric tests of the home screen's two drawers as the page drives them through its handler,
 * the back behaviour, and the matches list whose rows open a chat. Every open or close is followed
 * by settle, since a drawer's state changes only when its slide ends.
 */
package com.ixbezo;

import static com.ixbezo.ScreensTest.settle;
import static com.ixbezo.ScreensTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	@Test
	public void pageControlsTheDrawersAndTheScreen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);

		home.jsHandler.toggleMenu();
		settle(home);
		assertTrue(drawer.isDrawerOpen(home.leftDrawer));
		home.jsHandler.toggleMenu();
		settle(home);
		assertFalse(drawer.isDrawerOpen(home.leftDrawer));

		home.jsHandler.toggleMatchMenu();
		settle(home);
		assertTrue(drawer.isDrawerOpen(home.matches));
		// The forced toggle closes the matches drawer whatever its state.
		home.jsHandler.toggleMatchMenuForce(false);
		settle(home);
		assertFalse(drawer.isDrawerOpen(home.matches));

		home.jsHandler.disallowSwipe();
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(home.leftDrawer));
		home.jsHandler.allowSwipe();
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(home.leftDrawer));

		// Back goes through the WebView's history first, then leaves.
		web(home).pushEntryToHistory(BaseActivity.htmlFile("home"));
		web(home).pushEntryToHistory(BaseActivity.htmlFile("radar"));
		// With two entries in history, one goBack call reaches the WebView and the activity stays.
		home.jsHandler.goBack();
		assertEquals(1, web(home).getGoBackInvocations());
		// With no history left, the back key's press and release finish the activity.
		home.wv.clearHistory();
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());

		// ChatActivity is started with an "id" extra; an empty one is enough here.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id", "")).setup().get();
		chat.jsHandler.finish();
		assertTrue(chat.isFinishing());
	}

	@Test
	public void matchesDrawerListsMatchesAndOpensTheChat() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListAdapter rows = home.matches.getAdapter();

		home.jsHandler.clearMatches();
		// With no matches the adapter still has one row, a placeholder.
		assertEquals(1, rows.getCount());
		View empty = rows.getView(0, null, home.matches);
		assertEquals("No matches yet", ((TextView) empty).getText().toString());
		home.matches.performItemClick(empty, 0, 0);
		// The placeholder row starts no activity.
		assertNull(shadowOf(home).getNextStartedActivity());

		// Rows keep the order in which matches were added.
		home.jsHandler.addMatch("7", "ann", "hello", "");
		home.jsHandler.addMatch("9", "bob", "hi", "");
		assertEquals(2, rows.getCount());
		View row = rows.getView(1, null, home.matches);
		assertEquals("bob", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
		assertEquals("hi", ((TextView) row.findViewById(R.id.text)).getText().toString());

		// Position 1 is bob, the second match added.
		home.matches.performItemClick(row, 1, 1);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The string id "9" reaches the chat as a JSON object whose id is a number.
		assertEquals("{\"id\":9}", chat.getStringExtra("id"));
	}
}
