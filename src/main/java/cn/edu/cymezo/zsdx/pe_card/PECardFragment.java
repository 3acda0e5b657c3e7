/*
 * Shows a student's PE card figures (name, id, morning, workout and total) after signing in to the
 * server with a student ID and password. Saved credentials are read from shared preferences when
 * the fragment is built or attached; if either is missing, onViewCreated opens the sign-in dialog,
 * otherwise loadData queries the server in the background. contactServer always sends the
 * temporary credentials and copies them into studentID and password only after a successful reply;
 * the DialogListener then saves or clears them in preferences. Signing in to another account
 * clears all four credential fields through the AccountInfo listener.
 */
package cn.edu.cymezo.zsdx.pe_card;

import android.app.Activity;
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
import android.widget.ProgressBar;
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PECardFragment extends Fragment implements AccountInfo.OnSignInAnotherAccountListener {

    private static final String TAG = "PE Card";

    private static final String URL_PREFIX = "http://api.campusnews.example:8080/campus/physical.action?query=list&";

    private TextView nameView;
    private TextView studentIDView;
    private TextView morningView;
    private TextView afternoonView;
    private TextView totalView;
    /**
     * Holds the data object of the last successful reply, which showData reads.
     */
    private JSONObject jsonObject;
    private ProgressBar loadingProgress;
    /**
     * True while the first sign-in prompt is pending; it decides whether a sign-in without
     * remember clears stored credentials.
     */
    private boolean firstTime = false;
    private SharedPreferences sharedPreferences;
    /**
     * Used by onCancelCallback; if it is null there, the callback only logs.
     */
    private NavigationDrawerFragment navigationDrawerFragment;
    // strings of the answers, which may come after the page was left
    private Context context;

    /**
     * Confirmed credentials, set only after the server accepts them; the details button passes
     * these on.
     */
    private String studentID;
    private String password;
    /**
     * Credentials being tried: contactServer sends these and copies them into the confirmed pair
     * only on success.
     */
    private String temporaryStudentID;
    private String temporaryPassword;

    // The system re-creates the page with this one; onAttach then reads the saved account
    public PECardFragment(){
        AccountInfo.addOnSignInAnotherAccountListener(this);
    }

    public PECardFragment(SharedPreferences sharedPreferences){
        super();
        // Because the credentials are read here, onAttach finds sharedPreferences set and does not
        // read them again.
        this.sharedPreferences = sharedPreferences;
        studentID = temporaryStudentID = sharedPreferences.getString("pe_id", null);
        password = temporaryPassword = sharedPreferences.getString("pe_password", null);
        // Registers with AccountInfo so onSignInAnotherAccount can clear this instance's
        // credentials.
        AccountInfo.addOnSignInAnotherAccountListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pe_card, null);

        nameView = (TextView) view.findViewById(R.id.name_view);
        studentIDView = (TextView) view.findViewById(R.id.student_id_view);
        morningView = (TextView) view.findViewById(R.id.morning_view);
        afternoonView = (TextView) view.findViewById(R.id.afternoon_view);
        totalView = (TextView) view.findViewById(R.id.total_view);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);

        ImageView detailsButton = (ImageView) view.findViewById(R.id.details_button);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PEDetailActivity.class);
                // This passes the confirmed pair, which stays null until a sign-in succeeds or
                // saved values exist.
                intent.putExtra("student_id", studentID);
                intent.putExtra("password", password);
                startActivity(intent);
            }
        });
        return view;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        // This is skipped when the preference-taking constructor has already loaded the
        // credentials.
        if(sharedPreferences == null){
            sharedPreferences = activity.getSharedPreferences(SharedPreferenceNames.PREF_NAME, Context.MODE_PRIVATE);
            studentID = temporaryStudentID = sharedPreferences.getString("pe_id", null);
            password = temporaryPassword = sharedPreferences.getString("pe_password", null);
        }
        activity.setTitle(R.drawable.pe_card_query_title);
        ((MainActivity) activity).setRightButton(R.drawable.unsigned_in, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar button passes false for rememberEnable, unlike the first-time
                // prompt in onViewCreated.
                showSigninDialog(false);
            }
        });
        // Kept for onCancelCallback, which returns to the main page when no account is confirmed.
        navigationDrawerFragment = ((MainActivity) activity).getDrawer();
    }

    public void onViewCreated(View view, Bundle savedInstanceState){
        // Either missing value counts as signed out, and firstTime then lets a sign-in without
        // remember wipe any stored pair.
        if(studentID == null || password == null) {
            firstTime = true;
            showSigninDialog(true);
        }
        else{
            loadData();
        }
    }

    private void showSigninDialog(boolean rememberEnable){
        // Each dialog gets a new DialogListener, so its remember flag starts false every time.
        SigninDialog signinDialog = new SigninDialog(new DialogListener(), getString(R.string.student_id),
                InputType.TYPE_CLASS_TEXT,getString(R.string.pe_password),rememberEnable);
        signinDialog.show(getFragmentManager(), TAG);
    }

    private void loadData(){
        loadingProgress.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {

                return contactServer();
            }

            protected void onPostExecute(String result){

                // The spinner is hidden in both outcomes before any result is shown.
                loadingProgress.setVisibility(View.INVISIBLE);

                if(result == null){
                    showData();
                }
                else{
                    // The fragment may be detached when the reply arrives, and then the toast is
                    // skipped.
                    if(getActivity() != null){
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.execute();
    }

    private String readDataFromServer(String urlString) throws IOException {

        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        try {
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            conn.setRequestProperty("Accept", "*/*");

            InputStream inputStream;

            // Non-200 replies are still read from the error stream so their JSON can be parsed; a
            // reply with no body becomes an IOException and so a connection error.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                inputStream = conn.getInputStream();
            }
            else{
                inputStream = conn.getErrorStream();
                if(inputStream == null){
                    throw new IOException("no reply body, status " + conn.getResponseCode());
                }
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line = bufferedReader.readLine()) != null){
                // Each line is rejoined with a newline, whatever line endings the server used.
                sb.append(line).append('\n');
            }
            return sb.toString();
        } finally {
            // Disconnecting in finally releases the connection on success and when an IOException
            // is thrown.
            conn.disconnect();
        }
    }

    // escapes a value for use as a query parameter
    private static String encode(String value) throws UnsupportedEncodingException {
        // Applies UTF-8 percent-encoding, so a space becomes + and & becomes %26, and a password
        // cannot split the query string; null is passed through unchanged.
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * it should not be executed in main thread
     * @return error message, if no error occurs, return null
     */
    private String contactServer(){
        try {
            String result;
            // For example, ID 2015 with password a&b gives a query ending in
            // userid=2015&pwd=a%26b.
            String url = URL_PREFIX + "userid=" + encode(temporaryStudentID) + "&pwd=" + encode(temporaryPassword);
            result = readDataFromServer(url);
            JSONObject object = new JSONObject(result);
            result = object.getString("result");
            // Only result "1" confirms the pair being tried; a failed attempt leaves the
            // previously confirmed account in place.
            if(result.equals("1")){
                studentID = temporaryStudentID;
                password = temporaryPassword;
                jsonObject = object.getJSONObject("data");
            }
            else {
                result = object.getString("msg");
                // The msg value validate_error gets its own message, and every other failure
                // shares the generic error.
                if(result.equals("validate_error")){
                    return context.getString(R.string.validation_error);
                }
                else{
                    return context.getString(R.string.error);
                }
            }
        }
        catch (IOException e){
            e.printStackTrace();
            return context.getString(R.string.connection_error);
        } catch (JSONException e) {
            e.printStackTrace();
            return context.getString(R.string.error);
        }
        return null;
    }

    private void showData(){
        try {
            String name = jsonObject.getString("name");
            // This local shadows the field, so showing the data never changes the confirmed
            // studentID.
            String studentID = jsonObject.getString("id");
            String total = jsonObject.getString("total");
            // The workout field is shown in the afternoon view.
            String afternoon = jsonObject.getString("workout");
            String morning = jsonObject.getString("morning");
            nameView.setText(name);
            studentIDView.setText(studentID);
            morningView.setText(morning);
            afternoonView.setText(afternoon);
            totalView.setText(total);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSignInAnotherAccount() {
        // Clears both the confirmed and the tried pair; stored preferences are not touched here.
        studentID = temporaryStudentID = password = temporaryPassword = null;
    }

    public class DialogListener implements SigninDialog.SigninDialogListener {

        /**
         * Carried from onSignin to onSigninSucceed, which saves credentials only when it is set.
         */
        private boolean remember = false;
        @Override
        public String onSignin(String id, String password, boolean rememberPassword) {
            temporaryStudentID = id;
            temporaryPassword = password;
            remember = rememberPassword;
            // The dialog receives contactServer's result: null on success, otherwise the message
            // to show.
            return contactServer();
        }

        @Override
        public void onSigninSucceed() {
            loadingProgress.setVisibility(View.INVISIBLE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // With remember set, the confirmed pair is saved; without it, the first prompt removes
            // any saved pair, while a later account switch leaves the saved pair unchanged.
            if(remember){
                editor.putString("pe_id", studentID);
                editor.putString("pe_password", password);
            }
            else if(firstTime) {
                editor.remove("pe_id");
                editor.remove("pe_password");
            }
            editor.commit();
            // Later sign-ins no longer clear saved credentials.
            firstTime = false;
            showData();
        }

        @Override
        public void onCancelCallback() {
            if(navigationDrawerFragment == null){
                Log.i("", "DrawerFragment is null");
            }
            else{
                // Cancelling with no confirmed account leaves nothing to show, so the drawer
                // returns to the main page; cancelling an account switch keeps the current data.
                if(studentID == null || password == null){
                    navigationDrawerFragment.goToMain();
                }
            }
        }
    }

}
