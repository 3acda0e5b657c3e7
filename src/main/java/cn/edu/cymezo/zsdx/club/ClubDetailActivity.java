/*
 * Shows one club entry as a web page inside a pull-to-refresh web view, with the action bar hidden
 * and an image acting as the back button. The entry id comes from the "id" intent extra and is
 * appended to the content address, which is loaded at start and again on each pull.
 */
package cn.edu.cymezo.zsdx.club;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.edu.cymezo.zsdx.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class ClubDetailActivity extends ActionBarActivity {
	
	private static final String URL = "http://s1.campus-portal.example:8080/njust/club.action?query=content&id=";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_club_detail);
		getSupportActionBar().hide();
		final PullToRefreshWebView pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.club_detail);
		ImageView backButton = (ImageView) findViewById(R.id.back_button);
		final WebView webView = pullToRefreshWebView.getRefreshableView();
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		// The list page passes the id as a string; if the extra is absent, concatenation appends
		// the text "null".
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
