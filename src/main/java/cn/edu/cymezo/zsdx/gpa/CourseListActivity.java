/*
 * Shows every course of one term chosen in GPAFragment, together with the sum of their credits.
 * onCreate binds the views and calls showDetails. Its AsyncTask builds a grade query from the
 * intent extras student_id, password and url, fetches it through HTTPHelp, and keeps the "content"
 * array when result is "1". doInBackground returns null on success or an error message otherwise.
 * onPostExecute either shows that message or rebuilds the table from the header plus one addRow
 * per course, then displays the BigDecimal total.
 */
package cn.edu.cymezo.zsdx.gpa;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程列表
 * 用户选择了某一学期后，跳转到这一界面，显示该学期的所有课程信息
 *
 */
public class CourseListActivity extends ActionBarActivity {

    // URL前缀
    private static final String URL_PREFIX =
            "http://s1.school-portal.example:8080/campus/grade.action?query=term&";
    private TextView totalCreditsView;
    private TableLayout tableLayout;
    /**
     * The header row is kept in a field so it can be put back after removeAllViews clears the
     * table.
     */
    private TableRow header;
    private ProgressBar loadingProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);
        getSupportActionBar().hide();

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        totalCreditsView = (TextView) findViewById(R.id.total_credits);
        tableLayout = (TableLayout) findViewById(R.id.course_table);
        header = (TableRow) findViewById(R.id.header);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);

        showDetails();
    }

    private void showDetails() {
        new AsyncTask<Void, Void, String>() {
            // This is assigned only on the success path of doInBackground, and onPostExecute reads
            // it only when msg is null, so it is set whenever it is used.
            private JSONArray jsonArray;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    String studentID = getIntent().getStringExtra("student_id");
                    String password = getIntent().getStringExtra("password");
                    // The term url is itself a URL, so it is encoded as a value; its own "?", "&"
                    // and "=" then stay inside the single url parameter.
                    String termURL = URLEncoder.encode(getIntent().getStringExtra("url"), "UTF-8");
                    // String.valueOf turns a missing id or password into the text "null" instead
                    // of throwing.
                    String loginURL = URL_PREFIX +
                            "&userid=" + URLEncoder.encode(String.valueOf(studentID), "UTF-8") +
                            "&pwd=" + URLEncoder.encode(String.valueOf(password), "UTF-8") +
                            "&url=" + termURL;

                    String requestResult = HTTPHelp.getInstance().httpGet(loginURL);
                    Log.i("", requestResult);
                    JSONObject jsonObject = new JSONObject(requestResult);
                    // Only result "1" counts as success. Any other value, a missing key or
                    // malformed JSON leads to the generic error message, while an IOException
                    // returns the connection error message instead.
                    if (jsonObject.getString("result").equals("1")) {
                        jsonArray = jsonObject.getJSONObject("data").getJSONArray("content");
                        // 表示请求成功，返回null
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

            @Override
            protected void onPostExecute(String msg) {
                loadingProgress.setVisibility(View.INVISIBLE);
                // 表示请求错误，msg为错误消息
                if (msg != null) {
                    Toast.makeText(CourseListActivity.this, msg, Toast.LENGTH_LONG).show();
                } else {
                    int length = jsonArray.length();
                    // An empty list shows a toast but still runs the loop below, which leaves only
                    // the header and a total of "0".
                    if (length == 0) {
                        Toast.makeText(CourseListActivity.this, getString(R.string.empty), Toast.LENGTH_LONG).show();
                    }

                    try {
                        // The table is reset to just the header before rows are added, so no
                        // earlier rows remain.
                        tableLayout.removeAllViews();
                        tableLayout.addView(header);
                        BigDecimal totalCredits = BigDecimal.ZERO;
                        for (int i = 0; i < length; ++i) {
                            JSONObject course = jsonArray.getJSONObject(i);
                            String courseName = course.getString("courseName");
                            String courseCredit = course.getString("credit");
                            String courseComment = course.getString("comment");

                            // BigDecimal parses the credit string exactly, so "2.5" plus "1.5"
                            // gives 4.0 without the rounding drift that double addition can show.
                            BigDecimal credit = new BigDecimal(courseCredit);
                            totalCredits = totalCredits.add(credit);

                            addRow(courseName, courseComment, courseCredit);
                        }
                        // stripTrailingZeros turns 4.0 into 4, and toPlainString keeps a total
                        // such as 10 from printing as "1E+1", which stripTrailingZeros alone would
                        // produce.
                        totalCreditsView.setText(totalCredits.stripTrailingZeros().toPlainString());
                    } catch (JSONException e) {
                        // A malformed course stops the loop: rows added so far stay, and the total
                        // text is not updated.
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Inflates one row per course. Because no parent is passed, layout params are set here
     * explicitly so the row fills the table width. The comment text is shown in the view with id
     * score.
     */
    private void addRow(String courseName, String courseComment, String courseCredit) {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.item_course_list_row, null);

        TextView courseNameView = (TextView) row.findViewById(R.id.course_name);
        TextView courseCommentView = (TextView) row.findViewById(R.id.score);
        TextView courseCreditView = (TextView) row.findViewById(R.id.credit);

        courseNameView.setText(courseName);
        courseCommentView.setText(courseComment);
        courseCreditView.setText(courseCredit);

        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(params);
        tableLayout.addView(row);
    }
}
