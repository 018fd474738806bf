// Stand-in for the XG push SDK (the push server is plain, local notifications are real): registration
// answers on the main looper with the token made once per install; tags are kept in the shared
// preferences "XGPush" (string set "tags"); a local notification is scheduled with AlarmManager at its
// date, hour and minute under a new id (kept in the string set "local"); cancel and clear undo that.
package com.tencent.android.tpush;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class XGPushManager {
    static final String ACTION = "com.tencent.android.tpush.LOCAL_NOTIFICATION";

    public static void registerPush(final Context context, final XGIOperateCallback callback) {
        // This stub makes the token from random bytes on the device and contacts no push server,
        // unlike the XG SDK, which gets its token by registering with its server.
        final String token = XGPushConfig.makeToken(context);
        log("register " + token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(token, 0);
            }
        });
    }

    public static void setTag(Context context, String tag) {
        editSet(context, "tags", tag, true);
    }

    public static void deleteTag(Context context, String tag) {
        editSet(context, "tags", tag, false);
    }

    /** Schedules the message and returns its new id. */
    public static long addLocalNotification(Context context, XGLocalMessage message) {
        long at;
        try {
            at = new SimpleDateFormat("yyyyMMddHHmm").parse(message.date + message.hour + message.min).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        SharedPreferences prefs = XGPushConfig.prefs(context);
        int id = prefs.getInt("lastId", 0) + 1;
        prefs.edit().putInt("lastId", id).apply();
        Intent intent = alarmIntent(context).putExtra("title", message.title).putExtra("content", message.content);
        PendingIntent operation = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarms(context).set(AlarmManager.RTC_WAKEUP, at, operation);
        editSet(context, "local", String.valueOf(id), true);
        log("local notification " + id + " at " + at);
        return id;
    }

    /** Takes the notification off the screen and its alarm off the schedule. */
    public static void cancelNotifaction(Context context, int id) {
        notifications(context).cancel(id);
        cancelAlarm(context, id);
    }

    /** Takes every notification off the screen. */
    public static void cancelAllNotifaction(Context context) {
        notifications(context).cancelAll();
    }

    /** Takes every scheduled local notification off the schedule. */
    public static void clearLocalNotifications(Context context) {
        for (String id : new HashSet<>(XGPushConfig.prefs(context).getStringSet("local", new HashSet<String>()))) {
            cancelAlarm(context, Integer.parseInt(id));
        }
    }

    private static void cancelAlarm(Context context, int id) {
        PendingIntent operation = PendingIntent.getBroadcast(context, id, alarmIntent(context),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (operation != null) {
            alarms(context).cancel(operation);
            operation.cancel();
        }
        editSet(context, "local", String.valueOf(id), false);
    }

    private static Intent alarmIntent(Context context) {
        return new Intent(ACTION).setPackage(context.getPackageName());
    }

    private static void editSet(Context context, String key, String value, boolean add) {
        SharedPreferences prefs = XGPushConfig.prefs(context);
        Set<String> set = new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
        if (add) {
            set.add(value);
        } else {
            set.remove(value);
        }
        prefs.edit().putStringSet(key, set).apply();
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void log(String line) {
        if (XGPushConfig.debug) {
            Log.i("XGPush", line);
        }
    }
}
