package com.ralmeza.terminal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Promotions with paging and delete, a new promotion, a pick from the menu. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest extends AppTestBase {

    private StockActivity promotions() {
        MainActivity main = mainScreen();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_stock));
        return follow(main, StockActivity.class);
    }

    private static ListView rows(Activity screen, int count) {
        ListView list = screen.findViewById(R.id.listviewStockPage);
        waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
    }

    private static void deleteRow(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** The ids of the company's goods as the server now lists them, all pages. */
    private static List<Integer> serverGoods(String categoryFilter) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int page = 1; page < 5; page++) {
            for (JsonElement good : api("GET", "/partner/shop-good?filters[company_id]=1" + categoryFilter
                    + "&order[updated_at]=desc&page=" + page, null).getAsJsonObject("data").getAsJsonArray("shop-good")) {
                ids.add(good.getAsJsonObject().get("id").getAsInt());
            }
        }
        return ids;
    }

    @Test
    public void promotionsPageOnScrollAndStopAfterShortPage() {
        StockActivity stock = promotions();
        ListView list = rows(stock, 20);
        assertEquals("Овсяная каша с бананом", column(list, R.id.stockTextview).get(0));
        assertEquals("с 04.06 по 28.06", column(list, R.id.stockTextview1).get(0));
        assertEquals("(200 р.)", column(list, R.id.stockTextview2).get(0));
        assertEquals("160 р.", column(list, R.id.stockTextview3).get(0));
        scrollToEnd(list);
        rows(stock, 23);
        scrollToEnd(list);
        settle(1000);
        assertEquals(23, list.getAdapter().getCount());
        assertEquals(23, new HashSet<>(column(list, R.id.stockTextview)).size());
    }

    @Test
    public void deletedPromotionLeavesTheListOnce() throws Exception {
        StockActivity stock = promotions();
        ListView list = rows(stock, 20);
        scrollToEnd(list);
        rows(stock, 23);
        deleteRow(list, 0);
        waitUntil("the server deletes it", () -> {
            try {
                return !serverGoods("&filters[shop_category_id]=0").contains(13);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        settle(500);
        List<String> titles = column(list, R.id.stockTextview);
        assertEquals(22, titles.size());
        assertEquals(22, new HashSet<>(titles).size());
        assertFalse(titles.contains("Овсяная каша с бананом"));
    }

    /** The new-promotion form opened from the promotions list, with every field filled. */
    private StockCreateActivity filledForm() {
        StockActivity stock = promotions();
        rows(stock, 20);
        stock.clickNewStock(null);
        StockCreateActivity form = follow(stock, StockCreateActivity.class);
        ((EditText) form.findViewById(R.id.stockTitleEdit)).setText("Кофе дня");
        ((EditText) form.findViewById(R.id.stockDescriptionEdit)).setText("Любой кофе 0,3");
        ((EditText) form.findViewById(R.id.stockOldPrice)).setText("200");
        ((EditText) form.findViewById(R.id.stockNewPrice)).setText("150");
        return form;
    }

    /** Fills the new-promotion form, with its end date picked three days ahead, and sends it. */
    private StockActivity sendNewPromotion(boolean today) {
        StockCreateActivity form = filledForm();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 3);
        form.dateToListener.onDateSet(null, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        if (today) form.findViewById(R.id.checkBox).performClick();
        form.findViewById(R.id.buttonStockConfirm).performClick();
        return follow(form, StockActivity.class);
    }

    private static String dayMonth(int daysAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        return new SimpleDateFormat("dd.MM").format(day.getTime());
    }

    @Test
    public void newPromotionIsSentAndListed() throws Exception {
        ListView list = rows(sendNewPromotion(false), 20);
        assertEquals("Кофе дня", column(list, R.id.stockTextview).get(0));
        assertEquals("с " + dayMonth(0) + " по " + dayMonth(3), column(list, R.id.stockTextview1).get(0));
        assertEquals("150 р.", column(list, R.id.stockTextview3).get(0));
        assertEquals(24, serverGoods("&filters[shop_category_id]=0").size());
    }

    @Test
    public void todayCheckboxSendsTodayOnly() {
        ListView list = rows(sendNewPromotion(true), 20);
        assertEquals("с " + dayMonth(0) + " по " + dayMonth(0), column(list, R.id.stockTextview1).get(0));
    }

    @Test
    public void afternoonTimesAreSentOnATwelveHourClock() throws Exception {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
        StockCreateActivity form = filledForm();
        form.timeFromListener.onTimeSet(null, 14, 30);
        form.timeToListener.onTimeSet(null, 15, 0);
        form.findViewById(R.id.buttonStockConfirm).performClick();
        follow(form, StockActivity.class);
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 14);
        start.set(Calendar.MINUTE, 30);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject sent = api("GET", "/partner/shop-good?filters[company_id]=1&order[updated_at]=desc&page=1", null)
                .getAsJsonObject("data").getAsJsonArray("shop-good").get(0).getAsJsonObject();
        assertEquals("Кофе дня", sent.get("title").getAsString());
        assertTrue(sent.get("discount_price_from").getAsString().startsWith(utc.format(start.getTime())));
    }

    @Test
    public void refusedPromotionOpensMainOnce() {
        StockCreateActivity form = filledForm();
        form.timeFromListener.onTimeSet(null, 23, 0);
        form.timeToListener.onTimeSet(null, 1, 0);
        form.findViewById(R.id.buttonStockConfirm).performClick();
        startedBy(form, MainActivity.class);
        settle(1000);
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        StockActivity stock = promotions();
        stock.clickNewStock(null);
        StockCreateActivity form = follow(stock, StockCreateActivity.class);
        ((EditText) form.findViewById(R.id.stockTitleEdit)).setText("Кофе дня");
        ((EditText) form.findViewById(R.id.stockOldPrice)).setText("200");
        ((EditText) form.findViewById(R.id.stockNewPrice)).setText("150");
        form.findViewById(R.id.buttonStockConfirm).performClick();
        settle(500);
        assertEquals("Не все поля заполненны!", toast());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(23, serverGoods("&filters[shop_category_id]=0").size());
    }

    @Test
    public void menuPositionFillsTheForm() {
        StockActivity stock = promotions();
        stock.clickNewStock(null);
        StockCreateActivity form = follow(stock, StockCreateActivity.class);
        form.stockChoiceClick(null);
        StockMenuSectionsActivity menu = follow(form, StockMenuSectionsActivity.class);
        ListView list = rows(menu, 20);
        assertEquals(asList("Чай чёрный / Напитки", "Овсяная каша с бананом / Акция"),
                column(list, R.id.stockTextview).subList(0, 2));
        scrollToEnd(list);
        rows(menu, 35);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        StockCreateActivity filled = follow(menu, StockCreateActivity.class);
        assertEquals("Овсяная каша с бананом", text(filled, R.id.stockTitleEdit));
        assertEquals("Акция недели: овсяная каша с бананом", text(filled, R.id.stockDescriptionEdit));
        assertEquals("200", text(filled, R.id.stockOldPrice));
        assertEquals("160", text(filled, R.id.stockNewPrice));
    }

    @Test
    public void menuDeleteRemovesTheRowAndTheGood() throws Exception {
        StockActivity stock = promotions();
        stock.clickNewStock(null);
        StockCreateActivity form = follow(stock, StockCreateActivity.class);
        form.stockChoiceClick(null);
        StockMenuSectionsActivity menu = follow(form, StockMenuSectionsActivity.class);
        ListView list = rows(menu, 20);
        deleteRow(list, 0);
        waitUntil("the server deletes it", () -> {
            try {
                return !serverGoods("").contains(31);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(19, list.getAdapter().getCount());
        assertEquals("Овсяная каша с бананом / Акция", column(list, R.id.stockTextview).get(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Овсяная каша с бананом", startedBy(menu, StockCreateActivity.class).getStringExtra("name"));
    }
}
