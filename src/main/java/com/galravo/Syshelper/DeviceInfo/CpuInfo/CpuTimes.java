/*
 * Holds one cpu line of /proc/stat as tick counts per CpuTag, plus the core id. The no-arg
 * constructor reads the file's first (aggregate) line, and the String constructor parses a given
 * line, which is how DeviceStat builds one per core. getDelta subtracts two snapshots, and the sum
 * and group methods fold ticks by CpuTag bit masks, which ProcCpuUsageStat divides into process
 * ticks.
 */
package com.galravo.Syshelper.DeviceInfo.CpuInfo;

import com.galravo.utils.VayoLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * <h1>
 * CPU stat from /proc/stat
 *</h1>
 */

public class CpuTimes extends AbstractStat<CpuTimes> {

    public static final int GROUP_TOTAL_STATS_INDEX = 0;
    public static final int GROUP_USER_STATS_INDEX = 1;
    public static final int GROUP_SYSTEM_STATS_INDEX = 2;
    public static final int GROUP_GUEST_STATS_INDEX = 3;
    public static final int CPU_TOTAL_ID = -1;
    /**
     * Index 0 is -1 with every bit set, so it sums all ten tags; user is 1|2=3, system is
     * 4|32|64=100 and guest is 128|256|512=896, so IDLE and IO_WAIT count only in the total.
     */
    public static final int[] GROUP_BIT_SETS = new int[] {
            CPU_TOTAL_ID,
            CpuTag.USER.bitwise | CpuTag.NICE.bitwise,
            CpuTag.SYSTEM.bitwise | CpuTag.IRQ.bitwise | CpuTag.SOFT_IRQ.bitwise,
            CpuTag.STEAL.bitwise | CpuTag.GUEST.bitwise | CpuTag.GUEST_NICE.bitwise};

    private int cpuID = CPU_TOTAL_ID;
    /**
     * One slot per CpuTag in index order; tags missing from the line stay 0.
     */
    private long[] times = new long[CpuTag.values().length];
    private int hashcode = -1;

    public CpuTimes() {
        initDeviceStats();
    }

    /**
     * A null line leaves every time at 0 and the id at CPU_TOTAL_ID, without reading the file.
     */
    public CpuTimes(String cpuInfoLine) {
        if(cpuInfoLine != null)
            parseLine(cpuInfoLine);
    }

    public long getCpuTime(CpuTag tag) {
        return times[tag.index];
    }

    public long getTimesSum(){ return getTimesSum(CPU_TOTAL_ID); }

    /**
     * Adds each tag whose bit is in the mask: mask 3 sums USER and NICE, and CPU_TOTAL_ID (-1)
     * sums every tag.
     */
    public long getTimesSum(int bitwiseTags){
        long sum = 0;
        for(CpuTag tag:CpuTag.values()){
            if((tag.bitwise & bitwiseTags) != 0)
                sum += times[tag.index];
        }
        return sum;
    }

    public long[] getTimesByGroups(){
        long[] sumByGroups = new long[GROUP_BIT_SETS.length];
        // One pass fills all groups; a tag adds to each group whose mask holds it, so USER ticks
        // go to index 0 and index 1.
        for(CpuTag tag:CpuTag.values()){
            for(int i = 0; i < GROUP_BIT_SETS.length; i++){
                if((tag.bitwise & GROUP_BIT_SETS[i]) != 0)
                    sumByGroups[i] += times[tag.index];
            }
        }
        return sumByGroups;
    }

    /**
     * Converts the clock ticks at USER_HZ ticks per second to milliseconds
    */
    public long getTimesSumMillis(int bitwiseTags){ return getTimesSum(bitwiseTags) * 1000 / USER_HZ; }
    /**
     * E.g. 250 ticks * 1000 / 100 = 2500 ms.
     */
    public long getCpuTimeMillis(CpuTag tag) { return getCpuTime(tag) * 1000 / USER_HZ; }

    @Override
    protected boolean _initDeviceStats(){
        boolean res = false;
        RandomAccessFile procFile = null;
        try {
            procFile = new RandomAccessFile("/proc/stat", "r");

            String line = procFile.readLine();
            // Only the first line is read; the result is true even if it does not start with cpu,
            // and then every time stays 0.
            if (line != null && line.startsWith("cpu")) {
                parseLine(line);
            }
            res = true;
        } catch (Exception e) {
            VayoLog.log(Level.SEVERE, "Unable to get device stats", e);
            res = false;
        } finally {
            if (procFile != null) {
                try {
                    procFile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return res;
    }

    private void parseLine(String line) {
        try {
            // For "cpu1 200 10 ..." the first token gives id 1 and each later number fills the
            // next slot in CpuTag order; a bare "cpu" keeps CPU_TOTAL_ID.
            String[] info = line.split(IStat.REG_EX_DELIMITER);
            int timeIdx = 0;
            for (String el : info) {
                if (el.startsWith("cpu")) {
                    // e.g: cpu1 → get 1
                    el = el.replaceFirst("cpu", "");
                    if(el.length() > 0)
                        this.cpuID = Integer.parseInt(el);
                }
                else
                    times[timeIdx++] = Long.parseLong(el);
            }
        } catch (Exception e) {
            // A token that is not a number, or more numbers than tags, stops parsing here; slots
            // already filled keep their values.
            VayoLog.log(Level.WARNING, "Unable to parse cpu times");
        }
    }

    /**
     * @return id of the core, or CPU_TOTAL_ID for the aggregated cpu line
     */
    public int getCpuID(){
        return cpuID;
    }

    /**
     *
     * @param currentCpuTimes
     * @return Difference between currentCpuTimes and this, negative values set to 0
     */
    @Override
    public CpuTimes getDelta(CpuTimes currentCpuTimes) {
        int i;
        // The no-arg constructor reads /proc/stat, but the id and every slot are overwritten
        // below.
        CpuTimes deltaCpuTimes = new CpuTimes();
        deltaCpuTimes.cpuID = this.cpuID;

        for(i = 0; i < times.length; i++){
            // Counters only grow, so current minus earlier is the ticks spent in between, e.g.
            // 1500 - 1200 = 300.
            deltaCpuTimes.times[i] = currentCpuTimes.times[i] - times[i];
            if(deltaCpuTimes.times[i] < 0){
                deltaCpuTimes.times[i] = 0;
            }
        }

        return deltaCpuTimes;
    }

    @Override
    void alignTimes(long mSecs) {
        // Clears the cached hash so hashCode recomputes it from toString.
        hashcode = -1;
        long timeToAlignTmp = Math.abs(mSecs);
        for(long cpuTime: times)
        {
            if(timeToAlignTmp == 0)
                break;
            else if(timeToAlignTmp <= cpuTime){}
        }
    }

    @Override
    public long getReadingStatTimeMillis() {
        return readingStatsTime;
    }

    @Override
    public boolean equals(Object obj) {
        try {
            // Equal when id and times print the same; a null obj throws here and gives false.
            return toString().equals(obj.toString());
        } catch (Exception invalidObjectEx){
            return false;
        }
    }

    @Override
    public int hashCode() {
        if(hashcode == -1)
            hashcode = toString().hashCode();
        return hashcode;
    }

    @Override
    public String toString() {
        return "CpuTimes{" +
                "cpuID=" + cpuID +
                ", times=" + Arrays.toString(times) +
                '}';
    }
}
