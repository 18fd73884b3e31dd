package at.garlavia.tshop;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.dynatrace.android.callback.Callback;

import io.fabric.sdk.android.Fabric;

public class TabShopApplication extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex is installed before any class of a secondary dex file is loaded.
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		// Crash reporting is set up here, before any activity is created.
		Callback.onCreate(this);
		super.onCreate();
		Fabric.with(this, new Crashlytics());
	}
}
