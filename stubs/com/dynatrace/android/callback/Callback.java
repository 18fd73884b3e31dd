// Stand-in for the Dynatrace monitoring callbacks (com.dynatrace.android.callback.Callback):
// the hooks measure nothing and only hand on what they are given.
package com.dynatrace.android.callback;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import com.dynatrace.android.agent.AdkSettings;

import java.io.IOException;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public final class Callback {

	private Callback() {
	}

	/** Called for the application and for every activity; the agent keeps the application context. */
	public static void onCreate(Context context) {
		AdkSettings.getInstance().setContext(context.getApplicationContext());
	}

	public static void onStart(Activity activity) {
	}

	public static void onRestart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPostCreate(Activity activity) {
	}

	public static void onPostResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onClick_ENTER(View view) {
	}

	public static void onClick_EXIT() {
	}

	public static void onItemClick_ENTER(View view, int position) {
	}

	public static void onItemClick_EXIT() {
	}

	public static void onItemSelected_ENTER(View view, int position) {
	}

	public static void onItemSelected_EXIT() {
	}

	public static void onOptionsItemSelected_ENTER(MenuItem item) {
	}

	public static void onOptionsItemSelected_EXIT() {
	}

	public static void newInstance(HttpRequestBase request) {
	}

	/** Runs the request on the given client. */
	public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException, ClientProtocolException {
		return client.execute(request);
	}

	public static void openConnection(URLConnection connection) {
	}
}
