/*
 * Event that carries a single field name with its text value, reported as type code 0.
 */
package com.galravo.Syshelper.GoogleAnalytics;

public class SimpleEvent implements IEvent {

    private final String mField;
    private final String mValue;

    public SimpleEvent(String field, String value) {
        this.mField = field;
        this.mValue = value;
    }

    /**
     * Returned as passed to the constructor, which does not check for null.
     */
    public String getField() {
        return mField;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "SimpleEvent{" +
                "mField='" + mField + '\'' +
                ", mValue='" + mValue + '\'' +
                '}';
    }

    @Override
    public int getEventType() {
        return EVENT_TYPE_SIMPLE_EVENT;
    }
}
