/*
 * Shows a static explanation screen with its own back button in place of the action bar, which
 * onCreate hides.
 */
package cn.edu.cymezo.zsdx.account;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import cn.edu.cymezo.zsdx.R;

/**
 * Tells why sign-up asks for the student id and the academic system's password.
 */
public class ExplanationActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explanation);
        getSupportActionBar().hide();
        // Tapping the layout's back button acts like the system back key and closes this screen.
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
