/*
 * Robolectric tests of the timetable page. They cover signing in through a dialog fragment and the
 * grid of courses with its detail popup. They also cover a captcha after a wrong password, the
 * remember checkbox, remembered accounts across visits and activity recreation, and leaving the
 * page while an answer is held. Expected course names and the week number come from the server
 * data. The static helpers at the end find a dialog fragment by tag once it is showing, fill it
 * in, answer a captcha with the code the server reports, and read a course cell by period and day.
 * dialog, signIn and answerCaptcha are public static, so other test classes can reuse them.
 */
package cn.edu.cymezo.zsdx.curriculum;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import campus.CampusServer;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.AccountInfo;
import cn.edu.cymezo.zsdx.library.LibraryFragment;
import cn.edu.cymezo.zsdx.main.MainFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CurriculumTest extends AppTestBase {
    /**
     * Student id of the account whose password is "jw0101"; it also keys the captcha the server
     * issues.
     */
    static final String ID = "913106840101";

    @Test
    public void signInShowsTheWeekAndEachCourseInItsCells() throws Exception {
        MainActivity activity = startApp();
        CurriculumFragment page = openPage(activity, activity.getString(R.string.curriculum), CurriculumFragment.class);
        signIn(page, "Curriculum", ID, "jw0101");
        // Cell (1, 1) is used as the sign that the table has loaded before the other cells are
        // read.
        waitFor(() -> text(page, 1, 1).equals("数据结构"));
        // The week shown counts from 1: with termStartWeeksAgo at 3 the page must show week 4.
        int week = server.data.getJSONObject("academic").getInt("termStartWeeksAgo") + 1;
        TextView weekView = (TextView) page.getView().findViewById(R.id.week);
        // The expected text is R.string.week formatted with that number.
        waitFor(() -> weekView.getText().toString().equals(activity.getString(R.string.week, week)));
        assertEquals("数据结构", text(page, 2, 3));
        assertEquals("大学英语", text(page, 4, 2));
        assertEquals("影视鉴赏", text(page, 12, 5));
        assertEquals("", text(page, 3, 1));           // another student's course
        int filled = 0;                                // the course without weeks has no cell
        // Every cell of the 12 × 7 grid (84 in all) is counted, and exactly ten must hold a course
        // name.
        for (int period = 1; period <= 12; period++)
            for (int day = 1; day <= 7; day++)
                filled += text(page, period, day).isEmpty() ? 0 : 1;
        assertEquals(10, filled);

        // Period 7 on Thursday (day 4) holds a course that spans periods 6 to 7.
        cell(page, 7, 4).performClick();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("概率论与数理统计", shadowOf(detail).getTitle().toString());
        // The message lists weeks, day, periods and room on one line, then teacher and type, and
        // each line ends with a newline.
        assertEquals("1-12周 周四 第6-7节 学明楼1203\n教师：周建\n类型：必修\n", shadowOf(detail).getMessage().toString());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRetryAsksForACaptcha() throws Exception {
        MainActivity activity = startApp();
        CurriculumFragment page = openPage(activity, activity.getString(R.string.curriculum), CurriculumFragment.class);
        signIn(page, "Curriculum", ID, "wrong");
        // After a wrong password the page shows the validation toast and leaves the table empty.
        waitFor(() -> activity.getString(R.string.validation_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(page, 1, 1));
        signIn(page, "Curriculum", ID, "jw0101");
        // The retry with the right password brings a captcha dialog, answered with the code the
        // server holds for this id.
        answerCaptcha(page, server, ID);
        waitFor(() -> text(page, 1, 1).equals("数据结构"));
        settle();
        // After a successful sign-in the dialog under the "Curriculum" tag is gone.
        assertNull(page.getFragmentManager().findFragmentByTag("Curriculum"));
    }

    @Test
    public void rememberNeedsTheAppAccountAndCancellingWithoutAccountGoesHome() throws Exception {
        MainActivity activity = startApp();
        CurriculumFragment page = openPage(activity, activity.getString(R.string.curriculum), CurriculumFragment.class);
        View dialog = dialog(page, "Curriculum");
        CheckBox remember = (CheckBox) dialog.findViewById(R.id.remember_check);
        // With no app account, the checkbox will not stay checked and the toast asks the user to
        // log in first.
        remember.performClick();
        assertFalse(remember.isChecked());
        assertEquals(activity.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.cancel).performClick();
        settle();
        // Cancelling with no account kept leaves the page and shows the main page again.
        assertTrue(page(activity) instanceof MainFragment);
    }

    @Test
    public void aRememberedAccountLoadsOnTheNextVisitAndTheRightButtonSignsInAgain() throws Exception {
        // The app account is written to the "pocket_nju" preferences before the app starts, and
        // the test then waits for AccountInfo.signedIn.
        RuntimeEnvironment.getApplication().getSharedPreferences("pocket_nju", Context.MODE_PRIVATE).edit()
                .putString("username", "xiaoming").putString("password", "secret1").commit();
        MainActivity activity = startApp();
        waitFor(() -> AccountInfo.signedIn);
        CurriculumFragment page = openPage(activity, activity.getString(R.string.curriculum), CurriculumFragment.class);
        // When an app account is signed in, the remember box starts checked.
        assertTrue(((CheckBox) dialog(page, "Curriculum").findViewById(R.id.remember_check)).isChecked());
        signIn(page, "Curriculum", ID, "jw0101");
        waitFor(() -> text(page, 1, 1).equals("数据结构"));

        // A second MainActivity of the same app must load the remembered timetable without showing
        // the sign-in dialog.
        MainActivity next = startApp();
        CurriculumFragment again = openPage(next, next.getString(R.string.curriculum), CurriculumFragment.class);
        waitFor(() -> text(again, 1, 1).equals("数据结构"));
        assertNull(again.getFragmentManager().findFragmentByTag("Curriculum"));

        next.findViewById(R.id.right_button).performClick();
        View dialog = dialog(again, "Curriculum");
        // When the sign-in is opened again from the right button, the remember box is unchecked.
        assertFalse(((CheckBox) dialog.findViewById(R.id.remember_check)).isChecked());
        dialog.findViewById(R.id.cancel).performClick();   // an account is kept: the page stays
        settle();
        // Cancelling keeps the very same fragment instance on screen.
        assertTrue(page(next) == again);
        next.findViewById(R.id.right_button).performClick();
        // A different student's courses replace the old ones: their course appears at (3, 1) and
        // cell (1, 1) is cleared.
        signIn(again, "Curriculum", "913106840202", "jw0202");
        waitFor(() -> text(again, 3, 1).equals("微观经济学"));
        assertEquals("", text(again, 1, 1));
    }

    @Test
    public void aRememberedTimetableOutlivesRecreation() throws Exception {
        // Credentials for the "curriculum" key are given before any activity is built.
        remember("curriculum", ID, "jw0101");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CurriculumFragment page = openPage(controller.get(), controller.get().getString(R.string.curriculum), CurriculumFragment.class);
        waitFor(() -> text(page, 1, 1).equals("数据结构"));
        controller.recreate();
        settle();
        // After recreation the main page is shown, and opening the timetable again reloads it from
        // the remembered login.
        assertTrue(page(controller.get()) instanceof MainFragment);
        CurriculumFragment again = openPage(controller.get(), controller.get().getString(R.string.curriculum), CurriculumFragment.class);
        waitFor(() -> text(again, 1, 1).equals("数据结构"));
    }

    @Test
    public void leavingThePageWhileTheCoursesOrACaptchaLoadDoesNotCrash() throws Exception {
        remember("curriculum", ID, "jw0101");
        MainActivity activity = startApp();
        // Two rounds are run: the held answer is first an empty course list, then a new captcha.
        for (boolean captcha : new boolean[] { false, true }) {
            // The timeTable.action answer is released only through this latch, after the page has
            // been left.
            CountDownLatch left = holdAnswer("timeTable.action",
                    request -> CampusServer.ok(captcha ? server.newCaptcha(ID) : new JSONArray()));
            openPage(activity, activity.getString(R.string.curriculum), CurriculumFragment.class);
            // Switching to the library page leaves the timetable page before its answer arrives.
            openFromDrawer(activity, activity.getString(R.string.library));
            assertNoCrash(() -> {
                left.countDown();
                settle();
            });
            // The late answer must not pull the user off the library page.
            assertTrue(page(activity) instanceof LibraryFragment);
        }
    }

    /** The view of the dialog fragment shown under the tag, once shown. */
    public static View dialog(Fragment page, String tag) throws Exception {
        waitFor(() -> {
            Fragment dialog = page.getFragmentManager().findFragmentByTag(tag);
            // The fragment, its view and a showing dialog are all required, because the fragment
            // can be found before its dialog is up.
            return dialog != null && dialog.getView() != null && ((DialogFragment) dialog).getDialog().isShowing();
        });
        return page.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Fills the page's sign-in dialog and taps sign in. */
    public static void signIn(Fragment page, String tag, String id, String password) throws Exception {
        signIn(dialog(page, tag), id, password);
    }

    /** Reads the code off the captcha dialog that opens, types it and submits it. */
    public static void answerCaptcha(Fragment page, CampusServer server, String key) throws Exception {
        // The captcha dialog is shown under the empty tag.
        View dialog = dialog(page, "");
        ((EditText) dialog.findViewById(R.id.captha_code)).setText(server.captchaCode(key));
        dialog.findViewById(R.id.submit_button).performClick();
    }

    /** The course name cell of that period (from 1) and day (Monday 1). */
    private static TextView cell(Fragment page, int period, int day) {
        TableLayout table = (TableLayout) page.getView().findViewById(R.id.table);
        // Rows are counted from the end of the table: the last 12 children are the periods, so
        // with 13 children period 1 is child 1.
        ViewGroup row = (ViewGroup) table.getChildAt(table.getChildCount() - 12 + period - 1);
        // Day 1, Monday, is the row's child 0.
        return (TextView) row.getChildAt(day - 1).findViewById(R.id.course_name);
    }

    private static String text(Fragment page, int period, int day) {
        return cell(page, period, day).getText().toString();
    }
}
