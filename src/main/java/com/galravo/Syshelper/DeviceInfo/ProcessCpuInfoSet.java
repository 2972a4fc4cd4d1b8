package com.galravo.Syshelper.DeviceInfo;

import android.app.ActivityManager;
import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.ProcCpuUsageStat;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.ProcCpuUsageStatSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Holds CPU usage per watched package, keyed by process name; each update replaces the map with
 * deltas from procCpuUsageStats.
 */
public class ProcessCpuInfoSet implements IDynamicInfo<ProcessCpuInfoSet>
{
    @Expose
    @SerializedName("map")
    private HashMap<String, ProcessCpuInfo> mMap = new HashMap<String, ProcessCpuInfo>();
    private HashMap<Integer,String> mPidPackageMap = new HashMap<Integer, String>();
    private final HashSet<String> packageNames;
    private final Context context;
    private ProcCpuUsageStatSet procCpuUsageStats = null;

    public ProcessCpuInfoSet(Context context, HashSet<String> packages){
        this.context = context;
        // With null packages no baseline stats are taken; getChanges builds instances this way and
        // fills only their map.
        packageNames = (packages != null)? packages : new HashSet<String>();

        if (packages != null)
            procCpuUsageStats = new ProcCpuUsageStatSet(updatePidPackageMap(context, packages));
    }

    private int[] updatePidPackageMap(Context context, HashSet<String> packages) {
        // Cleared first so pids of exited processes do not linger and the map matches the returned
        // array.
        mPidPackageMap.clear();
        ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for( ActivityManager.RunningAppProcessInfo process : mActivityManager.getRunningAppProcesses())
        {
            // Matches whole process names only, so "com.x:remote" is not picked up by "com.x".
            if (packages.contains(process.processName)) mPidPackageMap.put(process.pid, process.processName);
        }
        int[] pids = new int[mPidPackageMap.size()]; int i = 0;
        for (int pid : mPidPackageMap.keySet()) pids[i++] = pid;
        return pids;
    }

    public ProcessCpuInfoSet update() {
        mMap.clear();
        for (ProcCpuUsageStat stat : procCpuUsageStats.getDelta(new ProcCpuUsageStatSet(updatePidPackageMap(context, packageNames)))) {
            // Keyed by name, so two pids with the same process name keep only the later entry.
            mMap.put(mPidPackageMap.get(stat.getPid()), new ProcessCpuInfo(stat));
        }
        return this;
    }

    /**
     * Reports entries that are new or not equal to the last set; a null last set reports all, and
     * removed entries are never reported.
     */
    public static ProcessCpuInfoSet getChanges(ProcessCpuInfoSet lastInfoSet, ProcessCpuInfoSet newInfoSet){
        ProcessCpuInfoSet changesSet = new ProcessCpuInfoSet(newInfoSet.context, null);

        for (Map.Entry<String, ProcessCpuInfo> entry : newInfoSet.mMap.entrySet())
            if ((lastInfoSet==null) || !lastInfoSet.mMap.containsKey(entry.getKey()) ||
                    !lastInfoSet.mMap.get(entry.getKey()).equals(entry.getValue()))
                changesSet.mMap.put(entry.getKey(),entry.getValue());

        return changesSet;
    }

    public int size(){
        return mMap.size();
    }
}
