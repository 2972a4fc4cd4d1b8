/*
 * Type codes run from 0 to 4, each one more than the previous; each event class returns exactly
 * one of them from getEventType.
 */
package com.galravo.Syshelper.GoogleAnalytics;

public interface IEvent {
    
    int EVENT_TYPE_SIMPLE_EVENT = 0;
    int EVENT_TYPE_CAMPAIGN = EVENT_TYPE_SIMPLE_EVENT + 1;
    int EVENT_TYPE_CUSTOM_EVENT = EVENT_TYPE_CAMPAIGN + 1;
    int EVENT_TYPE_PAYMENT = EVENT_TYPE_CUSTOM_EVENT + 1;
    int EVENT_TYPE_TIMING = EVENT_TYPE_PAYMENT + 1;
    
    int getEventType();
}
