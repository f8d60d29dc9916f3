package com.cydalin.jerrysports;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records microphone input one frame at a time, writes loud passages to a WAV file and plays back
 * a modified copy. One shared instance is kept in audioRecorder.
 */
public class AudioRecorder {

	public static AudioRecorder audioRecorder = null;
	public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED};
	private static final int[] samplingRates = new int[] {44100, 22050, 16000, 11025, 8000};
	private static final int TIME_INTERVAL = 128;

	private static RTB_MainActivity activity;	//Activity context

	private int framePeriod;        // Stores number of samples per "frame".
	private byte[] buffer;          // Buffer that stores full frame of audio data.
	private int bufferSize;         // Number of bytes (samples * bytes/sample * frame_size)
	private int payloadSize;        // The total number of bytes written to the file. 

	private static int threshold;
	private volatile State state = State.ERROR;
	private boolean wasWriting = false;			//Tracks if input is currently being written to file

	private final short numberOfChannels;
	private final int sampleSize;       // Stores the input samples as 8 bits per sample [1] or 16 bit per sample [2].

	private int sampleRate;
	private String inputFilePath;		//Stores path to input recording
	private String outputFilePath;

	private RandomAccessFile randomAccessWriter;
	private AudioRecord recorder;	   	// Stores the recorder object 
	
	
	/**
	 * 
	 * Method:      getInstance()
	 * Overview:    returns the instance for the singleton class
	 *  
	 * @param      	activity: the main activity of the app
	 * 
	 * @return      instantiated AudioRecorder
	 */
	public static AudioRecorder getInstance(RTB_MainActivity activity) {
		// Set on every call and before construction, because the constructor reads the activity's
		// cache directories.
		AudioRecorder.activity = activity;
		if (audioRecorder == null) {
			try {
				int i = 0;
				// Tries rates from highest to lowest and stops at the first whose recorder reaches
				// INITIALIZING. If none does, the last attempt (8000 Hz) is kept in its ERROR
				// state.
				do {
					audioRecorder = new 
							AudioRecorder(AudioSource.MIC, samplingRates[i++], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

				} while((i < samplingRates.length) && !(audioRecorder.getState() == AudioRecorder.State.INITIALIZING));

				// Read only when the instance is first built. The 5000 default matches the one in
				// AudioSetting.
				SharedPreferences pref = activity.getSharedPreferences("preference", Activity.MODE_PRIVATE);
				threshold = pref.getInt("recorderThreshold", 5000);
			} catch (Exception e) {
				//Ignore exceptions
			}
		}

		return audioRecorder;
	}
	
	public static void setThreshold(int threshold) {
		AudioRecorder.threshold = threshold;
	}


	/**
	 * 
	 * Method:      Constructor
	 * Overview:    Creates an instance of the singleton class
	 *  
	 * @params (in)	source: the audio source for recording
	 * @params (in) sampleRate:  Sampling rate frequency
	 * @params (in) channelConfig:  type of channel used for recording
	 * @params (in) audioFormat: stores format of audio data
	 * 
	 * @return      Returns an instance of the singleton class between the following states: 
	 *              {INITIALIZING, READY, ERROR}
	 */
	private AudioRecorder(int source, int sampleRate, int channelConfig, int audioFormat) {     
		this.sampleRate = sampleRate;

		if (channelConfig == AudioFormat.CHANNEL_IN_MONO)
			this.numberOfChannels = 1;
		else
			this.numberOfChannels = 2;

		if (audioFormat == AudioFormat.ENCODING_PCM_16BIT)
			this.sampleSize = 2;
		else
			this.sampleSize = 1;

		// Create the frame size as ~TIME_INTERVAL milliseconds regardless of sample rate, stereo vs mono, and 8-bit vs 16-bit.
		this.framePeriod = (sampleRate * TIME_INTERVAL) / 1024;
		// AudioRecord is given room for ten frames. At 44100 Hz mono 16-bit: framePeriod =
		// 44100*128/1024 = 5512 samples and bufferSize = 5512*1*2*10 = 110240 bytes.
		this.bufferSize = framePeriod * numberOfChannels * sampleSize * 10;

		// Raised to the device minimum if needed, and framePeriod is recomputed so the buffer
		// still holds ten frames.
		if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
			this.bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			this.framePeriod = bufferSize / (numberOfChannels * sampleSize * 10); 
		}

		this.recorder = new AudioRecord(source, sampleRate, channelConfig, audioFormat, bufferSize);
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
			setState(State.ERROR);

		else {
			// Prefers external cache storage and falls back to internal cache when it returns
			// null.
			File f = activity.getExternalCacheDir();
			String fileStoragePath;
			if (f != null)
				fileStoragePath = f.getAbsolutePath();
			else
				fileStoragePath = activity.getCacheDir().getAbsolutePath();

			if (fileStoragePath != null) {
				inputFilePath = fileStoragePath + "/input.wav";
				outputFilePath = fileStoragePath + "/output.wav";
				setState(State.INITIALIZING);
			} else 
				state = AudioRecorder.State.ERROR;
		}
	}

	/**
	 * 
	 * Method:      prepare()
	 * Overview:    Initializes a new recording
	 * 
	 */
	public void prepare() {
		try {
			if ((state == AudioRecorder.State.INITIALIZING) || (state == AudioRecorder.State.RECORDING)) {
				if ((recorder.getState() == AudioRecord.STATE_INITIALIZED) && (inputFilePath != null)) {                    
					// Writes a 44-byte WAV header. RandomAccessFile writes big-endian and WAV is
					// little-endian, hence the reverseBytes calls.
					this.randomAccessWriter = new RandomAccessFile(inputFilePath, "rw");
					this.randomAccessWriter.setLength(0); 
					this.randomAccessWriter.writeBytes("RIFF");
					// RIFF size placeholder, patched at offset 4 by closeFile.
					this.randomAccessWriter.writeInt(0);
					this.randomAccessWriter.writeBytes("WAVE");
					this.randomAccessWriter.writeBytes("fmt ");
					this.randomAccessWriter.writeInt(Integer.reverseBytes(16));
					this.randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
					this.randomAccessWriter.writeShort(Short.reverseBytes(numberOfChannels));
					this.randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate));
					this.randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate *  this.sampleSize * numberOfChannels));                // bytes/sec
					this.randomAccessWriter.writeShort(Short.reverseBytes((short) (numberOfChannels * sampleSize)));                        // block align
					this.randomAccessWriter.writeShort(Short.reverseBytes((short) (sampleSize * 8)));                                        // bits/sample
					this.randomAccessWriter.writeBytes("data");
					// Data size placeholder, patched at offset 40 by closeFile.
					this.randomAccessWriter.writeInt(0);
					this.payloadSize = 0;

					// When re-prepared while RECORDING, the state and the existing buffer are kept
					// so the loop in start() keeps going.
					if (state != AudioRecorder.State.RECORDING) {
						// One frame of bytes: 5512 samples * 2 = 11024 bytes at 44100 Hz mono
						// 16-bit.
						this.buffer = new byte[framePeriod * sampleSize * numberOfChannels];
						setState(State.READY);
					}
				} else {
					Log.e(AudioRecorder.class.getName(), "prepare() method called on uninitialized recorder");
					setState(State.ERROR);
				}
			} else {
				Log.e(AudioRecorder.class.getName(), "prepare() method called on illegal state");
				release();
				setState(State.ERROR);
			}
		} catch(Exception e) {
			setState(State.ERROR);
		}
	}     

	/**
	 * 
	 * Method:      start()
	 * Overview:    starts AudioRecording
	 * 
	 */
	public void start() {
		// Blocks the calling thread until it is interrupted or one clip has been recorded and
		// played.
		if (state == AudioRecorder.State.READY) {
			int inter = 0;		//tracks interval of recording
			payloadSize = 0;
			int audioInput = 0;		//stores audio input values

			recorder.startRecording();
			setState(State.RECORDING);
			while (!Thread.currentThread().isInterrupted()) {
				audioInput = 0;
				int bufferReadResult = recorder.read(buffer, 0, buffer.length);

				//First check state of RTB_MainActivity. Don't listen if it is running or blinking
				Log.e("IN RECORDER",  "GET STATE OF ACTIVITY IS ABOUT TO BE CALLED");
				RTB_MainActivity.State activityState = activity.getState();
				// Input is ignored while the activity runs or blinks. A partly written clip is
				// closed and a fresh header is prepared, so the next clip starts empty.
				if (((activityState == RTB_MainActivity.State.RUNNING) || (activityState == RTB_MainActivity.State.BLINK))) {
					//Stop writing to file if currently need to and then start recording again
					if (wasWriting) {
						closeFile(false);
						this.prepare();
						wasWriting = false;
					} 
				} 

				//Not running nor blinking, so it must be talking or listening. Process incoming clap
				else {
					Log.e("IN RECORDER",  "AFTER GET STATE");

					// Samples are little-endian 16-bit and compared as signed values, so only
					// positive peaks count. A buffer with only negative samples leaves audioInput
					// at 0.
					for (int i = 0; i < bufferReadResult/2; i++) { 		//2 bytes in one short
						short curSample = getShort(buffer[i*2], buffer[i*2+1]);
						if (curSample > audioInput) {		//Find peak amplitude of current buffer of input
							audioInput = curSample;
						}
					}

					if (audioInput >= threshold) {		//Good clap
						Log.e("IN RECORDER",  "TEST AND SET IS ABOUT TO BE CALLED");
						// The activity is switched to listening only on the first loud buffer of a
						// clip.
						if (!wasWriting) {
							//Start listening
							if (activity.testAndSetState(RTB_MainActivity.State.RUNNING, RTB_MainActivity.State.LISTEN, false)) {
								Log.e("IN RECORDER",  "AFTER TEST AND SET");
								activity.listen();
							}
						} 
						// inter counts the bytes read since the last loud buffer.
						inter = 0;		//Reset interval
						writeData(bufferReadResult);
					} 

					else {		//Not loud enough; not a clap
						// Quiet buffers are saved only after a clip has started, so the trailing
						// quiet stays in the file until the cutoff.
						if (wasWriting) {
							inter += bufferReadResult;
							// Compares bytes against sampleRate. At 44100 Hz mono 16-bit that is
							// 44100 bytes, which is 22050 samples or 0.5 s.
							if (inter > sampleRate) {		//Enough quiet input since the last loud buffer
								wasWriting = false;
								closeFile(true);		//Close file and stop recording

								playRecording();
								break;
							} 

							else {
								writeData(bufferReadResult);
							}
						} 
					}
				}
			}
			// Leaves the state STOPPED with no AudioRecord, so reset() must run before another
			// prepare()/start().
			this.release();
		} else {
			Log.e(AudioRecorder.class.getName(), "start() called on illegal state");
			setState(State.ERROR);
		}
	}

	/**
	 * Method: playRecording()
	 * Overview: plays a modified version of recorded input
	 */
	private void playRecording() {		
		SoundTouch sound = new SoundTouch();
		if ((inputFilePath != null) && (outputFilePath != null) 
				&& !Thread.currentThread().isInterrupted()) {
			float tempo;
			int pitch;
			float rate;
			boolean quick;
			// Tempo and pitch depend on whose turn it is. The values go unchanged to the native
			// library.
			if (activity.whistlersTurn()) {
				tempo = 50;
				pitch = 10;
				rate = 0;
				quick = true;
			} else {
				tempo = 30;
				pitch = 8;
				rate = 0;
				quick = true;
			}

			sound.setSettings(tempo, pitch, rate, quick);
			sound.modulateSound(inputFilePath, outputFilePath);

			Log.e("IN RECORDER",  "TEST AND SET IS ABOUT TO BE CALLED");
			// Speaks the modified file only if the state change from LISTEN to TALK succeeds.
			if (activity.testAndSetState(RTB_MainActivity.State.LISTEN, RTB_MainActivity.State.TALK, true)) {
				Log.e("IN RECORDER",  "AFTER TEST AND SET");
				activity.talk(outputFilePath);
			}
		}		
	}

	/**
	 * Method:      writeData()
	 * Overview:    writes the read bytes of the buffer to the recording file
	 * @params (in)	bufferReadResult: number of bytes of the buffer to be written
	 * 
	 */
	private void writeData(int bufferReadResult) {
		// On IOException neither payloadSize nor wasWriting changes, so the header sizes count
		// only bytes that were written.
		try {
			this.randomAccessWriter.write(buffer, 0, bufferReadResult ); 
			this.payloadSize += bufferReadResult;
			wasWriting = true;
		} catch (IOException e) {
			Log.e(AudioRecorder.class.getName(), "Error occured in updateListener, recording is aborted");
			e.printStackTrace();
		}
	}

	/**
	 * Method: getShort()
	 * Overview: helper method using two bytes to return a short value
	 */
	private short getShort(byte argB1, byte argB2)
	{
		// argB1 is the low byte and is masked to stop sign extension, while argB2 carries the
		// sign. Example: (0x34, 0x12) gives 0x1234.
		return (short)(argB2 << 8 | (argB1 & 0xFF));
	}

	/**
	 * 
	 * Method:      reset()
	 * Overview:    Resets the recorder to the INITIALIZING state, as if it was just created.
	 * 
	 */
	public void reset() {
		try {
			// Does nothing in ERROR. Otherwise it rebuilds the recorder with the stored rate and
			// bufferSize, always mono 16-bit from the mic, and keeps the file paths.
			if (state != AudioRecorder.State.ERROR) {
				release();
				recorder = new AudioRecord(AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				setState(State.INITIALIZING);
			}
		} catch(Exception e) {
			Log.e(AudioRecorder.class.getName(), e.getMessage());
			state = State.ERROR;
		}
	}

	/**
	 * Method: closeFile()
	 * Overview: closes writing to output file
	 */
	private void closeFile(boolean stopRecording) {
		if (state == AudioRecorder.State.RECORDING) {
			try { 
				randomAccessWriter.seek(4);     // Write size to RIFF header
				// RIFF size is the file length minus 8, so 36 + data bytes. Example: payload 88200
				// gives 88236.
				randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
				randomAccessWriter.seek(40);    // Write size to Subchunk2Size field
				randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
				randomAccessWriter.close();
			} catch(IOException e) {
				Log.e(AudioRecorder.class.getName(), "I/O exception occured while closing output file");
				setState(State.ERROR);
			}
			// false keeps AudioRecord capturing. start() uses this when it drops a clip and
			// prepares a new file.
			if (stopRecording) {
				recorder.stop();
				setState(State.STOPPED);
			}
		} else {
			Log.e(AudioRecorder.class.getName(), "stop() called on illegal state");
			setState(State.ERROR);
		}
	}

	/**
	 * 
	 * Method:      release()
	 * Overview:    Releases the resources associated with the AudioRecorder object.
	 * 
	 * 
	 */
	private void release() {
		// Closes the file according to state. In READY only the header has been written.
		if (state == AudioRecorder.State.RECORDING) {
			this.closeFile(true);
		} 
		
		else if (state == AudioRecorder.State.READY) {
			try {
				randomAccessWriter.close(); // Close file
			} catch(IOException e) {
				Log.e(AudioRecorder.class.getName(), "I/O exception occured while closing output file");
				e.printStackTrace();
				setState(State.ERROR);
			}
		}
		
		if (wasWriting) {
			wasWriting = false;
		}
		
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		
		setState(State.STOPPED);
	}

	/**
	 * 
	 * Method:      getState()
	 * Overview:    returns current state of a given AudioRecorder object
	 *  
	 * @return      State object containing the current state from: {INITIALIZING, READY, RECORDING, ERROR, STOPPED}
	 * 
	 */
	public State getState() {
		return state;
	}

	private void setState(State state) {
		this.state = state;
	}
}
