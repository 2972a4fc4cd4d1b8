/*
 * Reads every line of /proc/stat into one snapshot: each cpu line becomes a CpuTimes stored by
 * core id, and the page, swap, intr, ctxt, btime, processes and procs_* lines fill counters.
 * getDelta subtracts this snapshot from a later one field by field, clamping negatives to 0. The
 * constructor does the reading, so each new instance, including the one getDelta builds, costs a
 * full read of the file.
 */
package com.galravo.Syshelper.DeviceInfo.CpuInfo;

import android.text.TextUtils;

import com.galravo.utils.VayoLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * <h1>
 * Device stats from /proc/stat
 *</h1>
 */

public class DeviceStat extends AbstractStat<DeviceStat> {
    /**
     * Keyed by CpuTimes.getCpuID(), so the aggregate cpu line sits under -1 and cpuN under N.
     */
    private HashMap<Integer, CpuTimes> cpuTimes = new HashMap<Integer, CpuTimes>(5);
    /**
     * page and swap each hold the two values after their keyword, in file order.
     */
    private long[] page = new long[] {0, 0};
    private int[] swap = new int[] {0, 0};
    /**
     * Slot 0 is the total from the intr line and the rest are the per-interrupt counts after it;
     * the array is resized to the line when parsed.
     */
    private long[] interrupts = new long[] {0};
    private long contextSwitches = 0;
    private long bootTime = 0;
    private long processes = 0;
    private int runningProcesses = 0;
    private int blockedProcesses = 0;

    public DeviceStat() {
        initDeviceStats();
    }

    public long getPagesIn(){
        return page[0];
    }

    public long getPagesOut(){
        return page[1];
    }

    public int getSwappedIn(){
        return swap[0];
    }

    public int getSwappedOut(){
        return swap[1];
    }

    public long getTotalInterrupts(){
        return interrupts[0];
    }

    public long[] getInterrupts(){
        return interrupts;
    }

    public long getContextSwitches(){
        return contextSwitches;
    }

    public long getBootTime(){
        return bootTime;
    }

    public long getProcesses(){
        return processes;
    }

    public int getRunningProcesses(){
        return runningProcesses;
    }

    public int getBlockedProcesses(){
        return blockedProcesses;
    }

    public int getCoresNumber(){
        int coresNumber = 0;

        // Leaves out the aggregate entry: cpu plus cpu0..cpu3 is 5 entries and gives 4, while a
        // lone entry counts as one core.
        if(cpuTimes.size() < 1)
            coresNumber = 0;
        else if((cpuTimes.size() > 0) && (cpuTimes.size() < 2))
            coresNumber = 1;
        else
            coresNumber = cpuTimes.size()-1;

        return coresNumber;
    }

    private boolean parseLine(String line){
        boolean parsedSucc = false;
        try {
            if(TextUtils.isEmpty(line))
                return false;

            // Dispatch is by line prefix, and each branch reads the values after the keyword, e.g.
            // "ctxt 123456" sets contextSwitches to 123456; a missing value or a bad number throws
            // and is logged below.
            if(line.startsWith("cpu")){
                CpuTimes cpuTimes = new CpuTimes(line);
                this.cpuTimes.put(cpuTimes.getCpuID(), cpuTimes);
            } else if(line.startsWith("page")){
                String[] info = line.split(IStat.REG_EX_DELIMITER);
                page[0] = Long.parseLong(info[1]);
                page[1] = Long.parseLong(info[2]);
            } else if(line.startsWith("swap")){
                String[] info = line.split(IStat.REG_EX_DELIMITER);
                swap[0] = Integer.parseInt(info[1]);
                swap[1] = Integer.parseInt(info[2]);
            } else if(line.startsWith("intr")){
                String[] info = line.split(IStat.REG_EX_DELIMITER);
                // For "intr 900 400 500" this gives {900, 400, 500}.
                interrupts = new long[info.length-1];
                for(int i = 0; i < interrupts.length; i++)
                    interrupts[i] = Long.parseLong(info[i+1]);
            } else if(line.startsWith("ctxt")){
                String[] info = line.split(IStat.REG_EX_DELIMITER);
                contextSwitches = Long.parseLong(info[1]);
            } else if(line.startsWith("btime")){
                String[] info = line.split(IStat.REG_EX_DELIMITER);
                bootTime = Long.parseLong(info[1]);
            } else if(line.startsWith("processes")){
                String[] info = line.split(IStat.REG_EX_DELIMITER);
                processes = Long.parseLong(info[1]);
            } else if(line.startsWith("procs_running")){
                String[] info = line.split(IStat.REG_EX_DELIMITER);
                runningProcesses = Integer.parseInt(info[1]);
            } else if(line.startsWith("procs_blocked")){
                String[] info = line.split(IStat.REG_EX_DELIMITER);
                blockedProcesses = Integer.parseInt(info[1]);
            } else if(line.startsWith("softirq")){
                // softirq lines are accepted but not parsed
            } else {
                // An unknown prefix is logged and reported as false; the caller ignores the result
                // and goes on.
                throw new Exception("Line [" + line + "]\nis not supported for parsing");
            }
            parsedSucc = true;
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to parse line: " + line, e);
            parsedSucc = false;
        }
        return parsedSucc;
    }

    @Override
    protected boolean _initDeviceStats(){
        boolean res = false;
        RandomAccessFile procFile = null;
        try {
            procFile = new RandomAccessFile("/proc/stat", "r");

            String line = null;
            // A bad line does not stop the loop since parseLine catches its own errors; res is
            // false only when opening or reading the file fails.
            while((line = procFile.readLine()) != null){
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

    public CpuTimes getTotalCpuTimes(){
        return cpuTimes.get(CpuTimes.CPU_TOTAL_ID);
    }

    public CpuTimes getCpuTimes(int cpuID){
        CpuTimes temp = cpuTimes.get(cpuID);
        // A missing id gives a fresh all-zero CpuTimes with id CPU_TOTAL_ID, so a delta against it
        // clamps every tag to 0.
        return (temp == null)? new CpuTimes(null):temp;
    }

    /**
     *
     * @param currentDeviceStats
     * @return Difference between currentDeviceStats and this
     */
    @Override
    public DeviceStat getDelta(DeviceStat currentDeviceStats) {
        DeviceStat deltaDeviceStat = new DeviceStat();
        // The delta already holds a fresh read; entries for ids in this are replaced, while ids
        // found only in that fresh read keep their read values.
        for(CpuTimes times:cpuTimes.values())
            deltaDeviceStat.cpuTimes.put(times.getCpuID(), times.getDelta(currentDeviceStats.getCpuTimes(times.getCpuID())));
        for(int i = 0; i < page.length; i++){
            deltaDeviceStat.page[i] = currentDeviceStats.page[i] - page[i];
            if(deltaDeviceStat.page[i] < 0)
                deltaDeviceStat.page[i] = 0;
        }
        for(int i = 0; i < swap.length; i++) {
            deltaDeviceStat.swap[i] = currentDeviceStats.swap[i] - swap[i];
            if(deltaDeviceStat.swap[i] < 0)
                deltaDeviceStat.swap[i] = 0;
        }
        // Sized from this snapshot; current needs at least as many interrupt counters, or the
        // index goes out of range and the exception leaves this method.
        deltaDeviceStat.interrupts = new long[interrupts.length];
        for(int i = 0; i < interrupts.length; i++) {
            deltaDeviceStat.interrupts[i] = currentDeviceStats.interrupts[i] - interrupts[i];
            if(deltaDeviceStat.interrupts[i] < 0)
                deltaDeviceStat.interrupts[i] = 0;
        }
        deltaDeviceStat.contextSwitches = currentDeviceStats.contextSwitches - contextSwitches;
        if(deltaDeviceStat.contextSwitches < 0)
            deltaDeviceStat.contextSwitches = 0;
        // btime stays fixed while the system is up, so this is normally 0.
        deltaDeviceStat.bootTime = currentDeviceStats.bootTime - bootTime;
        if(deltaDeviceStat.bootTime < 0)
            deltaDeviceStat.bootTime = 0;
        deltaDeviceStat.processes = currentDeviceStats.processes - processes;
        if(deltaDeviceStat.processes < 0)
            deltaDeviceStat.processes = 0;
        // Running and blocked are counts at read time, not running totals, so a drop shows as 0.
        deltaDeviceStat.runningProcesses = currentDeviceStats.runningProcesses - runningProcesses;
        if(deltaDeviceStat.runningProcesses < 0)
            deltaDeviceStat.runningProcesses = 0;
        deltaDeviceStat.blockedProcesses = currentDeviceStats.blockedProcesses - blockedProcesses;
        if(deltaDeviceStat.blockedProcesses < 0)
            deltaDeviceStat.blockedProcesses = 0;
        return deltaDeviceStat;
    }

    @Override
    public void alignTimes(long mSecs) {

    }
}
