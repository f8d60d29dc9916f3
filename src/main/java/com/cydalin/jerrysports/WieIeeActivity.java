/*
 * Shows a splash layout for two seconds, then opens RTB_MainActivity and finishes itself.
 * onDestroy drops the pending callback so the next activity is not started after this one is
 * destroyed early.
 */
package com.cydalin.jerrysports;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class WieIeeActivity extends Activity {
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.myxml);
		handler.postDelayed(new Runnable() {
			public void run() {
				startNextActivity();
			}
		}, 2000);
	}

	// 새로운 엑티비티로 넘어가기
	private void startNextActivity() {
        Log.e("CHECK PURCHASE LOG","START_NEXT_ACTIVITY CALLED");
		Intent i = new Intent(this, RTB_MainActivity.class);
		startActivity(i);
		finish();
	}	

	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}
}
