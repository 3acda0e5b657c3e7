/*
 * A Robolectric test of the lecture list: the titles shown match the fake server's lectures in
 * order, and tapping one starts LectureDetailActivity, whose web view loads that lecture's content
 * through the API with its url parameter encoded.
 */
package cn.edu.cymezo.zsdx.lecture;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LectureTest extends AppTestBase {

    @Test
    public void showsLectureTitlesAndTapOpensTheLecture() throws Exception {
        MainActivity activity = startApp();
        LectureListFragment page = openPage(activity, activity.getString(R.string.lecture), LectureListFragment.class);
        final ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.lecture_list)).getRefreshableView();
        final JSONArray lectures = server.data.getJSONObject("info").getJSONArray("lectures");
        // The pull-to-refresh list adds header and footer views, so both counts are taken off
        // before comparing with the server's lectures.
        final int headers = list.getHeaderViewsCount();
        waitFor(() -> list.getCount() - headers - list.getFooterViewsCount() == lectures.length());
        for (int i = 0; i < lectures.length(); i++)
            assertEquals(lectures.getJSONObject(i).getString("title"), ((TextView) list.getAdapter()
                    .getView(headers + i, null, list).findViewById(R.id.lecture_list_title)).getText().toString());

        // Position headers + 1 is the second lecture, which matches index 1 of the server data
        // used in the expected URL.
        list.performItemClick(list.getAdapter().getView(headers + 1, null, list), headers + 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LectureDetailActivity.class.getName(), intent.getComponent().getClassName());
        LectureDetailActivity detail = Robolectric.buildActivity(LectureDetailActivity.class, intent).setup().get();
        WebView web = ((PullToRefreshWebView) detail.findViewById(R.id.lecture_detail)).getRefreshableView();
        // The lecture's own url goes in as a query parameter, encoded with URLEncoder in UTF-8, so
        // its own slashes and query characters reach the server unchanged.
        assertEquals("http://api.campus-service.example:8080/njust/lecture.action?query=content&url="
                + URLEncoder.encode(lectures.getJSONObject(1).getString("url"), "UTF-8"), shadowOf(web).getLastLoadedUrl());
    }
}
