/*
 * Names the three text fields of an Event: category, action and label.
 */
package com.galravo.Syshelper.GoogleAnalytics;

public enum EventFieldType {
    CATEGORY,
    ACTION,
    LABEL
}
