/*
 * Pairs a system-wide CpuTimes snapshot with a ProcStat for one pid, read one after the other, so
 * the delta of two instances gives the ticks the process used against the ticks all CPUs spent
 * over the same span. getPercentages turns such a delta into per-group percentages. Only the pid
 * constructor reads; the private one builds delta objects.
 */
package com.galravo.Syshelper.DeviceInfo.CpuInfo;

import com.galravo.utils.VayoLog;

import java.util.logging.Level;

/**
 * Composition of {@link CpuTimes} and {@link ProcStat}
 *
 */
public class ProcCpuUsageStat extends AbstractStat<ProcCpuUsageStat>{
    private CpuTimes mCpuTimes = null;
    private ProcStat mProcStat = null;

    private int pid;
    int hashCode = -1;

    private ProcCpuUsageStat() {
    }

    ProcCpuUsageStat(int pid) {
        this.pid = pid;
        initDeviceStats();
    }

    protected boolean _initDeviceStats() {
        mCpuTimes = new CpuTimes();
        mProcStat = new ProcStat(pid);
        alignTimes(0);
        // Succeeds only when both reads succeeded.
        return mCpuTimes.isInitSucceeded() && mProcStat.isInitSucceeded();
    }

    public ProcCpuUsageStat getDelta(ProcCpuUsageStat nextStat) {
        ProcCpuUsageStat deltaProcCpuUsage = null;
        // A null next stat yields null; ProcCpuUsageStatSet drops such entries.
        if(nextStat == null)
            return deltaProcCpuUsage;
        try {
            deltaProcCpuUsage = new ProcCpuUsageStat();
            deltaProcCpuUsage.pid = this.pid;
            deltaProcCpuUsage.mCpuTimes = mCpuTimes.getDelta(nextStat.mCpuTimes);
            deltaProcCpuUsage.mProcStat = mProcStat.getDelta(nextStat.mProcStat);
        } catch (Exception e){
            VayoLog.log(Level.SEVERE, "Unable to generate delta for proc " + pid + " with " + nextStat);
            // On failure the delta is all zeros: CpuTimes("") fails to parse, logs a warning and
            // leaves every tag at 0.
            deltaProcCpuUsage = new ProcCpuUsageStat();
            deltaProcCpuUsage.pid = this.pid;
            deltaProcCpuUsage.mProcStat = new ProcStat();
            deltaProcCpuUsage.mCpuTimes = new CpuTimes("");
        }
        return deltaProcCpuUsage;
    }

    void alignTimes(long mSecs) {
        hashCode = -1;
        // Each reader gets the other's read time; the mSecs argument itself is not used.
        mCpuTimes.alignTimes(mProcStat.getReadingStatTimeMillis());
        mProcStat.alignTimes(mCpuTimes.getReadingStatTimeMillis());
    }

    public float[] getPercentages(){
        long[] groupTimes = mCpuTimes.getTimesByGroups();
        float[] groupsPercentages = new float[groupTimes.length];
        // Process ticks over the matching system group ticks times 100, e.g. a process total of 50
        // out of 1000 ticks gives 5.0; when the total is 0 the other groups stay 0.
        float totalPercent = setPercentage(groupsPercentages, groupTimes, CpuTimes.GROUP_TOTAL_STATS_INDEX, mProcStat.getTotalTimeClockTicks());
        if(totalPercent != 0){
            setPercentage(groupsPercentages, groupTimes, CpuTimes.GROUP_USER_STATS_INDEX, mProcStat.getUserTimeClockTicks());
            setPercentage(groupsPercentages, groupTimes, CpuTimes.GROUP_SYSTEM_STATS_INDEX, mProcStat.getKernelTimeClockTicks());
            setPercentage(groupsPercentages, groupTimes, CpuTimes.GROUP_GUEST_STATS_INDEX, mProcStat.getGuestTime());
        }
        return groupsPercentages;
    }

    private float setPercentage(float[] groupsPercentages, long[] groupTimes, int index, long procTotalTime){
        // A zero group sum gives 0 rather than a division by zero.
        float percent = (groupTimes[index] != 0)? procTotalTime * 100.0F / groupTimes[index]:0;
        groupsPercentages[index] = percent;
        return percent;
    }

    public int getPid() {
        return pid;
    }

    public ProcStat getProcStat(){
        return mProcStat;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Cached from toString; alignTimes resets it to -1.
        if(hashCode == -1)
            hashCode = toString().hashCode();
        return hashCode;
    }

    @Override
    public String toString() {
        return "ProcCpuUsage{" +
                "mCpuTimes=" + mCpuTimes +
                ", mProcStat=" + mProcStat +
                ", pid=" + pid +
                '}';
    }
}
