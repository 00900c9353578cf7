package org.eclipse.embedcdt.core;

public class StringUtils {

	/** Joins the strings with the separator between each two, e.g. {"a", "b"} and " " give "a b". */
	public static String join(String[] strings, String separator) {
		return String.join(separator, strings);
	}
}
