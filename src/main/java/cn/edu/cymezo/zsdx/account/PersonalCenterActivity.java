/*
 * Lets a signed-in user edit their profile (birthday, password and avatar) and submit the changes
 * to the account server. onCreate fills the views from the static AccountInfo fields and wires
 * every button. Picking an avatar writes a cropped image to a temp file, which onActivityResult
 * reads back before starting a background Base64 encoding task. The save button builds the request
 * parameters and either submits at once or, if encoding is still running, shows a dialog and lets
 * the encoding task add the avatar and submit when it finishes. A successful reply copies the new
 * values into AccountInfo and closes the screen.
 */
package cn.edu.cymezo.zsdx.account;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.Base64;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterActivity extends ActionBarActivity {

    private static final int SUCCESS = 1;
    private static final int FAIL = 0;
    /**
     * Width and height in pixels asked of the picker's crop, so a picked avatar comes back as a
     * 512 by 512 square.
     */
    private static final int AVATAR_SIZE = 512;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQ_CODE_PICK_IMAGE = 100; //图像返回码
    private static final int REQUEST_CODE = 1;
    private static final String URL = "http://s1.app-server.example:8080/njust/login.action";
    /**
     * Static, so it is computed once per process from the first instance's files directory, giving
     * something like "<filesDir>/caches/".
     */
    private static String PATH;
    private Uri imageUri;
    /**
     * Created in onCreate; the picker writes the cropped PNG here through imageUri, and
     * onActivityResult deletes it after every result.
     */
    private File tempFile;
    /**
     * Null until the first image is picked; its status decides whether a save must wait for
     * encoding.
     */
    private AsyncTask<Void,Void,Void> encodingTask;
    private ProgressDialog progressDialog;

    /**
     * Set by the save click while encoding is still running and cleared by the encoding task's
     * onPostExecute, which then submits.
     */
    private Boolean waitingForEncoding = false;

    /**
     * Base64 text of the picked avatar as a PNG, assigned on the encoding task's background
     * thread.
     */
    private String encodedAvatar;

    private ImageView signoutButton;
    private ImageView birthdayButton;

    private ImageView avatar;

    private TextView nicknameEdit;

    private TextView studentIDEdit;

    private TextView departmentEdit;

    private EditText passwordEdit;

    private EditText confirmEdit;

    private Bitmap roundShapedAvatar;

    /**
     * Picked avatar before rounding, null until an image is chosen; it is encoded for upload and
     * copied into AccountInfo only after a successful save.
     */
    private Bitmap userAvatar;

    /**
     * Held as "yyyy-MM-dd" from the end of onCreate on; sent as the birthday parameter and copied
     * to AccountInfo on success.
     */
    private String birthday;

    /**
     * Rebuilt on every save click; the encoding task may append the avatar before doModify, and
     * contactServer posts whatever the list holds.
     */
    private List<NameValuePair> parameters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);

        if (PATH == null) {
            PATH = getFilesDir().getAbsolutePath() + "/caches/";
        }

        // If the temp file cannot be created, the failure is only printed and tempFile and
        // imageUri stay null.
        try {
            File outputDir = new File(PATH);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            tempFile = File.createTempFile("temp_avatar", ".png", outputDir);
            imageUri = Uri.fromFile(tempFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Needs AccountInfo.avatar to be a loaded bitmap, because getRoundedShape reads its width
        // and height.
        if (roundShapedAvatar == null) {
            roundShapedAvatar = getRoundedShape(AccountInfo.avatar); //绘制顶部圆形头像
        }

        signoutButton = (ImageView) findViewById(R.id.signout);
        birthdayButton = (ImageView) findViewById(R.id.birthday);
        avatar = (ImageView) findViewById(R.id.avatar_image);
        nicknameEdit = (TextView) findViewById(R.id.nickname);
        studentIDEdit = (TextView) findViewById(R.id.student_id);
        departmentEdit = (TextView) findViewById(R.id.department);
        passwordEdit = (EditText) findViewById(R.id.password);
        confirmEdit = (EditText) findViewById(R.id.confirm);

        avatar.setImageBitmap(roundShapedAvatar);
        nicknameEdit.setText(AccountInfo.nickName);
        studentIDEdit.setText(AccountInfo.studentID);
        departmentEdit.setText(AccountInfo.department);

        //去掉系统自带顶部栏
        getSupportActionBar().hide();

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        ImageView saveButton = (ImageView) findViewById(R.id.right_button);

        //返回键
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //退出登录
        signoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountInfo.signOut(PersonalCenterActivity.this);
                onBackPressed();
            }
        });

        //确定修改账户信息
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEdit.getText().toString();
                String confirm = confirmEdit.getText().toString();

                // An empty new-password field means "keep the current one", so the stored
                // AccountInfo.password is sent and the confirm field is not checked.
                if (password.length() >= 1) {
                    if (!confirm.equals(password)) {
                        showMessage(R.string.password_not_correspond);
                        return;
                    }
                } else {
                    password = AccountInfo.password;
                }

                parameters = new ArrayList<NameValuePair>();

                parameters.add(new BasicNameValuePair("query", "updateprofile"));
                parameters.add(new BasicNameValuePair("school", "hhu"));
                parameters.add(new BasicNameValuePair("user_id", AccountInfo.userID + ""));
                parameters.add(new BasicNameValuePair("birthday", birthday));
                parameters.add(new BasicNameValuePair("pwd", password));


                // The avatar is added here only if encoding is already done; otherwise the
                // encoding task's onPostExecute adds it before submitting.
                if (encodedAvatar != null && encodingTask.getStatus() == AsyncTask.Status.FINISHED) { //编码未完成时由编码任务加入新头像
                        parameters.add(new BasicNameValuePair("avatar", encodedAvatar));
                }

                synchronized (waitingForEncoding) {
                    // No pending encoding, including the case where no image was ever picked,
                    // leads straight to doModify; a running task instead gets a non-cancelable
                    // dialog and the submit is deferred.
                    if (encodingTask != null &&
                            encodingTask.getStatus() != AsyncTask.Status.FINISHED) { //如果编码还没完成就显示进度条。
                        waitingForEncoding = true;
                        progressDialog = new ProgressDialog(PersonalCenterActivity.this);
                        progressDialog.setTitle(getString(R.string.processing));
                        progressDialog.setMessage(getString(R.string.wait));
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show(); //显示进度条
                    } else {
                        doModify();
                    }
                }
            }
        });

        //打开本地图库
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");

                // Asks the picker for a square 512 by 512 crop written as PNG to imageUri rather
                // than returned inside the result intent.
                photoPickerIntent.putExtra("crop", "true");
                photoPickerIntent.putExtra("aspectX", 1);
                photoPickerIntent.putExtra("aspectY", 1);
                photoPickerIntent.putExtra("outputX", AVATAR_SIZE);
                photoPickerIntent.putExtra("outputY", AVATAR_SIZE);
                photoPickerIntent.putExtra("scale", "false");
                photoPickerIntent.putExtra("return-data", "false");
                photoPickerIntent.putExtra("outputFormat",
                        Bitmap.CompressFormat.PNG.toString());
                photoPickerIntent.putExtra("output", imageUri);
                startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE);
            }
        });

        //设定出生日期
        birthdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int year,month,date;

                // Opens the picker on the birthday currently held; DatePickerDialog months are
                // zero-based, so "1995-03-07" becomes year 1995, month 2, day 7.
                String[] startDateParts = birthday.split(" ")[0].split("-");

                year = Integer.parseInt(startDateParts[0]);
                month = Integer.parseInt(startDateParts[1]);
                date = Integer.parseInt(startDateParts[2]);

                Dialog dialog = new DatePickerDialog(PersonalCenterActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only the local field changes here; for example picking 1995, month 2,
                        // day 7 stores "1995-03-07", which reaches the server only on save.
                        birthday = toDigits(year,4) + "-" + toDigits(monthOfYear + 1,2) + "-" + toDigits(dayOfMonth, 2);
                    }
                },year,month - 1,date);

                dialog.show();
            }
        });

        //初始化出生日期
        String[] parts = AccountInfo.birthday.split(" ")[0].split("-");

        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int date = Integer.parseInt(parts[2]);

        birthday = toDigits(year,4) + "-" + toDigits(month,2) + "-" + toDigits(date, 2);

    }

    private void showMessage(int messageID) { //显示提示消息
        Toast.makeText(this, getString(messageID), Toast.LENGTH_LONG).show();
    }

    /**
     * Left-pads with zeros up to the given width and never truncates: toDigits(7, 2) gives "07"
     * and toDigits(12345, 4) gives "12345".
     */
    private String toDigits(int target, int digits) { //日期转换
        String result = target + "";

        int length = result.length();

        for (int restDigits = digits - length; restDigits > 0; --restDigits) {
            result = "0" + result;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case REQ_CODE_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    try {
                        Bitmap selectedImageBitmap;
                        InputStream inputStream = getContentResolver().openInputStream(imageUri);
                        selectedImageBitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();

                        avatar.setImageBitmap(getRoundedShape(selectedImageBitmap)); //绘制圆形头像并显示
                        userAvatar = selectedImageBitmap;

                        startEncodeTask(); //开始编码头像
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
        // Runs for every request code and result, including a cancelled pick, so the temp file
        // never outlives one round trip.
        if (tempFile.exists()) { //删除已读取的缓存
            tempFile.delete();
        }
    }

    /**
     * Paints the bitmap through a clamping shader into a circle on a transparent ARGB_8888 canvas
     * of the same size; a 512 by 512 image gives center (256, 256) and radius 256, and a wider
     * than tall image loses the parts outside the circle.
     */
    private Bitmap getRoundedShape(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(output);
        canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint); //设定圆点为中心点，
        //半径为宽度的一半
        return output;
    }

    /**
     * Each pick replaces encodingTask with a new one; from Honeycomb on it runs on the thread pool
     * so it is not queued behind other AsyncTasks on the serial executor.
     */
    private void startEncodeTask() {
        encodingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                encodedAvatar = encodeAvatar();
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                synchronized (waitingForEncoding) {
                    // Only when a save is waiting does this dismiss its dialog, add the avatar and
                    // submit; otherwise the result simply stays in encodedAvatar for the next save
                    // click.
                    if (waitingForEncoding) {
                        waitingForEncoding = false;
                        progressDialog.dismiss();
                        parameters.add(new BasicNameValuePair("avatar", encodedAvatar));
                        doModify();
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            encodingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            encodingTask.execute((Void[]) null);
        }
    }

    /**
     * PNG is lossless, so the quality argument does not shrink the data; with no picked image the
     * result is null.
     */
    private String encodeAvatar() {
        String encodedAvatar = null;

        if (userAvatar != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            userAvatar.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] buff = baos.toByteArray();
            encodedAvatar = Base64.encodeBytes(buff); //编码
        }
        return encodedAvatar;
    }

    /**
     * Shows its own progress dialog (a local field shadowing the activity's), posts in the
     * background, and toasts the string resource id that contactServer returns.
     */
    private void doModify() { //修改账户信息
        new AsyncTask<Void, Void, Integer>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(PersonalCenterActivity.this);
                progressDialog.setTitle(getString(R.string.uploading));
                progressDialog.setMessage(getString(R.string.wait));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return contactServer(URL);
            }

            @Override
            protected void onPostExecute(Integer message) {
                progressDialog.dismiss();
                showMessage(message);
                // Only a success updates AccountInfo and closes the screen; the password is
                // written to preferences only when a "password" entry already exists there, and is
                // never newly created.
                if (message == R.string.modify_success) {
                    AccountInfo.birthday = birthday;
                    if (passwordEdit.getText().length() > 0) {
                        AccountInfo.password = passwordEdit.getText().toString();
                        SharedPreferences preferences = getSharedPreferences("pocket_nju", MODE_PRIVATE);
                        if (preferences.contains("password"))
                            preferences.edit().putString("password", AccountInfo.password).commit();
                    }
                    if (userAvatar != null) {
                        AccountInfo.avatar = userAvatar;
                    }
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Returns a string resource id, not a code: a result of "1" maps to success and any other
     * value to failure, an IOException to a connection error, and an unparsable reply or one with
     * no "result" key to a generic error.
     */
    private int contactServer(String url) {
        int result;
        try {
            String responseString = HTTPHelp.getInstance().postPage(url, parameters);
            JSONObject jsonObject = new JSONObject(responseString);
            String resultString = jsonObject.getString("result");
            if (resultString.equals("1")) {
                result = R.string.modify_success;
            } else {
                result = R.string.modify_fail;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = R.string.connection_error;
        } catch (JSONException e) {
            e.printStackTrace();
            result = R.string.error;
        }
        return result;
    }
}
