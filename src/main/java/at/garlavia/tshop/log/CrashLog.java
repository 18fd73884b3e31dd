package at.garlavia.tshop.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends log lines and stack traces to crash.log in the files location. Until a usable path is
 * set, entries go to logcat only. Never throws, since it is called from catch blocks.
 */
public class CrashLog
{
	private static final CrashLog instance = new CrashLog();
	private File logFile = null;

	public static CrashLog getInstance()
	{
		return instance;
	}

	public synchronized void setPath(String dir)
	{
		if (dir == null || dir.trim().equals(""))
		{
			logFile = null;
		}
		else
		{
			logFile = new File(dir, "crash.log");
		}
	}

	public void logString(String s)
	{
		Log.d("TabShop", "" + s);
		write(s, null);
	}

	public void logException(Throwable e)
	{
		Log.e("TabShop", "" + e, e);
		write(String.valueOf(e), e);
	}

	private synchronized void write(String s, Throwable e)
	{
		if (logFile == null) return;
		try
		{
			PrintWriter out = new PrintWriter(new FileWriter(logFile, true));
			out.println(new Date() + ": " + s);
			if (e != null) e.printStackTrace(out);
			out.close();
		}
		catch (Exception ex)
		{
			Log.e("TabShop", "CrashLog: " + ex);
		}
	}
}
