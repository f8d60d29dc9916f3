/*
 * Shows an info screen whose header strip and back button are sized from two scale factors passed
 * in the launching Intent. onCreate sets the text typeface and computes all sizes and margins from
 * those factors. The activity finishes itself in onStop as well as from the back button, so it is
 * dropped from the back stack once it is no longer visible.
 */
package com.cydalin.jerrysports;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class InfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);

		Intent i = getIntent();
		// Both factors default to 0 when the extras are absent, which would make every computed
		// size and margin below zero except the strip width.
		float topY = i.getFloatExtra("com.cydalin.jerrybrothers.topY", 0);
		float leftX = i.getFloatExtra("com.cydalin.jerrybrothers.leftX", 0);
		float defMargin = 4 * topY;		// 상하좌우 간격
		float buttonWidth = 55 * leftX;
		float buttonHeight = 32  * topY;
		// MATCH_PARENT is a negative flag value, not a size, and the cast back to int keeps it
		// intact for the layout params.
		float backWidth = LayoutParams.MATCH_PARENT;
		float backHeight = 37 * topY;

		TextView txt = (TextView)findViewById(R.id.infoTxt);
		txt.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_ultralight.ttf"));

		Button backButton = (Button)findViewById(R.id.backButton);
		ImageView backImg = (ImageView)findViewById(R.id.backimg);

		// 상단 배경 띠 크기 설정하기
		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams((int)backWidth, (int)backHeight);
		backImg.setLayoutParams(imgParams);

		// 뒤로가기 가기 설정하기
		imgParams = new RelativeLayout.LayoutParams((int)buttonWidth, (int)buttonHeight);
		imgParams.leftMargin = (int)defMargin;
		imgParams.topMargin = (int)defMargin;
		backButton.setLayoutParams(imgParams);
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
		// Finishing here closes the screen whenever it stops, so returning to the app never shows
		// it again.
		finish();
	}

	// 뒤로가기 버튼은 닫기.
	public void back(View v) {
		finish();
	}
}
