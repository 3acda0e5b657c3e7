/*
 * Robolectric tests of the main activity's navigation drawer and home shortcuts: every drawer
 * entry opens its page and back returns home, group rows expand and collapse, reused rows carry no
 * stale children, a shortcut turns the toggle into a back arrow, a rightward drag opens the
 * drawer, and the header starts sign-in when signed out. Each test starts the app, drives real
 * views with clicks, back presses or raw touch events, then checks which fragment page(activity)
 * reports or whether the drawer is open. Idling the main looper runs posted work between an action
 * and its assertion.
 */
package cn.edu.cymezo.zsdx.drawer;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.SigninActivity;
import cn.edu.cymezo.zsdx.bbs.BBSListFragment;
import cn.edu.cymezo.zsdx.bus.BusScheduleFragment;
import cn.edu.cymezo.zsdx.club.ClubListFragment;
import cn.edu.cymezo.zsdx.curriculum.CurriculumFragment;
import cn.edu.cymezo.zsdx.delivery.DeliveryFragment;
import cn.edu.cymezo.zsdx.ecard.ECardFragment;
import cn.edu.cymezo.zsdx.empty_classroom.EmptyClassroomFragment;
import cn.edu.cymezo.zsdx.feedback.ContactUsFragment;
import cn.edu.cymezo.zsdx.gpa.GPAFragment;
import cn.edu.cymezo.zsdx.lecture.LectureListFragment;
import cn.edu.cymezo.zsdx.library.LibraryFragment;
import cn.edu.cymezo.zsdx.main.MainFragment;
import cn.edu.cymezo.zsdx.pe_card.PECardFragment;
import cn.edu.cymezo.zsdx.phone.PhoneNumberFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerNavigationTest extends AppTestBase {

    @Test
    public void everyDrawerEntryShowsItsPageAndBackReturnsHome() throws Exception {
        // Every test starts from the home page, so the loop below can treat MainFragment as the
        // state it must get back to.
        MainActivity activity = startApp();
        assertTrue(page(activity) instanceof MainFragment);
        // Each entry pairs a label string resource (entry[0], an Integer) with the fragment class
        // that label must show (entry[1]); the thirteen pairs cover each drawer page.
        Object[][] pages = {
                {R.string.curriculum, CurriculumFragment.class}, {R.string.gpa, GPAFragment.class},
                {R.string.empty_classroom, EmptyClassroomFragment.class}, {R.string.library, LibraryFragment.class},
                {R.string.ecard, ECardFragment.class}, {R.string.pe_card, PECardFragment.class},
                {R.string.bus_schedule, BusScheduleFragment.class}, {R.string.phone_number, PhoneNumberFragment.class},
                {R.string.bbs, BBSListFragment.class}, {R.string.lecture, LectureListFragment.class},
                {R.string.club, ClubListFragment.class}, {R.string.delivery, DeliveryFragment.class},
                {R.string.contact_us, ContactUsFragment.class}};
        for (Object[] entry : pages) {
            // The label is looked up through the activity, so it matches whatever locale the
            // drawer text was built in.
            openFromDrawer(activity, activity.getString((Integer) entry[0]));
            assertEquals(entry[1], page(activity).getClass());
            // Settling before the back press lets the page finish appearing, so back acts on the
            // shown page and not on a half-done switch.
            settle();
            activity.onBackPressed();
            // Work posted by the back handling runs only when the main looper is idled; without
            // this the check below could still see the drawer page.
            shadowOf(Looper.getMainLooper()).idle();
            // Back from any drawer page must land on home, not on the page opened in the previous
            // iteration.
            assertTrue(page(activity) instanceof MainFragment);
        }
    }

    @Test
    public void aGroupOpensAndClosesItsChildren() throws Exception {
        MainActivity activity = startApp();
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        // Row 0 is the home row (as the scroll test checks), so row 1 is the study group.
        View study = list.getChildAt(1);
        assertEquals(activity.getString(R.string.drawer_study), ((TextView) study.findViewById(R.id.group_name)).getText());
        View children = study.findViewById(R.id.expandable);
        assertEquals(View.GONE, children.getVisibility());
        // The same click is repeated below: one click opens the group and a second closes it, so
        // the click toggles rather than only opening.
        list.performItemClick(study, 1, 1);
        assertEquals(View.VISIBLE, children.getVisibility());
        list.performItemClick(study, 1, 1);
        assertEquals(View.GONE, children.getVisibility());
    }

    @Test
    public void aRowScrolledBackShowsNoChildrenOfAnotherGroup() throws Exception {
        MainActivity activity = startApp();
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        // The opened study group makes the content taller than one screen, which is what lets a
        // later row be reused for a different group.
        list.performItemClick(list.getChildAt(1), 1, 1);       // opens the study group
        // Measuring and laying out again with exact, unchanged bounds makes the list lay out its
        // rows after the click, so scrollListBy has laid-out children to move.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.scrollListBy(list.getHeight());                  // a drag to the end,
        // After scrolling to the end, child 1 on screen is at adapter position 2, the cards group,
        // so a reused row now holds that group's children.
        list.performItemClick(list.getChildAt(1), 2, 2);       // opens the cards group
        list.scrollListBy(-list.getHeight());                 // and back to the top
        // Two upward scrolls of one list height each, so the top is reached even if the content
        // runs more than one height below it.
        list.scrollListBy(-list.getHeight());
        View home = list.getChildAt(0);
        assertEquals(activity.getString(R.string.drawer_home), text(home, R.id.group_name));
        // Zero children in the home row's expandable container shows that a reused row view
        // dropped the children it held for the cards group.
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.expandable)).getChildCount());
    }

    @Test
    public void aHomeShortcutTurnsTheToggleIntoABackArrowHome() throws Exception {
        MainActivity activity = startApp();
        GridLayout shortcuts = (GridLayout) activity.findViewById(R.id.shortcuts);
        // Found by matching text against the bus schedule label; if none matches it stays null and
        // the click below throws, failing the test.
        TextView busShortcut = null;
        for (int i = 0; i < shortcuts.getChildCount(); i++) {
            TextView shortcut = (TextView) shortcuts.getChildAt(i);
            // getText returns a CharSequence, so it is turned into a String before equals, which
            // would otherwise compare different types.
            if (shortcut.getText().toString().equals(activity.getString(R.string.bus_schedule)))
                busShortcut = shortcut;
        }
        busShortcut.performClick();
        settle();
        assertTrue(page(activity) instanceof BusScheduleFragment);
        ImageView toggle = (ImageView) activity.findViewById(R.id.toggle);
        // getCreatedFromResId tells which drawable resource the toggle currently shows: the back
        // arrow while a shortcut page is open.
        assertEquals(R.drawable.back, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        // On a shortcut page the toggle acts as back: it returns home and switches the icon back
        // to the drawer toggle.
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof MainFragment);
        assertEquals(R.drawable.drawer_toggle, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Now on home, the same toggle opens the drawer instead; slideDrawer is run before
        // checking isDrawerOpen.
        toggle.performClick();
        slideDrawer(drawer);
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.navigation_drawer)));
    }

    @Test
    public void aRightwardDragOnThePageOpensTheDrawer() throws Exception {
        MainActivity activity = startApp();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View drawerView = activity.findViewById(R.id.navigation_drawer);
        // The drag starts on a shortcut, which takes the touch, so the page area sees the moves.
        View shortcut = ((GridLayout) activity.findViewById(R.id.shortcuts)).getChildAt(1);
        // getLocationInWindow fills x then y of the shortcut's top-left corner; every touch below
        // is placed relative to it.
        int[] at = new int[2];
        shortcut.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // All events share the same down time and add 50 ms each to the event time, so they read
        // as one gesture; obtain takes down time, event time, action, x, y and meta state.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        // A move of 10 px right and 3 px down is too short, so the drawer must stay closed.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, at[0] + 15, at[1] + 8, 0));
        slideDrawer(drawer);
        assertFalse(drawer.isDrawerOpen(drawerView));
        // From the same down point the finger is now 60 px right and 10 px down, a drag long
        // enough to open the drawer.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, at[0] + 65, at[1] + 15, 0));
        slideDrawer(drawer);
        assertTrue(drawer.isDrawerOpen(drawerView));

        // The same drag slightly upward opens it too.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, at[0] + 65, at[1] + 15, 0));
        // The drawer is closed and slid shut so the second gesture starts from the same closed
        // state.
        drawer.closeDrawers();
        slideDrawer(drawer);
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 15, 0));
        // This gesture runs 60 px right and 10 px up, the mirror of the first one vertically.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_MOVE, at[0] + 65, at[1] + 5, 0));
        slideDrawer(drawer);
        assertTrue(drawer.isDrawerOpen(drawerView));
    }

    @Test
    public void theHeaderOpensSigninWhenSignedOut() throws Exception {
        MainActivity activity = startApp();
        // With no one signed in, the header click must start SigninActivity; the shadow records
        // the intent instead of launching it.
        activity.findViewById(R.id.drawer_header).performClick();
        assertEquals(SigninActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
