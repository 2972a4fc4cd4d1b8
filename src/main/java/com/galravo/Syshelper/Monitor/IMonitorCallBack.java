/*
 * Receives each reported info together with the monitor that produced it.
 */
package com.galravo.Syshelper.Monitor;

import com.galravo.Syshelper.DeviceInfo.IDynamicInfo;

public interface IMonitorCallBack<T extends IDynamicInfo> {
    void onMonitorInfoUpdated(AbstractMonitor monitor, T info);
}
