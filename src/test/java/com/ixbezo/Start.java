/*
 * Builds MainActivity under Robolectric from a JUnit test that main runs, exiting with status 0
 * when it passes and 1 otherwise. The test prints the activity's class, its view tree below the
 * content frame and the URL its WebView loaded.
 */
package com.ixbezo;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the host would (MainActivity, the launcher activity) and
 * prints what its screen shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// runClasses runs only this class's start test.
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Activity: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		WebView web = activity.findViewById(R.id.mainWeb);
		System.out.println("Page loaded: " + shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Prints one line per view, two spaces deeper per level, adding the id's resource entry name
	 * when the view has an id. Children are printed depth-first in order.
	 */
	private static void print(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		System.out.println(indent + view.getClass().getSimpleName() + id);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
