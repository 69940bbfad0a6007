// Stand-in for Firebase messaging (see FirebaseMessagingService): a push message, made from the
// extras of the intent that delivers it. Extras "notification.title" and "notification.body" are
// its notification part; the other extras are its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION = "notification.";

    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    RemoteMessage(Bundle extras) {
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            if (!key.startsWith(NOTIFICATION)) {
                data.put(key, extras.getString(key));
            }
        }
        if (extras.containsKey(NOTIFICATION + "title") || extras.containsKey(NOTIFICATION + "body")) {
            notification = new Notification(extras.getString(NOTIFICATION + "title"),
                    extras.getString(NOTIFICATION + "body"));
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
