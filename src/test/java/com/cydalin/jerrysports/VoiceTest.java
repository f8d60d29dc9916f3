/*
 * Tests the voice path. Once the recorder is recording, a loud passage from the fake microphone
 * moves the screen to LISTEN. The passage is saved as input.wav in the external cache, turned into
 * output.wav by SoundTouch, and played in TALK. The screen then returns to DEFAULT and records
 * again. One test builds a 44-byte WAV header by hand and checks SoundTouch's output header,
 * length and pitch. The others cover quiet or all-negative input, a clip dropped when an animation
 * takes over, and a clip the player cannot open.
 */
package com.cydalin.jerrysports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.ImageView;

import com.cydalin.jerrysports.RTB_MainActivity.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The characters repeat what the microphone hears, changed by the native SoundTouch. */
public class VoiceTest extends MainScreenTest {

	@Before
	public void setUp() {
		// Each test starts after the startup blink, with the shared recorder already recording.
		assertTrue(Host.runUntil(main, State.DEFAULT, 3000));
		Host.awaitRecording();
	}

	private static ByteBuffer wav(File file) throws Exception {
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Counts sign changes between neighbouring 16-bit samples after the 44-byte header, then
	 * scales the count to one second. A 1 s tone at 300 Hz crosses zero about twice per period,
	 * which gives about 600 per second.
	 */
	private static int zeroCrossingsPerSecond(ByteBuffer wav) {
		int crossings = 0;
		for (int i = 46; i < wav.limit() - 1; i += 2) {
			if ((wav.getShort(i - 2) < 0) != (wav.getShort(i) < 0)) crossings++;
		}
		// The long product keeps crossings * 44100 from overflowing int on long files.
		return (int) (crossings * (long) Host.RATE / ((wav.limit() - 44) / 2));
	}

	@Test
	public void soundTouchMakesTheVoiceFasterAndHigher() throws Exception {
		File in = File.createTempFile("tone", ".wav");
		File out = File.createTempFile("changed", ".wav");
		// 1000 ms at 44100 Hz gives 88200 bytes of 16-bit samples.
		byte[] pcm = Host.tone(1000, 10000, 300);
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// A canonical PCM header: the RIFF size is 36 + data, the fmt chunk has 16 bytes, the
		// format is 1, there is 1 channel, the byte rate is 2 * RATE, the block is 2 bytes,
		// samples are 16 bits, and then comes the data size.
		header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(Host.RATE).putInt(2 * Host.RATE)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
		Files.write(in.toPath(), header.array());
		Files.write(in.toPath(), pcm, java.nio.file.StandardOpenOption.APPEND);

		SoundTouch soundTouch = new SoundTouch();
		assertTrue(soundTouch.getVersionString().matches("2\\.\\d+\\.\\d+"));
		// With these settings, the output must last 1/1.5 of the input's second, within 0.07 s,
		// and cross zero more than 1.5 times as often per second.
		soundTouch.setSettings(50, 10, 0, true);
		soundTouch.modulateSound(in.getPath(), out.getPath());

		ByteBuffer changed = wav(out);
		int length = changed.limit();
		assertEquals("RIFF", new String(changed.array(), 0, 4));
		// Both sizes must match the file length, so the header is exactly 44 bytes with no extra
		// chunk.
		assertEquals(length - 8, changed.getInt(4));
		assertEquals(1, changed.getShort(22));
		assertEquals(Host.RATE, changed.getInt(24));
		assertEquals(16, changed.getShort(34));
		assertEquals("data", new String(changed.array(), 36, 4));
		assertEquals(length - 44, changed.getInt(40));
		double seconds = (length - 44) / 2.0 / Host.RATE;
		assertEquals(1 / 1.5, seconds, 0.07);
		assertTrue(zeroCrossingsPerSecond(changed) > 1.5 * zeroCrossingsPerSecond(wav(in)));
	}

	private int canvasResource() {
		return shadowOf(((ImageView) main.findViewById(R.id.IView)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void aLoudPassageIsRepeatedInAChangedVoiceByEachCharacterInTurn() throws Exception {
		File input = new File(main.getExternalCacheDir(), "input.wav");
		File output = new File(main.getExternalCacheDir(), "output.wav");
		// Each row holds one character's listening and talking drawables; the two passages must go
		// to the two characters in this order.
		int[][] turns = {{R.drawable.s_listing_1, R.drawable.talk_s}, {R.drawable.w_listing_1, R.drawable.talk_f}};
		for (int[] turn : turns) {
			// Deleting the clip first makes the length check apply to this turn's output.
			output.delete();
			int sounds = Host.players.size();
			Host.say(Host.tone(600, 12000, 300));
			assertTrue(Host.runUntil(main, State.LISTEN, 1000));
			Host.run(20);
			assertEquals(turn[0], canvasResource());
			assertTrue(Host.runUntil(main, State.TALK, 3000));
			Host.run(20);
			assertEquals(turn[1], canvasResource());

			ByteBuffer heard = wav(input);
			int peak = 0;
			// The largest sample of the saved passage, read after the 44-byte header.
			for (int i = 44; i < heard.limit() - 1; i += 2) peak = Math.max(peak, heard.getShort(i));
			// At least 600 ms of samples must be kept: 2 * 44100 * 600 / 1000 = 52920 bytes.
			assertTrue(heard.getInt(40) >= 2 * Host.RATE * 600 / 1000);
			assertEquals(heard.limit() - 44, heard.getInt(40));
			// A tone peaking at 12000 must still peak above 11000 in the saved file.
			assertTrue(peak > 11000);
			assertTrue(output.length() > 44);
			// Exactly one player is added, and it plays output.wav.
			assertEquals(sounds + 1, Host.players.size());
			assertEquals(Uri.fromFile(output), shadowOf(Host.players.get(sounds)).getSourceUri());
			assertTrue(Host.players.get(sounds).isPlaying());

			// Within 1500 ms the screen is back on default_1, recording again before the next
			// turn.
			assertTrue(Host.runUntil(main, State.DEFAULT, 1500));
			assertEquals(R.drawable.default_1, canvasResource());
			Host.awaitRecording();
		}
	}

	@Test
	public void quietOrNegativePassagesStartNoClip() {
		// Each sample's high byte is 0x80 and its low byte is 0, so every sample is -32768; 52920
		// bytes make 600 ms.
		byte[] negative = new byte[2 * Host.RATE * 600 / 1000];
		for (int i = 0; i < negative.length; i += 2) negative[i + 1] = (byte) 0x80;
		// A tone peaking at 4000 is below the default 5000. After both passages, nothing starts in
		// 2 s, and the recorder keeps recording.
		Host.say(Host.tone(600, 4000, 300));
		Host.say(negative);
		Host.run(2000);
		assertEquals(State.DEFAULT, main.getState());
		assertEquals(AudioRecorder.State.RECORDING, AudioRecorder.audioRecorder.getState());
	}

	@Test
	public void aClipDroppedForAnAnimationLeavesTheNextClipsHeaderRight() throws Exception {
		Host.say(Host.tone(600, 12000, 300));
		assertTrue(Host.runUntil(main, State.LISTEN, 1000));
		// Forcing RUNNING while listening acts as an animation taking over, and the clip is
		// dropped.
		assertTrue(main.testAndSetState(State.LISTEN, State.RUNNING, true));
		Host.run(700);
		assertTrue(main.testAndSetState(State.RUNNING, State.DEFAULT, true));
		Host.say(Host.tone(600, 12000, 300));
		// The next passage must reach TALK, and its input.wav must carry sizes that match its own
		// length.
		assertTrue(Host.runUntil(main, State.TALK, 3000));
		ByteBuffer heard = wav(new File(main.getExternalCacheDir(), "input.wav"));
		assertEquals(heard.limit() - 8, heard.getInt(4));
		assertEquals(heard.limit() - 44, heard.getInt(40));
	}

	@Test
	public void aClipThatCannotBePlayedGivesWayToTheBlinkAndListening() {
		Uri output = Uri.fromFile(new File(main.getExternalCacheDir(), "output.wav"));
		// The player throws when it is given output.wav, so TALK cannot play. The screen must
		// still blink, return to DEFAULT and record again.
		ShadowMediaPlayer.addException(DataSource.toDataSource(main, output), new IOException("cannot be decoded"));
		Host.say(Host.tone(600, 12000, 300));
		assertTrue(Host.runUntil(main, State.LISTEN, 1000));
		assertTrue(Host.runUntil(main, State.BLINK, 3000));
		assertTrue(Host.runUntil(main, State.DEFAULT, 3000));
		Host.awaitRecording();
	}
}
