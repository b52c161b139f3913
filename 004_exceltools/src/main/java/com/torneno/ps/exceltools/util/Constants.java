/*
 * Holds two one-letter URL query parameter names and two browser length limits as shared
 * constants.
 */
package com.torneno.ps.exceltools.util;

public class Constants {

	public static final String URL_PARAM_TARGET = "t";
	public static final String URL_PARAM_INPUT = "i";
	public static final int BROWSER_PATH_LIMIT = 2048;
	public static final int BROWSER_URL_LIMIT = 2083; // maximum length of a URL

}
