package cn.edu.cymezo.zsdx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: starts the campus server stand-in (AppTestBase), launches the launcher
 * activity, MainActivity, through Robolectric, lets it settle until the banner's images have come,
 * prints the texts on screen and writes a PNG of the screen to &lt;buildDir&gt;/app-host.png.
 * Not named *Test, so the test run skips it; run it with
 * mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Campus server stand-in on 127.0.0.1:" + server.getPort());
        MainActivity activity = startApp();
        final ViewPager banner = (ViewPager) activity.findViewById(R.id.banner);
        // Waits until the banner page now in view, the one whose left edge is at the scroll
        // position, holds a loaded bitmap.
        waitFor(() -> {
            for (int i = 0; i < banner.getChildCount(); i++) {
                View page = banner.getChildAt(i);
                if (page.getLeft() == banner.getScrollX())
                    return ((ImageView) page).getDrawable() instanceof BitmapDrawable;
            }
            return false;
        });
        // Then lets the remaining tasks finish, so the screenshot shows their results as well.
        settle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Texts on screen:");
        printTexts(screen);

        // Sized from the laid-out window. PNG is lossless, so the 100 quality setting has no
        // effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // -DbuildDir moves the file. mkdirs creates a missing directory.
        File file = new File(System.getProperty("buildDir", "target"), "app-host.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") written to "
                + file.getAbsolutePath());
    }

    /** Prints the text of each shown TextView (buttons included), in the order of the view tree. */
    private static void printTexts(View view) {
        // isShown also checks ancestors, so a hidden subtree is skipped whole.
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                System.out.println("  " + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
