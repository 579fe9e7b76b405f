/*
 * Shared singleton that strips "..", "/" and "\" from a string, so "../../esc" becomes "esc".
 */
package com.calvodex.integrations;

public class SecurityUtil {

	private static SecurityUtil instance = new SecurityUtil();

	public static SecurityUtil getInstance() {
		return instance;
	}

	public String removeDirectoryTraversalChars(String value) {
		return value.replace("..", "").replace("/", "").replace("\\", "");
	}
}
