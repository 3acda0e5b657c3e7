/*
 * Downloads a list of department, phone and campus entries and shows them as table rows. It
 * follows the same fetch, parse and rebuild flow as the detail screen, but sends no parameters.
 * onCreateView binds the views and starts the task on each view creation, so a recreated view
 * fetches again. The task keeps the activity captured when it was created, and it shows toasts
 * only while the fragment is still attached. onAttach requires the host to be MainActivity.
 */
package cn.edu.cymezo.zsdx.phone;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberFragment extends Fragment {

    private static final String URL = "http://api.campus-backend.example:8080/njust/phone.action?query=list";
    private TableRow header;
    private TableLayout tableLayout;
    private ProgressBar loadingProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_number, null);

        tableLayout = (TableLayout) view.findViewById(R.id.phone_number_detail_table);
        header = (TableRow) view.findViewById(R.id.header);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        showDetails();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setTitle(R.drawable.phone_number_title);
        // The cast throws ClassCastException if the host is any other activity.
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.setRightButton(-1, null);
    }



    /**
     * getActivity() is null once the fragment is detached; the message is then dropped instead of
     * crashing.
     */
    private void showMessage(String msg) {
        if (getActivity() != null)
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    private void showDetails() {
        // Created on the UI thread inside onCreateView, so the captured context below is the
        // attached activity.
        new AsyncTask<Void, Void, String>() {
            private JSONArray jsonArray;
            // Taken while attached: the strings are still looked up after the page is left.
            private final Context context = getActivity();

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    String data = readDataFromServer(URL);
                    JSONObject json = new JSONObject(data);
                    // Only a result of "1" is success. There is no msg check, so every other reply
                    // ends in the generic error.
                    if (json.getString("result").equals("1")) {
                        jsonArray = json.getJSONArray("data");
                        return null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return context.getString(R.string.connection_error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return context.getString(R.string.error);
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs whether or not the fragment is still attached, so it uses the captured
                // context and showMessage instead of the fragment's own lookups.
                loadingProgress.setVisibility(View.INVISIBLE);
                if (msg != null) {
                    showMessage(msg);
                } else {
                    int number_length = jsonArray.length();
                    if (number_length == 0) showMessage(context.getString(R.string.empty));
                    try {
                        // The header is added back after the clear, for the same reason as before:
                        // it must have no parent to be re-added.
                        tableLayout.removeAllViews();
                        tableLayout.addView(header);
                        for (int i = 0; i < number_length; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // A missing key throws and stops the loop; earlier rows remain.
                            String department = jsonObject.getString("department");
                            String phone = jsonObject.getString("phone");
                            String campus = jsonObject.getString("campus");
                            addRow(department, phone, campus);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }


    /**
     * Reads the full body line by line with '\n' after each line and always disconnects in
     * finally.
     */
    private String readDataFromServer(String address) throws IOException {
        URL url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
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

    private void addRow(String department, String phone, String campus) {
        // The inflater comes from the table's own context, which does not depend on the fragment
        // being attached. The phone goes to the view with id start and the campus to center.
        LayoutInflater inflater = (LayoutInflater) tableLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tableRow = inflater.inflate(R.layout.item_phone_number, null);
        TextView departmentView = (TextView) tableRow.findViewById(R.id.department);
        TextView phoneView = (TextView) tableRow.findViewById(R.id.start);
        TextView campusView = (TextView) tableRow.findViewById(R.id.center);
        departmentView.setText(department);
        phoneView.setText(phone);
        campusView.setText(campus);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(layoutParams);
        tableLayout.addView(tableRow);
    }
}
