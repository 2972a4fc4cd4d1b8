package com.galravo.Syshelper.Monitor;

import android.content.Context;

import com.galravo.Syshelper.DeviceInfo.ProcessCpuInfoSet;
import com.galravo.utils.VayoLog;

import java.util.HashSet;
import java.util.logging.Level;

/**
 * Monitoring system processes according requested in a set of package names.
 */
public class ProcessesMonitor extends AbstractMonitor {
    /**
     * A set of all interested package names, which should be monitored.
     */
    private final HashSet<String> mPackageNames;
    /**
     * Snapshots of processes information: the last validated one, the one pending
     * validation and the one being collected.
     */
    private ProcessCpuInfoSet
            oldProcInfoSet = null,
            tmpProcInfoSet = null,
            newProcInfoSet = null;
    private boolean isValidated = true;
    private final IMonitorCallBack<ProcessCpuInfoSet> mCallBack;
    private final Context context;

    public ProcessesMonitor(Context context, HashSet<String> packageNames, IMonitorCallBack<ProcessCpuInfoSet> callBack, long interval) {
        super(MonitorType.APPLICATIONS_CPU, interval, true);
        this.mCallBack = callBack;
        this.context = context;
        this.mPackageNames = packageNames;
        // The first set is created here so the first hit has a collection to complete.
        newProcInfoSet = new ProcessCpuInfoSet(context, mPackageNames);
    }

    /**
     * Triggered every time, when on this monitor is called a {@link #executeMonitor(boolean)} or
     * {@link #executeMonitor()} monitor execution function and represent the monitoring activities.
     */
    @Override
    protected void onMonitorTriggered() {
        // After a change has been reported, hits do nothing until validateResult is called.
        if (!isValidated) {
            VayoLog.log(Level.WARNING, "Application monitor have to be validated first. Won't proceed with triggering");
            return;
        }
        // The set started at the previous hit is completed by update(), then a new one begins for
        // the next hit.
        tmpProcInfoSet = newProcInfoSet.update();
        newProcInfoSet = new ProcessCpuInfoSet(context, mPackageNames);
        // oldProcInfoSet stays null until the first validateResult(true).
        ProcessCpuInfoSet changes = ProcessCpuInfoSet.getChanges(oldProcInfoSet, tmpProcInfoSet);
        if (changes.size() > 0) {
            isValidated = false;
            mCallBack.onMonitorInfoUpdated(this, changes);
        }
    }

    /**
     * Validate monitoring result
     *
     * @param validate - true if last monitoring result is valid
     */
    @Override
    public void validateResult(boolean validate) {
        if (validate) {
            // The set reported as changed becomes the baseline for later comparisons; with false
            // the baseline stays and the next hit reports the change again.
            oldProcInfoSet = tmpProcInfoSet;
        }
        isValidated = true;
    }

}
