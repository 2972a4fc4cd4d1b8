/*
 * Reads one process's line from procfs and keeps the fields the getters expose. The pid
 * constructor starts the read with initDeviceStats. This class's part, _initDeviceStats, opens the
 * file, hands its single line to parseLine, and reports success or a logged failure. Two readings
 * taken at different times combine through getDelta, which keeps the later one's identity and
 * sizes and turns the CPU counters into time spent between them.
 */
package com.galravo.Syshelper.DeviceInfo.CpuInfo;

import com.galravo.utils.VayoLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

/**
 * <h1>
 * Process stats from /proc/[pid]/stat
 *</h1>
 * Line format (proc(5)): pid (comm) state ppid pgrp ... utime(14) stime(15) ... num_threads(20)
 * ... vsize(23) ... guest_time(43). comm may hold spaces and parentheses, so it ends at the last ')'.
 */
public class ProcStat extends AbstractStat<ProcStat> {

    public enum State {
        RUNNING('R'), SLEEPING('S'), DISK_SLEEP('D'), ZOMBIE('Z'), STOPPED('T'), TRACING_STOP('t'),
        PAGING('W'), DEAD('X'), WAKE_KILL('K'), PARKED('P'), IDLE('I'), UNKNOWN('?');

        public final char code;

        State(char code) {
            this.code = code;
        }

        /**
         * A lowercase 'x' maps to DEAD as well as 'X'; any code not listed gives UNKNOWN instead
         * of an exception.
         */
        static State fromCode(char code) {
            if (code == 'x')
                return DEAD;
            for (State state : values())
                if (state.code == code)
                    return state;
            return UNKNOWN;
        }
    }

    /**
     * Ids of -1 and a null comm and state mark fields that no line has filled, as after the empty
     * constructor.
     */
    private int pid = -1;
    private String comm = null;
    private State state = null;
    private int pPid = -1;
    private int group = -1;
    private long userTime = 0;
    private long kernelTime = 0;
    private long numberOfThreads = 0;
    private long virtualMemorySize = 0;
    private long guestTime = 0;

    /**
     * Empty stat, nothing read.
     */
    public ProcStat() {
    }

    public ProcStat(int pid) {
        this.pid = pid;
        initDeviceStats();
    }

    @Override
    protected boolean _initDeviceStats() {
        RandomAccessFile procFile = null;
        try {
            procFile = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            // A null from readLine, or a line that does not parse, throws inside parseLine; the
            // catch logs it and returns false instead of propagating.
            parseLine(procFile.readLine());
            return true;
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to get stats of process " + pid, e);
            return false;
        } finally {
            // Closed in finally so that both the parsed path and the failed path release the file
            // handle.
            if (procFile != null) {
                try {
                    procFile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void parseLine(String line) {
        // The pid holds no parentheses, so the first '(' opens comm, and the last ')' closes it
        // even when comm itself contains ')'. For "12 (a) b) S 1 ...", comm is "a) b" and rest
        // starts at "S".
        int open = line.indexOf('(');
        int close = line.lastIndexOf(')');
        pid = Integer.parseInt(line.substring(0, open).trim());
        comm = line.substring(open + 1, close);
        // rest[0] is field 3 (state), so field n is rest[n - 3]
        String[] rest = line.substring(close + 1).trim().split(IStat.REG_EX_DELIMITER);
        state = State.fromCode(rest[0].charAt(0));
        pPid = Integer.parseInt(rest[1]);
        group = Integer.parseInt(rest[2]);
        // Fields 14 and 15 (utime, stime) sit at rest[11] and rest[12]; num_threads (field 20) is
        // at rest[17] and vsize (field 23) at rest[20].
        userTime = Long.parseLong(rest[11]);
        kernelTime = Long.parseLong(rest[12]);
        numberOfThreads = Long.parseLong(rest[17]);
        virtualMemorySize = Long.parseLong(rest[20]);
        // guest_time exists since Linux 2.6.24
        if (rest.length > 40)
            guestTime = Long.parseLong(rest[40]);
    }

    public int getProcessID() {
        return pid;
    }

    public int getParentProcessID() {
        return pPid;
    }

    public int getProcessGroup() {
        return group;
    }

    /**
     * The executable's file name as the kernel keeps it (comm, at most 15 characters).
     */
    public String getExecutablePath() {
        return comm;
    }

    public long getNumberOfThreads() {
        return numberOfThreads;
    }

    /**
     * In bytes.
     */
    public long getVirtualMemorySize() {
        return virtualMemorySize;
    }

    public State getState() {
        return state;
    }

    /**
     * Time in user mode, in clock ticks; includes guest time.
     */
    public long getUserTimeClockTicks() {
        return userTime;
    }

    public long getKernelTimeClockTicks() {
        return kernelTime;
    }

    /**
     * Sum of user and kernel ticks; on a delta stat it is the CPU time spent between the two
     * readings.
     */
    public long getTotalTimeClockTicks() {
        return userTime + kernelTime;
    }

    public long getGuestTime() {
        return guestTime;
    }

    /**
     * @return nextStat's identity, state and sizes, with the times it spent since this one
     * (negative values set to 0)
     */
    @Override
    public ProcStat getDelta(ProcStat nextStat) {
        // Built with the empty constructor, so nothing is read from procfs for the delta itself.
        ProcStat delta = new ProcStat();
        delta.pid = nextStat.pid;
        delta.comm = nextStat.comm;
        delta.state = nextStat.state;
        delta.pPid = nextStat.pPid;
        delta.group = nextStat.group;
        delta.numberOfThreads = nextStat.numberOfThreads;
        delta.virtualMemorySize = nextStat.virtualMemorySize;
        // Counters become differences clamped at zero: userTime 100 here and 130 in nextStat give
        // 30, while 130 followed by 100 gives 0 rather than -30.
        delta.userTime = Math.max(0, nextStat.userTime - userTime);
        delta.kernelTime = Math.max(0, nextStat.kernelTime - kernelTime);
        delta.guestTime = Math.max(0, nextStat.guestTime - guestTime);
        return delta;
    }

    @Override
    void alignTimes(long mSecs) {
    }

    @Override
    public String toString() {
        return "ProcStat{" +
                "pid=" + pid +
                ", comm='" + comm + '\'' +
                ", state=" + state +
                ", pPid=" + pPid +
                ", group=" + group +
                ", userTime=" + userTime +
                ", kernelTime=" + kernelTime +
                ", guestTime=" + guestTime +
                ", threads=" + numberOfThreads +
                ", vsize=" + virtualMemorySize +
                '}';
    }
}
