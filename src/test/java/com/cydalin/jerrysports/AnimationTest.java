/*
 * Checks the main screen's sound-and-frame animations. Each sports button and each eye or tummy
 * area must start its own raw sound and its own series of frames, a running animation must refuse
 * any further start, and a pause must stop it. Each test starts once the screen has reached
 * DEFAULT. Between steps, testAndSetState forces RUNNING back to DEFAULT so the next start is
 * accepted. Host.players grows by one for each MediaPlayer created, so its last entry is the sound
 * just started, and an unchanged size shows that a start was refused.
 */
package com.cydalin.jerrysports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cydalin.jerrysports.RTB_MainActivity.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/** The main screen's sports buttons and touch areas, and the state rules their animations rest on. */
public class AnimationTest extends MainScreenTest {

	/**
	 * Waits, for up to 3000 ms of real and looper time together, until the startup blink has ended
	 * and the state is DEFAULT.
	 */
	@Before
	public void setUp() {
		assertTrue(Host.runUntil(main, State.DEFAULT, 3000));
	}

	/**
	 * Host's create listener appends every new MediaPlayer, so the last one belongs to the most
	 * recent start; with no player yet, get(-1) throws.
	 */
	private MediaPlayer lastSound() {
		return Host.players.get(Host.players.size() - 1);
	}

	@Test
	public void sportsButtonsPlayTheirOwnSoundAndFrames() {
		// Each row holds a view id, the prefix of that button's frame names and the raw sound it
		// must play.
		Object[][] buttons = {
			{R.id.boxing_glove, "boxing_glouves_1_", R.raw.boxing_gloves},
			{R.id.basketball, "basketball_1_", R.raw.basketball},
			{R.id.shuttlecock, "shuttlecock_1_", R.raw.shuttlecock},
			{R.id.skipping, "skippingrope_1_", R.raw.skippingrope},
			{R.id.skateboard, "skateboard_1_", R.raw.skateboard},
			{R.id.badminton, "badminton_1_", R.raw.badminton},
			{R.id.base_bat, "basebat_1_", R.raw.baseball_bat},
			{R.id.spinning, "spinningtop_1_", R.raw.spinningtop},
		};
		for (Object[] button : buttons) {
			// Lets the next button start, as the end of an animation does.
			main.testAndSetState(State.RUNNING, State.DEFAULT, true);
			main.findViewById((Integer) button[0]).performClick();
			assertEquals(State.RUNNING, main.getState());
			assertEquals(button[2], shadowOf(lastSound()).getSourceResId());
			assertTrue(lastSound().isPlaying());
			List<String> frames = Host.frames(main, 300);
			// After 300 ms, the last frame seen must still belong to this button's series, so the
			// animation neither ended nor showed another series; the frame list is the failure
			// message.
			assertTrue(frames.toString(), frames.get(frames.size() - 1).startsWith((String) button[1]));
		}

		// Kept so the test can check that the spinning top's sound is released once its animation
		// ends.
		MediaPlayer sound = lastSound();
		// assertAnimation reads the list from its end: it must close with default_1, and the
		// frames before it count down from spinningtop_1_38 one by one. With 30 frames, for
		// example, these run from spinningtop_1_10 up to spinningtop_1_38 and then default_1.
		Host.assertAnimation(Host.frames(main, 5000), "spinningtop_1_", 38);
		assertEquals(State.DEFAULT, main.getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		// The tracker's log line carries the started series' prefix as its label.
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(log -> log.msg.contains("label=spinningtop_1_")));
	}

	/**
	 * Sends a DOWN and, 50 ms later, an UP at the same point; returns whether the activity
	 * consumed the UP.
	 */
	private boolean tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		return main.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void tapsOnEyesAndTummiesPlayTheirAnimations() {
		// 640x360 px: leftX 2, topY 1.5; eyes span y 90 to 186, tummies y 187 to 270.
		Object[][] areas = {
			{120f, 170f, "eye_w_1_", R.raw.eye_w},
			{196f, 230f, "w_happy_1_", R.raw.w_happy},
			{500f, 170f, "eye_s_1_", R.raw.eye_s},
			{477f, 230f, "s_happy_1_", R.raw.s_happy},
		};
		for (Object[] area : areas) {
			main.testAndSetState(State.RUNNING, State.DEFAULT, true);
			// The tap must be consumed, and the sound and frames are checked as for the buttons.
			assertTrue(tap((Float) area[0], (Float) area[1]));
			assertEquals(area[3], shadowOf(lastSound()).getSourceResId());
			List<String> frames = Host.frames(main, 300);
			assertTrue(frames.toString(), frames.get(frames.size() - 1).startsWith((String) area[2]));
		}
		main.testAndSetState(State.RUNNING, State.DEFAULT, true);
		int sounds = Host.players.size();
		// Neither tap is consumed: y 300 lies below the tummy band, and (300, 170) is at eye
		// height but away from both eyes hit above. No player is created, and the state stays
		// DEFAULT.
		assertFalse(tap(320, 300));
		assertFalse(tap(300, 170));
		assertEquals(sounds, Host.players.size());
		assertEquals(State.DEFAULT, main.getState());
	}

	@Test
	public void aBlinkGivesWayToATapButARunningAnimationIsNotCutOffAndPauseStopsIt() {
		// Starts a blink directly with BLINK_EYE frames; the state becomes BLINK, and a player is
		// created for its sound.
		main.playAnimation(RTB_MainActivity.BLINK_EYE, "blink_eye_1_", R.raw.default_soundnew);
		assertEquals(State.BLINK, main.getState());
		MediaPlayer blink = lastSound();
		Host.run(200);
		// A click during BLINK is accepted: the state moves to RUNNING, and the blink's player
		// reaches END.
		main.findViewById(R.id.basketball).performClick();
		assertEquals(State.RUNNING, main.getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(blink).getState());
		MediaPlayer sound = lastSound();
		assertEquals(R.raw.basketball, shadowOf(sound).getSourceResId());
		// Blinks are not reported; what the user starts is.
		assertFalse(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(log -> log.msg.contains("label=blink_eye_1_")));

		// While basketball runs, a click, a tap and a blink must all be refused: no player is
		// added, and the frames stay in the basketball series.
		int sounds = Host.players.size();
		main.findViewById(R.id.badminton).performClick();
		// The tap is still consumed even though it starts nothing.
		assertTrue(tap(120, 170));
		main.playAnimation(RTB_MainActivity.BLINK_EYE, "blink_eye_1_", R.raw.default_soundnew);
		assertEquals(sounds, Host.players.size());
		List<String> frames = Host.frames(main, 300);
		assertTrue(frames.toString(), frames.get(frames.size() - 1).startsWith("basketball_1_"));

		// A pause sets INTERRUPTED and releases the running sound; after 100 ms no frame changes
		// for another 300 ms.
		controller.pause();
		assertEquals(State.INTERRUPTED, main.getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		Host.run(100);
		assertTrue(Host.frames(main, 300).isEmpty());
		// In INTERRUPTED, neither a click nor a blink starts anything.
		main.findViewById(R.id.badminton).performClick();
		main.playAnimation(RTB_MainActivity.BLINK_EYE, "blink_eye_1_", R.raw.default_soundnew);
		assertEquals(sounds, Host.players.size());
		assertEquals(State.INTERRUPTED, main.getState());
	}

	@Test
	public void testAndSetStateInBothModes() {
		// Equality: sets only from the state tested.
		assertFalse(main.testAndSetState(State.TALK, State.LISTEN, true));
		// The refused call leaves DEFAULT untouched.
		assertEquals(State.DEFAULT, main.getState());
		assertTrue(main.testAndSetState(State.DEFAULT, State.LISTEN, true));
		assertEquals(State.LISTEN, main.getState());
		// Inequality: sets from any other state but INTERRUPTED.
		assertFalse(main.testAndSetState(State.LISTEN, State.TALK, false));
		// Traced: LISTEN differs from RUNNING, so INTERRUPTED is set. The next call is refused
		// even though INTERRUPTED also differs from RUNNING.
		assertTrue(main.testAndSetState(State.RUNNING, State.INTERRUPTED, false));
		assertFalse(main.testAndSetState(State.RUNNING, State.DEFAULT, false));
		assertEquals(State.INTERRUPTED, main.getState());
	}
}
