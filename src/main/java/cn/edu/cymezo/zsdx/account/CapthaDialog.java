/*
 * The captcha image arrives as Base64 text and is shown as a bitmap. Submitting a non-empty code
 * requests url with the code appended, on a background task. contactServer leaves the parsed reply
 * in jsonObject and returns null, or a message string on failure. onPostExecute uses that to
 * either pass the JSON on or show a toast. The three-argument constructor supplies everything the
 * dialog needs; the empty one is for framework re-creation.
 */
package cn.edu.cymezo.zsdx.account;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.Base64;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a captcha, sends it to the server and hands the parsed JSON back through the listener.
 * One the system re-creates has lost its request and listener, so it dismisses itself.
 */
public class CapthaDialog extends DialogFragment {
    /**
     * The typed code is appended to this as is, with no encoding.
     */
    private String url;
    private String imageData;
    private OnCapthaListener onCapthaListener;
    private EditText capthaEdit;
    private Button button;
    private ProgressBar loadProgress;
    /**
     * Written by contactServer on the worker thread and read in onPostExecute, which runs after
     * it.
     */
    private JSONObject jsonObject;

    public CapthaDialog(){
    }

    public CapthaDialog(String url, String imageData, OnCapthaListener onCapthaListener){
        this.url=url;
        this.imageData=imageData;
        this.onCapthaListener=onCapthaListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        if(onCapthaListener==null){
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return null;
        }
        View view=inflater.inflate(R.layout.dialog_captha,null);
        ImageView capthaImage=(ImageView)view.findViewById(R.id.captha_image);
        capthaEdit=(EditText)view.findViewById(R.id.captha_code);
        button =(Button)view.findViewById(R.id.submit_button);
        loadProgress=(ProgressBar)view.findViewById(R.id.loading_progress);
        capthaImage.setImageBitmap(toBitmap(imageData));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = capthaEdit.getText().toString();
                // An empty code sends no request and leaves the dialog open.
                if (code.length() > 0) {
                    // Made non-cancelable for the request so onCancel cannot fire while it is in
                    // flight.
                    setCancelable(false);
                    connect();
                }
            }
        });
        getDialog().setTitle(R.string.enter_captha);
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog){
        onCapthaListener.onCancel();
    }

    private void connect(){
        new AsyncTask<Void,Void,String>(){
            // Taken while attached: the strings are still looked up after the dialog is gone.
            private final Context context=getActivity();

            @Override
            protected void onPreExecute(){
                // Input is disabled so a second submit cannot start another request.
                loadProgress.setVisibility(View.VISIBLE);
                capthaEdit.setEnabled(false);
                button.setEnabled(false);
            }

            @Override
            protected String doInBackground(Void... unused){
                return contactServer(context);
            }

            @Override
            protected void onPostExecute(String result){
                capthaEdit.setEnabled(true);
                button.setEnabled(true);
                // null means success; otherwise result is the message to show.
                // After a rotation this instance is replaced and no longer in a fragment manager.
                if(result==null) {
                    if(isAdded())
                        dismissAllowingStateLoss();
                    // The listener gets the reply even when this fragment is no longer added,
                    // since the task keeps its own reference.
                    onCapthaListener.onNetworkResult(jsonObject);
                }
                else {
                    if(getActivity()!=null)
                        Toast.makeText(getActivity(),result,Toast.LENGTH_LONG).show();
                    if(isAdded())
                        dismissAllowingStateLoss();
                }
            }
        }.execute();
    }

    private String contactServer(Context context){
        try {
            String json = HTTPHelp.getInstance().httpGet(url + capthaEdit.getText().toString());
            jsonObject = new JSONObject(json);
        } catch (IOException e) {
            e.printStackTrace();
            // A network failure and a reply that is not valid JSON give different messages; both
            // lead to a toast and a dismiss.
            return context.getString(R.string.connection_error);
        } catch (JSONException e) {
            e.printStackTrace();
            return context.getString(R.string.error);
        }
        return null;
    }

    private Bitmap toBitmap(String imageData){
        Bitmap bitmap=null;
        // An empty string yields a null bitmap, so the image view stays blank.
        if(!imageData.equals("")){
            try {
                byte[] data=Base64.decode(imageData);
                bitmap= BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public interface OnCapthaListener{
        public void onCancel();
        public void onNetworkResult(JSONObject jsonObject);
    }
}
