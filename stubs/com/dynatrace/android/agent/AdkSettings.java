// Stand-in for the Dynatrace agent settings (com.dynatrace.android.agent.AdkSettings): holds the
// application context handed over by Callback.onCreate.
package com.dynatrace.android.agent;

import android.content.Context;

public final class AdkSettings {

	private static final AdkSettings INSTANCE = new AdkSettings();

	private Context mContext;

	private AdkSettings() {
	}

	public static AdkSettings getInstance() {
		return INSTANCE;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
	}
}
