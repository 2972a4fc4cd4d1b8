package com.galravo.Syshelper.GoogleAnalytics;

/**
 * Timing event holding a category, a numeric value, a name and a label, reported as type code 4.
 */
public class Timing implements IEvent {
    
    private final String mCategory;
    /**
     * Stored as a primitive long, so unlike Event's value it can never be null.
     */
    private final long mValue;
    private final String mName;
    private final String mLabel;
    
    public Timing(String category, long value, String name, String label) {
        this.mCategory = category;
        this.mValue = value;
        this.mName = name;
        this.mLabel = label;
    }

    public String getCategory() {
        return mCategory;
    }

    public long getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }
    
    @Override
    public String toString() {
        return "Timing{" +
                "mCategory='" + mCategory + '\'' +
                ", mValue=" + mValue +
                ", mName='" + mName + '\'' +
                ", mLabel='" + mLabel + '\'' +
                '}';
    }

    @Override
    public int getEventType() {
        return EVENT_TYPE_TIMING;
    }
}
