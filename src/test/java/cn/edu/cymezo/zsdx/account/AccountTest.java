/*
 * Drives the account screens end to end under Robolectric against the campus test server. Most
 * tests open the sign-in activity from the drawer header of a started MainActivity, fill EditTexts
 * by id, tap buttons and wait for each expected toast before the next step. Each screen the app
 * launches is built from the last started intent by next, which also checks its class, so steps
 * must follow the order in which the app starts screens. State shared across steps lives in
 * AccountInfo, the pocket_nju preferences, Cache.cachedObject and the server's account records,
 * which tests read back to confirm what was saved.
 */
package cn.edu.cymezo.zsdx.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import campus.AccountActions;
import campus.CampusServer;

import cn.edu.cymezo.zsdx.AppTestBase;
import cn.edu.cymezo.zsdx.MainActivity;
import cn.edu.cymezo.zsdx.R;
import cn.edu.cymezo.zsdx.library.LibraryFragment;
import cn.edu.cymezo.zsdx.library.LibrarySearchResultActivity;
import cn.edu.cymezo.zsdx.library.PersonalLibrary;
import cn.edu.cymezo.zsdx.utils.Cache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, sign up, password reset and the personal center, from the drawer header on. */
public class AccountTest extends AppTestBase {

    @Test
    public void signInShowsAccountAndRemembersIt() throws Exception {
        MainActivity main = startApp();
        SigninActivity signin = openSignin(main);
        // With both fields empty, the expected toast is username_empty, so the username is checked
        // before the password.
        signIn(signin, "", "");
        toast(signin, R.string.username_empty);
        signIn(signin, "xiaoming", "");
        toast(signin, R.string.password_empty);
        signIn(signin, "xiaoming", "secret2");
        // A known username with the wrong password gives validation_error rather than an
        // empty-field toast.
        toast(signin, R.string.validation_error);
        signIn(signin, "xiaoming", "secret1");
        // Sign-in completes asynchronously, so the test waits until the activity finishes instead
        // of asserting at once.
        waitFor(signin::isFinishing);
        assertEquals("小明", text(main, R.id.nickname));
        // assertSame requires the drawer to show the very Bitmap held in AccountInfo.avatar, not
        // merely an equal image.
        assertSame(AccountInfo.avatar, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.avatar)).getDrawable()).getBitmap());

        AccountInfo.signedIn = false;             // the next start of the app
        // Nothing is typed on this start, so the nickname can only appear through the account
        // remembered by the earlier sign-in, which happens in the background and is therefore
        // waited for.
        final MainActivity again = startApp();
        waitFor(() -> "小明".equals(text(again, R.id.nickname)));
        assertTrue(AccountInfo.signedIn);
    }

    @Test
    public void signUpWithCaptchaCreatesAccountThatSignsIn() throws Exception {
        // Cleared so that the wait after picking the avatar passes only once the new pick is
        // stored there.
        Cache.cachedObject = null;
        MainActivity main = startApp();
        SigninActivity signin = openSignin(main);
        signin.findViewById(R.id.signup).performClick();
        SignupValidateActivity validate = next(SignupValidateActivity.class);
        validate.findViewById(R.id.explanation).performClick();
        // Only the started intent is checked; the explanation activity itself is never built.
        assertEquals(ExplanationActivity.class.getName(), shadowOf(validate).getNextStartedActivity().getComponent().getClassName());

        // fill takes alternating id and text arguments.
        fill(validate, R.id.student_id, "913106840101", R.id.password, "jw0101", R.id.department, "计算机科学与工程学院");
        validate.findViewById(R.id.right_button).performClick();
        // The text fields are filled but no gender is chosen, so the expected toast is
        // gender_empty.
        toast(validate, R.string.gender_empty);
        validate.findViewById(R.id.male_button).performClick();
        validate.findViewById(R.id.right_button).performClick();
        toast(validate, R.string.student_id_used);    // that student has an account already

        fill(validate, R.id.student_id, "913106840303", R.id.password, "jw9999", R.id.department, "机械工程学院");
        validate.findViewById(R.id.right_button).performClick();
        // A wrong password for a student ID without an account gives validate_fail.
        toast(validate, R.string.validate_fail);
        fill(validate, R.id.password, "jw0303");
        validate.findViewById(R.id.right_button).performClick();   // after a wrong try a captcha is asked
        // Passing null accepts any dialog tagged Captha that already has a view.
        CapthaDialog captcha = captcha(validate, null);
        assertNotNull(((ImageView) captcha.getView().findViewById(R.id.captha_image)).getDrawable());
        fill(captcha.getView(), R.id.captha_code, "0000");
        captcha.getView().findViewById(R.id.submit_button).performClick();
        // Passing the previous dialog makes the wait succeed only for a different instance, so a
        // rejected code must lead to a fresh dialog.
        captcha = captcha(validate, captcha);              // a wrong code: a new one is asked
        // The test server reports the code it issued for this student ID.
        fill(captcha.getView(), R.id.captha_code, server.captchaCode("913106840303"));
        captcha.getView().findViewById(R.id.submit_button).performClick();
        toast(validate, R.string.validate_success);

        SignupAvatarActivity avatarStep = next(SignupAvatarActivity.class);
        pick(avatarStep, R.id.avatar_image);
        waitFor(() -> Cache.cachedObject != null);
        avatarStep.findViewById(R.id.right_button).performClick();
        toast(avatarStep, R.string.nickname_empty);
        fill(avatarStep, R.id.nickname, "子涵");
        setDate(avatarStep, R.id.birthday, 1996, 9, 1);
        // The month passed to setDate is zero-based: 9 is shown as 10, giving 1996-10-01.
        assertEquals("1996-10-01", text(avatarStep, R.id.birthday));
        avatarStep.findViewById(R.id.right_button).performClick();

        SignupPasswordActivity passwordStep = next(SignupPasswordActivity.class);
        passwordStep.findViewById(R.id.right_button).performClick();
        toast(passwordStep, R.string.email_empty);
        // The confirm field is still empty, so the mismatch toast must come before the
        // already-used email is reported.
        fill(passwordStep, R.id.email, "xiaoming@campus.example", R.id.password, "zh-pass");
        passwordStep.findViewById(R.id.right_button).performClick();
        toast(passwordStep, R.string.password_not_correspond);
        fill(passwordStep, R.id.confirm, "zh-pass");
        passwordStep.findViewById(R.id.right_button).performClick();
        toast(passwordStep, R.string.email_used);
        fill(passwordStep, R.id.email, "zihan@campus.example");
        passwordStep.findViewById(R.id.right_button).performClick();
        toast(passwordStep, R.string.register_success);
        assertTrue(passwordStep.isFinishing());
        // The saved record holds the student ID from the validate step under jiaowuid and the
        // chosen birthday in the displayed format.
        JSONObject account = server.accountWhere("username", "子涵");
        assertEquals("913106840303", account.getString("jiaowuid"));
        assertEquals("1996-10-01", account.getString("birthday"));
        assertFalse(account.getString("avatar").isEmpty());

        // The sign-in activity built at the start is reused, since the signup chain started from
        // it.
        signIn(signin, "子涵", "zh-pass");
        waitFor(signin::isFinishing);
        assertEquals("子涵", text(main, R.id.nickname));
    }

    @Test
    public void resetPasswordMailsNewPassword() throws Exception {
        SigninActivity signin = openSignin(startApp());
        signin.findViewById(R.id.forget_password).performClick();
        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        reset.findViewById(R.id.ok_button).performClick();
        toast(reset, R.string.email_empty);
        // An email with no account gives validation_error.
        fill(reset, R.id.email, "nobody@campus.example", R.id.student_id, "913106840101");
        reset.findViewById(R.id.ok_button).performClick();
        toast(reset, R.string.validation_error);
        // A known email paired with another student ID gives the mismatch toast, and no mail is
        // queued for either failure.
        fill(reset, R.id.email, "xiaoming@campus.example", R.id.student_id, "913106840202");
        reset.findViewById(R.id.ok_button).performClick();
        toast(reset, R.string.email_student_id_not_match);
        assertTrue(AccountActions.outbox.isEmpty());
        fill(reset, R.id.student_id, "913106840101");
        reset.findViewById(R.id.ok_button).performClick();
        toast(reset, R.string.reset_password_success);

        // The first queued mail must go to the account's address.
        JSONObject mail = AccountActions.outbox.get(0);
        assertEquals("xiaoming@campus.example", mail.getString("to"));
        String body = mail.getString("body");
        // After the reset, the old password is rejected.
        signIn(signin, "xiaoming", "secret1");
        toast(signin, R.string.validation_error);
        // The new password is the text after the last full-width colon in the mail body.
        signIn(signin, "xiaoming", body.substring(body.lastIndexOf('：') + 1));
        waitFor(signin::isFinishing);
    }

    @Test
    public void personalCenterUpdatesProfileAndSignsOut() throws Exception {
        // Built through a kept controller so that MainActivity can be paused and resumed later.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        SigninActivity signin = openSignin(main);
        signIn(signin, "xiaoming", "secret1");
        waitFor(signin::isFinishing);
        main.findViewById(R.id.drawer_header).performClick();
        PersonalCenterActivity center = next(PersonalCenterActivity.class);
        assertEquals("小明", text(center, R.id.nickname));
        assertEquals("913106840101", text(center, R.id.student_id));
        assertEquals("计算机科学与工程学院", text(center, R.id.department));
        assertNotNull(((ImageView) center.findViewById(R.id.avatar_image)).getDrawable());

        // The new password and its confirmation differ, so the save must be refused.
        fill(center, R.id.password, "newpass", R.id.confirm, "other");
        center.findViewById(R.id.right_button).performClick();
        toast(center, R.string.password_not_correspond);
        // The avatar and birthday change while the confirmation is still wrong; the later
        // successful save must carry all three changes.
        pick(center, R.id.avatar_image);
        setDate(center, R.id.birthday, 1995, 5, 20);
        fill(center, R.id.confirm, "newpass");
        center.findViewById(R.id.right_button).performClick();
        toast(center, R.string.modify_success);
        JSONObject account = server.accountWhere("username", "xiaoming");
        assertEquals("newpass", account.getString("pwd"));
        // Month 5 is zero-based, so the stored birthday is in June.
        assertEquals("1995-06-20", account.getString("birthday"));
        assertFalse(account.getString("avatar").isEmpty());
        // A successful save also updates the password remembered in the pocket_nju preferences.
        assertEquals("newpass", main.getSharedPreferences("pocket_nju", 0).getString("password", null));
        app.pause().resume();                     // back from the personal center
        // On resume, the drawer must show the bitmap AccountInfo now holds after the save.
        assertSame(AccountInfo.avatar, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.avatar)).getDrawable()).getBitmap());

        main.findViewById(R.id.drawer_header).performClick();
        center = next(PersonalCenterActivity.class);
        center.findViewById(R.id.signout).performClick();
        // Signing out clears signedIn, puts the sign-in hint back in the drawer and removes the
        // remembered username.
        assertFalse(AccountInfo.signedIn);
        assertEquals(main.getString(R.string.sign_in_hint), text(main, R.id.nickname));
        assertNull(main.getSharedPreferences("pocket_nju", 0).getString("username", null));
    }

    @Test
    public void signInWithoutRememberForgetsTheRememberedOne() throws Exception {
        MainActivity main = startApp();
        SharedPreferences pref = main.getSharedPreferences("pocket_nju", 0);
        // This key is not part of the remembered login; it shows that forgetting the login leaves
        // other preferences untouched.
        pref.edit().putString("e_card_id", "913106840101").commit();   // as the e-card page keeps it
        SigninActivity signin = openSignin(main);
        signIn(signin, "xiaoming", "secret1");    // remember is checked the first time
        waitFor(signin::isFinishing);
        assertEquals("secret1", pref.getString("password", null));

        // The server is stopped so the automatic sign-in on the next start fails. It is restarted
        // on the same port, which the app already uses.
        int port = server.getPort();
        server.stop();
        AccountInfo.signedIn = false;             // the next start, with the server out of reach
        main = startApp();
        settle();
        server = CampusServer.start(port);
        signin = openSignin(main);
        signIn(signin, "xiaoming", "secret1");    // remember is not checked now
        waitFor(signin::isFinishing);
        // Signing in without remember removes both the stored username and the stored password.
        assertNull(pref.getString("username", null));
        assertNull(pref.getString("password", null));
        assertEquals("913106840101", pref.getString("e_card_id", null));
    }

    @Test
    public void avatarPickedJustBeforeSaveIsSavedWithThatSaveOnly() throws Exception {
        MainActivity main = startApp();
        SigninActivity signin = openSignin(main);
        signIn(signin, "xiaoming", "secret1");
        waitFor(signin::isFinishing);
        main.findViewById(R.id.drawer_header).performClick();
        PersonalCenterActivity center = next(PersonalCenterActivity.class);
        // With the server stopped, the save tapped while the avatar is still being encoded must
        // end in connection_error.
        int port = server.getPort();
        server.stop();
        pick(center, R.id.avatar_image);
        center.findViewById(R.id.right_button).performClick();   // while the avatar is encoded
        toast(center, R.string.connection_error);
        server = CampusServer.start(port);
        // This pick comes without a tap on save, so settling must not send it, and the server's
        // avatar stays empty.
        pick(center, R.id.avatar_image);
        settle();
        assertFalse(center.isFinishing());        // no save without a tap
        assertTrue(server.accountWhere("username", "xiaoming").getString("avatar").isEmpty());

        // Only this pick followed by a tap reaches the server.
        pick(center, R.id.avatar_image);
        center.findViewById(R.id.right_button).performClick();
        toast(center, R.string.modify_success);
        assertFalse(server.accountWhere("username", "xiaoming").getString("avatar").isEmpty());
    }

    @Test
    public void captchaStepOutlivesLeavingTheAppAndARotation() throws Exception {
        SigninActivity signin = openSignin(startApp());
        signin.findViewById(R.id.signup).performClick();
        // Built through a controller so the activity can be stopped, saved and recreated.
        ActivityController<SignupValidateActivity> controller = Robolectric.buildActivity(
                SignupValidateActivity.class, shadowOf(signin).getNextStartedActivity()).setup();
        SignupValidateActivity validate = controller.get();
        fill(validate, R.id.student_id, "913106840303", R.id.password, "jw9999", R.id.department, "机械工程学院");
        validate.findViewById(R.id.male_button).performClick();
        validate.findViewById(R.id.right_button).performClick();
        toast(validate, R.string.validate_fail);
        fill(validate, R.id.password, "jw0303");
        validate.findViewById(R.id.right_button).performClick();
        controller.pause().stop().saveInstanceState(new Bundle());   // the user leaves the app
        settle();
        controller.start().resume();
        // The captcha requested before leaving must still appear after the activity returns.
        CapthaDialog first = captcha(validate, null);
        fill(first.getView(), R.id.captha_code, "0000");
        // Setting the proxy port to 1, and back to the server's port further down, makes the
        // submitted code fail.
        System.setProperty("http.proxyPort", "1");   // the code sent fails after the phone is turned
        // A task blocked on a semaphore with no permits holds AsyncTask.SERIAL_EXECUTOR, so work
        // queued by the submit cannot run until after the recreate. It is released in finally so
        // the executor is never left blocked, even if recreate throws.
        Semaphore held = new Semaphore(0);
        AsyncTask.SERIAL_EXECUTOR.execute(held::acquireUninterruptibly);
        try {
            first.getView().findViewById(R.id.submit_button).performClick();
            controller.recreate();
        } finally {
            held.release();
        }
        // Settling lets the failed submit finish after the activity was recreated, and that must
        // not crash.
        assertNoCrash(AppTestBase::settle);
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // The controller now holds the recreated instance, so views are looked up on it.
        validate = controller.get();
        validate.findViewById(R.id.male_button).performClick();
        validate.findViewById(R.id.right_button).performClick();
        // After the rotation, choosing the gender and tapping next again must bring up a new
        // captcha.
        CapthaDialog captcha = captcha(validate, null);
        fill(captcha.getView(), R.id.captha_code, server.captchaCode("913106840303"));
        captcha.getView().findViewById(R.id.submit_button).performClick();
        // The correct code's answer may land while the activity is stopped; the success toast is
        // expected after it resumes.
        controller.pause().stop().saveInstanceState(new Bundle());
        settle();
        controller.start().resume();
        toast(validate, R.string.validate_success);
    }

    @Test
    public void signinDialogOutlivesARotation() throws Exception {
        MainActivity main = startApp();
        LibraryFragment library = openPage(main, main.getString(R.string.library), LibraryFragment.class);
        ((EditText) library.getView().findViewById(R.id.search_edit)).setText("java");
        library.getView().findViewById(R.id.search_button).performClick();
        LibrarySearchResultActivity results = next(LibrarySearchResultActivity.class);
        settle();
        results.findViewById(R.id.right_button).performClick();
        ActivityController<PersonalLibrary> mine = Robolectric.buildActivity(PersonalLibrary.class,
                shadowOf(results).getNextStartedActivity()).setup();
        settle();
        // The personal library is recreated before signing in, so the dialog tagged Personal
        // Library must work on the new instance.
        mine.recreate();
        signInDialog(mine.get(), "Personal Library", "913106840101", "lib0101");
        // The dialog is removed once the sign-in succeeds.
        waitFor(() -> mine.get().getSupportFragmentManager().findFragmentByTag("Personal Library") == null);
    }

    private static SigninActivity openSignin(MainActivity main) {
        main.findViewById(R.id.drawer_header).performClick();
        return next(SigninActivity.class);
    }

    /** Builds the activity that was started last, checking it is of that class. */
    private static <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next started activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Sets each (id, text) pair into the EditText of that id. */
    private static void fill(Object root, Object... pairs) {
        // Arguments must alternate an Integer id with String text; an odd count fails on the
        // missing text.
        for (int i = 0; i < pairs.length; i += 2) {
            int id = (Integer) pairs[i];
            // The root must be an Activity or a View; anything else fails the cast.
            EditText edit = (EditText) (root instanceof Activity ? ((Activity) root).findViewById(id)
                    : ((View) root).findViewById(id));
            edit.setText((String) pairs[i + 1]);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void toast(Activity activity, int id) throws Exception {
        final String text = activity.getString(id);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // The reset keeps a later call from matching this same toast, for example validation_error
        // expected twice in a row.
        ShadowToast.reset();
    }

    /** Waits for the captcha dialog that follows the previous one. */
    private static CapthaDialog captcha(final SignupValidateActivity activity, final CapthaDialog previous) throws Exception {
        // A one-element array lets the lambda hand the found dialog back out.
        final CapthaDialog[] found = new CapthaDialog[1];
        waitFor(() -> {
            found[0] = (CapthaDialog) activity.getSupportFragmentManager().findFragmentByTag("Captha");
            // A view is required so that the caller can fill the dialog's fields right away.
            return found[0] != null && found[0] != previous && found[0].getView() != null;
        });
        return found[0];
    }

    /** Taps the view, picks a PNG in the started ACTION_PICK and hands it back as its result. */
    private static void pick(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        Intent pickIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        // The picker is told to write into the EXTRA_OUTPUT URI, so the image is written to that
        // path rather than returned in the result.
        Uri output = pickIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64 by 64 RGB image with a filled square from 8 to 55 on each axis gives the app a
        // non-empty PNG to read.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(8, 8, 48, 48);
        ImageIO.write(image, "png", new File(output.getPath()));
        // An OK result with an empty intent makes the app read the file written above.
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, new Intent());
    }
}
