/*
 * Home page with a news banner and one button for each drawer page, built from the drawer's groups
 * in list order: every group that has its own fragment other than this one gets a shortcut, and so
 * does every child of a parent group. A shortcut sets MainActivity's from-main flag before showing
 * its page through the drawer. The drawer must have built its groups before this view is created,
 * because getGroups is read here.
 */
package cn.edu.cymezo.zsdx.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.drawer.Group;
import cn.edu.cymezo.zsdx.drawer.NavigationDrawerFragment;

/**
 * The home page: the news banner and a shortcut to each page of the drawer. A page opened here
 * turns the toggle into a back arrow that leads home.
 */
public class MainFragment extends Fragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setTitle(R.drawable.main_title);
        ((MainActivity) activity).setRightButton(-1, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        ViewPager banner = (ViewPager) view.findViewById(R.id.banner);
        banner.setAdapter(new BannerAdapter(getActivity()));

        GridLayout shortcuts = (GridLayout) view.findViewById(R.id.shortcuts);
        NavigationDrawerFragment drawer = ((MainActivity) getActivity()).getDrawer();
        for (Group group : drawer.getGroups()) {
            // The identity check skips the home entry, whose fragment is this instance. Parent
            // groups have a null fragment and add only their children; for example, the study
            // group adds curriculum, GPA, empty classroom and library.
            if (group.getGroupFragment() != null && group.getGroupFragment() != this)
                addShortcut(shortcuts, drawer, group.getGroupName(), group.getGroupFragment());
            // Names and fragments pair by index, so child i's label opens child fragment i.
            for (int i = 0; i < group.getChildren().size(); i++)
                addShortcut(shortcuts, drawer, group.getChildren().get(i), group.getChildrenFragments().get(i));
        }
        return view;
    }

    private void addShortcut(GridLayout shortcuts, final NavigationDrawerFragment drawer, String name,
                             final Fragment page) {
        Button shortcut = new Button(getActivity());
        shortcut.setText(name);
        shortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).setFromMain(true);
                // Shortcuts reuse the drawer's fragment instances, so a page opened here is the
                // same object the drawer opens.
                drawer.showPage(page);
            }
        });
        shortcuts.addView(shortcut);
    }
}
