package com.parse;

import android.content.Context;

/** Stand-in for the Parse cloud back end: no server here, so initialising does nothing. */
public class Parse {
	/**
	 * Empty, unlike Parse, which sets up its SDK.
	 */
	public static void initialize(Context context, String applicationId, String clientKey) {
	}
}
