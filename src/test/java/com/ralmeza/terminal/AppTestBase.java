package com.ralmeza.terminal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.partner.PartnerServer;

/**
 * Runs the app as the device would: the stand-in partner server on the port R.string.url names,
 * activities launched with the intents the app itself built, background requests awaited.
 */
public abstract class AppTestBase {

    /**
     * Started before every test and stopped after it, so each test begins with the server's
     * initial orders, session and chat.
     */
    protected PartnerServer server;
    /**
     * Holds every activity opened through launch, so closeAll can tear each one down. Activities
     * the app starts on its own are not listed here.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 8089 must match the base address in api() and the one the app reads from
        // R.string.url, or the app and the helpers reach different servers.
        server = PartnerServer.start(8089);
    }

    @After
    public void closeAll() {
        for (ActivityController<?> controller : controllers) {
            try {
                // A test or the app may already have moved an activity past these states, and the
                // controller then throws. Catching that lets the other activities close and the
                // server still stop.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already paused or destroyed by the app itself
            }
        }
        server.stop();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // on screen and its onResume work has begun.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) return controller;
        }
        throw new AssertionError("not launched here: " + activity);
    }

    /** Waits for the activity that `from` starts, checks its class and returns the app's intent. */
    protected Intent startedBy(Activity from, Class<? extends Activity> expected) {
        // Peeking leaves the intent queued, and only getNextStartedActivity removes it. Each
        // startedBy therefore consumes exactly one started activity.
        waitUntil("an activity is started by " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Launches with the app's own intent, so the extras the app put there reach the next
        // screen unchanged.
        return launch(expected, startedBy(from, expected));
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        // 15 seconds of wall time. After the deadline the condition is checked once more before
        // the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Background replies post their results to the paused main looper. Without running it
            // first, the views would never change.
            tick();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            // A real sleep gives background threads time to finish their network calls between
            // checks.
            sleep(20);
        }
    }

    /** Lets requests that should not change anything finish before the state is checked. */
    protected static void settle(long millis) {
        // Takes no condition, so it always spends the full time even when nothing is pending.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
            sleep(20);
        }
    }

    /** Runs what the main thread has due and lets the device clock follow the real one. */
    private static void tick() {
        // Moves the main-looper clock 20 ms, matching the 20 ms real sleep, so delayed posts such
        // as polls fall due at roughly device speed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /** Signs in through the login screen and opens the main screen it leads to. */
    protected MainActivity logIn(String login, String password) {
        // A null intent opens the login screen with no extras, as a fresh start would.
        LoginActivity loginActivity = launch(LoginActivity.class, null);
        ((EditText) loginActivity.findViewById(R.id.login)).setText(login);
        ((EditText) loginActivity.findViewById(R.id.password)).setText(password);
        loginActivity.findViewById(R.id.buttonLogin).performClick();
        return follow(loginActivity, MainActivity.class);
    }

    /** The main screen of the linked account once its first poll has filled the counters. */
    protected MainActivity mainScreen() {
        // The wait below expects this account's initial data: three inbox orders, two of them new.
        MainActivity main = logIn("staff", "staff123");
        // The counter reads "3" only after the first poll's reply, so every test starts from
        // loaded counters.
        waitUntil("the counters are loaded", () -> "3".equals(text(main, R.id.invoiceCount)));
        return main;
    }

    protected static SharedPreferences prefs() {
        // The app keeps its session cookie and cached counters in this preferences file, so the
        // name must match the app's.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
    }

    protected static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app's connectivity check fails even though the server is
        // still running.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of one view in each row of a list, in order. */
    protected static List<String> column(ListView list, int id) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh with no recycled view, so rows that are off screen are read
            // too.
            View row = list.getAdapter().getView(i, null, list);
            // Rows without this view are skipped, so the result can be shorter than the adapter
            // count.
            if (row.findViewById(id) != null) values.add(text(row, id));
        }
        return values;
    }

    /** Asks the stand-in server directly, with the session the app saved. */
    protected static JsonObject api(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089" + path).openConnection();
        connection.setRequestMethod(method);
        // Sends the cookie the app saved at login, so the server treats the request as the app's
        // session. Before login the header is empty.
        connection.setRequestProperty("Cookie", prefs().getString("Set-Cookie", ""));
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for statuses of 400 and up, so those bodies come from the error
        // stream. They must be JSON as well.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The order as the server now holds it. */
    protected static JsonObject order(int id) throws Exception {
        // Only the listed statuses (1, 2, 3, 4, 6, 7, 9) of address 1 are fetched. An order in any
        // other status is reported as missing.
        JsonObject reply = api("GET", "/partner/shop-order?filters[address_id]=1&page_size=MAXINT&order[id]=desc"
                + "&filters[order_status][]=1&filters[order_status][]=2&filters[order_status][]=3&filters[order_status][]=4"
                + "&filters[order_status][]=6&filters[order_status][]=7&filters[order_status][]=9", null);
        for (com.google.gson.JsonElement element : reply.getAsJsonObject("data").getAsJsonArray("shop-order")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
        }
        throw new AssertionError("no order " + id);
    }
}
