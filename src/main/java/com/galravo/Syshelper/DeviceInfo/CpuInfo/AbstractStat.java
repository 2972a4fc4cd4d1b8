/*
 * Base for the stat readers: initDeviceStats runs the subclass's _initDeviceStats, keeps its
 * success flag and records the wall-clock milliseconds it took, which getReadingStatTimeMillis
 * reports. The subclasses shown call initDeviceStats from their reading constructors.
 */
package com.galravo.Syshelper.DeviceInfo.CpuInfo;

public abstract class AbstractStat<T> implements IStat<T> {
    /**
     * Time spent reading stats.
     */
    protected long readingStatsTime = 0;
    private boolean isInitSucceeded = false;

    protected void initDeviceStats(){
        long t0 = System.currentTimeMillis();
        isInitSucceeded = _initDeviceStats();
        readingStatsTime = System.currentTimeMillis() - t0;
    }
    @Override
    public long getReadingStatTimeMillis() {
        return readingStatsTime;
    }

    public boolean isInitSucceeded() {
        return isInitSucceeded;
    }

    abstract void alignTimes(long totalTimeDiff);
    protected abstract boolean _initDeviceStats();
}
