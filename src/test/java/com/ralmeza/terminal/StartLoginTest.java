package com.ralmeza.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, log in, log out. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest extends AppTestBase {

    @Test
    public void startWithoutSavedLoginOpensLogin() {
        StartActivity start = launch(StartActivity.class, null);
        startedBy(start, LoginActivity.class);
        assertTrue(start.isFinishing());
        assertSame(start.getApplication(), RalmeZa.getInstance());
    }

    @Test
    public void startWithSavedLoginOpensMain() {
        prefs().edit().putString("Login", "staff").commit();
        StartActivity start = launch(StartActivity.class, null);
        startedBy(start, MainActivity.class);
        assertTrue(start.isFinishing());
    }

    @Test
    public void logInSavesSessionAndOpensMain() throws Exception {
        logIn("staff", "staff123");
        assertEquals("staff", prefs().getString("Login", null));
        assertEquals("staff123", prefs().getString("Password", null));
        assertEquals(1, api("GET", "/partner/employee?extend=company,address", null).get("user_id").getAsInt());
    }

    @Test
    public void wrongPasswordToastsAndStays() {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login)).setText("staff");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        waitUntil("a toast", () -> toast() != null);
        assertEquals("Неверный логин или пароль!", toast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs().getString("Set-Cookie", null));
    }

    @Test
    public void offlineLoginSendsNothing() {
        goOffline();
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login)).setText("staff");
        ((EditText) login.findViewById(R.id.password)).setText("staff123");
        login.findViewById(R.id.buttonLogin).performClick();
        settle(300);
        assertEquals("Нет соединения интернет!", toast());
        assertNull(prefs().getString("Set-Cookie", null));
    }

    @Test
    public void logOutEndsSessionAndClearsPreferences() throws Exception {
        MainActivity main = mainScreen();
        String cookie = prefs().getString("Set-Cookie", null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_exit));
        startedBy(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        waitUntil("preferences are cleared", () -> prefs().getAll().isEmpty());
        prefs().edit().putString("Set-Cookie", cookie).commit();
        assertTrue(api("GET", "/partner/employee?extend=company,address", null).get("user_id").isJsonNull());
    }

    @Test
    public void unreachableServerKeepsTheLogin() {
        logIn("staff", "staff123");
        server.stop();
        MainActivity main = launch(MainActivity.class, null);
        settle(1000);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("staff", prefs().getString("Login", null));
    }

    @Test
    public void accountWithoutCompanyIsLoggedOut() throws Exception {
        MainActivity main = logIn("loner", "loner123");
        String cookie = prefs().getString("Set-Cookie", null);
        startedBy(main, LoginActivity.class);
        assertEquals("Нет привязанных компаний!", toast());
        assertTrue(main.isFinishing());
        waitUntil("preferences are cleared", () -> prefs().getAll().isEmpty());
        prefs().edit().putString("Set-Cookie", cookie).commit();
        assertTrue(api("GET", "/partner/employee?extend=company,address", null).get("user_id").isJsonNull());
    }
}
