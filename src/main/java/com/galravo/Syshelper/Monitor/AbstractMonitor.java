package com.galravo.Syshelper.Monitor;

import android.support.annotation.NonNull;

import com.galravo.utils.VayoLog;

import java.util.logging.Level;

/**
 * Base class responsible for device status changes monitoring.
 */
public abstract class AbstractMonitor implements Comparable<AbstractMonitor>, Runnable {
	/**
	 * Represent a lowest possible delay until the next monitor hit.
	 */
	private static final long MINIMAL_INTERVAL = 100;
	/**
	 * Monitor type of the current monitor.
	 */
	private MonitorType mMonitorType;
	/**
	 * Monitor hit interval in milliseconds.
	 */
	private long mInteval = 0;
	/**
	 * Next monitor thread executing time. This fields is used by {@link com.galravo.Syshelper.Monitor.MonitorDispatcher}
	 * to determine when to call updated on current monitor.
	 */
	private long mNexRunTime = 0;

	/**
	 * Describes why the requested interval was adjusted on initialization, or null if it was not.
	 */
	private String mError = null;
	/**
	 * A flag telling whether monitor hits are executed on the monitor thread.
	 */
	protected boolean mRunAsync = false;
	/**
	 * Thread used for executing {@link AbstractMonitor} hits asynchronously and in for loop way.
	 */
	private final Thread mMonitorThread = new Thread(this);

	private volatile boolean isProcessing = false;
	private boolean hitRequested = false;
	private long startTime = -1;
	private boolean stop = false;

	/**
	 * Negative intervals fall back to the type default, then any interval is clamped to the type
	 * range and the adjustment is recorded in mError. For example, BATTERY with 200 becomes 1000.
	 */
	public AbstractMonitor(MonitorType monitorType, long interval, boolean runAsync) {
		mMonitorType = monitorType;
		mRunAsync = runAsync;
		mMonitorThread.setPriority(Thread.MIN_PRIORITY);
		// validate monitor interval
		// use default from classType in case interval is negative
		if (interval < 0) {
			interval = monitorType.default_interval;
		}

		if (interval < monitorType.minimal_interval) {
			mError = "Initialization interval: " + interval + " is less than minimal: " + monitorType.minimal_interval;
			interval = monitorType.minimal_interval;
		} else if (interval > monitorType.maximal_interval) {
			mError = "Initialization interval: " + interval + " is grater than maximal: " + monitorType.maximal_interval;
			interval = monitorType.maximal_interval;
		}

		mInteval = interval;
	}

	/**
	 * Executed after {@link #executeMonitor()} is finished and is used to validate current result of monitoring process
	 *
	 * @param validate - true if last monitoring result is valid
	 */
	public abstract void validateResult(boolean validate);

	/**
	 * Triggered every time, when on this monitor is called a {@link #executeMonitor(boolean)} or
	 * {@link #executeMonitor()} monitor execution function and represent the monitoring activities.
	 */
	protected abstract void onMonitorTriggered();

	public void scheduleNextRunTime() {
		scheduleNextRunTime(0);
	}

	public void scheduleNextRunTime(long debt) {
		// The delay is the interval minus time already spent, but never under MINIMAL_INTERVAL.
		// For example, interval 5000 with debt 4950 gives 100 ms, not 50.
		mNexRunTime = System.currentTimeMillis() + Math.max(mInteval - debt, MINIMAL_INTERVAL);
	}

	public long executeMonitor() {
		return executeMonitor(mRunAsync);
	}

	public long executeMonitor(boolean async) {
		if (!async) {
			startTime = System.currentTimeMillis();
			onMonitorTriggered();
		} else {
			// Only one async hit runs at a time. While one is in progress, the earlier start time
			// is returned and no new hit is requested.
			if (isProcessing) {
				return startTime;
			}
			startTime = System.currentTimeMillis();
			// The thread can only be started once. Later hits wake it from the wait in run(), and
			// notify requires holding this same lock.
			synchronized (mMonitorThread) {
				switch (mMonitorThread.getState()) {
					case NEW:
						mMonitorThread.start();
						break;
					default:
						hitRequested = true;
						mMonitorThread.notify();
				}
			}
		}
		return startTime;
	}

	@Override
	public void run() {
		// Each pass runs one hit and then waits for the next notify. An interrupt during the wait
		// ends the loop.
		while (!stop){
			try {
				// Set before the hit so that overlapping executeMonitor(true) calls are skipped.
				isProcessing = true;
				onMonitorTriggered();
			} catch (Exception e) {
				VayoLog.log(Level.SEVERE, "Exception thrown upon monitor update", e);
			} finally {
				isProcessing = false;
			}
			synchronized (mMonitorThread){
				try {
					// A hit requested before this wait is not lost.
					while (!hitRequested)
						mMonitorThread.wait();
				} catch (InterruptedException e) {
					stop = true;
				}
				hitRequested = false;
			}
		}
	}

	public long getNexRunTime() {
		return mNexRunTime;
	}

	public long getInterval() {
		return mInteval;
	}

	public MonitorType getMonitorType() {
		return mMonitorType;
	}

	public String getError() {
		return mError;
	}

	@Override
	public int hashCode() {
		return mMonitorType.hashCode();
	}

	@Override
	public int compareTo(@NonNull AbstractMonitor another) {
		if (this.getNexRunTime() == another.getNexRunTime()) {
			return 0;
		} else {
			return (this.getNexRunTime() < another.getNexRunTime()) ? -1 : 1;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AbstractMonitor))
			return false;

		AbstractMonitor another = (AbstractMonitor) o;
		// Equality is by monitor type alone, so any two monitors of one type count as the same
		// entry.
		return this.getMonitorType() == another.getMonitorType();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(mMonitorThread != null){
			// Ends the monitor thread's wait, which stops its loop.
			mMonitorThread.interrupt();
		}
	}
}
