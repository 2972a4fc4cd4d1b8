package com.galravo.Syshelper.Monitor;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.galravo.Syshelper.DeviceInfo.BatteryInfo;
import com.galravo.Syshelper.DeviceInfo.CellLocationInfo;
import com.galravo.Syshelper.DeviceInfo.IDynamicInfo;
import com.galravo.Syshelper.DeviceInfo.MemoryInfo;
import com.galravo.Syshelper.DeviceInfo.NetworkInfo;
import com.galravo.Syshelper.DeviceInfo.ProcStatInfo;
import com.galravo.Syshelper.DeviceInfo.SignalInfo;
import com.galravo.Syshelper.DeviceInfo.SimInfo;
import com.galravo.Syshelper.DeviceInfo.StorageInfo;
import com.galravo.utils.VayoLog;

import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.logging.Level;

/**
 * This provides timely delayed monitor execution.
 */
public class MonitorDispatcher extends Thread {


    /**
     * Monitors set represent a set of all registered monitors of this dispatcher.
     */
    private HashSet<AbstractMonitor> mRegisteredMonitorSet = new HashSet<>();
    /**
     * Monitor queue is a timely sorted set of monitors represents when,
     * each monitor should be called.
     */
    private PriorityQueue<AbstractMonitor> monitorTimeQueue = new PriorityQueue<>();


    /**
     * Cleared when the thread is interrupted, so the next getInstance builds a new dispatcher.
     */
    private static MonitorDispatcher instance = null;
    private final Context context;
    private final Object QUEUE_LOCK = new Object();

    private MonitorDispatcher(Context context) {
        this.context = context;
    }

    /**
     * The context is used only on the call that creates the instance. Later calls ignore theirs.
     */
    public static synchronized MonitorDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new MonitorDispatcher(context);
        }
        return instance;
    }

    /**
     * Returns null on any failure, including types without a case here such as APPLICATIONS_CPU
     * and CALL_STATES_AND_REPORT.
     */
    private <T extends IDynamicInfo> AbstractMonitor buildMonitor(MonitorType type, long interval, IMonitorCallBack callBack) {
        try {
            final TelephonyManager mTelManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            AbstractMonitor ret;
            switch (type) {
                case BATTERY:
                    ret = new SimpleMonitor<>(callBack, new BatteryInfo(context), type, interval);
                    break;
                case CELL_LOCATION:
                    ret = new SimpleMonitor<>(callBack, new CellLocationInfo(mTelManager), type, interval);
                    break;
                case MEMORY_CAPACITY:
                    ret = new SimpleMonitor<>(callBack, new MemoryInfo(context), type, interval);
                    break;
                case NETWORK_STATUS:
                    ret = new SimpleMonitor<>(callBack, new NetworkInfo(mTelManager), type, interval);
                    break;
                case SIGNAL_STRENGTH:
                    ret = new SimpleMonitor<>(callBack, new SignalInfo(mTelManager), type, interval);
                    break;
                case SIM_STATE:
                    ret = new SimpleMonitor<>(callBack, new SimInfo(mTelManager), type, interval);
                    break;
                case STORAGE:
                    ret = new SimpleMonitor<>(callBack, new StorageInfo(context), type, interval);
                    break;
                case PROC_STAT:
                    ret = new SimpleMonitor<>(callBack, new ProcStatInfo(), type, interval);
                    break;
                case APPLICATIONS:
                    ret = new ApplicationsMonitor(context, interval, callBack);
                    break;
                default:
                    throw new RuntimeException("Generation of this monitor type " + type + " is not supported");
            }
            return ret;
        } catch (Exception e) {
            VayoLog.log(Level.SEVERE, "Unable to build monitor of type: " + type);
            return null;
        }
    }

    /**
     * Builds a monitor of the given type and registers it.
     *
     * @param type     - type of the monitor to be registered
     * @param interval - monitor execution interval
     * @param callBack - callback notified about monitor updates
     */
    @SuppressWarnings("unchecked")
    public void registerMonitor(MonitorType type, long interval, IMonitorCallBack callBack) {
        registerMonitor(buildMonitor(type, interval, callBack));
    }

    public void registerMonitor(AbstractMonitor monitor) {
        // A type that could not be built has nothing to register.
        if (monitor == null)
            return;
        synchronized (QUEUE_LOCK) {
            // Monitors are equal by type, so this replaces an already registered monitor of the
            // same type in both collections.
            if (mRegisteredMonitorSet.contains(monitor)) {
                monitorTimeQueue.remove(monitor);
                mRegisteredMonitorSet.remove(monitor);
            }
            mRegisteredMonitorSet.add(monitor);
            // A new monitor's next run time is 0, so it is due at once.
            monitorTimeQueue.offer(monitor);
            // Wakes the thread if it waits on an empty queue.
            QUEUE_LOCK.notify();
        }
        // The first registration starts the thread. Later ones wake it so the wait is recalculated
        // with the new queue head.
        if (this.getState() == State.NEW) {
            this.start();
        } else {
            //Wake up the Dispatcher and recalculate execution schedule
            synchronized (this) {
                notify();
            }
        }
    }


    /**
     * Unregister monitor from current monitor pool.
     * <p>
     * Methods using a {@link com.galravo.Syshelper.Monitor.MonitorDispatcher} monitor pool have to wait
     * for each other by synchronizing their methods on monitor pool.
     *
     * @param monitorType - MonitorType of the monitor, which should be unregistered.
     */
    @SuppressWarnings("unchecked")
    public void unregisterMonitor(MonitorType monitorType) {
        synchronized (QUEUE_LOCK) {
            // A fresh monitor is built only as a lookup key matched by type. Its interval and
            // callback are irrelevant.
            AbstractMonitor monitor = buildMonitor(monitorType, 0, null);
            monitorTimeQueue.remove(monitor);
            mRegisteredMonitorSet.remove(monitor);
        }
        //Wake up the Dispatcher and recalculate execution schedule
        synchronized (this) {
            notify();
        }
    }

    /**
     * Do not call this directly, use start() method
     */
    @Override
    public void run() {
        long mTimeToWait;
        //Monitor the task pool constantly
        try {
            while (true) {
                mTimeToWait = -1;

                {
                    synchronized (QUEUE_LOCK) {
                        // With no monitors left the thread waits for the next registration.
                        if (monitorTimeQueue.size() == 0) {
                            QUEUE_LOCK.wait();
                            continue;
                        }

                        AbstractMonitor abstractMonitor = monitorTimeQueue.peek();
                        // The queue is sorted by next run time, so only the head can be due.
                        if (abstractMonitor != null && abstractMonitor.getNexRunTime() <= System.currentTimeMillis()) {
                            //Switching out of the running monitor
                            abstractMonitor = monitorTimeQueue.poll();
                            long startTime = -1;
                            try {
                                startTime = abstractMonitor.executeMonitor();
                            } catch (Exception e) {
                                VayoLog.log(Level.WARNING, "Exception occurred during onMonitorInfoUpdated", e);
                            }
                            //Register current monitor again, taking the time elapsed since its start into account
                            abstractMonitor.scheduleNextRunTime(System.currentTimeMillis() - startTime);
                            monitorTimeQueue.offer(abstractMonitor);
                            //Next monitor in line
                            abstractMonitor = monitorTimeQueue.peek();
                        }
                        if (abstractMonitor != null) {
                            mTimeToWait = abstractMonitor.getNexRunTime() - System.currentTimeMillis();
                        }
                    }
                    // wait(0) would block until notified, so a wait of zero or less loops again
                    // immediately.
                    if (mTimeToWait > 0) {
                        //sleep till the next monitor time
                        synchronized (this) {
                            // The wait ends early when register or unregister calls notify.
                            this.wait(mTimeToWait);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            VayoLog.log(Level.INFO, "MonitorDispatcher thread interrupted!", e);
            instance = null;
        }
    }


}
