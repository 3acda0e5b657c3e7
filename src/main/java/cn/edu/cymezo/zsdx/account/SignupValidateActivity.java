/*
 * First signup step: gathers student ID, password, department and gender and validates them
 * against the server with a GET request. On success it opens SignupAvatarActivity with those
 * values as extras. The proceed listener checks the fields, and the validating flag keeps a second
 * request from starting while one is in flight. contactServer fetches the reply and parseResult
 * interprets it. A non-empty "data" field shows a CapthaDialog, whose onNetworkResult callback
 * feeds the next reply through the same parseResult and handleResult. When the avatar step reports
 * SUCCESS, this activity finishes too.
 */
package cn.edu.cymezo.zsdx.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to get student id ,gender and department name
 *
 */
public class SignupValidateActivity extends ActionBarActivity
        implements CapthaDialog.OnCapthaListener {
    /**
     * Request code for the avatar step, matched in onActivityResult.
     */
    private static final int REQUEST_CODE = 1;
    private static final String URL_PREFIX = "http://signup-server.example:8080/njust/login.action?query=validate&";

    /**
     * Values sent as the "gender" extra to the avatar step.
     */
    private static final int MALE = 0;
    private static final int FEMALE = 1;
    private static final int FAIL = 0;
    /**
     * Compared with the result code returned by the avatar step.
     */
    private static final int SUCCESS = 1;

    private EditText studentIDEdit;
    private EditText passwordEdit;
    private EditText departmentEdit;
    private ImageView maleButton;
    private ImageView femaleButton;
    /**
     * -1 means no gender chosen yet; the proceed button refuses to continue until one of the two
     * buttons is tapped.
     */
    private int gender = -1;
    private ProgressBar loadingProgress;
    /**
     * The "data" field of the last successful reply; a non-empty value means a captcha must be
     * answered, and it is handed to CapthaDialog.
     */
    private String capthaImage;
    /**
     * Set before doSignUp and cleared in handleResult, so taps during a request are ignored.
     */
    private boolean validating = false;
    /**
     * Set only by parseResult when the reply has result "1" and empty data; handleResult reads it
     * to launch the avatar step.
     */
    private boolean validateSuccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_validate);
        studentIDEdit = (EditText) findViewById(R.id.student_id);
        passwordEdit = (EditText) findViewById(R.id.password);
        departmentEdit = (EditText) findViewById(R.id.department);
        maleButton = (ImageView) findViewById(R.id.male_button);
        femaleButton = (ImageView) findViewById(R.id.female_button);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        TextView explanation = (TextView) findViewById(R.id.explanation);
        explanation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignupValidateActivity.this,
                        ExplanationActivity.class);
                startActivity(intent);
            }
        });
        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two buttons act as a radio pair: each click swaps both images and records
                // the choice.
                maleButton.setImageResource(R.drawable.male_selected);
                femaleButton.setImageResource(R.drawable.female_unselected);
                gender = MALE;
            }
        });

        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleButton.setImageResource(R.drawable.male_unselected);
                femaleButton.setImageResource(R.drawable.female_selected);
                gender = FEMALE;
            }
        });

        getSupportActionBar().hide();
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        ImageView proceedButton = (ImageView) findViewById(R.id.right_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String studentID = studentIDEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String department = departmentEdit.getText().toString();

                if (studentID.length() < 1) {
                    showMessage(R.string.student_id_empty);
                } else if (password.length() < 1) {
                    showMessage(R.string.password_empty);
                } else if (department.length() < 1) {
                    showMessage(R.string.department_empty);
                } else if (gender == -1) {
                    showMessage(R.string.gender_empty);
                } else {
                    if (!validating) {
                        validating = true;
                        doSignUp();
                    }
                }
            }
        });
    }

    /**
     *  通过学号、密码、院系在服务器上验证信息
     *  若有验证码，则显示验证码对话框，否则跳到下一个界面
     */
    private void doSignUp() {
        // Spinner shown on the UI thread, request on a worker thread, result handled back on the
        // UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // May return null when a captcha dialog was opened instead of producing a message.
                return contactServer();
            }

            @Override
            protected void onPostExecute(String message) {
                handleResult(message);
            }

        }.execute();
    }

    /**
     *  connect to the server and get result
     *
     * @return 	result string from server
     */
    private String contactServer() {
        String message = null;
        try {
            String url = getURL();
            String result = HTTPHelp.getInstance().httpGet(url);
            JSONObject jsonObject = new JSONObject(result);
            message = parseResult(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            message = getString(R.string.error);
        } catch (IOException e) {
            e.printStackTrace();
            message = getString(R.string.connection_error);
        }
        return message;
    }

    /**
     * @return validation URL
     */
    private String getURL() {
        String studentID = studentIDEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String department = departmentEdit.getText().toString();
        // Each value is URL-encoded so spaces or '&' in the password cannot break the query; for
        // example "a b&c" becomes "a+b%26c".
        String url = URL_PREFIX + "jiaowuid=" + encodeParameter(studentID)
                + "&jiaowupwd=" + encodeParameter(password) + "&department="
                + encodeParameter(department);
        return url;
    }

    /**
     * encode a value for use in a URL query string
     *
     * @param value
     *            the raw parameter value
     * @return the encoded value
     */
    private static String encodeParameter(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on the Java platform, so this only converts the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * parse the result from server
     *
     * @param jsonObject
     *            json object contain the response message
     * @return the string for toast
     */
    private String parseResult(JSONObject jsonObject) {
        try {
            if (jsonObject.getString("result").equals("1")) {
                capthaImage = jsonObject.getString("data");
                if (capthaImage.length() > 0) {
                    // getURL reads the fields again, and the dialog receives a URL ending in an
                    // empty vcode parameter.
                    String url = getURL() + "&vcode=";
                    // Returning null suppresses the toast in handleResult while the dialog is up.
                    showCapthaDialog(url);
                    return null;
                } else {
                    validateSuccess = true;
                    return getString(R.string.validate_success);
                }
            } else {
                // Known failure codes map to specific strings; any other code falls through to the
                // generic error below.
                String message = jsonObject.getString("msg");
                if (message.equals("validate_error")) {
                    return getString(R.string.validate_fail);
                } else if (message.equals("jiaowuid_repeat")) {
                    return getString(R.string.student_id_used);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for an unrecognised msg code or a missing JSON key.
        return getString(R.string.error);
    }

    /**
     *  show the validation result and proceed to the next step on success
     *
     * @param message
     *            the string for toast
     */
    private void handleResult(String message) {
        // Runs for null messages too, so the spinner always disappears once a reply has been
        // handled.
        loadingProgress.setVisibility(View.INVISIBLE);
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        // Cleared even when a captcha dialog is now showing, so proceed can start a fresh request.
        validating = false;
        if (validateSuccess) {
            // The avatar step receives the student ID, department and gender; the password is not
            // passed on.
            Intent intent = new Intent(this, SignupAvatarActivity.class);
            intent.putExtra("student_id", studentIDEdit.getText().toString());
            intent.putExtra("department", departmentEdit.getText().toString());
            intent.putExtra("gender", gender);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * create the dialog to input captha, on the UI thread, also after the activity saved its state
     *
     * @param url
     *            validate url
     */
    private void showCapthaDialog(final String url) {
        // parseResult can run on the AsyncTask worker thread, and fragment transactions must be
        // made on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CapthaDialog dialog = new CapthaDialog(url, capthaImage, SignupValidateActivity.this);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state, where commit would throw IllegalStateException; the dialog may
                // then not survive a restore.
                fragmentTransaction.add(dialog, "Captha").commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closing here after the avatar step succeeds means back navigation does not return to
        // this validation screen.
        if (requestCode == REQUEST_CODE && resultCode == SUCCESS) {
            finish();
        }
    }

    @Override
    public void onNetworkResult(JSONObject result) {
        // A reply that again carries non-empty data opens another captcha dialog through the same
        // path.
        String message = parseResult(result);
        handleResult(message);
    }

    @Override
    public void onCancel() {}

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
