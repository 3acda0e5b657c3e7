/*
 * Renders each lecture title string as one row inflated from the lecture list item layout,
 * alternating two background colours by position so neighbouring rows are easy to tell apart.
 */
package cn.edu.cymezo.zsdx.lecture;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.R;

import java.util.List;

//use this adapter to display the title of lectures which have been loaded
public class LectureAdapter extends ArrayAdapter<String>{
    private Context context;
    private List<String> data;

    public LectureAdapter(Context context, List<String> data){
        super(context, R.layout.item_lecture_list , data);
        this.context = context;
        this.data = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        String title = data.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        // Each call inflates a fresh row, so nothing set on an earlier row carries over to this
        // one.
        View rowView = inflater.inflate(R.layout.item_lecture_list , null);
        TextView titleText = (TextView) rowView.findViewById(R.id.lecture_list_title);
        titleText.setText(title);

        // Even positions (0, 2, 4 …) get the lighter shade and odd positions the darker one.
        if(position % 2 ==0)
            rowView.setBackgroundColor(Color.parseColor("#F9F6ED"));
        else
            rowView.setBackgroundColor(Color.parseColor("#E5E3DB"));
        return rowView;
        }
}
