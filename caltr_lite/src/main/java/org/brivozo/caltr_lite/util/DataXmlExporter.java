/*
 * Writes the given tables of one SQLite database as a single UTF-8 XML file on external storage.
 * export creates the target directory, writes a database element, then for each table queries
 * every row and writes it as an empty row element. Names and values pass through escape, and the
 * writer is closed in finally even when a write fails.
 */
package org.brivozo.caltr_lite.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Dumps tables to <external storage>/<dir>/<fileName>.xml: one element per table holding one
 * "row" element per row, with one attribute per non-null column.
 */
public class DataXmlExporter {
	private SQLiteDatabase db;
	private String dir;
	private String fileName;

	public DataXmlExporter(SQLiteDatabase db, String dir, String fileName) {
		this.db = db;
		this.dir = dir;
		this.fileName = fileName;
	}

	public void export(String dbName, String[] tables) throws IOException {
		File dirFile = new File(Environment.getExternalStorageDirectory(), dir);
		dirFile.mkdirs();
		Writer out = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(new File(dirFile, fileName + ".xml")), "UTF-8"));
		try {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<database name=\"" + escape(dbName) + "\">\n");
			for (String table : tables) {
				out.write("<table name=\"" + escape(table) + "\">\n");
				Cursor c = db.rawQuery("select * from " + table, null);
				while (c.moveToNext()) {
					out.write("<row");
					for (int i = 0; i < c.getColumnCount(); i++) {
						// NULL columns get no attribute, while an empty string still gives
						// attr="".
						if (!c.isNull(i)) {
							out.write(" " + c.getColumnName(i) + "=\"" + escape(c.getString(i)) + "\"");
						}
					}
					out.write("/>\n");
				}
				c.close();
				out.write("</table>\n");
			}
			out.write("</database>\n");
		} finally {
			out.close();
		}
	}

	/**
	 * The ampersand goes first so entities added later are not escaped again: "a<b" becomes
	 * "a&lt;b", not "a&amp;lt;b".
	 */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
