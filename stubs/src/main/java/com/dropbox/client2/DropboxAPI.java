/*
 * Stand-in for the old Dropbox SDK (com.dropbox.client2): only the members this project calls,
 * written from its callers.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Uploads go to a local folder: <java.io.tmpdir>/dropbox-standin<path>. */
public class DropboxAPI<S extends Session> {

	public static class Entry {
		public String rev;
	}

	private final S mSession;

	public DropboxAPI(S session) {
		mSession = session;
	}

	public S getSession() {
		return mSession;
	}

	/** Stores length bytes of the stream at path; parentRev and listener are not used here. */
	public Entry putFile(String path, InputStream is, long length, String parentRev,
			ProgressListener listener) throws DropboxException {
		if (!mSession.isLinked()) throw new DropboxUnlinkedException();
		File file = new File(System.getProperty("java.io.tmpdir"), "dropbox-standin" + path);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while (length > 0 && (n = is.read(buf, 0, (int) Math.min(buf.length, length))) != -1) {
				out.write(buf, 0, n);
				length -= n;
			}
		} catch (IOException e) {
			throw new DropboxException(e.toString());
		}
		Entry entry = new Entry();
		entry.rev = Long.toHexString(file.lastModified());
		return entry;
	}
}
