package at.garlavia.tshop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.garlavia.tshop.log.CrashLog;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.sync.PingTask;
import at.garlavia.tshop.sync.SyncClientTask;

import com.dynatrace.android.callback.Callback;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class SyncSettingsActivity extends Activity {

	/**
	 * Holds the last test sync started, so onDestroy can cancel it; each button click replaces it
	 * without cancelling the earlier task.
	 */
	private SyncClientTask syncTask;
	private PingTask pingTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The Callback calls bracket lifecycle steps and click handlers for the monitoring
		// library; each handler pairs onClick_ENTER with onClick_EXIT.
		Callback.onCreate(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_settings);
		Utils.setTitle(this);
		
		((CheckBox) findViewById(R.id.cb_client)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				// Reads both checkboxes, so the same body serves either box.
				updateSettingVisibility();
				Callback.onClick_EXIT();
			}});
		
		((CheckBox) findViewById(R.id.cb_server)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Callback.onClick_ENTER(v);
				updateSettingVisibility();
				Callback.onClick_EXIT();
			}});
		
		((Button) findViewById(R.id.testSync)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Callback.onClick_ENTER(arg0);
				// The dialog is handed to the task; this handler never dismisses it.
				ProgressDialog progress = ProgressDialog.show(SyncSettingsActivity.this, "Sync", "Sync", true);
				// The device's ANDROID_ID is passed to the sync client as its identifier.
				String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			
				syncTask = new SyncClientTask(progress, android_id);
				syncTask.execute();
				Callback.onClick_EXIT();
			}
		});
		
		((EditText)findViewById(R.id.srv_port)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// A number outside 1..65000 is replaced by 8080, so "70000" or "0" becomes
					// "8080".
					int y = Integer.parseInt(s.toString());
					if (y <= 0 || y > 65000) {
						// no feasible port:
						s.clear();
						s.append("" + 8080);
					}
				} catch (Exception ex) {
					// Non-numeric or empty text clears the field; onStop then fails to parse it
					// and keeps the stored port.
					s.clear();
				}
			}
		});
		
		((EditText)findViewById(R.id.srv_port)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		
		((EditText)findViewById(R.id.cl_server_adr)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String addr = ((EditText)findViewById(R.id.cl_server_adr)).getText().toString();
				if (!addr.startsWith("http://") && !addr.startsWith("https://") && !addr.trim().equals("")) {
					((EditText)findViewById(R.id.cl_server_adr)).setText("http://" + addr);
				}
				pingServer();
			}
		});
		((EditText)findViewById(R.id.srv_port)).setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false lets the field still handle the key; this runs before the key
				// reaches the text, so the label can show the port as it was before that key.
				updateLocalAddressInfo();
				return false;
			}
		});	
	}
	
	private void updateLocalAddressInfo() {
		// Only the first non-loopback IPv4 address is shown; with none, the label keeps its
		// previous text.
		String[] addr = getLocalIpAddress();
		if (addr.length > 0) {
			((TextView)findViewById(R.id.localServerAddress)).
				setText("http://" + addr[0] + ":" + ((EditText)findViewById(R.id.srv_port)).getText());	
		}
	}
	
	public String[] getLocalIpAddress() {
	    // Gathers every non-loopback IPv4 address across all interfaces in enumeration order; on
	    // SocketException it logs and returns what was gathered so far, possibly an empty array,
	    // never null.
	    ArrayList<String> addr = new ArrayList<String>();
		try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                
	                // IPv6 and loopback addresses are skipped.
	                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
	                    addr.add(inetAddress.getHostAddress());
	                }
	            }
	        }
	    } catch (SocketException ex) {
	    	CrashLog.getInstance().logException(ex);
	    }
		return addr.toArray(new String[]{});
	}

	private void updateSettingVisibility() {
		// GONE removes a box from the layout entirely, not just from view.
		if (((CheckBox)findViewById(R.id.cb_client)).isChecked()) {
			((LinearLayout)findViewById(R.id.box_client_settings)).setVisibility(LinearLayout.VISIBLE);
		} else {
			((LinearLayout)findViewById(R.id.box_client_settings)).setVisibility(LinearLayout.GONE);
		}
		if (((CheckBox)findViewById(R.id.cb_server)).isChecked()) {
			((LinearLayout)findViewById(R.id.box_server_settings)).setVisibility(LinearLayout.VISIBLE);
		} else {
			((LinearLayout)findViewById(R.id.box_server_settings)).setVisibility(LinearLayout.GONE);
		}
	}

	
	/**
	 * Password fields are not filled here, so a blank password field in onStop means "keep the
	 * stored password".
	 */
	@Override
	protected void onResume() {
		((CheckBox)findViewById(R.id.cb_client)).setChecked(SyncSettings.getInstance().isSendSync());
		((CheckBox)findViewById(R.id.cb_server)).setChecked(SyncSettings.getInstance().isReceiveSync());
		
		((EditText)findViewById(R.id.cl_user)).setText(SyncSettings.getInstance().getClUser());
		((EditText)findViewById(R.id.cl_server_adr)).setText(SyncSettings.getInstance().getSyncServerUrl());
		
		((EditText)findViewById(R.id.cl_freq)).setText(Integer.toString((SyncSettings.getInstance().getSyncInterval()/1000)));
		((EditText)findViewById(R.id.srv_port)).setText(Integer.toString(SyncSettings.getInstance().getServerPort()));
		
		((EditText)findViewById(R.id.srv_user)).setText(SyncSettings.getInstance().getSrvUser());
		
		updateSettingVisibility();
		updateLocalAddressInfo();
		pingServer();
		
		Callback.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		SyncSettings.getInstance().setSendSync(((CheckBox)findViewById(R.id.cb_client)).isChecked());
		SyncSettings.getInstance().setReceiveSync(((CheckBox)findViewById(R.id.cb_server)).isChecked());
		
		String clPwd = ((EditText)findViewById(R.id.cl_pwd)).getText().toString();
		if (!clPwd.trim().equals("")) {
			SyncSettings.getInstance().setClPwd(clPwd);
		}
		// 60 is used only if parsing fails, and then passes the check below: "abc" stores 60000
		// ms, "30" stores 30000, and "10" is below 20 and keeps the stored interval.
		int freq = 60;
		try {
			freq = Integer.parseInt(((EditText)findViewById(R.id.cl_freq)).getText().toString());
		} catch (NumberFormatException ex) {}

		if (freq >= 20)
			SyncSettings.getInstance().setSyncInterval(freq *1000);
		
		SyncSettings.getInstance().setClUser(((EditText)findViewById(R.id.cl_user)).getText().toString());
		SyncSettings.getInstance().setSyncServerUrl(((EditText)findViewById(R.id.cl_server_adr)).getText().toString());
	
		try {
			int srvPort = Integer.parseInt(((EditText)findViewById(R.id.srv_port)).getText().toString());
			// Only ports 1..65000, as the field accepts them, are saved here. Anything else keeps the stored port.
			if (srvPort > 0 && srvPort <= 65000)
				SyncSettings.getInstance().setServerPort(srvPort);
		} catch (Exception ex) {}
		
		String srvPwd = ((EditText)findViewById(R.id.srv_pwd)).getText().toString();
		if (!srvPwd.trim().equals("")) {
			SyncSettings.getInstance().setSrvPwd(srvPwd);
		}
		SyncSettings.getInstance().setSrvUser(((EditText)findViewById(R.id.srv_user)).getText().toString());
		
		// Must come after all setters, or the values edited above are not persisted.
		SyncSettings.getInstance().storeSettings(getSharedPreferences("Preferences", MODE_PRIVATE));
		
		Callback.onStop(this);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the running task; clearing the field drops the reference.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (pingTask != null) {
			pingTask.cancel(true);
			pingTask = null;
		}
		super.onDestroy();
	}
	
	// shows the server address in red until a ping succeeds, then in green
	private void pingServer() {
		// Null if the layout lacks the field, in which case no ping is started.
		final EditText et = (EditText) findViewById(R.id.cl_server_adr);
		if (et != null) {
			et.setTextColor(Color.RED);
			// Cancels and replaces any earlier ping task; only the latest one may turn the field green.
			if (pingTask != null)
				pingTask.cancel(true);
			pingTask = new PingTask(et.getText().toString());
			pingTask.setPropertyChangeListener(new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					// The new value of the event is read as a Boolean; false leaves the field red.
					Boolean success = (Boolean) event.getNewValue();
					if (success) {
						// The listener may be called off the UI thread, so the colour change is
						// posted to it.
						SyncSettingsActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Compared on the UI thread, where pingTask is reassigned, so a
								// replaced task that succeeds late has no effect.
								if (event.getSource() == pingTask)
									et.setTextColor(Color.GREEN);
							}
						});
					}
				}
			});
			pingTask.execute();
		}
		
	}

	@Override
	public void onPause() {
		Callback.onPause(this);
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle bundle) {
		Callback.onPostCreate(this);
		super.onPostCreate(bundle);
	}

	@Override
	public void onPostResume() {
		Callback.onPostResume(this);
		super.onPostResume();
	}

	@Override
	public void onRestart() {
		Callback.onRestart(this);
		super.onRestart();
	}

	@Override
	public void onStart() {
		Callback.onStart(this);
		super.onStart();
	}
}
