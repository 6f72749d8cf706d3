/*
 * Base for Robolectric tests that drive real activities against a local AppServer loaded from
 * seed.json. The server starts once per JVM and is reset before each test. The app reaches it
 * because the system HTTP proxy properties point at it. Helpers pump the main looper until
 * asynchronous HTTP callbacks have shown their results, and they read toasts, list rows and
 * started intents.
 */
package cn.com.telrino.www.yanguanredcloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import appserver.AppServer;

import cn.com.telrino.www.yanguanredcloud.db.User;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each test runs against the stand-in server (test seed, reset before each), reached through the proxy settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by all tests in the JVM, so the server and the proxy settings are created once.
     */
    protected static AppServer server;

    @Before
    public void resetServer() throws Exception {
        // Proxy properties are set only on first start; later tests reuse them because the same
        // server keeps its port.
        if (server == null) {
            server = new AppServer(new File(AppTest.class.getResource("/seed.json").toURI()), 0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        // Restores the seed data, so changes one test makes on the server never reach the next.
        server.reset();
    }

    /** Runs the main looper and its clock until the condition holds: HTTP calls answer on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second real-time deadline. The condition is checked first, so one that is already
        // true returns without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Advances the main looper's clock so posted callbacks and delayed runnables run, then
            // sleeps so OkHttp threads can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Toasts from ToastUtil carry their text in toast_text; plain toasts fall back to
        // Robolectric's recorded text.
        View text = toast == null || toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_text);
        return text == null ? ShadowToast.getTextOfLatestToast() : ((TextView) text).getText().toString();
    }

    protected static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(lastToast()));
    }

    /** The view of the adapter's row at this position, once the list has laid it out. */
    protected static View row(RecyclerView list, int position) throws Exception {
        // Polls until the row is laid out; the holder is fetched again because the lambda cannot
        // return it.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        // Pops the next started intent, so each call consumes one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in as the seed's "tester" through LoginActivity, which starts MainActivity and closes. */
    protected static Activity signIn() throws Exception {
        Activity login = signIn("tester", "123456");
        // The login screen finishing means the sign-in request succeeded and the user was stored.
        waitFor(login::isFinishing);
        // Consumes the MainActivity intent so later nextStarted calls see only what the test
        // itself starts.
        nextStarted(login);
        return login;
    }

    protected static Activity signIn(String name, String password) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_username)).setText(name);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        // Returns right after the click; callers wait for finishing or for a toast themselves.
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    protected static User storedUser() {
        return DataSupport.findFirst(User.class);
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }
}
