/*
 * Checks the bus schedule page against the buses array in the test server's data. The table shows
 * the buses leaving the selected station, the first station by default, and each tap swaps the
 * selected and unselected images. Expected cells come from buses and shown cells from rows, both
 * flattened as start, end, time and route per bus, so the lists compare directly. The second test
 * holds the server's answer until another page is opened, to check that a late load still fills
 * the table.
 */
package cn.edu.cymezo.zsdx.bus;

import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;

import campus.CampusServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BusScheduleTest extends AppTestBase {

    @Test
    public void showsBusesFromSuiyuanThenFromXianlin() throws Exception {
        MainActivity activity = startApp();
        BusScheduleFragment page = openPage(activity, activity.getString(R.string.bus_schedule), BusScheduleFragment.class);
        final TableLayout table = (TableLayout) page.getView().findViewById(R.id.schedule_detail_table);
        ImageView suiyuan = (ImageView) page.getView().findViewById(R.id.suiyuan);
        ImageView xianlin = (ImageView) page.getView().findViewById(R.id.xianlin);
        final List<String> fromSuiyuan = buses("随园");
        // The table has one header row plus one row per bus, and each bus adds four cells, so the
        // size divided by four is the bus count.
        waitFor(() -> table.getChildCount() == 1 + fromSuiyuan.size() / 4);
        assertEquals(fromSuiyuan, rows(table));
        assertTrue(shows(suiyuan, R.drawable.suiyuan_selectedc) && shows(xianlin, R.drawable.xianlin_unselected));

        xianlin.performClick();
        // The tap swaps the table and the images at once, with no wait.
        assertEquals(buses("仙林"), rows(table));
        assertTrue(shows(suiyuan, R.drawable.suiyuan_unselected) && shows(xianlin, R.drawable.xianlin_selected));
        suiyuan.performClick();
        assertEquals(fromSuiyuan, rows(table));
        assertTrue(shows(suiyuan, R.drawable.suiyuan_selectedc) && shows(xianlin, R.drawable.xianlin_unselected));

        // Shown again after another page, the highlighted campus and the table agree.
        xianlin.performClick();
        // Another page is opened after the second station was chosen; on return, the first station
        // is highlighted again and its buses are shown.
        openFromDrawer(activity, activity.getString(R.string.phone_number));
        settle();
        openFromDrawer(activity, activity.getString(R.string.bus_schedule));
        // The table is looked up again, since the page's views may have been rebuilt on return.
        final TableLayout again = (TableLayout) page.getView().findViewById(R.id.schedule_detail_table);
        waitFor(() -> again.getChildCount() > 1);
        assertEquals(fromSuiyuan, rows(again));
        assertTrue(shows((ImageView) page.getView().findViewById(R.id.suiyuan), R.drawable.suiyuan_selectedc));
    }

    @Test
    public void loadEndingAfterThePageIsLeftStillFillsItsTable() throws Exception {
        // The schedule.action request is answered with the buses array only after the returned
        // latch is counted down, which happens once another page is open.
        CountDownLatch left = holdAnswer("schedule.action",
                request -> CampusServer.ok(server.data.getJSONObject("info").getJSONArray("buses")));
        MainActivity activity = startApp();
        BusScheduleFragment page = openPage(activity, activity.getString(R.string.bus_schedule), BusScheduleFragment.class);
        // This table is taken before leaving and checked after settling, so the late answer must
        // fill this same view.
        TableLayout table = (TableLayout) page.getView().findViewById(R.id.schedule_detail_table);
        openFromDrawer(activity, activity.getString(R.string.phone_number));
        left.countDown();
        settle();
        assertEquals(buses("随园"), rows(table));
    }

    /** Start, end, time and route of each bus from the station, in the server's order. */
    private List<String> buses(String station) throws Exception {
        JSONArray buses = server.data.getJSONObject("info").getJSONArray("buses");
        List<String> cells = new ArrayList<String>();
        for (int i = 0; i < buses.length(); i++) {
            JSONObject bus = buses.getJSONObject(i);
            // Only buses whose start_site equals the station are kept, in the server's order.
            if (bus.getString("start_site").equals(station))
                for (String field : new String[] {"start_site", "end_site", "start_time", "pathway"})
                    cells.add(bus.getString(field));
        }
        return cells;
    }

    /** The cells of the table's rows under its header. */
    private static List<String> rows(TableLayout table) {
        // The first child must be the header row, which is skipped when cells are read.
        assertEquals(R.id.header, table.getChildAt(0).getId());
        List<String> cells = new ArrayList<String>();
        for (int i = 1; i < table.getChildCount(); i++)
            for (int id : new int[] {R.id.start, R.id.terminal, R.id.time, R.id.by})
                cells.add(((TextView) table.getChildAt(i).findViewById(id)).getText().toString());
        return cells;
    }

    private static boolean shows(ImageView view, int drawable) {
        // Compares shared ConstantState, since each getDrawable call returns a new Drawable.
        return view.getDrawable().getConstantState()
                .equals(view.getContext().getResources().getDrawable(drawable).getConstantState());
    }
}
