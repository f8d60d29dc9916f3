package com.cydalin.jerrysports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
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
import java.util.Arrays;

/**
 * Starts the app as a device would, doing the host's part only: mvn -q test -Dtest=AppLauncher
 * [-Dmic=speech.wav]. The microphone gives the WAV (16-bit mono, 44100 Hz) once the app listens,
 * then silence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Host.setUp(1000);
		long runMs = 6000;
		String mic = System.getProperty("mic");
		if (mic != null && !mic.isEmpty()) {
			byte[] wav = Files.readAllBytes(new File(mic).toPath());
			int data = 12;
			while (!new String(wav, data, 4, "US-ASCII").equals("data")) {
				data += 8 + (wav[data + 4] & 0xff | (wav[data + 5] & 0xff) << 8 | (wav[data + 6] & 0xff) << 16);
			}
			byte[] pcm = Arrays.copyOfRange(wav, data + 8, wav.length);
			Host.say(pcm);
			runMs += pcm.length * 1000L / (2 * Host.RATE);
		}

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(first, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		ActivityController<RTB_MainActivity> controller = Robolectric.buildActivity(
				(Class<RTB_MainActivity>) Class.forName(next.getComponent().getClassName()), next).setup();
		RTB_MainActivity main = controller.get();
		Host.run(runMs);

		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File screen = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(screen)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Activity shown: " + main.getClass().getSimpleName() + ", state " + main.getState());
		System.out.println("Screen: " + screen);
		File clip = new File(main.getExternalCacheDir(), "output.wav");
		if (clip.exists()) {
			File kept = new File("target/output.wav").getAbsoluteFile();
			Files.copy(clip.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("Changed voice: " + kept);
		}
		for (MediaPlayer player : Host.players) {
			ShadowMediaPlayer sound = shadowOf(player);
			System.out.println("Sound played: " + (sound.getSourceUri() != null ? sound.getSourceUri()
					: context.getResources().getResourceEntryName(sound.getSourceResId())));
		}
		controller.pause();
	}
}
