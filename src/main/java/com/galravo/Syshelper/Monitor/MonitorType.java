package com.galravo.Syshelper.Monitor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galravo.Syshelper.DeviceInfo.BatteryInfo;
import com.galravo.Syshelper.DeviceInfo.CellLocationInfo;
import com.galravo.Syshelper.DeviceInfo.IDynamicInfo;
import com.galravo.Syshelper.DeviceInfo.MemoryInfo;
import com.galravo.Syshelper.DeviceInfo.NetworkInfo;
import com.galravo.Syshelper.DeviceInfo.ProcStatInfo;
import com.galravo.Syshelper.DeviceInfo.SignalInfo;
import com.galravo.Syshelper.DeviceInfo.SimInfo;
import com.galravo.Syshelper.DeviceInfo.StorageInfo;

/**
 * Every type of available runnables should be defined here
 */
public enum MonitorType { // default_interval minimal_interval maximal_interval
    /**
     * Columns are the info class, then the default, minimal and maximal interval in milliseconds.
     */
    BATTERY(BatteryInfo.class, 5000, 1000, 30000),
    MEMORY_CAPACITY(MemoryInfo.class, 5000, 1000, 30000),
    NETWORK_STATUS(NetworkInfo.class, 10000, 1000, 40000),
    SIGNAL_STRENGTH(SignalInfo.class, 1000, 500, 10000),
    SIM_STATE(SimInfo.class, 10000, 3000, 60000),
    STORAGE(StorageInfo.class, 5000, 1000, 30000),
    CELL_LOCATION(CellLocationInfo.class, 1000, 500, 10000),
    PROC_STAT(ProcStatInfo.class, 500, 100, 10000),
    /**
     * A null info class means resolveFromClass never returns these types.
     */
    APPLICATIONS_CPU(null, 500, 100, 10000),

    APPLICATIONS(null, 10000, 5000, 60000),
    /**
     * All zero, so any requested interval clamps to 0. scheduleNextRunTime still waits at least
     * MINIMAL_INTERVAL.
     */
    CALL_STATES_AND_REPORT(null, 0, 0, 0);

    public final Class<? extends IDynamicInfo> CREATOR;
    /**
     * An interval used when no valid interval is given for this monitor
     */
    public final long default_interval;
    /**
     * The lowest interval allowed for this monitor
     */
    public final long minimal_interval;
    /**
     * The highest interval allowed for this monitor
     */
    public final long maximal_interval;

    MonitorType(@Nullable Class<? extends IDynamicInfo> infoTypeClass,
                long default_interval, long minimal_interval, long maximal_interval) {
        this.CREATOR = infoTypeClass;
        this.minimal_interval = minimal_interval;
        this.maximal_interval = maximal_interval;
        // A default outside the type's own range throws during enum initialization, making
        // MonitorType unusable once the class is loaded.
        if (default_interval < minimal_interval)
            throw new RuntimeException("Check default_interval value it is less than minimal_interval");
        if (default_interval > maximal_interval)
            throw new RuntimeException("Check default_interval value it is grater than maximal_interval");
        this.default_interval = default_interval;
    }

    /**
     * Resolve {@link MonitorType} from currently constructing monitor
     *
     * @param mClass - monitor class
     * @return resolved {@link MonitorType}
     */
    @Nullable
    public static MonitorType resolveFromClass(@NonNull Class<? extends AbstractMonitor> mClass) {
        for (MonitorType type : MonitorType.values()) {
            // Matches only the exact class held in CREATOR. Returns null when no type matches.
            if (mClass == type.CREATOR) {
                return type;
            }
        }
        return null;
    }
}
