/*
 * Signup step that collects an avatar, a nickname and a birthday. It forwards them, together with
 * the student_id, department and gender extras it received, to SignupPasswordActivity. Picking an
 * avatar launches a cropping image picker that writes into a temporary PNG. The picked image is
 * shown as a circle and Base64-encoded as PNG on a background task into Cache.cachedObject. If
 * next is tapped while encoding still runs, a blocking progress dialog appears and the task's
 * onPostExecute continues the signup. Result code 1 from the next step is passed back to the
 * caller, and back returns 0.
 */
package cn.edu.cymezo.zsdx.account;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.Base64;
import cn.edu.cymezo.zsdx.utils.Cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class SignupAvatarActivity extends ActionBarActivity {

    private ImageView avatarView;
    private EditText nicknameEdit;
    private TextView birthdayPicker;
    private Bitmap defaultAvatar;
    
    /**
     * Request code for the image picker. REQUEST_CODE (1) is used for the next signup step, and
     * onActivityResult tells the two apart.
     */
    private static final int REQ_CODE_PICK_IMAGE = 100;
    /**
     * Requested crop width and height in pixels, giving a square avatar.
     */
    private static final int AVATAR_SIZE = 512;
    private File tempFile;
    private Uri imageUri;
    /**
     * Cache directory under the app's files dir. Being static, it is computed once per process and
     * shared by every instance.
     */
    private static String PATH;
    
    private Bitmap userAvatar;
    private String birthday;
    /**
     * Set only when next is tapped during encoding. The encoding task's onPostExecute clears it
     * and calls proceedSignUp, so the signup continues once for that tap.
     */
    private Boolean waitingForEncoding = false;
    
    private AsyncTask<Void, Void, Void> encodingTask;
    private ProgressDialog progressDialog;
    
    private static final int REQUEST_CODE = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_avatar);

        if(PATH == null) {
            PATH = getFilesDir().getAbsolutePath() + "/caches/";
        }
        try {
            File outputDir = new File(PATH);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            // The picker is asked to write its cropped output to this file's URI. If creating the
            // file fails, tempFile and imageUri stay null.
            tempFile = File.createTempFile("temp_avatar", ".png", outputDir);
            imageUri = Uri.fromFile(tempFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        avatarView = (ImageView) findViewById(R.id.avatar_image);
        nicknameEdit = (EditText) findViewById(R.id.nickname);
        birthdayPicker = (TextView) findViewById(R.id.birthday);
        
        defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
        defaultAvatar = getRoundedShape(defaultAvatar);
        avatarView.setImageBitmap(defaultAvatar);
        
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras ask the picker for a 1:1 crop at AVATAR_SIZE square, saved as PNG to
                // imageUri instead of being returned inside the result Intent.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                photoPickerIntent.putExtra("crop", "true");
                photoPickerIntent.putExtra("aspectX", 1);
                photoPickerIntent.putExtra("aspectY", 1);
                photoPickerIntent.putExtra("outputX", AVATAR_SIZE);
                photoPickerIntent.putExtra("outputY", AVATAR_SIZE);
                photoPickerIntent.putExtra("scale", "false");
                photoPickerIntent.putExtra("return-data", "false");
                photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE);
            }
        });
        
        birthdayPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int date = cal.get(Calendar.DATE);
                Dialog dialog = new DatePickerDialog(SignupAvatarActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1. For example, monthOfYear 0 and
                        // dayOfMonth 5 give "-01-05" after the padded four-digit year.
                        birthday = toDigits(year, 4) + "-" + toDigits(monthOfYear + 1, 2) + "-" + toDigits(dayOfMonth, 2);
                        birthdayPicker.setText(birthday);
                    }
                }, year, month, date);
                dialog.show();
            }
        });
        
        // The default birthday is today's month and day eighteen years back, in the same
        // yyyy-MM-dd form.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR) - 18;
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);
        birthday = toDigits(year, 4) + "-" + toDigits(month + 1, 2) + "-" + toDigits(date, 2);
        birthdayPicker.setText(birthday);
        
        getSupportActionBar().hide();
        
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        ImageView next = (ImageView) findViewById(R.id.right_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = nicknameEdit.getText().toString();
                
                if (nickname.length() < 1) {
                    showMessage(R.string.nickname_empty);
                } else if (birthday.length() < 1) {
                    showMessage(R.string.birthday);
                } else {
                    synchronized (waitingForEncoding) {
                        // A task that exists and has not finished means the avatar is still being
                        // encoded. Next then waits for it rather than continuing before
                        // Cache.cachedObject is filled.
                        if (encodingTask != null && encodingTask.getStatus() != AsyncTask.Status.FINISHED) {
                            waitingForEncoding = true;
                            progressDialog = new ProgressDialog(SignupAvatarActivity.this);
                            progressDialog.setTitle(getString(R.string.processing));
                            progressDialog.setMessage(getString(R.string.wait));
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();
                        } else {
                            proceedSignUp();
                        }
                    }
                }
            }
        });
    }
    
    private void showMessage(int messageID) {
        Toast.makeText(this, getString(messageID), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Left-pads with zeros up to digits characters and never truncates: toDigits(7, 2) gives "07",
     * and toDigits(123, 2) stays "123".
     */
    private String toDigits(int number, int digits) {
        String result = number + "";
        int len = result.length();
        for (int i = digits - len; i > 0; i--) {
            result = "0" + result;
        }
        return result;
    }
    
    /**
     * Gender falls back to 0 when the caller supplied none. The encoded avatar travels separately
     * in Cache.cachedObject, not as an extra.
     */
    private void proceedSignUp() {
        String nickname = nicknameEdit.getText().toString();
        Intent intent = new Intent(this, SignupPasswordActivity.class);
        intent.putExtra("student_id", getIntent().getStringExtra("student_id"));
        intent.putExtra("department", getIntent().getStringExtra("department"));
        intent.putExtra("gender", getIntent().getIntExtra("gender", 0));
        intent.putExtra("nickname", nickname);
        intent.putExtra("birthday", birthday);
        
        startActivityForResult(intent, REQUEST_CODE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case REQ_CODE_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    try {
                        // The picked image is read back from the temp file rather than from the
                        // returned Intent, because the picker was told to write to imageUri.
                        InputStream inputStream = getContentResolver().openInputStream(imageUri);
                        Bitmap selectedImageBitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        avatarView.setImageBitmap(getRoundedShape(selectedImageBitmap));
                        // The unrounded bitmap is kept for encoding; only the displayed copy is
                        // circular.
                        userAvatar = selectedImageBitmap;
                        startEncodeTask();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_CODE:
                // Result 1 from SignupPasswordActivity means signup completed, so this screen also
                // finishes with 1; any other result leaves the user here.
                if (resultCode == 1) {
                    returnToPreviousActivity(1);
                }
                break;
        }
        // The temporary crop file is deleted after any returned result, including the next step's,
        // once its contents have been decoded.
        if(tempFile.exists()) {
            tempFile.delete();
        }
    }
    
    /**
     * Draws the bitmap through a clamped shader as a circle centred on the image with a radius of
     * half the width, leaving the corners transparent. For example, a 512×512 input becomes a
     * 512×512 bitmap holding a radius-256 disc.
     */
    private Bitmap getRoundedShape(Bitmap bitmap) {
        Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);       
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);        
        Paint paint = new Paint();      
        paint.setShader(shader);
        paint.setAntiAlias(true);
        Canvas c = new Canvas(circleBitmap);
        c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        return circleBitmap;
    }
    
    /**
     * Where the thread pool is available the task runs on it, so it is not queued behind other
     * AsyncTasks; older platforms use plain execute.
     */
    private void startEncodeTask() {
        this.encodingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Cache.cachedObject = encodeAvatar();
                return null;
            }
            protected void onPostExecute(Void nothing) {
                synchronized (waitingForEncoding) {
                    if (waitingForEncoding) {
                        waitingForEncoding = false;
                        progressDialog.dismiss();
                        proceedSignUp();
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            encodingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            encodingTask.execute((Void[]) null);
        }
    }
    
    /**
     * Returns null when no avatar was chosen, which leaves Cache.cachedObject null. The quality
     * value 100 has no effect on lossless PNG output.
     */
    private String encodeAvatar() {
        String result = null;
        if (userAvatar != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            userAvatar.compress(Bitmap.CompressFormat.PNG, 100, stream); 
            byte[] imageData = stream.toByteArray();
            result = Base64.encodeBytes(imageData);
        }
        return result;
    }
    
    @Override
    public void onBackPressed() {
        returnToPreviousActivity(0);
    }
    
    /**
     * Sets the given result code with an empty Intent and closes the screen.
     */
    private void returnToPreviousActivity(int result) {
        Intent returnIntent = new Intent();
        setResult(result,returnIntent);
        finish();
    }

}
