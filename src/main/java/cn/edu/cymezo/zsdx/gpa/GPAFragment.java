/*
 * Signs the user into the grade service, lists the terms it returns, and opens CourseListActivity
 * for the chosen term. Credentials come from the SharedPreferences given to the constructor or
 * read in onAttach. onViewCreated then either opens SigninDialog or calls loadTerms. Each request
 * sends the temporary id and password, and parseResult copies them into the confirmed pair only
 * when the server returns a term array. When data is not an array, parseResult posts a
 * CapthaDialog to the main thread, and that dialog's onNetworkResult goes back through parseResult
 * and handleResult. handleResult finishes either through the sign-in dialog listener, which saves
 * or removes the credentials, or directly with showTerms, which fills the wheel and the urls
 * array.
 */
package cn.edu.cymezo.zsdx.gpa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.AccountInfo;
import cn.edu.cymezo.zsdx.account.CapthaDialog;
import cn.edu.cymezo.zsdx.account.SharedPreferenceNames;
import cn.edu.cymezo.zsdx.account.SigninDialog;
import cn.edu.cymezo.zsdx.drawer.NavigationDrawerFragment;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;
import cn.edu.cymezo.zsdx.utils.WheelTextAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.WheelViewAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPA查询功能主控制类：首先对某个用户输入的学号和密码进行确认，确认后自动显示所有的学期，
 * 用户选择一个学期后，点击查询进入课程列表界面显示详细信息
 *
 */
public class GPAFragment
        extends Fragment
        implements AccountInfo.OnSignInAnotherAccountListener, CapthaDialog.OnCapthaListener {
    private static final String TAG = "GPA";
    // URL的前半部分
    private static final String TERM_URL_PREFIX =
            "http://s1.school-portal.example:8080/campus/grade.action?query=list&";
    private WheelViewAdapter adapter;
    // 之前没有保存过账号时为true，用于登录成功后决定是否清除保存的账号
    private boolean firstTime = false;
    private WheelView termPicker;
    private String capthaImageData;
    /**
     * The same list object is given to WheelTextAdapter. showTerms clears and refills it in place,
     * so the adapter sees new names once the wheel is invalidated.
     */
    private List<String> terms;
    /**
     * Set by parseResult and read by handleResult and DialogListener.onSignin to tell a captcha
     * request apart from success, since both return null.
     */
    private boolean isCaptha;
    // 服务器返回的学期列表
    private JSONArray jsonArray;
    private ImageView queryButton;
    private ProgressBar loadProgress;
    // 学生ID和密码的真实值，是最终保存在硬盘上的值
    private String studentID;
    private String password;
    // 临时学生ID和密码，是登录时用户输入的但未经验证的ID和密码
    private String temporaryStudentID;
    private String temporaryPassword;
    private SharedPreferences sharedPreferences;
    private SigninDialog signinDialog;
    /**
     * urls[i] is the request url for terms.get(i). It stays null until the first showTerms, and
     * onViewCreated treats a non-null value as terms already loaded.
     */
    private String[] urls;
    private NavigationDrawerFragment navigationDrawerFragment;
    // 用于后台线程取字符串，界面离开后仍可用
    private Context context;

    // 系统重建界面时用这个构造函数，onAttach中再读取保存的账号
    public GPAFragment() {
        // Registered so that switching accounts clears every stored credential in this fragment.
        AccountInfo.addOnSignInAnotherAccountListener(this);

        terms = new ArrayList<>();
    }

    public GPAFragment(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;

        studentID = sharedPreferences.getString("gpa_id", null);
        password = sharedPreferences.getString("gpa_password", null);
        // The temporary pair starts equal to the saved pair, so loadTerms sends the saved account.
        temporaryStudentID = studentID;
        temporaryPassword = password;

        AccountInfo.addOnSignInAnotherAccountListener(this);

        terms = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gpa, null);

        termPicker = (WheelView) view.findViewById(R.id.term_picker);
        queryButton = (ImageView) view.findViewById(R.id.query_button);
        loadProgress = (ProgressBar) view.findViewById(R.id.loading_progress);

        adapter = new WheelTextAdapter(terms, getActivity());
        termPicker.setViewAdapter(adapter);

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel position indexes urls, which showTerms filled in the same order as the
                // names.
                int index = termPicker.getCurrentItem();
                Intent intent = new Intent(getActivity(), CourseListActivity.class);
                intent.putExtra("student_id", studentID);
                intent.putExtra("password", password);
                intent.putExtra("url", urls[index]);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        // sharedPreferences is null only after the no-argument constructor, so the saved account
        // is read here instead.
        if (sharedPreferences == null) {
            sharedPreferences = activity.getSharedPreferences(SharedPreferenceNames.PREF_NAME, Context.MODE_PRIVATE);
            temporaryStudentID = studentID = sharedPreferences.getString("gpa_id", null);
            temporaryPassword = password = sharedPreferences.getString("gpa_password", null);
        }
        activity.setTitle(R.drawable.gpa_title);

        ((MainActivity) activity).setRightButton(R.drawable.unsigned_in,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The right button lets an already signed-in user sign in again, with
                        // false passed as remember.
                        showSigninDialog(false);
                    }
                });
        navigationDrawerFragment = ((MainActivity) activity).getDrawer();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A missing id or password counts as never signed in. firstTime lets onSigninSucceed clear
        // saved values if the user does not choose to remember them.
        if (studentID == null || password == null) {
            // 说明之前没有登录过
            firstTime = true;
            showSigninDialog(true);
        } else {
            // 说明登陆过了
            if (urls == null) {
                loadTerms();
            } else {
                // 这种情况不需要从网络上更新
                loadProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showSigninDialog(boolean remember) {
        // After this the signinDialog field stays non-null, which switches handleResult and
        // onCancel to their dialog paths.
        signinDialog = new SigninDialog(
                new DialogListener(),
                getString(R.string.student_id),
                InputType.TYPE_CLASS_NUMBER,
                getString(R.string.password_for_dean),
                remember
        );
        signinDialog.show(getFragmentManager(), TAG);
    }

    /**
     * contactServer runs on the background thread, so parseResult updates jsonArray, isCaptha and
     * the confirmed credentials before onPostExecute runs.
     */
    private void loadTerms(final String url) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                loadProgress.setVisibility(View.VISIBLE);
                queryButton.setEnabled(false);
            }

            @Override
            protected String doInBackground(Void... voids) {
                return contactServer(url);
            }

            @Override
            protected void onPostExecute(String result) {
                // 加载时已离开本界面则不再显示
                if (getActivity() != null) {
                    handleResult(result);
                }
            }
        }.execute();
    }

    /**
     * Uses the temporary pair, which equals the saved pair unless a dialog sign-in has changed it.
     */
    private void loadTerms() {
        String loginURL = TERM_URL_PREFIX +
                "userid=" + encode(temporaryStudentID) + "&pwd=" + encode(temporaryPassword);
        loadTerms(loginURL);
    }

    // 学号和密码经URL编码后放入查询串，null仍写作"null"
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private String contactServer() {
        String loginURL = TERM_URL_PREFIX +
                "userid=" + encode(temporaryStudentID) + "&pwd=" + encode(temporaryPassword);
        return contactServer(loginURL);
    }

    /**
     * An IOException maps to the connection error text and a JSONException to the generic error.
     * The application context is used so these strings still resolve after the fragment detaches.
     */
    private String contactServer(String loginURL) {
        try {
            String requestResult = HTTPHelp.getInstance().httpGet(loginURL);
            JSONObject jsonObject = new JSONObject(requestResult);
            return parseResult(jsonObject);
        } catch (IOException e) {
            e.printStackTrace();
            return context.getString(R.string.connection_error);
        } catch (JSONException e) {
            e.printStackTrace();
            return context.getString(R.string.error);
        }
    }

    // 返回null表示成功或需要输入验证码，否则返回错误消息
    private String parseResult(JSONObject jsonObject) {
        try {
            if (jsonObject.getString("result").equals("1")) {
                try {
                    // If data is not an array this throws before any field changes, so jsonArray
                    // and the confirmed credentials keep their previous values.
                    jsonArray = jsonObject.getJSONArray("data");
                    isCaptha = false;
                    studentID = temporaryStudentID;
                    password = temporaryPassword;
                    return null;
                } catch (JSONException e) {
                    // data不是数组时为验证码图片数据
                    capthaImageData = jsonObject.getString("data");
                    isCaptha = true;
                    // 交给界面线程，请求期间离开了本界面时也不出错
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded())
                                return;
                            // The url is rebuilt from the temporary pair when the post runs, and
                            // CapthaDialog receives it ending in "&vcode=" so the typed code can
                            // be appended.
                            String loginURL = TERM_URL_PREFIX +
                                    "userid=" + encode(temporaryStudentID) + "&pwd=" + encode(temporaryPassword);
                            CapthaDialog dialog = new CapthaDialog(loginURL + "&vcode=",
                                    capthaImageData, GPAFragment.this);
                            dialog.show(getFragmentManager().beginTransaction(), "");
                        }
                    });
                    return null;
                }
            }
            // Only msg "validate_error" has its own message. Any other failure, or a missing msg
            // key, returns the generic error.
            if (jsonObject.getString("msg").equals("validate_error")) {
                return context.getString(R.string.validation_error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return context.getString(R.string.error);
    }

    // 返回值是true表示成功获得了学期列表，返回false表示出错或需要等待验证码输入
    private boolean handleResult(String msg) {
        loadProgress.setVisibility(View.INVISIBLE);

        if (msg != null) {
            showMessage(msg);

            // 如果是验证码错误，则重新显示加载界面
            if (msg.equals(getString(R.string.validation_error))) {
                // 如果不是验证码对话框中出现的验证码错误，则需要重新显示加载界面
                if (signinDialog == null) {
                    loadTerms();
                }
            }
        } else if (isCaptha) {
            // 只需要继续刷新界面即可，应该会导致“加载”界面的显示
            loadProgress.setVisibility(View.VISIBLE);
        } else {
            queryButton.setEnabled(true);
            if (signinDialog != null) {
                // With the dialog open, onSigninSucceed saves the prefs and calls showTerms.
                // Without it, showTerms runs directly below.
                signinDialog.getListener().onSigninSucceed();
                // dismissAllowingStateLoss avoids the IllegalStateException a normal dismiss
                // throws if the result arrives after the activity saved its state.
                signinDialog.dismissAllowingStateLoss();
            } else {
                showTerms();
            }
            return true;
        }
        return false;
    }

    private void showTerms() {
        // 加入学期列表
        terms.clear();
        int length = jsonArray.length();
        // urls is reallocated to match the new list. A malformed entry is logged and skipped.
        urls = new String[length];
        for (int i = 0; i < length; ++i) {
            try {
                JSONObject term = jsonArray.getJSONObject(i);
                String termName = term.getString("termName");
                terms.add(termName);

                urls[i] = term.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 更新
        termPicker.invalidateWheel(true);
        loadProgress.setVisibility(View.INVISIBLE);
    }

    private void showMessage(String msg) {
        if (getActivity() != null)
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    // 监听用户切换用户登录事件
    @Override
    public void onSignInAnotherAccount() {
        // With both pairs cleared, the next onViewCreated treats the user as never signed in and
        // opens the sign-in dialog.
        temporaryPassword = null;
        temporaryStudentID = null;
        password = null;
        studentID = null;
    }

    @Override
    public void onNetworkResult(JSONObject jsonObject) {
        // The captcha reply is parsed like a normal login response, so a repeated captcha demand
        // sets isCaptha again and posts another dialog.
        String result = parseResult(jsonObject);
        handleResult(result);
    }

    @Override
    public void onCancel() {
        // 没有登录对话框时返回主界面
        // TODO: 应该将本Fragment状态保存起来，下次切换进来时就显示该状态而不必再弹出对话框
        if (signinDialog == null)
            navigationDrawerFragment.goToMain();
    }

    public class DialogListener implements SigninDialog.SigninDialogListener {
        /**
         * Held from onSignin until onSigninSucceed decides whether to save the credentials.
         */
        private boolean remember;

        @Override
        public String onSignin(String studentNumber, String password, boolean remember) {
            temporaryStudentID = studentNumber;
            temporaryPassword = password;
            this.remember = remember;
            // The request runs synchronously, so isCaptha is already updated when it is passed to
            // the dialog on the next line.
            String result = contactServer();
            signinDialog.setCapthaCodeNeeded(isCaptha);
            return result;
        }

        @Override
        public void onSigninSucceed() {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // 表示记住
            if (remember) {
                // These are the confirmed values, which parseResult set from the temporary pair on
                // success.
                editor.putString("gpa_id", studentID);
                editor.putString("gpa_password", password);
            }
            // 表示不需要记住且是初次登录
            else if (firstTime) {
                editor.remove("gpa_id");
                editor.remove("gpa_password");
            }
            editor.commit();
            // Clearing firstTime keeps later sign-ins without remember from removing an account
            // that is saved.
            firstTime = false;
            showTerms();
        }

        @Override
        public void onCancelCallback() {
            // Cancelling returns to the main screen only when no confirmed account exists; a user
            // already signed in stays on the term list.
            if (navigationDrawerFragment == null)
                Log.i("", "DrawerFragment is null");
            else if (studentID == null || password == null) {
                navigationDrawerFragment.goToMain();
            }
        }
    }
}
