/*
 * Shows the card's transactions between two chosen dates, fetched page by page from the card
 * server. The start and end buttons pick the range; the query button checks it, resets to page 0
 * and calls showDetails, which runs the request in an AsyncTask and merges the returned rows into
 * the data list behind the ECardAdapter. Pulling down reloads page 0, and pulling up asks for the
 * next page until an empty page sets noMore. The student id and password arrive as intent extras,
 * while page, noMore, the date strings and the date parts are state shared by every request.
 */
package cn.edu.cymezo.zsdx.ecard;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECardDetailActivity extends ActionBarActivity {

    /**
     * Completed in showDetails with the userid, pwd, begin, end and page parameters.
     */
    private static final String URL_PREFIX =
        "http://ecard.example:8080/njust/ecard.action?query=detail&";
    private PullToRefreshListView listView;
    private ProgressBar loadingProgress;
    ImageView startDateButton;
    ImageView endDateButton;
    ImageView queryButton;
    /**
     * Rows of four strings (time, location, money, balance), cleared by a successful page-0 load
     * and appended to by later pages; the adapter reads this same list.
     */
    private List<List<String>> data;
    private ECardAdapter adapter;
    /**
     * Dates in yyyy/MM/dd form; after a pick in a dialog they hold the URL-encoded text, which is
     * appended to the URL as it is.
     */
    private String startDate;
    private String endDate;
    /**
     * Set once the server returns an empty page; pull-ups then only close the refresh indicator
     * until a pull-down or a new query clears it.
     */
    private boolean noMore = false;
    /**
     * Zero-based page number sent with each request.
     */
    private int page = 0;
    /**
     * Date parts kept apart from the strings, for the dialogs' initial values and the range
     * checks; months are zero-based as in Calendar.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int endYear;
    private int endMonth;
    private int endDay;
    /**
     * When true, the next request shows the centre progress bar and resets this to false; it
     * starts true, so the first load, whether from a pull or a query, shows the bar too.
     */
    private boolean fromQueryButton = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecard_detail);

        getSupportActionBar().hide();

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.trade_list);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        if (data == null) {
            data = new ArrayList<List<String>>();
            adapter = new ECardAdapter(this, data);
        }
        listView.setAdapter(adapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down starts over: on success page 0 replaces the list.
                page = 0;
                noMore = false;
                showDetails();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Nothing more to fetch, so only the refresh indicator is closed.
                if (noMore) {
                    listView.onRefreshComplete();
                }
                else {
                    // Moved forward before the request; onPostExecute moves it back if the request
                    // fails.
                    page++;
                    showDetails();
                }
            }
        });

        Calendar calendar = Calendar.getInstance();
        startYear = endYear = calendar.get(Calendar.YEAR);
        // Both dates start at today; Calendar.MONTH is zero-based, hence the + 1 in the text.
        startMonth = endMonth = calendar.get(Calendar.MONTH);
        startDay = endDay = calendar.get(Calendar.DAY_OF_MONTH);
        startDate = endDate = toDigits(startYear, 4) + '/'
                            + toDigits(startMonth + 1, 2) + '/'
                            + toDigits(startDay, 2);
        startDateButton = (ImageView) findViewById(R.id.start);
        endDateButton = (ImageView) findViewById(R.id.center);
        queryButton = (ImageView) findViewById(R.id.query);
        startDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog dialog = new DatePickerDialog(ECardDetailActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {
                                // The parts are stored as the picker gives them, month zero-based,
                                // so reopening the dialog starts on the picked date.
                                startYear = year;
                                startMonth = monthOfYear;
                                startDay = dayOfMonth;
                                startDate = toDigits(year, 4) + '/'
                                          + toDigits(monthOfYear + 1, 2) + '/'
                                          + toDigits(dayOfMonth, 2);
                                try {
                                    // Encoding turns each '/' into %2F so the text can go straight
                                    // into the query string; if encoding fails the plain text
                                    // stays.
                                    startDate = URLEncoder.encode(startDate, "UTF-8");
                                }
                                catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, startYear, startMonth, startDay);
                dialog.show();
            }
        });
        endDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog dialog = new DatePickerDialog(ECardDetailActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {
                                // Same handling as the start picker, for the end of the range.
                                endYear = year;
                                endMonth = monthOfYear;
                                endDay = dayOfMonth;
                                endDate = toDigits(year, 4) + '/'
                                        + toDigits(monthOfYear + 1, 2) + '/'
                                        + toDigits(dayOfMonth, 2);
                                try {
                                    endDate = URLEncoder.encode(endDate, "UTF-8");
                                }
                                catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, endYear, endMonth, endDay);
                dialog.show();
            }
        });
        queryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order and the first failing one shows its message; only when
                // all pass does the list restart at page 0 with the progress bar shown.
                if (startDate == null) {
                    showMessage(getString(R.string.start_date_not_set));
                }
                else if (endDate == null) {
                    showMessage(getString(R.string.end_date_not_set));
                }
                else if (dateError()) {
                    showMessage(getString(R.string.date_error));
                }
                else if (intervalTooLong()) {
                    showMessage(getString(R.string.duration_too_long));
                }
                else {
                    page = 0;
                    noMore = false;
                    fromQueryButton = true;
                    showDetails();
                }
            }
        });
    }

    /**
     * Left-pads with zeros to the given width, e.g. toDigits(7, 2) gives "07" and toDigits(5, 4)
     * gives "0005"; a number already as long or longer comes back unchanged.
     */
    private String toDigits(int number, int digits) {
        String result = number + "";
        int length = result.length();
        for (int i = digits - length; i > 0; i--) {
            result = "0" + result;
        }
        return result;
    }

    // Rough ordering check: true if the start date lies after the end date
    private boolean dateError() {
        // Weights of 1000 per year and 40 per month exceed any month or day difference below them
        // (at most 11 * 40 = 440 and 30), so the sign follows the first differing part: a start
        // one month later on day 1 than an end on day 31 gives 40 - 30 = 10 > 0.
        return (startYear - endYear) * 1000 + (startMonth - endMonth) * 40
                        + (startDay - endDay) > 0;
    }

    private boolean intervalTooLong() {
        // Both calendars are set to midnight of their day, so the difference counts whole days.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.YEAR, startYear);
        start.set(Calendar.MONTH, startMonth);
        start.set(Calendar.DAY_OF_MONTH, startDay);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        Calendar end = Calendar.getInstance();
        end.set(Calendar.YEAR, endYear);
        end.set(Calendar.MONTH, endMonth);
        end.set(Calendar.DAY_OF_MONTH, endDay);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        // The limit is 30 * 24 * 3600 = 2592000 seconds, so a span of exactly 30 days passes and
        // 31 days fails; an end before the start gives a negative value and passes here, a case
        // dateError catches first.
        return (end.getTimeInMillis() - start.getTimeInMillis()) / 1000 > 30 * 24 * 3600;
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs one page request off the UI thread and merges its rows into the list; page, noMore and
     * the dates are read as they stand when the task runs.
     */
    private void showDetails() {
        new AsyncTask<Void, Void, String>() {

            // Set only when the server answers with result "1"; onPostExecute reads it only when
            // no error message came back.
            private JSONArray jsonArray;

            @Override
            protected void onPreExecute() {
                // The buttons stay disabled until onPostExecute, so the dates and the page cannot
                // change while a request is out.
                startDateButton.setEnabled(false);
                endDateButton.setEnabled(false);
                queryButton.setEnabled(false);
                if (fromQueryButton) {
                    fromQueryButton = false;
                    loadingProgress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    String studentID = getIntent().getStringExtra("student_id");
                    String password = getIntent().getStringExtra("password");
                    // String.valueOf turns a missing extra into the text "null"; startDate and
                    // endDate are appended without further encoding.
                    String urlString = URL_PREFIX + "userid=" + URLEncoder.encode(String.valueOf(studentID), "UTF-8")
                                        + "&pwd=" + URLEncoder.encode(String.valueOf(password), "UTF-8")
                                        + "&begin=" + startDate + "&end=" + endDate + "&page=" + page;
                    String response = readDataFromServer(urlString);
                    JSONObject jsonObject = new JSONObject(response);
                    // Any result other than "1", or JSON that cannot be read, falls through to the
                    // generic error message.
                    if (jsonObject.getString("result").equals("1")) {
                        jsonArray = jsonObject.getJSONArray("data");
                        // An empty page marks the end of the records for this range.
                        if (jsonArray.length() == 0) {
                            noMore = true;
                        }
                        // Null tells onPostExecute that the request worked.
                        return null;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return getString(R.string.connection_error);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                return getString(R.string.error);
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                startDateButton.setEnabled(true);
                endDateButton.setEnabled(true);
                queryButton.setEnabled(true);
                loadingProgress.setVisibility(View.INVISIBLE);
                if (errorMessage != null) {
                    Toast.makeText(ECardDetailActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    // Only a later page is stepped back; page 0 stays at 0.
                    if (page > 0) {
                        page--;     // the failed page is asked again on the next pull-up
                    }
                }
                else {
                    // A page-0 load replaces the list; later pages are appended.
                    if (page == 0) {
                        data.clear();
                    }
                    int length = jsonArray.length();
                    // Shown for any empty page, including one reached by pulling up past the last
                    // records.
                    if (length == 0) {
                        Toast.makeText(ECardDetailActivity.this,
                                getString(R.string.empty), Toast.LENGTH_LONG).show();
                    }
                    // noMore is set only for an empty page, so there are no rows to add; the
                    // adapter is still notified because a page-0 load has just cleared the list.
                    if (noMore) {
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        return;
                    }
                    try {
                        for (int i = 0; i < length; i++) {
                            List<String> row = new ArrayList<String>();
                            JSONObject detail = jsonArray.getJSONObject(i);
                            String date = detail.getString("date");
                            // Terminal and name share one cell, on two lines.
                            String location = detail.getString("term") + '\n'
                                            + detail.getString("name");
                            String money = detail.getString("money");
                            String balance = detail.getString("remain");
                            row.add(date);
                            row.add(location);
                            row.add(money);
                            row.add(balance);
                            data.add(row);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        // Rows parsed before the bad entry stay in the list and are shown.
                        adapter.notifyDataSetChanged();
                        Toast.makeText(ECardDetailActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                }
                // Closes the pull indicator on both the error path and the success path.
                listView.onRefreshComplete();
            }
        }.execute();
    }

    private String readDataFromServer(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            connection.setRequestProperty("Accept", "*/*");
            // getInputStream throws an IOException for an HTTP error status, which showDetails
            // reports as a connection error.
            InputStream inputStream = connection.getInputStream();
            // Bytes are decoded with the platform's default charset, and each line gets a '\n'
            // back, so the body keeps its line breaks.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            return builder.toString();
        } finally {
            // Runs whether reading succeeds or throws.
            connection.disconnect();
        }
    }
}
