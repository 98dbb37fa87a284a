/*
 * Checks the history screen opened from the drawer. It covers the order of finished orders and
 * each order's detail screen with its items, totals, status, cancel reason, and the customer's
 * name and photo. It also covers what happens when the server is down or the device is offline.
 * Native graphics mode gives the loaded photo a real bitmap whose pixels pixel can read.
 */
package com.ralmeza.terminal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The history list and one finished order with its customer's photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest extends AppTestBase {

    private HistoryActivity openHistory(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history));
        return follow(main, HistoryActivity.class);
    }

    private static ListView rows(HistoryActivity history) {
        ListView list = history.findViewById(R.id.listview);
        // The history loads in the background, so the list is only usable once an adapter with at
        // least one row is set.
        waitUntil("the history rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private HistoryOrderActivity open(HistoryActivity history, ListView list, int position) {
        // performItemClick needs a row view, so one is built from the adapter for that position,
        // and the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return follow(history, HistoryOrderActivity.class);
    }

    @Test
    public void showsFinishedOrdersWithItemsTotalsAndCustomer() {
        HistoryActivity history = openHistory(mainScreen());
        ListView list = rows(history);
        // Rows follow the order the app shows, not the id order: 1001 leads, then 1004 ahead of
        // 1003 and 1002.
        assertEquals(asList("1001", "1004", "1003", "1002"), column(list, R.id.orderTextview));
        assertEquals("Латте 0,4, Сырники со сметаной", column(list, R.id.orderTextview1).get(1));

        HistoryOrderActivity handedOver = open(history, list, 1);
        assertEquals("Заявка 1004", handedOver.getTitle().toString());
        assertEquals("Заказ выдан", text(handedOver, R.id.textHistoryOrderStatus));
        ListView items = handedOver.findViewById(R.id.listviewOrderPage);
        assertEquals(asList("x 230₽", "x 250₽"), column(items, R.id.text_price));
        assertEquals(asList("Эспрессо, молоко", "Акция недели: сырники со сметаной"),
                column(items, R.id.orderTextview1));
        // The total is read from the detail screen's footer view, not from its main layout, and
        // carries two decimals.
        assertEquals("730.00₽", text(handedOver.footer, R.id.summ));
        waitUntil("the customer's name", () -> "Анна Петрова".equals(text(handedOver, R.id.nameUser)));
        ImageView photo = handedOver.findViewById(R.id.imageUser);
        // The photo arrives after the name, so it is polled; pixel gives 0 until a BitmapDrawable
        // is set, which keeps the wait going.
        waitUntil("the customer's photo", () -> pixel(photo.getDrawable()) == 0xFFE57373);

        HistoryOrderActivity cancelled = open(history, list, 2);
        assertEquals("Отменен компанией", text(cancelled, R.id.textHistoryOrderStatus));
        assertEquals("Невозможно приготовить блюдо", text(cancelled, R.id.textHistoryOrderWhy));
        assertEquals("480.00₽", text(cancelled.footer, R.id.summ));
    }

    @Test
    public void handedOverOrderComesFirst() throws Exception {
        MainActivity main = mainScreen();
        // Setting 1005 to status 7 on the server makes it the first row on the next history load.
        api("PUT", "/partner/shop-order/1005", "{\"order_status\":\"7\"}");
        assertEquals("1005", column(rows(openHistory(main)), R.id.orderTextview).get(0));
    }

    @Test
    public void serverDownWithNetworkOpensStart() {
        MainActivity main = mainScreen();
        // With the server stopped but the network still up, opening the history leads to the start
        // screen.
        server.stop();
        startedBy(openHistory(main), StartActivity.class);
    }

    @Test
    public void noNetworkToastsAndOpensMain() {
        MainActivity main = mainScreen();
        server.stop();
        // Offline, the history screen goes back to the main screen with the no-connection toast
        // instead.
        goOffline();
        startedBy(openHistory(main), MainActivity.class);
        assertEquals("Нет соединения интернет!", toast());
    }

    private static int pixel(Drawable drawable) {
        // Any other drawable, including none, reads as 0, which the photo check never expects.
        if (!(drawable instanceof BitmapDrawable)) return 0;
        return ((BitmapDrawable) drawable).getBitmap().getPixel(35, 35);
    }
}
