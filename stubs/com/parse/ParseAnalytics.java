package com.parse;

import android.content.Intent;

/** Stand-in for Parse analytics: no server here, so nothing is tracked. */
public class ParseAnalytics {
	/**
	 * Empty; Parse would record an app-open event.
	 */
	public static void trackAppOpened(Intent intent) {
	}
}
