/*
 * Base for the main-screen tests: before each test, Host is reset and the main activity is built
 * through resume; after each test, it is paused.
 */
package com.cydalin.jerrysports;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts the main screen on a 640x360 px landscape screen (leftX 2, topY 1.5) for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public abstract class MainScreenTest {
	protected ActivityController<RTB_MainActivity> controller;
	protected RTB_MainActivity main;

	@Before
	public void startMainScreen() {
		// Every sound lasts 500 ms here, against 1000 ms in the launcher.
		Host.setUp(500);
		controller = Robolectric.buildActivity(RTB_MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void pauseMainScreen() {
		controller.pause();
	}
}
