/*
 * Checks in the background whether a server answers the text true at its /home path. It reports
 * the result to one optional listener as a "ping" property change.
 */
package at.garlavia.tshop.sync;

import android.os.AsyncTask;

import com.dynatrace.android.callback.Callback;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.net.URLConnection;

/**
 * Pings a tshop server
 */
public class PingTask extends AsyncTask<Void, Void, Void> {
	private PropertyChangeListener l;
	private String url;

	public PingTask(String url) {
		this.url = url;
	}

	/**
	 * Sets the property change listener
	 * 
	 * @param l
	 *            property change listener
	 */
	public void setPropertyChangeListener(PropertyChangeListener l) {
		this.l = l;
	}

	private void fireChangeListener(boolean b) {
		if (l != null) {
			l.propertyChange(new PropertyChangeEvent(this, "ping", false, b));
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		String sAddr = url;

		if ((sAddr != null)&&(!sAddr.equals(""))) {
			// The listener first gets false and later gets true only when the first four bytes
			// read equal "true"; a shorter read, other content or any exception leaves false as
			// the last event.
			fireChangeListener(false);

			try {
				URLConnection con = new URL(sAddr + "/home").openConnection();
				Callback.openConnection(con);
				byte[] buf = new byte[4];

				con.getInputStream().read(buf, 0, 4);

				if (new String(buf).equals("true")) {
					fireChangeListener(true);
				}
			} catch (Exception ex) {
			}
		}

		return null;
	}
}
