/*
 * Lets a signed-in user type feedback and send it to the campus server as a GET request in the
 * background. Each onResume reads the stored username, and if AccountInfo reports no sign-in it
 * opens SigninActivity with request code 1. Cancelling that sign-in sends the user to the main
 * screen through the drawer fragment captured in onAttach. The submit button hides the keyboard,
 * disables itself and calls sendFeedback. Its AsyncTask encodes the text and user id into the
 * query, calls contactServer, then re-enables the button and shows a result toast.
 */
package cn.edu.cymezo.zsdx.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.AccountInfo;
import cn.edu.cymezo.zsdx.account.SigninActivity;
import cn.edu.cymezo.zsdx.drawer.NavigationDrawerFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 联系我们界面
 *
 */
public class ContactUsFragment extends Fragment {
    private static final String TAG = "Contact Us";

    /**
     * The prefix already ends in "&", so sendFeedback appends its parameters with no extra
     * separator.
     */
    private static final String URL_PREFIX =
            "http://s1.school-portal.example:8080/campus/feedback.action?query=submit&";

    private Button button;
    private EditText feedbackEdit;
    private NavigationDrawerFragment drawerFragment;
    private ProgressBar loadingProgress;
    /**
     * This is read again in every onResume and may be null, in which case String.valueOf puts the
     * text "null" in the request.
     */
    private String username;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        feedbackEdit = (EditText) view.findViewById(R.id.feedback_edit);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        button = (Button) view.findViewById(R.id.feedback_submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(feedbackEdit.getWindowToken(), 0);

                String text = feedbackEdit.getText().toString();
                // Empty input does nothing, while any single character, whitespace included, is
                // sent. The button stays disabled until onPostExecute, so repeated taps cannot
                // start overlapping requests.
                if (text.length() >= 1) {
                    button.setEnabled(false);
                    sendFeedback(text);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the launch in onResume. Leaving sign-in without finishing returns
        // the user to the main screen instead of this page.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            drawerFragment.goToMain();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The value is re-read on each resume so that a sign-in just completed in SigninActivity
        // is picked up when the fragment comes back.
        username = getActivity().getSharedPreferences("pocket_nju", Context.MODE_PRIVATE).getString("username", null);

        if (!AccountInfo.signedIn) {
            Intent intent = new Intent(getActivity(), SigninActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setTitle(R.drawable.contact_us_title);

        ((MainActivity) activity).setRightButton(-1, null);
        // The casts require the host to be MainActivity. The drawer is kept for onActivityResult.
        drawerFragment = ((MainActivity) activity).getDrawer();
    }

    private void sendFeedback(final String feedback) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // UTF-8 URL encoding keeps spaces, "&" and non-ASCII text inside the content
                    // value; for example "a&b" is sent as "a%26b".
                    String urlString = URL_PREFIX + "content=" + URLEncoder.encode(feedback, "UTF-8")
                            + "&user_id=" + URLEncoder.encode(String.valueOf(username), "UTF-8");
                    contactServer(urlString);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The Boolean means "connection error", so true is the failure result.
                    // HttpURLConnection.getInputStream also throws an IOException for error status
                    // codes, so those land here too.
                    return true;
                }
                // The response body is not checked, so any readable reply counts as a successful
                // submission.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean connectionError) {
                button.setEnabled(true);
                loadingProgress.setVisibility(View.INVISIBLE);

                if (connectionError) {
                    // The fragment may have been detached while the request ran, and getString
                    // would then fail, so the toast is skipped.
                    if (getActivity() != null) {
                        String errorText = getString(R.string.connection_error);
                        Toast.makeText(getActivity(), errorText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The text is cleared only on success, so feedback that failed to send stays
                    // in the box for a retry.
                    feedbackEdit.setText("");
                    if (getActivity() != null) {
                        String successText = getString(R.string.feedback_successful);
                        Toast.makeText(getActivity(), successText, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.execute();
    }

    /**
     * Reads the whole body line by line and joins the lines with '\n', so there is a trailing
     * newline whenever at least one line was read. The finally block disconnects whether reading
     * succeeds or throws.
     */
    private String contactServer(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            urlConnection.setRequestProperty("Accept", "*/*");

            InputStream in = urlConnection.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(in));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = input.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }
            return response.toString();
        } finally {
            urlConnection.disconnect();
        }
    }
}
