/*
 * Campaign event whose url field starts as an empty string and is only read through getUrl.
 */
package com.galravo.Syshelper.GoogleAnalytics;

public class CampaignEvent implements IEvent{

    private String url = "";

    public String getUrl() {
        return url;
    }

    @Override
    public int getEventType() {
        return EVENT_TYPE_CAMPAIGN;
    }
}
