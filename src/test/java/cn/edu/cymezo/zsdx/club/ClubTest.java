/*
 * Robolectric tests of the club list page, with expected values read from the JSON that
 * server.data holds. The first test checks that each row shows that club's fields and a clipped
 * image in the club's colour. It then checks that tapping a row starts ClubDetailActivity, whose
 * web view loads the content query for that club's id. The second test starts a refresh that drops
 * the last club, holds the refresh result back, and checks that a tap on the old last row still
 * works and that the list then shrinks by one.
 */
package cn.edu.cymezo.zsdx.club;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives the row bitmaps real pixels, so getPixel can check the clipped corner
 * and the fill colour.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClubTest extends AppTestBase {

    @Test
    public void showsActivitiesWithRoundImagesAndTapOpensTheActivity() throws Exception {
        MainActivity activity = startApp();
        ClubListFragment page = openPage(activity, activity.getString(R.string.club), ClubListFragment.class);
        final ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.club_list)).getRefreshableView();
        final JSONArray clubs = server.data.getJSONObject("info").getJSONArray("clubs");
        // Adapter positions count header views first, so club i sits at position headers + i.
        final int headers = list.getHeaderViewsCount();
        // Headers and footers are subtracted, so the condition holds only once there is exactly
        // one row per club.
        waitFor(() -> list.getCount() - headers - list.getFooterViewsCount() == clubs.length());
        // fields and ids are parallel arrays: the text of the JSON key fields[f] must appear in
        // the view with id ids[f].
        String[] fields = {"title", "club_name", "time", "location"};
        int[] ids = {R.id.title, R.id.club, R.id.date, R.id.location};
        for (int i = 0; i < clubs.length(); i++) {
            JSONObject club = clubs.getJSONObject(i);
            // A null convertView makes the adapter build a fresh row, as it would when the list
            // scrolls to it.
            View row = list.getAdapter().getView(headers + i, null, list);
            for (int f = 0; f < fields.length; f++)
                assertEquals(club.getString(fields[f]), ((TextView) row.findViewById(ids[f])).getText().toString());
            Bitmap image = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap();
            assertEquals(Color.TRANSPARENT, image.getPixel(1, 1));       // a corner is cut off
            // The point half way across and 6 px down lies inside the clipped shape, so it must
            // carry the colour parsed from the club's "colour" string.
            assertEquals(Color.parseColor(club.getString("colour")), image.getPixel(image.getWidth() / 2, 6));
        }

        // Position headers + 1 is the second club, so the URL checked below uses the id of
        // clubs[1].
        list.performItemClick(list.getAdapter().getView(headers + 1, null, list), headers + 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClubDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail activity is built from the captured intent, so it gets whatever extras the
        // list put in it.
        ClubDetailActivity detail = Robolectric.buildActivity(ClubDetailActivity.class, intent).setup().get();
        WebView web = ((PullToRefreshWebView) detail.findViewById(R.id.club_detail)).getRefreshableView();
        assertEquals("http://s1.campus-portal.example:8080/njust/club.action?query=content&id="
                + clubs.getJSONObject(1).getInt("id"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void rowsShownWhileARefreshLoadsStayWholeAndTappable() throws Exception {
        MainActivity activity = startApp();
        ClubListFragment page = openPage(activity, activity.getString(R.string.club), ClubListFragment.class);
        PullToRefreshListView ptr = (PullToRefreshListView) page.getView().findViewById(R.id.club_list);
        final ListView list = ptr.getRefreshableView();
        JSONArray clubs = server.data.getJSONObject("info").getJSONArray("clubs");
        // last is the adapter position of the final club row: with one header and four clubs it is
        // 4, and the list is full when count minus footers is 5.
        final int shown = clubs.length(), last = list.getHeaderViewsCount() + shown - 1;
        waitFor(() -> list.getCount() - list.getFooterViewsCount() == last + 1);
        // Removing the last club from the server data makes the next refresh return one club
        // fewer.
        clubs.remove(shown - 1);
        // The listener sits in a private field of the pull-to-refresh base class, so it is read by
        // reflection to start a refresh without a pull gesture.
        Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        field.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener) field.get(ptr)).onRefresh(ptr);
        // A task queued after the refresh holds the result back once the refresh has read the list.
        final CountDownLatch read = new CountDownLatch(1);
        final Semaphore held = new Semaphore(0);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            read.countDown();
            held.acquireUninterruptibly();
        });
        try {
            read.await();
            // The tap uses the position of the club that the refresh dropped, while the adapter
            // still holds the old rows.
            list.performItemClick(list.getAdapter().getView(last, null, list), last, 0);
        } finally {
            // Releasing in finally frees the executor even if the tap throws, so later tasks on it
            // do not block.
            held.release();
        }
        settle();
        // Once the held result is applied, the rows end one short: count minus footers equals
        // last.
        assertEquals(last, list.getCount() - list.getFooterViewsCount());
    }
}
