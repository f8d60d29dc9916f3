/*
 * Builds the dialog that is shown when the main activity resumes, using a static flag that records
 * whether it is open. Closing it with Ok, the back key or a touch outside clears the flag and
 * restarts the main activity's blink-eye animation with its default sound. isShown and setShown
 * let other code read or reset that flag.
 */
package com.cydalin.jerrysports;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class onResumeDialog extends DialogFragment {
	/**
	 * Static, so the flag survives re-creation of the fragment and is shared by every instance.
	 */
	private static boolean isShown = false;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		isShown = true;
		final RTB_MainActivity activity = (RTB_MainActivity)getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.activity_resume_message)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				isShown = false;
				activity.playAnimation(RTB_MainActivity.BLINK_EYE,"blink_eye_1_" ,R.raw.default_soundnew);
				dialog.dismiss();
			}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean goBack = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					isShown = false;
					activity.playAnimation(RTB_MainActivity.BLINK_EYE,"blink_eye_1_" ,R.raw.default_soundnew);
					dialog.dismiss();
					goBack = true;
				}
				
				return goBack;
			}
		});

		return builder.create();
	}

	/**
	 * Runs when the dialog is cancelled rather than dismissed through Ok or the key listener, and
	 * repeats the same reset and animation.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// A touch outside closes the dialog just as Ok does.
		isShown = false;
		((RTB_MainActivity)getActivity()).playAnimation(RTB_MainActivity.BLINK_EYE,"blink_eye_1_" ,R.raw.default_soundnew);
	}
	
	public static boolean isShown() {
		return isShown;
	}
	
	public static void setShown(boolean val) {
		isShown = val;
	}
}
