/*
 * Shows the books borrowed on a library account, fetched as JSON with a student ID and password.
 * On start it loads with credentials saved in shared preferences; if they are missing, it opens a
 * sign-in dialog. The dialog's listener sets the credentials, calls the same server routine, and
 * on success saves or clears them. contactServer leaves the book array in a shared field, and
 * showBooks turns that array into three-string rows for the adapter, so a successful contactServer
 * must come before showBooks. A pull-down repeats the load with the credentials currently held.
 */
package cn.edu.cymezo.zsdx.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.SigninDialog;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalLibrary extends ActionBarActivity {

    private static final String TAG = "Personal Library";

    private static final String URL_PREFIX = "http://s1.library-service.example:8080/njust/library.action?" +
            "query=my&";

    private ProgressBar loadingProgress;
    private ListView borrowedBooks;

    private BorrowedBooksAdapter adapter;
    private PullToRefreshListView pullToRefreshListView;

    private String passwordForLibrary;
    private String studentID;
    /**
     * True only when the screen opened without both saved credentials; it lets a first
     * unremembered sign-in remove the saved keys.
     */
    private boolean firstTime = false;
    /**
     * Rows for the adapter, each holding title, lend date and due date in that order.
     */
    private List<List<String>> booksData;
    /**
     * Book array from the last successful response, read by showBooks.
     */
    private JSONArray jsonArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_library);
        getSupportActionBar().hide();

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        ImageView loginButton = (ImageView) findViewById(R.id.right_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button reopens sign-in with the remember option off.
                showLoginDialog(false);
            }
        });

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.borrowed_book_list);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        borrowedBooks = pullToRefreshListView.getRefreshableView();

        if (adapter == null) {
            booksData = new ArrayList<>();
            adapter = new BorrowedBooksAdapter(this, booksData);
        }

        borrowedBooks.setAdapter(adapter);

        // A refresh reuses whatever credentials the fields currently hold.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBooks();
            }
        });

        final SharedPreferences settings = getSharedPreferences("pocket_nju", Context.MODE_PRIVATE);

        studentID = settings.getString("library_id", null);
        passwordForLibrary = settings.getString("library_password", null);

        // Both keys must be present to load directly; if either is missing, the user is sent to
        // sign in with remember on.
        if (studentID != null && passwordForLibrary != null) {
            loadingProgress.setVisibility(View.VISIBLE);
            loadBooks();
        } else {
            firstTime = true;
            showLoginDialog(true);
        }
    }

    private void showLoginDialog(boolean remember) {
        SigninDialog signinDialog = new SigninDialog(new DialogListener(), getString(R.string.student_id),
                InputType.TYPE_CLASS_TEXT, getString(R.string.library_password), remember);
        signinDialog.show(getSupportFragmentManager(), TAG);
    }

    private void loadBooks() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Null from contactServer means success; anything else is the message to show.
                return contactServer();
            }

            @Override
            protected void onPostExecute(String msg) {
                loadingProgress.setVisibility(View.INVISIBLE);
                if (msg == null) {
                    showBooks();
                } else {
                    Toast.makeText(PersonalLibrary.this, msg, Toast.LENGTH_LONG).show();
                }
                pullToRefreshListView.onRefreshComplete();
            }
        }.execute();
    }

    private void showBooks() {
        // Rebuilt from jsonArray on each call; an entry missing a field is skipped and the rest
        // are still shown.
        booksData.clear();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            try {
                List<String> list = new ArrayList<String>(3);
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String title = jsonObject.getString("title");
                String borrowDate = jsonObject.getString("lendDate");
                String returnDate = jsonObject.getString("dueDay");
                list.add(title);
                list.add(borrowDate);
                list.add(returnDate);
                booksData.add(list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
    }

    private String contactServer() {
        try {
            // String.valueOf turns a null ID or password into the text "null" before encoding, so
            // the request is still sent.
            String urlString = URL_PREFIX + "userid=" + URLEncoder.encode(String.valueOf(studentID), "UTF-8")
                    + "&pwd=" + URLEncoder.encode(String.valueOf(passwordForLibrary), "UTF-8");
            String data = readDataFromServer(urlString);
            JSONObject json = new JSONObject(data);

            // On success the books array is kept for showBooks, and null signals that there is no
            // error.
            if (json.getString("result").equals("1")) {
                jsonArray = json.getJSONObject("data").getJSONArray("books");
                return null;
            }

            // Any unsuccessful result drops the credentials, so cancelling the next dialog closes
            // the screen.
            studentID = null;
            passwordForLibrary = null;

            // Only the validate_error message gets its own text; other messages fall through to
            // the generic error.
            if (json.getString("msg").equals("validate_error")) {
                return getString(R.string.validation_error);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return getString(R.string.connection_error);
        } catch (JSONException e) {
            // A malformed body or a missing field, including a missing msg, ends with the generic
            // error.
            e.printStackTrace();
        }

        return getString(R.string.error);
    }

    private String readDataFromServer(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            connection.setRequestProperty("Accept", "*/*");
            InputStream inputStream = connection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();

            String inputLine;

            while ((inputLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(inputLine);
                stringBuilder.append('\n');
            }

            return stringBuilder.toString();
        } finally {
            // Disconnects whether reading succeeded or threw.
            connection.disconnect();
        }
    }

    /**
     * Receives the sign-in dialog's callbacks and updates the activity's credential fields and
     * stored preferences.
     */
    public class DialogListener implements SigninDialog.SigninDialogListener {
        private boolean remember = false;

        @Override
        public String onSignin(String username, String password, boolean keepPW) {
            studentID = username;
            passwordForLibrary = password;
            remember = keepPW;

            return contactServer();
        }

        @Override
        public void onSigninSucceed() {
            SharedPreferences settings = getSharedPreferences("pocket_nju", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            
            // With remember on, both values are saved. Otherwise a first-time sign-in removes any
            // saved keys, and a later unremembered sign-in leaves saved values untouched.
            if (remember) {
                editor.putString("library_id", studentID);
                editor.putString("library_password", passwordForLibrary);
            } else if (firstTime) {
                editor.remove("library_id");
                editor.remove("library_password");
            }
            
            editor.commit();

            firstTime = false;
            // Relies on jsonArray having been set by a successful contactServer, such as the one
            // in onSignin.
            showBooks();
        }

        @Override
        public void onCancelCallback() {
            // Closes the screen when either credential is null, for example on a first launch with
            // nothing saved or after a rejected attempt cleared them; with credentials still set,
            // cancelling keeps the list open.
            if (studentID == null || passwordForLibrary == null) {
                finish();
            }
        }
    }
}
