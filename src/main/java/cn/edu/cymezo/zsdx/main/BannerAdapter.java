/*
 * Supplies a fixed five-page image banner to a ViewPager, where each page shows a picture cached
 * on disk and refreshed from the campus news server. instantiateItem shows the in-memory bitmap if
 * there is one; otherwise retrieveImage reads the page's PNG from the cache folder and starts a
 * background request carrying the timestamp last saved for that page. When the reply's latest
 * field is "0", the image bytes are written back to the cache and the page's ImageView and bitmap
 * slot are updated; the reply's timestamp is stored in shared preferences either way. The images
 * and bitmaps arrays are indexed by pager position and shared between the pager callbacks and the
 * background task.
 */
package cn.edu.cymezo.zsdx.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.Base64;
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdapter extends PagerAdapter {


    /**
     * Used for views, preferences, string resources and starting the news list, and held for the
     * adapter's whole lifetime.
     */
    private Activity activity;
    /**
     * Slot i holds the ImageView most recently created for page i; the background task updates
     * whatever view is in the slot when it finishes.
     */
    private ImageView[] images = new ImageView[PAGE_COUNT];
    /**
     * In-memory bitmaps by page; once a slot is non-null, instantiateItem reuses it and starts no
     * further server check for that page.
     */
    private Bitmap[] bitmaps = new Bitmap[PAGE_COUNT];
    /**
     * Set by contactServer to the reply's data object and copied by the task right after the call,
     * so it is shared by every request this adapter starts.
     */
    private JSONObject jsonObject;

    /**
     * Static, so it is set by the first adapter constructed and reused by later ones.
     */
    private static String PATH;
    private static final int PAGE_COUNT = 5;
    private static final String URL_PREFIX = "http://api.campusnews.example:8080/campus/news.action?query=imgs&";

    public BannerAdapter(final Activity activity) {
        this.activity = activity;
        // Only the first construction computes the folder and makes sure it exists.
        if (PATH == null) {
            PATH = activity.getFilesDir().getAbsolutePath() + "/caches/";
            checkDirectory();
        }
    }

    /**
     * check whether directory has been established, if necessary, create it.
     */
    private static void checkDirectory() {
        File dir = new File(PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }


    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {

        // A new view is made on every call, replacing the one previously stored for this position.
        images[position] = new ImageView(activity);
        images[position].setScaleType(ImageView.ScaleType.FIT_CENTER);
        collection.addView(images[position]);
        // With no bitmap in memory, the disk copy is shown at once and a server check starts; a
        // null disk result leaves the slot empty, so the next instantiation of this page reads the
        // disk and asks the server again.
        if (bitmaps[position] == null) {
            Bitmap bitmap = retrieveImage(position);
            images[position].setImageBitmap(bitmap);
            bitmaps[position] = bitmap;
        } else {
            images[position].setImageBitmap(bitmaps[position]);
        }
        // Every banner page opens the news list, whichever image it shows.
        images[position].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, NewsListActivity.class);
                activity.startActivity(intent);
            }
        });

        return images[position];
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so an identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {

        // Only the view is removed; its bitmap stays in the bitmaps array for reuse.
        collection.removeView((ImageView) view);
    }

    /**
     * retrieve the latest image
     * the image is kept as cache to save data flow to some extent
     *
     * @param position position of the view
     * @return cached image, or null if there is none
     */
    public Bitmap retrieveImage(final int position) {
        Bitmap bitmap = null;
        // Default sent when there is no cached file; the stored timestamp is read only when the
        // PNG exists, so a deleted file makes the next request send this default.
        String timestamp = "0000";
        // Cache files are named by position; for example, page 2 is PATH + "2.png".
        File file = new File(PATH + position + ".png");
        if (file.exists()) {
            SharedPreferences pref = activity.getSharedPreferences("pocket_nju", Context.MODE_PRIVATE);
            timestamp = pref.getString("image_" + position, "0000");
            // If reading fails, bitmap stays null and the page stays blank until the server's
            // reply replaces it.
            try {
                InputStream inputStream = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (IOException e) {
            }
        }

        // The check runs asynchronously, so the bitmap returned below is the cached one, never a
        // newer image from this request.
        retrieveImage(position, timestamp);

        return bitmap;
    }

    /**
     * contacting server to retrieve the newest banner image
     *
     * @param position position of the view
     * @param timestamp timestamp of current image
     */
    private void retrieveImage(final int position, final String timestamp) {


        new AsyncTask<Void, Void, String>() {
            // Copy of the adapter's shared reply field, taken on the worker thread right after
            // contactServer returns and read in onPostExecute.
            private JSONObject jsonObject;

            @Override
            protected String doInBackground(Void... params) {
                // Server sites are numbered from 1, so page 0 with no cached file asks for
                // site=1&timestamp=0000.
                String url = URL_PREFIX + "site=" + (position + 1) + "&timestamp=" + timestamp;

                // retrieve image from server
                String error = contactServer(url);
                jsonObject = BannerAdapter.this.jsonObject;
                return error;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result means contactServer received result "1" and stored the data
                // object.
                if (result == null) {
                    try {
                        // The timestamp is saved before the image check, so it is kept even when
                        // no new image is sent.
                        storeTimestamp(position, jsonObject.getString("timestamp"));

                        // img_data is read only when latest is "0"; any other value keeps the
                        // image already shown.
                        if (jsonObject.getString("latest").equals("0")) {
                            byte[] img = Base64.decode(jsonObject.getString("img_data"));
                            Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                            // The decoded bytes are cached as received and become the file
                            // retrieveImage reads next time.
                            saveImage(position, img);
                            // This writes to whichever view is in the slot now, which may be a
                            // newer one if the page was recreated meanwhile.
                            images[position].setImageBitmap(bitmap);
                            bitmaps[position] = bitmap;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Error strings from contactServer are shown to the user as a long toast.
                    Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * this method should be executed in a working thread in order to avoid
     * NetworkOnMainThreadException
     *
     * @param url url to be contacted
     * @return error message, or null if no error occurs
     */
    private String contactServer(String url) {
        try {

            // retrieve image from server
            String data = HTTPHelp.getInstance().httpGet(url);

            // A result other than "1" gives the generic error string; missing fields or malformed
            // JSON end in the JSONException branch with the same message.
            JSONObject jsonObject = new JSONObject(data);
            String result = jsonObject.getString("result");
            if (result.equals("1")) {
                // Only the data object is kept, and the task copies it from here.
                this.jsonObject = jsonObject.getJSONObject("data");
            } else {
                return activity.getString(R.string.error);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Network failures get their own connection-error string.
            return activity.getString(R.string.connection_error);
        } catch (JSONException e) {
            e.printStackTrace();
            return activity.getString(R.string.error);
        }

        return null;
    }

    private Bitmap getImageFile(int position) {
        InputStream inputStream;
        Bitmap bitmap = null;
        File file = new File(PATH + position + ".png");
        try {
            inputStream = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * save image into cache
     *
     * @param position pager's position at current time
     * @param data     image information
     */
    private void saveImage(int position, byte[] data) {
        // The folder is checked again in case it was removed after construction.
        checkDirectory();

        // This overwrites any earlier image for the same page.
        File file = new File(PATH + position + ".png");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
            } finally {
                // Closing in finally releases the stream even when the write fails.
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * store timestamp information into SharedPreferences
     *
     * @param position  position of current image
     * @param timestamp timestamp of current image
     */
    private void storeTimestamp(final int position, final String timestamp) {

        // An empty timestamp is not stored, so the previous value is used for the next request.
        if (timestamp.length() > 0) {
            SharedPreferences pref = activity.getSharedPreferences("pocket_nju", Context.MODE_PRIVATE);
            // The key "image_" plus position is the same one retrieveImage reads; commit writes
            // synchronously on the main thread.
            pref.edit().putString("image_" + position, timestamp).commit();
        }
    }

}
