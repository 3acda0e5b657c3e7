/*
 * List adapter for the user's own delivery requests. Each row is a list of strings whose first
 * entry is a status flag. Status "1" rows use the solved layout with seven text fields and a
 * helper avatar loaded in the background; any other status uses the unsolved layout with three
 * fields. Avatars are cropped to a circle and cached by URL, and a rounded default image is used
 * when a download or decode fails.
 */
package cn.edu.cymezo.zsdx.delivery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyRequestAdapter extends ArrayAdapter<List<String>> {

    private List<List<String>> data;
    /**
     * Slot k of this array receives row entry k + 1, so the solved layout shows entries 1 to 7 and
     * the unsolved layout shows entries 1 to 3.
     */
    private int[] solvedTo;
    private int[] unsolvedTo;
    private Map<String, Bitmap> avatarMap;
    private Bitmap defaultAvatar;
    private Context context;

    public MyRequestAdapter(Context context, List<List<String>> data) {
        super(context, R.layout.item_my_request_solved, data);
        this.data = data;
        this.context = context;

        solvedTo = new int[]{ R.id.location, R.id.name, R.id.deadline,
                R.id.helper, R.id.solved_time, R.id.department, R.id.publish_time };
        unsolvedTo = new int[]{ R.id.location, R.id.name, R.id.deadline };

        avatarMap = new HashMap<>();
        defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
        defaultAvatar = getRoundedShape(defaultAvatar);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String text;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Starts at 1 because entry 0 is the status. After the solved loop it equals 8, the index
        // of the helper avatar URL in the row that MyRequestFragment builds.
        int i = 1;
        View view;
        String status = data.get(position).get(0);

        if (status.equals("1")) {
            view = inflater.inflate(R.layout.item_my_request_solved, null);
            for(; i <= solvedTo.length; i++){
                text = data.get(position).get(i);
                TextView textView = (TextView) view.findViewById(solvedTo[i - 1]);
                textView.setText(text);
            }
            String helperAvatarUrl = "http://s1.delivery.example:8080/njustfile/" + encode(data.get(position).get(i));
            ImageView helperAvatar = (ImageView) view.findViewById(R.id.avatar);
            setBitMap(helperAvatarUrl, helperAvatar);
        } else {
            view = inflater.inflate(R.layout.item_my_request_unsolved, null);
            for(; i <= unsolvedTo.length; i++){
                text = data.get(position).get(i);
                TextView textView = (TextView) view.findViewById(unsolvedTo[i - 1]);
                textView.setText(text);
            }
        }
        return view;
    }

    /**
     * Only the part after the last '/' is encoded, so path separators are kept, and '+' becomes
     * %20: "img/my photo.png" turns into "img/my%20photo.png". A string without '/' gives index 0
     * and is encoded whole.
     */
    private String encode(String string) {
        String avatarUrl = "";

        try {
            int index = string.lastIndexOf("/") + 1;
            String filename = URLEncoder.encode(string.substring(index), "UTF-8").replace("+", "%20");
            avatarUrl = string.substring(0, index) + filename;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return avatarUrl;
    }

    /**
     * Runs on setBitMap's background thread. A cached URL returns at once; an IOException returns
     * the default without caching it, so the URL is fetched again for a later row.
     */
    private Bitmap getBitmapFromURL(String urlString) {
        Bitmap bitmap = null;
        if (!avatarMap.containsKey(urlString)) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                //设置User-Agent
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                //设置Accept
                connection.setRequestProperty("Accept", "*/*");
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                // decodeStream gives null when the data is not an image; the default is cached in
                // that case, so the URL is not fetched again.
                if (myBitmap != null) {
                    bitmap = getRoundedShape(myBitmap);
                } else {
                    bitmap = defaultAvatar;
                }
                avatarMap.put(urlString, bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                bitmap = defaultAvatar;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        } else {
            bitmap = avatarMap.get(urlString);
        }
        return bitmap;
    }

    /**
     * The bitmap is set in onPostExecute because that runs on the UI thread, while the fetch runs
     * in the background.
     */
    private void setBitMap(final String url, final ImageView avatar) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return getBitmapFromURL(url);
            }
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                avatar.setImageBitmap(bitmap);
            }
        }.execute();
    }

    /**
     * The source is painted through a shader into a transparent ARGB_8888 bitmap of the same size,
     * drawing only a circle of radius half the width at the centre. For a 96×96 image the circle
     * is centred at (48, 48) with radius 48, and the corners stay transparent.
     */
    private Bitmap getRoundedShape(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader (bitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        Canvas c = new Canvas(output);
        c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        return output;
    }
}
