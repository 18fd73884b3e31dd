package at.garlavia.tshop;

import android.app.Application;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.dynatrace.android.callback.Callback;

import io.fabric.sdk.android.Fabric;

public class TabShopApplication extends Application {

	@Override
	public void onCreate() {
		// Crash reporting is set up here, before any activity is created.
		Callback.onCreate(this);
		super.onCreate();
		MultiDex.install(this);
		Fabric.with(this, new Crashlytics());
	}
}
