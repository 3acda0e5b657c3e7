package cn.edu.cymezo.zsdx.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.jpush.android.api.JPushInterface;

public class PushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            MainActivity mainActivity = MainActivity.getInstance();
            // The message is shown in the app only while the main screen is visible. Otherwise the
            // notification stays as it is.
            if (mainActivity != null && mainActivity.isVisible()) {
                mainActivity.showPushMessage(bundle);

                int notificationID = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID); //get the notification ID of the message
                JPushInterface.clearNotificationById(context, notificationID); //clear notification if the message is shown in MainActivity(Only shown by Notification if activity is not visible)
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            MainActivity mainActivity = MainActivity.getInstance();
            Intent intentToMainActivity;
            if (mainActivity == null) {
                intentToMainActivity = new Intent(context, MainActivity.class);
            } else {
                // Reuses the running activity's intent, so the extras put below reach it.
                intentToMainActivity = mainActivity.getIntent();
            }
            // Copies all push extras so MainActivity has the message to show.
            intentToMainActivity.putExtras(bundle);
            intentToMainActivity.putExtra("showPushMessage", true); //whether to show push message by message box
            // Needed because the start comes from a receiver's context, not an activity.
            intentToMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentToMainActivity);

            if (mainActivity != null && mainActivity.isVisible()) {
                intentToMainActivity.removeExtra("showPushMessage"); //shown here, so a later onResume must not show it again
                mainActivity.showPushMessage(bundle);
            }
        }
    }
}
