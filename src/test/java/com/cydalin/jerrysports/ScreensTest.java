/*
 * Opens the info and audio-setting screens through the main screen's buttons, each started for a
 * result. The tests check the info screen's layout sizes, font and back button. They also check
 * how the audio setting stores its chosen value under "recorderThreshold" in the "preference"
 * file, and that the recorder listens by that value. open() pauses the main screen while the other
 * screen runs; a test that comes back delivers the result for the saved intent and then resumes
 * the main screen.
 */
package com.cydalin.jerrysports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydalin.jerrysports.RTB_MainActivity.State;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The info screen and the audio-threshold screen, opened from the main screen's buttons. */
public class ScreensTest extends MainScreenTest {
	private Intent opened;

	private <T extends Activity> T open(int button, Class<T> screen) {
		main.findViewById(button).performClick();
		// Kept so the result can later be sent for this same intent.
		opened = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		controller.pause();
		return Robolectric.buildActivity(screen, opened).setup().get();
	}

	private SharedPreferences preferences() {
		return main.getSharedPreferences("preference", Activity.MODE_PRIVATE);
	}

	@Test
	public void infoScreenIsSizedFromTheMainScreenAndGoesBack() {
		InfoActivity info = open(R.id.infoButton, InfoActivity.class);
		// 640x360 px: leftX 2, topY 1.5.
		RelativeLayout.LayoutParams button = (RelativeLayout.LayoutParams) info.findViewById(R.id.backButton).getLayoutParams();
		assertEquals(110, button.width);
		assertEquals(48, button.height);
		assertEquals(6, button.leftMargin);
		assertEquals(6, button.topMargin);
		ViewGroup.LayoutParams strip = info.findViewById(R.id.backimg).getLayoutParams();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, strip.width);
		assertEquals(55, strip.height);
		// The info text uses a typeface other than the default one.
		assertNotEquals(Typeface.DEFAULT, ((TextView) info.findViewById(R.id.infoTxt)).getTypeface());
		info.findViewById(R.id.backButton).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void setSavesTheThresholdThatTheRecorderThenUses() {
		AudioSetting setting = open(R.id.audioButton, AudioSetting.class);
		Spinner spinner = (Spinner) setting.findViewById(R.id.frequency);
		// With nothing saved, the spinner shows 5000.
		assertEquals(5000, spinner.getSelectedItem());
		// Item 2 is saved as 2000; the click goes to the first button in the row beside the
		// spinner.
		spinner.setSelection(2);
		((ViewGroup) ((ViewGroup) spinner.getParent()).getChildAt(1)).getChildAt(0).performClick();
		assertTrue(setting.isFinishing());
		assertEquals(2000, preferences().getInt("recorderThreshold", 0));

		shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
		controller.resume();
		// Back on the main screen, the recorder must be recording with the new value.
		assertTrue(Host.runUntil(main, State.DEFAULT, 3000));
		Host.awaitRecording();
		// Under the old threshold of 5000, a passage at 3000 is not heard.
		Host.say(Host.tone(600, 3000, 300));
		// A peak of 3000 is above the saved 2000, so listening starts within a second.
		assertTrue(Host.runUntil(main, State.LISTEN, 1000));
	}

	@Test
	public void theSavedThresholdIsShownAndCancelSavesNothingButBackSaves() {
		// A saved 8000 is shown as the selected item.
		preferences().edit().putInt("recorderThreshold", 8000).commit();
		AudioSetting setting = open(R.id.audioButton, AudioSetting.class);
		Spinner spinner = (Spinner) setting.findViewById(R.id.frequency);
		assertEquals(8000, spinner.getSelectedItem());
		// The second button in the row closes the screen without saving, so 8000 stays.
		spinner.setSelection(0);
		((ViewGroup) ((ViewGroup) spinner.getParent()).getChildAt(1)).getChildAt(1).performClick();
		assertTrue(setting.isFinishing());
		assertEquals(8000, preferences().getInt("recorderThreshold", 0));

		// A fresh screen has item 0 chosen, and the Back key alone saves it as 1000.
		setting = Robolectric.buildActivity(AudioSetting.class).setup().get();
		spinner = (Spinner) setting.findViewById(R.id.frequency);
		spinner.setSelection(0);
		setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(setting.isFinishing());
		assertEquals(1000, preferences().getInt("recorderThreshold", 0));
	}
}
