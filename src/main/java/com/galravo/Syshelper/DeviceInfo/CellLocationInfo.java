/*
 * Reads the serving GSM cell location from a statically held TelephonyManager and extracts the
 * cell ID and RNC through Utils.
 */
package com.galravo.Syshelper.DeviceInfo;

import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.Utils;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class CellLocationInfo implements IDynamicInfo<CellLocationInfo> {

    private static TelephonyManager tManager;

    @Expose
    @SerializedName("cid")
    public Integer  cid = null; // Cell-ID (GSM)
    @Expose
    @SerializedName("rnc")
    public Integer rnc = null;

    public CellLocationInfo(TelephonyManager telephonyManager) {
        // Only the first TelephonyManager passed in is kept; later ones are ignored.
        if(tManager==null) {
            tManager = telephonyManager;
        }
    }

    public CellLocationInfo update() {
        try {
            // On a non-GSM location the cast throws ClassCastException, which is logged, and cid
            // and rnc keep their previous values.
            GsmCellLocation location = (GsmCellLocation)tManager.getCellLocation();

            cid = Utils.getCid(location);
            rnc = Utils.getRNC(location);
        }
        catch( Exception e ){
            VayoLog.log(Level.WARNING,"Unable to get cell location",e);
        }
        return this;
    }
}
