/*
 * Tests the phone directory page. Its table gets a header row and then one row per entry of the
 * server's "phones" array, showing the department, the phone (in the view with id start) and the
 * campus (in center). The second test releases the held phone.action answer only after the user
 * has moved to the bus schedule page, and the table still ends up filled.
 */
package cn.edu.cymezo.zsdx.phone;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;

import campus.CampusServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;

public class PhoneNumberTest extends AppTestBase {

    @Test
    public void showsEachDepartmentsPhoneAndCampus() throws Exception {
        MainActivity activity = startApp();
        PhoneNumberFragment page = openPage(activity, activity.getString(R.string.phone_number), PhoneNumberFragment.class);
        final TableLayout table = (TableLayout) page.getView().findViewById(R.id.phone_number_detail_table);
        final JSONArray phones = server.data.getJSONObject("info").getJSONArray("phones");
        // One header row plus one row per phone entry.
        waitFor(() -> table.getChildCount() == 1 + phones.length());
        assertEquals(R.id.header, table.getChildAt(0).getId());
        for (int i = 0; i < phones.length(); i++) {
            JSONObject phone = phones.getJSONObject(i);
            View row = table.getChildAt(1 + i);
            assertEquals(phone.getString("department"), ((TextView) row.findViewById(R.id.department)).getText().toString());
            // The phone and campus cells reuse the start and center ids of the shared row layout.
            assertEquals(phone.getString("phone"), ((TextView) row.findViewById(R.id.start)).getText().toString());
            assertEquals(phone.getString("campus"), ((TextView) row.findViewById(R.id.center)).getText().toString());
        }
    }

    @Test
    public void loadEndingAfterThePageIsLeftStillFillsItsTable() throws Exception {
        final JSONArray phones = server.data.getJSONObject("info").getJSONArray("phones");
        // The latch returned by holdAnswer is counted down only after the page has been left, and
        // the phone.action answer is built from the same phones data.
        CountDownLatch left = holdAnswer("phone.action", request -> CampusServer.ok(phones));
        MainActivity activity = startApp();
        PhoneNumberFragment page = openPage(activity, activity.getString(R.string.phone_number), PhoneNumberFragment.class);
        // The table is fetched before leaving, so the same view can still be checked after the
        // drawer replaces the page.
        TableLayout table = (TableLayout) page.getView().findViewById(R.id.phone_number_detail_table);
        openFromDrawer(activity, activity.getString(R.string.bus_schedule));
        left.countDown();
        settle();
        assertEquals(1 + phones.length(), table.getChildCount());
    }
}
