/*
 * Tab listing the signed-in user's own delivery requests, fetched from the server in pages keyed
 * by the last seen id. The first load runs in onResume while the list is empty. Pulling down
 * resets paging and reloads from the start, and pulling up asks for the items after lastID. In
 * each load, contactServer fetches and checks the response in the background, then onPostExecute
 * turns the JSON array into nine-string rows appended to data, which MyRequestAdapter reads. data,
 * lastID and noMore belong to the instance and survive a rebuilt view.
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

public class MyRequestFragment extends Fragment {
    private MyRequestAdapter adapter;
    private ListView listView;
    private ProgressBar loadingProgress;
    private PullToRefreshListView pullToRefreshListView;

    /**
     * Shared with the adapter. Each row holds status, location, name, time, helper nickname,
     * solved time, helper department, publish time and avatar URL, in the order MyRequestAdapter
     * indexes them.
     */
    private List<List<String>> data;
    /**
     * Id of the last item received; 0 means start from the beginning, and a successful load with
     * lastID still 0 replaces the list instead of appending to it.
     */
    private int lastID = 0;
    /**
     * Set when the server answers "0" with "item_exist"; after that no request is sent and nothing
     * is added until a pull-down clears it.
     */
    private boolean noMore = false;

    private static final String URL_PREFIX = "http://s1.delivery.example:8080" +
            "/njust/express.action" +
            "?query=myexpress&last_id=";

    public MyRequestFragment() {
        data = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delivery_tab, null);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        loadingProgress = (ProgressBar)view.findViewById(R.id.loading_progress);
        listView = pullToRefreshListView.getRefreshableView();

        // The spinner shows only before anything has loaded; a view rebuilt over existing rows
        // shows them at once.
        if (data.isEmpty()) {
            loadingProgress.setVisibility(View.VISIBLE);
        }

        if (adapter == null) {
            adapter = new MyRequestAdapter(getActivity(), data);
        }

        listView.setAdapter(adapter);

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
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

    private void loadRequests() {
        new AsyncTask<Void, Void, String>() {
            private JSONArray jsonArray;
            // Taken while attached: the strings are still looked up after the page is left.
            private final Context context = getActivity();

            @Override
            protected String doInBackground(Void... params) {
                return contactServer();
            }

            @Override
            protected void onPostExecute(String message) {
                loadingProgress.setVisibility(View.INVISIBLE);

                if (message == null) {
                    // lastID is 0 only on a first load or a pull-down. The clear happens after a
                    // successful fetch, so a failed refresh keeps the old rows.
                    if (lastID == 0) {
                        data.clear();
                        adapter.notifyDataSetChanged();
                    }
                    showRequests();
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }

                // The pull animation is ended for every outcome: success, error, or a skipped
                // fetch.
                pullToRefreshListView.onRefreshComplete();
            }

            private String contactServer() {
                // With noMore set, null is returned without a request, and onPostExecute treats
                // that as a success with nothing to add.
                if (! noMore) {
                    try {
                        // After a page whose last item had id 42, the next request carries
                        // last_id=42 and the user's id.
                        String urlString = URL_PREFIX + lastID + "&user_id=" + AccountInfo.userID;
                        String response = HTTPHelp.getInstance().httpGet(urlString);
                        JSONObject jsonObject = new JSONObject(response);
                        String result = jsonObject.getString("result");
                        if (result.equals("1")) {
                            jsonArray = jsonObject.getJSONArray("data");
                            return null;
                        } else if (result.equals("0")) {
                            String msg = jsonObject.getString("msg");
                            if (msg.equals("item_exist")) {
                                noMore = true;
                                return null;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return context.getString(R.string.connection_error);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return context.getString(R.string.error);
                }
                return null;
            }

            private void showRequests() {
                if (! noMore) {
                    int length = jsonArray.length();
                    try {
                        // Rows are collected in a separate list first, so a JSONException part-way
                        // leaves data unchanged, though lastID may already hold the id of the last
                        // good item.
                        List<List<String>> requests = new ArrayList<>(length);
                        for (int i = 0; i < length; i++) {
                            List<String> request = new ArrayList<>(9);
                            JSONObject requestData = jsonArray.getJSONObject(i);
                            request.add(requestData.getString("status"));
                            request.add(requestData.getString("location"));
                            request.add(requestData.getString("express_name"));
                            request.add(requestData.getString("time"));
                            request.add(requestData.getString("helper_nickname"));
                            request.add(requestData.getString("solved_time"));
                            request.add(requestData.getString("helper_department"));
                            request.add(requestData.getString("publish_time"));
                            request.add(requestData.getString("helper_avatar_url"));
                            requests.add(request);
                            // lastID ends as the id of the array's last element, so the server's
                            // order decides where the next page starts.
                            lastID = requestData.getInt("id");
                        }
                        data.addAll(requests);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (data.isEmpty()) {
            loadRequests();
        }
    }
}
