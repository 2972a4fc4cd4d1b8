/*
 * Tracker whose methods all do nothing, returned by TrackerFactory when the analytics setting is
 * off or the reflective load fails. It is a lazily created singleton, so callers can use it in
 * place of a real tracker without checks.
 */
package com.galravo.Syshelper.GoogleAnalytics;

import android.app.Activity;
import android.content.Context;

class MockTracker implements ITracker{
    
    private final Context mContext;
    
    private static MockTracker instance;
    
    private MockTracker(Context context){
      this.mContext = context;
    }
    
    /**
     * The first call creates the instance with its context; later calls return that same instance
     * and ignore their argument.
     */
    public static MockTracker getInstance(Context context){
        if (instance == null){
            instance = new MockTracker(context);
        }
        return instance;
    }

    @Override
    public void activityStart(Activity activity) {
        // do nothing
    }

    @Override
    public void activityStop(Activity activity) {
        // do nothing
    }

    @Override
    public void set(int field, String value) {
        // do nothing
    }

    @Override
    public void send(EventsMap events) {
        // do nothing
    }

    @Override
    public void send(IEvent event) {
        // do nothing
    }
}
