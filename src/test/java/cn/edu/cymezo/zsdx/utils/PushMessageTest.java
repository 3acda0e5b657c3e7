/*
 * Tests how MainActivity handles push broadcasts that use the action and extra names of the JPush
 * stub. A received push while the activity is resumed shows an alert dialog with the push's title
 * and text and clears notification 7; while paused it does neither. An opened push while stopped
 * starts MainActivity with FLAG_ACTIVITY_NEW_TASK and shows the dialog on resume. An opened push
 * while resumed shows the dialog once, and it does not come back after another stop and restart.
 * takeDown closes each dialog with its neutral button.
 */
package cn.edu.cymezo.zsdx.utils;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMessageTest extends AppTestBase {
    private static final String ALERT = "小明接了你的快递，电话13800000001";

    /** The broadcast the push service sends for notification id 7. */
    private static Intent push(String action) {
        // Id 7 matches the notification posted under 7 in the first test, so its removal can be
        // seen.
        return new Intent(action).putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "快递互助")
                .putExtra(JPushInterface.EXTRA_ALERT, ALERT).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Asserting isShowing makes shownMessage fail for a dialog already dismissed.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void receivedWhileShownOpensDialogAndClearsNotification() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted under id 7 so that clearing it can be observed.
        manager.notify(7, new Notification());

        controller.pause();
        main.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED));
        settle();
        // While paused, a received push opens no dialog and leaves the notification in place.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(shadowOf(manager).getNotification(7));

        controller.resume();
        main.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED));
        settle();
        assertEquals(ALERT, shownMessage());
        assertEquals("快递互助", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Once the dialog is shown, notification 7 is gone.
        assertNull(shadowOf(manager).getNotification(7));
    }

    @Test
    public void openedBringsMainActivityForwardAndShowsDialog() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        controller.pause().stop();
        main.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED));
        settle();
        // The start is read from the application's shadow, not the activity's.
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No dialog appears while the activity is stopped.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The dialog appears only when the activity is resumed.
        controller.restart().resume();
        settle();
        assertEquals(ALERT, shownMessage());
        takeDown();

        // opened while shown: the dialog shows at once, and only once
        main.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED));
        settle();
        assertEquals(ALERT, shownMessage());
        takeDown();
        controller.pause().stop().restart().resume();
        settle();
        // After a full stop, restart and resume, the latest dialog is still the dismissed one, so
        // the opened push was shown only once.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void takeDown() throws Exception {
        // The neutral button dismisses the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
