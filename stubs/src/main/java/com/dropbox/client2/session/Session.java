/*
 * Stand-in for the old Dropbox SDK (com.dropbox.client2): only the members this project calls,
 * written from its callers.
 */
package com.dropbox.client2.session;

public interface Session {

	enum AccessType {
		APP_FOLDER
	}

	/** Whether the session holds an access token. */
	boolean isLinked();
}
