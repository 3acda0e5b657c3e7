/*
 * Robolectric tests of the Contact us feedback page, which a signed-out user may reach only
 * through sign-in. The app starts SigninActivity for a result, and the tests act out both sides by
 * hand: openSignedOut pauses and stops the main activity and builds the sign-in activity from the
 * recorded intent, then returnFrom feeds that activity's result back and restarts the main one.
 * The app field holds the main activity's controller between these helpers, so openSignedOut must
 * run first in each test. Feedback sent to the fake server is checked in InfoActions.feedback.
 */
package cn.edu.cymezo.zsdx.feedback;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import campus.InfoActions;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.account.PersonalCenterActivity;
import cn.edu.cymezo.zsdx.account.SigninActivity;
import cn.edu.cymezo.zsdx.main.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactUsTest extends AppTestBase {
    /**
     * Set by openSignedOut and used by returnFrom and the tests, so the same main activity
     * survives the trip to the sign-in page.
     */
    private ActivityController<MainActivity> app;

    /** Opens Contact us while signed out; the app covers it with the sign-in page, which is returned. */
    private SigninActivity openSignedOut() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        ListView drawer = (ListView) app.get().findViewById(R.id.drawer_list);
        // Selecting the last entry brings the Contact us row on screen so that openFromDrawer can
        // find and click it.
        drawer.setSelection(drawer.getCount() - 1);          // the last entry is below the screen
        settle();
        openFromDrawer(app.get(), app.get().getString(R.string.contact_us));
        assertTrue(page(app.get()) instanceof ContactUsFragment);
        ShadowActivity.IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(SigninActivity.class.getName(), started.intent.getComponent().getClassName());
        // Taking the same intent off the plain started-activity record clears it, so the later
        // assertNull checks see only starts made after sign-in.
        assertEquals(started.intent, shadowOf(app.get()).getNextStartedActivity());
        // Pausing and stopping the app mirrors it going behind the sign-in page before that page
        // is created.
        app.pause().stop();
        return Robolectric.buildActivity(SigninActivity.class, started.intent).setup().get();
    }

    /** Hands the sign-in page's result back and brings the app to the front again. */
    private void returnFrom(SigninActivity signin, Intent request) throws Exception {
        // The sign-in page must have finished, otherwise its result code and intent would not yet
        // be final.
        assertTrue(signin.isFinishing());
        // The result is delivered to the main activity as the answer to the request it started, as
        // onActivityResult would be on a device.
        shadowOf(app.get()).receiveResult(request, shadowOf(signin).getResultCode(), shadowOf(signin).getResultIntent());
        // Restart and resume bring the app to the front again, where it reacts to the result it
        // was just handed.
        app.restart().resume();
        settle();
    }

    @Test
    public void signedOutCancelReturnsHome() throws Exception {
        SigninActivity signin = openSignedOut();
        signin.findViewById(R.id.back_button).performClick();
        returnFrom(signin, signin.getIntent());
        assertTrue(page(app.get()) instanceof MainFragment);
        // Cancelling leaves home shown and starts nothing new, so sign-in is not asked for again
        // straight away.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void signInThenFeedbackIsSentAsThatUserAndEmptyTextIsNot() throws Exception {
        signInAs(openSignedOut(), "yutong", "secret2");
        ContactUsFragment page = (ContactUsFragment) page(app.get());
        // A successful sign-in keeps Contact us open and starts no further activity.
        assertNull(shadowOf(app.get()).getNextStartedActivity());

        final EditText edit = (EditText) page.getView().findViewById(R.id.feedback_edit);
        // Submitting with the field empty sends nothing and shows no toast.
        page.getView().findViewById(R.id.feedback_submit).performClick();
        settle();
        assertTrue(InfoActions.feedback.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());

        edit.setText("校车能否增加晚班？");
        page.getView().findViewById(R.id.feedback_submit).performClick();
        final String done = app.get().getString(R.string.feedback_successful);
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // On success the field is cleared and exactly one feedback entry holds the signed-in
        // user's id and the text.
        assertEquals("", edit.getText().toString());
        assertEquals(1, InfoActions.feedback.size());
        assertEquals("yutong", InfoActions.feedback.get(0).getString("user_id"));
        assertEquals("校车能否增加晚班？", InfoActions.feedback.get(0).getString("content"));

        // Signed out in the personal center and in again as another user, who is remembered.
        app.get().findViewById(R.id.drawer_header).performClick();
        Intent center = shadowOf(app.get()).getNextStartedActivity();
        Robolectric.buildActivity(PersonalCenterActivity.class, center).setup().get().findViewById(R.id.signout).performClick();
        // Pausing and resuming makes the app notice the sign-out and ask for sign-in again, taken
        // from the for-result record below.
        app.pause().resume();
        Intent request = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        app.pause().stop();
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, request).setup().get();
        ((CheckBox) signin.findViewById(R.id.remember_check)).setChecked(true);
        signInAs(signin, "xiaoming", "secret1");
        edit.setText("图书馆能否延长开放？");
        page.getView().findViewById(R.id.feedback_submit).performClick();
        waitFor(() -> InfoActions.feedback.size() == 2);
        // The second entry carries the new user's id, so feedback follows whoever is signed in
        // now.
        assertEquals("xiaoming", InfoActions.feedback.get(1).getString("user_id"));
    }

    /** Signs in on the sign-in page and hands its result back to the app. */
    private void signInAs(SigninActivity signin, String username, String password) throws Exception {
        // Waiting until the page finishes comes before returnFrom, which asserts that it has
        // finished.
        signIn(signin, username, password);
        waitFor(signin::isFinishing);
        returnFrom(signin, signin.getIntent());
    }
}
