package com.cydalin.jerrysports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;

import com.cydalin.jerrysports.RTB_MainActivity.State;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric, for the launcher and the tests: a media player that knows
 * every source, a microphone that gives what was said and then silence at real time, and clocks
 * that run together.
 */
final class Host {
	static final int RATE = 44100;
	static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private static byte[] said = new byte[0];
	private static int heard;

	static void setUp(final int soundMs) {
		players.clear();
		said = new byte[0];
		heard = 0;
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(soundMs, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
				synchronized (Host.class) {
					for (int i = 0; i < size; i++) {
						b[off + i] = heard < said.length ? said[heard++] : 0;
					}
				}
				try {
					Thread.sleep(size * 1000L / (2 * RATE));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		// The app's statics outlive Robolectric's reset between runs.
		AudioRecorder.audioRecorder = null;
		onResumeDialog.setShown(false);
	}

	/** Queues 16-bit mono samples at RATE for the microphone, after what it still has to give. */
	static synchronized void say(byte[] pcm) {
		byte[] rest = new byte[said.length - heard + pcm.length];
		System.arraycopy(said, heard, rest, 0, said.length - heard);
		System.arraycopy(pcm, 0, rest, said.length - heard, pcm.length);
		said = rest;
		heard = 0;
	}

	/** A sine tone of the given length, peak and frequency, as 16-bit little-endian samples. */
	static byte[] tone(int ms, int peak, double hz) {
		byte[] pcm = new byte[RATE * ms / 1000 * 2];
		for (int i = 0; i < pcm.length / 2; i++) {
			short s = (short) (peak * Math.sin(2 * Math.PI * hz * i / RATE));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	/** Lets real time and the main looper's time pass together, in steps of 10 ms. */
	static void run(long ms) {
		for (long t = 0; t < ms; t += 10) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Runs until the shared recorder records, for at most 2 s. */
	static void awaitRecording() {
		for (long t = 0; t < 2000 && (AudioRecorder.audioRecorder == null
				|| AudioRecorder.audioRecorder.getState() != AudioRecorder.State.RECORDING); t += 10) {
			run(10);
		}
		assertEquals(AudioRecorder.State.RECORDING, AudioRecorder.audioRecorder.getState());
	}

	/** Runs until the activity reaches the state, for at most ms; true if it did. */
	static boolean runUntil(RTB_MainActivity activity, State state, long ms) {
		for (long t = 0; t < ms && activity.getState() != state; t += 20) {
			run(20);
		}
		return activity.getState() == state;
	}

	/**
	 * Runs for at most ms and returns the canvas's frames, by resource name, in the order shown,
	 * up to and with the first default_1.
	 */
	static List<String> frames(RTB_MainActivity activity, long ms) {
		ImageView canvas = (ImageView) activity.findViewById(R.id.IView);
		List<String> shown = new ArrayList<String>();
		Drawable last = canvas.getBackground();
		for (long t = 0; t < ms; t += 10) {
			run(10);
			Drawable now = canvas.getBackground();
			if (now != last) {
				last = now;
				shown.add(activity.getResources().getResourceEntryName(shadowOf(now).getCreatedFromResId()));
				if (shown.get(shown.size() - 1).equals("default_1")) break;
			}
		}
		return shown;
	}

	/**
	 * Asserts that frames, as frames() returns them, step one by one through prefix's last frames
	 * up to prefix + count and then show default_1. The first frames may pass before the first look.
	 */
	static void assertAnimation(List<String> frames, String prefix, int count) {
		int n = frames.size();
		assertTrue(frames.toString(), n > count / 2 && frames.get(n - 1).equals("default_1"));
		for (int i = 2; i <= n; i++) {
			assertEquals(frames.toString(), prefix + (count + 2 - i), frames.get(n - i));
		}
	}
}
