/*
 * Stand-in for the old Dropbox SDK (com.dropbox.client2): only the members this project calls,
 * written from its callers.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException(String message) {
		super(message);
	}
}
