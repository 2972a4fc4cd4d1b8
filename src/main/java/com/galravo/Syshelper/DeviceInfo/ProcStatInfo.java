/*
 * Computes CPU usage and kernel counters over the interval between two DeviceStat samples. Each
 * update moves the current sample to previous, takes a fresh one and asks the previous sample for
 * the delta. It then fills one entry per core, one entry for CPU id -1, and the context-switch,
 * process and interrupt counts. The first update only primes the samples and returns null. From
 * the second call on, the figures cover the time between the last two update calls.
 */
package com.galravo.Syshelper.DeviceInfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.CpuTag;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.CpuTimes;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.DeviceStat;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class ProcStatInfo implements IDynamicInfo<ProcStatInfo>{

    @Expose
    @SerializedName("cores")
    private Integer numberOfCores=null;

    @Expose
    @SerializedName("cpuStats")
    private CpuStatInfo[] cpuStatInfo=null;

    private class CpuStatInfo {

        @Expose
        @SerializedName("coreID")
        Integer coreID=null;

        @Expose
        @SerializedName("total")
        String usedTotal=null;

        @Expose
        @SerializedName("user")
        String usedByUser=null;

        @Expose
        @SerializedName("system")
        String usedBySystem=null;

        @SerializedName("guest")
        String usedByGuest=null;
    }

    @Expose
    @SerializedName("contextSwitches")
    private Long contextSwitches = null;

    @Expose
    @SerializedName("runningProcs")
    private Integer runningProcesses = null;

    @Expose
    @SerializedName("blockedProcs")
    private Integer blockedProcesses = null;

    @Expose
    @SerializedName("createdProcs")
    private Long createdProcesses = null;

    @Expose
    @SerializedName("interrupts")
    private Long interrupts = null;


    /**
     * The sample taken by the previous update; null until update has run once.
     */
    private DeviceStat mPrevDeviceStats = null;
    private DeviceStat mCurrentDeviceStats = null;

    public ProcStatInfo() {
       mCurrentDeviceStats = new DeviceStat();
    }


   public ProcStatInfo update() {
       try {
           boolean firstRecord = (mPrevDeviceStats==null);
           mPrevDeviceStats = mCurrentDeviceStats;
           mCurrentDeviceStats = new DeviceStat();
           // The constructor's sample becomes the previous one here, but the next call replaces it
           // before any delta is taken.
           if (firstRecord) return null;

           DeviceStat snapshot = mPrevDeviceStats.getDelta(mCurrentDeviceStats);

           numberOfCores = snapshot.getCoresNumber();
           // One extra slot: index 0 holds CPU id -1 and index i holds core i-1, so 4 cores give 5
           // entries, the last one for core 3.
           cpuStatInfo = new CpuStatInfo[numberOfCores + 1];

           for (int i = 0; i < (numberOfCores + 1);i++) {
               cpuStatInfo[i] = generateCpuStatInfo(snapshot.getCpuTimes(i - 1));
           }

           contextSwitches = snapshot.getContextSwitches();
           runningProcesses = snapshot.getRunningProcesses();
           blockedProcesses = snapshot.getBlockedProcesses();
           createdProcesses = snapshot.getProcesses();
           interrupts = snapshot.getTotalInterrupts();
       }
       catch(Exception e) {
           VayoLog.log(Level.SEVERE, "Unable to retrieve ProcStatInfo", e);
       }
       return this;
    }

    /**
     * Returns value as a two-decimal percentage of total, e.g. 250 of 1000 gives "25.00"; a zero
     * total yields "0.00" instead of dividing by zero.
     */
    private static String formatPercentage(long value, long total) {
        if (total==0) {
            total = 1;
            value = 0;
        }
        return String.format("%.2f", (((float)value / (float)total)*100));
    }

    private CpuStatInfo generateCpuStatInfo(CpuTimes cpuSnapshot) {

        CpuStatInfo cpuStatInfo = new CpuStatInfo();

        // CPU id -1 leaves coreID null, so that entry carries no core number.
        if (cpuSnapshot.getCpuID() != -1) {
            cpuStatInfo.coreID = cpuSnapshot.getCpuID();
        }
        long sum = 0;
        long allTime = cpuSnapshot.getTimesSum();
        long[] used = {0,0,0};

        // Each group sums the times whose tags are set in its bitmask. With allTime 1000, user
        // 200, system 100 and guest 0, the total becomes "30.00". Tags outside the three masks do
        // not count as used.
        used[0] = cpuSnapshot.getTimesSum(CpuTag.USER.bitwise | CpuTag.NICE.bitwise);
        used[1] = cpuSnapshot.getTimesSum(CpuTag.SYSTEM.bitwise | CpuTag.IRQ.bitwise | CpuTag.SOFT_IRQ.bitwise);
        used[2] = cpuSnapshot.getTimesSum(CpuTag.STEAL.bitwise | CpuTag.GUEST.bitwise | CpuTag.GUEST_NICE.bitwise);

        cpuStatInfo.usedByUser = formatPercentage(used[0], allTime);
        cpuStatInfo.usedBySystem = formatPercentage(used[1], allTime);
        cpuStatInfo.usedByGuest = formatPercentage(used[2], allTime);
        sum = used[0] + used[1] + used[2];

        cpuStatInfo.usedTotal = formatPercentage(sum, allTime);
        return  cpuStatInfo;
    }
}
