/*
 * Full-screen sign-in page. Tapping sign in first checks that both fields are filled, then stores
 * or clears the typed credentials in the private preferences according to the remember box, and
 * then queries the login service off the main thread. contactServer returns null on success and
 * keeps the service's "data" object in jsonObject. onPostExecute hands that object to
 * AccountInfo.signIn, sets result code 1 and finishes; any non-null string is shown as a toast
 * instead. The back arrow and the system back key both report RESULT_CANCELED.
 */
package cn.edu.cymezo.zsdx.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.ZSDXApplication;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SigninActivity extends ActionBarActivity {
    
    /**
     * Query prefix for the login request. It already ends with "&", so contactServer can append
     * the username and pwd parameters directly.
     */
    private static final String URL_PREFIX = "http://s1.login-host.example:8080/njust/login.action?query=login&";
    
    private ImageView backButton;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private CheckBox rememberMeCheck;
    
    private Button signin;
    private Button signup;
    private ProgressBar signinProgress;
    private TextView forgetPassword;
    
    /**
     * Written by contactServer on the background thread only when the service reports success, and
     * read in onPostExecute on that same success path.
     */
    private JSONObject jsonObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        getSupportActionBar().hide();
        
        usernameEdit = (EditText) findViewById(R.id.username_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        rememberMeCheck = (CheckBox) findViewById(R.id.remember_check);
        forgetPassword = (TextView) findViewById(R.id.forget_password);
        signup = (Button) findViewById(R.id.signup);
        signin = (Button) findViewById(R.id.signin);
        signinProgress = (ProgressBar) findViewById(R.id.signin_progress);
        backButton = (ImageView) findViewById(R.id.back_button);
        
        rememberMeCheck.setTypeface(((ZSDXApplication) this.getApplication()).getGlobalTypeface());
        
        // On the very first visit the remember box starts checked. The flag is then written, so
        // later visits keep the layout's default state.
        SharedPreferences pref = MainActivity.getInstance().getSharedPreferences("pocket_nju", MODE_PRIVATE);
        boolean learnt = pref.getBoolean("auto_sign_in_learnt", false);
        if (!learnt) {
            rememberMeCheck.setChecked(true);
            pref.edit().putBoolean("auto_sign_in_learnt", true).commit();
        }
        
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SigninActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });
        
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SigninActivity.this, SignupValidateActivity.class);
                startActivity(intent);
            }
        });
        
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<Void, Void, String>() {
                    
                    // Stays false when a field is empty. In that case doInBackground skips the
                    // network call and onPostExecute leaves the form untouched.
                    private boolean informationSupplied = false;

                    @Override
                    public void onPreExecute() {
                        String username = usernameEdit.getText().toString();
                        String password = passwordEdit.getText().toString();
                        
                        if (username.length() < 1) {
                            showMessage(getString(R.string.username_empty));
                        } else if (password.length() < 1) {
                            showMessage(getString(R.string.password_empty));
                        } else {
                            informationSupplied = true;

                            // Every control is locked while the request runs, so a second tap
                            // cannot start another task; onPostExecute re-enables them all.
                            usernameEdit.setEnabled(false);
                            passwordEdit.setEnabled(false);
                            rememberMeCheck.setEnabled(false);
                            forgetPassword.setEnabled(false);
                            signup.setEnabled(false);
                            signin.setEnabled(false);
                            signinProgress.setVisibility(View.VISIBLE);
                            
                            // Credentials are saved or removed before the server answers, so they
                            // remain stored even if this sign-in then fails with the box checked.
                            boolean remember = rememberMeCheck.isChecked();
                            
                            SharedPreferences.Editor editor = getSharedPreferences("pocket_nju", MODE_PRIVATE).edit();
                            if(remember) {
                                editor.putString("username", username);
                                editor.putString("password", password);
                            } else {
                                editor.remove("username");
                                editor.remove("password");
                            }
                            editor.commit();
                        }
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        String username = usernameEdit.getText().toString();
                        String password = passwordEdit.getText().toString();
                        
                        // A null result here only means "nothing done" because onPostExecute
                        // checks informationSupplied first; a null from contactServer means
                        // success.
                        return informationSupplied ? contactServer(username, password) : null;
                    }
                    
                    @Override
                    protected void onPostExecute(String signinResult) {
                        if (informationSupplied) {
                            usernameEdit.setEnabled(true);
                            passwordEdit.setEnabled(true);
                            rememberMeCheck.setEnabled(true);
                            forgetPassword.setEnabled(true);
                            signup.setEnabled(true);
                            signin.setEnabled(true);
                            signinProgress.setVisibility(View.INVISIBLE);
                            
                            // Success path: AccountInfo receives the parsed data and the current
                            // remember choice, and result code 1 tells the caller that sign-in
                            // happened.
                            if (signinResult == null) {
                                AccountInfo.signIn(SigninActivity.this, jsonObject, rememberMeCheck.isChecked());
                                Intent returnIntent = new Intent();
                                setResult(1, returnIntent);
                                finish();
                            } else {
                                showMessage(signinResult);
                            }
                        }
                    }
                }.execute();
            }
        });
    }
    
    /**
     * Returns null on success, otherwise a message to show. Both values are URL-encoded, so for
     * example the username "a b" is sent as "a+b". A "result" other than "1" with msg "user_exist"
     * gives validation_error, and an IOException gives connection_error. Any other reply, or JSON
     * missing the expected keys, falls through to the generic error.
     */
    private String contactServer(String username, String password) {
        try {
            String urlString = URL_PREFIX + "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8");
            String response = HTTPHelp.getInstance().httpGet(urlString);
            JSONObject jsonMsg = new JSONObject(response);
            if (jsonMsg.getString("result").equals("1")) { // valid
                jsonObject = jsonMsg.getJSONObject("data");
                return null;
            } else {
                if (jsonMsg.getString("msg").equals("user_exist"))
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
    
    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Both the back arrow and the system back key end here, reporting RESULT_CANCELED to the
     * caller.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

}
