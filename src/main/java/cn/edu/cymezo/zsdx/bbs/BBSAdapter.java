/*
 * Binds a list of string maps to list rows. For each row it inflates the given layout and copies
 * the value under each key in from into the TextView whose id sits at the same index in to. It
 * then sets a rank picture chosen from the row's position.
 */
package cn.edu.cymezo.zsdx.bbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.R;

import java.util.List;
import java.util.Map;

public class BBSAdapter extends ArrayAdapter<Map<String, String>> {
	private Context context;
	private List<Map<String, String>> data;
	private int resource;
	private String[] from;
	private int[] to;

	/**
	 * from and to are parallel arrays: from[i] names the map key whose text goes to view id to[i],
	 * so to needs at least as many entries as from.
	 */
	public BBSAdapter(Context context, List<Map<String, String>> data,
			int resource, String[] from, int[] to) {
		super(context, resource, data);
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(resource, null);

		for (int index = 0; index < from.length; index++) {
			String key = from[index];
			String text = data.get(position).get(key);
			TextView textView = (TextView) view.findViewById(to[index]);
			textView.setText(text);
		}

		ImageView rankImage = (ImageView) view.findViewById(R.id.ranking);
		// The picture depends on the position, not on the map data, so row 0 always gets bbs_1.
		rankImage.setImageResource(getRankImage(position));
		return view;
	}

	/**
	 * Maps positions 0 to 9 onto bbs_1 to bbs_10, with each name one higher than its position;
	 * e.g. position 3 gives bbs_4, and any other position gives -1.
	 */
	private int getRankImage(int ranking) {
		int i;
		switch (ranking) {
		case 0:
			i = R.drawable.bbs_1;
			break;
		case 1:
			i = R.drawable.bbs_2;
			break;
		case 2:
			i = R.drawable.bbs_3;
			break;
		case 3:
			i = R.drawable.bbs_4;
			break;
		case 4:
			i = R.drawable.bbs_5;
			break;
		case 5:
			i = R.drawable.bbs_6;
			break;
		case 6:
			i = R.drawable.bbs_7;
			break;
		case 7:
			i = R.drawable.bbs_8;
			break;
		case 8:
			i = R.drawable.bbs_9;
			break;
		case 9:
			i = R.drawable.bbs_10;
			break;

		default:
			i = -1;
			break;
		}
		return i;
	}

}
