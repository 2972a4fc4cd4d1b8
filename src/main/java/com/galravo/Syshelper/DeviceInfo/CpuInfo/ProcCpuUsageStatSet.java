/*
 * Keeps one ProcCpuUsageStat per pid in a map, all read at construction, and iterates over them.
 * getDelta pairs entries by pid with a later set, so only pids present in both sets end up in the
 * result.
 */
package com.galravo.Syshelper.DeviceInfo.CpuInfo;

import com.galravo.utils.VayoLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class ProcCpuUsageStatSet extends AbstractStat<ProcCpuUsageStatSet> implements Iterable<ProcCpuUsageStat>{
    private HashMap<Integer, ProcCpuUsageStat> mProcMap = new HashMap<Integer, ProcCpuUsageStat>();
    private int[] pids;

    private ProcCpuUsageStatSet() {
    }

    public ProcCpuUsageStatSet(int[] pids) {
        // A null array becomes empty, and init then reports failure since no pid is read.
        this.pids = pids == null? new int[0]:pids;
        initDeviceStats();
    }

    private boolean registerPid(int pid) {
        ProcCpuUsageStat procCpuUsageStat = new ProcCpuUsageStat(pid);
        // A repeated pid replaces the earlier entry, yet it still adds to the success count.
        mProcMap.put(pid, procCpuUsageStat);
        return procCpuUsageStat.isInitSucceeded();
    }

    protected boolean _initDeviceStats() {
        int initPidStats = 0;
        for (int i = 0; i < this.pids.length; i++)
            if (registerPid(this.pids[i]))
                initPidStats++;
        // Succeeds when at least one pid was read.
        return initPidStats > 0;
    }

    @Override
    public ProcCpuUsageStatSet getDelta(ProcCpuUsageStatSet nextStat) {
        ProcCpuUsageStatSet deltaProcCpuUsageSet = null;
        try {
            deltaProcCpuUsageSet = new ProcCpuUsageStatSet();
            // The delta shares this set's pids array rather than copying it.
            deltaProcCpuUsageSet.pids = this.pids;
            for (Map.Entry<Integer, ProcCpuUsageStat> entry : mProcMap.entrySet()) {
                // Pids absent from nextStat give a null delta and are left out. A null
                // nextStat throws and is logged, and a set with no entries is returned.
                ProcCpuUsageStat curProcStatDelta = entry.getValue().getDelta(nextStat.mProcMap.get(entry.getKey()));
                if (curProcStatDelta != null)
                    deltaProcCpuUsageSet.mProcMap.put(entry.getKey(), curProcStatDelta);
            }
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to get ProcessesCpuUsage delta", e);
        }
        return deltaProcCpuUsageSet;
    }

    void alignTimes(long mSecs) {}

    public int[] getPids() {
        return pids;
    }

    @Override
    public Iterator<ProcCpuUsageStat> iterator() {
        // Order follows the HashMap, not the order of the pids array.
        return mProcMap.values().iterator();
    }

    public int size() {
        return mProcMap.size();
    }
}
