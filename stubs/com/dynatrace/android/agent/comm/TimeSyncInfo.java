// Stand-in for the Dynatrace agent's time sync record (com.dynatrace.android.agent.comm.TimeSyncInfo).
package com.dynatrace.android.agent.comm;

public class TimeSyncInfo {

	/** Request send time, agent time. */
	public long t1;
	/** Response receive time, agent time. */
	public long t2;
}
