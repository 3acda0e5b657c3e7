/*
 * Shows one forum post in a pull-to-refresh WebView. The post address from the intent extra "url"
 * is encoded and appended to a fixed server query, and the resulting page is loaded at start and
 * again on each pull. An on-screen image acts as the back button.
 */
package cn.edu.cymezo.zsdx.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.edu.cymezo.zsdx.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 用来显示BBS帖子明细的Activity
 * 
 */
public class BBSDetailActivity extends ActionBarActivity {
	/** 显示BBS帖子明细的WebView */
	private WebView webView;
	/** 显示BBS帖子明细的带下拉刷新的WebView */
	private PullToRefreshWebView pullToRefreshWebView;
	/** 显示BBS帖子明细的URL */
	private String url;
	/** 从服务器获得帖子明细的URL前缀 */
	private static final String URL_PREFIX = "http://api.campus.example:8080/njust/baihe.action?query=content&url=";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbs_detail);

		// The action bar is hidden, so leaving the page goes through back_button below.
		getSupportActionBar().hide();

		Intent intent = getIntent();
		try {
			// Encoding keeps the whole post address as one query value; e.g. a & inside it becomes
			// %26, so it is not read as a new parameter.
			url = URL_PREFIX + URLEncoder.encode(intent.getStringExtra("url"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.bbs_detail);
		// The listener reads webView, which is assigned just below; it only runs on a pull, after
		// onCreate has finished.
		pullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				webView.loadUrl(url);
			}
		});

		webView = pullToRefreshWebView.getRefreshableView();
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.loadUrl(url);

		ImageView backButton = (ImageView) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BBSDetailActivity.this.onBackPressed();
			}
		});
	}
}
