/*
 * Shows the card holder's name and balance, signing in to the card server with a student id and
 * password. Credentials are read from shared preferences, either in the constructor or in
 * onAttach; if none are stored a sign-in dialog opens, otherwise loadData queries the server in
 * the background. contactServer always sends the temporary pair and copies it into studentID and
 * password only when the server accepts it, so a failed attempt leaves the confirmed account in
 * place. The confirmed pair goes to ECardDetailActivity through the details button and is saved by
 * DialogListener after a successful sign-in.
 */
package cn.edu.cymezo.zsdx.ecard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.AccountInfo;
import cn.edu.cymezo.zsdx.account.SharedPreferenceNames;
import cn.edu.cymezo.zsdx.account.SigninDialog;
import cn.edu.cymezo.zsdx.drawer.NavigationDrawerFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ECardFragment extends Fragment implements AccountInfo.OnSignInAnotherAccountListener {

    private static final String URL_PREFIX =
            "http://ecard.example:8080/njust/ecard.action?query=overview&";
    private static final String TAG = "E Card";
    private String studentID;
    private String password;
    /**
     * Candidate credentials for the next contactServer call; they become studentID and password
     * only on success.
     */
    private String temporaryStudentID;
    private String temporaryPassword;
    private TextView nameView;
    private TextView balanceView;
    /**
     * The "data" object of the last accepted reply, from which showData reads name and money.
     */
    private JSONObject jsonObject;
    private SharedPreferences sharedPreferences;
    private NavigationDrawerFragment navigationDrawerFragment;
    /**
     * True while the sign-in dialog was opened because no account was stored; cleared after the
     * first successful sign-in.
     */
    private boolean firstTime = false;
    // the application context, for strings looked up in the background after the page was left
    private Context context;

    // The system re-creates the page with this one; onAttach then reads the saved account
    public ECardFragment() {
        AccountInfo.addOnSignInAnotherAccountListener(this);
    }

    /**
     * Reads the stored pair here, so onAttach does not read the preferences again.
     */
    public ECardFragment(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        studentID = temporaryStudentID = sharedPreferences.getString("e_card_id", null);
        password = temporaryPassword = sharedPreferences.getString("e_card_password", null);
        AccountInfo.addOnSignInAnotherAccountListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecard, null);
        nameView = (TextView) view.findViewById(R.id.name_view);
        balanceView = (TextView) view.findViewById(R.id.balance_view);
        ImageView backButton = (ImageView) view.findViewById(R.id.back_button);
        ImageView detailsButton = (ImageView) view.findViewById(R.id.details_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigationDrawerFragment.goToMain();
            }
        });
        detailsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ECardDetailActivity.class);
                // Hands over the confirmed pair, which is null after onSignInAnotherAccount until
                // the next successful sign-in.
                intent.putExtra("student_id", studentID);
                intent.putExtra("password", password);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        // Preferences come from the constructor when given; otherwise they are read here, as
        // happens after the no-argument constructor.
        if (sharedPreferences == null) {
            sharedPreferences = activity.getSharedPreferences(SharedPreferenceNames.PREF_NAME, Context.MODE_PRIVATE);
            studentID = temporaryStudentID = sharedPreferences.getString("e_card_id", null);
            password = temporaryPassword = sharedPreferences.getString("e_card_password", null);
        }
        activity.setTitle(R.drawable.ecard_title);
        ((MainActivity) activity).setRightButton(R.drawable.unsigned_in, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSignInDialog(false);
            }
        });
        // Kept for the back button and for leaving the page when sign-in is cancelled.
        navigationDrawerFragment = ((MainActivity) activity).getDrawer();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a complete stored pair the user must sign in first; otherwise the stored pair is
        // checked against the server.
        if (studentID == null || password == null) {
            firstTime = true;
            showSignInDialog(true);
        }
        else {
            loadData();
        }
    }

    /**
     * remember is passed through to SigninDialog: true when opened for a missing account, false
     * from the title-bar button.
     */
    private void showSignInDialog(boolean remember) {
        SigninDialog dialog = new SigninDialog(new DialogListener(),
                getString(R.string.student_id), InputType.TYPE_CLASS_NUMBER,
                getString(R.string.ecard_password), getString(R.string.retry_if_fail), remember);
        dialog.show(getFragmentManager(), TAG);
    }

    private void loadData() {
        new AsyncTask<Void, Void, String>() {

            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                // The dialog is tied to the current activity and dismissed in onPostExecute
                // whatever the outcome.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(getString(R.string.querying));
                progressDialog.setMessage(getString(R.string.retry_if_fail));
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                return contactServer();
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                progressDialog.dismiss();
                if (errorMessage == null) {
                    showData();
                }
                else {
                    // The page may have been left while the request ran, so the toast is shown
                    // only while an activity is attached.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.execute();
    }

    private String readDataFromServer(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            connection.setRequestProperty("Accept", "*/*");
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            return builder.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null on success, or a message: validation_error when the server's msg is
     * "validate_error", connection_error on an I/O failure, and the generic error otherwise,
     * including unreadable JSON. Both temporary values must be non-null, as URLEncoder.encode does
     * not accept null.
     */
    private String contactServer() {
        try {
            String urlString = URL_PREFIX + "userid=" + URLEncoder.encode(temporaryStudentID, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(temporaryPassword, "UTF-8");
            String response = readDataFromServer(urlString);
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("result").equals("1")) {
                // Only now do the candidate values become the confirmed account.
                studentID = temporaryStudentID;
                password = temporaryPassword;
                this.jsonObject = jsonObject.getJSONObject("data");
                return null;
            }
            else if (jsonObject.getString("msg").equals("validate_error")) {
                return context.getString(R.string.validation_error);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return context.getString(R.string.connection_error);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return context.getString(R.string.error);
    }

    /**
     * Both values are read before either view is set, so a reply lacking name or money leaves both
     * views as they were.
     */
    private void showData() {
        try {
            String name = jsonObject.getString("name");
            String balance = jsonObject.getString("money");
            nameView.setText(name);
            balanceView.setText(balance);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSignInAnotherAccount() {
        // Clears only the confirmed pair; the stored preferences and the candidate values stay.
        studentID = null;
        password = null;
    }

    /**
     * Links SigninDialog to this page: onSignin checks the typed pair through contactServer and
     * returns its result, and onSigninSucceed then stores and shows it.
     */
    public class DialogListener implements SigninDialog.SigninDialogListener {

        private boolean remember = false;

        @Override
        public String onSignin(String username, String password, boolean remember) {
            temporaryStudentID = username;
            temporaryPassword = password;
            // Kept for onSigninSucceed, which decides from it whether to store the pair.
            this.remember = remember;
            return contactServer();
        }

        @Override
        public void onSigninSucceed() {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // With remember the now-confirmed pair is saved; without it, the stored pair is
            // removed only on the first sign-in and otherwise left as it was.
            if (remember) {
                editor.putString("e_card_id", studentID);
                editor.putString("e_card_password", password);
            }
            else if (firstTime) {
                editor.remove("e_card_id");
                editor.remove("e_card_password");
            }
            // commit writes synchronously, before the page is refreshed.
            editor.commit();
            firstTime = false;
            showData();
        }

        @Override
        public void onCancelCallback() {
            if (navigationDrawerFragment == null) {
                Log.i("", "DrawerFragment is null");
            }
            else {
                // Leaving is needed only when no account is confirmed; a cancelled switch keeps
                // the current account on screen.
                if (studentID == null || password == null) {
                    navigationDrawerFragment.goToMain();
                }
            }
        }

    }
}
