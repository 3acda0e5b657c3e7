/*
 * Renders each navigation drawer group row and, for a group with children, rebuilds its child rows
 * inside an expandable LinearLayout on every bind. Groups supplies the Group for each position and
 * is given each row's view and each child selection. Releasing a touch on a child that has a
 * fragment tells MainActivity the switch did not come from main, replaces the container with that
 * fragment and closes the drawer. setDrawerLayout has to be called before such a child is tapped.
 */
package cn.edu.cymezo.zsdx.drawer;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;

import java.util.List;

public class DrawerGroupAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * Looked up by the same position as the name array; the row text comes from here, not from
     * that array.
     */
    private Groups groups;
    private DrawerLayout drawerLayout;
    private FragmentManager fragmentManager;

    public DrawerGroupAdapter(Context context, String[] group, Groups groups, FragmentManager fragmentManager) {
        // The name array only sets how many rows the list has.
        super(context, R.layout.item_drawer_group, group);
        this.context = context;
        this.groups = groups;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Group group = groups.get(position);
        View view;
        if (convertView != null) {
            view = convertView;
        }
        else {
            view = layoutInflater.inflate(R.layout.item_drawer_group, parent, false);
        }

        // Called on every bind, because a recycled view may now show a different position.
        groups.setGroupView(position, view);

        TextView groupName = (TextView) view.findViewById(R.id.group_name);
        groupName.setText(group.getGroupName());

        ImageView indicator = (ImageView) view.findViewById(R.id.indicator);
        if (!group.getChildren().isEmpty()) {
            indicator.setVisibility(View.VISIBLE);

            LinearLayout expandableLayout = (LinearLayout) view.findViewById(R.id.expandable);
            // Cleared before the rebuild so a recycled row does not keep or stack another group's
            // children.
            expandableLayout.removeAllViews();
            String[] children = new String[group.getChildren().size()];
            group.getChildren().toArray(children);

            int j = 0;
            for (final String name: children) {
                final View viewChild = layoutInflater.inflate(R.layout.item_drawer_child, null);
                TextView textView = (TextView) viewChild.findViewById(R.id.child_name);
                textView.setText(name);

                List<Fragment> childrenFragments = group.getChildrenFragments();
                // j pairs the child name at index j with the fragment at index j, so the fragment
                // list needs at least as many entries as there are children.
                final Fragment fragmentToBeShown = childrenFragments.get(j ++);
                viewChild.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Acts only when the touch is released; returning true for every event,
                        // including the down event, is what lets the view receive the later up
                        // event.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The selection is reported even when the child has no fragment to
                            // show.
                            groups.onItemSelected(viewChild, R.id.child_name);

                            if (fragmentToBeShown != null) {
                                ((MainActivity) context).setFromMain(false);

                                fragmentManager.beginTransaction()
                                        .replace(R.id.container, fragmentToBeShown)
                                        .commitAllowingStateLoss();
                                drawerLayout.closeDrawers();
                            }
                        }

                        return true;
                    }
                });

                expandableLayout.addView(viewChild, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        else {
            // Rows with no children hide the indicator and drop any children left from recycling.
            indicator.setVisibility(View.INVISIBLE);
            ((LinearLayout) view.findViewById(R.id.expandable)).removeAllViews();
        }
        return view;
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }
}
