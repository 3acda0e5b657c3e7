package cn.edu.cymezo.zsdx.club;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClubTest extends AppTestBase {

    @Test
    public void showsActivitiesWithRoundImagesAndTapOpensTheActivity() throws Exception {
        MainActivity activity = startApp();
        ClubListFragment page = openPage(activity, activity.getString(R.string.club), ClubListFragment.class);
        final ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.club_list)).getRefreshableView();
        final JSONArray clubs = server.data.getJSONObject("info").getJSONArray("clubs");
        final int headers = list.getHeaderViewsCount();
        waitFor(() -> list.getCount() - headers - list.getFooterViewsCount() == clubs.length());
        String[] fields = {"title", "club_name", "time", "location"};
        int[] ids = {R.id.title, R.id.club, R.id.date, R.id.location};
        for (int i = 0; i < clubs.length(); i++) {
            JSONObject club = clubs.getJSONObject(i);
            View row = list.getAdapter().getView(headers + i, null, list);
            for (int f = 0; f < fields.length; f++)
                assertEquals(club.getString(fields[f]), ((TextView) row.findViewById(ids[f])).getText().toString());
            Bitmap image = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap();
            assertEquals(Color.TRANSPARENT, image.getPixel(1, 1));       // a corner is cut off
            assertEquals(Color.parseColor(club.getString("colour")), image.getPixel(image.getWidth() / 2, 6));
        }

        list.performItemClick(list.getAdapter().getView(headers + 1, null, list), headers + 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClubDetailActivity.class.getName(), intent.getComponent().getClassName());
        ClubDetailActivity detail = Robolectric.buildActivity(ClubDetailActivity.class, intent).setup().get();
        WebView web = ((PullToRefreshWebView) detail.findViewById(R.id.club_detail)).getRefreshableView();
        assertEquals("http://s1.campus-portal.example:8080/njust/club.action?query=content&id="
                + clubs.getJSONObject(1).getInt("id"), shadowOf(web).getLastLoadedUrl());
    }
}
