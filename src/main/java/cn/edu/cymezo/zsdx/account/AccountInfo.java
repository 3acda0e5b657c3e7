/*
 * Keeps the signed-in user's profile in static fields shared across the app. signIn fills them
 * from the server's JSON, and signOut clears the signed-in flag. Both delete stored service
 * credentials from the "pocket_nju" preferences: signOut always, signIn only when a different user
 * id replaces a known one, before notifying the another-account listeners. signIn sets the push
 * alias to the user id and resumes push if stopped, while signOut sets an empty alias. The single
 * status listener hears true or false at the end of each.
 */
package cn.edu.cymezo.zsdx.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.Base64;
import cn.jpush.android.api.JPushInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {
    public static final int MALE=0,FEMALE=1;
    public static boolean signedIn;
    /**
     * -1 means no user has signed in yet; signIn uses it to tell a first sign-in from a switch of
     * accounts.
     */
    public static int userID=-1;
    public static String email;
    public static String password;
    public static String nickName;
    /**
     * Read from the "sex" field; MALE and FEMALE are the values to compare it with.
     */
    public static int gender=0;
    public static Bitmap avatar;
    public static String department;
    public static String studentID;
    public static String birthday;
    /**
     * Only one status listener is held; setting another replaces it.
     */
    private static OnSignInStatusChangedListener listener;
    /**
     * Listeners are only added here and are called in the order they were added.
     */
    private static List<OnSignInAnotherAccountListener> signInAnotherAccountListeners=new ArrayList<OnSignInAnotherAccountListener>();

    public static void signIn(Context context,JSONObject jsonObject,boolean remember) {
        try {
            // Set before parsing; a JSONException part way sets it back to false, though the fields
            // read so far keep their new values.
            signedIn = true;
            int id=jsonObject.getInt("id");
            // Example: with userID 5 and a reply id of 7, stored credentials are cleared; with
            // userID -1 or a reply id of 5, nothing is cleared.
            if(userID!=-1&&userID!=id) {
                SharedPreferences preferences=context.getSharedPreferences("pocket_nju", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // With remember true the saved username and password survive the switch; the
                // per-service ids and passwords are removed either way.
                if(!remember) {
                    editor.remove("username");
                    editor.remove("password");
                }
                editor.remove("curriculum_id");
                editor.remove("curriculum_password");
                editor.remove("gpa_id");
                editor.remove("gpa_password");
                editor.remove("library_id");
                editor.remove("library_password");
                editor.remove("pe_id");
                editor.remove("pe_password");
                editor.remove("e_card_id");
                editor.remove("e_card_password");
                // commit writes synchronously, so the listeners below already see the cleared
                // preferences.
                editor.commit();

                for(OnSignInAnotherAccountListener listener:signInAnotherAccountListeners) {
                    listener.onSignInAnotherAccount();
                }
            }
            // Assigned only after the switch check, which needs the previous id.
            userID = id;
            email = jsonObject.getString("email");
            password = jsonObject.getString("pwd");
            nickName = jsonObject.getString("nickname");
            gender = jsonObject.getInt("sex");
            // An empty string gives the default avatar; data that fails to decode leaves avatar
            // null.
            avatar = toBitmap(context,jsonObject.getString("avatar"));
            department = jsonObject.getString("department");
            studentID= jsonObject.getString("jiaowuid");
            birthday = jsonObject.getString("birthday");
            // The alias is the id as a decimal string, for example 42 gives "42".
            JPushInterface.setAlias(context,userID+"",null);
            if(JPushInterface.isPushStopped(context)){
                JPushInterface.resumePush(context);
            }
            // Reached only when every field parsed, so a JSON failure never reports true.
            if(listener!=null)
                listener.onSignInStatusChanged(true);
        }catch(JSONException e){
            e.printStackTrace();
            signedIn = false;
        }
    }

    public static void signOut(Context context){
        // Only the flag changes. userID and the profile fields keep their values, so a later
        // sign-in with another id still counts as a switch.
        signedIn=false;
        JPushInterface.setAlias(context,"",null);

        SharedPreferences preferences=context.getSharedPreferences("pocket_nju", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("username");
        editor.remove("password");
        editor.remove("curriculum_id");
        editor.remove("curriculum_password");
        editor.remove("gpa_id");
        editor.remove("gpa_password");
        editor.remove("library_id");
        editor.remove("library_password");
        editor.remove("pe_id");
        editor.remove("pe_password");
        editor.remove("e_card_id");
        editor.remove("e_card_password");
        editor.commit();
        if(listener!=null)
            listener.onSignInStatusChanged(false);
    }

    public static void setOnSignInStatusChangedListener(OnSignInStatusChangedListener statusChangedListener){
        listener=statusChangedListener;
    }

    public static void addOnSignInAnotherAccountListener(OnSignInAnotherAccountListener anotherAccountListener){
        signInAnotherAccountListeners.add(anotherAccountListener);
    }

    private static Bitmap toBitmap(Context context,String imageData){
        Bitmap avatar=null;
        // Empty input loads the default drawable; a Base64 failure is logged and null is returned.
        if(imageData.length()>0) {
            try {
                byte[] data = Base64.decode(imageData);
                avatar= BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
            avatar= BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
        return avatar;
    }

    public interface OnSignInStatusChangedListener{
        public void onSignInStatusChanged(boolean signedIn);
    }
    public interface OnSignInAnotherAccountListener{
        public void onSignInAnotherAccount();
    }
}
