/*
 * Hosts the navigation drawer and a custom title bar. Other code changes the bar's left toggle,
 * title image and right button through this activity, and the system action bar stays hidden. A
 * static instance lets other code reach the most recently created activity. The visible flag
 * tracks whether it sits between onResume and onPause. Back goes to the default handling only from
 * the main fragment and otherwise returns to it through the drawer. A push message is shown as a
 * dialog when the launching intent carries the showPushMessage flag.
 */
package cn.edu.cymezo.zsdx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.cymezo.zsdx.drawer.NavigationDrawerFragment;
import cn.edu.cymezo.zsdx.main.MainFragment;
import cn.jpush.android.api.JPushInterface;

public class MainActivity extends ActionBarActivity {
    private NavigationDrawerFragment navigationDrawerFragment;
    private ImageView toggle,titleImage,rightButton;
    private static final int TIME_GAP=3000;
    private long backPressedTime;
    private boolean visible=false;
    /**
     * Set in onCreate; getInstance returns null until the first activity has been created.
     */
    private static MainActivity instance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance=this;
        // The drawer fragment comes from the layout and must be found before the toggle listener
        // or setUp can use it.
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        getSupportActionBar().hide();
        toggle= (ImageView) findViewById(R.id.toggle);
        titleImage= (ImageView) findViewById(R.id.title);
        rightButton= (ImageView) findViewById(R.id.right_button);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationDrawerFragment.toggleDrawer();
            }
        });
        // Binds the drawer fragment to the DrawerLayout; toggleDrawer and goToMain rely on this
        // having run.
        navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout)findViewById(R.id.drawer_layout));
    }

    /**
     * Shows nothing unless the bundle holds both a notification title and alert text.
     */
    public void showPushMessage(Bundle bundle){
        if(bundle!=null){
            String title=bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
            String msg=bundle.getString(JPushInterface.EXTRA_ALERT);
            if(title!=null&&msg!=null){
                View view=getLayoutInflater().inflate(R.layout.dialog_help_received,null);
                TextView message=(TextView)view.findViewById(R.id.message);
                message.setText(msg);

                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setView(view)
                        .setTitle(title)
                        .setNeutralButton(R.string.have_taken_down,new DialogInterface.OnClickListener() {
                            // The handler is empty because a button click already closes the
                            // dialog, and that is the only way out since the dialog is not
                            // cancelable.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog dialog=builder.create();
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    @Override
    public void setTitle(CharSequence title){
        getSupportActionBar().setTitle(title);
    }

    /**
     * The int overload sets the title image rather than text, and is ignored until onCreate has
     * found the image view.
     */
    @Override
    public void setTitle(int id){
        if(titleImage!=null)
            titleImage.setImageResource(id);
    }

    /**
     * true shows a back arrow that returns to the main page and then calls this with false. false
     * restores the drawer icon and toggle. Each call replaces the previous click listener.
     */
    public void setFromMain(boolean fromMain){
        if(!fromMain) {
            toggle.setImageResource(R.drawable.drawer_toggle);
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigationDrawerFragment.toggleDrawer();
                }
            });
        }
        else {
            toggle.setImageResource(R.drawable.back);
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigationDrawerFragment.goToMain();
                    setFromMain(false);
                }
            });
        }
    }

    /**
     * An id of -1 clears both the image and the listener; any other id shows that image and
     * installs listener in place of the old one.
     */
    public void setRightButton(int id,View.OnClickListener listener){
        if(rightButton!=null) {
            if(id==-1) {
                rightButton.setImageDrawable(null);
                rightButton.setOnClickListener(null);
            }
            else {
                rightButton.setImageResource(id);
                rightButton.setOnClickListener(listener);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment now in the container decides whether Back leaves or goes to the main page.
        Fragment fragment=getSupportFragmentManager().findFragmentById(R.id.container);
        if(fragment instanceof MainFragment)
            super.onBackPressed();
        else
            navigationDrawerFragment.goToMain();
    }

    @Override
    public void onResume(){
        super.onResume();
        visible=true;
        Intent intent=getIntent();
        boolean show=intent.getBooleanExtra("showPushMessage",false);
        if(show){
            showPushMessage(intent.getExtras());
            // Removing the flag stops a later resume with the same intent from showing the dialog
            // again.
            intent.removeExtra("showPushMessage");
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        visible=false;
    }

    public boolean isVisible(){
        return visible;
    }

    public NavigationDrawerFragment getDrawer(){
        return navigationDrawerFragment;
    }

    public static MainActivity getInstance(){
        return instance;
    }
}
