/*
 * Tests the home page's news parts. The banner pager fills one page per site in the server's data,
 * saves each image as position.png in the caches folder and stores the site's timestamp in
 * preferences; a second start with the timestamp unchanged shows the cached file as it is. Tapping
 * the banner opens the news list, whose rows are checked against the server's items, and tapping
 * an item opens its article URL. With the server stopped, a connection error toast appears. Images
 * are compared by colour: the pixel at (2, 2) of the bitmap against each entry's "colour" field.
 */
package cn.edu.cymezo.zsdx.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives decoded PNGs real pixels, so getPixel can be compared with the
 * expected colours.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest extends AppTestBase {

    private ViewPager banner(MainActivity activity) {
        return (ViewPager) page(activity).getView().findViewById(R.id.banner);
    }

    /** The banner page on screen: the child at the pager's scroll position. */
    private static ImageView shown(ViewPager banner) {
        // A ViewPager lays its pages side by side, so the page on screen is the child whose left
        // edge equals scrollX; for example, with a 1080-pixel width and page 2 shown, scrollX is
        // 2160. If no child matches, null is returned.
        for (int i = 0; i < banner.getChildCount(); i++) {
            View child = banner.getChildAt(i);
            if (child.getLeft() == banner.getScrollX())
                return (ImageView) child;
        }
        return null;
    }

    /** The colour near the image's top-left corner (its background). */
    private static int colour(ImageView image) {
        // 0 stands for no image yet, so a wait on an expected colour keeps failing until a bitmap
        // is set.
        if (image == null || !(image.getDrawable() instanceof BitmapDrawable))
            return 0;
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap == null ? 0 : bitmap.getPixel(2, 2);
    }

    private static int colour(File file) throws Exception {
        // A cached file that is missing or cannot be decoded also gives 0.
        if (!file.exists())
            return 0;
        byte[] png = Files.readAllBytes(file.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        return bitmap == null ? 0 : bitmap.getPixel(2, 2);
    }

    @Test
    public void bannerFillsItsPagesFromTheServerAndKeepsThemCached() throws Exception {
        // The cache folder is kept in a static field: point it at this test's files.
        ReflectionHelpers.setStaticField(BannerAdapter.class, "PATH", null);
        JSONArray sites = server.data.getJSONObject("news").getJSONArray("sites");
        MainActivity activity = startApp();
        // After an image is fetched, the "pocket_nju" preferences hold image_<position> set to
        // that site's timestamp.
        SharedPreferences pref = activity.getSharedPreferences("pocket_nju", Context.MODE_PRIVATE);
        File caches = new File(activity.getFilesDir(), "caches");
        final ViewPager banner = banner(activity);
        for (int position = 0; position < sites.length(); position++) {
            JSONObject site = sites.getJSONObject(position);
            final int expected = Color.parseColor(site.getString("colour"));
            final File file = new File(caches, position + ".png");
            // Moving without smooth scrolling sets the scroll position at once, so shown finds the
            // new page.
            banner.setCurrentItem(position, false);
            // Both the page on screen and the cached file must reach the site's colour.
            waitFor(() -> colour(shown(banner)) == expected && colour(file) == expected);
            assertEquals(site.getString("timestamp"), pref.getString("image_" + position, null));
        }

        // Up to date: the server sends no image, so a cached file stays as it is and is shown.
        Bitmap white = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // The cached first image is overwritten with white; a white page on the next start shows
        // the file was reused rather than downloaded again.
        FileOutputStream out = new FileOutputStream(new File(caches, "0.png"));
        white.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final ViewPager again = banner(startApp());
        settle();
        assertEquals(Color.WHITE, colour(shown(again)));
        assertEquals(Color.WHITE, colour(new File(caches, "0.png")));
        // The stored timestamp is still the server's, so nothing newer was recorded.
        assertEquals(sites.getJSONObject(0).getString("timestamp"), pref.getString("image_0", null));
    }

    @Test
    public void bannerTapOpensNewsListAndItemTapOpensItsArticle() throws Exception {
        MainActivity activity = startApp();
        final ViewPager banner = banner(activity);
        // The banner is tapped only after a page is on screen, because shown gives null before
        // that.
        waitFor(() -> shown(banner) != null);
        shown(banner).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsListActivity.class.getName(), intent.getComponent().getClassName());

        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
        final ListView listView = ((PullToRefreshListView) list.findViewById(R.id.news_list)).getRefreshableView();
        final JSONArray items = server.data.getJSONObject("news").getJSONArray("items");
        final int headers = listView.getHeaderViewsCount();
        // The adapter counts header and footer views too; with 1 header, 1 footer and 4 items,
        // getCount is 6.
        waitFor(() -> listView.getCount() - headers - listView.getFooterViewsCount() == items.length());
        for (int i = 0; i < items.length(); i++) {
            // Rows are built straight from the adapter with no recycled view, so items off screen
            // are checked too.
            View row = listView.getAdapter().getView(headers + i, null, listView);
            // The first item uses the large layout (big_title, big_image); later items use
            // news_title and news_image.
            int title = i == 0 ? R.id.big_title : R.id.news_title;
            int image = i == 0 ? R.id.big_image : R.id.news_image;
            assertEquals(items.getJSONObject(i).getString("title"), ((TextView) row.findViewById(title)).getText().toString());
            assertEquals(Color.parseColor(items.getJSONObject(i).getString("colour")),
                    colour((ImageView) row.findViewById(image)));
        }

        // The third item, at adapter position headers + 2, is clicked.
        listView.performItemClick(listView.getAdapter().getView(headers + 2, null, listView), headers + 2, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        NewsDetailActivity article = Robolectric.buildActivity(NewsDetailActivity.class, detail).setup().get();
        WebView webView = ((PullToRefreshWebView) article.findViewById(R.id.news_detail)).getRefreshableView();
        // The article is loaded from the news endpoint with query=content and that item's id.
        assertEquals("http://api.campusnews.example:8080/campus/news.action?query=content&id="
                + items.getJSONObject(2).getString("id"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void homePageShowsConnectionErrorWhenServerIsDown() throws Exception {
        // The server is stopped before the app starts, so the home page's first load fails.
        server.stop();
        final MainActivity activity = startApp();
        waitFor(() -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
