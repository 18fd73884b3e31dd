// Stand-in for the Dynatrace agent API (com.dynatrace.android.agent.Dynatrace): no monitoring.
package com.dynatrace.android.agent;

import android.webkit.WebView;

public final class Dynatrace {

	private Dynatrace() {
	}

	public static void registerWebView(WebView webView) {
	}
}
