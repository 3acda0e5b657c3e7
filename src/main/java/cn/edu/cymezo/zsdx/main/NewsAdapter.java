/*
 * Renders a list of news items, each a JSON object with title and title_img, as rows of one layout
 * that holds both a large headline block and a small title-and-thumbnail block. getView decides
 * for each position which block is visible and fills it. getBitmap decodes each Base64 image once
 * and keeps the result in a map keyed by title, so scrolling back to a row does not decode its
 * image again.
 */
package cn.edu.cymezo.zsdx.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.utils.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends ArrayAdapter<JSONObject> {

    private Context context;
    /**
     * This is the same list passed to the ArrayAdapter superclass; getView reads items from it
     * directly by position.
     */
    private List<JSONObject> data;
    /**
     * this map caches the decoded bitmap of each news title
     */
    private Map<String, Bitmap> bitmaps;

    public NewsAdapter(Context context, List<JSONObject> data){
        super(context, R.layout.item_news, data);

        this.context = context;
        this.data = data;

        // The cache lives as long as the adapter and is never cleared here.
        bitmaps = new HashMap<String, Bitmap>();
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recycled rows are reused as they are, so each branch below resets the visibility of all
        // four views.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_news, null);

        ImageView bigImageView = (ImageView) view.findViewById(R.id.big_image);
        TextView bigTitleView = (TextView) view.findViewById(R.id.big_title);
        TextView titleView = (TextView) view.findViewById(R.id.news_title);
        ImageView imageView = (ImageView) view.findViewById(R.id.news_image);

        // A missing field or an undecodable image is logged, and the row is returned with whatever
        // it already held, which for a recycled row is the previous item's content.
        try {
            JSONObject jsonObject = data.get(position);

            String title = jsonObject.getString("title");
            // Because lookup is by title, the image data string is decoded only the first time
            // that title is shown.
            Bitmap bitmap = getBitmap(title, jsonObject.getString("title_img"));

            // The first row is drawn as the large headline and every other row as a title with a
            // thumbnail.
            if(position == 0){
                bigImageView.setImageBitmap(bitmap);
                bigImageView.setVisibility(View.VISIBLE);
                bigTitleView.setText(title);
                bigTitleView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            }
            else {
                titleView.setText(title);
                imageView.setImageBitmap(bitmap);
                bigImageView.setVisibility(View.GONE);
                bigTitleView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * read image from image_data, if mapping exists, read it directly from it, otherwise
     * decode from it
     * @param title title of news
     * @param image_data Base64 encoded image
     * @return decoded bitmap
     * @throws IOException if the image data cannot be decoded
     */
    private Bitmap getBitmap(String title, String image_data) throws IOException {
        // Items that share a title share the bitmap decoded for the first of them, even if their
        // image data differs.
        Bitmap bitmap = bitmaps.get(title);
        if(bitmap == null){
            byte[] data = Base64.decode(image_data);
            // decodeByteArray returns null for bytes that are not an image; that null is stored,
            // but the null check above treats it as missing, so decoding is tried again next time.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            bitmaps.put(title, bitmap);
        }
        return bitmap;
    }


}
