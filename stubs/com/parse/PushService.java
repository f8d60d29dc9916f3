package com.parse;

import android.app.Activity;
import android.content.Context;

/** Stand-in for Parse push: no server here, so no push arrives. */
public class PushService {
	/**
	 * Empty; Parse sets the activity opened by pushes.
	 */
	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
	}
}
