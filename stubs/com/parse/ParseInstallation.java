package com.parse;

/** Stand-in for the Parse installation record: no server here, so nothing is saved. */
public class ParseInstallation {
	private static final ParseInstallation current = new ParseInstallation();

	public static ParseInstallation getCurrentInstallation() {
		return current;
	}

	/**
	 * Empty; Parse saves the installation to its server.
	 */
	public void saveInBackground() {
	}
}
