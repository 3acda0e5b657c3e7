package cn.edu.cymezo.zsdx;

import android.app.Application;
import android.graphics.Typeface;

import cn.edu.cymezo.zsdx.utils.FontyEditText;
import cn.jpush.android.api.JPushInterface;

/**
 * Loads the app's font once for every screen and starts the push service.
 */
public class ZSDXApplication extends Application {
    private Typeface globalTypeface;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once, before any activity starts, so every FontyEditText shares this one
        // typeface and the asset is read only once.
        globalTypeface = Typeface.createFromAsset(getAssets(), "fonts/lanting.ttf");
        FontyEditText.setLanting(globalTypeface);
        // Started after the font is set, with the application as context.
        JPushInterface.init(this);
    }

    public Typeface getGlobalTypeface() {
        return globalTypeface;
    }
}
