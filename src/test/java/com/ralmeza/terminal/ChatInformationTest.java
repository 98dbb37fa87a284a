/*
 * Drives the support chat and the information screen from the drawer of a signed-in main screen.
 * It checks both what the chat list shows and what the partner server stored, read back through
 * api with the saved session cookie. Each test starts from mainScreen, so sign-in and the first
 * poll have already run.
 */
package com.ralmeza.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The support chat and the information screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatInformationTest extends AppTestBase {

    /**
     * Opens the chat the way the drawer does, by handing the support item to the main screen's
     * handler, then launches the activity from the intent the main screen started.
     */
    private ChatActivity openChat(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_support));
        return follow(main, ChatActivity.class);
    }

    /**
     * Gives -1 while no adapter is set, so the waits below cannot take an unloaded list for an
     * empty one.
     */
    private static int count(ListView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    @Test
    public void sentMessageIsShownAndKeptByTheServer() throws Exception {
        MainActivity main = mainScreen();
        ChatActivity chat = openChat(main);
        ListView list = chat.findViewById(R.id.listviewChat);
        // Waiting for zero rows, not just for an adapter, makes sure the first load is done before
        // sending, so the single row below is the sent message alone.
        waitUntil("the empty chat", () -> count(list) == 0);
        ((EditText) chat.findViewById(R.id.messageEdit)).setText("Не печатает принтер чеков");
        chat.findViewById(R.id.buttonSend).performClick();
        waitUntil("the sent message", () -> count(list) == 1);
        // The list prefixes the user's own message with "Вы: ", while the server keeps the bare
        // text, as the last assertion shows.
        assertEquals("Вы: Не печатает принтер чеков", list.getAdapter().getItem(0));
        assertEquals("", text(chat, R.id.messageEdit));

        // A fresh chat screen loads from the server, so its one row shows the message was kept
        // there.
        ListView reopened = openChat(main).findViewById(R.id.listviewChat);
        waitUntil("the kept message", () -> count(reopened) == 1);
        assertEquals("Не печатает принтер чеков", api("GET", "/partner/support-message", null)
                .getAsJsonObject("data").getAsJsonArray("support-message").get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        ChatActivity chat = openChat(mainScreen());
        ((EditText) chat.findViewById(R.id.messageEdit)).setText("   ");
        chat.findViewById(R.id.buttonSend).performClick();
        // No request should happen, so there is nothing to wait for; settle gives a stray one time
        // to reach the server before the count is read.
        settle(500);
        assertEquals("Введите сообщение!", toast());
        assertEquals(0, api("GET", "/partner/support-message", null)
                .getAsJsonObject("data").getAsJsonArray("support-message").size());
    }

    @Test
    public void chatWithoutNetworkToasts() {
        MainActivity main = mainScreen();
        goOffline();
        openChat(main);
        assertEquals("Нет соединения интернет!", toast());
    }

    @Test
    public void informationOpensAndUpClosesIt() {
        MainActivity main = mainScreen();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_information));
        InformationActivity information = follow(main, InformationActivity.class);
        assertEquals("Информация", information.getTitle().toString());
        assertTrue(information.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(information.isFinishing());
    }
}
