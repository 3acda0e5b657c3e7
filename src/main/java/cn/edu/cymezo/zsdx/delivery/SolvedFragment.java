/*
 * Shows solved delivery requests in a pull-to-refresh list, loading them in pages from the server
 * and appending rows to a list shared with a SolvedAdapter. Paging state lives in two fields:
 * lastID is the id of the last row received and is sent as the server cursor, and noMore stops
 * further requests once the server reports the end. Pulling down resets both and replaces the
 * list, pulling up fetches the next page, and onResume starts the first load whenever the list is
 * empty. data and adapter are fields kept across view recreation, so a rebuilt view reuses rows
 * already loaded.
 */
package cn.edu.cymezo.zsdx.delivery;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.AccountInfo;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolvedFragment extends Fragment{
    private static final String URL_PREFIX = "http://server.example:8080/njust/express.action?query=express&status=solved&last_id=";
    private PullToRefreshListView pullToRefreshListView;
    private ListView listView;
    private ProgressBar loadingProgress;

    /**
     * A value of 0 means start from the beginning, and onPostExecute also uses it to decide
     * whether to clear data before appending.
     */
    private int lastID = 0;
    private boolean noMore = false;
    private List<List<String>> data = new ArrayList<>();
    private SolvedAdapter adapter;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        View view = inflater.inflate( R.layout.fragment_delivery_tab, null );

        pullToRefreshListView = (PullToRefreshListView) view.findViewById( R.id.list );
        loadingProgress = (ProgressBar) view.findViewById( R.id.loading_progress );
        listView = pullToRefreshListView.getRefreshableView();

        // The spinner is shown only when there is nothing to display, and onPostExecute hides it
        // after any load.
        if( data.isEmpty() ){
            loadingProgress.setVisibility(View.VISIBLE);
        }

        if( adapter == null ) {
            adapter = new SolvedAdapter(getActivity(), data);
        }

        listView.setAdapter(adapter);

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting the cursor before loading makes the next successful response replace
                // the list instead of extending it.
                lastID = 0;
                noMore = false;
                loadRequests();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadRequests();
            }
        });

        return view;
    }

    private void loadRequests(){
        AsyncTask<Void, Void, String> loadRequestsTask = new AsyncTask<Void, Void, String>(){
            private JSONArray jsonArray;
            // Taken while attached: the strings are still looked up after the page is left.
            private final Context context = getActivity();

            @Override
            protected String doInBackground(Void... voids) {
                return contactServer();
            }

            @Override
            protected void onPostExecute(String message){
                loadingProgress.setVisibility(View.INVISIBLE);
                if(message == null){
                    // lastID is still 0 here only for a first-page load, because showRequests,
                    // which advances it, has not yet run; in that case the old rows are dropped.
                    if(lastID == 0){
                        data.clear();
                        adapter.notifyDataSetChanged();
                    }
                    showRequests();
                }
                else if(getActivity() != null){
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
                pullToRefreshListView.onRefreshComplete();
            }

            private String contactServer(){
                // Once the end is reached no request is made, and returning null lets
                // onPostExecute finish the refresh without adding rows.
                if(noMore){
                    return null;
                }

                String url = URL_PREFIX + lastID + "&user_id=" + AccountInfo.userID;
                try{
                    String response = HTTPHelp.getInstance().httpGet(url);
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("result");
                    if(result.equals("1")){
                        jsonArray = jsonObject.getJSONArray("data");
                        return null;
                    }
                    else if(result.equals("0") && jsonObject.getString("msg").equals("item_exist")){
                        noMore = true;
                        return null;
                    }
                }catch(IOException e){
                    e.printStackTrace();
                    return context.getString(R.string.connection_error);
                }catch(JSONException e){
                    e.printStackTrace();
                }
                return context.getString(R.string.error);
            }

            // Builds rows of seven strings in the order SolvedAdapter expects: requester and
            // helper nicknames, labelled solve time, location, company, then the two avatar paths.
            // Rows are collected first and appended together, so a JSON error part-way through
            // adds none of that page.
            private void showRequests(){
                if(!noMore) {
                    int length = jsonArray.length();
                    try {
                        List<List<String>> content = new ArrayList<>(length);
                        List<String> row;
                        JSONObject jsonObject;
                        for (int i = 0; i < length; i++){
                            row = new ArrayList<>(8);
                            jsonObject = jsonArray.getJSONObject(i);
                            row.add(jsonObject.getString("nickname"));
                            row.add(jsonObject.getString("helper_nickname"));
                            row.add(context.getString(R.string.solve_time) + jsonObject.getString("solved_time"));
                            row.add(jsonObject.getString("location"));
                            row.add(jsonObject.getString("express_name"));
                            row.add(jsonObject.getString("avatar_url"));
                            row.add(jsonObject.getString("helper_avatar_url"));
                            content.add(row);
                            // Each row overwrites lastID, so after the loop it holds the id of the
                            // final row and the next page starts after it.
                            lastID = jsonObject.getInt("id");
                        }
                        data.addAll(content);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        loadRequestsTask.execute();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(data.isEmpty()){
            loadRequests();
        }
    }
}
