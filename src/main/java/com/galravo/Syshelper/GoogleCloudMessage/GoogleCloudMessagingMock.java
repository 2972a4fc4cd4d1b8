package com.galravo.Syshelper.GoogleCloudMessage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class GoogleCloudMessagingMock implements IGoogleCloudMessaging {

    private static IGoogleCloudMessaging instance;
    
    private GoogleCloudMessagingMock(Context context){
    }

    /**
     * The first caller's context is passed to a constructor that ignores it; later calls return
     * the same instance.
     */
    public static IGoogleCloudMessaging getInstance(Context context){
        if(instance == null){
            instance = new GoogleCloudMessagingMock(context);
        }
        return instance;
    }

    @Override
    public void unregister() {
    }

    @Override
    public void send(String to, String messageId, Bundle data) {
    }

    @Override
    public void send(String to, String messageId, long ttl, Bundle data) {
    }

    @Override
    public String getMessageType(Intent intent) {
        // Returns the fixed string "mock" for any intent, including null.
        return "mock";
    }

    @Override
    public void close() {
    }

    @Override
    public String register(String... senderIds) {
        return "";
    }

    @Override
    public void checkAndResolvePlayServices() {
    }
}
