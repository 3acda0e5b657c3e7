/*
 * Shows the holdings of one book. Each row is one copy with its barcode, location and status from
 * the library service, plus the title and call number from the launching intent repeated on every
 * row. loadDetails runs contactServer on a background thread. contactServer stores the response's
 * "data" array in the jsonArray field and returns null, or returns an error message. onPostExecute
 * then rebuilds the shared data list from that field and notifies the SimpleAdapter, or toasts the
 * message. Loading happens once in onCreate and again on each pull, and the right button opens
 * PersonalLibrary.
 */
package cn.edu.cymezo.zsdx.library;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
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

public class BookDetailActivity extends ActionBarActivity {

    private PullToRefreshListView pullToRefreshListView;
    private ListView bookDetailList;
    private ProgressBar loadingProgress;

    /**
     * Backing list of the SimpleAdapter. It is cleared and refilled in place, so the adapter keeps
     * pointing at this same list.
     */
    private List<Map<String, String>> data;
    private SimpleAdapter adapter;

    private static final String URL_PREFIX = "http://api.campus-service.example:8080/njust/library.action?query=detail&url=";

    /**
     * Written by contactServer on the background thread and read in onPostExecute, which runs
     * after doInBackground returns. It is read only when contactServer reported success.
     */
    private JSONArray jsonArray;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        getSupportActionBar().hide();

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.book_detail_list);
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        ImageView loginButton = (ImageView) findViewById(R.id.right_button);
        bookDetailList = pullToRefreshListView.getRefreshableView();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BookDetailActivity.this, PersonalLibrary.class);
                startActivity(intent);
            }
        });

        // The field starts null in every new instance, so this branch builds the list and adapter
        // on each creation.
        if(adapter == null)
        {
            data = new ArrayList<Map<String, String>>();
            // Keys and view ids pair by index: the value under "location" goes into R.id.location,
            // and "status" into R.id.status.
            adapter = new SimpleAdapter(this, data, R.layout.item_book_detail,
                    new String[] {"title", "callno", "barcode", "location", "status"},
                    new int[] {R.id.book_title, R.id.callno, R.id.bar_code, R.id.location, R.id.status});
        }

        bookDetailList.setAdapter(adapter);

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                loadDetails();
            }
        });

        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);

        loadDetails();
    }
   private void loadDetails(){
       new AsyncTask<Void, Void, String>()
       {
           @Override
           protected String doInBackground(Void... params) {
               return contactServer();
           }

           @Override
           protected void onPostExecute(String result) {
               loadingProgress.setVisibility(View.INVISIBLE);
               // Per contactServer's contract, null means the array was fetched and stored.
               if(result == null)
               {
                   // Clearing first keeps a refresh from appending a second copy of the rows
                   // already shown.
                   data.clear();
                   int size = jsonArray.length();
                   String bookTitle = getIntent().getStringExtra("title");
                   String bookCallNO = getIntent().getStringExtra("callno");

                   // One row per copy entry; an empty array leaves the list empty.
                   for(int i=0;i<size;++i)
                   {
                       Map<String, String> map = new HashMap<String, String>();
                       map.put("title", bookTitle);
                       map.put("callno", bookCallNO);
                       try {
                           JSONObject jsonObject = jsonArray.getJSONObject(i);
                           String barCode = jsonObject.getString("barcode");
                           String location = jsonObject.getString("location");
                           String status = jsonObject.getString("status");
                           map.put("barcode", barCode);
                           map.put("location", location);
                           map.put("status", status);
                       }catch (JSONException e)
                       {
                           // If an entry lacks a key, its row is still added, holding the title,
                           // the call number and whichever values were put before the failing key.
                           e.printStackTrace();
                       }

                       data.add(map);
                   }
                   // Must follow the rebuild so the list redraws with the new rows.
                   adapter.notifyDataSetChanged();
               }else
               {
                   showMessage(result);
               }
               // Ends the pull animation whether the load succeeded or not.
               pullToRefreshListView.onRefreshComplete();
           }
       }.execute();
   }
    //Runs on a background thread; fetches the details from the server and returns an error message, or null on success
    private String contactServer()
    {
        try {
            // The book link from the intent is encoded so it forms a single query value.
            String detailURL = URL_PREFIX  + URLEncoder.encode(getIntent().getStringExtra("url"), "UTF-8");
            String strResult = readDataFromServer(detailURL);
            JSONObject jsonObject = new JSONObject(strResult);
            // Success is signalled by "result" equal to the string "1". Any other value returns
            // the generic error, and a missing key throws JSONException, which also returns it.
            if(jsonObject.getString("result").equals("1"))
                jsonArray = jsonObject.getJSONArray("data");
            else
                return getString(R.string.error);
        } catch (IOException e) {
            e.printStackTrace();
            // Network failures give the connection-error text, while parse failures give the
            // generic error.
            return getString(R.string.connection_error);
        }catch (JSONException e)
        {
            e.printStackTrace();
            return getString(R.string.error);
        }

        return null;
    }

    private String readDataFromServer(String detailURL) throws IOException {
        URL url = new URL(detailURL);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
        urlConnection.setRequestProperty("Accept", "*/*");
        // HttpURLConnection throws an IOException here for error status codes, which contactServer
        // maps to the connection-error message.
        InputStream inputStream = urlConnection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder strResult = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null){
            strResult.append(line);
            strResult.append('\n');
        }
        return strResult.toString();
    }

    private void showMessage(String result)
    {
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }
}
