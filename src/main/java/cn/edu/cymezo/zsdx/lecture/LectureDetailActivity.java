/*
 * Shows one lecture's page in a pull-to-refresh web view. The lecture link arrives in the
 * launching intent under "url". It is URL-encoded and appended as a query value to a fixed service
 * address. That full address is loaded on start and again on each pull, while the back image
 * defers to the normal back behaviour.
 */
package cn.edu.cymezo.zsdx.lecture;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.edu.cymezo.zsdx.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

//Shows the content of a single lecture in a web view
public class LectureDetailActivity extends ActionBarActivity {

    /**
     * Ends with "url=" so the encoded lecture link becomes the value of that parameter.
     */
    private static final String URL_PREFIX = "http://api.campus-service.example:8080/njust/lecture.action?" +
            "query=content&url=";
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_detail);
        getSupportActionBar().hide();
        //get the url of this page
        try {
            // Encoding stops characters such as '?', '=' or '&' in the lecture link from splitting
            // the outer query; for example "a?b=1" becomes "a%3Fb%3D1".
            url = URL_PREFIX + URLEncoder.encode(getIntent().getStringExtra("url"), "UTF-8");
            Log.i("URL", url);
        }
        catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        final PullToRefreshWebView pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.lecture_detail);
        final WebView webView = pullToRefreshWebView.getRefreshableView();
        //setup webview
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Appending "" makes the argument a String even if url was never assigned, in which case
        // it is the text "null".
        webView.loadUrl(url + "");

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        pullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> webViewPullToRefreshBase) {
                // A pull reloads the same composed address from the field set in onCreate.
                webView.loadUrl(url + "");
            }
        });
    }
}
