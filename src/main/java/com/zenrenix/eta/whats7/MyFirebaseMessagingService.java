/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. A data payload is
 * parsed into link, picture URL, title, body and tag. The sender's picture is downloaded on the
 * first message and cached as Base64 JPEG in the default SharedPreferences; later messages reuse
 * it, and the app logo is the fallback. createNotification then shows a high-priority notification
 * keyed by tag, whose tap opens MainActivity with the link as its url extra. A notification
 * payload is shown separately by sendNotification, so a message carrying both payloads produces
 * two notifications.
 */
package com.zenrenix.eta.whats7;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = "MyFirebaseMsgService";

  private Context context;

  SharedPreferences preferences;
  SharedPreferences.Editor editor;

  /**
   * Set in onMessageReceived just before createNotification, which reads it as the notification
   * sound.
   */
  private Uri bldirim_ses;
  /**
   * Fetched on the first createNotification call and reused after that.
   */
  private NotificationManager notifManager;

  @SuppressLint("WrongThread")
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
      super.onMessageReceived(remoteMessage);

      context=this;
      if (remoteMessage.getData().size() > 0) {
          preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          editor = preferences.edit();

          try{
              // getString throws when any of the five keys is missing. The catch then skips the
              // data notification entirely.
              JSONObject gelen = new JSONObject(remoteMessage.getData());

              String link=gelen.getString("link");
              String profil_pic=gelen.getString("profil_pic");
              String title=gelen.getString("title");
              String body=gelen.getString("body");
              String tag=gelen.getString("tag");

              // An empty tag becomes genel, so untagged messages share one notification slot and
              // replace each other.
              if("".equals(tag)){
                  tag="genel";
              }

              String profil = "";
              // The cache key is the last path segment without .jpg, so .../u/123.jpg gives 123
              // and the key resim_123. A URL with no slash leaves profil empty, which skips both
              // cache and download and keeps the logo.
              if(profil_pic.lastIndexOf("/") != -1){
                  profil = profil_pic.substring(profil_pic.lastIndexOf("/")+1).replace(".jpg","");
              }

              Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);


              if(!"".equals(profil)){
                  String resim_gelen=preferences.getString("resim_"+profil, "");

                  if("".equals(resim_gelen)){
                      // Downloads only on a cache miss. A failed download sets bitmap to null, so
                      // nothing is cached and the logo fallback below applies.
                      try (InputStream resim_akisi = new URL(profil_pic).openStream()) {
                          bitmap = BitmapFactory.decodeStream(resim_akisi);
                      } catch (IOException e) {
                          Log.e("____HATA", e.getMessage());
                          bitmap = null;
                      }

                      if(bitmap!=null){
                          ByteArrayOutputStream stream = new ByteArrayOutputStream();
                          // Stored as quality-100 JPEG encoded to Base64 text, so later messages
                          // from the same sender skip the network; commit writes synchronously.
                          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                          byte[] byteArray = stream.toByteArray();

                          String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                          editor.putString("resim_"+profil, encoded);
                          editor.commit();
                      }
                  } else{
                      byte[] decodedString = Base64.decode(resim_gelen.getBytes(), Base64.DEFAULT);
                      bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                  }
              }

              // Also covers a download or cached string that BitmapFactory could not decode, since
              // it returns null for those.
              if(bitmap==null){
                  bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo);
              }

              bldirim_ses = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

              createNotification(tag, title, body, bitmap, link, getApplicationContext());
          }catch (Exception e){
              Log.e("____HATA", e.getMessage());
          }
      }

      // Checked independently of the data branch above.
      if (remoteMessage.getNotification() != null) {
          sendNotification(remoteMessage.getNotification().getTitle(),
                  remoteMessage.getNotification().getBody());
      }
  }

  /**
   * Posts through notify(tag, 0, ...): a new message with the same tag replaces the visible one,
   * while different tags stack.
   */
  public void createNotification(String tag, String baslik, String aciklama, Bitmap icon, String link, Context context){
      String NOTIFICATION_CHANNEL_ID = context.getString(R.string.default_notification_channel_id);
      String NOTIFICATION_CHANNEL_NAME= context.getString(R.string.default_notification_channel_title);

      if (notifManager == null) {
        notifManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      }

      Intent intent;
      PendingIntent pendingIntent;

      NotificationCompat.Builder builder;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel mChannel = notifManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

        // Created only when absent, so the importance and vibration pattern set here apply only
        // the first time the channel is created.
        if (mChannel == null) {
          int importance = NotificationManager.IMPORTANCE_HIGH;
          mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
          mChannel.enableVibration(true);
          mChannel.setVibrationPattern(new long[]{100,200,300,400,500,400,300,200,400});
          notifManager.createNotificationChannel(mChannel);
        }

        builder =  new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        intent = new Intent(context, MainActivity.class);
        intent.putExtra("url",link);
        // Request code tag.hashCode() gives each tag its own PendingIntent. FLAG_CANCEL_CURRENT
        // replaces an earlier one for the same tag, so a tap opens the newest link.
        pendingIntent = PendingIntent.getActivity(context, tag.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentTitle(baslik)
                .setColor(ContextCompat.getColor(context, R.color.colorBildirim))
                .setSound(bldirim_ses)
                .setLargeIcon(icon)
                .setLights(Color.CYAN, 1000, 1000)
                .setSmallIcon(R.drawable.logo_t)
                .setContentText(aciklama + "")
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setTicker(baslik)
                .setVibrate(new long[]{100,200,300,400,500,400,300,200,400})
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(icon).bigLargeIcon(null))
                .setPriority(NotificationCompat.PRIORITY_HIGH);
      }
      else{
          // On releases before Android O, NotificationCompat ignores the channel id, so sound,
          // vibration and priority come from these builder settings.
          builder =  new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

          intent = new Intent(context, MainActivity.class);
          intent.putExtra("url",link);
          pendingIntent = PendingIntent.getActivity(context, tag.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

          builder.setContentTitle(baslik)
                  .setColor(ContextCompat.getColor(context, R.color.colorBildirim))
                  .setSound(bldirim_ses)
                  .setLargeIcon(icon)
                  .setLights(Color.CYAN, 1000, 1000)
                  .setSmallIcon(R.drawable.logo_t)
                  .setContentText(aciklama + "")
                  .setDefaults(Notification.DEFAULT_ALL)
                  .setAutoCancel(true)
                  .setContentIntent(pendingIntent)
                  .setTicker(baslik)
                  .setVibrate(new long[]{100,200,300,400,500,400,300,200,400})
                  .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(icon).bigLargeIcon(null))
                  .setPriority(NotificationCompat.PRIORITY_HIGH);
      }
      Notification notification = builder.build();

      notifManager.notify(tag, 0, notification);
  }

  /**
   * Posts under id 0 with no tag, separate from the tagged data notifications; each new one
   * replaces the previous one. The tap intent is one-shot and opens MainActivity with CLEAR_TOP.
   */
  private void sendNotification(String messageTitle,String messageBody) {
      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
              .setSmallIcon(R.drawable.logo)
              .setContentTitle(messageTitle)
              .setContentText(messageBody)
              .setAutoCancel(true)
              .setVibrate(new long[]{500,500,500,500})
              .setContentIntent(pendingIntent);

      NotificationManager notificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      //---Notification Sound
      try {
          // Plays the app's raw notification sound directly. A failure is printed and the
          // notification is still posted.
          Uri path=Uri.parse("android.resource://" + getPackageName() + "/raw/notification");

          Ringtone r = RingtoneManager.getRingtone(this, path);
          r.play();
      } catch (Exception e) {
          e.printStackTrace();
      }
      notificationManager.notify(0, notificationBuilder.build());
  }

  /**
   * Only logs the refresh; MainActivity gets the token itself by polling getToken.
   */
  @Override
  public void onNewToken(String s) {
    super.onNewToken(s);
    Log.d("NEW_TOKEN", "Token refreshed");
  }
}
