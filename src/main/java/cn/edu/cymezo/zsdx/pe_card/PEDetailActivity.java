/*
 * Fetches a student's detail records from the server, using credentials passed in the launching
 * intent, and lists them in a table. onCreate binds the table, its header row and the progress
 * bar, then calls showDetails. showDetails runs a background task that builds the query, reads the
 * reply with readDataFromServer and keeps the parsed array. On the UI thread the task either shows
 * a message or rebuilds the table through addRow. The task relies on those three view fields, so
 * they are set before it starts.
 */
package cn.edu.cymezo.zsdx.pe_card;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PEDetailActivity extends ActionBarActivity {

    /**
     * Ends with "&" so the userid and pwd parameters can be appended directly.
     */
    private static final String URL_PREFIX = "http://api.campus-backend.example:8080/njust/physical.action?query=detail&";
    /**
     * Kept as a field because removeAllViews drops the header too, and it is added back before
     * each rebuild.
     */
    private TableRow header;
    private TableLayout tableLayout;
    private ProgressBar loadingProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pe_detail);
        getSupportActionBar().hide();

        // The action bar is hidden, so this image in the layout is the way back; it behaves like
        // the system back key.
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        tableLayout = (TableLayout) findViewById(R.id.pe_detail_table);
        header = (TableRow) findViewById(R.id.header);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        showDetails();
    }

    /**
     * The task's return value is the contract: null means jsonArray was filled, and any other
     * string is an error text to show as a toast.
     */
    private void showDetails() {
        new AsyncTask<Void, Void, String>() {
            // Set only on the success path of doInBackground, and read only when that path
            // returned null.
            private JSONArray jsonArray;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // Because String.valueOf turns a missing extra into the text "null", the
                    // encoder never receives null.
                    String studentID = getIntent().getStringExtra("student_id");
                    String password = getIntent().getStringExtra("password");
                    // URLEncoder turns a space into "+", so the id "A 1" ends the query as
                    // "userid=A+1&pwd=...".
                    String url = URL_PREFIX + "userid=" + URLEncoder.encode(String.valueOf(studentID), "UTF-8")
                            + "&pwd=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
                    String data = readDataFromServer(url);
                    JSONObject json = new JSONObject(data);
                    // A result of "1" is success, and a msg of "validate_error" gives the
                    // validation text. Any other reply falls through to the generic error, as does
                    // a missing key, because getString then throws JSONException.
                    if (json.getString("result").equals("1")) {
                        jsonArray = json.getJSONArray("data");
                        return null;
                    }else if (json.getString("msg").equals("validate_error")) {
                        return getString(R.string.validation_error);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return getString(R.string.connection_error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return getString(R.string.error);
            }

            @Override
            protected void onPostExecute(String msg) {
                // Hidden in every outcome; INVISIBLE keeps its space in the layout.
                loadingProgress.setVisibility(View.INVISIBLE);
                if (msg != null) {
                    Toast.makeText(PEDetailActivity.this, msg, Toast.LENGTH_LONG).show();
                } else {
                    int history_length = jsonArray.length();
                    // An empty list still rebuilds the table, so only the header remains.
                    if (history_length == 0)
                        Toast.makeText(PEDetailActivity.this, getString(R.string.empty), Toast.LENGTH_LONG).show();
                    try {
                        // The header can be added back only once it has no parent, which
                        // removeAllViews ensures; otherwise addView would throw.
                        tableLayout.removeAllViews();
                        tableLayout.addView(header);
                        for (int i = 0; i < history_length; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Each record needs all four keys. A missing one throws, which ends
                            // the loop, and rows already added stay.
                            String index = jsonObject.getString("index");
                            String date = jsonObject.getString("date");
                            String startTime = jsonObject.getString("startTime");
                            String endTime = jsonObject.getString("endTime");
                            addRow(index, date, startTime, endTime);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }


    /**
     * Performs a GET and returns the whole body with each line ending in '\n', so "a\r\nb" becomes
     * "a\nb\n". It decodes with the platform charset and disconnects even when reading throws.
     */
    private String readDataFromServer(String address) throws IOException {
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Headers must be set before getInputStream sends the request.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            connection.setRequestProperty("Accept", "*/*");
            InputStream is = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder data = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                data.append(line).append('\n');
            }
            return data.toString();
        } finally {
            connection.disconnect();
        }
    }

    private void addRow(String index, String date, String start, String end) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflating with no parent drops the row root's layout params, which are set below before
        // adding. The end text goes to the view with id center.
        View tableRow = inflater.inflate(R.layout.item_pe_card_detail_row, null);
        TextView indexView = (TextView) tableRow.findViewById(R.id.serial);
        TextView dateView = (TextView) tableRow.findViewById(R.id.date);
        TextView startView = (TextView) tableRow.findViewById(R.id.start);
        TextView endView = (TextView) tableRow.findViewById(R.id.center);
        indexView.setText(index);
        dateView.setText(date);
        startView.setText(start);
        endView.setText(end);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(layoutParams);
        tableLayout.addView(tableRow);
    }
}
