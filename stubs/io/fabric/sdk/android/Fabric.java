// Stand-in for io.fabric.sdk.android.Fabric (crash reporting SDK): starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

	private Fabric() {
	}

	public static void with(Context context, Kit... kits) {
	}
}
