/*
 * Custom event carrying a category, action, optional label and numeric value, plus a flag that
 * controls how TrackerFactory matches the label when remapping events.
 */
package com.galravo.Syshelper.GoogleAnalytics;

public class Event implements IEvent {

    private final String category;
    private final String action;
    private final String label;
    /**
     * Boxed so it can be null when the event has no value; it is copied as-is into any remapped
     * event.
     */
    private final Long value;
    
    /**
     * When true, resolveMappedEvent leaves the label out of the lookup key, so one mapping entry
     * matches this category and action whatever the label is.
     */
    private final boolean mLabelIsDynamic;
    
    /**
     * Defaults the dynamic-label flag to false, so the label takes part in mapping lookups.
     */
    public Event(String category, String action, String label, Long value) {
        this(category, action, label, value, false);
    }

    public Event(String category, String action, String label, Long value, boolean mLabelIsDynamic) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
        this.mLabelIsDynamic = mLabelIsDynamic;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public Long getValue() {
        return value;
    }
    
    public boolean isLabelDynamic(){
        return mLabelIsDynamic;
    }

    @Override
    public String toString() {
        return "Event{" +
                "category='" + category + '\'' +
                ", action='" + action + '\'' +
                ", label='" + label + '\'' +
                ", value=" + value +
                '}';
    }

    @Override
    public int getEventType() {
        return EVENT_TYPE_CUSTOM_EVENT;
    }
}
