/*
 * Lets the user pick the clap loudness threshold from a fixed list of levels. onCreate shows the
 * list in a spinner and selects the value stored under "recorderThreshold", defaulting to 5000.
 * Leaving through closeActivity or the back key writes the chosen level to the shared "preference"
 * store and passes it to AudioRecorder.setThreshold, so the recorder and the next launch both use
 * it; closeActivity2 leaves without saving.
 */
package com.cydalin.jerrysports;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;

public class AudioSetting extends Activity {

	Spinner spFrequency;
	private ArrayAdapter<Integer> adapter;

	/**
	 * The only levels that can be chosen; the value stored under "recorderThreshold" is one of
	 * these.
	 */
	Integer[] freqset ={1000, 1500,2000,2500,3000, 4000,5000,6000,7000,8000,9000,12000, 15000, 25000};
	int maxThreshold;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info2);
		spFrequency = (Spinner)findViewById(R.id.frequency);

		// Application of the Array to the Spinner
		adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, freqset);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		spFrequency.setAdapter(adapter);

		// 저장된 설정값 읽기
		SharedPreferences pref = getApplicationContext().getSharedPreferences("preference", Activity.MODE_PRIVATE);
		maxThreshold = pref.getInt("recorderThreshold", 5000);
		// Searches linearly for the stored threshold's index; with the default 5000 the loop stops
		// at index 6.
		int i = 0;
		while ((i < freqset.length) && (freqset[i].intValue() != maxThreshold)) {
			i++;
		}

		spFrequency.setSelection(i);
		// Updates the recorder's static threshold now, so it matches the stored setting even
		// before anything is saved here.
		AudioRecorder.setThreshold(maxThreshold);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	public void closeActivity(View v) {
		int val = (Integer)spFrequency.getSelectedItem();  

		SharedPreferences pref = getApplicationContext().getSharedPreferences("preference", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("recorderThreshold", val);
		editor.commit();
		
		AudioRecorder.setThreshold(val);
		finish();
	}

	public void closeActivity2(View v) {
		finish();		//Finish without saving settings
	}

	/**
	 * Handles the back key like closeActivity by saving the selection, and returns true only for
	 * that key, so other keys are left unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean goBack = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int val = (Integer)spFrequency.getSelectedItem();

			SharedPreferences pref = getApplicationContext().getSharedPreferences("preference", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("recorderThreshold", val);
			AudioRecorder.setThreshold(val);

			editor.commit();
			finish();
			goBack = true;
		}
		
		return goBack;
	}
}
