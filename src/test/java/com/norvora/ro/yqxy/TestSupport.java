/*
 * Helpers the Robolectric tests share. resetApp clears the static server address and the billing
 * singleton's client and listener, so a test that touches them should call it first. waitFor and
 * fromPage idle the main looper by hand so that work posted to it from other threads runs. The
 * field helpers look only at fields declared on the object's own class, so an inherited field
 * throws NoSuchFieldException.
 */
package com.norvora.ro.yqxy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.norvora.googleplay.GoogleBillingManager;
import com.norvora.utils.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import und.yws.usdd1.R;

/** What the tests share: the app's static state reset, waiting on the app's threads, reflection. */
final class TestSupport {

    private TestSupport() {
    }

    /** The app keeps its server address and billing client in statics: each test starts without them. */
    static void resetApp() throws Exception {
        Constants.gameServerIp = null;
        setField(GoogleBillingManager.getInstance(), "billingClient", null);
        setField(GoogleBillingManager.getInstance(), "billingListener", null);
    }

    /** Google Play services, as the app looks them up. */
    static void installGooglePlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /** Runs the main looper until the app's background threads have brought the condition about. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, at most 400 times (about 20 s), and idles the main looper after each
        // sleep so callbacks posted by the app's threads run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition met on the last pass still succeeds.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void waitForDialog(String message) throws InterruptedException {
        waitFor(() -> message.equals(dialogMessage()));
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog was shown or the latest one was dismissed, so waitForDialog
        // keeps polling; message itself must not be null.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The bridge that the game screen hands its page. */
    static JsInterface bridgeOf(MainActivity2 activity) {
        return (JsInterface) shadowOf((WebView) activity.findViewById(R.id.webView))
                .getJavascriptInterface(MainActivity2.JS_NAME);
    }

    /** Calls the bridge as the page does: the WebView runs it on a thread of its own. */
    static void fromPage(Runnable call) throws Exception {
        // A one-element array carries the throwable out of the lambda, and join makes its write
        // visible here.
        Throwable[] thrown = new Throwable[1];
        Thread page = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        page.start();
        page.join();
        if (thrown[0] != null) {
            throw new AssertionError("the bridge call failed on the page's thread", thrown[0]);
        }
        // Runs what the bridge call posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
