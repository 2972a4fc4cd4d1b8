/*
 * Tracker contract: activity start and stop hooks, setting a field by a FIELD_ code, and sending
 * one event or a set.
 */
package com.galravo.Syshelper.GoogleAnalytics;

import android.app.Activity;

public interface ITracker {
    
    int FIELD_SCREEN_NAME = 0;
    int FIELD_UID = 1;
            
    void activityStart(Activity activity);
    void activityStop(Activity activity);
  
    void set(int field, String value);
    
    void send(EventsMap events);
    
    void send(IEvent event);
}
