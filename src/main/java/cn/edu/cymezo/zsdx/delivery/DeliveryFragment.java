/*
 * Shows three delivery tabs (unsolved, solved and my requests) in a ViewPager, with three image
 * buttons and the activity title following the selected tab. Buttons move the pager, and select
 * restyles the buttons and sets the title once the pager comes to rest. The pager adapter is
 * attached in onResume only after AccountInfo.signedIn is true; otherwise the sign-in screen
 * opens, and cancelling it sends the drawer back to the main page. On detach, Fragment's child
 * fragment manager is nulled by reflection.
 */
package cn.edu.cymezo.zsdx.delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.AccountInfo;
import cn.edu.cymezo.zsdx.account.SigninActivity;
import cn.edu.cymezo.zsdx.drawer.NavigationDrawerFragment;

import java.lang.reflect.Field;

public class DeliveryFragment extends Fragment {
    private int[] titles;
    private ViewPager viewPager;
    private ImageView unsolvedButton;
    private ImageView solvedButton;
    private ImageView myRequestButton;
    private ViewPagerAdapter adapter;
    /**
     * Tab index the pager last came to rest on; it starts at 0 and outlives the view, so a rebuilt
     * view restores the same highlight and title.
     */
    private int currentSelection = 0;
    private static final int TAB_COUNT = 3;
    /**
     * Built once in the constructor and reused by every adapter; positions 0, 1 and 2 must match
     * the button and titles order.
     */
    private Fragment[] tabs = new Fragment[TAB_COUNT];
    private NavigationDrawerFragment navigationDrawerFragment;
    public DeliveryFragment() {
        tabs[0] = new UnsolvedFragment();
        tabs[1] = new SolvedFragment();
        tabs[2] = new MyRequestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delivery, null);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        unsolvedButton = (ImageView) view.findViewById(R.id.unsolved_button);
        solvedButton = (ImageView) view.findViewById(R.id.solved_button);
        myRequestButton = (ImageView) view.findViewById(R.id.my_request_button);

        titles = new int[TAB_COUNT];
        titles[0] = R.drawable.unsolved_title;
        titles[1] = R.drawable.solved_title;
        titles[2] = R.drawable.my_request_title;

        // The child fragment manager makes the tab fragments children of this fragment; the
        // adapter reaches the pager only in onResume.
        adapter = new ViewPagerAdapter(getChildFragmentManager(), tabs);

        unsolvedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unsolvedButton.setImageResource(R.drawable.unsolved_button_selected);
                solvedButton.setImageResource(R.drawable.solved_button_unselected);
                myRequestButton.setImageResource(R.drawable.my_request_unselected);
                viewPager.setCurrentItem(0);
            }
        });
        solvedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unsolvedButton.setImageResource(R.drawable.unsolved_button_unselected);
                solvedButton.setImageResource(R.drawable.solved_button_selected);
                myRequestButton.setImageResource(R.drawable.my_request_unselected);
                viewPager.setCurrentItem(1);
            }
        });

        myRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unsolvedButton.setImageResource(R.drawable.unsolved_button_unselected);
                solvedButton.setImageResource(R.drawable.solved_button_unselected);
                myRequestButton.setImageResource(R.drawable.my_request_selected);
                viewPager.setCurrentItem(2);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Acting only when scrolling stops updates the buttons and title once, for the
                // page the pager ends on; a jump from tab 0 to tab 2 leaves currentSelection at 2.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    currentSelection = viewPager.getCurrentItem();
                    select(currentSelection);
                }
            }
        });

        select(currentSelection);

        return view;
    }

    /**
     * All three buttons are dimmed first, then the one at position is highlighted and its title
     * set; a position outside 0 to 2 leaves every button dimmed and the title unchanged.
     */
    private void select(int position) {
        unsolvedButton.setImageResource(R.drawable.unsolved_button_unselected);
        solvedButton.setImageResource(R.drawable.solved_button_unselected);
        myRequestButton.setImageResource(R.drawable.my_request_unselected);

        switch (position) {
            case 0:
                unsolvedButton.setImageResource(R.drawable.unsolved_button_selected);
                getActivity().setTitle(titles[0]);
                break;
            case 1:
                solvedButton.setImageResource(R.drawable.solved_button_selected);
                getActivity().setTitle(titles[1]);
                break;
            case 2:
                myRequestButton.setImageResource(R.drawable.my_request_selected);
                getActivity().setTitle(titles[2]);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so until sign-in succeeds no adapter is attached and the tabs
        // load nothing; request code 1 links to onActivityResult.
        if (!AccountInfo.signedIn) {
            Intent intent = new Intent(getActivity(), SigninActivity.class);
            startActivityForResult(intent, 1);
        } else if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled sign-in leaves this page; a successful one falls through to the next
        // onResume, which attaches the adapter.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            navigationDrawerFragment.goToMain();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // viewPager is set only in onCreateView, so it is non-null only when this instance already
        // had a view; on a first attach titles is still null, and the guard keeps it from being
        // read.
        if (viewPager != null) {
            activity.setTitle(titles[currentSelection]);
            select(currentSelection);
        }
        ((MainActivity)getActivity()).setRightButton(R.drawable.request_help_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RequestHelpActivity.class);
                startActivity(intent);
            }
        });
        navigationDrawerFragment = ((MainActivity) activity).getDrawer();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (sChildFragmentManagerField != null) {
            try {
                // With the field null, the next getChildFragmentManager call after a re-attach
                // builds a new manager instead of reusing the old one.
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Log.e("", "Error setting mChildFragmentManager field", e);
            }
        }
    }

    private static final Field sChildFragmentManagerField;

    static {
        Field f = null;
        try {
            // getDeclaredField searches Fragment itself, and setAccessible is needed because the
            // field is private.
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e("", "Error getting mChildFragmentManager field", e);
        }
        sChildFragmentManagerField = f;
    }
}
