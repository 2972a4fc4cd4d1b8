/*
 * Static helpers around the Android telephony, connectivity and accessibility services: reading
 * device and subscriber identifiers, switching mobile data, checking airplane mode and the active
 * network, and validating address strings. The methods share no mutable state. The no-argument
 * getters take their Context from CommonApp.getInstance(), and getIMSI() can return
 * NetSettings.customIMSI without asking the system at all. Where no public API exists, the code
 * reaches hidden framework members by reflection, choosing between alternatives by SDK level or by
 * which method exists. Many failures come back as "", "UNDEFINED", "UNKNOWN" or false instead of
 * an exception.
 */
package com.galravo.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.galravo.CommonApp;
import com.galravo.Network.NetSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class TelephonyUtils {
    /**
     * Module tag passed as the last argument of most VayoLog.log calls in this class; the two
     * warnings in setMobileDataEnabled are logged without it.
     */
    private static final String LOG_MODULE_TAG = "TelephonyUtils";

    /** @noinspection UnusedDeclaration */
    @TargetApi(Build.VERSION_CODES.DONUT)
    public static void sendAccessibilityEventIfNeeded(View targetView, String desc) {
        // Announces desc for targetView. Nothing happens when desc is null or empty or
        // accessibility is turned off. The view supplies the Context, the event source and the
        // class name.
        final Context context = targetView.getContext();
        final AccessibilityManager accessibilityManager =
                (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        if( !TextUtils.isEmpty(desc) && accessibilityManager.isEnabled() ) {
            // Before Jelly Bean there is no announcement event type, so a focus event carries the
            // text instead; from API 16 onward TYPE_ANNOUNCEMENT is used.
            final int eventType = ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
                    ? AccessibilityEvent.TYPE_VIEW_FOCUSED
                    : AccessibilityEvent.TYPE_ANNOUNCEMENT;

            final AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
            event.setContentDescription(desc);
            // Sets targetView as the event's source through the support-library compat record
            // wrapper.
            new AccessibilityRecordCompat(event).setSource(targetView);
            event.setEventTime(System.currentTimeMillis());
            event.setClassName(targetView.getClass().getName());
            event.setPackageName(context.getPackageName());
            event.setEnabled(true);
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }

    /**
     * Overload that uses the application instance from CommonApp as the Context.
     */
    public static String getIMEI() {
        return getIMEI(CommonApp.getInstance());
    }

    /**
     * Returns TelephonyManager.getDeviceId(). A SecurityException, such as one raised without the
     * phone-state permission, is logged at SEVERE and turned into "", so callers never see it
     * despite the throws clause.
     */
    public static String getIMEI(Context context) throws SecurityException {        
        try {
            return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            VayoLog.log(Level.SEVERE, "Security exception while trying to get IMEI", e, LOG_MODULE_TAG);
            return "";
        }
    }

    /**
     * Resolution order: a non-null NetSettings.customIMSI wins outright. Otherwise null is
     * returned while the SIM is not READY, and only after that is getIMSI(Context) consulted,
     * which gives "" instead of null on failure. So null here means the SIM was not ready, and ""
     * means the lookup failed.
     */
    public static String getIMSI() {
    	if (NetSettings.customIMSI != null) {
    		return NetSettings.customIMSI;
    	}
    	TelephonyManager telephonyManager = (TelephonyManager) CommonApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return null;
        }

    	return getIMSI(CommonApp.getInstance());
    }
    
    /**
     * Reads the subscriber ID from TelephonyManager and falls back to system properties when that
     * value fails isValidIMSI.
     */
    public static String getIMSI(Context context) {
    	String result = null;
        try {
            // Any exception here leaves result null, which fails validation and sends control into
            // the property fallback below.
            result = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (Exception e) {
            VayoLog.log(Level.SEVERE, "Unable to get device IMSI from system", e, LOG_MODULE_TAG);
        }
    	
        try {
            if (!isValidIMSI(result)) {
                // SystemProperties is a hidden framework class, so its get(String) method is found
                // and called by reflection. The properties are tried in the listed order, and the
                // first value that validates ends the loop.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Object o = c.newInstance();
                Method m = c.getDeclaredMethod("get", String.class);
                String[] propertyList = {
                        "ril.IMSI",
                        "gsm.sim.operator.id"
                };
                // Each lookup overwrites result, so when neither property validates, result holds
                // the last value read and is cleared just below.
                for (String prop : propertyList) {
                    result = (String)m.invoke(o, prop);
                    if (isValidIMSI(result)) {
                        break;
                    }
                }
            }
    
            // Example: a 14-digit value, or one containing letters, fails validation, becomes ""
            // and logs a WARNING.
            if (!isValidIMSI(result)) {
                result = "";
                VayoLog.log(Level.WARNING, "Unable to retrieve IMSI", LOG_MODULE_TAG);
            }
        } catch (Exception e) {
            // Reflection failures also end in "", such as a missing class or method, or an invoke
            // that throws.
            result = "";
            VayoLog.log(Level.SEVERE, "Unable to retrieve IMSI because of error", e, LOG_MODULE_TAG);
        }
        
        return result == null ? "" : result;
    }
    
    /**
     * Accepts exactly 15 decimal digits. When settings report isDebug() false, the first digit
     * must also be non-zero, and if the settings cannot be read, that stricter rule applies.
     * Example: "001010123456789" passes only in debug, while "310260123456789" passes either way.
     */
    private static boolean isValidIMSI(String imsi) {
        boolean validateZeroPrefix;
        try {
            validateZeroPrefix = !CommonApp.getInstance().getSettings().isDebug();
        } catch (Exception e) {
            validateZeroPrefix = true;
        }
        return imsi != null && imsi.matches("\\d{15}") && (!validateZeroPrefix || !imsi.startsWith("0"));
    }
    
    @SuppressWarnings({ "JavaReflectionMemberAccess", "AccessibleStaticMethod"})
	public static boolean setMobileDataEnabled(Context context, boolean enabled) {
    	// Build.VERSION.SDK is parsed as an int: above Froyo the ConnectivityManager route is
    	// used, otherwise the ITelephony route. True means the chosen call finished without an
    	// exception. False follows a WARNING log.
    	if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO) {
    		try {
                final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The runtime class of the manager is inspected so its declared mService field can
                // be read, giving the inner service object whose methods are called below.
                final Class<?> conmanClass = Class.forName(conman.getClass().getName());
                Field iConnectivityManagerField = null;
                try {
                	iConnectivityManagerField = conmanClass.getDeclaredField("mService");
                } catch (NoSuchFieldException fex) {
                	// field stays null; the access below fails and is reported as a failure
                }
                iConnectivityManagerField.setAccessible(true);
                final Object iConnectivityManager = iConnectivityManagerField.get(conman);
                final Class<?> iConnectivityManagerClass =  Class.forName(iConnectivityManager.getClass().getName());
                
                // Three signatures are tried in turn: setMobileDataEnabled(boolean), then
                // setMobileDataEnabled(String, boolean) with a fixed string first argument, then
                // TelephonyManager.setDataEnabled(boolean). A NoSuchMethodException moves on to
                // the next attempt. Any other exception, including one from the last attempt,
                // reaches the outer catch.
                try {
                	final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                	setMobileDataEnabledMethod.setAccessible(true);
                	setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
                } catch (NoSuchMethodException mex) {
                	try {
                		final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", String.class, boolean.class);
                		setMobileDataEnabledMethod.setAccessible(true);
                		setMobileDataEnabledMethod.invoke(iConnectivityManager, "MLab", enabled);
                	} catch (NoSuchMethodException mex2) {
                	    Method setDataEnabledMethod = TelephonyManager.class.getDeclaredMethod("setDataEnabled", boolean.class);
        			    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        			    setDataEnabledMethod.invoke(tm, enabled);
                	}
                }
                return true;
            } catch (Exception e) {
                VayoLog.log(Level.WARNING, "Unable to change 3G state", e);
                return false;
            }    		
    	
    	} else {
    		 try {
    	            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	            // When the current data state already matches the request, true is returned
    	            // without any reflection.
    	            boolean mobileConnected = tm.getDataState() == TelephonyManager.DATA_CONNECTED;
    	            if (mobileConnected == enabled) {
    	                    return true;
    	            }
    	            // getITelephony is a hidden TelephonyManager method. Disable is chosen when
    	            // data is connected and enable otherwise. Because a matching state returned
    	            // earlier, this always moves toward the requested value.
    	            Method getITelephonyMethod = tm.getClass().getDeclaredMethod("getITelephony");
    	            getITelephonyMethod.setAccessible(true);
    	            Object iTelephony = getITelephonyMethod.invoke(tm);
    	            Class<?> iTelephonyClass = Class.forName(iTelephony.getClass().getName());
    	            Method executeMethod = mobileConnected ?
    	                    iTelephonyClass.getDeclaredMethod("disableDataConnectivity") :
    	                    iTelephonyClass.getDeclaredMethod("enableDataConnectivity");
    	            executeMethod.setAccessible(true);
    	            executeMethod.invoke(iTelephony);
    	            return  true;
    	        } catch (Exception e) {
    	            VayoLog.log(Level.WARNING, "Unable to toggle 3G state", e);
    	            return false;
    	        }
    	}
    	
    }

    /**
     * Reads Settings.System before API 17 and Settings.Global from API 17 on, where the
     * airplane-mode setting lives. A missing entry defaults to 0, which counts as off.
     */
    public static boolean isAirplaneModeOn(final Context context) {
        int apm_on;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            apm_on = Settings.System.getInt(context.getContentResolver(),  Settings.System.AIRPLANE_MODE_ON, 0);
        } else {
            apm_on = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        }
       return apm_on !=0;
    }

    /**
     * A network that is connected or still connecting counts as available. With no active network
     * the result is false.
     */
    public static boolean isInternetAvailable(final Context context) {
        final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = conman.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Returns the connectivityTypeToString label of the active network. When the manager or its
     * active network info is null, it logs at INFO and returns "UNDEFINED".
     */
    public static String getNetworkType(Context context) {
        final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (conman != null && conman.getActiveNetworkInfo() != null) {
    		return connectivityTypeToString(conman.getActiveNetworkInfo().getType());
    	}
    	VayoLog.log(Level.INFO, "ActivityNetworkInfo unavailable", LOG_MODULE_TAG);
    	return "UNDEFINED";
    }

    /**
     * Requires the active network to be fully CONNECTED, unlike isInternetAvailable, which also
     * accepts connecting. The type must also be one of four mobile variants, and it is logged at
     * INFO before being checked.
     */
    public static boolean isMobileNetworkConnected(Context context) {
        try {
        	ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	// With no active network, getActiveNetworkInfo() returns null and this dereference
	    	// throws. The catch below turns that into false.
	    	NetworkInfo.State state = conman.getActiveNetworkInfo().getState();
	    	if (state != NetworkInfo.State.CONNECTED) {
	    		VayoLog.log(Level.INFO, "Network state is not CONNECTED "+state, LOG_MODULE_TAG);
	    		return false;	
	    	}
	    	String networkType = connectivityTypeToString(conman.getActiveNetworkInfo().getType());
	    	VayoLog.log(Level.INFO, "Network connectivity type is ["+networkType+"]", LOG_MODULE_TAG);
            return conman.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE
                    || conman.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE_HIPRI
                    || conman.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE_MMS
                    || conman.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE_SUPL;
        }catch(NullPointerException ex){
            VayoLog.log(Level.INFO, "Network connectivity is false because ActivityNetworkInfo unavailable", LOG_MODULE_TAG);
        }
        return false;
    }

    /**
     * Null or empty input is rejected before matching. The whole string must match Android's
     * EMAIL_ADDRESS pattern, so text that merely contains an address fails.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static boolean isEmailAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(address).matches();
        }
    }

    /**
     * Accepts only strings made entirely of digits, at least ten of them. For example,
     * "5551234567" passes, while "555-123-4567" and "+15551234567" fail on the separators and plus
     * sign.
     */
    public static boolean isPhoneNumber(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        } else {
            Pattern p = Pattern.compile("[\\d]{10,}");
            return p.matcher(address).matches();
        }
    }

    /**
     * Maps ConnectivityManager type constants to their constant names. Any value not listed,
     * including types from later API levels, yields "UNKNOWN".
     */
    public static String connectivityTypeToString(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_BLUETOOTH: return "TYPE_BLUETOOTH";
            case ConnectivityManager.TYPE_DUMMY: return "TYPE_DUMMY";
            case ConnectivityManager.TYPE_ETHERNET: return "TYPE_ETHERNET";
            case ConnectivityManager.TYPE_MOBILE: return "TYPE_MOBILE";
            case ConnectivityManager.TYPE_MOBILE_DUN: return "TYPE_MOBILE_DUN";
            case ConnectivityManager.TYPE_MOBILE_HIPRI: return "TYPE_MOBILE_HIPRI";
            case ConnectivityManager.TYPE_MOBILE_MMS: return "TYPE_MOBILE_MMS";
            case ConnectivityManager.TYPE_MOBILE_SUPL: return "TYPE_MOBILE_SUPL";
            case ConnectivityManager.TYPE_VPN: return "TYPE_VPN";
            case ConnectivityManager.TYPE_WIFI: return "TYPE_WIFI";
            case ConnectivityManager.TYPE_WIMAX: return "TYPE_WIMAX";
        }
        return "UNKNOWN";
    }
}
