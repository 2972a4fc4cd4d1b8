package com.galravo.Syshelper.DeviceInfo;

import android.telephony.TelephonyManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class SimInfo implements IDynamicInfo<SimInfo> {
	
	private static TelephonyManager tManager;
	
	public SimInfo(TelephonyManager manager) {
        if (tManager == null) tManager = manager;
        update();
	}

	@Override
	public SimInfo update() {
		try {
			serialNum = tManager.getSimSerialNumber();					
			country_sim_iso = tManager.getSimCountryIso();			
			switch (tManager.getSimState()) {
				case TelephonyManager.SIM_STATE_ABSENT:
					state = State.ABSENT;
					break;
				case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
					state = State.NETWORK_LOCKED;
					break;
				case TelephonyManager.SIM_STATE_PIN_REQUIRED:
					state = State.PIN_REQUIRED;
					break;
				case TelephonyManager.SIM_STATE_PUK_REQUIRED:
					state = State.PUK_REQUIRED;
					break;
				case TelephonyManager.SIM_STATE_READY:
					state = State.READY;
					break;
				case TelephonyManager.SIM_STATE_UNKNOWN:
				// Any state not listed above, including newer constants, becomes UNKNOWN.
				default:
					state = State.UNKNOWN;
					break;
			}
		} catch (Exception e) {
	            VayoLog.log(Level.SEVERE, "Unable to retrieve SimInfo", e);
	    }        	
		return this;
	}
	
	@Expose @SerializedName("serial")
	public String serialNum;
	
	@Expose @SerializedName("country_iso")
	public String country_sim_iso;
	
	@Expose @SerializedName("state")
	public State state;
	
	public enum State {
		UNKNOWN,
		ABSENT,
		PIN_REQUIRED,
		PUK_REQUIRED,
		NETWORK_LOCKED,
		READY
	}

}
