/*
 * Wraps opencsv's CSVReader and passes both calls straight through. The wrapped class is named in
 * full because this class has the same simple name.
 */
package com.zalveza.sider.utils;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads comma separated rows through opencsv.
 */
public class CSVReader {

	private final au.com.bytecode.opencsv.CSVReader reader;

	public CSVReader(Reader reader) {
		this.reader = new au.com.bytecode.opencsv.CSVReader(reader);
	}

	/**
	 * The next row's fields, or null at the end.
	 */
	public String[] readNext() throws IOException {
		return reader.readNext();
	}

	public void close() throws IOException {
		reader.close();
	}
}
