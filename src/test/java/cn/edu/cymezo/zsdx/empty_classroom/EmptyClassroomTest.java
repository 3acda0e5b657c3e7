/*
 * Robolectric tests of the empty classroom search: wheels choose a building, a day, and a start
 * and end period, the query button starts the result activity, and that activity lists the free
 * rooms of each floor as "floor:rooms" rows. The first test also changes the fake server's data
 * and triggers a refresh to check that the list asks the server again. query() builds the result
 * activity by hand from the intent the page starts, and rows() reads every row through the wrapped
 * adapter.
 */
package cn.edu.cymezo.zsdx.empty_classroom;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import campus.CampusServer;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class EmptyClassroomTest extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void queryListsTheFreeRoomsByFloorAndPullAsksAgain() throws Exception {
        MainActivity activity = startApp();
        EmptyClassroomFragment page = openPage(activity, activity.getString(R.string.empty_classroom),
                EmptyClassroomFragment.class);
        WheelView day = wheel(page, R.id.term_picker);
        // The term_picker wheel holds the day, with Monday at 0: DAY_OF_WEEK runs Sunday 1 to
        // Saturday 7, so (d + 5) % 7 maps Monday 2 to 0, Wednesday 4 to 2 and Sunday 1 to 6.
        assertEquals((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7, day.getCurrentItem());
        wheel(page, R.id.area_picker).setCurrentItem(0);    // 仙一教学楼
        day.setCurrentItem(0);                              // Monday
        // Moving the start up to index 2 drags the end wheel along to 2 too, as asserted next.
        wheel(page, R.id.start_picker).setCurrentItem(2);   // from period 3: the end follows
        assertEquals(2, wheel(page, R.id.end_picker).getCurrentItem());
        wheel(page, R.id.end_picker).setCurrentItem(3);     // to period 4

        EmptyClassroomResultActivity result = query(activity, page);
        // The chosen building has three floors, so three rows come back, each listing that floor's
        // free rooms.
        waitFor(() -> rows(result).size() == 3);
        assertEquals("一楼空闲教室:105, 108", rows(result).get(0));
        assertEquals("二楼空闲教室:206", rows(result).get(1));
        assertEquals("三楼空闲教室:312", rows(result).get(2));

        // Room 206's occupied map gets entry "0" set to [4]; after the refresh the second floor
        // lists no free room.
        CampusServer.find(server.data.getJSONObject("academic").getJSONArray("classrooms"), "room", "206")
                .getJSONObject("occupied").put("0", new JSONArray().put(4));
        PullToRefreshListView list = (PullToRefreshListView) result.findViewById(R.id.classroom_list);
        // The listener is a private field of PullToRefreshBase, so it is read by reflection and
        // called directly, as a pull gesture would call it.
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        // The list is set refreshing first; the wait below expects it to leave that state once the
        // new answer is shown.
        list.setRefreshing(false);
        ((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(list)).onRefresh(list);
        waitFor(() -> !list.isRefreshing());
        // The row for a floor stays in the list even when it has no free room, so the count is
        // still three.
        assertEquals(3, rows(result).size());
        assertEquals("二楼空闲教室:", rows(result).get(1));
    }

    @Test
    public void noFreeRoomShowsFiveEmptyFloors() throws Exception {
        MainActivity activity = startApp();
        EmptyClassroomFragment page = openPage(activity, activity.getString(R.string.empty_classroom),
                EmptyClassroomFragment.class);
        // With its one room taken, this building still shows all five floors, each with an empty
        // room list.
        wheel(page, R.id.area_picker).setCurrentItem(3);    // 学正楼: its one room is taken
        // Index 1 is Tuesday; start 0 and end 1 pick periods 1 to 2.
        wheel(page, R.id.term_picker).setCurrentItem(1);    // Tuesday, periods 1 to 2
        wheel(page, R.id.start_picker).setCurrentItem(0);
        wheel(page, R.id.end_picker).setCurrentItem(1);
        EmptyClassroomResultActivity result = query(activity, page);
        waitFor(() -> rows(result).size() == 5);
        assertEquals("五楼空闲教室:", rows(result).get(4));
    }

    private static WheelView wheel(EmptyClassroomFragment page, int id) {
        return (WheelView) page.getView().findViewById(id);
    }

    private static EmptyClassroomResultActivity query(MainActivity activity, EmptyClassroomFragment page) {
        page.getView().findViewById(R.id.query_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started intent must target the result activity before it is built, so a wrong target
        // fails here and not later.
        assertEquals(EmptyClassroomResultActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EmptyClassroomResultActivity.class, intent).setup().get();
    }

    /** Each row as shown: "floor:rooms". */
    private static List<String> rows(EmptyClassroomResultActivity activity) {
        PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.classroom_list);
        // The adapter is unwrapped from HeaderViewListAdapter so that indices count data rows
        // only, not the header and footer views.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convert view makes the adapter build a fresh row for each item, so every row
            // is read whether or not it is on screen.
            View row = adapter.getView(i, null, list.getRefreshableView());
            rows.add(((TextView) row.findViewById(R.id.floor)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.classrooms)).getText());
        }
        return rows;
    }
}
