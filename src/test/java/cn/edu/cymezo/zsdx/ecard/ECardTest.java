/*
 * Robolectric tests of the e-card page and its trade detail screen, against the fake campus server
 * held in server. They cover sign-in showing the holder's name and balance, date-range trade
 * queries loaded page by page, refusal of wrong passwords and bad ranges, a remembered password
 * with reserved characters that survives activity recreation, and a refused load that arrives
 * after the page was left. The detail activity is built by hand from the intent the page starts,
 * and trades() reads the rows that are on screen, which is why the class asks for a tall screen.
 */
package cn.edu.cymezo.zsdx.ecard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import campus.CampusServer;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.main.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of the trade list is on it. */
@Config(qualifiers = "h1000dp")
public class ECardTest extends AppTestBase {

    @Test
    public void signInShowsBalanceAndTradesOfTheChosenDatesPageByPage() throws Exception {
        MainActivity activity = startApp();
        ECardFragment page = openPage(activity, activity.getString(R.string.ecard), ECardFragment.class);
        // The card number and password match the fake server's record for this student, so the
        // name and balance views are filled.
        signInDialog(activity, "E Card", "913106840101", "ec0101");
        waitFor(() -> text(page.getView(), R.id.name_view).equals("张晓明"));
        assertEquals("77.50", text(page.getView(), R.id.balance_view));

        ECardDetailActivity detail = openDetail(activity, page);
        // The month argument is zero-based, as the rows dated March that come back show: (2024, 2,
        // 1) is 1 March.
        setDate(detail, R.id.start, 2024, 2, 1);
        setDate(detail, R.id.center, 2024, 2, 20);
        detail.findViewById(R.id.query).performClick();
        // Four rows are the header plus the first three trades of the chosen range.
        waitFor(() -> trades(detail).size() == 4);
        // Row 0 is the header; its time column shows the column title rather than a date.
        assertEquals(detail.getString(R.string.time), trades(detail).get(0)[0]);
        assertEquals("2024-03-02 07:30", trades(detail).get(1)[0]);
        // The place column holds two lines, the location and then the kind of trade.
        assertEquals("二食堂\n餐费支出", trades(detail).get(1)[1]);
        assertEquals("-6.50", trades(detail).get(1)[2]);
        assertEquals("81.50", trades(detail).get(1)[3]);

        // Each pull-up loads one more page: six rows are the header plus five trades, and a
        // further pull adds nothing and shows the empty toast.
        pullUp(detail, R.id.trade_list);
        waitFor(() -> trades(detail).size() == 6);
        assertEquals("2024-03-18 12:10", trades(detail).get(5)[0]);
        pullUp(detail, R.id.trade_list);
        waitFor(() -> detail.getString(R.string.empty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, trades(detail).size());

        // The page's own back button must return home, like a system back press.
        page.getView().findViewById(R.id.back_button).performClick();
        settle();
        assertTrue(page(activity) instanceof MainFragment);
    }

    @Test
    public void wrongPasswordAndBadDateRangesAreRefused() throws Exception {
        MainActivity activity = startApp();
        ECardFragment page = openPage(activity, activity.getString(R.string.ecard), ECardFragment.class);
        signInDialog(activity, "E Card", "913106840101", "wrong");
        // After the refusal the name view stays empty, so nothing from a failed sign-in is shown.
        waitFor(() -> activity.getString(R.string.validation_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(page.getView(), R.id.name_view));
        signInDialog(activity, "E Card", "913106840101", "ec0101");
        waitFor(() -> text(page.getView(), R.id.name_view).length() > 0);

        ECardDetailActivity detail = openDetail(activity, page);
        // The start is after the end, so the query is refused with the date error before anything
        // is sent.
        setDate(detail, R.id.start, 2024, 2, 20);
        setDate(detail, R.id.center, 2024, 2, 1);
        detail.findViewById(R.id.query).performClick();
        assertEquals(detail.getString(R.string.date_error), ShadowToast.getTextOfLatestToast());
        // From 30 January to 1 March 2024 is a span of 31 days, which is refused as too long.
        setDate(detail, R.id.start, 2024, 0, 30);
        setDate(detail, R.id.center, 2024, 2, 1);
        detail.findViewById(R.id.query).performClick();
        assertEquals(detail.getString(R.string.duration_too_long), ShadowToast.getTextOfLatestToast());
        // A range with no trades yields only the header row and the empty toast.
        setDate(detail, R.id.start, 2024, 3, 1);
        setDate(detail, R.id.center, 2024, 3, 20);
        detail.findViewById(R.id.query).performClick();
        waitFor(() -> detail.getString(R.string.empty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, trades(detail).size());
    }

    @Test
    public void aRememberedPasswordWithReservedCharactersLoadsAndOutlivesRecreation() throws Exception {
        // The password contains &, space, + and %, which all mean something in URL and form
        // encoding, so it reaches the server intact only if the app encodes it.
        server.student("913106840101").put("ecardpwd", "ec&0 1+%");
        remember("e_card", "913106840101", "ec&0 1+%");
        // The app is built through a controller, not startApp, so the same activity can be
        // recreated later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ECardFragment page = openPage(activity, activity.getString(R.string.ecard), ECardFragment.class);
        waitFor(() -> text(page.getView(), R.id.name_view).equals("张晓明"));
        ECardDetailActivity detail = openDetail(activity, page);
        setDate(detail, R.id.start, 2024, 2, 1);
        setDate(detail, R.id.center, 2024, 2, 20);
        detail.findViewById(R.id.query).performClick();
        waitFor(() -> trades(detail).size() == 4);

        // After recreation the app comes back on home, and opening the page again must sign in
        // with the remembered password once more.
        controller.recreate();
        settle();
        assertTrue(page(controller.get()) instanceof MainFragment);
        ECardFragment again = openPage(controller.get(), activity.getString(R.string.ecard), ECardFragment.class);
        waitFor(() -> text(again.getView(), R.id.name_view).equals("张晓明"));
    }

    @Test
    public void aLoadRefusedAfterThePageWasLeftEndsItsProgress() throws Exception {
        // The remembered password differs from the server's, so the load is bound to be refused.
        remember("e_card", "913106840101", "changed");
        // holdAnswer is given a failure to send for ecard.action and returns a latch, which the
        // test counts down only after leaving the page.
        CountDownLatch left = holdAnswer("ecard.action", request -> CampusServer.fail("validate_error"));
        MainActivity activity = startApp();
        openPage(activity, activity.getString(R.string.ecard), ECardFragment.class);
        // The latest dialog is the progress shown while the page loads.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        openFromDrawer(activity, activity.getString(R.string.library));
        left.countDown();
        settle();
        // The refusal arrives after the page was switched to the library, and the progress dialog
        // must still be closed.
        assertFalse(progress.isShowing());
    }

    /**
     * Robolectric records the started intent but does not launch it, so the detail activity is
     * built from that intent and taken through setup by hand.
     */
    private static ECardDetailActivity openDetail(MainActivity activity, ECardFragment page) {
        page.getView().findViewById(R.id.details_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ECardDetailActivity.class, intent).setup().get();
    }

    /** The rows the trade list shows: date, place, amount, balance; the header first. */
    private static List<String[]> trades(Activity activity) {
        // getRefreshableView returns the inner ListView that holds the rows.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.trade_list)).getRefreshableView();
        List<String[]> rows = new ArrayList<String[]>();
        // Only child views that are currently attached are read, so rows off screen would be
        // missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children without a time view, such as any loading views the list holds, are skipped.
            if (row.findViewById(R.id.time) != null)
                rows.add(new String[] { text(row, R.id.time), text(row, R.id.trade_location),
                        text(row, R.id.money), text(row, R.id.ecard_balance) });
        }
        return rows;
    }
}
