/*
 * Captures one snapshot of the device for Gson. Build and time-zone fields are fixed when the
 * object is created, and the constructor builds each dynamic component once. Fields marked @Expose
 * are written under their SerializedName keys.
 */
package com.galravo.Syshelper.DeviceInfo;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.Utils;
import com.galravo.utils.VayoLog;

import java.util.TimeZone;
import java.util.logging.Level;

public class DeviceInfo{

    /**
     * Comes from Utils and is sent under the handset_type key.
     */
    @Expose
    @SerializedName("handset_type")
    public final String fingerPrint = Utils.getFingerPrint();
    @Expose
    @SerializedName("modelId")
    public final String modelID =  Build.MODEL;
    @Expose
    @SerializedName("platformVer")
    public final String platformVersion = Build.VERSION.RELEASE; // android version
    @Expose
    @SerializedName("brand")
    public final String brand = Build.BRAND;
    @Expose
    @SerializedName("board")
    public final String board = Build.BOARD;
    @Expose
    @SerializedName("build_name")
    public final String build_name = Build.DISPLAY;
    @Expose
    @SerializedName("hardware_name")
    public final String hardware = Build.HARDWARE;
    @Expose
    @SerializedName("build_id")
    public final  String build_ID = Build.ID;
    @Expose
    @SerializedName("manufacturer")
    public final  String manufacturer = Build.MANUFACTURER;
    /**
     * The API level as a string, distinct from the release name held in platformVersion.
     */
    @Expose
    @SerializedName("SDK")
    public final String version_sdk = Build.VERSION.SDK; // alternative way for android version
    @Expose
    @SerializedName("releaseVer")
    public final String vresion_release = Build.VERSION.RELEASE; // another alternative way for android version
    /**
     * Display name of the default time zone in the default locale, read once at construction.
     */
    @Expose
    @SerializedName("timeZone")
    public final String timeZone = TimeZone.getDefault().getDisplayName();
    @Expose
    @SerializedName("telephonyInfo")
    public TelephonyInfo telephonyInfo = null;
    @Expose
    @SerializedName("batteryInfo")
    public BatteryInfo batteryInfo = null;
    @Expose
    @SerializedName("runtimeInfo")
    public RuntimeInfo runtimeInfo = null;
    @Expose
    @SerializedName("memoryInfo")
    public MemoryInfo memoryInfo = null;
    @Expose
    @SerializedName("storageInfo")
    public StorageInfo storageInfo = null;

    /**
     * DeviceInfo Constructor
     * @param context context used to collect the device components
     */
	public DeviceInfo(Context context) {
        // Components are built in order inside one try, so an exception stops the remaining ones
        // and leaves their fields null; runtimeInfo is constructed without an update call.
        try {
            // getSystemService returns Object, so the result is cast before it is handed to
            // TelephonyInfo.
            telephonyInfo = new TelephonyInfo((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).update();
            batteryInfo = new BatteryInfo(context).update();
            runtimeInfo = new RuntimeInfo();
            memoryInfo = new MemoryInfo(context).update();
            storageInfo = new StorageInfo(context).update();
        } catch (Exception e) {
            VayoLog.log(Level.SEVERE, "Unable to get DeviceInfo component", e);
        }
    }
}
