/*
 * Turns push data maps into system notifications. handleNotification reads the "type" entry. For
 * follow-song messages it looks up the song by id and sets reference "follow" on artists listed in
 * follows-id. For broadcast messages it takes the message text. Both kinds go to showNotification,
 * which builds the notification, attaches a one-shot intent to ActivityMain carrying a
 * NotificationObject, and posts it. It then stores the notification through saveNotification,
 * reports it to the server as received and sends a local "notificationReceived" broadcast.
 * getNotificationStrings produces title, content and ticker from string resources.
 * saveNotification writes the database record and raises the new-notification counter in
 * preferences.
 */
package com.eldarex.alofokeplay.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityMain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NotificationHandler {

    /**
     * Used for system services, resources, preferences, the database and local broadcasts.
     */
    private Context context;
    /**
     * Fetched again on each showNotification call.
     */
    private NotificationManager notificationManager;
    public int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    public NotificationHandler(Context context) {
        this.context = context;
    }

    /**
     * A missing or non-numeric song-id or notification_id throws, and the outer catch logs it, so
     * no notification appears. An empty map or one without "type" is ignored without a log. An
     * unknown type is only logged.
     */
    public void handleNotification(NotificationMessage notification){
        try {
            Map<String,String> map = notification.getData();
            if (!map.isEmpty() && map.containsKey("type")){
                String type = map.get("type");
                if (type.equals(Utility.NOTIFICATION_TYPE_FOLLOWSONG)){
                    int songid = Integer.parseInt(map.get("song-id"));
                    int notificationid = Integer.parseInt(map.get("notification_id"));
                    String followsStr = map.get("follows-id");
                    SongObject songObject = null;
                    ArrayList<SongObject> songObjects = Utility.DataFromSongIdentity(songid);
                    // Nothing is shown when the song lookup returns null or an empty list.
                    if (songObjects != null && songObjects.size() > 0){
                        songObject = songObjects.get(0);
                        if (songObject != null){
                            // follows-id is a semicolon-separated list of artist ids: "12;40"
                            // marks artists 12 and 40 if the song has them. A missing follows-id
                            // makes split throw into the outer catch.
                            String[] followsIds = followsStr.split(";");
                            for (int j=0; j < followsIds.length; j++){
                                int followId = 0;
                                if (songObject.artists != null) {
                                    try {
                                        // A non-numeric entry is skipped by the empty catch, and
                                        // an id of 0 marks nothing.
                                        followId = Integer.parseInt(followsIds[j]);
                                        if (followId != 0) {
                                            // mark the followed artist of the song
                                            for (int i = 0; i < songObject.artists.size(); i++) {
                                                // Only the first artist with a matching identity is
                                                // marked for each id.
                                                if (songObject.artists.get(i).identity == followId) {
                                                    songObject.artists.get(i).reference = "follow";
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception e){

                                    }
                                } else {
                                    // With no artist list there is nothing to mark, so the loop
                                    // ends at once.
                                    break;
                                }
                            }
                            // Runs after the marking loop because the notification text lists the
                            // artists marked "follow".
                            showNotification(notificationid, Utility.NOTIFICATION_TYPE_FOLLOWSONG, songObject);
                        }
                    }
                } else if (type.equals(Utility.NOTIFICATION_TYPE_BROADCAST)){
                    // A broadcast needs only notification_id and message; a missing message
                    // becomes null content.
                    int notificationid = Integer.parseInt(map.get("notification_id"));
                    String message = map.get("message");
                    showNotification(notificationid, message, type);
                }
                Utility.EldaRexLog("i","handleNotification","Notification Received: " + map.toString());
            }
        } catch (Exception e){
            e.printStackTrace();
            Utility.LogException("handleNotification", e);
        }
    }

    /**
     * Broadcast overload: it carries message text and no payload object.
     */
    private void showNotification(int notificationid, String message, String type){
        showNotification(notificationid, message, type,null);
    }

    /**
     * Follow-song overload: it has no message, because the content is built from the song's
     * artists.
     */
    private void showNotification(int notificationid, String type, Object object){
        showNotification(notificationid, null, type, object);
    }

    /**
     * Builds, posts and records one notification of either type; for any other type, only the
     * local broadcast at the end happens.
     */
    private void showNotification(int identity, String message, String type, Object object){
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (type.equals(Utility.NOTIFICATION_TYPE_FOLLOWSONG)) {
            SongObject songObject = (SongObject)object;
            String imageurl = null;
            // Prefers the medium thumbnail, then the small one; the bundled drawable is used when
            // neither exists or the download returns null.
            if (songObject.hasThumbMedium()){
                imageurl = songObject.thumbMedium;
            } else {
                if (songObject.hasThumbSmall()){
                    imageurl = songObject.thumbSmall;
                }
            }
            Bitmap notificationLargeIconBitmap = null;
            if (imageurl != null) {
                ImageDownloader imageDownloader = new ImageDownloader(context, false);
                notificationLargeIconBitmap = imageDownloader.downloadBitmapSync(imageurl);
            }
            if (notificationLargeIconBitmap == null){
                notificationLargeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notificacion);
            }
            NotificationObject notificationObject = new NotificationObject();
            notificationObject.identity = identity;
            notificationObject.type = type;
            notificationObject.songObject = songObject;
            Map<String,String> notificationStrings = getNotificationStrings(notificationObject);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(notificationLargeIconBitmap)
                    .setContentTitle(notificationStrings.get("title").toString())
                    .setContentText(notificationStrings.get("content").toString())
                    .setTicker(notificationStrings.get("ticker").toString())
                    .setAutoCancel(true)
                    .setLights(Color.BLUE,500,1000)
                    .setPriority(Notification.PRIORITY_MAX);
            Intent notificationIntent = new Intent(context, ActivityMain.class);
            // A unique action per post keeps this intent from matching an earlier PendingIntent,
            // whose extras would otherwise be reused.
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Bundle extras = new Bundle();
            extras.putParcelable("notification",notificationObject);
            notificationIntent.putExtras(extras);
            // The song identity is both the request code and, at notify, the notification id, so a
            // second alert for the same song replaces the first one; FLAG_ONE_SHOT lets the intent
            // fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, songObject.identity, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            notificationBuilder.setContentIntent(pendingIntent);
            // From Android O on, a channel is required; creating the same channel id again leaves
            // the existing channel in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("notifications", "notifications", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                notificationBuilder.setChannelId("notifications");
            }

            Notification notification = notificationBuilder.build();
            // Sound and vibration are set on the built notification; from Android O on, the
            // channel's settings govern these instead.
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            notificationManager.notify(songObject.identity, notification);
            saveNotification(notificationObject, notificationStrings.get("content").toString());
            // The server is told about receipt using the id from the push data, not the song id.
            Utility.DataFromSendNotificationAction(identity,"received");


        } else if (type.equals(Utility.NOTIFICATION_TYPE_BROADCAST)){
            NotificationObject notificationObject = new NotificationObject();
            notificationObject.identity = identity;
            notificationObject.type = type;
            Map<String,String> notificationStrings = getNotificationStrings(notificationObject, message);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notificacionrelleno))
                    .setContentTitle(notificationStrings.get("title").toString())
                    .setContentText(notificationStrings.get("content").toString())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setTicker(notificationStrings.get("ticker").toString())
                    .setAutoCancel(true)
                    .setLights(Color.BLUE,500,1000)
                    .setPriority(Notification.PRIORITY_MAX);
            Intent notificationIntent = new Intent(context, ActivityMain.class);
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Bundle extras = new Bundle();
            extras.putParcelable("notification",notificationObject);
            notificationIntent.putExtras(extras);
            // All broadcasts share one fixed request code and notification id, so a newer
            // broadcast replaces the previous one on screen, yet each is still saved as its own
            // record.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Utility.NOTIFICATION_IDENTITY_BROADCAST, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            notificationBuilder.setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("notifications", "notifications", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                notificationBuilder.setChannelId("notifications");
            }
            Notification notification = notificationBuilder.build();
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            notificationManager.notify(Utility.NOTIFICATION_IDENTITY_BROADCAST, notification);
            saveNotification(notificationObject, message);
            Utility.DataFromSendNotificationAction(identity,"received");

        }

        // Lets in-app receivers registered for "notificationReceived" react; it is sent even when
        // type matched neither branch.
        Intent intent = new Intent("notificationReceived");

        // send broadcast
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sets the new-notifications flag and adds one to the stored count; a missing, empty, "-" or
     * unparseable count counts as 0, so the first call stores "1".
     */
    private void addNewNotificationFlag(){
        Utility.setSharedPreference(context, Utility.PREFERENCES_DATA_NEWNOTIFICATIONS, Utility.BOOLEAN_TRUE);
        String countstr = Utility.getSharedPreference(context, Utility.PREFERENCES_DATA_NEWNOTIFICATIONSCOUNT);
        int count = 0;
        try {
            if (countstr != null && countstr.length() > 0 && !countstr.equals("-")) count = Integer.parseInt(countstr);
        } catch (Exception ex){

        }
        count++;
        Utility.setSharedPreference(context, Utility.PREFERENCES_DATA_NEWNOTIFICATIONSCOUNT, String.valueOf(count));
    }

    public Map<String,String> getNotificationStrings(NotificationObject object){
        return getNotificationStrings(object, null);
    }

    /**
     * Builds the title, content and ticker; an unknown type gives an empty map, and a broadcast
     * uses the given message as content.
     */
    public Map<String,String> getNotificationStrings(NotificationObject object, String message){
        Map<String,String> map = new HashMap<String, String>();
        if (object.type.equals(Utility.NOTIFICATION_TYPE_FOLLOWSONG))  {
            SongObject songObject = object.songObject;
            // Stays as the "none" text when no artist is marked; it is then passed to the plural
            // form.
            String followsString = context.getResources().getString(R.string.notification_followsong_none);
            ArrayList<String> followed = new ArrayList<>();
            if (songObject.artists != null){
                for (int i=0; i < songObject.artists.size(); i++){
                    if (songObject.artists.get(i).reference.equals("follow")){
                        followed.add(songObject.artists.get(i).title);
                    }
                }
                // Joins names like this: one gives "A", two give "A & B", and three give "A, B &
                // C" (after i=1 it is "A, B", and i=2, the last, adds "& C").
                for (int i=0; i < followed.size(); i++){
                    if (i == 0){
                        followsString = followed.get(i);
                    } else if (i == followed.size() - 1){
                        followsString = String.format("%s & %s", followsString, followed.get(i));
                    } else {
                        followsString = String.format("%s, %s", followsString, followed.get(i));
                    }
                }
            }
            // Exactly one followed artist picks the single-artist text; zero or several pick the
            // plural text.
            followsString = followed.size() == 1 ?
                    context.getResources().getString(R.string.notification_followsong_text_single, followsString) :
                    context.getResources().getString(R.string.notification_followsong_text_more, followsString);
            map.put("title", context.getResources().getString(R.string.notification_followsong_title));
            map.put("content", followsString);
            map.put("ticker", context.getResources().getString(R.string.notification_followsong_ticker));
        } else if (object.type.equals(Utility.NOTIFICATION_TYPE_BROADCAST))  {
            map.put("title", context.getResources().getString(R.string.notification_broadcast_title));
            map.put("content", message);
            map.put("ticker", context.getResources().getString(R.string.notification_broadcast_ticker));
        }
        return map;
    }

    /**
     * Stamps the local time, saves the song before the notification row that refers to it, and
     * raises the unread counter last.
     */
    public void saveNotification(NotificationObject object, String content){
        Calendar cal = Calendar.getInstance();
        // The pattern gives local date and time followed by a numeric zone offset such as +0100.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        String dateStr = sdf.format(cal.getTime());

        if (object.type.equals(Utility.NOTIFICATION_TYPE_FOLLOWSONG))  {
            SongObject songObject = object.songObject;
            songObject.saveSongToDataBase(context);
            Utility.getDataBaseInstance(context).insertNotification(object.identity, dateStr, Utility.NOTIFICATION_TYPE_FOLLOWSONG, content, 0, songObject.identity);
        } else if (object.type.equals(Utility.NOTIFICATION_TYPE_BROADCAST))  {
            // A broadcast passes 0 where a follow-song notification passes the song identity.
            Utility.getDataBaseInstance(context).insertNotification(object.identity, dateStr, Utility.NOTIFICATION_TYPE_BROADCAST, content, 0, 0);
        }
        addNewNotificationFlag();
    }
}
