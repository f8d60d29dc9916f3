/*
 * Java bindings to the native "soundtouch" library, loaded once when this class is initialized.
 */
package com.cydalin.jerrysports;

public final class SoundTouch {
	static {
		System.loadLibrary("soundtouch");
	}
	
	public final native String getVersionString();
	public final native void setSettings(float newTempo, int newPitchSemi,
			float newRate, boolean quickSeek);		
	public final native void modulateSound(String inputFile, String outputFile);
}
