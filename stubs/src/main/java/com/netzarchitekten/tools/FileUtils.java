/*
 * Stand-in for the file helper of the Netzarchitekten tools library (com.netzarchitekten.tools),
 * which can't be had: copying streams and closing quietly.
 */
package com.netzarchitekten.tools;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		for (int n; (n = in.read(buffer)) > 0; total += n) {
			out.write(buffer, 0, n);
		}
		out.flush();
		return total;
	}

	/**
	 * Closes each one that isn't null and ignores errors.
	 */
	public static void close(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
