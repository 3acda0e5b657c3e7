/*
 * Reusable sign-in dialog whose real sign-in work is delegated to a SigninDialogListener supplied
 * by the hosting page. Tapping sign in validates both fields, locks the controls, shows the
 * progress bar and fail hint, and then calls listener.onSignin on a background thread. A null
 * result closes the dialog and calls onSigninSucceed, unless setCapthaCodeNeeded(true) was called.
 * A non-empty string is shown as a toast and an empty one is ignored. The cancel button and dialog
 * cancellation both end in onCancelCallback.
 */
package cn.edu.cymezo.zsdx.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;

public class SigninDialog extends DialogFragment {
    
    /**
     * Set only by the argument constructors. When the fragment is rebuilt through the no-argument
     * constructor it is null, and onCreateView then closes the dialog.
     */
    private SigninDialogListener listener;
    
    private EditText usernameEdit;
    private EditText passwordEdit;
    private CheckBox rememberMeCheck;
    private Button cancel;
    private Button signin;
    private ProgressBar signinProgress;
    private TextView failHintView;
    
    private String usernameHint;
    private String passwordHint;
    private String failHint;
    /**
     * Passed straight to setInputType on the username field.
     */
    private int inputType;
    private boolean remember;
    /**
     * If this is true when a sign-in finishes with null, the dialog stays open and onSigninSucceed
     * is not called. The hosting page sets it through setCapthaCodeNeeded.
     */
    private boolean capthaCodeNeeded = false;
    
    /**
     * No-argument constructor used on re-creation; it leaves listener and every hint unset.
     */
    public SigninDialog() {
    }
    
    public SigninDialog(SigninDialogListener listener, String usernameHint, int inputType, String passwordHint, boolean remember) {
        this.listener = listener;
        this.usernameHint = usernameHint;
        this.passwordHint = passwordHint;
        this.inputType = inputType;
        this.remember = remember;
    }
    
    public SigninDialog(SigninDialogListener listener, String usernameHint, int inputType, String passwordHint, String failHint, boolean remember) {
        this(listener, usernameHint, inputType, passwordHint, remember);
        this.failHint = failHint;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (listener == null) { // re-created by the system without its page's listener
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_signin, null);
        
        usernameEdit = (EditText) view.findViewById(R.id.username_edit);
        passwordEdit = (EditText) view.findViewById(R.id.password_edit);
        rememberMeCheck = (CheckBox) view.findViewById(R.id.remember_check);
        cancel = (Button) view.findViewById(R.id.cancel);
        signin = (Button) view.findViewById(R.id.signin);
        signinProgress = (ProgressBar) view.findViewById(R.id.signin_progress);
        failHintView = (TextView) view.findViewById(R.id.fail_hint);
        
        usernameEdit.setHint(usernameHint);
        usernameEdit.setInputType(inputType);
        passwordEdit.setHint(passwordHint);
        if (failHint != null) {
            failHintView.setText(failHint);
        }

        // The remember box starts checked only when an account is already signed in and the caller
        // passed remember as true.
        if(AccountInfo.signedIn && remember) {
            rememberMeCheck.setChecked(true);
        }
        rememberMeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checking the box while no account is signed in is undone at once, and the user
                // is told to log in first.
                if(!AccountInfo.signedIn && checked) {
                    rememberMeCheck.setChecked(false);
                    showMessage(getString(R.string.login_first));
                }
            }
        });
        
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the listener is told, so the callback runs with the
                // dialog already dismissed.
                dismiss();
                listener.onCancelCallback();
            }
        });
        
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<Void, Void, String>() {
                    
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

                            usernameEdit.setEnabled(false);
                            passwordEdit.setEnabled(false);
                            rememberMeCheck.setEnabled(false);
                            cancel.setEnabled(false);
                            signin.setEnabled(false);
                            signinProgress.setVisibility(View.VISIBLE);
                            // The fail hint is visible only while a request runs and is hidden
                            // again in onPostExecute. It shows failHint when one was given,
                            // otherwise the layout's text.
                            failHintView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        String username = usernameEdit.getText().toString();
                        String password = passwordEdit.getText().toString();
                        boolean remember = rememberMeCheck.isChecked();
                        
                        // listener.onSignin runs on the background thread, so the listener can do
                        // blocking work there. Its return value reaches onPostExecute unchanged.
                        return informationSupplied ? listener.onSignin(username, password, remember) : null;
                    }
                    
                    @Override
                    protected void onPostExecute(String signinResult) {
                        if (informationSupplied) {
                            usernameEdit.setEnabled(true);
                            passwordEdit.setEnabled(true);
                            rememberMeCheck.setEnabled(true);
                            cancel.setEnabled(true);
                            signin.setEnabled(true);
                            signinProgress.setVisibility(View.INVISIBLE);
                            failHintView.setVisibility(View.INVISIBLE);
                            
                            if (signinResult == null) {
                                // When capthaCodeNeeded is set, a successful result leaves the
                                // dialog open with its controls re-enabled, and no success
                                // callback is made.
                                if (!capthaCodeNeeded) {
                                    dismissAllowingStateLoss();
                                    listener.onSigninSucceed();
                                }
                            } else {
                                // An empty string counts as a failure that shows no toast; the
                                // form simply becomes editable again.
                                if (signinResult.length() > 0) {
                                    showMessage(signinResult);
                                }
                            }
                        }
                    }
                }.execute();
            }
        });
        
        return view;
    }
    
    /**
     * Contract with the hosting page: onSignin returns null for success or a message otherwise,
     * onSigninSucceed follows a successful close, and onCancelCallback follows the cancel button
     * or dialog cancellation.
     */
    public interface SigninDialogListener {
        public String onSignin(String username, String password, boolean remember);
        public void onSigninSucceed();
        public void onCancelCallback();
    }
    
    public void setCapthaCodeNeeded(boolean capthaCodeNeeded) {
        this.capthaCodeNeeded = capthaCodeNeeded;
    }
    
    public SigninDialogListener getListener() {
        return listener;
    }
    
    /**
     * Runs when the dialog is cancelled, for example by the back key. Touches outside cannot
     * trigger it because onCreateDialog disables that.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onCancelCallback();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.login);
        // Keeps a stray tap outside from cancelling the dialog while the user is typing
        // credentials.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    /**
     * getActivity() is null once the fragment is detached, for example if the task finishes after
     * the dialog closed, so no toast is shown then.
     */
    private void showMessage(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

}
