/*
 * Walks orders through the statuses the app moves them into: new orders in the inbox, seen,
 * confirmed with a ready time, in work, ready, handed over and cancelled. It also covers the
 * lists' background polls and changes the server refuses. Each test opens a list from a
 * main-screen counter and clicks a row. It then launches the order screen from the intent the list
 * built and checks the server's copy through order(id). The server-side status codes checked are 1
 * for new, 3 for seen, 9 after confirming, 6 for ready, 7 for handed over and 4 for cancelled.
 */
package com.ralmeza.terminal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** New orders, in work, ready, cancel. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest extends AppTestBase {

    /**
     * Waits for the exact row count, so a list still holding an earlier load is never read.
     */
    private ListView rows(Activity screen, int count) {
        ListView list = screen.findViewById(R.id.listview);
        waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Clicks through an adapter-built row view and returns the OrderActivity intent the list
     * started without launching it, so tests can check its extras first.
     */
    private Intent clickRow(Activity screen, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return startedBy(screen, OrderActivity.class);
    }

    /** The minutes from now until a UTC "yyyy-MM-dd HH:mm:ss" time. */
    private static long minutesUntil(String utc) throws Exception {
        // Server times are UTC, so parsing in the device zone would shift the result by the zone
        // offset. Rounding absorbs the seconds spent between sending and checking: a time 14 min
        // 40 s ahead gives 14.67, which rounds to 15.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Math.round((format.parse(utc).getTime() - System.currentTimeMillis()) / 60000.0);
    }

    @Test
    public void newOrderIsSeenThenConfirmedWithReadyTime() throws Exception {
        MainActivity main = mainScreen();
        main.Click1(null);
        InboxActivity inbox = follow(main, InboxActivity.class);
        ListView list = rows(inbox, 3);
        assertEquals(asList("1010", "1009", "1008"), column(list, R.id.orderTextview));
        // Only the two unseen orders carry the New label; 1008 has already been seen.
        assertEquals(asList("New", "New", ""), column(list, R.id.text_price));
        assertEquals("Латте 0,4 по цене 0,3, Чизкейк Нью-Йорк, Чай чёрный", column(list, R.id.orderTextview1).get(1));

        // Row 1 is 1009, and the intent carries its number and customer id as strings.
        Intent opened = clickRow(inbox, list, 1);
        assertEquals("1009", opened.getStringExtra("number"));
        assertEquals("103", opened.getStringExtra("userid"));
        OrderActivity order = launch(OrderActivity.class, opened);
        // Opening the order screen marks an unseen order as seen in the background, so status 3 is
        // polled for rather than checked at once.
        waitUntil("the order is marked seen", () -> {
            try {
                return order(1009).get("order_status").getAsInt() == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Заявка 1009", order.getTitle().toString());
        ListView items = order.findViewById(R.id.listviewOrderPage);
        assertEquals(asList("Латте 0,4 по цене 0,3", "Чизкейк Нью-Йорк", "Чай чёрный"), column(items, R.id.orderTextview));
        assertEquals(asList("x 190₽", "x 240₽", "x 150₽"), column(items, R.id.text_price));
        // The amounts add up from the items: 190 + 240 + 150 = 670, less the 90 discount, gives
        // 580.
        assertEquals("Сумма: 670₽", text(order, R.id.orderSumm));
        assertEquals("Скидка: 90₽", text(order, R.id.orderDiscount));
        assertEquals("Итого: 580₽", text(order, R.id.orderTotal));
        waitUntil("the customer's name", () -> "Елена Кузнецова".equals(text(order, R.id.nameUser)));
        assertEquals("Подтвердить заказ", text(order, R.id.buttonOrder));

        order.findViewById(R.id.buttonOrder).performClick();
        // The confirm button starts the time chooser for a result, so its intent comes from the
        // for-result queue, not from the plain started activities.
        ShadowActivity.IntentForResult forResult = shadowOf(order).getNextStartedActivityForResult();
        assertEquals(ChoiceTimeReady.class.getName(), forResult.intent.getComponent().getClassName());
        ChoiceTimeReady choice = launch(ChoiceTimeReady.class, forResult.intent);
        choice.findViewById(R.id.fifteen_minute).performClick();
        // The chooser finishes only after the ready time is sent, so its finishing marks the
        // request as done.
        waitUntil("the ready time is sent", choice::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
        JsonObject confirmed = order(1009);
        assertEquals(9, confirmed.get("order_status").getAsInt());
        // The fifteen-minute button gives status 9 and a prepared_at about 15 minutes ahead.
        assertEquals(15, minutesUntil(confirmed.get("prepared_at").getAsString()));
        // The two activities are built separately, so the chooser's result is handed to the order
        // screen here; an OK result makes it finish.
        shadowOf(order).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(choice).getResultIntent());
        assertTrue(order.isFinishing());

        // Resuming the inbox reloads it, dropping the confirmed order and leaving two rows.
        controllerOf(inbox).pause().resume();
        waitUntil("the confirmed order leaves the list", () -> list.getAdapter().getCount() == 2);
        // the confirmed order still stands before 1008 among the orders the list loaded
        Intent next = clickRow(inbox, list, 1);
        // Row 1 must now give 1008's own number, customer and amounts, so a row and the extras it
        // sends stay matched after the reload.
        assertEquals("1008", next.getStringExtra("number"));
        assertEquals("102", next.getStringExtra("userid"));
        assertEquals("420", next.getStringExtra("summ"));
        assertEquals("390", next.getStringExtra("total"));
    }

    @Test
    public void typedMinutesSetTheReadyTime() throws Exception {
        mainScreen();
        // Launched directly with only an order number. Confirming the minutes dialog with its
        // field empty goes to the main screen with the not-changed toast and leaves 1010 at status
        // 1.
        ChoiceTimeReady empty = launch(ChoiceTimeReady.class, new Intent().putExtra("number", "1010"));
        empty.findViewById(R.id.choice_time).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        startedBy(empty, MainActivity.class);
        assertEquals("Статус заказа не изменен!", toast());
        assertEquals(1, order(1010).get("order_status").getAsInt());

        // A second chooser for the same order; typing 25 and confirming gives status 9 with
        // prepared_at 25 minutes ahead.
        ChoiceTimeReady choice = launch(ChoiceTimeReady.class, new Intent().putExtra("number", "1010"));
        choice.findViewById(R.id.choice_time).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText("25");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the ready time is sent", choice::isFinishing);
        assertEquals(9, order(1010).get("order_status").getAsInt());
        assertEquals(25, minutesUntil(order(1010).get("prepared_at").getAsString()));
    }

    @Test
    public void orderInWorkBecomesReady() throws Exception {
        MainActivity main = mainScreen();
        main.Click2(null);
        TreatedActivity treated = follow(main, TreatedActivity.class);
        ListView list = rows(treated, 2);
        // Row 1 is 1006; its intent labels the button "Заказ готов", and pressing it moves the
        // order to status 6.
        assertEquals(asList("1007", "1006"), column(list, R.id.orderTextview));
        Intent opened = clickRow(treated, list, 1);
        assertEquals("Заказ готов", opened.getStringExtra("typeButton"));
        OrderActivity order = launch(OrderActivity.class, opened);
        order.findViewById(R.id.buttonOrder).performClick();
        // The order screen finishes once the change is sent, so finishing marks the request as
        // done.
        waitUntil("the order screen closes", order::isFinishing);
        assertEquals(6, order(1006).get("order_status").getAsInt());
    }

    @Test
    public void readyOrderIsHandedOver() throws Exception {
        MainActivity main = mainScreen();
        main.Click3(null);
        ReadyActivity ready = follow(main, ReadyActivity.class);
        ListView list = rows(ready, 1);
        Intent opened = clickRow(ready, list, 0);
        assertEquals("1005", opened.getStringExtra("number"));
        assertEquals("102", opened.getStringExtra("userid"));
        // For 1005 the extras carry summ 920 less discount 60, which gives total 860.
        assertEquals("920", opened.getStringExtra("summ"));
        assertEquals("60", opened.getStringExtra("discount"));
        assertEquals("860", opened.getStringExtra("total"));
        OrderActivity order = launch(OrderActivity.class, opened);
        assertEquals("Заказ вручен", text(order, R.id.buttonOrder));
        order.findViewById(R.id.buttonOrder).performClick();
        waitUntil("the order screen closes", order::isFinishing);
        assertEquals(7, order(1005).get("order_status").getAsInt());
        // Resuming reloads the ready list; with 1005 handed over it is empty and the no-orders
        // text shows.
        controllerOf(ready).pause().resume();
        waitUntil("the list is empty", () -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, ready.findViewById(R.id.noOrdersText).getVisibility());
    }

    @Test
    public void readyListReloadKeepsEachOrdersAmounts() throws Exception {
        MainActivity main = mainScreen();
        main.Click3(null);
        ReadyActivity ready = follow(main, ReadyActivity.class);
        ListView list = rows(ready, 1);
        // 1010 is cancelled on the server while 1005 stays ready, so after the reload row 0 must
        // still carry 1005's own amounts and not another order's.
        api("PUT", "/partner/shop-order/1010", "{\"order_status\":\"4\",\"message\":\"Другое\"}");
        controllerOf(ready).pause().resume();
        // The reload brings no visible change to wait for, so a fixed settle lets it finish.
        settle(1000);
        Intent opened = clickRow(ready, list, 0);
        assertEquals("920", opened.getStringExtra("summ"));
        assertEquals("860", opened.getStringExtra("total"));
    }

    @Test
    public void pollShowsStatusChangesAndKeepsMissingDiscountsAsZero() throws Exception {
        MainActivity main = mainScreen();
        main.Click1(null);
        InboxActivity inbox = follow(main, InboxActivity.class);
        ListView list = rows(inbox, 3);
        api("PUT", "/partner/shop-order/1010", "{\"order_status\":\"3\"}");
        // 1010 is marked seen on the server only; the inbox's own poll must pick this up, leaving
        // New on 1009 alone.
        waitUntil("the poll shows 1010 as seen", () -> asList("", "New", "").equals(column(list, R.id.text_price)));
        // discountPrice holds the inbox's discount texts; an order without a discount must be
        // stored as 0.0, never as the text null.
        assertFalse(inbox.discountPrice.contains("null"));
        assertTrue(inbox.discountPrice.contains("0.0"));
    }

    @Test
    public void pollsFollowOrdersMovedElsewhereAndCountOnlyNewOnes() throws Exception {
        MainActivity main = mainScreen();
        main.Click2(null);
        TreatedActivity treated = follow(main, TreatedActivity.class);
        ListView inWork = rows(treated, 2);
        main.Click3(null);
        ReadyActivity ready = follow(main, ReadyActivity.class);
        ListView readyList = rows(ready, 1);
        // With the main screen paused, the two list screens' polls must move 1007 and then 1006
        // from in work to ready by themselves.
        controllerOf(main).pause();
        api("PUT", "/partner/shop-order/1007", "{\"order_status\":\"6\"}");
        waitUntil("both polls move 1007", () -> inWork.getAdapter().getCount() == 1 && readyList.getAdapter().getCount() == 2);
        api("PUT", "/partner/shop-order/1006", "{\"order_status\":\"6\"}");
        waitUntil("both polls move 1006", () -> inWork.getAdapter().getCount() == 0 && readyList.getAdapter().getCount() == 3);
        // The ready list shows the moved orders newest id first, ahead of 1005.
        assertEquals(asList("1007", "1006", "1005"), column(readyList, R.id.orderTextview));
        settle(500);
        // The stored new-order count stays at 2, so orders moving between in work and ready do not
        // add to it.
        assertEquals(2, prefs().getInt("invoiceCountNew", -1));
    }

    @Test
    public void expiredSessionOnTheReadyListOpensLoginOnly() throws Exception {
        MainActivity main = mainScreen();
        main.Click3(null);
        ReadyActivity ready = follow(main, ReadyActivity.class);
        rows(ready, 1);
        // Deleting the session on the server makes the ready list's next reload fail. It must
        // start the login screen, and nothing else may be started afterwards.
        api("DELETE", "/partner/auth", null);
        controllerOf(ready).pause().resume();
        startedBy(ready, LoginActivity.class);
        settle(1000);
        assertNull(shadowOf(ready).getNextStartedActivity());
    }

    @Test
    public void cancelSendsTheReason() throws Exception {
        MainActivity main = mainScreen();
        main.Click1(null);
        InboxActivity inbox = follow(main, InboxActivity.class);
        // Row 0 of the inbox is 1010, the order the cancel is checked on.
        OrderActivity order = launch(OrderActivity.class, clickRow(inbox, rows(inbox, 3), 0));
        order.onOptionsItemSelected(new RoboMenuItem(R.id.action_cancel));
        ShadowActivity.IntentForResult forResult = shadowOf(order).getNextStartedActivityForResult();
        CancelActivity cancel = launch(CancelActivity.class, forResult.intent);
        // The no-free-tables reason is stored as the order's message, along with status 4.
        cancel.findViewById(R.id.cancelButtonNoFreeTables).performClick();
        waitUntil("the cancel is sent", cancel::isFinishing);
        JsonObject cancelled = order(1010);
        assertEquals(4, cancelled.get("order_status").getAsInt());
        assertEquals("Отсутствуют свободные столики", cancelled.get("message").getAsString());
        // The cancel screen's result code and intent are passed back unchanged, and the order
        // screen finishes on them.
        shadowOf(order).receiveResult(forResult.intent, shadowOf(cancel).getResultCode(), shadowOf(cancel).getResultIntent());
        assertTrue(order.isFinishing());
    }

    @Test
    public void refusedCancelToastsAndOpensMainOnce() throws Exception {
        mainScreen();
        // 1005 is handed over first, so the server refuses the cancel. The screen must open the
        // main screen once and show exactly one toast.
        api("PUT", "/partner/shop-order/1005", "{\"order_status\":\"7\"}");
        CancelActivity cancel = launch(CancelActivity.class, new Intent().putExtra("number", "1005"));
        cancel.findViewById(R.id.cancelButtonAnother).performClick();
        startedBy(cancel, MainActivity.class);
        settle(1000);
        assertNull(shadowOf(cancel).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void refusedStatusChangeKeepsTheOrder() throws Exception {
        MainActivity main = mainScreen();
        main.Click3(null);
        ReadyActivity ready = follow(main, ReadyActivity.class);
        OrderActivity order = launch(OrderActivity.class, clickRow(ready, rows(ready, 1), 0));
        // The order is cancelled on the server after its screen opened, so the button asks for a
        // change the server refuses. The screen stays open with the refusal toast, and the server
        // keeps status 4.
        api("PUT", "/partner/shop-order/1005", "{\"order_status\":\"4\",\"message\":\"Другое\"}");
        order.findViewById(R.id.buttonOrder).performClick();
        waitUntil("the refusal", () -> "Статус заказа не изменен!".equals(toast()));
        assertFalse(order.isFinishing());
        assertEquals(4, order(1005).get("order_status").getAsInt());
    }
}
