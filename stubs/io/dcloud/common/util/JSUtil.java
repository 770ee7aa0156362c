/*
 * Stand-in for the H5+ runtime's script helpers: the values that feature methods return to
 * page script, and the callback scripts handed to a page.
 */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtil {
	public static final int OK = 1;

	/** The value as a JS value: a quoted string literal when isString, else as it is. */
	public static String wrapJsVar(String value, boolean isString) {
		return isString ? JSONObject.quote(value) : value;
	}

	/** Hands the page the script that calls its callback callbackId with status and args. */
	public static void execCallback(IWebview webview, String callbackId, JSONArray args, int status, boolean keepCallback) {
		webview.evalJS("callback(" + JSONObject.quote(callbackId) + ", " + status + ", " + args + ", " + keepCallback + ");");
	}
}
