package com.norrelin.utils;

/**
 * The app's storage folder, ending with '/'. GapViewClient sets it when the web view is made.
 */
public class AppStoragePath {
	public static String appStoragePath;
}
