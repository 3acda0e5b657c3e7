/*
 * Robolectric tests of the GPA page: signing in fills the term wheel, the query button opens
 * CourseListActivity for the chosen term, and that screen shows one table row per course plus the
 * total credits. Other tests cover a refused password followed by a captcha on retry, a remembered
 * password with reserved characters and a half credit that survives recreation, and a captcha that
 * arrives after the page was left. Sign-in and captcha entry reuse the static helpers of
 * CurriculumTest, and results come from the fake campus server in server.
 */
package cn.edu.cymezo.zsdx.gpa;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import campus.CampusServer;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.curriculum.CurriculumTest;
import cn.edu.cymezo.zsdx.library.LibraryFragment;
import cn.edu.cymezo.zsdx.main.MainFragment;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static cn.edu.cymezo.zsdx.curriculum.CurriculumTest.answerCaptcha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GPATest extends AppTestBase {

    @Test
    public void signInFillsTheTermsAndQueryListsTheChosenTermsCourses() throws Exception {
        MainActivity activity = startApp();
        GPAFragment page = openPage(activity, activity.getString(R.string.gpa), GPAFragment.class);
        // These credentials match the fake server's record for this student, whose grades span
        // three terms.
        CurriculumTest.signIn(page, "GPA", "913106840101", "jw0101");
        WheelView terms = (WheelView) page.getView().findViewById(R.id.term_picker);
        waitFor(() -> terms.getViewAdapter().getItemsCount() == 3);
        // Index 1 of the wheel is the second term of the 2023-2024 year, the term queried below.
        assertEquals("2023-2024学年第二学期", term(terms, 1));
        terms.setCurrentItem(1);
        page.getView().findViewById(R.id.query_button).performClick();
        // The page does not show results itself; it starts CourseListActivity, which is built by
        // hand from the recorded intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseListActivity.class.getName(), intent.getComponent().getClassName());

        CourseListActivity list = Robolectric.buildActivity(CourseListActivity.class, intent).setup().get();
        TableLayout table = (TableLayout) list.findViewById(R.id.course_table);
        // Three table children are the header row and the term's two courses.
        waitFor(() -> table.getChildCount() == 3);
        assertEquals("高等数学(下) 79 5.0", row(table, 1));
        assertEquals("线性代数 92 3.0", row(table, 2));
        // The total is the sum of the credits: 5.0 + 3.0 shown as 8.
        assertEquals("8", ((TextView) list.findViewById(R.id.total_credits)).getText().toString());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRetryAsksForACaptcha() throws Exception {
        MainActivity activity = startApp();
        GPAFragment page = openPage(activity, activity.getString(R.string.gpa), GPAFragment.class);
        // This student's own password differs, so the attempt is refused and the wheel stays
        // empty.
        CurriculumTest.signIn(page, "GPA", "913106840202", "jw0101");
        waitFor(() -> activity.getString(R.string.validation_error).equals(ShadowToast.getTextOfLatestToast()));
        WheelView terms = (WheelView) page.getView().findViewById(R.id.term_picker);
        assertEquals(0, terms.getViewAdapter().getItemsCount());
        CurriculumTest.signIn(page, "GPA", "913106840202", "jw0202");
        // The retry with the right password is answered with a captcha, which answerCaptcha fills
        // in for this student before the terms load.
        answerCaptcha(page, server, "913106840202");
        waitFor(() -> terms.getViewAdapter().getItemsCount() == 2);
        // This student's grades cover two terms, with the 2024-2025 first term at index 1.
        assertEquals("2024-2025学年第一学期", term(terms, 1));
    }

    @Test
    public void aRememberedPasswordWithReservedCharactersTotalsHalfCreditsAndOutlivesRecreation() throws Exception {
        // The password contains &, space, + and %, so it reaches the server intact only if the app
        // encodes it.
        server.student("913106840101").put("jiaowupwd", "jw&0 1+%");
        // A credit of 2.5 checks that half credits are kept and summed: 5.0 + 2.5 gives the 7.5
        // asserted below.
        CampusServer.find(server.data.getJSONObject("academic").getJSONArray("grades"), "courseName", "线性代数")
                .put("credit", "2.5");
        remember("gpa", "913106840101", "jw&0 1+%");
        // Built through a controller so the same activity can be recreated later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        GPAFragment page = openPage(activity, activity.getString(R.string.gpa), GPAFragment.class);
        WheelView terms = (WheelView) page.getView().findViewById(R.id.term_picker);
        waitFor(() -> terms.getViewAdapter().getItemsCount() == 3);
        terms.setCurrentItem(1);
        page.getView().findViewById(R.id.query_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        CourseListActivity list = Robolectric.buildActivity(CourseListActivity.class, intent).setup().get();
        TableLayout table = (TableLayout) list.findViewById(R.id.course_table);
        waitFor(() -> table.getChildCount() == 3);
        assertEquals("线性代数 92 2.5", row(table, 2));
        assertEquals("7.5", ((TextView) list.findViewById(R.id.total_credits)).getText().toString());

        // After recreation the app is back on home, and reopening the page must load the terms
        // again with the remembered password.
        controller.recreate();
        settle();
        assertTrue(page(controller.get()) instanceof MainFragment);
        GPAFragment again = openPage(controller.get(), activity.getString(R.string.gpa), GPAFragment.class);
        WheelView termsAgain = (WheelView) again.getView().findViewById(R.id.term_picker);
        waitFor(() -> termsAgain.getViewAdapter().getItemsCount() == 3);
    }

    @Test
    public void aCaptchaAskedAfterThePageWasLeftDoesNotCrash() throws Exception {
        remember("gpa", "913106840101", "jw0101");
        // The answer to grade.action is a captcha, and the latch is counted down only after the
        // app has switched to the library page.
        CountDownLatch left = holdAnswer("grade.action", request -> CampusServer.ok(server.newCaptcha("913106840101")));
        MainActivity activity = startApp();
        openPage(activity, activity.getString(R.string.gpa), GPAFragment.class);
        openFromDrawer(activity, activity.getString(R.string.library));
        // The captcha then reaches a page that is no longer shown; the test passes as long as
        // nothing throws.
        assertNoCrash(() -> {
            left.countDown();
            settle();
        });
        assertTrue(page(activity) instanceof LibraryFragment);
    }

    private static String term(WheelView wheel, int index) {
        // The item view is built with no convert view and no parent, which is enough to read its
        // text.
        return ((TextView) wheel.getViewAdapter().getItem(index, null, null)).getText().toString();
    }

    /** The row's name, score and credit, space-separated. */
    private static String row(TableLayout table, int index) {
        View row = table.getChildAt(index);
        return ((TextView) row.findViewById(R.id.course_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.score)).getText() + " "
                + ((TextView) row.findViewById(R.id.credit)).getText();
    }
}
