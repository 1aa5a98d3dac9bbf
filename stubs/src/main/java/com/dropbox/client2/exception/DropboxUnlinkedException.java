/*
 * Stand-in for the old Dropbox SDK (com.dropbox.client2): only the members this project calls,
 * written from its callers.
 */
package com.dropbox.client2.exception;

/** The session holds no access token. */
public class DropboxUnlinkedException extends DropboxException {

	public DropboxUnlinkedException() {
		super("unlinked");
	}
}
