/*
 * Shows paged library search results for the query passed in the launching intent. Each page is
 * fetched as JSON on a background task and its rows are appended to a pull-to-refresh list.
 * Pulling down restarts at page 1 and pulling up asks for the next page; the page number and the
 * last-page flag are shared between these listeners and the task. Each response fills the row maps
 * shown by the adapter, plus three index-aligned lists of detail URL, title and call number that a
 * row tap reads to open the book's detail screen.
 */
package cn.edu.cymezo.zsdx.library;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibrarySearchResultActivity extends ActionBarActivity {

    /**
     * Base of every search request; loadMore appends the encoded key and the page number to it.
     */
    private static final String SEARCH_PREFIX = "http://s1.library-service.example:8080/njust/library.action?" +
            "query=search&";

    private PullToRefreshListView pullToRefreshListView;
    private ProgressBar progressBar;
    private ListView resultList;

    private String query = "";
    /**
     * 1-based page of the latest request; pull-up raises it before loading, and loadMore steps it
     * back once the last page has been reached.
     */
    private int page = 1;
    /**
     * Set from the islast_page field of the newest page's entries; while true, a load returns
     * without sending a request.
     */
    private boolean isLastPage = false;
    /**
     * Rows bound to the adapter, each map keyed by the five names the adapter binds to views; they
     * are only changed in onPostExecute on the UI thread.
     */
    private List<Map <String, String>> searchResult;
    /**
     * This and the next two lists stay index-aligned with the rows, so position i gives the detail
     * URL, title and call number of row i.
     */
    private List<String> detailsURL;
    private List<String> titles;
    private List<String> callNO;
    private SimpleAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_search_result);
        getSupportActionBar().hide();

        query = getIntent().getStringExtra("query");

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.result_list);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        ImageView loginButton = (ImageView) findViewById(R.id.right_button);

        resultList = pullToRefreshListView.getRefreshableView();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LibrarySearchResultActivity.this, PersonalLibrary.class);
                startActivity(i);
            }
        });

        // The lists and adapter are built once and shared by every later load; title, author,
        // publisher, count and valid go to the five views in that order.
        if (adapter == null) {
            searchResult = new ArrayList<Map <String, String>>();
            detailsURL = new ArrayList<String>();
            titles = new ArrayList<String>();
            callNO = new ArrayList<String>();
            adapter = new SimpleAdapter(this, searchResult, R.layout.item_book_result,
                    new String[] {"title", "author", "publisher", "count", "valid"},
                    new int[] {R.id.book_title, R.id.book_author, R.id.book_publisher, R.id.book_total_number,
                    R.id.book_available_number});
        }
        resultList.setAdapter(adapter);

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down starts over: clearing the flag lets the request run again, and page
                // 1 makes the task replace the old rows instead of appending.
                page = 1;
                isLastPage = false;
                loadMore();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Raised before loading; if the previous page was the last one, loadMore takes
                // this step back.
                page += 1;
                loadMore();
            }
        });

        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the first row of the list is the pull-to-refresh header
                position -= 1;
                Intent i = new Intent(LibrarySearchResultActivity.this, BookDetailActivity.class);
                // The lookups depend on the three lists matching the displayed rows one for one.
                i.putExtra("url", detailsURL.get(position));
                i.putExtra("title", titles.get(position));
                i.putExtra("callno", callNO.get(position));
                startActivity(i);
            }
        });

        // The first page loads as soon as the screen is created.
        loadMore();
    }

    private void loadMore() {
        // Undoes the pull-up increment. For example, if page 3 was the last, pull-up makes it 4
        // and this returns it to 3, so page keeps naming the last page actually fetched.
        if (isLastPage) {
            page -= 1;
        }

        new AsyncTask<Void, Void, Boolean>() {
            private List<Map<String, String>> loaded;

            @Override
            protected void onPreExecute() {
                // The full-screen spinner only appears for an empty list; later loads show just
                // the pull indicator.
                if (searchResult.size() == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Returning false (not failed) with loaded still null makes onPostExecute only
                // notify the adapter and end the pull indicator.
                if (isLastPage) {
                    return false;
                }

                try {
                    String q = URLEncoder.encode(query, "UTF-8");
                    String urlString = SEARCH_PREFIX + "key=" + q + "&page=" + page;
                    String data = readDataFromServer(urlString);

                    JSONObject jsonObject = new JSONObject(data);
                    String result = jsonObject.getString("result");

                    // The side lists are reset here, while the displayed rows are cleared later in
                    // onPostExecute, so both restart together at page 1.
                    if (page == 1) {
                        detailsURL.clear();
                        titles.clear();
                        callNO.clear();
                    }

                    if (result.equals("1")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        int length = jsonArray.length();
                        List<Map<String, String>> list = new ArrayList<Map<String, String>>(length);
                        for (int i = 0; i < length; i++) {
                            JSONObject entry = jsonArray.getJSONObject(i);

                            // Overwritten for each entry, so the page's last entry decides; an
                            // empty data array leaves the previous value in place.
                            isLastPage = entry.getInt("islast_page") == 1;

                            String title = entry.getString("title");
                            String author = entry.getString("author");
                            String publisher = entry.getString("publisher");
                            String count = entry.getString("count");
                            String valid = entry.getString("valid");

                            Map<String, String> book = new HashMap<String, String>();
                            book.put("title", title);
                            book.put("author", author);
                            book.put("publisher", publisher);
                            book.put("count", count);
                            book.put("valid", valid);

                            list.add(book);

                            detailsURL.add(entry.getString("detailsUrl"));
                            titles.add(title);
                            callNO.add(entry.getString("callno"));
                        }
                        loaded = list;
                    } else {
                        // Any result other than "1" counts as a failure and leads to the
                        // connection-error toast.
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network and parse errors also report failure and leave loaded null.
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return true;
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean failed) {
                progressBar.setVisibility(View.INVISIBLE);
                if (!failed) {
                    // The rows change here on the UI thread, and every load that brought rows,
                    // the last page's too, is told to the list.
                    if (loaded != null) {
                        // Page 1 replaces the rows; any later page is appended after them.
                        if (page == 1) {
                            searchResult.clear();
                        }
                        searchResult.addAll(loaded);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(LibrarySearchResultActivity.this,
                            getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                }
                // Runs after success and failure alike, so the pull indicator always stops.
                pullToRefreshListView.onRefreshComplete();
            }
        }.execute();
    }

    /**
     * Sends a GET with the two request headers and returns the whole body, ending each line with a
     * newline; I/O failures reach the caller as IOException.
     */
    private String readDataFromServer(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
        connection.setRequestProperty("Accept", "*/*");
        InputStream inputStream = connection.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();

        String inputLine;

        while ((inputLine = bufferedReader.readLine()) != null) {
            stringBuilder.append(inputLine);
            stringBuilder.append('\n');
        }

        return stringBuilder.toString();
    }
}
