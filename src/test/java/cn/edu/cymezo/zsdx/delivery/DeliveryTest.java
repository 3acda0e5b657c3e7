/*
 * Robolectric tests of the delivery-help page. The page asks for sign-in through SigninActivity,
 * then shows three tabs in a view pager: unsolved requests, solved ones and the user's own. Each
 * tab has a pull-to-refresh list, and there is a help dialog and a screen for publishing a
 * request. Helpers drive the sign-in round trip by hand, draw frames so pager scrolling runs,
 * build list rows through the adapter, and start pulls through the list's private listener.
 * controller and main always refer to the current MainActivity, so main must be replaced after
 * recreation. The tests also hold server answers or the serial AsyncTask executor to check
 * rotation, late loads and recycled rows.
 */
package cn.edu.cymezo.zsdx.delivery;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.SigninActivity;
import cn.edu.cymezo.zsdx.main.MainFragment;

import campus.CampusServer;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeliveryTest extends AppTestBase {
    /**
     * Set by openSignedIn; main is reassigned when the controller recreates the activity, because
     * the recreated activity is a new object.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** The page asked for sign-in: the user cancels (null) or signs in; MainActivity stops meanwhile. */
    private void answerSignIn(String username, String password) throws Exception {
        // The page must have started SigninActivity, and this intent is kept so its result can be
        // delivered against it.
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), asked.getComponent().getClassName());
        // MainActivity is paused and stopped as if sign-in covered it, so the result arrives in
        // the same lifecycle order as on a device.
        controller.pause().stop();
        final SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, asked).setup().get();
        // A null username stands for the user backing out without signing in.
        if (username == null) {
            signin.findViewById(R.id.back_button).performClick();
        } else {
            signIn(signin, username, password);
            // Sign-in finishes its activity once it succeeds, so this waits for the server's
            // answer.
            waitFor(() -> signin.isFinishing());
        }
        // The order restart, then result, then resume matches Android, where the activity result
        // comes before onResume.
        controller.restart();
        shadowOf(main).receiveResult(asked, shadowOf(signin).getResultCode(), shadowOf(signin).getResultIntent());
        controller.resume();
        settle();
    }

    /**
     * Each call builds a fresh MainActivity, opens the delivery page from the drawer and answers
     * the sign-in. It returns whatever page is then shown, which is MainFragment when sign-in was
     * cancelled.
     */
    private Fragment openSignedIn(String username, String password) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        openFromDrawer(main, main.getString(R.string.delivery));
        answerSignIn(username, password);
        return page(main);
    }

    /** Draws frames for a second, as the screen does while the pager scrolls. */
    private void frames() {
        // 60 frames of 16 ms cover about a second at 60 fps, and each frame draws the decor view
        // onto a 480 × 800 bitmap, so scroll work tied to drawing can run.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    private static int shown(View image) {
        // Returns the resource id the drawable was created from, so tests can compare it with
        // R.drawable ids; a test below waits for -1 once the avatar shown is no longer a resource
        // one.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static Fragment tab(DeliveryFragment page, int position) {
        // The pager's adapter hands back the tab fragment at position 0, 1 or 2.
        return ((ViewPagerAdapter) ((ViewPager) page.getView().findViewById(R.id.pager)).getAdapter()).getItem(position);
    }

    /** The list's rows, each made by its adapter as when the list scrolls to it. */
    private static List<View> rows(Fragment tab) {
        // Only positions between the headers and the footers are data rows.
        ListView list = ((PullToRefreshListView) tab.getView().findViewById(R.id.list)).getRefreshableView();
        List<View> rows = new ArrayList<View>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /** Pulls the list down (reload) or up (next page) and waits until it is done. */
    private static void pull(Fragment tab, boolean up) throws Exception {
        final PullToRefreshListView ptr = startPull(tab, up);
        // The list stays refreshing until the load completes, and settle then lets posted updates
        // reach the rows.
        waitFor(() -> !ptr.isRefreshing());
        settle();
    }

    private static PullToRefreshListView startPull(Fragment tab, boolean up) throws Exception {
        PullToRefreshListView ptr = (PullToRefreshListView) tab.getView().findViewById(R.id.list);
        // OnRefreshListener2 takes separate pull-down and pull-up callbacks; it is read by
        // reflection because the field is private.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        field.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2 listener = (PullToRefreshBase.OnRefreshListener2) field.get(ptr);
        // The mode must allow that direction, so a test cannot start a pull the list does not
        // offer.
        assertTrue(up ? ptr.getMode().showFooterLoadingLayout() : ptr.getMode().showHeaderLoadingLayout());
        // Putting the list in the refreshing state, with false so it does not scroll, lets pull
        // wait for isRefreshing to turn false.
        ptr.setRefreshing(false);
        if (up)
            listener.onPullUpToRefresh(ptr);
        else
            listener.onPullDownToRefresh(ptr);
        return ptr;
    }

    /** An avatar loaded from /njustfile/: the stand-in's avatars are 64 px, the app's default 128. */
    private static void waitForServedAvatar(View row, int id) throws Exception {
        final ImageView avatar = (ImageView) row.findViewById(id);
        // A width of 64 px tells the served avatar apart from the 128 px default.
        waitFor(() -> avatar.getDrawable().getIntrinsicWidth() == 64);
    }

    /** Taps the row's help button, fills in the help dialog and taps its help button. */
    private View help(View row, String name, String phone) throws Exception {
        row.findViewById(R.id.help_button).performClick();
        // Settling lets the help dialog fragment be added before it is looked up by tag.
        settle();
        return help(name, phone);
    }

    /** Fills in the help dialog shown and taps its help button. */
    private View help(String name, String phone) {
        // The help dialog is always found under the "Help Dialog" tag in the activity's fragment
        // manager.
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Help Dialog")).getView();
        assertCanType(dialog, R.id.real_name_edit, R.id.phone_number_edit);
        ((TextView) dialog.findViewById(R.id.real_name_edit)).setText(name);
        ((TextView) dialog.findViewById(R.id.phone_number_edit)).setText(phone);
        // Tapping with empty fields is allowed, so tests can check the toasts that refuse them.
        dialog.findViewById(R.id.help).performClick();
        return dialog;
    }

    @Test
    public void pageAsksSignInAndSwitchesTabsByButtonsAndSwipe() throws Exception {
        // Cancelling sign-in returns to the main page and starts no other activity.
        assertTrue(openSignedIn(null, null) instanceof MainFragment);
        assertNull(shadowOf(main).getNextStartedActivity());

        openFromDrawer(main, main.getString(R.string.delivery));
        answerSignIn("xiaoming", "secret1");
        DeliveryFragment page = (DeliveryFragment) page(main);
        View view = page.getView();
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // The unsolved tab is the first shown: the title bar and its button use the unsolved
        // images.
        assertEquals(R.drawable.unsolved_title, shown(main.findViewById(R.id.title)));
        assertEquals(R.drawable.unsolved_button_selected, shown(view.findViewById(R.id.unsolved_button)));

        view.findViewById(R.id.solved_button).performClick();
        // The pager scrolls only as frames are drawn, so its position is checked after them.
        frames();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.solved_title, shown(main.findViewById(R.id.title)));
        assertEquals(R.drawable.unsolved_button_unselected, shown(view.findViewById(R.id.unsolved_button)));
        assertEquals(R.drawable.solved_button_selected, shown(view.findViewById(R.id.solved_button)));

        // Ten fake drags of −20 px, 10 ms apart, move 200 px leftward in all, which takes the
        // pager from tab 1 to tab 2.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        pager.endFakeDrag();
        frames();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.my_request_title, shown(main.findViewById(R.id.title)));
        assertEquals(R.drawable.solved_button_unselected, shown(view.findViewById(R.id.solved_button)));
        assertEquals(R.drawable.my_request_selected, shown(view.findViewById(R.id.my_request_button)));
    }

    @Test
    public void unsolvedListPagesAndHelpSolvesRequest() throws Exception {
        final Fragment unsolved = tab((DeliveryFragment) openSignedIn("xiaoming", "secret1"), 0);
        // The first load gives four unsolved requests.
        waitFor(() -> rows(unsolved).size() == 4);
        View first = rows(unsolved).get(0);
        assertEquals("小明", text(first, R.id.nickname));
        assertEquals("计算机科学与工程学院", text(first, R.id.department));
        assertEquals("韵达快递", text(first, R.id.delivery_name));
        // The deadline is shown as month-day and time followed by the R.string.before text.
        assertEquals("05-20 18:00 " + main.getString(R.string.before), text(first, R.id.delivery_deadline));
        assertEquals("学生公寓5栋", text(first, R.id.delivery_location));
        assertEquals("请你喝奶茶", text(first, R.id.thank));
        final ImageView avatar = (ImageView) first.findViewById(R.id.avatar);
        // -1 means the avatar is no longer a drawable created from a resource, so a loaded image
        // has replaced it.
        waitFor(() -> shown(avatar) == -1);

        // Pulling up loads the next page: one more row, at index 4. A second pull adds nothing and
        // shows no toast.
        pull(unsolved, true);
        assertEquals(5, rows(unsolved).size());
        assertEquals("体育馆", text(rows(unsolved).get(4), R.id.delivery_location));
        pull(unsolved, true);
        assertEquals(5, rows(unsolved).size());
        assertNull(ShadowToast.getTextOfLatestToast());

        // 雨桐's request at the library: the help dialog asks for a real name and a phone number
        View library = rows(unsolved).get(1);
        // With both fields empty only the real-name toast shows, so the name is checked before the
        // phone number.
        View dialog = help(library, "", "");
        assertTrue(text(dialog, R.id.safety_claim).contains("雨桐"));
        assertEquals(main.getString(R.string.real_name_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.real_name_edit)).setText("张晓明");
        dialog.findViewById(R.id.help).performClick();
        assertEquals(main.getString(R.string.phone_number_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.phone_number_edit)).setText("13800000001");
        dialog.findViewById(R.id.help).performClick();
        // A valid name and phone number send the help request, and the success toast follows the
        // server's answer.
        waitFor(() -> main.getString(R.string.help_success).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // On success the help dialog is dismissed.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Help Dialog"));

        // helped once only, and never one's own request: the stand-in's message says why
        help(library, "张晓明", "13800000001");
        // The toast text is the server's own message, shown as it comes.
        waitFor(() -> "该请求已有人帮忙了".equals(ShadowToast.getTextOfLatestToast()));
        // The first row is the signed-in user's own request, which the server refuses.
        help(first, "张晓明", "13800000001");
        waitFor(() -> "不能接自己发布的请求".equals(ShadowToast.getTextOfLatestToast()));

        // Pulling down reloads from the start: the helped request leaves the unsolved list and the
        // list is back to four rows.
        pull(unsolved, false);
        assertEquals(4, rows(unsolved).size());
        assertEquals("学生公寓12栋", text(rows(unsolved).get(1), R.id.delivery_location));
        Fragment solved = tab((DeliveryFragment) page(main), 1);
        pull(solved, false);
        // The solved tab, reloaded too, now shows the helped request with the signed-in user as
        // helper.
        assertEquals("图书馆正门", text(rows(solved).get(1), R.id.delivery_location));
        assertEquals("小明", text(rows(solved).get(1), R.id.helper));
    }

    @Test
    public void solvedListShowsRequesterAndHelper() throws Exception {
        // The second account opens on the solved tab, which holds two requests.
        final Fragment solved = tab((DeliveryFragment) openSignedIn("yutong", "secret2"), 1);
        waitFor(() -> rows(solved).size() == 2);
        View row = rows(solved).get(1);
        assertEquals("小明", text(row, R.id.requester));
        assertEquals("雨桐", text(row, R.id.helper));
        // The solved time is the R.string.solve_time label followed by the date and time.
        assertEquals(main.getString(R.string.solve_time) + "2015-05-18 15:20", text(row, R.id.solved_time));
        assertEquals("计算机楼114", text(row, R.id.delivery_location));
        assertEquals("圆通速递", text(row, R.id.delivery_name));
        // Both avatars of a solved row are loaded from the server.
        waitForServedAvatar(row, R.id.requester_avatar);
        waitForServedAvatar(row, R.id.helper_avatar);
    }

    @Test
    public void myRequestsShowSolvedWithHelperAndUnsolved() throws Exception {
        DeliveryFragment page = (DeliveryFragment) openSignedIn("xiaoming", "secret1");
        // The my-request button moves the pager to tab 2, and the frames let the scroll finish.
        page.getView().findViewById(R.id.my_request_button).performClick();
        frames();
        final Fragment mine = tab(page, 2);
        // The own-requests list holds three rows: the first unsolved, the second solved.
        waitFor(() -> rows(mine).size() == 3);
        View unsolved = rows(mine).get(0);
        assertEquals("学生公寓5栋", text(unsolved, R.id.location));
        assertEquals("韵达快递", text(unsolved, R.id.name));
        assertEquals("2015-05-20 18:00", text(unsolved, R.id.deadline));
        View solved = rows(mine).get(1);
        assertEquals("计算机楼114", text(solved, R.id.location));
        assertEquals("雨桐", text(solved, R.id.helper));
        assertEquals("经济管理学院", text(solved, R.id.department));
        assertEquals("2015-05-18 15:20", text(solved, R.id.solved_time));
        assertEquals("2015-05-18 13:02", text(solved, R.id.publish_time));
        waitForServedAvatar(solved, R.id.avatar);
    }

    @Test
    public void requestHelpPublishesAnUnsolvedRequest() throws Exception {
        final Fragment unsolved = tab((DeliveryFragment) openSignedIn("xiaoming", "secret1"), 0);
        waitFor(() -> rows(unsolved).size() == 4);
        // The right button of the title bar opens RequestHelpActivity with the intent checked
        // below.
        main.findViewById(R.id.right_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        final RequestHelpActivity request = Robolectric.buildActivity(RequestHelpActivity.class, intent).setup().get();

        // The checks run in order: the location is refused first, then the company.
        request.findViewById(R.id.request).performClick();
        assertEquals(request.getString(R.string.location_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) request.findViewById(R.id.location_edit)).setText("南区快递点");
        request.findViewById(R.id.request).performClick();
        assertEquals(request.getString(R.string.company_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) request.findViewById(R.id.company_picker)).setText("京东");

        request.findViewById(R.id.deadline_picker).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so month 5 is June, shown below as "06".
        date.updateDate(2015, 5, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date opens a time picker, which becomes the latest dialog after settling.
        settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Date and time are joined into the picker's text as year-month-day hours:minutes.
        assertEquals("2015-06-01 09:30", text(request.getWindow().getDecorView(), R.id.deadline_picker));

        request.findViewById(R.id.request).performClick();
        // The activity finishes once the server accepts the request.
        waitFor(() -> request.isFinishing());
        assertEquals(request.getString(R.string.request_success), ShadowToast.getTextOfLatestToast());

        // Pulling up loads the rows after the first four, and the new request comes at index 5.
        pull(unsolved, true);
        View published = rows(unsolved).get(5);
        assertEquals("南区快递点", text(published, R.id.delivery_location));
        assertEquals("京东", text(published, R.id.delivery_name));
        assertEquals("06-01 09:30 " + main.getString(R.string.before), text(published, R.id.delivery_deadline));
        // No thanks text was given, so the row shows R.string.default_thank.
        assertEquals(main.getString(R.string.default_thank), text(published, R.id.thank));
    }

    @Test
    public void helpDialogShownAgainAfterRotationStillHelps() throws Exception {
        final Fragment unsolved = tab((DeliveryFragment) openSignedIn("xiaoming", "secret1"), 0);
        waitFor(() -> rows(unsolved).size() == 4);
        // The help dialog is opened before the executor is held, so only the help request waits.
        rows(unsolved).get(1).findViewById(R.id.help_button).performClick();
        settle();
        // The help request waits behind a held task until the screen has turned.
        final Semaphore held = new Semaphore(0);
        // The method reference blocks the executor's one worker until released. Releasing in
        // finally keeps it from hanging if recreation throws.
        AsyncTask.SERIAL_EXECUTOR.execute(held::acquireUninterruptibly);
        try {
            help("张晓明", "13800000001");
            // The help request is queued before the rotation, and main now refers to the recreated
            // activity.
            main = controller.recreate().get();
        } finally {
            held.release();
        }
        settle();
        // The dialog comes back after recreation, still for the same request, and can still be
        // used to send help.
        View dialog = help("张晓明", "13800000001");
        assertTrue(text(dialog, R.id.safety_claim).contains("雨桐"));
        // This is the message for a request that already has a helper, so the help sent before
        // recreation reached the server.
        waitFor(() -> "该请求已有人帮忙了".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loadsEndingAfterTheTabsAndHelpDialogAreLeftCrashNothing() throws Exception {
        DeliveryFragment page = (DeliveryFragment) openSignedIn("xiaoming", "secret1");
        page.getView().findViewById(R.id.solved_button).performClick();
        frames();
        settle();
        // Every express.action answer is held until the latch opens, and is then a not-found
        // reply.
        CountDownLatch left = holdAnswer("express.action", request -> CampusServer.Reply.notFound());
        assertNoCrash(() -> {
            help(rows(tab(page, 0)).get(1), "张晓明", "13800000001");
            ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Help Dialog")).getDialog().onBackPressed();
            // A reload is started on each of the three tabs, and each waits on a held answer.
            for (int i = 0; i < 3; i++)
                startPull(tab(page, i), false);
            // Leaving for another page from the drawer removes the tabs before the answers arrive.
            openFromDrawer(main, main.getString(R.string.phone_number));
            left.countDown();
            settle();
        });
    }

    @Test
    public void recycledSolvedRowTakesNoAvatarOfItsFormerRequest() throws Exception {
        final Fragment solved = tab((DeliveryFragment) openSignedIn("yutong", "secret2"), 1);
        waitFor(() -> rows(solved).size() == 2);
        ListView list = ((PullToRefreshListView) solved.getView().findViewById(R.id.list)).getRefreshableView();
        // The adapter position of the first solved request.
        int first = list.getHeaderViewsCount();
        // This row is built for the first request and then reused for the second, as a list
        // recycles rows while scrolling.
        View row = list.getAdapter().getView(first, null, list);
        // The second request's avatars wait behind a held task until the first's have come back.
        final CountDownLatch running = new CountDownLatch(1);
        final Semaphore held = new Semaphore(0);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            running.countDown();
            held.acquireUninterruptibly();
        });
        try {
            // Passing row as convertView rebinds it to the second request.
            list.getAdapter().getView(first + 1, row, list);
            running.await();
            // Running the main looper delivers any avatars of the first request that have come
            // back, while the second request's loads are still held. The row must still show the
            // default avatar, not the first request's.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.default_avatar, shown(row.findViewById(R.id.requester_avatar)));
        } finally {
            held.release();
        }
        // After release, the second request's served avatar fills the recycled row.
        waitForServedAvatar(row, R.id.requester_avatar);
    }
}
