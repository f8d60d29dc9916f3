package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Stand-in for the Analytics tracker: logs each hit under the tag "EasyTracker"; nothing is sent. */
public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i("EasyTracker", "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i("EasyTracker", "stop " + activity.getClass().getSimpleName());
	}

	/**
	 * Only logs; real tracker sends to Analytics.
	 */
	public void send(Map<String, String> hit) {
		Log.i("EasyTracker", "hit " + hit);
	}
}
