/*
 * Keeps a meeting in the foreground while the app is in the background. Callers start it with the
 * intent from startIntent, which posts the meeting notification and enters the foreground, and
 * later send the intent from stopIntent to the same service. onStartCommand then takes the stop
 * branch and leaves the foreground. Any exception while handling a command stops the service.
 */
package com.alibaba.alimeeting.uisdk.detail.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingNotificationUtils;

public class AMUIMeetingAliveService extends Service {

    private static final String EXTRA_MEETING_NAME = "extraMeetingName";
    private static final String STOP_ACTION = "ConferenceAliveService.ACTION.STOP";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, as after a system restart, throws here. The catch below then stops
            // the service, which could not enter the foreground.
            if (STOP_ACTION.equals(intent.getAction())) {
                // Passing true removes the meeting notification as the service leaves the
                // foreground.
                stopForeground(true);
                stopSelf();
            } else {
                String meetingName = intent.getStringExtra(EXTRA_MEETING_NAME);
                Notification notification = AMUIMeetingNotificationUtils.buildMeetingNotification(getApplicationContext(), meetingName);
                // Posts the notification via startForeground; buildMeetingNotification only builds
                // it.
                startForeground(AMUIMeetingNotificationUtils.MEETING_NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            stopSelf();
        }
        // The superclass decides the restart behaviour, which is why a later call can arrive with
        // a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Also removes the notification when the service is destroyed without a stop intent.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The meeting name ends up in the notification text built by AMUIMeetingNotificationUtils.
     */
    public static Intent startIntent(Context context, String meetingName) {
        Intent intent = new Intent(context, AMUIMeetingAliveService.class);
        intent.putExtra(EXTRA_MEETING_NAME, meetingName);
        return intent;
    }

    /**
     * Carries no meeting name; only the action is checked before stopping.
     */
    public static Intent stopIntent(Context context) {
        Intent intent = new Intent(context, AMUIMeetingAliveService.class);
        intent.setAction(STOP_ACTION);
        return intent;
    }
}
