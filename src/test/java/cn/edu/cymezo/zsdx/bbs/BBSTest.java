/*
 * Checks the BBS page against the posts in the test server's data. The list must show the ten most
 * replied posts in order, each with the badge drawable for its rank, and a tapped row must open
 * the detail activity. The detail activity's WebView loads the content URL built from the post's
 * url. A refresh must pick up changed reply counts. Helpers read rows past the list's header views
 * and look up posts in server.data by a word in the title.
 */
package cn.edu.cymezo.zsdx.bbs;

import android.content.Intent;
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
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BBSTest extends AppTestBase {
    /**
     * Badges by rank: index 0 is drawn on the most replied post.
     */
    private static final int[] BADGES = {R.drawable.bbs_1, R.drawable.bbs_2, R.drawable.bbs_3, R.drawable.bbs_4,
            R.drawable.bbs_5, R.drawable.bbs_6, R.drawable.bbs_7, R.drawable.bbs_8, R.drawable.bbs_9, R.drawable.bbs_10};

    @Test
    public void showsTopPostsWithBadgesAndTapOpensThePost() throws Exception {
        MainActivity activity = startApp();
        BBSListFragment page = openPage(activity, activity.getString(R.string.bbs), BBSListFragment.class);
        final ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.bbs_list)).getRefreshableView();
        // rows counts only item rows, so the test waits until the adapter is set and exactly ten
        // posts are listed.
        waitFor(() -> list.getAdapter() != null && rows(list) == 10);
        // The ten with most replies, most first; the least replied of the eleven is left out.
        String[] top = {"考研", "美食", "樱花", "选修课", "热水", "篮球", "露天电影", "摄影", "自行车", "一卡通"};
        for (int i = 0; i < top.length; i++) {
            assertTrue(title(list, i), title(list, i).contains(top[i]));
            ImageView badge = (ImageView) row(list, i).findViewById(R.id.ranking);
            // Drawables made from one resource are separate objects that share a ConstantState, so
            // states are compared, not instances.
            assertEquals(activity.getResources().getDrawable(BADGES[i]).getConstantState(),
                    badge.getDrawable().getConstantState());
        }

        // The third item, offset past the header views, is the post looked up by the same word as
        // the third title in the top list.
        int position = list.getHeaderViewsCount() + 2;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BBSDetailActivity.class.getName(), intent.getComponent().getClassName());
        String url = post("樱花").getString("url");
        assertEquals(url, intent.getStringExtra("url"));
        BBSDetailActivity detail = Robolectric.buildActivity(BBSDetailActivity.class, intent).setup().get();
        WebView web = ((PullToRefreshWebView) detail.findViewById(R.id.bbs_detail)).getRefreshableView();
        // The detail page loads the API address with the post's url encoded as UTF-8 in the url
        // parameter.
        assertEquals("http://api.campus.example:8080/njust/baihe.action?query=content&url="
                + URLEncoder.encode(url, "UTF-8"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        MainActivity activity = startApp();
        BBSListFragment page = openPage(activity, activity.getString(R.string.bbs), BBSListFragment.class);
        final PullToRefreshListView ptr = (PullToRefreshListView) page.getView().findViewById(R.id.bbs_list);
        final ListView list = ptr.getRefreshableView();
        waitFor(() -> list.getAdapter() != null && rows(list) == 10);
        // Raising this post's replies on the server to 500 should put it first after a reload.
        post("灌水").put("replies", 500);

        // setRefreshing(false) shows the refreshing state without calling the listener. The
        // listener is then read from its private field and called directly, as a pull would call
        // it.
        ptr.setRefreshing(false);
        PullToRefreshBase.OnRefreshListener<ListView> listener = ReflectionHelpers.getField(ptr, "mOnRefreshListener");
        listener.onRefresh(ptr);
        final String title = post("灌水").getString("title");
        // The wait ends only when the raised post is first and the refreshing state has ended.
        waitFor(() -> title.equals(title(list, 0)) && !ptr.isRefreshing());
        // The list still shows ten rows, so another post dropped out to make room.
        assertEquals(10, rows(list));
    }

    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row for position i past the headers.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static String title(ListView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.bbs_list_title)).getText().toString();
    }

    private JSONObject post(String word) throws Exception {
        JSONArray posts = server.data.getJSONObject("info").getJSONArray("bbs");
        for (int i = 0; i < posts.length(); i++)
            if (posts.getJSONObject(i).getString("title").contains(word))
                return posts.getJSONObject(i);
        // Null when no title contains the word, so callers then fail on the lookup.
        return null;
    }
}
