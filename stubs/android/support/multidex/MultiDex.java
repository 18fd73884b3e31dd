// Stand-in for android.support.multidex.MultiDex: nothing to install (the platform loads all dex
// files itself since API 21).
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

	private MultiDex() {
	}

	public static void install(Context context) {
	}
}
