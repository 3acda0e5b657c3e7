/*
 * Builds the drawer's entries once in onCreateView and hands them to DrawerGroupAdapter for the
 * list. Each entry is either one page fragment or a parent with named child fragments. Tapping an
 * entry with its own page selects it, shows it in the activity's container and closes the drawer;
 * tapping a parent shows or hides its children. The header shows the signed-in user, refreshed on
 * resume and through AccountInfo's listener, and a remembered username and password start a
 * background sign-in at creation. setUp must run after onCreateView, because it uses the adapter,
 * and it alone stores the drawerLayout that the click handler and toggleDrawer need.
 */
package cn.edu.cymezo.zsdx.drawer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.RelativeLayout;
import cn.edu.cymezo.zsdx.account.AccountInfo;
import cn.edu.cymezo.zsdx.account.PersonalCenterActivity;
import cn.edu.cymezo.zsdx.account.SharedPreferenceNames;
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
import cn.edu.cymezo.zsdx.utils.HTTPHelp;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawer: a header with the signed-in user and the list of every page, some gathered under a
 * parent entry whose children open and close with a tap.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * The query string ends with '&', so signInRemembered can append the encoded username and pwd
     * parameters directly.
     */
    private static final String LOGIN_URL = "http://s1.login-host.example:8080/njust/login.action?query=login&";

    private DrawerLayout drawerLayout;
    private View drawerView;
    private Groups groups;
    private DrawerGroupAdapter adapter;
    private MainFragment mainFragment;
    private ImageView avatar;
    private TextView nickname;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        SharedPreferences preferences = getActivity().getSharedPreferences(SharedPreferenceNames.PREF_NAME, Context.MODE_PRIVATE);

        // This one instance is kept so that setUp and goToMain show it again, and MainFragment can
        // recognise and skip itself by identity when building shortcuts.
        mainFragment = new MainFragment();
        groups = new Groups();
        groups.add(new Group(getString(R.string.drawer_home), mainFragment));
        // A group takes either a single fragment or parallel lists of child names and child
        // fragments that pair by index, so both lists must keep the same order; every page is
        // created here once and reused each time it is shown.
        groups.add(new Group(getString(R.string.drawer_study),
                Arrays.asList(getString(R.string.curriculum), getString(R.string.gpa),
                        getString(R.string.empty_classroom), getString(R.string.library)),
                Arrays.<Fragment>asList(new CurriculumFragment(preferences), new GPAFragment(preferences),
                        new EmptyClassroomFragment(), new LibraryFragment())));
        groups.add(new Group(getString(R.string.drawer_cards),
                Arrays.asList(getString(R.string.ecard), getString(R.string.pe_card)),
                Arrays.<Fragment>asList(new ECardFragment(preferences), new PECardFragment(preferences))));
        groups.add(new Group(getString(R.string.drawer_life),
                Arrays.asList(getString(R.string.bus_schedule), getString(R.string.phone_number)),
                Arrays.<Fragment>asList(new BusScheduleFragment(), new PhoneNumberFragment())));
        groups.add(new Group(getString(R.string.drawer_info),
                Arrays.asList(getString(R.string.bbs), getString(R.string.lecture), getString(R.string.club)),
                Arrays.<Fragment>asList(new BBSListFragment(), new LectureListFragment(), new ClubListFragment())));
        groups.add(new Group(getString(R.string.delivery), new DeliveryFragment()));
        groups.add(new Group(getString(R.string.contact_us), new ContactUsFragment()));

        // getGroupNames lists the labels in the same order as groups, so list positions match the
        // indexes the click handler uses in groups.
        adapter = new DrawerGroupAdapter(getActivity(), groups.getGroupNames(), groups, getFragmentManager());
        ListView list = (ListView) view.findViewById(R.id.drawer_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Group group = groups.get(position);
                // A null group fragment marks a parent entry. The tap only toggles its child rows,
                // which needs a row view registered for this position through groups.setGroupView,
                // because getGroupView returns null otherwise.
                if (group.getGroupFragment() == null) {
                    View children = groups.getGroupView(position).findViewById(R.id.expandable);
                    children.setVisibility(children.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else {
                    // The highlight moves to this row's name. The from-main flag is cleared
                    // because the page is opened from the drawer, not from a home shortcut.
                    groups.onItemSelected(row, R.id.group_name);
                    ((MainActivity) getActivity()).setFromMain(false);
                    showPage(group.getGroupFragment());
                    // drawerLayout is set only in setUp, so this branch needs setUp to have run
                    // first.
                    drawerLayout.closeDrawers();
                }
            }
        });

        avatar = (ImageView) view.findViewById(R.id.avatar);
        nickname = (TextView) view.findViewById(R.id.nickname);
        view.findViewById(R.id.drawer_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in state is read when the header is tapped: it leads to the personal
                // center once signed in and to the sign-in page otherwise.
                Class<?> page = AccountInfo.signedIn ? PersonalCenterActivity.class : SigninActivity.class;
                startActivity(new Intent(getActivity(), page));
            }
        });
        // The listener updates the header as soon as the sign-in state changes, not only when the
        // page resumes.
        AccountInfo.setOnSignInStatusChangedListener(new AccountInfo.OnSignInStatusChangedListener() {
            @Override
            public void onSignInStatusChanged(boolean signedIn) {
                showAccount(signedIn);
            }
        });
        signInRemembered(preferences);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the shared sign-in state each time the fragment resumes, which covers a sign-in or
        // sign-out done in another activity meanwhile.
        showAccount(AccountInfo.signedIn);
    }

    /**
     * Both branches set the image and the text, so switching either way leaves no earlier user's
     * picture or name behind.
     */
    private void showAccount(boolean signedIn) {
        if (signedIn) {
            avatar.setImageBitmap(AccountInfo.avatar);
            nickname.setText(AccountInfo.nickName);
        } else {
            avatar.setImageResource(R.drawable.default_avatar);
            nickname.setText(R.string.sign_in_hint);
        }
    }

    /**
     * Signs in with the username and password that SigninActivity saved when asked to remember.
     */
    private void signInRemembered(SharedPreferences preferences) {
        final String username = preferences.getString(SharedPreferenceNames.USERNAME, null);
        final String password = preferences.getString(SharedPreferenceNames.PASSWORD, null);
        // Nothing is sent unless both credentials are stored and no one is signed in yet; for
        // example, a saved username without a saved password skips the request.
        if (username == null || password == null || AccountInfo.signedIn)
            return;
        // AccountInfo.signIn gets the application context, not the activity, so the result can be
        // applied even if the activity is gone when the task ends.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    // Both values are URL-encoded in UTF-8, so a password such as a&b goes out as
                    // a%26b and does not split the query.
                    JSONObject answer = new JSONObject(HTTPHelp.getInstance().httpGet(LOGIN_URL
                            + "username=" + URLEncoder.encode(username, "UTF-8")
                            + "&pwd=" + URLEncoder.encode(password, "UTF-8")));
                    // Only a result equal to the string "1" counts as success, and then the data
                    // object is the account. Any other result gives null, and a missing field
                    // throws JSONException, which is caught below.
                    return answer.getString("result").equals("1") ? answer.getJSONObject("data") : null;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Network and JSON failures are only logged and give null, so a failed remembered
                // sign-in leaves the user signed out with no message.
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject account) {
                // Runs on the main thread; a null result from any failure is ignored.
                if (account != null)
                    AccountInfo.signIn(context, account, true);
            }
        }.execute();
    }

    /**
     * Keeps the drawer, lets a rightward drag on the page area open it, and shows the home page.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        // The view with fragmentId is the target of openDrawer, closeDrawer and isDrawerOpen, so
        // it must be a drawer child of this DrawerLayout.
        drawerView = getActivity().findViewById(fragmentId);
        // The adapter was created in onCreateView, so this call needs the view to have been made
        // first.
        adapter.setDrawerLayout(drawerLayout);
        ((RelativeLayout) getActivity().findViewById(R.id.page_area)).setOnHorizontalDraggedListener(
                new RelativeLayout.OnHorizontalDragListener() {
                    @Override
                    public void onHorizontalDraggedRight() {
                        // The qualified name reads the field rather than the setUp parameter of
                        // the same name; both hold the same layout here.
                        NavigationDrawerFragment.this.drawerLayout.openDrawer(drawerView);
                    }
                });
        // The home page is shown as soon as the drawer is set up, so the container starts with a
        // page.
        showPage(mainFragment);
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(drawerView))
            drawerLayout.closeDrawer(drawerView);
        else
            drawerLayout.openDrawer(drawerView);
    }

    /**
     * Returns to home and clears the flag that MainFragment's shortcuts set to true.
     */
    public void goToMain() {
        showPage(mainFragment);
        ((MainActivity) getActivity()).setFromMain(false);
    }

    /**
     * Shows the page in the activity's container.
     */
    public void showPage(Fragment page) {
        // replace removes whatever page the container held, so one page shows at a time.
        // commitAllowingStateLoss does not throw if the activity has already saved its state, but
        // the change may be lost when that state is restored.
        getFragmentManager().beginTransaction().replace(R.id.container, page).commitAllowingStateLoss();
    }

    /**
     * The drawer's entries, of which the home page makes its shortcuts.
     */
    public Groups getGroups() {
        return groups;
    }
}
