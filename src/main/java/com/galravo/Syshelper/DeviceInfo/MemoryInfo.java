/*
 * Reads system-wide memory figures, in bytes, from ActivityManager into Gson-serializable fields,
 * with value holding the used memory.
 */
package com.galravo.Syshelper.DeviceInfo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class MemoryInfo implements IDynamicInfo<MemoryInfo>{

    private static Context context = null;

    @Expose
    @SerializedName("is_low")
    public Boolean isLowOnMemory = null;
    @Expose
    @SerializedName("available")
    public Long available = null; // free memory

    @Expose
    @SerializedName("threshold")
    public Long	threshold = null; // level below which memory is considered low on memory

    @Expose
    @SerializedName("value")
    public Long	value = null;


    @Expose
    @SerializedName("total")
    public Long total = null;

    public MemoryInfo(Context context) {
        // The static context keeps the first one passed; later constructors do not replace it.
        if(this.context==null) {
            this.context = context;
        }
    }

    public MemoryInfo update() {
        try {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo meminfo  = new ActivityManager.MemoryInfo ();
            activityManager.getMemoryInfo(meminfo );

            isLowOnMemory = meminfo.lowMemory;
            available = meminfo.availMem;

            // totalMem exists only from API 16, so on older releases total stays null and value is
            // not computed.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                total = meminfo.totalMem;
            }

            threshold = meminfo.threshold;
            // Used memory is total minus available: 3,000,000,000 total with 1,200,000,000
            // available gives 1,800,000,000.
            if (total != null) value = total-available; // calculate value as used memory
        }
        catch(Exception e){
            // Fields set before a failure keep their new values; the rest keep those from the
            // previous update.
            VayoLog.log(Level.WARNING, "Unable to get Memory Info",e);
        }
        return this;
    }
}
