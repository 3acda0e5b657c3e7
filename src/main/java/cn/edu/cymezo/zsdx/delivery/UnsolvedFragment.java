/*
 * Lists unsolved delivery requests one page at a time, using the id of the last item received as a
 * cursor. Pulling down resets the cursor and reloads from the start, pulling up asks for the page
 * after lastID, and onResume starts a load while the list is empty. Each load is an AsyncTask: its
 * background step fetches and checks the JSON, and its UI step turns the items into eight-string
 * rows appended to data, which UnsolvedAdapter renders. The cursor, the noMore flag, data and the
 * adapter are fields of the fragment, so they outlive a re-created view.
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
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnsolvedFragment extends Fragment {

    private static final String URL_PREFIX = "http://s1.delivery-server.example:8080/njust/express.action?query=express&status=unsolved&last_id=";
    /**
     * 0 means start from the first page; otherwise it is the id of the last item taken.
     */
    private int lastID = 0;

    private PullToRefreshListView requestList;
    private ListView listView;
    private ProgressBar loadingProgress;
    /**
     * Set when the server answers item_exist; while set, loads make no request, until a pull-down
     * clears it.
     */
    private boolean noMore = false;

    private UnsolvedAdapter adapter;
    /**
     * Shared with the adapter, which reads rows from this same list.
     */
    private List<List<String>> data = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delivery_tab, null);
        requestList = (PullToRefreshListView) view.findViewById(R.id.list);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        listView = requestList.getRefreshableView();
        // The spinner shows only before anything is loaded; onPostExecute hides it after every
        // load.
        if (data.isEmpty()) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
        // The adapter is kept across view re-creation, so rows already loaded reappear without a
        // new request.
        if (adapter == null) {
            adapter = new UnsolvedAdapter(getActivity(), getFragmentManager(), data);
        }
        listView.setAdapter(adapter);
        requestList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Rows are not cleared here but in onPostExecute, and only when the load succeeds,
                // so a failed refresh keeps the old list.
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
            protected String doInBackground(Void... voids) {
                return contactServer();
            }

            @Override
            protected void onPostExecute(String message) {
                loadingProgress.setVisibility(View.INVISIBLE);
                // null covers a page received, the item_exist answer, and a skipped request while
                // noMore is set.
                if (message == null) {
                    // A cursor of 0 means this response is a fresh first page, so the old rows are
                    // dropped before the new ones are added.
                    if (lastID == 0) {
                        data.clear();
                        adapter.notifyDataSetChanged();
                    }
                    showRequests();

                }
                else if (getActivity() != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
                // Ends the pull animation after errors as well as successes.
                requestList.onRefreshComplete();
            }

            // returns null on success, otherwise the message to show
            private String contactServer() {
                String ret = null;
                // With noMore set, returns null without a request, so a pull-up only ends the
                // refresh.
                if (!noMore) {
                    try {
                        String url = URL_PREFIX + lastID;
                        String responseTxt = HTTPHelp.getInstance().httpGet(url);

                        JSONObject root = new JSONObject(responseTxt);
                        String result = root.getString("result");

                        // "1" carries a data array; "0" with msg item_exist means no further
                        // items. Any other result or msg falls through to the generic error.
                        if (result.equals("1")) {
                            jsonArray = root.getJSONArray("data");
                            return ret;
                        } else if (result.equals("0")) {
                            String msg = root.getString("msg");
                            if (msg.equals("item_exist")) {
                                noMore = true;
                                return ret;
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        ret = context.getString(R.string.connection_error);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // JSON errors and unknown answers end here; an IOException has already set the
                    // connection-error text.
                    if (ret == null) {
                        ret = context.getString(R.string.error);
                    }
                }
                return ret;
            }

            private void showRequests() {
                // When noMore has just been set, no array was stored for this task, so nothing is
                // read.
                if (!noMore) {
                    int length = jsonArray.length();
                    List<String> row;
                    // Starts from the current cursor, so an empty page leaves it unchanged.
                    int last = lastID;
                    try {
                        List<List<String>> list = new ArrayList<>(length);
                        for (int i = 0; i < length; i++) {
                            row = new ArrayList<>(6);
                            JSONObject object = jsonArray.getJSONObject(i);
                            row.add(object.getString("nickname"));
                            row.add(object.getString("department"));
                            row.add(object.getString("express_name"));
                            // Drops the first five characters of the time string and appends the
                            // localized "before" text.
                            row.add(object.getString("time").substring(5) + " " + context.getString(R.string.before));
                            row.add(object.getString("location"));
                            row.add(object.getString("content"));
                            row.add(object.getString("avatar_url"));
                            // Index 7, stored as a string, is the id the adapter hands to
                            // HelpDialog.
                            row.add(object.getInt("id") + "");
                            list.add(row);

                            // The cursor ends up as the id of the page's last item in the order
                            // the server sent: ids 40, 39, 38 give 38.
                            last = object.getInt("id");
                        }
                        // Rows and the cursor are taken only after the whole page parses, so a
                        // JSON error in any item drops the page and the next pull asks for it again.
                        data.addAll(list);
                        lastID = last;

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

        // Only loads when nothing is shown yet; later pages come from pull gestures.
        if (data.isEmpty()) {
            loadRequests();
        }
    }
}
