/*
 * Messaging contract covering registration, sending with or without a time-to-live, message type
 * lookup, closing and a service availability check.
 */
package com.galravo.Syshelper.GoogleCloudMessage;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public interface IGoogleCloudMessaging {

    /**
     * Calls that may reach the network declare IOException, so callers must handle it even when
     * the mock is in use.
     */
    void unregister() throws IOException;

    void send(String to, String messageId, Bundle data) throws IOException;

    void send(String to, String messageId, long ttl, Bundle data) throws IOException;

    String getMessageType(Intent intent);

    void close();

    String register(String... senderIds) throws IOException;

    void checkAndResolvePlayServices();
}
