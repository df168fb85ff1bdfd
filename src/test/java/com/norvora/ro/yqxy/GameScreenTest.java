package com.norvora.ro.yqxy;

import static com.norvora.ro.yqxy.TestSupport.bridgeOf;
import static com.norvora.ro.yqxy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.norvora.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import und.yws.usdd1.R;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private SharedPreferences gameSp;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        Constants.gameServerIp = "127.0.0.1";
        // This has the same file name as the activity's "BC" preferences, so values put here are
        // what onCreate reads.
        gameSp = RuntimeEnvironment.getApplication().getSharedPreferences("BC", Context.MODE_PRIVATE);
    }

    private MainActivity2 open() {
        // setup() runs the activity through create, start and resume, so onCreate's page load and
        // cache clear have already happened.
        return Robolectric.buildActivity(MainActivity2.class).setup().get();
    }

    private static ShadowWebView webViewOf(MainActivity2 activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void loadsGameWithLoginAndClearsCacheOnceAfterUpdate() {
        gameSp.edit().putString("nickname", "玩家 1").putString("loginType", "google")
                .putBoolean("updateGame", true).commit();
        ShadowWebView webView = webViewOf(open());
        // The space becomes %20, and each of the two leading characters becomes its UTF-8 bytes in
        // percent form.
        assertEquals("http://127.0.0.1/?nickname=%E7%8E%A9%E5%AE%B6%201&loginType=google", webView.getLastLoadedUrl());
        assertTrue(webView.wasClearCacheCalled());
        assertFalse(gameSp.getBoolean("updateGame", true));

        // A second opening finds updateGame already false, so no cache clear happens.
        assertFalse(webViewOf(open()).wasClearCacheCalled());
    }

    @Test
    public void testCallsBackThePage() {
        MainActivity2 activity = open();
        bridgeOf(activity).test("from the page");
        // Runs the work queued on the main looper before the last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:cbMessage('message');", webViewOf(activity).getLastLoadedUrl());
    }

    @Test
    public void gotoLoginOpensLoginAndFinishes() {
        MainActivity2 activity = open();
        bridgeOf(activity).gotoLogin();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showCommentCountsDownAndLaunchesReview() throws Exception {
        MainActivity2 activity = open();
        JsInterface bridge = bridgeOf(activity);
        FakeReviewManager reviews = new FakeReviewManager(activity);
        Task<ReviewInfo> request = reviews.requestReviewFlow();
        waitFor(request::isComplete);
        // The bridge's manager and reviewInfo fields receive a FakeReviewManager and its finished
        // request, so the rating flow runs without the Play Store.
        TestSupport.setField(bridge, "manager", reviews);
        TestSupport.setField(bridge, "reviewInfo", request.getResult());

        TestSupport.fromPage(bridge::showComment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.ratingText),
                ((TextView) dialog.findViewById(R.id.dcontent)).getText().toString());
        // While the prompt is showing, the countdown is stored as -1.
        assertEquals(-1, gameSp.getInt("showCommentDownCount", 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "感謝您的支持".equals(ShadowToast.getTextOfLatestToast()));
        // Accepting launches the review, shows the thank-you toast and sets the countdown to
        // 9999999.
        assertEquals(9999999, gameSp.getInt("showCommentDownCount", 0));

        gameSp.edit().putInt("showCommentDownCount", 0).commit();
        bridge.showComment();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining from a count of 0 sets the countdown to 10.
        assertEquals(10, gameSp.getInt("showCommentDownCount", 0));

        int shown = ShadowDialog.getShownDialogs().size();
        bridge.showComment();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // With a count of 10 no dialog is shown, and the count only drops to 9.
        assertEquals(9, gameSp.getInt("showCommentDownCount", 0));
    }
}
