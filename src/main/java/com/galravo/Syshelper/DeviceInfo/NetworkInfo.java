/*
 * Reads the mobile network's operator, country, radio type and roaming flag from a statically held
 * TelephonyManager. The constructor stores the manager only if none is held yet, then calls
 * update, so a new instance already carries current values. Later update calls refresh the same
 * fields and return this. Radio type codes map onto the nested Type enum.
 */
package com.galravo.Syshelper.DeviceInfo;

import android.telephony.TelephonyManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class NetworkInfo implements IDynamicInfo<NetworkInfo> {

    /**
     * Gson writes these by constant name, so renaming a constant changes the network_type value in
     * the output.
     */
    public static enum Type {
        GPRS,
        EDGE,
        UMTS,
        HSDPA,
        HSUPA,
        HSPA,
        CDMA,
        EVDO_0,
        EVDO_A,
        EVDO_B,
        /**
         * The leading underscore is needed because a Java identifier cannot start with a digit.
         */
        _1xRTT,
        IDEN,
        LTE,
        EHRPD,
        HSPAP
    };

    /**
     * Static, so all instances share whichever manager was passed first.
     */
    private static  TelephonyManager tManager;

    /**
     * Numeric operator code, the MCC followed by the MNC, as returned by getNetworkOperator.
     */
    @Expose
    @SerializedName("operator_id")
	public String operator_ID; // network operator id
    @Expose
    @SerializedName("operator_name")
    public String operator_name; // network operator name
    @Expose
    @SerializedName("country_Iso")
    public String country_iso; // ISO code prefix for country
    @Expose
    @SerializedName("network_type")
	public Type network_type;
    @Expose
    @SerializedName("is_roaming")
    public Boolean isRoaming = null;


    public NetworkInfo(TelephonyManager telephonyManager){
		if(tManager==null) {
			tManager = telephonyManager;
		}
        update();
	}

    public NetworkInfo update() {
        try {

            operator_ID = tManager.getNetworkOperator();            // the phone network operator id
            operator_name = tManager.getNetworkOperatorName();      // the phone network operator name
            // The ISO 3166-1 alpha-2 country code that matches the network's MCC.
            country_iso = tManager.getNetworkCountryIso();          // ISO code prefix for country

            // switch case and detect network type
            switch (tManager.getNetworkType()) {
                // Codes without a case here, including NETWORK_TYPE_UNKNOWN, set network_type to
                // null, which Gson leaves out of the output by default.
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    network_type = Type.GPRS;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    network_type = Type.EDGE;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    network_type = Type.UMTS;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    network_type = Type.CDMA;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    network_type = Type.EVDO_0;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    network_type = Type.EVDO_A;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    network_type = Type._1xRTT;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    network_type = Type.HSDPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    network_type = Type.HSUPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    network_type = Type.HSPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    network_type = Type.IDEN;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    network_type = Type.EVDO_B;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    network_type = Type.LTE;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    network_type = Type.EHRPD;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    network_type = Type.HSPAP;
                    break;
                default:
                    network_type = null;
                    break;
            }
            isRoaming = tManager.isNetworkRoaming();
        }   catch (Exception e){
            VayoLog.log(Level.WARNING, "Unable to get Network Info ", e);
        }
        return  this;
    }
}
