/*
 * Stand-in for the JPush client library (cn.jpush.android.api.JPushInterface): the action and extra
 * names the app's PushMessageReceiver and MainActivity read, an alias and a stopped/resumed state kept
 * per app (in a SharedPreferences file of the stand-in's own), and a notification cleared by id through
 * the system NotificationManager. There is no push server and no background service: a push reaches the
 * app as the broadcast that PushMessageReceiver listens to (ACTION_NOTIFICATION_RECEIVED /
 * ACTION_NOTIFICATION_OPENED carrying the EXTRA_* keys below).
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

public final class JPushInterface {
    /** Broadcast when a push notification has arrived (and been shown). */
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    /** Broadcast when the user has opened (tapped) a push notification. */
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    /** String extra: the notification's title. */
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    /** String extra: the notification's text. */
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    /** int extra: the id the notification was shown under in the NotificationManager. */
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

    private static final String PREFS = "cn.jpush.android.stand_in";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_STOPPED = "stopped";
    private static final String KEY_INITIALIZED = "initialized";

    private JPushInterface() {
    }

    /** Starts the (stand-in) push service for this app. Does not undo an earlier stopPush. */
    public static void init(Context context) {
        // Only a flag is stored here. The real JPush init also starts its push service.
        prefs(context).edit().putBoolean(KEY_INITIALIZED, true).commit();
    }

    /** Stops push delivery for this app until resumePush is called. */
    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, true).commit();
    }

    /** Resumes push delivery after stopPush. */
    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, false).commit();
    }

    /** Whether push delivery is stopped for this app. */
    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean(KEY_STOPPED, false);
    }

    /**
     * Binds this device to an alias; "" clears the alias, null leaves it unchanged. The callback, when
     * given, is called at once with 0 (success), the alias now bound and no tags.
     */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        if (alias != null) {
            prefs(context).edit().putString(KEY_ALIAS, alias).commit();
        }
        if (callback != null) {
            // The callback is called at once with 0 here. The real library reports the result
            // later, after its server replies.
            callback.gotResult(0, getAlias(context), null);
        }
    }

    /** The alias bound by setAlias: "" once cleared, null if none was ever set. */
    public static String getAlias(Context context) {
        return prefs(context).getString(KEY_ALIAS, null);
    }

    /** Removes the notification shown under this id from the status bar. */
    public static void clearNotificationById(Context context, int notificationId) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
