/*
 * Picks a tracker implementation and remaps custom events through a shared static table.
 * getInstance loads a tracker class by reflection when the analytics setting is on and falls back
 * to MockTracker otherwise. putEventMapValue fills the table with keys and values in the
 * category__action__label form that composeMapValueForEvent builds, and resolveMappedEvent looks
 * events up in it before they are sent.
 */
package com.galravo.Syshelper.GoogleAnalytics;

import android.content.Context;

import com.galravo.CommonApp;
import com.galravo.utils.VayoLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;

public class TrackerFactory {
    

    public static ITracker getInstance(Context context){

        // Checked outside the try, so an exception thrown while reading settings is not caught
        // here.
        if (CommonApp.getInstance().getSettings().isGoogleAnalyticsEnabled()){
            try {
                Class claz = Class.forName("com.galravo.Syshelper.GoogleAnalytics.Tracker");
                Method method = claz.getMethod("getInstance", Context.class);
                VayoLog.log(Level.INFO, "Loading Google Analytics tracker [" + claz.toString() + "]");
                // The static getInstance(Context) is invoked with a null receiver; any lookup,
                // access or cast failure lands in the catch and falls through to the mock.
                return (ITracker) method.invoke(null, context);
            } catch (Exception e) {
                VayoLog.log(Level.WARNING, "Unable to load Tracker class for google analysis", e);
            }
        }

        VayoLog.log(Level.INFO, "Loading Google Analysis Mock Tracker");
        return MockTracker.getInstance(context);
    }
    
    /**
     * Parts joined with this delimiter must not contain it themselves, or splitting a mapped value
     * shifts them into the wrong fields.
     */
    private static final String mTagDelimiter = "__";
    /**
     * Static and shared by all callers for the life of the process; keys are event tags and values
     * are target tags, both in the delimited form.
     */
    private static final HashMap<String, String> mProviderEventMapping;

    static{
        mProviderEventMapping = new HashMap<String, String>();
    }
    
    /**
     * Builds the tag category__action__label, dropping the label when it is null or dynamic, then
     * looks it up. For example Event("menu","open","settings",5) gives menu__open__settings; if
     * that maps to nav__tap, the split has two parts, so the original label is kept and
     * Event("nav","tap","settings",5) is returned. Without a usable mapping, exclusive mode
     * returns null (drop the event); otherwise the original event is returned.
     */
    static Event resolveMappedEvent(Event event){
        String tagEvent = new StringBuilder().append(event.getCategory()).append(mTagDelimiter).append(event.getAction())
                .append((event.getLabel() == null || event.isLabelDynamic()) ? "" : mTagDelimiter + event.getLabel()).toString();

        String tagMappedEvent = mProviderEventMapping.get(tagEvent);
        Event returnEvent = null;
        
        if(tagMappedEvent != null){
            // String.split drops trailing empty strings, so a value ending in the delimiter yields
            // fewer parts.
            String[] split = tagMappedEvent.split(mTagDelimiter);
            if(split != null && split.length >= 2){
    
                String category = split[0];
                String action = split[1];
    
                String label;
    
                if(split.length < 3 || split[2] == null){
                    // no label in the mapping, keep the one of the initial event
                    label = event.getLabel();
                }
                else{
                    label = split[2];
                }
    
                // The four-argument constructor resets the dynamic-label flag to false on the
                // remapped event.
                returnEvent = new Event(category, action, label, event.getValue());
            }
            else{
                VayoLog.log(Level.WARNING, "Incorrect mapping values from " + tagEvent + " to " + tagMappedEvent);
            }
        }

        if(returnEvent == null){
            returnEvent = CommonApp.getInstance().getSettings().isGoogleAnalyticsMappingModeExclusive() ? null : event;
        }

        return returnEvent;
    }
    
    /**
     * Later puts for the same tag replace the earlier target.
     */
    static void putEventMapValue(String eventTag, String eventMap){
        mProviderEventMapping.put(eventTag, eventMap);
    }
    
    /**
     * Produces the same delimited form resolveMappedEvent uses for its keys; a null label is
     * omitted, so ("nav","tap",null) gives nav__tap.
     */
    static String composeMapValueForEvent(String category, String action, String label){

        StringBuilder builder = new StringBuilder(category);
        builder.append(mTagDelimiter).append(action);
        if(label != null){
            builder.append(mTagDelimiter).append(label);
        }

        return builder.toString();
    }
}
