/*
 * Turns each club row, a list of strings holding title, club, date, location and Base64 image
 * text, into a list item: the first four strings fill text views and the fifth becomes a round
 * picture. getView asks getBitmap, which caches decoded pictures by title so scrolling back reuses
 * them instead of decoding again, and getRoundedShape clips each decoded image to a circle.
 */
package cn.edu.cymezo.zsdx.club;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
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

public class ClubAdapter extends ArrayAdapter<List<String>> {
	
	private Context context;
	private List<List<String>> data;
	/**
	 * View ids filled in order from row strings 0 to 3, so each row must hold these four plus the
	 * image text at index 4.
	 */
	private int[] to;
	/**
	 * Keyed by title, so rows sharing a title show the first one's picture; entries are only ever
	 * added.
	 */
	private Map<String, Bitmap> bitmaps;
	
	public ClubAdapter(Context context, List<List<String>> data) {
		super(context, R.layout.item_club_list, data);
		this.context = context;
		this.data = data;
		bitmaps = new HashMap<String, Bitmap>();
		to = new int[] {R.id.title, R.id.club, R.id.date, R.id.location};
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		// A recycled row is reused when the list offers one, so only enough rows to fill the
		// screen are inflated.
		if (convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(R.layout.item_club_list, null);
		}
		for (int index = 0; index < to.length; ++index) {
			String text = data.get(position).get(index);
			TextView textView = (TextView) view.findViewById(to[index]);
			textView.setText(text);
		}
		ImageView image = (ImageView) view.findViewById(R.id.image);
		image.setImageBitmap(getBitmap(data.get(position).get(0), data.get(position).get(4)));
		return view;
	}
	
	private Bitmap getBitmap(String title, String image) {
		// A failed decode stores nothing, so that row is decoded again on each getView and its
		// image view gets null.
		Bitmap bitmap = bitmaps.get(title);
		if (bitmap == null) {
			try {
				byte[] imageData = Base64.decode(image);
				bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				if (bitmap != null) {
					bitmap = getRoundedShape(bitmap);
					bitmaps.put(title, bitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	private Bitmap getRoundedShape(Bitmap bitmap) { 
        Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // CLAMP tiling never shows, because the circle stays inside the source bounds.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(circleBitmap);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Half the shorter side, centred: a 100x60 image gives radius 30 at (50, 30), and pixels
        // outside the circle stay transparent on the fresh ARGB_8888 bitmap.
        int radius = Math.min(width, height) / 2;
        canvas.drawCircle(width / 2, height / 2,radius, paint);
        return circleBitmap;
    }
}
