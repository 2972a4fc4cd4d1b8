/*
 * Holds one process's CPU share and process details, copied from a ProcCpuUsageStat at
 * construction. Each percentage is kept twice: as a two-decimal string for output and as an
 * unexposed double. toString joins every value, and both equality and the hash code come from that
 * string. Two objects therefore match only when every field, including the full-precision
 * percentages, is equal.
 */
package com.galravo.Syshelper.DeviceInfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.ProcCpuUsageStat;
import com.galravo.Syshelper.DeviceInfo.CpuInfo.ProcStat;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class ProcessCpuInfo {

    @Expose
    @SerializedName("totalPercentage")
    private String totalPercentage = "0";
    private double totalPercent = 0;

    @Expose
    @SerializedName("userPercentage")
    private String userPercentage = "0";
    private double userPercent = 0;

    @Expose
    @SerializedName("kernelPercentage")
    private String kernelPercentage = "0";
    private double kernelPercent = 0;

    @Expose
    @SerializedName("guestPercentage")
    private String guestPercentage = "0";
    private double guestPercent = 0;

    @Expose
    @SerializedName("state")
    private ProcStat.State state = null;

    @Expose
    @SerializedName("pid")
    private int pid = -1;

    @Expose
    @SerializedName("pPid")
    private int pPid = -1;

    @Expose
    @SerializedName("group")
    private int group = -1;

    @Expose
    @SerializedName("executablePath")
    private String path = null;

    @Expose
    @SerializedName("threadNum")
    private long threadNum = 0;

    @Expose
    @SerializedName("vMemSize")
    private long vMemSize = 0;

    private int hashCode = -1;

    /**
     * Expects the percentages array in the order total, user, kernel, guest. On an exception,
     * fields assigned before it keep their values and the rest stay at defaults such as "0" and
     * -1. The log message shows pid as -1 if the failure came before pid was set.
     */
    public ProcessCpuInfo(ProcCpuUsageStat procCpuUsageStat) {
        try {

            float[] percentages = procCpuUsageStat.getPercentages();

            // The assignment inside the call stores the float in the double field and formats that
            // same value.
            totalPercentage = String.format("%.2f", totalPercent = percentages[0]);
            userPercentage = String.format("%.2f", userPercent = percentages[1]);
            kernelPercentage = String.format("%.2f", kernelPercent = percentages[2]);
            guestPercentage = String.format("%.2f", guestPercent = percentages[3]);

            pid = procCpuUsageStat.getProcStat().getProcessID();
            pPid = procCpuUsageStat.getProcStat().getParentProcessID();
            group = procCpuUsageStat.getProcStat().getProcessGroup();
            path = procCpuUsageStat.getProcStat().getExecutablePath();
            threadNum = procCpuUsageStat.getProcStat().getNumberOfThreads();
            vMemSize = procCpuUsageStat.getProcStat().getVirtualMemorySize();
            state = procCpuUsageStat.getProcStat().getState();
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to create full transfer data object for process " +pid, e);
        }
    }

    /**
     * Computed from toString on first use and then cached, which holds because no shown code
     * changes fields after construction; a real hash of -1 is recomputed on every call.
     */
    @Override
    public int hashCode() {
        if (hashCode == -1) {
            hashCode = toString().hashCode();
        }
        return hashCode;
    }

    /**
     * A null or non-ProcessCpuInfo argument throws inside the cast or call, which is caught and
     * returns false. Differing hashes reject early, before the full string comparison.
     */
    @Override
    public boolean equals (Object obj) {
        try {
            if (this.hashCode() != ((ProcessCpuInfo)obj).hashCode()) {
                return false;
            }
            return toString().equals(obj.toString());
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Lists every field except the cached hash, so any field added here also changes equality and
     * hashing.
     */
    @Override
    public String toString() {
        return "ProcessCpuInfo{" +
                "totalPercentage='" + totalPercentage + '\'' +
                ", totalPercent=" + totalPercent +
                ", userPercentage='" + userPercentage + '\'' +
                ", userPercent=" + userPercent +
                ", kernelPercentage='" + kernelPercentage + '\'' +
                ", kernelPercent=" + kernelPercent +
                ", guestPercentage='" + guestPercentage + '\'' +
                ", guestPercent=" + guestPercent +
                ", state=" + state +
                ", pid=" + pid +
                ", pPid=" + pPid +
                ", group=" + group +
                ", path='" + path + '\'' +
                ", threadNum=" + threadNum +
                ", vMemSize=" + vMemSize +
                '}';
    }
}
