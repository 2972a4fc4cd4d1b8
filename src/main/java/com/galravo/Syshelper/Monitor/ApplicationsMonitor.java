package com.galravo.Syshelper.Monitor;

import android.content.Context;

import com.galravo.Syshelper.DeviceInfo.ApplicationInfos;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

/**
 * Monitors changes of applications information.
 */
public class ApplicationsMonitor extends AbstractMonitor {
    /**
     * Snapshots of applications information: the last validated one, the one pending
     * validation and the latest one.
     */
    private ApplicationInfos oldApplicationInfos, tmpApplicationInfos, newApplicationInfos;
    private final Context context;
    private final IMonitorCallBack<ApplicationInfos> mAppCallBack;
    private boolean isValidated;

    public ApplicationsMonitor(Context context, long interval, IMonitorCallBack<ApplicationInfos> callBack) {
        super(MonitorType.APPLICATIONS, interval, true);
        this.oldApplicationInfos = null;
        this.tmpApplicationInfos = null;
        this.newApplicationInfos = null;
        // Starts validated so the first hit is allowed to run.
        this.isValidated = true;
        this.context = context;
        this.mAppCallBack = callBack;
    }

    /**
     * Validate monitoring result
     *
     * @param validate - true if last monitoring result is valid
     */
    @Override
    public void validateResult(boolean validate) {
        if (validate) {
            // Only an accepted result becomes the baseline; with false the next hit reports the
            // change again.
            oldApplicationInfos = tmpApplicationInfos;
        }
        isValidated = true;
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
        newApplicationInfos = ApplicationInfos.prepareApplicationInformation(context);
        // The latest snapshot becomes the one that validateResult(true) will turn into the
        // baseline.
        tmpApplicationInfos = newApplicationInfos;
        // The first hit only builds a baseline and reports nothing.
        if (oldApplicationInfos == null) {
            oldApplicationInfos = new ApplicationInfos(context);
        } else {
            ApplicationInfos changes = ApplicationInfos.getChanges(oldApplicationInfos, newApplicationInfos);
            if (changes.size() > 0) {
                isValidated = false;
                mAppCallBack.onMonitorInfoUpdated(this, changes);
            }
        }
    }

}
