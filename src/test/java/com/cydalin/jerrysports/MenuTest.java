/*
 * Tests the main screen's menu paths. Rate and each more-apps panel must start a VIEW intent to a
 * store page. The more-apps overlay interrupts the current animation; Back closes the overlay, and
 * a second Back finishes the screen. A pause and resume shows the "resumeDialog" fragment, and
 * each way of closing it starts a blink. Returning from a screen started for a result shows no
 * dialog, but a later plain resume does.
 */
package com.cydalin.jerrysports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.jerrysports.RTB_MainActivity.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashSet;
import java.util.Set;

/** Rate, more apps, the resume dialog and Back on the main screen. */
public class MenuTest extends MainScreenTest {
	/**
	 * Store pages are this prefix followed by a package id.
	 */
	private static final String STORE = "market://details?id=";

	@Test
	public void rateOpensTheAppsOwnStorePage() {
		main.findViewById(R.id.rateButton).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE + "com.cydalin.jerrysports", store.getDataString());
		// The tracker's log records a rating event for the click.
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(log -> log.msg.contains("category=app rating")));
	}

	@Test
	public void moreAppsShowsSixPanelsEachWithItsStorePageAndBackCloses() {
		// Only the startup blink has created a player so far, so the first entry is the blink's
		// sound.
		ShadowMediaPlayer blink = shadowOf(Host.players.get(0));
		main.findViewById(R.id.more_apps).performClick();
		View dialog = main.findViewById(R.id.more_apps_scroller);
		assertEquals(View.VISIBLE, main.findViewById(R.id.more_apps_bg).getVisibility());
		assertEquals(View.VISIBLE, dialog.getVisibility());
		// Opening the overlay sets INTERRUPTED and releases the blink's sound; no frame changes
		// after it.
		assertEquals(State.INTERRUPTED, main.getState());
		assertEquals(ShadowMediaPlayer.State.END, blink.getState());
		Host.run(100);
		assertTrue(Host.frames(main, 300).isEmpty());

		// 640x360 px against the dialog's 640x400 grid: x by 1, y by 0.9.
		assertEquals(630, dialog.getLayoutParams().width);
		assertEquals(320, dialog.getLayoutParams().height);
		ViewGroup panels = (ViewGroup) ((ViewGroup) dialog).getChildAt(0);
		// Each panel holds a title text, a picture and a download button, checked in that child
		// order.
		assertEquals(6, panels.getChildCount());
		Set<String> pages = new HashSet<String>();
		for (int i = 0; i < 6; i++) {
			RelativeLayout panel = (RelativeLayout) panels.getChildAt(i);
			assertEquals(185, panel.getLayoutParams().width);
			assertEquals(3, ((LinearLayout.LayoutParams) panel.getLayoutParams()).leftMargin);
			TextView text = (TextView) panel.getChildAt(0);
			assertEquals(30, text.getLayoutParams().height);
			assertEquals(19f, text.getTextSize(), 0);
			assertEquals(246, panel.getChildAt(1).getLayoutParams().height);
			View download = panel.getChildAt(2);
			assertEquals(140, download.getLayoutParams().width);
			assertEquals(32, download.getLayoutParams().height);
			download.performClick();
			Intent store = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertTrue(store.getDataString().startsWith(STORE));
			pages.add(store.getDataString());
		}
		// Six distinct URIs in the set show that each panel opens its own page.
		assertEquals(6, pages.size());

		// The first Back hides both overlay views and starts a full blink, counting up to frame
		// BLINK_EYE and ending on default_1; the second Back finishes the activity.
		main.onBackPressed();
		assertEquals(View.GONE, dialog.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.more_apps_bg).getVisibility());
		assertEquals(State.BLINK, main.getState());
		Host.assertAnimation(Host.frames(main, 3000), "blink_eye_1_", RTB_MainActivity.BLINK_EYE);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	private AlertDialog resumeDialog() {
		// Idling runs pending fragment work so a dialog added on resume can be found; null means
		// that no dialog was added.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("resumeDialog");
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	private void pauseAndResume() {
		controller.pause();
		controller.resume();
	}

	@Test
	public void resumeShowsTheDialogWhoseOkBackOrOutsideTouchPlaysTheBlink() {
		// The first blink must end before the pause, and the dialog then shows while the state
		// stays DEFAULT.
		assertTrue(Host.runUntil(main, State.DEFAULT, 3000));
		pauseAndResume();
		AlertDialog dialog = resumeDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.activity_resume_message), shadowOf(dialog).getMessage());
		assertEquals(State.DEFAULT, main.getState());
		// The neutral button closes the dialog, and 20 ms later a blink is running.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.run(20);
		assertFalse(dialog.isShowing());
		assertEquals(State.BLINK, main.getState());

		assertTrue(Host.runUntil(main, State.DEFAULT, 3000));
		pauseAndResume();
		dialog = resumeDialog();
		assertTrue(dialog.isShowing());
		// A Back key closes the dialog at once and starts the blink.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertEquals(State.BLINK, main.getState());

		assertTrue(Host.runUntil(main, State.DEFAULT, 3000));
		pauseAndResume();
		dialog = resumeDialog();
		assertTrue(dialog.isShowing());
		// A touch outside the dialog's bounds also closes it and starts the blink.
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
		Host.run(20);
		assertFalse(dialog.isShowing());
		assertEquals(State.BLINK, main.getState());
	}

	@Test
	public void returnFromAStartedScreenShowsNoDialogButALaterResumeDoes() {
		for (int button : new int[] {R.id.audioButton, R.id.infoButton}) {
			assertTrue(Host.runUntil(main, State.DEFAULT, 3000));
			main.findViewById(button).performClick();
			// Both buttons start their screen for a result, and the returned intent is used to
			// send the result back.
			Intent screen = shadowOf(main).getNextStartedActivityForResult().intent;
			controller.pause();
			// The cancelled result arrives before resume, and that resume shows no dialog but
			// starts a blink.
			shadowOf(main).receiveResult(screen, Activity.RESULT_CANCELED, null);
			controller.resume();
			assertNull(resumeDialog());
			assertEquals(State.BLINK, main.getState());
		}
		// A plain pause and resume afterwards shows the dialog again, so only a return from a
		// started screen skips it.
		assertTrue(Host.runUntil(main, State.DEFAULT, 3000));
		pauseAndResume();
		assertTrue(resumeDialog().isShowing());
	}
}
