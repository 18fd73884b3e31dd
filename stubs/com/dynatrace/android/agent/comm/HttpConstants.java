// Stand-in for the Dynatrace agent's connection settings (com.dynatrace.android.agent.comm.HttpConstants).
package com.dynatrace.android.agent.comm;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;

public final class HttpConstants {

	public static boolean bGHttps = false;
	public static KeyManager[] keyMgrs;
	public static KeyStore keyStore;
	public static boolean bGHttpsAnyCert = false;
	public static String CookieString;

	private HttpConstants() {
	}
}
