/*
 * Collects an email and a password typed twice, checks them locally, then posts a registration
 * request. The request combines those fields with the student ID, department, gender, nickname and
 * birthday carried in the launching intent and the avatar string read from Cache.cachedObject. The
 * finish button's listener runs the checks and calls doSignUp, whose AsyncTask shows a blocking
 * progress dialog, runs contactServer off the UI thread and toasts the message it returns.
 * contactServer sets the signupSuccess flag, which onPostExecute reads afterwards to close with
 * SUCCESS; both back paths close with FAIL.
 */
package cn.edu.cymezo.zsdx.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.Cache;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to get password
 *
 */
public class SignupPasswordActivity extends ActionBarActivity {
    private static final String URL = "http://signup-server.example:8080/njust/login.action";

    /**
     * Result codes handed to setResult so the previous activity can tell a completed registration
     * (1) from leaving the screen (0).
     */
    private static final int FAIL = 0;
    private static final int SUCCESS = 1;

    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText confirmEdit;
    /**
     * Set to true only in contactServer when the server answers result "1"; every failure path
     * leaves it false, so onPostExecute keeps the screen open.
     */
    private boolean signupSuccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_password);
        emailEdit = (EditText) findViewById(R.id.email);
        passwordEdit = (EditText) findViewById(R.id.password);
        confirmEdit = (EditText) findViewById(R.id.confirm);
        getSupportActionBar().hide();
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        ImageView finishButton = (ImageView) findViewById(R.id.right_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String confirm = confirmEdit.getText().toString();
                // Checks run in order and the first failure toasts and stops; an empty
                // confirmation field reports a mismatch rather than an empty field.
                if (email.length() < 1) {
                    showMessage(R.string.email_empty);
                } else if (password.length() < 1) {
                    showMessage(R.string.password_empty);
                } else if (confirm.length() < 1) {
                    showMessage(R.string.password_not_correspond);
                } else if (!password.equals(confirm)) {
                    showMessage(R.string.password_not_correspond);
                } else {
                    doSignUp();
                }
            }
        });
    }

    /**
     * get all data and send to server
     */
    private void doSignUp() {
        // Request lifecycle: the dialog opens on the UI thread, the network call runs on a worker
        // thread, and the outcome is shown back on the UI thread.
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(
                        SignupPasswordActivity.this);
                progressDialog.setTitle(getString(R.string.uploading));
                progressDialog.setMessage(getString(R.string.wait));
                // Not cancelable, so the back key cannot dismiss the dialog while the request is
                // still running.
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Never yields null, because contactServer falls back to the generic error string.
                return contactServer();
            }

            @Override
            protected void onPostExecute(String message) {
                progressDialog.dismiss();
                Toast.makeText(SignupPasswordActivity.this, message,
                        Toast.LENGTH_LONG).show();
                // Read after doInBackground has finished, so it reflects the reply just parsed.
                if (signupSuccess) {
                    returnToPreviousActivity(SUCCESS);
                }
            }
        }.execute();
    }

    /**
     *
     * @return result from the server
     */
    private String contactServer() {
        // Null means no specific message was chosen; the check at the end replaces it with the
        // generic error.
        String message = null;
        try {
            String studentID = getIntent().getStringExtra("student_id");
            String department = getIntent().getStringExtra("department");
            // Defaults to 0 when the extra is absent, and is sent as text through gender + "".
            int gender = getIntent().getIntExtra("gender", 0);
            String avatar = (String) Cache.cachedObject;
            String nickname = getIntent().getStringExtra("nickname");
            String birthday = getIntent().getStringExtra("birthday");
            String email = emailEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            // An initial capacity of 11 leaves room for the ten pairs added below.
            List<NameValuePair> parameters = new ArrayList<NameValuePair>(11);
            parameters.add(new BasicNameValuePair("query", "register"));
            parameters.add(new BasicNameValuePair("username", nickname));
            parameters.add(new BasicNameValuePair("pwd", password));
            parameters.add(new BasicNameValuePair("avatar", avatar));
            parameters.add(new BasicNameValuePair("department", department));
            parameters.add(new BasicNameValuePair("sex", gender + ""));
            parameters.add(new BasicNameValuePair("birthday", birthday));
            parameters.add(new BasicNameValuePair("jiaowuid", studentID));
            parameters.add(new BasicNameValuePair("email", email));
            parameters.add(new BasicNameValuePair("school", "hhu"));
            Log.i("", "department");

            // Blocking POST; it must stay on the worker thread called from doInBackground.
            String result = HTTPHelp.getInstance().postPage(URL, parameters);

            // 解析json
            JSONObject jsonObject = new JSONObject(result);

            // A missing "result" or "msg" key throws JSONException, which is caught below and ends
            // as the generic error.
            if (jsonObject.getString("result").equals("1")) {
                signupSuccess = true;
                message = getString(R.string.register_success);
            } else {
                // Known server error codes map to specific strings; any other code leaves message
                // null, which becomes the generic error.
                String msg = jsonObject.getString("msg");
                if (msg.equals("validate_error")) {
                    message = getString(R.string.validate_fail);
                } else if (msg.equals("jiaowuid_repeat_error")) {
                    message = getString(R.string.student_id_used);
                } else if (msg.equals("user_exist")) {
                    message = getString(R.string.username_used);
                } else if (msg.equals("email_exist")) {
                    message = getString(R.string.email_used);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            message = getString(R.string.connection_error);
        } catch (JSONException e) {
            // No message is set here, so a malformed reply also falls through to the generic
            // error.
            e.printStackTrace();
        }
        if (message == null) {
            message = getString(R.string.error);
        }
        return message;
    }

    @Override
    public void onBackPressed() {
        // Overridden so the hardware back key also reports FAIL instead of simply finishing.
        returnToPreviousActivity(FAIL);
    }

    /**
     * return to previous activity after handle all information
     *
     * @param resultCode
     *            the result code returned to previous activity
     */
    private void returnToPreviousActivity(int resultCode) {
        // The intent carries no extras; only the result code conveys the outcome.
        Intent returnIntent = new Intent();
        setResult(resultCode, returnIntent);
        finish();
    }

    /**
     * show the information in a Toast
     *
     * @param id
     *            the id of information
     */
    private void showMessage(int id) {
        String message = getString(id);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
