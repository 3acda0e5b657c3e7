/*
 * Fetches the lecture list as JSON in a background task and shows the titles in a pull-to-refresh
 * list. Tapping a title opens the detail activity. A fetch runs when the fragment attaches and
 * again on each pull. The background step parses the "data" array into a title list for a new
 * adapter and fills postDetailURLs with each post's link at the same index. onPostExecute then
 * installs that adapter or shows a connection-error toast, and in both cases ends the refresh
 * animation. The click handler depends on the titles and links sharing that index order.
 */
package cn.edu.cymezo.zsdx.lecture;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//This class corresponds to the lecture list view on home page
public class LectureListFragment extends Fragment{

    private static final String LIST_URL = "http://api.campus-service.example:8080/njust/lecture.action?query=list";
    private PullToRefreshListView pullToRefreshListView;
    private ProgressBar progressBar;
    private ListView listView;
    /**
     * Parallel to the adapter's titles: entry k holds the link for title k. It is replaced as a
     * whole on every parse.
     */
    private String[] postDetailURLs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lecture_list, container, false);

        pullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.lecture_list);
        progressBar = (ProgressBar)rootView.findViewById(R.id.lecture_progress);
        listView = pullToRefreshListView.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //When user click on one certain item, a new view will be called
                Intent startNewActivity = new Intent(getActivity(), LectureDetailActivity.class);
                // List positions run one ahead of this array: tapping the first title arrives as i
                // = 1 and reads index 0.
                startNewActivity.putExtra("url", postDetailURLs[i - 1]);
                startActivity(startNewActivity);
            }
        });
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                loadList();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sets the title from a resource id and passes -1 and null to the host's setRightButton.
        // The cast requires the host activity to be a MainActivity, otherwise a ClassCastException
        // is thrown.
        activity.setTitle(R.drawable.lecture_title);
        ((MainActivity) activity).setRightButton(-1, null);
        // The first fetch starts on attach; later fetches come only from pull-to-refresh.
        loadList();
    }


    private void loadList(){
        //Use AsyncTask to contact server to obtain the lectures information
        new AsyncTask<Void, String, LectureAdapter>(){

            @Override
            protected LectureAdapter doInBackground(Void... params) {
                // Stays null if any step throws, and onPostExecute treats null as a failed
                // connection.
                LectureAdapter adapter = null;
                try {
                    String data = getDataFromServer();
                    //transfer string to list
                    List<String> adapterData = extractPostData(data);

                    // The adapter is built here on the background thread, so the UI thread only
                    // has to attach it.
                    adapter = new LectureAdapter(getActivity(), adapterData);
                }catch(MalformedURLException e){
                    e.printStackTrace();
                }catch(IOException e){
                    e.printStackTrace();
                }catch(JSONException e){
                    e.printStackTrace();
                }
                return adapter;
            }

            // Expects {"data":[{"title":…,"url":…}, …]}. A missing key or a non-object entry
            // throws JSONException, and then no adapter is produced for this fetch.
            private List<String> extractPostData(String data) throws JSONException {
                JSONObject jsonObject = new JSONObject(data);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                int number_of_posts = jsonArray.length();
                // Sized to the post count so array index i matches list index i; an empty "data"
                // array gives an empty list and an empty array.
                postDetailURLs = new String[number_of_posts];
                List<String> adapterData = new ArrayList<String>(number_of_posts);
                for(int i=0;i<number_of_posts;i++){
                    JSONObject jsonObject_post = jsonArray.getJSONObject(i);
                    String title = jsonObject_post.getString("title");
                    adapterData.add(title);
                    postDetailURLs[i] = jsonObject_post.getString("url");
                }
                return adapterData;
            }

            //contact server
            private String getDataFromServer() throws IOException {
                StringBuilder jsonString = new StringBuilder();
                URL url = new URL(LIST_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Sends a generic browser-style User-Agent and accepts any content type.
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                urlConnection.setRequestProperty("Accept", "*/*");
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                //assemble string
                while ((line = reader.readLine()) != null){
                    jsonString.append(line);
                    // Line breaks are put back so the body keeps its original lines; the JSON
                    // parser ignores them.
                    jsonString.append('\n');
                }
                return jsonString.toString();

            }

            @Override
            protected void onPostExecute(LectureAdapter adapter) {
                progressBar.setVisibility(View.INVISIBLE);
                // A null adapter means the fetch or parse failed. The toast is shown only while an
                // activity is attached, since getActivity() returns null otherwise.
                if(adapter == null) {
                    if(getActivity() != null)
                        Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                }else
                    listView.setAdapter(adapter);
                // Called on success and on failure alike, so the pull indicator always stops.
                pullToRefreshListView.onRefreshComplete();
            }

        }.execute();
    }
}
