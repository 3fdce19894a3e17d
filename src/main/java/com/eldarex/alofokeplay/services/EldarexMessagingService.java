/*
 * Handles Firebase Cloud Messaging callbacks. A new token is first stored on the device and then
 * sent to the backend through EldaRexNotifications. The data map of each incoming message is
 * wrapped in a NotificationMessage and passed to NotificationHandler.
 */
package com.eldarex.alofokeplay.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.eldarex.alofokeplay.utilities.NotificationHandler;
import com.eldarex.alofokeplay.utilities.NotificationMessage;
import com.eldarex.alofokeplay.utilities.EldaRexNotifications;

public class EldarexMessagingService extends FirebaseMessagingService {

    public void EldarexMessagingService() {

    }

    @Override
    public void onNewToken(String token) {
        EldaRexNotifications notifications = new EldaRexNotifications();
        notifications.storeRegistrationId(this,token);
        notifications.sendRegistrationIdToBackend(token,this);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage message object.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NotificationMessage msg = new NotificationMessage();
        // Only the message's data payload is passed on, not its notification part.
        msg.setData(remoteMessage.getData());
        new NotificationHandler(this).handleNotification(msg);
    }


}
