/*
 * Returns a cloud messaging implementation, loading a delegate class by reflection when the
 * analytics setting is enabled and returning the no-op mock when it is disabled or loading fails.
 */
package com.galravo.Syshelper.GoogleCloudMessage;

import android.content.Context;

import com.galravo.CommonApp;
import com.galravo.utils.VayoLog;

import java.lang.reflect.Method;
import java.util.logging.Level;

public class GoogleCloudMessagingFactory {

    public static IGoogleCloudMessaging getInstance(Context context){

        // Unlike TrackerFactory, the settings check sits inside the try, so an exception thrown
        // while reading settings also falls back to the mock.
        try {
            if (CommonApp.getInstance().getSettings().isGoogleAnalyticsEnabled()){
                Class claz = Class.forName("com.galravo.Syshelper.GoogleCloudMessage.GoogleCloudMessagingDelegate");
                Method method = claz.getMethod("getInstance", Context.class);
                return (IGoogleCloudMessaging) method.invoke(null, context);
            }
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "GoogleCloudMessagingDelegate is unavailable loading Mock", e);
        }

        // Reached both when the setting is off and after any caught exception.
        return GoogleCloudMessagingMock.getInstance(context);
    }
}
