/*
 * Shows the forum's ranked post list in a pull-to-refresh ListView and opens a tapped post in
 * BBSDetailActivity. A load starts on attach and again on every pull, each running an AsyncTask
 * that fetches JSON from the server. The task builds a BBSAdapter of titles and a parallel array
 * of post addresses, and installs both together on the UI thread. Taps index into that array, so
 * the adapter and postDetailURLs are always replaced at the same time.
 */
package cn.edu.cymezo.zsdx.bbs;

import android.app.Activity;
import android.content.Context;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示BBS排行榜的Fragment
 * 
 */
public class BBSListFragment extends Fragment {
	/** 显示BBS帖子排行榜的ListView */
	private ListView listView;
	/** 显示BBS帖子排行榜的带下拉刷新的ListView */
	private PullToRefreshListView pullToRefreshListView;
	/** 读取BBS帖子排行榜进度显示 */
	private ProgressBar progressBar;
	/** 排行榜中每条项目对应的帖子的URL */
	private String[] postDetailURLs;
	/** 排行榜对应的URL */
	private static final String LIST_URL = "http://api.campus.example:8080/njust/baihe.action?query=list";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bbs_list, container,
				false);
		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.bbs_list);
		progressBar = (ProgressBar) view.findViewById(R.id.bbs_progress);

		listView = pullToRefreshListView.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						BBSDetailActivity.class);
				// Positions run one ahead of the array: position 1 reads postDetailURLs[0].
				intent.putExtra("url", postDetailURLs[position - 1]);
				startActivity(intent);
			}
		});

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Each pull starts a new, separate load, and that load's onPostExecute
						// stops the refresh indicator.
						loadList(BBSListFragment.this.getActivity());
					}
				});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activity.setTitle(R.drawable.bbs_title);
		((MainActivity) activity).setRightButton(-1, null);
		// The load starts here, before onCreateView runs, but its onPostExecute reads progressBar,
		// listView and pullToRefreshListView, which onCreateView assigns.
		loadList(activity);
	}

	/**
	 * 载入BBS帖子排行榜
	 */
	private void loadList(final Context context) {
		new AsyncTask<Void, String, BBSAdapter>() {
			/** The new list's post URLs, shown on the UI thread with its adapter */
			private String[] urls;

			@Override
			protected BBSAdapter doInBackground(Void... params) {
				// Stays null if fetching or parsing throws, and onPostExecute reads null as a
				// failed load.
				BBSAdapter adapter = null;
				try {
					String data = getDataFromServer();
					List<Map<String, String>> listDataList = extractPostData(data);
					adapter = new BBSAdapter(context, listDataList,
							R.layout.item_bbs_list,
							new String[] { "title" },
							new int[] { R.id.bbs_list_title });
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return adapter;
			}

			/**
			 * 从BBS帖子排行榜的JSON数据中获取帖子标题和URL
			 */
			private List<Map<String, String>> extractPostData(String data)
					throws JSONException {
				// Expects an object whose data array holds objects with title and url, and a
				// missing key throws JSONException and fails the whole load. E.g.
				// {"data":[{"title":"A","url":"u1"}]} gives one row titled A and urls {"u1"}.
				JSONObject jsonObject = new JSONObject(data);
				JSONArray dataArray = jsonObject.getJSONArray("data");
				int number_of_posts = dataArray.length();
				// urls is filled in the same loop as the list, so urls[i] is the address for row
				// i's title.
				urls = new String[number_of_posts];
				List<Map<String, String>> listDataList = new ArrayList<Map<String, String>>(
						number_of_posts);
				for (int index = 0; index < number_of_posts; index++) {
					JSONObject postData = dataArray.getJSONObject(index);
					String title = postData.getString("title");
					Map<String, String> itemData = new HashMap<String, String>();
					itemData.put("title", title);
					listDataList.add(itemData);
					urls[index] = postData.getString("url");
				}

				return listDataList;
			}

			/**
			 * 从服务器获取排行榜信息
			 */
			private String getDataFromServer() throws MalformedURLException,
					IOException {
				StringBuilder builder = new StringBuilder();
				URL url = new URL(LIST_URL);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				try {
					connection.setRequestProperty("User-Agent",
							"Mozilla/5.0 ( compatible ) ");
					connection.setRequestProperty("Accept", "*/*");
					InputStream input = connection.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(input));
					String line;

					while ((line = reader.readLine()) != null) {
						// readLine drops line endings, so one '\n' is put back after each line to
						// keep the JSON text whole.
						builder.append(line).append('\n');
					}

					return builder.toString();
				} finally {
					// Runs after both a return and an exception, so the connection is released
					// even when reading fails.
					connection.disconnect();
				}
			}

			@Override
			protected void onPostExecute(BBSAdapter adapter) {
				// The spinner is hidden whatever the outcome.
				progressBar.setVisibility(View.INVISIBLE);
				if (adapter == null) {
					// The toast needs an attached activity, so it is skipped once the fragment is
					// detached.
					if (BBSListFragment.this.getActivity() != null) {
						Toast.makeText(
								BBSListFragment.this.getActivity(),
								BBSListFragment.this
										.getString(R.string.connection_error),
								Toast.LENGTH_LONG).show();
					}
				} else {
					// Addresses and adapter are swapped together so that taps map to the rows now
					// shown.
					postDetailURLs = urls;
					listView.setAdapter(adapter);
				}

				// Called in both branches so that a pull never leaves the refresh indicator
				// running.
				pullToRefreshListView.onRefreshComplete();
			}
		}.execute();
	}
}
