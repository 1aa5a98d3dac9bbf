/*
 * Stand-in for the old Dropbox SDK (com.dropbox.client2): only the members this project calls,
 * written from its callers.
 */
package com.dropbox.client2;

/** The type of putFile's progress argument; the callers pass null. */
public interface ProgressListener {
}
