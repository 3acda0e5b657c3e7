/*
 * Shows each pending delivery request as one list row. The first six strings of a row fill six
 * text views, the seventh is a server path turned into an avatar URL, and the eighth is an id
 * handed, with the row's first string, to a HelpDialog when the help button is tapped. Avatars are
 * fetched by one AsyncTask per bind, cut into a circle, scaled to a fixed square and cached by URL
 * in this adapter. Each avatar view carries the URL it last asked for as its tag, so a late
 * download cannot land on a recycled row.
 */
package cn.edu.cymezo.zsdx.delivery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnsolvedAdapter extends ArrayAdapter<List<String>> {

    private static final String TAG = "Help Dialog";

    /**
     * The same list object passed to the superclass; the owner appends to or clears it and then
     * calls notifyDataSetChanged.
     */
    private List<List<String>> data;
    private Context context;
    private Bitmap defaultAvatar;
    /**
     * Side of every avatar bitmap in pixels, fixed once at construction.
     */
    private final int avatarSize;
    /**
     * Index i of a row is written to viewIds[i], so the first six row entries must be in this
     * order.
     */
    private int[] viewIds;
    /**
     * Round, scaled avatars keyed by full URL; written from background tasks in getBitmapFromURL.
     */
    private Map<String, Bitmap> avatarMap;


    public UnsolvedAdapter(Context context, FragmentManager fragmentManager, List<List<String>> data) {
        super(context, R.layout.item_unsolved, data);
        this.context = context;
        this.data = data;
        // Sizes every avatar at 62 density units.
        avatarSize = toDP(62);
        defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
        // The default avatar is rounded before it is scaled, the same order used for downloaded
        // avatars, so both look alike.
        defaultAvatar = getRoundedShape(defaultAvatar);
        defaultAvatar = Bitmap.createScaledBitmap(defaultAvatar, avatarSize, avatarSize, false);
        avatarMap = new HashMap<>();
        viewIds = new int[]{R.id.nickname, R.id.department, R.id.delivery_name,
                R.id.delivery_deadline, R.id.delivery_location, R.id.thank};
    }

    /**
     * Multiplies by screen density and truncates toward zero: 62 at density 1.5 gives 93 pixels,
     * and at 2.75 gives 170 (170.5 cut down).
     */
    private int toDP(int length) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(length * density);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if (convertView != null) {
            view = convertView;
        }
        else {
            view = layoutInflater.inflate(R.layout.item_unsolved, null);
        }

        // Declared outside the loop because its final value, 6, is then used to read the avatar
        // path and, after one more increment, the id.
        int i;
        for (i = 0; i < viewIds.length; i++) {
            String text = data.get(position).get(i);
            TextView textView = (TextView) view.findViewById(viewIds[i]);
            textView.setText(text);
        }

        // the entries after the displayed texts are the avatar path and the express id
        List<String> row = data.get(position);
        // Only the file name is escaped: for a path "img/a b.png" the URL ends in "img/a%20b.png".
        String avatarUrl = "http://s1.delivery-server.example:8080/njustfile/" + encode(row.get(i ++));
        ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);
        // Starts the download and tags the view before returning, so this bind's URL is the one
        // the view waits for.
        setBitMap(avatarUrl, avatarView);

        ImageView helpButton = (ImageView) view.findViewById(R.id.help_button);
        // The value read here is index 7 of the row.
        final String expressID = data.get(position).get(i ++);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a MainActivity, because the dialog is shown through its
                // support fragment manager.
                FragmentTransaction transaction = ((MainActivity) context).getSupportFragmentManager().beginTransaction();
                // The row's first string is read at click time, by position, from the current
                // data.
                HelpDialog dialogFragment = new HelpDialog(expressID, data.get(position).get(0));
                dialogFragment.show(transaction, TAG);
            }
        });

        return view;
    }

    /**
     * Percent-encodes only the text after the last slash and keeps the directory part as it is.
     * URLEncoder writes spaces as "+", so these are turned into "%20". With no slash, lastIndexOf
     * gives -1, index becomes 0 and the whole string is encoded.
     */
    private String encode(String path) {
        try {
            int index = path.lastIndexOf("/") + 1;
            String encodedName = URLEncoder.encode(path.substring(index), "UTF-8").replace("+", "%20");
            return path.substring(0, index) + encodedName;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only reached when the encode call throws; the caller then builds the URL from the bare
        // prefix.
        return "";
    }

    /**
     * Runs on a background thread and caches one bitmap per URL. A missing file
     * (FileNotFoundException) or an undecodable body is cached as the default avatar. Any other
     * IOException returns the default avatar and caches nothing, so a later call for the same URL
     * tries again.
     */
    private Bitmap getBitmapFromURL(String src) {
        Bitmap ret = null;
        // A cache hit skips the network entirely, including hits that stored the default avatar.
        if (!avatarMap.containsKey(src)) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(src);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                connection.setRequestProperty("Accept", "*/*");

                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the body is not an image it can read, which leads
                // to the default-avatar branch.
                Bitmap myBitmap = BitmapFactory.decodeStream(input);

                if (myBitmap != null) {
                    // The circle is drawn at the downloaded size and only then scaled to
                    // avatarSize.
                    myBitmap = getRoundedShape(myBitmap);
                    ret = Bitmap.createScaledBitmap(myBitmap, avatarSize, avatarSize, false);
                }
                else {
                    ret = defaultAvatar;
                }
                avatarMap.put(src, ret);
            } catch (FileNotFoundException e) {
                // HttpURLConnection raises FileNotFoundException from getInputStream for a
                // not-found response.
                ret = defaultAvatar;
                avatarMap.put(src, defaultAvatar);
            }
            catch (IOException e) {
                e.printStackTrace();
                ret = defaultAvatar;
            } finally {
                // Disconnects on every path, including both catch branches.
                if (connection != null)
                    connection.disconnect();
            }
        }
        else {
            ret = avatarMap.get(src);
        }
        return ret;
    }

    /**
     * The download runs off the UI thread, and the result is set on the UI thread, only when the
     * row (which may have been recycled meanwhile) still asks for that URL.
     */
    private void setBitMap(final String url, final ImageView imageView) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                return getBitmapFromURL(url);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (url.equals(imageView.getTag()))
                    imageView.setImageBitmap(bitmap);
            }
        }.execute();
        // execute is called on the UI thread and onPostExecute runs later on that thread, so the
        // tag is always set before the result is compared with it.
        imageView.setTag(url);
    }

    /**
     * Copies the source into a new ARGB_8888 bitmap of the same size through a clamped shader,
     * drawing only a circle, so the pixels outside it stay transparent. Centre and radius come
     * from integer halves of the width and height: for 100x80 the centre is (50, 40) and the
     * radius is 50, so the circle overruns the top and bottom and is cut off by the bitmap's
     * edges.
     */
    private Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        int targetWidth = scaleBitmapImage.getWidth();
        int targetHeight = scaleBitmapImage.getHeight();
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight,Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(scaleBitmapImage,
                BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawCircle(scaleBitmapImage.getWidth()/2,
                scaleBitmapImage.getHeight()/2,
                scaleBitmapImage.getWidth()/2, paint);

        return targetBitmap;
    }
}
