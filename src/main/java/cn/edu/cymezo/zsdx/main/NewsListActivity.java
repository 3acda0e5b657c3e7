/*
 * Campus news list. On create and on each pull-to-refresh, a background task fetches the list. On
 * success it replaces the contents of the shared news list and notifies the adapter; on failure it
 * shows a connection-error toast and keeps the old items. Both outcomes hide the first-load
 * spinner and end the refresh animation. A tap opens NewsDetailActivity with the item's id.
 * NewsAdapter holds the same list object, so the list is only cleared and refilled, never
 * replaced.
 */
package cn.edu.cymezo.zsdx.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The campus news: a pull-to-refresh list; a tap opens the article.
 */
public class NewsListActivity extends ActionBarActivity {

    private static final String LIST_URL = "http://api.campusnews.example:8080/campus/news.action?query=list";

    private PullToRefreshListView pullToRefreshListView;
    private ProgressBar progressBar;
    /**
     * The adapter holds this same instance; it is changed in place, and only in onPostExecute on
     * the main thread.
     */
    private List<JSONObject> news = new ArrayList<JSONObject>();
    private NewsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        getSupportActionBar().hide();

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.news_list);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The adapter goes on the inner ListView that the pull-to-refresh wrapper holds.
        ListView listView = pullToRefreshListView.getRefreshableView();
        adapter = new NewsAdapter(this, news);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list puts a header row at position 0.
                JSONObject item = news.get(position - 1);
                Intent intent = new Intent(NewsListActivity.this, NewsDetailActivity.class);
                // optString does not throw when an item has no id.
                intent.putExtra("id", item.optString("id"));
                startActivity(intent);
            }
        });
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNews();
            }
        });
        loadNews();
    }

    private void loadNews() {
        new AsyncTask<Void, Void, List<JSONObject>>() {
            @Override
            protected List<JSONObject> doInBackground(Void... params) {
                try {
                    // Expects an object with a "data" array; a missing array or a malformed item
                    // throws JSONException and counts as a failure.
                    JSONObject answer = new JSONObject(HTTPHelp.getInstance().httpGet(LIST_URL));
                    JSONArray items = answer.getJSONArray("data");
                    List<JSONObject> list = new ArrayList<JSONObject>();
                    // Items are copied into a fresh list off the main thread, so the adapter's
                    // list is touched only in onPostExecute.
                    for (int i = 0; i < items.length(); i++)
                        list.add(items.getJSONObject(i));
                    return list;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // null tells onPostExecute that some failure happened.
                return null;
            }

            @Override
            protected void onPostExecute(List<JSONObject> list) {
                // Done before the result is checked, so the spinner and the refresh indicator stop
                // on failure too.
                progressBar.setVisibility(View.GONE);
                pullToRefreshListView.onRefreshComplete();
                if (list == null) {
                    Toast.makeText(NewsListActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                } else {
                    // clear then addAll replaces the items instead of appending, so a refresh
                    // never duplicates them; for example, 20 old items and 18 new ones leave 18.
                    news.clear();
                    news.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }
}
