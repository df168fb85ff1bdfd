/*
 * Starts both servers and opens the launcher activity. It waits up to 10 s for
 * Constants.gameServerIp, advances the main looper 7 s, opens the next started activity, prints
 * its WebView's last URL, and finally stops both servers.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.norvora.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in its host here, Robolectric, with the stand-ins up (README: mvn test -Dtest=StartApp).
 * It opens the manifest's launcher activity as a launcher would, waits for the config it loads,
 * lets the start screen's 7 s pass and opens the game screen it hands on to, saying what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ConfigServer config = new ConfigServer();
        GameServer game = new GameServer();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            Activity launcher = open(launch);
            for (int i = 0; i < 100 && Constants.gameServerIp == null; i++) {
                Thread.sleep(100);
            }
            System.out.println("config loaded: game server " + Constants.gameServerIp + ", prefs "
                    + ctx.getSharedPreferences("BC", Context.MODE_PRIVATE).getAll());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            Activity gameScreen = open(shadowOf(launcher).getNextStartedActivity());
            WebView webView = (WebView) gameScreen.findViewById(und.yws.usdd1.R.id.webView);
            System.out.println("game screen loads " + shadowOf(webView).getLastLoadedUrl());
        } finally {
            game.stop();
            config.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("opened " + type.getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        return activity;
    }
}
