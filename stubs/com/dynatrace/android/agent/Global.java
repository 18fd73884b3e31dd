// Stand-in for the Dynatrace agent constants (com.dynatrace.android.agent.Global).
package com.dynatrace.android.agent;

public final class Global {

	public static final String LOG_PREFIX = "dtx";
	public static final boolean DEBUG = false;

	private Global() {
	}
}
