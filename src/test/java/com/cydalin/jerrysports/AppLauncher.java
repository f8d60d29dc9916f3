/*
 * Runs the whole app under Robolectric, driven by system properties. An optional WAV file is fed
 * to the fake microphone. The launcher activity is started, and the activity it opens is built as
 * the main screen. A comma-separated list of presses is then replayed on whichever activity is in
 * `shown`. When a press starts an explicit activity, the main screen is paused and that activity
 * receives the presses until it finishes. The main screen then gets a cancelled result and
 * resumes. After a final run, the screen is saved as a PNG, and the shown activity, the main
 * screen's state, any changed-voice clip and every sound played are printed.
 */
package com.cydalin.jerrysports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Starts the app as a device would, doing the host's part only: mvn -q test -Dtest=AppLauncher
 * [-Dmic=speech.wav] [-Dpress=basketball,back,...]. The microphone gives the WAV (16-bit mono,
 * 44100 Hz) once the app listens, then silence. After the first blink, each pressed name is a
 * view's id or text that is clicked, x:y a tap, back the Back key, or home leaving and returning.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Host.setUp(1000);
		// The base run time; the microphone's passage is added to it below.
		long runMs = 6000;
		String mic = System.getProperty("mic");
		if (mic != null && !mic.isEmpty()) {
			byte[] wav = Files.readAllBytes(new File(mic).toPath());
			// Offset 12 skips "RIFF", its size and "WAVE". Each chunk is a 4-byte id and a
			// little-endian size, so the loop jumps 8 + size until it reaches "data". With the
			// usual 16-byte "fmt " chunk, data is found at 36 and the samples begin at 44. A file
			// without a data chunk makes the read run past the array and throw.
			int data = 12;
			while (!new String(wav, data, 4, "US-ASCII").equals("data")) {
				data += 8 + (wav[data + 4] & 0xff | (wav[data + 5] & 0xff) << 8 | (wav[data + 6] & 0xff) << 16);
			}
			// Everything after the data chunk's 8-byte header, up to the end of the file, is taken
			// as samples.
			byte[] pcm = Arrays.copyOfRange(wav, data + 8, wav.length);
			Host.say(pcm);
			// Adds the passage's playing time at 2 bytes per sample: 88200 bytes give 88200 * 1000
			// / 88200 = 1000 ms.
			runMs += pcm.length * 1000L / (2 * Host.RATE);
		}

		Context context = RuntimeEnvironment.getApplication();
		// The launcher activity is found from the package's launch intent, so its class is never
		// named here.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(first, launch).setup().get();
		// Two seconds of looper time are enough for the splash to start the main screen, which
		// StartTest shows it does at 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		ActivityController<RTB_MainActivity> controller = Robolectric.buildActivity(
				(Class<RTB_MainActivity>) Class.forName(next.getComponent().getClassName()), next).setup();
		RTB_MainActivity main = controller.get();
		Activity shown = main;
		Intent opened = null;
		String press = System.getProperty("press", "");
		if (!press.isEmpty()) {
			// Lets the startup blink play before the first press.
			Host.run(1500);
		}
		for (String name : press.isEmpty() ? new String[0] : press.split(",")) {
			// Looked up on every press, because a "home" press can add the resume dialog.
			DialogFragment resume = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("resumeDialog");
			if (name.equals("home")) {
				controller.pause();
				controller.resume();
			} else if (name.equals("back") && resume != null && resume.getDialog().isShowing()) {
				// With the resume dialog showing, Back is sent to the dialog rather than to the
				// activity.
				resume.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else if (name.equals("back")) {
				shown.onBackPressed();
			} else if (name.contains(":")) {
				float x = Float.parseFloat(name.split(":")[0]), y = Float.parseFloat(name.split(":")[1]);
				long now = SystemClock.uptimeMillis();
				shown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				shown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			} else {
				// getIdentifier returns 0 for a name that is not an id. The first view found by
				// its text is then clicked, and get(0) throws when none is found.
				int id = shown.getResources().getIdentifier(name, "id", shown.getPackageName());
				ArrayList<View> views = new ArrayList<View>();
				shown.getWindow().getDecorView().findViewsWithText(views, name, View.FIND_VIEWS_WITH_TEXT);
				(id != 0 ? shown.findViewById(id) : views.get(0)).performClick();
			}
			// Gives the press 300 ms to act before checking for a started activity.
			Host.run(300);
			Intent started = shadowOf(shown).getNextStartedActivity();
			// An intent with a component is an app screen and is built and shown; an implicit
			// intent, such as a store page, is only printed.
			if (started != null && started.getComponent() != null) {
				opened = started;
				controller.pause();
				shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
						.setup().get();
			} else if (started != null) {
				System.out.println("Opened: " + started.getAction() + " " + started.getDataString());
			}
			// When the opened screen finishes, control returns to the main screen with
			// RESULT_CANCELED for the intent that opened it, as a device would report a Back from
			// that screen.
			if (shown.isFinishing() && shown != main) {
				shown = main;
				shadowOf(main).receiveResult(opened, Activity.RESULT_CANCELED, null);
				controller.resume();
			}
		}
		Host.run(runMs);

		DialogFragment resume = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("resumeDialog");
		if (resume != null && resume.getDialog().isShowing()) {
			System.out.println("Dialog: " + main.getString(R.string.activity_resume_message));
		}
		View decor = shown.getWindow().getDecorView();
		// The decor view is drawn into a bitmap of its own size; in NATIVE graphics mode this
		// gives real pixels for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File screen = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(screen)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Activity shown: " + shown.getClass().getSimpleName() + (shown.isFinishing() ? " (finished)" : "")
				+ ", main screen's state " + main.getState());
		System.out.println("Screen: " + screen);
		// The main screen writes output.wav in its external cache when it changes a voice, so the
		// file exists only if something was heard.
		File clip = new File(main.getExternalCacheDir(), "output.wav");
		if (clip.exists()) {
			File kept = new File("target/output.wav").getAbsoluteFile();
			Files.copy(clip.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("Changed voice: " + kept);
		}
		for (MediaPlayer player : Host.players) {
			ShadowMediaPlayer sound = shadowOf(player);
			// Clips are played from a Uri and fixed sounds from a resource id, so whichever source
			// is set gets printed.
			System.out.println("Sound played: " + (sound.getSourceUri() != null ? sound.getSourceUri()
					: context.getResources().getResourceEntryName(sound.getSourceResId())));
		}
		controller.pause();
	}
}
