/*
 * Binds each row of a list of string lists to an item layout for one solved delivery. The first
 * five strings fill text views in the order given by to, and the sixth and seventh are file paths
 * for the requester and helper avatars. Each avatar is fetched on its own AsyncTask, cropped to a
 * circle and cached in memory by URL, and a failed decode falls back to a circular default
 * picture. The ImageView tag records the URL last requested for that view, so a late download does
 * not overwrite a row that has since been rebound.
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

public class SolvedAdapter extends ArrayAdapter<List<String>> {
    private Context context;
    private List<List<String>> data;
    /**
     * View ids are matched by position to the first five strings of a row, and the loop in getView
     * leaves its index at the first avatar path.
     */
    private int[] to;
    private Bitmap defaultAvatar;
    /**
     * Avatars are keyed by full URL. An undecodable image is stored as the default so it is not
     * fetched again, while a network failure is not stored and is retried on the next bind.
     */
    private Map<String, Bitmap> avatarMap;

    public SolvedAdapter(Context context, List<List<String>> data){
        super(context, R.layout.item_solved, data);
        defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
        defaultAvatar = getRoundedShape(defaultAvatar);
        this.context = context;
        this.data = data;
        avatarMap = new HashMap<>();
        to = new int[]{
                R.id.requester, R.id.helper, R.id.solved_time, R.id.delivery_location, R.id.delivery_name
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v;
        if( convertView != null ){
            v = convertView;
        }
        else{
            v = inflater.inflate( R.layout.item_solved, null );
        }

        // i is declared outside the loop so that afterwards it equals to.length (5) and points at
        // the requester avatar path, with the helper path at 6.
        int i = 0;
        for( ; i < to.length; i++ ){
            String s = data.get(position).get(i);
            TextView textView = (TextView)v.findViewById( to[i] );
            textView.setText( s );
        }

        List<String> row = data.get(position);
        String url = "http://server.example:8080/njustfile/" + encode(row.get(i++));
        ImageView avatarView = (ImageView) v.findViewById(R.id.requester_avatar);
        setBitMap(url, avatarView);
        url = "http://server.example:8080/njustfile/" + encode(data.get(position).get(i++));
        avatarView = (ImageView) v.findViewById(R.id.helper_avatar);
        setBitMap(url, avatarView);
        return v;
    }

    /**
     * Percent-encodes only the part after the last slash and keeps the directory separators.
     * URLEncoder writes spaces as "+", which is swapped for "%20" to suit a URL path, so
     * "avatars/my pic.png" becomes "avatars/my%20pic.png".
     */
    private String encode(String url){
        try{
            int index = url.lastIndexOf("/") + 1;
            String fileName = URLEncoder.encode(url.substring(index), "UTF-8").replace("+", "%20");
            url = url.substring(0, index) + fileName;
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
            url = "";
        }
        return url;
    }

    private Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        if(!avatarMap.containsKey(src)) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(src);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                connection.setRequestProperty("Accept", "*/*");
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(input);
                if (myBitmap != null) {
                    myBitmap = getRoundedShape(myBitmap);
                }
                else {
                    myBitmap = defaultAvatar;
                }
                avatarMap.put(src, myBitmap);
            } catch (IOException e) {
                e.printStackTrace();
                myBitmap = defaultAvatar;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
        else {
            myBitmap = avatarMap.get(src);
        }
        return myBitmap;
    }

    private void setBitMap(final String url, final ImageView avatar) {
        AsyncTask<Void, Void, Bitmap> getBitMapTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                return getBitmapFromURL(url);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap){
                // A recycled row may show another user by now: only its latest avatar is set.
                if (url.equals(avatar.getTag()))
                    avatar.setImageBitmap(bitmap);
            }
        };
        // The tag is set before the task starts so that onPostExecute compares against the most
        // recent request for this view.
        avatar.setTag(url);
        getBitMapTask.execute();
    }

    /**
     * Draws the source through a shader into a circle of radius width/2 at the centre. For a
     * 100x80 image the circle has radius 50 around (50, 40), so it is cut off at the top and
     * bottom edges of the output.
     */
    private Bitmap getRoundedShape(Bitmap bitmap){
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint= new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        Canvas c = new Canvas(output);
        c.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);

        return output;
    }
}
