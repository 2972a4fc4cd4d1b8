package com.galravo.Syshelper.DeviceInfo;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class SignalInfo implements IDynamicInfo<SignalInfo> {

    /**
     * Shared by all instances; the first non-null manager passed is kept and later ones are
     * ignored.
     */
    private static TelephonyManager tManager;

    public SignalInfo(TelephonyManager manager) {
        if (tManager == null) tManager = manager;
        update();
    }

    private boolean quitLooper = false;
    private boolean listening = false;

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    public SignalInfo update() {
        try {            
            // One listener thread per instance; later calls only wait for its first reading.
            if (lastSignalStrength == null && !listening) {
                listening = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        quitLooper = false;
                        Looper.prepare();
                        tManager.listen(new PhoneStateListener() {
                            @Override
                            public void onSignalStrengthsChanged(SignalStrength strength) {
                                super.onSignalStrengthsChanged(strength);
                                lastSignalStrength = strength;
                                // The looper only quits on a callback after quitLooper is set, so
                                // the thread lives until the next signal change.
                                if (quitLooper) Looper.myLooper().quit();
                            }
                        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                        Looper.loop();
                    }
                }).start();
            }
            // Wait briefly for the listener to deliver a first reading
            for (int i=0; i<3; i++) {
                if (lastSignalStrength != null) {
                    int strength = lastSignalStrength.getGsmSignalStrength();
                    if (lastSignalStrength.isGsm()) {
                        // GSM ASU to dBm, e.g. ASU 31 gives 2*31-113 = -51; 99 is unknown.
                        signalStrength = strength == 99 ? null : 2 * strength - 113;
                    } else {
                        signalStrength = lastSignalStrength.getCdmaDbm();
                    }
                    value = signalStrength;
                    return this;
                }
                SystemClock.sleep(70);
            }

        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "Unable to get SignalInfo", e);
        }
        return this;
    }

    private volatile SignalStrength lastSignalStrength = null;

    @Expose
    @SerializedName("strength")
    public Integer signalStrength = null;

    @Expose
    @SerializedName("value")
    public Integer value = null;

    @Override
    protected void finalize() throws Throwable {
        try {
            VayoLog.log(Level.SEVERE, "<<>> Interrupting looper");
            if (!quitLooper) {
                quitLooper = true;
                lastSignalStrength = null;
            }
        } catch (Exception e) {}
        super.finalize();
    }
}
