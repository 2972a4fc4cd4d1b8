/*
 * Reads battery state from the ACTION_BATTERY_CHANGED broadcast and turns it into
 * Gson-serializable fields. The first constructor registers one receiver that all instances share.
 * That receiver stores each broadcast's extras in a static bundle, and update copies the latest
 * bundle into this instance's fields. The broadcast is sticky, so its current state arrives soon
 * after registration, and update waits briefly for it if no bundle has arrived yet. Readings
 * become two-decimal strings and integer codes map onto the nested enums.
 */
package com.galravo.Syshelper.DeviceInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class BatteryInfo implements IDynamicInfo<BatteryInfo> {

    /**
     * Static and overwritten by every constructor, so finalize unregisters through the context
     * given to the most recent instance.
     */
    private static Context context = null;

    /**
     * Created and registered once per process; later constructors find it non-null and skip
     * registration.
     */
    private static BroadcastReceiver batteryReciever = null;
    /**
     * Extras of the newest battery broadcast, written by the receiver and read by update; null
     * until the first broadcast is delivered.
     */
    private static Bundle lastBatteryStatus = null;
    public enum PLUG_STATE {UNPLUGGED,AC,USB,WIRELESS};
    public enum BATTERY_STATUS {UNKNOWN,DISCHARGING,CHARGING,NOT_CHARGING,FULL};
    public enum BATTERY_HEALTH {UNKNOWN,GOOD,DEAD,COLD,OVERHEAT,OVER_VOLTAGE,UNSPECIFIED_FAILURE};

    /**
     * Charge as a two-decimal percentage string, e.g. level 45 of scale 100 gives "45.00";
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    @Expose
    @SerializedName("ch_level")
    public String chargePercentage = null;
    @Expose
    @SerializedName("tec")
    public String tecnology = null;
    @Expose
    @SerializedName("temp")
    public String temperature = null;
    @Expose
    @SerializedName("vol")
    public String voltage = null;
    @Expose
    @SerializedName("max_bat_level")
    public Integer maxBatteryLevel = null;
    @Expose
    @SerializedName("pState")
    public PLUG_STATE plagState = null;
    @Expose
    @SerializedName("bat_status")
    public BATTERY_STATUS batteryStatus = null;
    @Expose
    @SerializedName("bat_health")
    public BATTERY_HEALTH batteryHealth = null;
    @Expose
    @SerializedName("battery_present")
    public Boolean isBatteryPresent = false;
    /**
     * Holds the same string as chargePercentage, exposed under the generic "value" key.
     */
    @Expose
    @SerializedName("value")
    public String value = null;

    public BatteryInfo(Context context) {
        this.context = context;
        if(batteryReciever==null) {
            batteryReciever = new BroadcastReceiver() {
                public void onReceive(Context c, Intent i) {
                    lastBatteryStatus = i.getExtras();
                }
            };
            this.context.registerReceiver(batteryReciever, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }


    /**
     * Returns this so a call can chain onto the constructor. With no bundle yet it sleeps 70 ms
     * and checks again, three checks in all, so the caller may block about 210 ms. If nothing
     * arrives, every field keeps its previous value. Once a bundle is seen it is processed and the
     * loop stops.
     */
    public BatteryInfo update() {
        try {
            for (int i = 0; i < 3; i++) { // retry 3 times
                if (lastBatteryStatus != null) {
                    // A missing "present" key reads as false, so only isBatteryPresent changes and
                    // the other fields keep whatever they held before.
                    if (lastBatteryStatus.getBoolean("present")) {
                        isBatteryPresent = true;

                        // Missing keys read as 0; a scale of 0 makes the float division give NaN
                        // or Infinity, which the format prints as text rather than throwing.
                        int level = lastBatteryStatus.getInt(BatteryManager.EXTRA_LEVEL);
                        int scale = lastBatteryStatus.getInt(BatteryManager.EXTRA_SCALE);

                        chargePercentage = String.format("%.2f",(((float) level / (float) scale) * 100.0f));
                        value=chargePercentage;

                        int temp = lastBatteryStatus.getInt(BatteryManager.EXTRA_TEMPERATURE);
                        // The extra is in tenths of a degree Celsius: 312 becomes "31.20".
                        temperature = String.format("%.2f",(((float) temp / 10.0f)));

                        int voltage = lastBatteryStatus.getInt(BatteryManager.EXTRA_VOLTAGE);
                        // The extra is in millivolts, and the local variable shadows the field,
                        // hence this.voltage: 4123 becomes "4.12".
                        this.voltage = String.format("%.2f",(((float) voltage / 1000.0f)));

                        int plugged = lastBatteryStatus.getInt(BatteryManager.EXTRA_PLUGGED);
                        // Any code other than the three plug types, including 0 when unplugged,
                        // maps to UNPLUGGED.
                        switch (plugged) {
                            case BatteryManager.BATTERY_PLUGGED_AC:
                                plagState = PLUG_STATE.AC;
                                break;
                            case BatteryManager.BATTERY_PLUGGED_USB:
                                plagState = PLUG_STATE.USB;
                                break;
                            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                                plagState = PLUG_STATE.WIRELESS;
                                break;
                            default:
                                plagState = PLUG_STATE.UNPLUGGED;
                                break;
                        }

                        int status = lastBatteryStatus.getInt(BatteryManager.EXTRA_STATUS);
                        switch (status) {
                            case BatteryManager.BATTERY_STATUS_CHARGING:
                                batteryStatus = BATTERY_STATUS.CHARGING;
                                break;
                            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                                batteryStatus = BATTERY_STATUS.DISCHARGING;
                                break;
                            case BatteryManager.BATTERY_STATUS_FULL:
                                batteryStatus = BATTERY_STATUS.FULL;
                                break;
                            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                                batteryStatus = BATTERY_STATUS.NOT_CHARGING;
                                break;
                            default:
                                batteryStatus = BATTERY_STATUS.UNKNOWN;
                                break;
                        }

                        int health = lastBatteryStatus.getInt(BatteryManager.EXTRA_HEALTH);

                        switch (health) {
                            case BatteryManager.BATTERY_HEALTH_COLD:
                                batteryHealth = BATTERY_HEALTH.COLD;
                                break;
                            case BatteryManager.BATTERY_HEALTH_DEAD:
                                batteryHealth = BATTERY_HEALTH.DEAD;
                                break;
                            case BatteryManager.BATTERY_HEALTH_GOOD:
                                batteryHealth = BATTERY_HEALTH.GOOD;
                                break;
                            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                                batteryHealth = BATTERY_HEALTH.OVERHEAT;
                                break;
                            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                                batteryHealth = BATTERY_HEALTH.OVER_VOLTAGE;
                                break;
                            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                                batteryHealth = BATTERY_HEALTH.UNSPECIFIED_FAILURE;
                                break;
                            default:
                                batteryHealth = BATTERY_HEALTH.UNKNOWN;
                                break;
                        }

                    } else {
                        isBatteryPresent = false;
                    }
                    break;
                } else {
                    SystemClock.sleep(70);
                }
            }
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to get Battery Info",e);
        }
        return this;
    }

    /**
     * Called by the garbage collector for any instance; it unregisters the receiver shared by all
     * instances through the static context.
     */
    protected  void finalize () throws Throwable {
            super .finalize();
            if (batteryReciever != null) {
                context.unregisterReceiver(batteryReciever);
            }
    }
}
