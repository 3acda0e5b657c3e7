/*
 * Dialog in which a signed-in user offers help with someone's delivery request. It shows a notice
 * built from the requester's nickname, collects a real name and phone number, and sends them with
 * the user's account details in one GET request. The express id and nickname travel through
 * fragment arguments. The form is disabled while an AsyncTask contacts the server. A "1" result
 * dismisses the dialog with a success toast; any other outcome shows the server's message or an
 * error string.
 */
package cn.edu.cymezo.zsdx.delivery;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.AccountInfo;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpDialog extends DialogFragment {
    private EditText realNameEdit;
    private EditText phoneNumberEdit;
    private String expressID;
    private String nickName;
    private ProgressBar loadingProgress;

    /**
     * The request parameters are appended to this prefix by contactServer, each one joined with
     * '&'.
     */
    private static final String URL_PREFIX = "http://s1.delivery.example:8080" +
            "/njust/express.action" +
            "?query=help&";

    public HelpDialog() {
    }

    public HelpDialog(String expressID, String nickName) {
        // Kept as arguments, so the dialog the system re-creates through the empty constructor has them.
        Bundle arguments = new Bundle();
        arguments.putString("express_id", expressID);
        arguments.putString("nickname", nickName);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read from the arguments rather than kept from the constructor, because only the
        // arguments survive re-creation of the dialog.
        expressID = getArguments().getString("express_id");
        nickName = getArguments().getString("nickname");
        View view = inflater.inflate(R.layout.dialog_help_delivery, null);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        realNameEdit = (EditText)view.findViewById(R.id.real_name_edit);
        phoneNumberEdit = (EditText)view.findViewById(R.id.phone_number_edit);

        TextView claimView = (TextView)view.findViewById(R.id.safety_claim);

        String claim = String.format(getString(R.string.safety_claim), nickName, nickName);
        claimView.setText(claim);

        Button helpButton = (Button)view.findViewById(R.id.help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String realName = realNameEdit.getText().toString();
                String phoneNumber = phoneNumberEdit.getText().toString();

                // Only emptiness is checked; any non-empty name or number is sent as typed, apart
                // from URL encoding.
                if (realName.length() < 1) {
                    showMessage(getString(R.string.real_name_empty));
                } else if (phoneNumber.length() < 1) {
                    showMessage(getString(R.string.phone_number_empty));
                } else {
                    new AsyncTask<Void, Void, String>() {
                        // Taken while attached: the strings are still looked up after the dialog is gone.
                        private final Context context = getActivity();

                        @Override
                        protected void onPreExecute() {
                            // Disabling the inputs and the button while the request is pending
                            // blocks a second submission of the same form.
                            realNameEdit.setEnabled(false);
                            phoneNumberEdit.setEnabled(false);
                            helpButton.setEnabled(false);
                            loadingProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected String doInBackground(Void... params) {
                            return contactServer();
                        }

                        @Override
                        protected void onPostExecute(String message) {
                            realNameEdit.setEnabled(true);
                            phoneNumberEdit.setEnabled(true);
                            helpButton.setEnabled(true);
                            loadingProgress.setVisibility(View.INVISIBLE);

                            if (message == null) {
                                // After a rotation this instance is replaced and no longer in a fragment manager.
                                if (isAdded())
                                    dismiss();
                                // The captured context is used because the fragment may have no
                                // activity by now; showMessage itself drops the toast when the
                                // fragment is detached.
                                showMessage(context.getString(R.string.help_success));
                            } else {
                                showMessage(message);
                            }
                        }

                        private String contactServer() {
                            try {
                                // realname, phone and department are URL-encoded, while user id,
                                // express id and gender are inserted as they are; a real name
                                // typed as "ab cd" is sent as realname=ab+cd.
                                String url = URL_PREFIX + "user_id=" + AccountInfo.userID +
                                        "&express_id=" + expressID +
                                        "&realname=" + encode(realName) +
                                        "&phone=" + encode(phoneNumber) +
                                        "&sex=" + AccountInfo.gender +
                                        "&department=" + encode(AccountInfo.department);
                                String data = HTTPHelp.getInstance().httpGet(url);
                                JSONObject jsonObject = new JSONObject(data);
                                String result = jsonObject.getString("result");
                                // "1" means success and returns null, and "0" returns the server's
                                // msg text; any other value, a missing key or malformed JSON
                                // reaches the generic error string at the end.
                                if (result.equals("1")) {
                                    return null;
                                } else if (result.equals("0")) {
                                    return jsonObject.getString("msg");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Network failure is reported with the connection error text
                                // rather than the generic one.
                                return context.getString(R.string.connection_error);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return context.getString(R.string.error);
                        }
                    }.execute();
                }
            }
        });

        return view;
    }

    /**
     * Form-encodes in UTF-8, so "a&b" becomes "a%26b"; the empty default is returned only if UTF-8
     * were unsupported.
     */
    private String encode(String string) {
        String output = "";
        try {
            output = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return output;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.good_man));
        return  dialog;
    }

    /**
     * A toast needs a context, so messages are dropped silently once the fragment is detached.
     */
    private void showMessage(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
}
