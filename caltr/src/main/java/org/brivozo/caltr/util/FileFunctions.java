/*
 * Copies file contents between streams or paths, and reads a raw resource into a list of lines.
 * The String and File overloads open a FileInputStream and a FileOutputStream and pass them to the
 * channel copy. Each copy closes its channels or streams in finally blocks, whether or not it
 * succeeds.
 */
package org.brivozo.caltr.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class FileFunctions {
	/**
	 * Moves the whole source, from position 0 up to its current size, in one transferTo call.
	 */
	public static void copyFile(FileInputStream fromFile, FileOutputStream toFile)
			throws IOException {
		FileChannel fromChannel = null;
		FileChannel toChannel = null;
		try {
			fromChannel = fromFile.getChannel();
			toChannel = toFile.getChannel();
			fromChannel.transferTo(0, fromChannel.size(), toChannel);
		} finally {
			try {
				if (fromChannel != null) {
					fromChannel.close();
				}
			} finally {
				if (toChannel != null) {
					toChannel.close();
				}
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1. It then flushes and closes the output
	 * and closes the input, and each close runs even if the step before it threw.
	 */
	public static void copyFile(InputStream fromFile, OutputStream toFile)
			throws IOException {
		try {
			byte[] buf = new byte[1024];
			int len;
			while ((len = fromFile.read(buf)) > 0) {
				toFile.write(buf, 0, len);
			}
		} finally {
			try {
				if (toFile != null) {
					try {
						toFile.flush();
					} finally {
						toFile.close();
					}
				}
			} finally {
				if (fromFile != null) {
					fromFile.close();
				}
			}
		}
	}

	public static void copyFile(String fromFile, String toFile)
			throws IOException {
		// Both arguments are FileInputStream and FileOutputStream, so Java picks the more specific
		// channel overload, not the stream one.
		copyFile(new FileInputStream(fromFile), new FileOutputStream(toFile));
	}

	public static void copyFile(File fromFile, File toFile) throws IOException {
		copyFile(new FileInputStream(fromFile), new FileOutputStream(toFile));
	}

	/**
	 * Decodes with the platform default charset. On an IOException it logs and returns the lines
	 * read so far, so a failed read gives a partial or empty list rather than an exception.
	 */
	public static ArrayList<String> readlines(Context ctx, int id) {
		InputStream is = ctx.getResources().openRawResource(id);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		ArrayList<String> result = new ArrayList<String>();

		String line;
		try {
			while ((line = reader.readLine()) != null) {
				result.add(line);
			}
		} catch (IOException e) {
			Log.e("SANDWICH", "Cannot read file with id " + id + " error: " + e.getMessage());
		}

		return result;
	}
}
