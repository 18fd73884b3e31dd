/*
 * A single shared holder of settings for syncing with a server. It keeps the server URL and
 * credentials, the local server port and credentials, the sync interval in milliseconds, the last
 * sync time per data type, and send and receive switches. Changes to `sendSync`, `receiveSync`,
 * `syncInterval` and `serverPort` are reported to registered listeners. `loadSettings` and
 * `storeSettings` move all fields to and from `SharedPreferences`. Passwords are kept only as MD5
 * hex digests.
 */
package at.garlavia.tshop.model;

import android.content.SharedPreferences;
import android.util.Log;

import at.garlavia.tshop.log.CrashLog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

public class SyncSettings
{
	public static final String DISCOUNT_CMD = "discount";
	public static final String HOME_CMD = "home";
	public static final String INVOICE_CMD = "invoice";
	public static final String STOCK_CMD = "stock";
	public static final String TAX_CMD = "tax";
	private static final SyncSettings instance = new SyncSettings();
	/**
	 * Listeners are called synchronously, in registration order, on the thread that calls the
	 * setter.
	 */
	private final ArrayList<PropertyChangeListener> listener = new ArrayList<>();
	private boolean sendSync = false;
	private String syncServerUrl = "";
	/**
	 * 10 × 60 × 1000 = 600000 ms, which is ten minutes.
	 */
	private int syncInterval = 10 * 60 * 1000; // def. every 10 minutes
	/**
	 * The last sync times default to the epoch until they are loaded or set.
	 */
	private Date lastStockSync = new Date(0);
	private Date lastTaxSync = new Date(0);
	private Date lastDiscountSync = new Date(0);
	private String clUser = "", clPwd = "";
	private boolean receiveSync = false;
	private int serverPort = 8080;
	private String srvUser = "", srvPwd = "";

	public enum SyncCommand
	{
		STOCK, INVOICE, TAX, DISCOUNT, HOME
	}

	public static SyncSettings getInstance()
	{
		return instance;
	}

	private void firePropertyChangeEvent(PropertyChangeEvent evt)
	{
		for (PropertyChangeListener l : listener)
		{
			l.propertyChange(evt);
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		listener.add(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		listener.remove(l);
	}

	public Date getLastStockSync()
	{
		return lastStockSync;
	}

	public void setLastStockSync(Date lastStockSync)
	{
		this.lastStockSync = lastStockSync;
	}

	public Date getLastTaxSync()
	{
		return lastTaxSync;
	}

	public void setLastTaxSync(Date lastTaxSync)
	{
		this.lastTaxSync = lastTaxSync;
	}

	public Date getLastDiscountSync()
	{
		return lastDiscountSync;
	}

	public void setLastDiscountSync(Date lastDiscountSync)
	{
		this.lastDiscountSync = lastDiscountSync;
	}

	public String getClUser()
	{
		return clUser;
	}

	public void setClUser(String clUser)
	{
		this.clUser = clUser;
	}

	public String getClPwd()
	{
		return clPwd;
	}

	/**
	 * The password is trimmed and then replaced by the lowercase hex form of its MD5 digest, so
	 * the field never holds the plain text. If MD5 is unavailable, the error is logged and the
	 * previous value stays.
	 */
	public void setClPwd(String s)
	{
		s = s.trim();
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes(), 0, s.length());
			String md5 = new BigInteger(1, md.digest()).toString(16);
			this.clPwd = md5;
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
	}

	public String getSrvUser()
	{
		return srvUser;
	}

	public void setSrvUser(String srvUser)
	{
		this.srvUser = srvUser;
	}

	public String getSrvPwd()
	{
		return srvPwd;
	}

	/**
	 * Same hashing as `setClPwd`, applied to the server password.
	 */
	public void setSrvPwd(String s)
	{
		s = s.trim();
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes(), 0, s.length());
			String md5 = new BigInteger(1, md.digest()).toString(16);
			this.srvPwd = md5;
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}
	}

	public boolean isSendSync()
	{
		return sendSync;
	}

	public void setSendSync(boolean sendSync)
	{
		boolean old = this.sendSync;
		this.sendSync = sendSync;
		// The event fires only on a real change, so setting the same value again notifies no one.
		if (old != sendSync) firePropertyChangeEvent(new PropertyChangeEvent(this, "sendSync", old, sendSync));
	}

	public String getSyncServerUrl()
	{
		return syncServerUrl;
	}

	public String getSyncServerUrl(SyncCommand cmd)
	{
		String url = "";

		try
		{
			URL baseUrl = new URL(syncServerUrl);
			String cmdName = "";

			switch (cmd)
			{
				case HOME:
					cmdName = "home";
					break;
				case STOCK:
					cmdName = "stock";
					break;
				case INVOICE:
					cmdName = "invoice";
					break;
				case TAX:
					cmdName = "tax";
					break;
				case DISCOUNT:
					cmdName = "discount";
					break;
			}

			URL cmdUrl = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), baseUrl.getFile() + "/" + cmdName);
			url = cmdUrl.toString();
			Log.d("TabShop", cmdUrl.toString());
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			CrashLog.getInstance().logException(e);
		}

		return url;
	}

	public void setSyncServerUrl(String syncServerUrl)
	{
		this.syncServerUrl = syncServerUrl;
	}

	public boolean isReceiveSync()
	{
		return receiveSync;
	}

	public void setReceiveSync(boolean receiveSync)
	{
		boolean old = this.receiveSync;
		this.receiveSync = receiveSync;
		if (old != receiveSync) firePropertyChangeEvent(new PropertyChangeEvent(this, "receiveSync", old, receiveSync));
	}

	public int getSyncInterval()
	{
		return syncInterval;
	}

	public void setSyncInterval(int syncInterval)
	{
		int old = this.syncInterval;
		this.syncInterval = syncInterval;
		if (old != syncInterval) firePropertyChangeEvent(new PropertyChangeEvent(this, "syncInterval", old, syncInterval));
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{

		// Ports below 0 or above 65000 fall back to 8080 before the change check. So setting 70000
		// while already at 8080 fires no event.
		if (serverPort < 0 || serverPort > 65000) serverPort = 8080;

		int old = this.serverPort;
		this.serverPort = serverPort;
		if (old != serverPort) firePropertyChangeEvent(new PropertyChangeEvent(this, "serverPort", old, serverPort));
	}

	/**
	 * Loading runs through the setters. Listeners therefore hear about `receiveSync`, `sendSync`,
	 * `syncInterval` and `serverPort` whenever the stored values differ from the current ones.
	 */
	public void loadSettings(SharedPreferences sp)
	{
		setLastStockSync(new Date(sp.getLong("lastStockSync", 0)));
		setLastTaxSync(new Date(sp.getLong("lastTaxSync", 0)));
		setLastDiscountSync(new Date(sp.getLong("lastDiscountSync", 0)));
		setReceiveSync(sp.getBoolean("receiveSync", false));
		setSendSync(sp.getBoolean("sendSync", false));
		setSyncInterval(sp.getInt("syncInterval", 10 * 60 * 1000)); // def. every 10 minutes
		setClUser(sp.getString("clUser", ""));
		// The stored value is already a digest written by `storeSettings`. It is assigned directly
		// because `setClPwd` would hash it a second time.
		clPwd = sp.getString("clPwd", "");
		setSrvUser(sp.getString("srvUser", ""));
		// Assigned directly for the same reason as `clPwd`: going through `setSrvPwd` would hash
		// the stored digest again.
		srvPwd = sp.getString("srvPwd", "");
		setSyncServerUrl(sp.getString("syncServerUrl", ""));
		setServerPort(sp.getInt("serverPort", 8080));
	}

	public void storeSettings(SharedPreferences sp)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("lastStockSync", getLastStockSync().getTime());
		editor.putLong("lastTaxSync", getLastTaxSync().getTime());
		editor.putLong("lastDiscountSync", getLastDiscountSync().getTime());
		editor.putBoolean("receiveSync", isReceiveSync());
		editor.putBoolean("sendSync", isSendSync());
		editor.putInt("syncInterval", getSyncInterval());
		editor.putString("clUser", getClUser());
		editor.putString("clPwd", getClPwd());
		editor.putString("srvUser", getSrvUser());
		editor.putString("srvPwd", getSrvPwd());
		editor.putString("syncServerUrl", getSyncServerUrl());
		editor.putInt("serverPort", getServerPort());
		// `commit` writes synchronously and blocks until the preferences are saved.
		editor.commit();
	}
}
