/*
 * Lists club entries fetched as JSON from the club server in a pull-to-refresh list, and opens the
 * detail page for a tapped entry. loadClubs runs contactServer on a background thread, which
 * parses each entry into a five-string row plus its numeric id and keeps them in loadedData and
 * loadedIds. Back on the UI thread, onPostExecute either copies those into the lists the adapter
 * reads and refreshes the list, or shows the error text as a toast. The adapter and its lists
 * survive view re-creation, so a rebuilt view shows the earlier rows until the reload arrives.
 */
package cn.edu.cymezo.zsdx.club;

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
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubListFragment extends Fragment {
	
	private static final String URL = "http://s1.campus-portal.example:8080/njust/club.action?query=list";
	private ListView listView;
	/**
	 * The same list object the adapter holds, so it is changed in place, on the UI thread,
	 * followed by notifyDataSetChanged.
	 */
	private List<List<String>> data;
	/**
	 * Server ids in the same order as data, one per row.
	 */
	private List<Integer> ids;
	/** The list the server last answered, read in the background and shown on the UI thread */
	private List<List<String>> loadedData;
	private List<Integer> loadedIds;
	private PullToRefreshListView pullToRefreshListView;
	private ProgressBar loadingProgress;
	private ClubAdapter adapter;
	
	public ClubListFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_club_list, null);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.club_list);
		loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
		listView = pullToRefreshListView.getRefreshableView();
		// Only the first view creation builds the adapter and lists; later ones keep what was
		// already loaded.
		if (adapter == null) {
			data = new ArrayList<List<String>>();
			ids = new ArrayList<Integer>();
			adapter = new ClubAdapter(getActivity(), data);
		}
		listView.setAdapter(adapter);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	loadClubs();
            }
        });
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), ClubDetailActivity.class);
				// position 0 is taken by the pull-to-refresh header
				intent.putExtra("id", "" + ids.get(position - 1));
				startActivity(intent);
			}
		});
		loadClubs();
		return view;
	}
	
	/**
	 * On each attach the activity title is set and the right-hand button cleared with -1 and no
	 * listener.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    activity.setTitle(R.drawable.club_title);
	    ((MainActivity) activity).setRightButton(-1, null);
	}
	
	private void loadClubs() {
		// Each call starts its own task, both at view creation and on every pull.
		new AsyncTask<Void, Void, String>() {
			// Taken while attached: the strings are still looked up after the page is left.
			private final Context context = getActivity();

			@Override
			protected String doInBackground(Void... voids) {
				return contactServer(context);
			}

			@Override
			protected void onPostExecute(String message) {
				// Hides the spinner shown before the first load, whatever the outcome.
				loadingProgress.setVisibility(View.INVISIBLE);
				// A null message means success; any other value is the error text for a toast.
				if (message == null) {
					// Clearing and refilling keeps the very list objects the adapter and the click
					// handler read.
					data.clear();
					data.addAll(loadedData);
					ids.clear();
					ids.addAll(loadedIds);
					adapter.notifyDataSetChanged();
				} else {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}
				}
				// Called on success and failure alike, so the pull header stops spinning either
				// way.
				pullToRefreshListView.onRefreshComplete();
			}
		}.execute();
	}

	private String readDataFromServer(String urlString) throws IOException {
		URL url = new URL(urlString);
	    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	    try {
		    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");  
		    urlConnection.setRequestProperty("Accept","*/*");
		    InputStream inputStream = urlConnection.getInputStream();
		    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));  
		    String tempLine;  
		    StringBuilder resultBuffer = new StringBuilder(); 

		    // readLine drops line ends, so each line gets a '\n' back; the JSON parser accepts
		    // either.
		    while ((tempLine = bufferedReader.readLine()) != null) {  
		    	resultBuffer.append(tempLine);
		    	resultBuffer.append('\n');
		    }
		    return resultBuffer.toString();
	    } finally {
	    	// Runs even when reading throws, releasing the connection.
	    	urlConnection.disconnect();
	    }
	}
	
	/**
	 * Returns null after filling loadedData and loadedIds; otherwise the text to show:
	 * connection_error on I/O failure, error on bad JSON, a missing field, or a result other than
	 * "1".
	 */
	private String contactServer(Context context) {
		String errorTip;
		try {
			String response = readDataFromServer(URL);
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getString("result").equals("1")) {
				// If parsing fails midway these stay half filled, but the error return keeps
				// onPostExecute from copying them.
				loadedData = new ArrayList<List<String>>();
				loadedIds = new ArrayList<Integer>();
	    		JSONArray jsonArray = jsonObject.getJSONArray("data");
	    		int count = jsonArray.length();
	    		for (int index = 0; index < count; ++index) {
	    			// Order must match ClubAdapter: title, club name, time, location, then image
	    			// text at index 4.
	    			List<String> clubData = new ArrayList<String>(5);
	    			JSONObject clubInfo = jsonArray.getJSONObject(index);
	    			clubData.add(clubInfo.getString("title"));
	    			clubData.add(clubInfo.getString("club_name"));
	    			clubData.add(clubInfo.getString("time"));
	    			clubData.add(clubInfo.getString("location"));
	    			clubData.add(clubInfo.getString("title_img"));
	    			loadedData.add(clubData);
	    			loadedIds.add(clubInfo.getInt("id"));
	    		}
	    		return null;
	    	}
			errorTip = context.getString(R.string.error);
		} catch (IOException e) {
			e.printStackTrace();
			errorTip = context.getString(R.string.connection_error);
		} catch (JSONException e) {
			e.printStackTrace();
			errorTip = context.getString(R.string.error);
		}
		return errorTip;
	}
	
}
