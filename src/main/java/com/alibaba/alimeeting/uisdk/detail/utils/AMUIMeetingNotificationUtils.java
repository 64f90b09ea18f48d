/*
 * Creates the meeting notification channel and builds the ongoing-meeting notification that the
 * keep-alive service posts. init must run first on Android O and later, because the builder refers
 * to the channel by MEETING_CHANNEL_ID. The notification draws its app name and icon from the
 * current join config, and tapping it opens the meeting detail activity. A separate check reports
 * whether the ring channel can still alert the user.
 */
package com.alibaba.alimeeting.uisdk.detail.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.alimeeting.uisdk.AMUIMeetingJoinConfig;
import com.alibaba.alimeeting.uisdk.R;
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder;
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity;
import com.alibaba.alimeeting.uisdk.utils.AMUIMeetingUIUtilsKt;

public class AMUIMeetingNotificationUtils {

    public final static String MEETING_CHANNEL_ID = "meeting_channel";
    public final static String MEETING_RING_CHANNEL_ID = "meeting_ring_channel";
    /**
     * Fixed IDs, so posting again with the same ID replaces the notification rather than adding
     * one.
     */
    public final static int MEETING_NOTIFICATION_ID = 65537;
    public final static int MEETING_RING_NOTIFY_ID = 65538;

    /**
     * Only the meeting channel is created here; the ring channel is not. Before O there are no
     * channels, so the call does nothing.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = appContext.getString(R.string.meeting_notification_channel_name);

            NotificationChannel backgroundChannel = new NotificationChannel(MEETING_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(backgroundChannel);
        }
    }

    public static Notification buildMeetingNotification(Context context, String meetingName) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, MEETING_CHANNEL_ID);
        // The join config may be null; the app name helper receives it as is, and the icon falls
        // back to the default.
        AMUIMeetingJoinConfig curAppConfig = AMUIManagerHolder.getCurJoinConfig();
        String appName = AMUIMeetingUIUtilsKt.getUnifyAppName(context, curAppConfig);
        String tips = context.getString(R.string.meeting_notification_title_name, appName, meetingName);
        int resId = R.drawable.ic_meeting_notification;
        // A config icon of 0 means none was set, so the built-in drawable stays in use.
        if (curAppConfig != null && curAppConfig.getAppNotifyIconRes() != 0) {
            resId = curAppConfig.getAppNotifyIconRes();
        }

        notificationBuilder
                .setContentTitle(context.getString(R.string.meeting_video_ongoing))
                .setContentText(tips)
                .setContentIntent(getDefaultIntent(context, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setTicker(appName)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(true)
                .setSmallIcon(resId);
        return notificationBuilder.build();
    }

    /**
     * The fixed request code 1 makes every call yield the same PendingIntent slot, which
     * FLAG_UPDATE_CURRENT then refreshes.
     */
    private static PendingIntent getDefaultIntent(Context context, int flags) {
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), AMUIMeetingDetailActivity.class);
        return PendingIntent.getActivity(context, 1, intent, flags);
    }

    /**
     * On O and later this reads the ring channel's importance. If the channel does not exist,
     * getNotificationChannel returns null and the resulting exception is caught, giving false.
     * Earlier versions check app-wide notification permission instead.
     */
    public static boolean isRingNotificationEnabled(final Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                return notificationManager.getNotificationChannel(MEETING_RING_CHANNEL_ID).getImportance() != NotificationManager.IMPORTANCE_NONE;
            } else {
                return NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
