package com.galravo.Syshelper.DeviceInfo;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class TelephonyInfo implements IDynamicInfo<TelephonyInfo> {

    private static TelephonyManager tManager;

    public TelephonyInfo(TelephonyManager manager) {
        if (tManager == null) tManager = manager;
    }

    /**
     * An exception in any step skips the remaining ones, leaving their fields from the previous
     * call.
     */
    public TelephonyInfo update() {
        try {

            switch (tManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    phoneType = PhoneType.CDMA;
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    phoneType = PhoneType.GSM;
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    phoneType = PhoneType.SIP;

                    break;

                case TelephonyManager.PHONE_TYPE_NONE:
                // PHONE_TYPE_NONE and any unlisted type both map to UNKNOWN.
                default:
                    phoneType = PhoneType.UNKNOWN;
                    break;
            }

            deviceID = tManager.getDeviceId();

            software_version = tManager.getDeviceSoftwareVersion();

            // An empty number is stored as null, which Gson leaves out of the output by default.
            if (!TextUtils.isEmpty(tManager.getLine1Number())) {
                line_number = tManager.getLine1Number();
            } else {
                line_number = null;
            }

            if (networkInfo == null) {
                networkInfo = new NetworkInfo(tManager);
            }
            // SimInfo and SignalInfo constructors already update, so on the first call they update
            // twice, and SignalInfo may wait about 210 ms each time.
            networkInfo.update();

            if (simInfo == null) {
                simInfo = new SimInfo(tManager);
            }
            simInfo.update();

            // Its fields are final, so it is rebuilt on every call instead of updated.
            voiceMailInfo = new VoiceMailInfo(tManager);

            if (cellLocation == null) {
                cellLocation = new CellLocationInfo(tManager);
            }
            cellLocation.update();

            if (signalInfo == null) {
                signalInfo = new SignalInfo(tManager);
            }
            signalInfo.update();

        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to get TelephonyInfo", e);
        }
        return this;
    }

    public static class VoiceMailInfo
    {
        @Expose @SerializedName("alphaTag")
        public final String alphaTag;

        @Expose @SerializedName("number")
        public final String number;

        public VoiceMailInfo(TelephonyManager manager)
        {
            alphaTag = manager.getVoiceMailAlphaTag();
            number = manager.getVoiceMailNumber();
        }
    }

    public enum PhoneType {
        UNKNOWN,
        CDMA,
        GSM,
        SIP
    }

    @Expose @SerializedName("phoneType")
    public PhoneType phoneType = null;

    @Expose @SerializedName("device_ID")
    public String deviceID = null;


    @Expose @SerializedName("device_soft_ver")
    public String software_version = null;

    @Expose @SerializedName("device_line_number")
    public String line_number = null;

    @Expose @SerializedName("cell_location")
    public CellLocationInfo cellLocation = null;

    @Expose @SerializedName("networkInfo")
    public NetworkInfo networkInfo = null;

    @Expose @SerializedName("simInfo")
    public SimInfo simInfo = null;

    /**
     * Null until the first update.
     */
    @Expose @SerializedName("signalInfo")
    public SignalInfo signalInfo;

    @Expose @SerializedName("voiceMailInfo")
    public VoiceMailInfo voiceMailInfo;
}
