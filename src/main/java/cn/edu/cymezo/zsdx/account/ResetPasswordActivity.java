/*
 * Sends a password-reset request for an email address and student ID and reports the server's
 * answer as a toast. The OK button checks that both fields are filled in, then runs a background
 * task that disables the inputs, performs one GET through contactServer and re-enables them when
 * the task ends. contactServer turns the JSON reply or the failure into a message resource id.
 */
package cn.edu.cymezo.zsdx.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends ActionBarActivity {

    /**
     * Ends in "&" so that the email and jiaowuid parameters can be appended directly.
     */
    private static final String URL_PREFIX = "http://s1.app-server.example:8080/njust/login.action?query=password&";

    private ImageView okButton;

    private EditText emailEdit;

    private EditText studentIDEdit;

    private ProgressBar loadingProgress;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        emailEdit = (EditText) findViewById(R.id.email);
        studentIDEdit = (EditText) findViewById(R.id.student_id);

        okButton = (ImageView) findViewById(R.id.ok_button);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);

        //去掉系统自带的顶部栏。
        getSupportActionBar().hide();

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() { //完成按钮
            @Override
            public void onClick(View v) {

                final String email = emailEdit.getText().toString();
                final String studentID = studentIDEdit.getText().toString();

                // The email is checked before the student ID, and each empty field gets its own
                // message.
                if (email.length() < 1) {
                    showMessage(R.string.email_empty);
                } else if (studentID.length() < 1) {
                    showMessage(R.string.student_id_empty);
                } else { //前面检查邮箱以及学号都有填写
                    // Disabling the inputs and button while the request runs keeps a second
                    // request from starting; onPostExecute restores them whatever the outcome.
                    new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected void onPreExecute() {
                            loadingProgress.setVisibility(View.VISIBLE);
                            disable();
                        }

                        @Override
                        protected Integer doInBackground(Void... params) {
                            return contactServer(email, studentID);
                        }

                        @Override
                        protected void onPostExecute(Integer message) {
                            loadingProgress.setVisibility(View.INVISIBLE);
                            enable();

                            showMessage(message);
                        }
                    }.execute();
                }
            }
        });
    }

    private int contactServer(String email, String studentID) { //发送找回密码请求
        int result;
        try {
            // Both values are URL-encoded as UTF-8 so spaces, "@" and "&" cannot break the query
            // string.
            String url = URL_PREFIX + "email=" + URLEncoder.encode(email, "UTF-8")
                    + "&jiaowuid=" + URLEncoder.encode(studentID, "UTF-8");
            String responseString = HTTPHelp.getInstance().httpGet(url);
            JSONObject jsonObject = new JSONObject(responseString);
            String resultString = jsonObject.getString("result");
            if (resultString.equals("1")) {
                result = R.string.reset_password_success;
            } else {
                // msg is read only on failure: "email_no_exist" maps to a validation error and any
                // other value to an email and ID mismatch, while a missing msg key throws
                // JSONException and ends as a generic error.
                resultString = jsonObject.getString("msg");
                if (resultString.equals("email_no_exist")) {
                    result = R.string.validation_error;
                } else {
                    result = R.string.email_student_id_not_match;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = R.string.connection_error;
        } catch (JSONException e) {
            e.printStackTrace();
            result = R.string.error;
        }

        return result;
    }

    private void enable() { //控件启能
        emailEdit.setEnabled(true);
        studentIDEdit.setEnabled(true);
        okButton.setEnabled(true);
    }

    private void disable() { //控件失能
        emailEdit.setEnabled(false);
        studentIDEdit.setEnabled(false);
        okButton.setEnabled(false);
    }
    private void showMessage(int messageID) {
        Toast.makeText(this, getString(messageID), Toast.LENGTH_LONG).show();
    }

}
