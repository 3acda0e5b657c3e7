/*
 * Shows shuttle timetables between two campuses as a table filtered by starting campus.
 * onCreateView resets the selection to SUI_YUAN and data to two empty lists, one keyed by each
 * campus, then starts one background load. That load returns a JSON array of trips, which is split
 * by start_site into those two lists. displaySchedule redraws the table from the list for the
 * selected start, and the two campus images switch that selection and redraw. Failures end in a
 * toast.
 */
package cn.edu.cymezo.zsdx.bus;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示校车时刻表的Fragment
 * 
 */
public class BusScheduleFragment extends Fragment {
	/** 显示校车时刻表和路线的表格 */
	private TableLayout tableLayout;
	/** 校车时刻表和路线的列表项目显示 */
	private TableRow header;
	/** 随园的图标 */
	private ImageView suiyuanButton;
	/** 仙林的图标 */
	private ImageView xianlinButton;
	/** 试图获取校车数据时的加载显示 */
	private ProgressBar loadingProgress;
	/** 路线的起点 */
	private String start = SUI_YUAN;
	/** 校车时刻表和路线信息的数据 */
	private HashMap<String, List<List<String>>> data;

	/** 校车信息的服务器URL */
	private static final String URL = "http://api.campus.example:8080/njust/schedule.action?query=list";
	/** 表明路线起点或终点是随园的字符串 */
	private static final String SUI_YUAN = "随园";
	/** 表明路线起点或终点是仙林的字符串 */
	private static final String XIAN_LIN = "仙林";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bus_schedule, null);
		// Reset on each view creation, so a recreated view starts on SUI_YUAN with empty lists
		// until the new load returns.
		start = SUI_YUAN;
		data = new HashMap<String, List<List<String>>>();
		// displaySchedule and the parser use data.get(...) directly, so both keys are put in up
		// front.
		data.put(SUI_YUAN, new ArrayList<List<String>>());
		data.put(XIAN_LIN, new ArrayList<List<String>>());
		suiyuanButton = (ImageView) view.findViewById(R.id.suiyuan);
		xianlinButton = (ImageView) view.findViewById(R.id.xianlin);
		tableLayout = (TableLayout) view.findViewById(R.id.schedule_detail_table);
		header = (TableRow) view.findViewById(R.id.header);
		loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);

		suiyuanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The images switch on every tap, but the table is redrawn only when the selection
				// changes.
				suiyuanButton.setImageResource(R.drawable.suiyuan_selectedc);
				xianlinButton.setImageResource(R.drawable.xianlin_unselected);
				if (!start.equals(SUI_YUAN)) {
					start = SUI_YUAN;
					displaySchedule();
				}

			}
		});

		xianlinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				suiyuanButton.setImageResource(R.drawable.suiyuan_unselected);
				xianlinButton.setImageResource(R.drawable.xianlin_selected);
				if (!start.equals(XIAN_LIN)) {
					start = XIAN_LIN;
					displaySchedule();
				}
			}
		});

		// Loading starts after all the view lookups above, since onPostExecute uses
		// loadingProgress and the table.
		showDetails();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// As in the forum list, the host must be a MainActivity or the cast throws.
		activity.setTitle(R.drawable.bus_schedule_title);
		((MainActivity) activity).setRightButton(-1, null);
	}

	/**
	 * 显示提示消息
	 */
	private void showMessage(String message) {
		// Skipped once the fragment is detached, as a toast needs the activity.
		if (getActivity() != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 显示校车时刻表和路线的具体信息
	 */
	private void showDetails() {
		new AsyncTask<Void, Void, String>() {
			private JSONArray jsonArray;
			// Taken while attached: the strings are still looked up after the page is left.
			private final Context context = getActivity();

			@Override
			protected String doInBackground(Void... params) {
				try {
					String result = readDataFromServer(URL);
					JSONObject jsonObject = new JSONObject(result);
					// Only a result field equal to "1" counts as success; returning null then
					// tells onPostExecute to parse jsonArray.
					if (jsonObject.getString("result").equals("1")) {
						jsonArray = jsonObject.getJSONArray("data");
						return null;
					}

				} catch (IOException e) {
					e.printStackTrace();
					// Network failures get the connection message, while a JSONException or a
					// result other than "1" falls through to the generic error.
					return context.getString(R.string.connection_error);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return context.getString(R.string.error);
			}

			@Override
			protected void onPostExecute(String message) {
				loadingProgress.setVisibility(View.INVISIBLE);
				if (message != null) {
					showMessage(message);
				} else {
					int length = jsonArray.length();
					// An empty array still shows the empty message and then clears and redraws,
					// leaving only the header.
					if (length == 0) {
						showMessage(context.getString(R.string.empty));
					}

					try {
						// The old lists are cleared before parsing, so a JSONException partway
						// through leaves only some rows: those are shown with the error.
						data.get(SUI_YUAN).clear();
						data.get(XIAN_LIN).clear();
						for (int index = 0; index < length; index++) {
							// Each row has a fixed order: start, end, time and pathway at indexes
							// 0 to 3, which displaySchedule reads in that order.
							List<String> schedule = new ArrayList<String>(4);
							JSONObject detail = jsonArray.getJSONObject(index);
							// This local start holds the trip's start_site and shadows the
							// selected-campus field; it picks which list the trip joins, e.g. a
							// trip starting at XIAN_LIN goes to data.get(XIAN_LIN).
							String start = detail.getString("start_site");
							String end = detail.getString("end_site");
							String time = detail.getString("start_time");
							String by = detail.getString("pathway");
							schedule.add(start);
							schedule.add(end);
							schedule.add(time);
							schedule.add(by);
							data.get(start).add(schedule);
						}
						
						displaySchedule();
					} catch (JSONException e) {
						e.printStackTrace();
						displaySchedule();
						showMessage(context.getString(R.string.error));
					}
				}

			}
		}.execute();
	}

	/**
	 * display the schedule of selected starting stations
	 */
	private void displaySchedule() {
		// removeAllViews also removes header, so header is put back first and the data rows follow
		// in parsed order.
		tableLayout.removeAllViews();
		tableLayout.addView(header);
		List<List<String>> schedules = data.get(start);
		for (List<String> schedule : schedules) {
			addRow(schedule.get(0), schedule.get(1), schedule.get(2),
					schedule.get(3));
		}
	}

	/**
	 * 从服务器读取数据
	 */
	private String readDataFromServer(String url) throws IOException {
		// Same fetch as the forum list: lines are rejoined with '\n' and decoded with the default
		// charset, and the connection is closed in finally whatever happens.
		URL connectionUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) connectionUrl
				.openConnection();
		try {
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			connection.setRequestProperty("Accept", "*/*");
			InputStream input = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				builder.append(line).append('\n');
			}

			return builder.toString();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * 在表格中新增一行显示一个时刻表
	 */
	private void addRow(String start, String end, String time, String by) {
		// The table's context, as the fragment may be detached when a late load fills the table.
		LayoutInflater inflater = (LayoutInflater) tableLayout.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.item_bus_schedule, null);
		TextView startView = (TextView) row.findViewById(R.id.start);
		TextView endView = (TextView) row.findViewById(R.id.terminal);
		TextView timeView = (TextView) row.findViewById(R.id.time);
		TextView byView = (TextView) row.findViewById(R.id.by);
		startView.setText(start);
		endView.setText(end);
		timeView.setText(time);
		byView.setText(by);

		// The row is inflated without a parent and so has no layout params of its own, which is
		// why full width and wrapped height are set here.
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(layoutParams);
		tableLayout.addView(row);
	}
}
