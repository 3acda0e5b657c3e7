package cn.edu.cymezo.zsdx;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import campus.CampusServer;

import cn.edu.cymezo.zsdx.account.AccountInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the campus server stand-in on a free port for each test, points the JVM's HTTP proxy at
 * it, and drives the app as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected CampusServer server;
    /** AsyncTasks handed on in this test and not yet finished. */
    private static AtomicInteger unfinished;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port; getPort reads back the one actually used.
        server = CampusServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // These static fields outlive a test within one JVM, so they are reset before each test.
        AccountInfo.signedIn = false;
        AccountInfo.userID = -1;
        final AtomicInteger tasks = new AtomicInteger();
        // The executor below captures the local counter, not the field. A task left over from an
        // earlier test therefore counts only against its own test.
        unfinished = tasks;
        // Every task runs one at a time, as execute() runs them, and is counted until it ends.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted when handed on, not when started, so settle also waits for tasks still in
            // the queue.
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs what tasks have posted to the main thread, such as onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // Gives the background tasks time to run between checks.
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /**
     * Lets every task handed on finish and its result post, until the results start no more tasks,
     * for at most ten seconds.
     */
    public static void settle() throws Exception {
        waitFor(() -> {
            // A posted result can start a new task, so the count is checked again after idling.
            if (unfinished.get() > 0)
                return false;
            shadowOf(Looper.getMainLooper()).idle();
            return unfinished.get() == 0;
        });
    }

    /** Steps of a test that may throw. */
    protected interface Steps {
        void run() throws Exception;
    }

    /**
     * Takes the steps and fails if a thread crashed meanwhile, as one that runs an app's task in
     * the background does.
     */
    protected static void assertNoCrash(Steps steps) throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // Kept so the handler in place before is restored even when the steps throw.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            steps.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Compared as text, so a failure message lists the crashes.
        assertEquals("[]", crashes.toString());
    }

    /**
     * Has the stand-in give the answer to the action only once the returned latch is counted down,
     * so that a test can leave the page while the request runs.
     */
    protected CountDownLatch holdAnswer(String action, CampusServer.Action answer) {
        CountDownLatch released = new CountDownLatch(1);
        server.on(action, request -> {
            released.await();
            return answer.handle(request);
        });
        return released;
    }

    /** Stores the account of a campus service (e_card, gpa, curriculum ...) as the app keeps one it remembers. */
    protected static void remember(String service, String id, String password) {
        // Keys are the service name plus "_id" and "_password"; for example, "gpa" writes gpa_id
        // and gpa_password. commit() writes them before returning.
        RuntimeEnvironment.getApplication().getSharedPreferences("pocket_nju", Context.MODE_PRIVATE).edit()
                .putString(service + "_id", id).putString(service + "_password", password).commit();
    }

    /** Launches the app's launcher activity. */
    protected MainActivity startApp() throws Exception {
        // setup() runs create, start and resume. The idle then runs what those posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The page shown in the main activity's container. */
    protected static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Taps the drawer entry with that name: a group with its own page, or a child, after opening
     * its group.
     */
    protected static void openFromDrawer(MainActivity activity, String name) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getCount(); i++) {
            // A ListView has child views only for rows on screen. Selecting row i and laying the
            // list out again brings that row into view.
            list.setSelection(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            // Child indices count from the first visible row, not from the top of the list.
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (name.equals(((TextView) row.findViewById(R.id.group_name)).getText().toString())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            ViewGroup children = (ViewGroup) row.findViewById(R.id.expandable);
            for (int j = 0; j < children.getChildCount(); j++) {
                View child = children.getChildAt(j);
                if (name.equals(((TextView) child.findViewById(R.id.child_name)).getText().toString())) {
                    // A closed group is opened first with the same tap a user makes. Tapping a
                    // group that is already open would close it.
                    if (children.getVisibility() != View.VISIBLE)
                        list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    // A lone ACTION_UP with zero time and coordinates stands in for the tap on the
                    // child row.
                    child.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        fail("no drawer entry " + name);
    }

    /** Lets the drawer slide as frames would, for a second of the clock. */
    protected static void slideDrawer(DrawerLayout drawer) {
        // 50 steps of 20 ms make one second of clock.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /** Opens the drawer page with that name and returns its fragment. */
    protected static <T extends Fragment> T openPage(MainActivity activity, String name, Class<T> type)
            throws Exception {
        openFromDrawer(activity, name);
        Fragment fragment = page(activity);
        assertNotNull(fragment);
        return type.cast(fragment);
    }

    /** Fills the sign-in dialog shown under the tag and taps sign in; returns the dialog's view. */
    protected static View signInDialog(FragmentActivity activity, String tag, String id, String password)
            throws Exception {
        // Settles first, so the dialog fragment has been added and its view made.
        settle();
        View view = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        signIn(view, id, password);
        return view;
    }

    /** Types the id and password into the sign-in page or dialog under the view and taps sign in. */
    protected static void signIn(View view, String id, String password) {
        assertCanType(view, R.id.username_edit, R.id.password_edit);
        ((EditText) view.findViewById(R.id.username_edit)).setText(id);
        ((EditText) view.findViewById(R.id.password_edit)).setText(password);
        view.findViewById(R.id.signin).performClick();
    }

    /** Types the id and password into the sign-in page and taps sign in. */
    protected static void signIn(Activity signin, String id, String password) {
        signIn(signin.getWindow().getDecorView(), id, password);
    }

    /** Fails unless each field is laid out with a width and can take focus, so a user can type in it. */
    protected static void assertCanType(View view, int... ids) {
        for (int id : ids) {
            View field = view.findViewById(id);
            // On failure the message shows the width. requestFocus also fails for a hidden or
            // unfocusable field.
            assertTrue(field.getWidth() + " px wide", field.getWidth() > 0 && field.requestFocus());
        }
    }

    /** Taps the view and sets the date in the date picker dialog it opens (month from 0). */
    protected static void setDate(Activity activity, int id, int year, int month, int day) throws Exception {
        activity.findViewById(id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so January is 0.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles so the requests started by the new date finish before the next step.
        settle();
    }

    /** Drags the list upwards past its end, as a finger pulling up to load more. */
    protected static void pullUp(Activity activity, int listId) {
        View list = activity.findViewById(listId);
        long time = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // A drag starting at y=300 and moving to 280, 270, then 0: 300 px upwards in total. All
        // events share one timestamp.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 300, 0));
        for (float y : new float[] { 280, 270, 0 })
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 0, 0));
    }

    /** The text of the TextView of that id under the view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
