/*
 * Checks how the app starts. The launcher activity opens the main screen after 2000 ms, not
 * before, and finishes. The main screen starts in BLINK, plays the whole blink, and reaches
 * DEFAULT. Recording starts, and the next blink starts between 2900 and 3100 ms after the first
 * blink ended. A Back on the splash must cancel its delayed start.
 */
package com.cydalin.jerrysports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;


import com.cydalin.jerrysports.RTB_MainActivity.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Host.setUp(500);
	}

	@Test
	public void splashOpensMainScreenWhichBlinksAndListens() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(first, launch).setup().get();
		// Nothing is started at 1900 ms and something is at 2000 ms, which bounds the splash's
		// delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(RTB_MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ActivityController<RTB_MainActivity> controller = Robolectric.buildActivity(RTB_MainActivity.class, next).setup();
		RTB_MainActivity main = controller.get();
		assertEquals(State.BLINK, main.getState());
		List<String> frames = Host.frames(main, 3000);
		// The blink shows its last frames, counting up to number BLINK_EYE, and then default_1.
		Host.assertAnimation(frames, "blink_eye_1_", RTB_MainActivity.BLINK_EYE);
		assertEquals(State.DEFAULT, main.getState());
		long blinkEnd = SystemClock.uptimeMillis();
		Host.awaitRecording();
		// Runs up to 2900 ms after the blink ended, whatever time awaitRecording used, and the
		// state must still be DEFAULT.
		Host.run(blinkEnd + 2900 - SystemClock.uptimeMillis());
		assertEquals(State.DEFAULT, main.getState());
		Host.run(200);
		// 200 ms later a new blink has begun.
		assertEquals(State.BLINK, main.getState());
		controller.pause();
	}

	@Test
	public void backOnTheSplashOpensNoMainScreenLater() {
		ActivityController<WieIeeActivity> splash = Robolectric.buildActivity(WieIeeActivity.class).setup();
		splash.get().onBackPressed();
		assertTrue(splash.get().isFinishing());
		// The splash is destroyed, and then 2000 ms pass, so a start still pending would have
		// fired.
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
