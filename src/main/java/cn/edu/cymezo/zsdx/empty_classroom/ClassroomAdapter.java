/*
 * Shows each string of a list as one row, putting it into the classrooms text view of the
 * classroom list item layout.
 */
package cn.edu.cymezo.zsdx.empty_classroom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.R;

import java.util.List;

public class ClassroomAdapter extends ArrayAdapter<String> {

    private Context context;
    private List<String> data;

    public ClassroomAdapter(Context context, List<String> data) {
        super(context, R.layout.item_empty_classroom_list, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // Reuses the recycled row when the list passes one and inflates a fresh row otherwise. In
        // both cases the text is reset from data at this position, so a reused row never keeps the
        // text of its previous position.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_empty_classroom_list, null);
        } else {
            view = convertView;
        }

        TextView classroomList = (TextView) view.findViewById(R.id.classrooms);
        classroomList.setText(data.get(position));

        return view;
    }
}
