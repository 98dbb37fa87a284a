/*
 * Checks the main screen after sign-in: the company title in the toolbar and drawer header, the
 * three order counters and the new-order badge, and how the next background poll and the saved
 * counters change them. It also covers the online/offline eye in the toolbar and the drawer links.
 * Server state is changed directly through api between polls, and available reads the point's
 * availability back from the server the same way.
 */
package com.ralmeza.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's title, counters, online/offline switch and drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    @Test
    public void showsCompanyTitleAndCounters() {
        MainActivity main = mainScreen();
        // The account opens with 3 orders in the first counter, 2 of them unseen, 2 in the second
        // and 1 in the third.
        assertEquals("+2", text(main, R.id.invoiceCountNew));
        assertEquals(View.VISIBLE, main.findViewById(R.id.invoiceCountNew).getVisibility());
        assertEquals("2", text(main, R.id.invoiceCount2));
        assertEquals("1", text(main, R.id.invoiceCount3));
        assertEquals("Кофейня Рамеза", main.getSupportActionBar().getTitle().toString());
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Кофейня Рамеза", text(header, R.id.titleMenu));
    }

    @Test
    public void nextPollShowsServerChangesAndHidesEmptyBadge() throws Exception {
        MainActivity main = mainScreen();
        // Marking 1010 and 1009 as seen (status 3) leaves no unseen orders. Moving 1006 to status
        // 6 shifts one order from the second counter to the third, so the expected counters are 3,
        // 1 and 2.
        api("PUT", "/partner/shop-order/1010", "{\"order_status\":\"3\"}");
        api("PUT", "/partner/shop-order/1009", "{\"order_status\":\"3\"}");
        api("PUT", "/partner/shop-order/1006", "{\"order_status\":\"6\"}");
        waitUntil("the poll shows the changes", () -> "2".equals(text(main, R.id.invoiceCount3)));
        assertEquals("3", text(main, R.id.invoiceCount));
        assertEquals("1", text(main, R.id.invoiceCount2));
        // With no unseen orders left, the badge view is gone rather than shown.
        assertEquals(View.GONE, main.findViewById(R.id.invoiceCountNew).getVisibility());
    }

    @Test
    public void countersAreCachedForTheNextStart() {
        MainActivity main = mainScreen();
        // The first screen is destroyed and the server stopped, so the second screen can only show
        // the counters saved from the earlier poll.
        controllerOf(main).pause().stop().destroy();
        server.stop();
        MainActivity next = launch(MainActivity.class, null);
        // settle lets any poll of the stopped server run and fail before the cached counters are
        // checked.
        settle(300);
        assertEquals("3", text(next, R.id.invoiceCount));
        assertEquals("+2", text(next, R.id.invoiceCountNew));
        assertEquals("2", text(next, R.id.invoiceCount2));
        assertEquals("1", text(next, R.id.invoiceCount3));
    }

    @Test
    public void counterWithoutNetworkOpensNothing() {
        MainActivity main = mainScreen();
        goOffline();
        // The handler is called with a null view; offline, it only toasts and starts no activity.
        main.Click1(null);
        assertEquals("Нет соединения интернет!", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void chooserTakesPointOfflineAndPopupBringsItBack() throws Exception {
        MainActivity main = mainScreen();
        MenuItem eye = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_change);
        // The eye item shows the online/offline chooser. Picking offline hides the chooser, swaps
        // in the crossed-eye icon and reports the point as unavailable to the server.
        main.onOptionsItemSelected(eye);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutChangeOnline).getVisibility());
        main.findViewById(R.id.buttonOnffline).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layoutChangeOnline).getVisibility());
        assertEquals(R.drawable.ic_eye_off_white_48dp, shadowOf(eye.getIcon()).getCreatedFromResId());
        waitUntil("the server has the point offline", () -> !available());

        // Pausing and resuming the main screen brings up the offline popup; its positive button
        // puts the point back online and restores the open-eye icon.
        controllerOf(main).pause().resume();
        waitUntil("the offline popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        ((AlertDialog) popup).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the server has the point online", this::available);
        assertEquals(R.drawable.ic_remove_red_eye_white_24dp, shadowOf(eye.getIcon()).getCreatedFromResId());
    }

    @Test
    public void serverAvailabilityWinsOnTheNextPoll() throws Exception {
        MainActivity main = mainScreen();
        MenuItem eye = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_change);
        // Availability changed on the server alone still wins: the next poll switches the icon,
        // shows the offline popup and stores false under isOnlineEye.
        api("PUT", "/partner/address/1", "{\"is_available\":false}");
        waitUntil("the crossed eye", () -> shadowOf(eye.getIcon()).getCreatedFromResId() == R.drawable.ic_eye_off_white_48dp);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(false, prefs().getBoolean("isOnlineEye", true));
    }

    @Test
    public void drawerOpensEachScreen() {
        MainActivity main = mainScreen();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history));
        // History receives the address id and stock receives the company id, both 1 for this
        // account, as the extras addresId and companyIdStr.
        assertEquals("1", startedBy(main, HistoryActivity.class).getStringExtra("addresId"));
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_stock));
        assertEquals("1", startedBy(main, StockActivity.class).getStringExtra("companyIdStr"));
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_support));
        startedBy(main, ChatActivity.class);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_information));
        startedBy(main, InformationActivity.class);
    }

    /**
     * Reads is_available from the address that extend=address adds to an order query; any request
     * or parse failure fails the test.
     */
    private boolean available() {
        try {
            return api("GET", "/partner/shop-order?filters[address_id]=1&filters[order_status][]=1&extend=address", null)
                    .getAsJsonObject("data").getAsJsonArray("address").get(0).getAsJsonObject()
                    .get("is_available").getAsBoolean();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
