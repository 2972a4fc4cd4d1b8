package com.galravo.Syshelper.DeviceInfo.CpuInfo;

public interface IStat<T> {
    /**
     * Ticks per second used to convert /proc counts.
     */
    public static final long USER_HZ = 100;
    /**
     * Runs of whitespace count as one separator.
     */
    public static final String REG_EX_DELIMITER = "\\s+";

    /**
     *
     * @param nextStat The stat after T
     * @return delta for nextStat - this, using specific rules for each field, like nulling negative values.
     */
    T getDelta(T nextStat);

    /**
     *
     * @return The time spent reading the stat, in millis.
     */
    long getReadingStatTimeMillis();
}
