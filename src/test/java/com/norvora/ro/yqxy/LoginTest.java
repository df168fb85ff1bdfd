/*
 * Robolectric tests of the two login screens against a local GameServer on 127.0.0.1. They cover
 * guest registration, account login with its local checks and a wrong password, an unreachable
 * server, Google sign-in, moving between the screens, and quitting with Back. Most tests drive the
 * UI and wait for the result dialog. They then press OK and check what was saved in the "BC"
 * preferences and which activity started next.
 */
package com.norvora.ro.yqxy;

import static com.norvora.ro.yqxy.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Status;
import com.norvora.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import stubs.GameServer;
import und.yws.usdd1.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private GameServer game;
    private SharedPreferences gameSp;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        Constants.gameServerIp = "127.0.0.1";
        // Each test gets a new GameServer; tearDown stops it, and serverDownIsSaid stops it early
        // so the server cannot be reached.
        game = new GameServer();
        gameSp = RuntimeEnvironment.getApplication().getSharedPreferences("BC", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /**
     * Opens the account screen, fills both fields and clicks login; the server's answer comes
     * later, so callers wait for its dialog.
     */
    private static LoginActivity2 login(String account, String password) {
        LoginActivity2 activity = Robolectric.buildActivity(LoginActivity2.class).setup().get();
        ((EditText) activity.findViewById(R.id.accountInputText)).setText(account);
        ((EditText) activity.findViewById(R.id.passwordInputText)).setText(password);
        activity.findViewById(R.id.loginBtn).performClick();
        return activity;
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the OK handler's work, such as saving preferences and
        // starting the game screen, finish before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when no activity was started, as after a refused login.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void guestLoginRegistersRandomAccountAndOpensGame() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.guestBtn).performClick();
        waitForDialog("登入成功");
        Map.Entry<String, String> account = game.accounts.entrySet().iterator().next();
        // The guest name is five letters followed by five digits, and the stored password is 32
        // lowercase hex characters; the test checks only their shape.
        assertTrue(account.getKey(), account.getKey().matches("[a-zA-Z]{5}[0-9]{5}"));
        assertTrue(account.getValue(), account.getValue().matches("[0-9a-f]{32}"));

        clickOk();
        assertEquals(account.getKey(), gameSp.getString("nickname", null));
        // A guest login is saved with loginType "normal", the value the game page later receives
        // in its URL.
        assertEquals("normal", gameSp.getString("loginType", null));
        assertEquals(MainActivity2.class.getName(), nextActivity(activity));
    }

    @Test
    public void accountLoginChecksThePassword() throws Exception {
        LoginActivity2 activity = login("player01", "secret");
        waitForDialog("登入成功");
        // The server holds a fixed 32-hex-character value for "secret", not the typed text, so the
        // client sends a derived form of the password.
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", game.accounts.get("player01"));
        clickOk();
        assertEquals(MainActivity2.class.getName(), nextActivity(activity));

        // A new screen with the same account and a different password gets the wrong-password
        // dialog, and no screen opens.
        activity = login("player01", "wrong1");
        waitForDialog("密碼錯誤");
        clickOk();
        assertNull(nextActivity(activity));
    }

    @Test
    public void accountIsCheckedBeforeConnecting() throws Exception {
        // Five characters fail the length check and a space fails the character check; the empty
        // account map shows that neither attempt reached the server.
        login("abc12", "secret");
        waitForDialog("賬號長度必須大於6位");
        login("player 01", "secret");
        waitForDialog("賬號只能由數字、字母、'@'、'.'組成");
        assertTrue(game.accounts.isEmpty());
    }

    @Test
    public void serverDownIsSaid() throws Exception {
        // Stopping the server first turns the login into the connection-failure dialog.
        game.stop();
        login("player01", "secret");
        waitForDialog("伺服器連接失敗，請稍後重試");
    }

    @Test
    public void googleLoginSendsTheIdToken() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SignInButton googleBtn = activity.findViewById(R.id.googleBtn);
        // The click goes to the SignInButton's first child, not to the button itself.
        googleBtn.getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                signIn.intent.getComponent().getClassName());
        // Sign-in is started for a result through the sign-in library's hub activity, with request
        // code 5000.
        assertEquals(5000, signIn.requestCode);

        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a failed sign-in only logs", ShadowAlertDialog.getLatestAlertDialog());

        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", "id-token", "player@example.com", "Player",
                null, null, null, Long.MAX_VALUE / 1000, "1", Collections.emptySet());
        // The success result carries the account and status under the extras the sign-in library
        // reads its result from.
        Intent result = new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        waitForDialog("登入成功");
        // The ID token, not the e-mail, reaches the server, stored under GoogleLogin_ followed by
        // the app's package name.
        assertEquals("id-token", game.accounts.get("GoogleLogin_" + activity.getPackageName()));
        clickOk();
        assertEquals("google", gameSp.getString("loginType", null));
    }

    @Test
    public void platformButtonOpensAccountLoginAndBackReturns() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The platform button opens the account screen and finishes this one; Back on the account
        // screen does the reverse.
        activity.findViewById(R.id.platBtn).performClick();
        assertEquals(LoginActivity2.class.getName(), nextActivity(activity));
        assertTrue(activity.isFinishing());

        LoginActivity2 activity2 = Robolectric.buildActivity(LoginActivity2.class).setup().get();
        activity2.findViewById(R.id.backBtn).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity(activity2));
        assertTrue(activity2.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheApp() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both presses come with no clock advance, so the second falls inside the window. The
        // first press only shows a toast, and the process stays alive.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次Back鍵退出遊戲", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
