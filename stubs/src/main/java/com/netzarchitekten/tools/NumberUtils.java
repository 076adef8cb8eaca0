/*
 * Stand-in for the number helper of the Netzarchitekten tools library
 * (com.netzarchitekten.tools), which can't be had: parsing with a default for null or bad text.
 */
package com.netzarchitekten.tools;

public class NumberUtils {

	public static Integer parse(String text, Integer defaultValue) {
		try {
			return text == null ? defaultValue : Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Long parse(String text, Long defaultValue) {
		try {
			return text == null ? defaultValue : Long.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Double parse(String text, Double defaultValue) {
		try {
			return text == null ? defaultValue : Double.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
