/*
 * Builds and posts Android notifications, either through an instance set up by a constructor and
 * posted with show(), or through static helpers. show() ensures a high-importance general channel
 * on Android O and later, resolves the mipmap icon by name, adds an optional tap intent and posts
 * under the instance id, printing rather than throwing on failure. The two static getters only
 * build a notification that opens MainActivity and leave posting to the caller. showNotification
 * wraps the instance path with the app name as title, and cancelNotification removes a posted
 * notification by id.
 */
package com.belrorio.screenonoffsound.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belrorio.screenonoffsound.MainActivity;
import com.belrorio.screenonoffsound.R;

public class SystemNotification {

    Context context;
    String title;
    String text;
    /**
     * When true, show() also sets the default notification sound on the builder explicitly.
     */
    boolean sound = true;
    int id = -1;
    /**
     * Name of a mipmap resource, looked up by name at show() time rather than by resource id.
     */
    String image = Constants.NOTIFICATION_ICON_DEFAULT;
    String ticker = "Notification";
    Intent intent;
    /**
     * autoCancel and ongoing are passed straight to the builder; both default to false.
     */
    boolean autoCancel = false;
    boolean ongoing = false;
    /**
     * Keeps the defaults: sound on, default icon, not auto-cancelled, not ongoing.
     */
    public SystemNotification(String title, String text, Context context, int id, Intent intent)
    {
        this.title = title;
        this.text = text;
        this.context = context;
        this.id = id;
        this.intent = intent;
    }

    /**
     * The constructor showNotification uses, setting every flag explicitly.
     */
    public SystemNotification(String title, String text, Context context, int id, Intent intent, boolean autoCancel, boolean sound, boolean ongoing)
    {
        this.title = title;
        this.text = text;
        this.context = context;
        this.id = id;
        this.intent = intent;
        this.autoCancel = autoCancel;
        this.sound = sound;
        this.ongoing = ongoing;
    }

    /**
     * Same as the first constructor but with a custom mipmap icon name.
     */
    public SystemNotification(String title, String text, String image, Context context, int id, Intent intent)
    {
        this.title = title;
        this.text = text;
        this.image = image;
        this.context = context;
        this.id = id;
        this.intent = intent;
    }

    public void show()
    {
        try
        {
            NotificationCompat.Builder mBuilder;
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel whose id already exists is allowed; Android then keeps the
            // existing channel's importance, lights and vibration and updates only its name and
            // description.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                CharSequence name = "Notification Channel";
                String description = "Notification Channel";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(Constants.GENERAL_NOTIFICATION_CHANNEL_ID, name, importance);
                notificationChannel.setDescription(description);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                long[] pattern = new long[] {100L,200L,300L,400L,500L, 400L, 300L, 200L, 400L};
                notificationChannel.setVibrationPattern(pattern);
                notificationChannel.setShowBadge(false);
                mNotifyMgr.createNotificationChannel(notificationChannel);

            }
            // For image "ic_x" the lookup string is the package name plus ":mipmap/ic_x"; a name
            // with no matching resource yields 0, which is then passed to setSmallIcon.
            int icon = context.getResources().getIdentifier(Constants.APP_PACKAGE_NAME + ":mipmap/" + image, null, null);
            long when = System.currentTimeMillis();
            //NotificationSound...
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            PendingIntent contentIntent = null;

            if (intent != null) {
                // The notification id doubles as the request code, so each id gets its own
                // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of a matching earlier
                // one.
                contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            // The fallback overwrites the title field, so later show() calls on this instance
            // reuse the resource string.
            if (!Globals.isValidValue(title)) {
                title = Globals.getStringFromResources(R.string.notification, context);
            }

            // On O and later the channel's settings govern sound, vibration and importance;
            // priority and defaults take effect only on older versions.
            mBuilder = new NotificationCompat.Builder(context, Constants.GENERAL_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setTicker(ticker)
                    .setWhen(when)
                    .setAutoCancel(autoCancel)
                    .setOngoing(ongoing)
                    .setContentTitle(title);
                if (contentIntent != null)
                {
                    mBuilder.setContentIntent(contentIntent);
                }
            if (sound)
            {
                mBuilder.setSound(alarmSound);
            }
            mBuilder.setContentText(text);
            Notification notification = mBuilder.build();
            // Posting with an id already shown replaces that notification instead of adding a
            // second one.
            mNotifyMgr.notify(id, notification);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the notification posted under id, ignoring any failure.
     */
    public static void cancelNotification(Context context, int id)
    {
        try
        {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(id);
        }
        catch(Exception e)
        {

        }

    }

    /**
     * Builds without posting; tapping opens MainActivity, with id used as the PendingIntent
     * request code.
     */
    public static Notification getNotification(Context context, String title, String input, int id)
    {

        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        int icon = context.getResources().getIdentifier(Constants.APP_PACKAGE_NAME + ":mipmap/" + Constants.NOTIFICATION_ICON_DEFAULT, null, null);

            // Uses DEFAULT_NOTIFICATION_CHANNEL_ID, which this method does not create. On O and
            // later that channel must already exist for the notification to appear.
            Notification notification = new NotificationCompat.Builder(context, Constants.DEFAULT_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(input)
                    .setSmallIcon(icon)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults( Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .build();
            return notification;
    }

    /**
     * Creates channelId with low importance on O and later, then builds without posting; the
     * builder's PRIORITY_HIGH matters only before O.
     */
    public static Notification getForegroundServiceNotification(Context context, String title, String input, int id, String channelId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    channelId,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(serviceChannel);
        }
        // Without FLAG_UPDATE_CURRENT, an existing matching PendingIntent with the same request
        // code is reused as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        int icon = context.getResources().getIdentifier(Constants.APP_PACKAGE_NAME + ":mipmap/" + Constants.NOTIFICATION_ICON_DEFAULT, null, null);

        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(input)
                .setSmallIcon(icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults( Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .build();
        return notification;
    }


    /**
     * Posts a notification titled with the app name that opens activityClass when tapped and is
     * never auto-cancelled; any failure is silently dropped.
     */
    public static void showNotification(Context context, String text, boolean sound, boolean ongoing, int id, Class<?> activityClass)
    {
        try
        {
            Resources resources = context.getResources();
            Intent i = new Intent(context, activityClass);
            SystemNotification sn = new SystemNotification(resources.getString(R.string.app_name), text, context, id, i, false, sound, ongoing);
            sn.show();
        }
        catch (Exception e)
        {

        }
    }
}
