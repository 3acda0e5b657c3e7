package cn.edu.cymezo.zsdx.drawer;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The drawer's entries, with the row view each one is shown in and the entry now selected.
 */
public class Groups extends ArrayList<Group> {
    /**
     * Row views keyed by list position; a position never stored gives null.
     */
    private final SparseArray<View> groupViews = new SparseArray<View>();
    private TextView selected;

    public void setGroupView(int position, View view) {
        groupViews.put(position, view);
    }

    public View getGroupView(int position) {
        return groupViews.get(position);
    }

    /**
     * Marks the text of the tapped entry selected and the one selected before it not.
     */
    public void onItemSelected(View view, int textViewId) {
        // Null only before the first selection.
        if (selected != null)
            selected.setSelected(false);
        // The view must hold a TextView of that id, or the next line throws.
        selected = (TextView) view.findViewById(textViewId);
        selected.setSelected(true);
    }

    public String[] getGroupNames() {
        // Names come out in list order, so names[i] belongs to get(i).
        String[] names = new String[size()];
        for (int i = 0; i < size(); i++)
            names[i] = get(i).getGroupName();
        return names;
    }
}
