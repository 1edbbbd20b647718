/*
 * Reads a whole file into a buffer sized from file.length(); readFully throws EOFException if
 * fewer bytes arrive, and the finally block closes the stream either way.
 */
package com.renvelio.engine;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class RCatIOUtil {

	public static byte[] readFile(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}
}
