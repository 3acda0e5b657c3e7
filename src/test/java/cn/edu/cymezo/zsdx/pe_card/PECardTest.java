/*
 * Tests the PE card page reached from the drawer. After sign-in with a student id and password,
 * the page shows the name, the id, and the morning, afternoon and total counts. The details button
 * opens a table with a header row and one row per workout. Other checks: after the activity is
 * recreated, the current page is the home MainFragment; a 204 reply with no body gives the
 * connection error toast; a wrong password gives the validation toast and leaves the name empty,
 * and cancelling then returns to the home page.
 */
package cn.edu.cymezo.zsdx.pe_card;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;

import campus.CampusServer;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.main.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PECardTest extends AppTestBase {

    @Test
    public void signInShowsCountsAndEachWorkout() throws Exception {
        MainActivity activity = startApp();
        PECardFragment page = openPage(activity, activity.getString(R.string.pe_card), PECardFragment.class);
        signInDialog(activity, "PE Card", "913106840101", "pe0101");
        // The name fills in only after the sign-in reply, so the test waits on it before reading
        // the other fields.
        waitFor(() -> text(page.getView(), R.id.name_view).equals("张晓明"));
        assertEquals("913106840101", text(page.getView(), R.id.student_id_view));
        assertEquals("2", text(page.getView(), R.id.morning_view));
        assertEquals("3", text(page.getView(), R.id.afternoon_view));
        // The total of 5 is the 2 morning plus 3 afternoon workouts.
        assertEquals("5", text(page.getView(), R.id.total_view));

        page.getView().findViewById(R.id.details_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PEDetailActivity detail = Robolectric.buildActivity(PEDetailActivity.class, intent).setup().get();
        TableLayout table = (TableLayout) detail.findViewById(R.id.pe_detail_table);
        // Six children: the header row and five workouts.
        waitFor(() -> table.getChildCount() == 6);
        // The header is child 0, so workout rows start at index 1 and their serials count from 1.
        assertEquals(detail.findViewById(R.id.header), table.getChildAt(0));
        View first = table.getChildAt(1);
        assertEquals("1", text(first, R.id.serial));
        assertEquals("2024-03-04", text(first, R.id.date));
        assertEquals("06:41", text(first, R.id.start));
        assertEquals("07:05", text(first, R.id.center));
        assertEquals("5", text(table.getChildAt(5), R.id.serial));
        assertEquals("16:45", text(table.getChildAt(5), R.id.start));
    }

    @Test
    public void aSignedInPageOutlivesRecreationAndAReplyWithoutBodyIsAConnectionError() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PECardFragment page = openPage(activity, activity.getString(R.string.pe_card), PECardFragment.class);
        signInDialog(activity, "PE Card", "913106840101", "pe0101");
        waitFor(() -> text(page.getView(), R.id.name_view).equals("张晓明"));
        // The controller is kept so the activity can be destroyed and rebuilt; the page found
        // afterwards is the home MainFragment.
        controller.recreate();
        settle();
        MainActivity again = controller.get();
        assertTrue(page(again) instanceof MainFragment);

        // physical.action now answers 204 with an empty body, which the page reports as a
        // connection error.
        server.on("physical.action", request -> new CampusServer.Reply(204, "text/plain", new byte[0]));
        openPage(again, again.getString(R.string.pe_card), PECardFragment.class);
        signInDialog(again, "PE Card", "913106840101", "pe0101");
        waitFor(() -> again.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wrongPasswordIsRefusedAndCancelGoesHome() throws Exception {
        MainActivity activity = startApp();
        PECardFragment page = openPage(activity, activity.getString(R.string.pe_card), PECardFragment.class);
        // The password "ec0101" is refused for this id.
        View dialog = signInDialog(activity, "PE Card", "913106840101", "ec0101");
        waitFor(() -> activity.getString(R.string.validation_error).equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in leaves the name field empty.
        assertEquals("", text(page.getView(), R.id.name_view));

        dialog.findViewById(R.id.cancel).performClick();
        settle();
        assertTrue(page(activity) instanceof MainFragment);
    }
}
