/*
 * Lets the user publish a delivery help request. The screen collects a deadline, a pickup
 * location, a courier company and a thank-you note, and a tap sends them as query parameters of
 * one HTTP GET. The deadline is kept in the date and time fields as "yyyy-MM-dd" and "HH:mm"
 * strings; the picker dialogs read them to seed themselves and overwrite them, and the label shows
 * them joined by a space. Publishing runs on an AsyncTask that disables the inputs while the
 * request is pending. A null result from the background step means success and closes the screen;
 * any other string is shown as a toast.
 */
package cn.edu.cymezo.zsdx.delivery;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.AccountInfo;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelpActivity extends ActionBarActivity{
    private static final String URL_PREFIX = "http://server.example:8080/njust/express.action?query=publish&";
    private TextView deadlinePicker;
    private EditText locationEdit, companyEdit, thankEdit;
    private ImageView publishButton;
    private ProgressBar loadingProgress;
    /**
     * The current deadline parts start at the moment the screen is created, and they are the only
     * source the pickers read their initial values from.
     */
    private String date, time;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_request_help);

        getSupportActionBar().hide();

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                onBackPressed();
            }
        });

        deadlinePicker = (TextView) findViewById(R.id.deadline_picker);
        locationEdit = (EditText) findViewById(R.id.location_edit);
        companyEdit = (EditText) findViewById(R.id.company_picker);
        thankEdit = (EditText) findViewById(R.id.thank_edit);
        publishButton = (ImageView) findViewById(R.id.request);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);

        Calendar today = Calendar.getInstance();
        final int year = today.get(Calendar.YEAR);
        final int month = today.get(Calendar.MONTH);
        final int day = today.get(Calendar.DATE);
        final int hour = today.get(Calendar.HOUR_OF_DAY);
        final int minute = today.get(Calendar.MINUTE);
        // Calendar months count from 0, hence the +1: month index 2 becomes "03", day 5 becomes
        // "05", and hour 9 with minute 7 becomes "09:07".
        date = toDigits(year, 4) + "-" + toDigits(month + 1, 2) + "-" + toDigits(day, 2);
        time = toDigits(hour, 2) + ":" + toDigits(minute, 2);
        deadlinePicker.setText(date + " " + time);
        deadlinePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialogs are seeded from the last chosen deadline rather than from today, by
                // parsing the stored strings back on the fixed "-" and ":" separators.
                String[] dateArray = date.split("-");
                String[] timeArray = time.split(":");
                int yearSelected = Integer.parseInt(dateArray[0]);
                int monthSelected = Integer.parseInt(dateArray[1]);
                int daySelected = Integer.parseInt(dateArray[2]);
                final int hourSelected = Integer.parseInt(timeArray[0]);
                final int minuteSelected = Integer.parseInt(timeArray[1]);

                DatePickerDialog datePickerDialog = new DatePickerDialog(RequestHelpActivity.this, new DatePickerDialog.OnDateSetListener(){
                    private boolean called = false;
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                        if(!called) { // only react to the first onDateSet call
                            called = true;
                            // The date is saved before the time dialog opens, but the label is
                            // rewritten only once a time is set.
                            date = toDigits(year, 4) + "-" + toDigits(month + 1, 2) + "-" + toDigits(day, 2);

                            // The time dialog opens from inside the date callback so the two
                            // choices happen in sequence; it is seeded with the previously chosen
                            // hour and minute in 24-hour mode.
                            TimePickerDialog timePickerDialog = new TimePickerDialog(RequestHelpActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                    time = toDigits(hour, 2) + ":" + toDigits(minute, 2);
                                    deadlinePicker.setText(date + " " + time);
                                }
                            }, hourSelected, minuteSelected, true);
                            timePickerDialog.show();
                        }
                    }
                }, yearSelected, monthSelected - 1, daySelected);
                datePickerDialog.show();
            }
        });

        publishButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The deadline is read from the label text, so it is whatever was last written
                // there, in the form "yyyy-MM-dd HH:mm".
                final String deadline = deadlinePicker.getText().toString();
                final String location = locationEdit.getText().toString();
                final String company = companyEdit.getText().toString();
                final String thank = thankEdit.getText().toString();
                // Location and company are required, and the first empty one is reported without
                // sending anything. Only an empty string counts as empty, so whitespace passes.
                if(location.length() < 1){
                    showMessage(getString(R.string.location_empty));
                }
                else if(company.length() < 1){
                    showMessage(getString(R.string.company_empty));
                }
                else{
                    // An empty thank-you note is replaced by a default text, so the content
                    // parameter always has a value.
                    final String finalThank;
                    if(thank.length() < 1){
                        finalThank = getString(R.string.default_thank);
                    }
                    else{
                        finalThank = thank;
                    }
                    AsyncTask<Void, Void, String> publishRequestTask = new AsyncTask<Void, Void, String>(){
                        @Override
                        protected void onPreExecute(){
                            // The inputs and the publish button are disabled for the duration so
                            // that a second request is not started while one is pending.
                            deadlinePicker.setEnabled(false);
                            locationEdit.setEnabled(false);
                            companyEdit.setEnabled(false);
                            thankEdit.setEnabled(false);
                            publishButton.setEnabled(false);
                            loadingProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected String doInBackground(Void... voids){
                            return contactServer();
                        }

                        @Override
                        protected void onPostExecute(String message){
                            deadlinePicker.setEnabled(true);
                            locationEdit.setEnabled(true);
                            companyEdit.setEnabled(true);
                            thankEdit.setEnabled(true);
                            publishButton.setEnabled(true);
                            loadingProgress.setVisibility(View.INVISIBLE);
                            // A null message means the server accepted the request, so the screen
                            // is closed and a success toast is shown; otherwise the returned text
                            // is displayed.
                            if(message == null){
                                onBackPressed();
                                showMessage(getString(R.string.request_success));
                            }
                            else {
                                showMessage(message);
                            }
                        }

                        private String contactServer(){
                            try{
                                // The free-text fields are URL-encoded as UTF-8 before being
                                // appended, so the deadline's space and colon are encoded too.
                                String url = URL_PREFIX
                                        + "user_id=" + AccountInfo.userID
                                        + "&sex=" + AccountInfo.gender
                                        + "&department=" + encode(AccountInfo.department)
                                        + "&time=" + encode(deadline)
                                        + "&location=" + encode(location)
                                        + "&express_name=" + encode(company)
                                        + "&content=" + encode(finalThank);
                                String response = HTTPHelp.getInstance().httpGet(url);
                                JSONObject jsonObject = new JSONObject(response);
                                String result = jsonObject.getString("result");
                                // Result "1" means success and returns null, and "0" carries a
                                // readable msg. Any other result, or malformed JSON, falls through
                                // to the generic error string, while a network failure returns the
                                // connection-error string.
                                if(result.equals("1")){
                                    return null;
                                }
                                else if(result.equals("0")){
                                    return jsonObject.getString("msg");
                                }
                            }catch(IOException e){
                                e.printStackTrace();
                                return getString(R.string.connection_error);
                            }catch(JSONException e){
                                e.printStackTrace();
                            }
                            return getString(R.string.error);
                        }
                    };
                    publishRequestTask.execute();
                }
            }
        });
    }

    /**
     * Left-pads x with zeros to at least the given width: toDigits(7, 2) gives "07" and
     * toDigits(2024, 4) gives "2024". A longer number is returned whole, so toDigits(123, 2) gives
     * "123".
     */
    private String toDigits(int x, int digits){
        String s = "" + x;
        int len = s.length();
        for(int i = digits - len;i > 0; i--){
            s = "0" + s;
        }
        return s;
    }

    private void showMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns s URL-encoded as UTF-8, or an empty string if the encoding is rejected.
     */
    private String encode(String s){
        try{
            s = URLEncoder.encode(s, "UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
            s = "";
        }
        return s;
    }
}
