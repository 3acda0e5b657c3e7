/*
 * Fetches the free classrooms for the area, weekday and period range passed in the starting
 * intent, and lists them grouped by floor. loadClassrooms runs the HTTP request and JSON parsing
 * off the UI thread through contactServer, which leaves the raw room string in the classrooms
 * field. onPostExecute then either fills the list through showClassrooms or shows the returned
 * error text as a toast. The same load runs on create and on every pull-to-refresh, and each
 * successful load clears and rebuilds classroomData, which backs the SimpleAdapter.
 */
package cn.edu.cymezo.zsdx.empty_classroom;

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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmptyClassroomResultActivity extends ActionBarActivity {

    private final static String URL_PREFIX = "http://s1.classroom-server.example:8080/njust/classroom.action?query=list&";
    /**
     * The campus parameter goes at the end of every request URL. The static block completes it
     * with a fixed campus name encoded as UTF-8 before any instance exists.
     */
    private static String POSTFIX = "&campus=";
    /**
     * Number of floor rows shown when the server reports no rooms, so floors must hold at least
     * this many names.
     */
    private final static int MAX_FLOOR = 5;

    static {
        try {
            POSTFIX += URLEncoder.encode("仙林", "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private String[] floors;
    private PullToRefreshListView classroomList;
    private ProgressBar loadingProgress;
    private SimpleAdapter adapter;
    private List<Map<String, String>> classroomData;

    /**
     * Comma-separated room list from the last successful response. It is written on the background
     * thread and read in onPostExecute on the UI thread.
     */
    private String classrooms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_classroom);
        floors = getResources().getStringArray(R.array.floors);

        getSupportActionBar().hide();
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        classroomList = (PullToRefreshListView) findViewById(R.id.classroom_list);

        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        if (adapter == null) {
            classroomData = new ArrayList<>();
            // Each row map supplies a floor heading and a room list under the keys floor and list,
            // bound to the floor and classrooms views.
            adapter = new SimpleAdapter(this, classroomData, R.layout.item_empty_classroom_list,
                    new String[]{"floor", "list"}, new int[]{R.id.floor, R.id.classrooms});
        }
        classroomList.setAdapter(adapter);
        classroomList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadClassrooms();
            }
        });

        loadClassrooms();
    }

    private void loadClassrooms() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return contactServer();
            }

            @Override
            protected void onPostExecute(String result) {
                // The spinner is hidden whatever the outcome, and nothing here shows it again for
                // later refreshes.
                loadingProgress.setVisibility(View.INVISIBLE);
                // A null result means contactServer succeeded and classrooms holds fresh data. Any
                // other value is the message to show.
                if (result == null) {
                    showClassrooms();
                } else {
                    showMessage(result);
                }
                // Called in both branches so the pull-to-refresh header is released even when
                // loading failed.
                classroomList.onRefreshComplete();
            }
        }.execute();
    }

    /**
     * Joins the response body line by line, ending each line with a newline, using
     * InputStreamReader's default charset. The connection is closed in finally even if reading
     * throws.
     */
    private String readDataFromServer(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            connection.setRequestProperty("Accept", "*/*");

            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
                result.append('\n');
            }
            return result.toString();
        } finally {
            connection.disconnect();
        }
    }

    private String contactServer() {
        try {
            String area = getIntent().getStringExtra("area");
            String date = getIntent().getStringExtra("date");
            String timeStart = getIntent().getStringExtra("time_start");
            String timeEnd = getIntent().getStringExtra("time_end");
            // Intent extras are inserted as they are, so area must already be URL-encoded by the
            // sender. A missing extra appears as the text null.
            String url = URL_PREFIX + "area=" + area + "&date=" + date
                    + "&time_start=" + timeStart + "&time_end=" + timeEnd + POSTFIX;
            String result = readDataFromServer(url);
            JSONObject jsonObject = new JSONObject(result);
            // Only a result field of "1" counts as success. Any other value, a parse error or a
            // missing key falls through to the generic error message, while network failures
            // return the connection error text instead.
            if (jsonObject.getString("result").equals("1")) {
                classrooms = jsonObject.getString("data");
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return getString(R.string.connection_error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getString(R.string.error);
    }

    private void showClassrooms() {
        classroomData.clear();
        // An empty room list still shows the first MAX_FLOOR floor headings, each with an empty
        // list.
        if (classrooms.length() < 1) {
            for (int i = 0; i < MAX_FLOOR; ++i) {
                Map<String, String> item = new HashMap<>();
                item.put("floor", floors[i] + getString(R.string.classroom_list));
                item.put("list", "");
                classroomData.add(item);
            }
            adapter.notifyDataSetChanged();
        } else {
            int maxFloor = 0;
            StringBuilder[] roomsByFloor = createStringBuilders();
            // Example: "A305, 1201" puts A305 under index 2 (the third heading), because its first
            // character is not a digit and its second is 3, and puts 1201 under index 0. A room
            // whose computed index is below 0, such as one with floor character 0, or past the
            // floors array is skipped.
            String[] rooms = classrooms.split(", ");
            for (String classroom : rooms) {
                // The floor digit is the first character, or the second one after a building prefix
                if (classroom.length() < 1) {
                    continue;
                }
                char floorName = classroom.charAt(0);
                if (!isDigit(floorName)) {
                    if (classroom.length() < 2) {
                        continue;
                    }
                    floorName = classroom.charAt(1);
                }
                int floorNumber = floorName - '1';
                if (floorNumber < 0 || floorNumber >= roomsByFloor.length) {
                    continue;
                }
                // Tracks the highest floor index seen, so rows are produced up to it, including
                // empty floors below it, while floors above it get no row.
                if (floorNumber > maxFloor) {
                    maxFloor = floorNumber;
                }
                StringBuilder builder = roomsByFloor[floorNumber];
                builder.append(classroom);
                builder.append(", ");
            }
            convertToString(roomsByFloor, maxFloor);
            adapter.notifyDataSetChanged();
        }
    }

    private StringBuilder[] createStringBuilders() {
        StringBuilder[] classrooms = new StringBuilder[floors.length];
        for (int i = 0; i < classrooms.length; ++i) {
            classrooms[i] = new StringBuilder();
        }
        return classrooms;
    }

    /**
     * Adds one row per floor from 0 to maxFloor after cutting the trailing ", " left by the
     * appending loop, so "A305, A310, " becomes "A305, A310". A floor with no rooms keeps an empty
     * list.
     */
    private void convertToString(StringBuilder[] classrooms, int maxFloor) {
        for (int i = 0; i <= maxFloor; ++i) {
            int length = classrooms[i].length();
            if (classrooms[i].length() > 2) {
                classrooms[i].delete(length - 2, length);
            }
            Map<String, String> item = new HashMap<>();
            item.put("floor", floors[i] + getString(R.string.classroom_list));
            item.put("list", classrooms[i].toString());
            classroomData.add(item);
        }
    }

    private boolean isDigit(char c) {
        return '0' <= c && c <= '9';
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
