package com.galravo.Syshelper.Monitor;

import com.galravo.Syshelper.DeviceInfo.IDynamicInfo;

/**
 * Simple monitor implementation.
 */
public class SimpleMonitor<T extends IDynamicInfo> extends AbstractMonitor {
    private final IMonitorCallBack<T> mCallBack;
    private final T mInfo;

    /**
     * Construct a monitor, which updates the given info item every time this hit is due
     * and reports the result to the callback.
     *
     * @param infoItem - item to be tracked by current monitoring
     */
    public SimpleMonitor(IMonitorCallBack<T> callBack, T infoItem, MonitorType monitorType) {
        // Uses the type default, which MonitorType guarantees lies within its own range.
        this(callBack, infoItem, monitorType, monitorType.default_interval);
    }

    /**
     * Construct a monitor, which updates the given info item every time this hit is due
     * and reports the result to the callback.
     *
     * @param infoItem - item to be tracked by current monitoring
     * @param interval - monitoring task execution interval. Any value less than 0 will be
     *                 replaced by a monitorType default interval value.
     */
    public SimpleMonitor(IMonitorCallBack<T> callBack, T infoItem, final MonitorType monitorType, long interval) {
        // Always async, so hits run on the monitor thread and not on the dispatcher.
        super(monitorType, interval, true);
        this.mCallBack = callBack;
        this.mInfo = infoItem;
    }

    /**
     * Update the info item and report a non-null result to the callback
     */
    @Override
    protected void onMonitorTriggered() {
        // Every non-null update is reported. There is no change detection and no validation gate.
        IDynamicInfo updateInfo = getInfoItem().update();
        if (updateInfo != null)
            ((IMonitorCallBack) getCallBack()).onMonitorInfoUpdated(this, updateInfo);
    }

    /**
     * Not very usefull on this monitor, since it does not detect changes at all
     *
     * @param validate - ignored
     */
    @Override
    public void validateResult(boolean validate) {
        // Nothing is held back pending validation, so there is nothing to do.
        return;
    }

    public T getInfoItem() {
        return mInfo;
    }

    IMonitorCallBack<T> getCallBack() {
        return mCallBack;
    }

}
