/*
 * Shows the full text of one news item by loading its server page into a pull-to-refresh WebView,
 * with the action bar hidden and a custom back button.
 */
package cn.edu.cymezo.zsdx.main;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.edu.cymezo.zsdx.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class NewsDetailActivity extends ActionBarActivity{

    private static final String URL = "http://api.campusnews.example:8080/campus/news.action?query=content&id=";



    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        getSupportActionBar().hide();
        PullToRefreshWebView pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.news_detail);
        final WebView webView = pullToRefreshWebView.getRefreshableView();
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom button behaves like the system back key.
                NewsDetailActivity.this.onBackPressed();
            }
        });
        // The item id comes from the launching intent, and pulling to refresh reloads the same
        // address built from it.
        final String id = getIntent().getStringExtra("id");
        webView.loadUrl(URL + id);
        pullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                webView.loadUrl(URL + id);
            }
        });
    }
}
