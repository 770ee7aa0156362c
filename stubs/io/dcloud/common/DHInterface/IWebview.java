/*
 * Stand-in for the H5+ runtime's webview interface, as a feature sees it: the activity that
 * holds the page, and the way to hand script to the page. The runtime, or the example host,
 * implements it.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IWebview {
	Activity getActivity();

	void evalJS(String script);
}
