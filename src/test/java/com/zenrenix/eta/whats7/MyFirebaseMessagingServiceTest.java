/*
 * Starts MyFirebaseMessagingService with the intents the push system sends and checks the
 * notifications, cached picture and log it leaves behind. push() builds the service and delivers
 * one start command, whose action picks onMessageReceived or onNewToken. data() builds a data-only
 * message whose picture URL points at a JPEG file in a temporary folder. Notifications are read
 * back from Robolectric's shadow NotificationManager by tag and id.
 */
package com.zenrenix.eta.whats7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * Gives each test a folder that JUnit deletes afterwards, holding the picture file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private void push(String action, Bundle extras) {
        Intent intent = new Intent(action).putExtras(extras);
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, after which the
        // service stops itself; one push per call.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * None of these keys starts with the notification. prefix, so all of them become the message's
     * data.
     */
    private Bundle data(String pictureUrl, String tag) {
        Bundle data = new Bundle();
        data.putString("link", "http://localhost/mesaj/5");
        data.putString("profil_pic", pictureUrl);
        data.putString("title", "Ayse");
        data.putString("body", "Merhaba");
        data.putString("tag", tag);
        return data;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void dataPushPostsANotificationThatOpensTheLinkAndCachesThePicture() throws Exception {
        File picture = folder.newFile("ayse.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 2x2 red bitmap saved as JPEG gives the service a real, decodable picture at a
            // file: URI.
            Bitmap.createBitmap(new int[]{Color.RED, Color.RED, Color.RED, Color.RED}, 2, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        push(FirebaseMessagingService.MESSAGING_EVENT, data(picture.toURI().toString(), ""));

        // A message with an empty tag is posted under the tag genel, with id 0.
        Notification notification = notifications().getNotification("genel", 0);
        assertEquals("Ayse", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Merhaba", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("bildirim", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://localhost/mesaj/5", tap.getStringExtra("url"));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The picture is cached under a key built from the title "Ayse"; an empty value would mean
        // nothing was stored.
        String cached = preferences.getString("resim_ayse", "");
        assertFalse(cached.isEmpty());
        // With the file gone, the second push cannot read the picture, so an unchanged cache entry
        // shows the cached copy was kept rather than overwritten.
        assertTrue(picture.delete());
        push(FirebaseMessagingService.MESSAGING_EVENT, data(picture.toURI().toString(), "sohbet"));
        assertEquals("Ayse", notifications().getNotification("sohbet", 0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(cached, preferences.getString("resim_ayse", ""));
        // The second notification leaves the first one's tap intent live.
        assertFalse(shadowOf(notification.contentIntent).isCanceled());
    }

    @Test
    public void notificationPushPostsAPlainNotification() {
        Bundle message = new Bundle();
        // Keys with the notification. prefix form the message's notification part instead of its
        // data.
        message.putString("notification.title", "Yeni mesaj");
        message.putString("notification.body", "Merhaba");
        push(FirebaseMessagingService.MESSAGING_EVENT, message);

        Notification notification = notifications().getNotification(null, 0);
        assertEquals("Yeni mesaj", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Merhaba", notification.extras.getString(Notification.EXTRA_TEXT));
        // Only the notification with a null tag is posted, nothing else.
        assertEquals(1, notifications().size());
    }

    @Test
    public void newTokenIsLogged() {
        // NEW_TOKEN hands the install's token to onNewToken, which logs under the tag NEW_TOKEN.
        push(FirebaseMessagingService.NEW_TOKEN, new Bundle());
        assertEquals("Token refreshed", ShadowLog.getLogsForTag("NEW_TOKEN").get(0).msg);
    }
}
