// Small replacement for outside code that can't be had: a custom DB, its values kept in a properties file.
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A custom DB: String values stored under keys of several parts, kept in a file.
 */
public class DB {

	private File file;
	private Properties values = new Properties();

	DB(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				values.load(in);
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Stores a value and writes the file.
	 * @param key the parts of the key.
	 * @param value the value, stored as a String.
	 * @param type the type of the value; this replacement stores every value as a String.
	 * @throws IOException if the file cannot be written.
	 */
	public synchronized void setValue(String[] key, Object value, byte type) throws IOException {
		values.setProperty(String.join("/", key), String.valueOf(value));
		OutputStream out = new FileOutputStream(file);
		try {
			values.store(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a value.
	 * @param key the parts of the key.
	 * @return the value or null if none is stored.
	 * @throws IOException never by this replacement, whose values are read when the DB is opened.
	 */
	public synchronized Object getValue(String[] key) throws IOException {
		return values.getProperty(String.join("/", key));
	}
}
