/*
 * Feeds card transactions to a list view, with a fixed header row on top whose four captions come
 * from string resources. Position 0 shows the header and position n shows data row n - 1, each
 * row's first four strings written in order into the four text views of the row layout.
 */
package cn.edu.cymezo.zsdx.ecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.R;

import java.util.Arrays;
import java.util.List;

public class ECardAdapter extends ArrayAdapter<List<String>> {

    private Context context;
    private List<List<String>> data;
    private List<String> header;
    /**
     * View ids matched by index to row entries: entry i goes into the view with id to[i], so every
     * row needs at least to.length entries.
     */
    private int[] to;

    public ECardAdapter(Context context, List<List<String>> data) {
        super(context, R.layout.item_book_result, data);
        this.context = context;
        this.data = data;
        String[] headerString = { context.getString(R.string.time),
                context.getString(R.string.trade_location),
                context.getString(R.string.money),
                context.getString(R.string.ecard_balance)
        };
        this.header = Arrays.asList(headerString);
        this.to = new int[] { R.id.time,
                R.id.trade_location,
                R.id.money,
                R.id.ecard_balance
        };
    }

    @Override
    public int getCount() {
        // One extra slot for the header, so an empty list still shows one row.
        return data.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView != null ? convertView : inflater.inflate(
                R.layout.item_ecard_detail_row, null);
        List<String> row;
        if (position == 0) {
            row = header;
        }
        else {
            row = data.get(position - 1);
        }
        for (int i = 0; i < to.length; i++) {
            String text = row.get(i);
            TextView textView = (TextView) view.findViewById(to[i]);
            textView.setText(text);
        }
        return view;
    }
}
