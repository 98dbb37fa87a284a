/*
 * Loads one address's shop orders from the server and lists those whose status is "6" as rows
 * showing order number, item titles and local creation time. onResume runs one DownloadFirst at
 * once, then a Timer starts a new Download every 5 seconds until onPause cancels it. Both tasks
 * clear and refill the shared parallel lists on a background thread, then message resultDBHandler
 * so listViewChange rebuilds the ListView on the main thread. Download rebuilds only when the
 * reply text differs from shownResponse, and it also stores the count of status "1" orders in
 * preferences. Tapping a row opens OrderActivity with that order's data.
 */
package com.ralmeza.terminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Order fields sit in parallel lists indexed by the order's place in the reply (idOrder,
 * createdAt, orderStatus, serviceId, userid, summ, discount, total and others). Item fields sit in
 * parallel lists with one entry per item, where itemOrderNumber holds the id of the item's order.
 * Each task clears and refills all of them together, which keeps the indexes aligned.
 */
public class ReadyActivity extends AppCompatActivity {
    SharedPreferences mSettings;
    String DOMEN;
    /**
     * posARR and orderTypeARR are indexed by list row, not by order, and listViewChange rebuilds
     * them on every call.
     */
    ArrayList<String> posARR = new ArrayList<>();
    ArrayList<String> statusARR = new ArrayList<>();
    ArrayList<String> orderTypeARR = new ArrayList<>();
    /**
     * One map per shown row, keyed by the ATRIBUTE_NAME constants; it is replaced with a new list
     * on every listViewChange.
     */
    private ArrayList<Map<String, String>> data;
    ArrayList<String> serviceId = new ArrayList<>();
    ArrayList<String> idOrder = new ArrayList<>();
    ArrayList<String> createdAt = new ArrayList<>();
    ArrayList<String> titleItems = new ArrayList<>();
    /**
     * Example: an order with id 42 and two items adds "42" here twice, once beside each of its
     * item entries.
     */
    ArrayList<String> itemOrderNumber = new ArrayList<>();
    ArrayList<String> countItems = new ArrayList<>();
    ArrayList<String> orderStatus = new ArrayList<>();
    ArrayList<String> idItems = new ArrayList<>();
    ArrayList<String> price = new ArrayList<>();
    ArrayList<String> orderStatusTitle = new ArrayList<>();
    ArrayList<String> discountPrice = new ArrayList<>();
    ArrayList<String> description = new ArrayList<>();
    /**
     * Gets an entry only for orders whose prepared_at text is non-empty and converts without
     * error, so its index need not match idOrder.
     */
    ArrayList<String> preparedAt = new ArrayList<>();
    private String addressidStr;
    ArrayList<String> addressid = new ArrayList<>();
    ArrayList<String> userid = new ArrayList<>();
    /**
     * Filled only by Download, one entry per order, and read there to count status "1" orders.
     */
    ArrayList<String> order_status = new ArrayList<>();
    ArrayList<String> useridArr = new ArrayList<>();
    ArrayList<String> summ = new ArrayList<>();
    ArrayList<String> discount = new ArrayList<>();
    ArrayList<String> total = new ArrayList<>();
    String names1;
    /**
     * Row map keys: name1 holds the order id, name2 the joined item titles, title the status title
     * and time the HH:mm creation time.
     */
    final String ATRIBUTE_NAME_1 = "name1";
    final String ATRIBUTE_NAME_2 = "name2";
    final String ATRIBUTE_NAME_3 = "title";
    final String ATRIBUTE_NAME_0 = "time";
    /**
     * Preferences key under which Download stores the number of status "1" orders in the latest
     * changed reply.
     */
    public final String INVOICE_CONT_NEW_SHARED = "invoiceCountNew";

    int invoiceCountNew = 0;
    // The last reply the lists were built from; a poll rebuilds them only when the reply differs.
    String shownResponse;
    /**
     * A new Timer is made in each onResume and cancelled in onPause, so at most one polling
     * schedule belongs to a resumed activity.
     */
    private Timer timer;
    private TimerTask timerTask;
    ProgressBar progressBar;


    Handler handlerListview = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            listViewChange();
        }
    };
    /**
     * Created as a field while the activity is built on the main thread, so it is bound to the
     * main Looper. The background tasks send it an empty message after refilling the lists, which
     * runs listViewChange on the UI thread.
     */
    Handler resultDBHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            listViewChange();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_ready);
        DOMEN = getResources().getString(R.string.url);
        // This address id is put unchanged into the filter of every request the tasks send.
        addressidStr = getIntent().getStringExtra("addresId");
        // Keeps the display on while this list is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.progressBarInbox);
        // The spinner stays visible until the first listViewChange hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the rows and the adapter from scratch from the current lists. It reads the lists
     * that the tasks refill, and runs only after their message arrives.
     */
    public void listViewChange() {
        progressBar.setVisibility(View.GONE);
        posARR.clear();
        statusARR.clear();
        orderTypeARR.clear();
        data = new ArrayList<>(orderStatus.size());
        for (int i = 0; i < orderStatus.size(); i++) {
            Map<String, String> m;
            m = new HashMap<>();
            // The request also asks for statuses 1, 3 and 9, but only status "6" orders become
            // rows; the others stay in the lists and are still passed on when a row is clicked.
            if (orderStatus.get(i).equals("6")) {
                names1 = null;
                // Joins the titles of every item whose itemOrderNumber matches this order.
                // Example: items "Tea" and "Cake" of order 42 give "Tea, Cake". An order with no
                // items leaves names1 null.
                for (int j = 0; j < countItems.size(); j++) {
                    if (itemOrderNumber.get(j).equals(idOrder.get(i))) {
                        if (names1 == null)
                            names1 = titleItems.get(j);
                        else
                            names1 = names1 + ", " + titleItems.get(j);
                    }
                }
                m.put(ATRIBUTE_NAME_1, idOrder.get(i));
                m.put(ATRIBUTE_NAME_2, names1);
                m.put(ATRIBUTE_NAME_3, orderStatusTitle.get(i));
                // Characters 11 to 15 of the converted "yyyy-MM-dd HH:mm:ss" text are the HH:mm
                // part. Example: 09:30:00 UTC on a device at UTC+3 shows as 12:30.
                m.put(ATRIBUTE_NAME_0, changeTimeFormat(createdAt.get(i)).substring(11, 16));
                // posARR, orderTypeARR and data are appended together, so a row position indexes
                // all three alike.
                posARR.add(idOrder.get(i));
                orderTypeARR.add(serviceId.get(i));
                data.add(m);
            }
        }
        TextView textView = findViewById(R.id.noOrdersText);
        // The no-orders text shows only when no order has status "6".
        if (data.isEmpty()) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        // The title value is not bound to a view; the click handler reads it back from the row
        // map.
        String[] from = {ATRIBUTE_NAME_1, ATRIBUTE_NAME_2, ATRIBUTE_NAME_0};
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.order_item, from, new int[]{R.id.orderTextview, R.id.orderTextview1, R.id.orderTextview2});
        ListView lvSimple = findViewById(R.id.listview);
        lvSimple.setAdapter(adapter);
        lvSimple.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("1", "pos=" + position + ", id=" + id);
                // The opened screen gets a fixed button label, "7" as the new status and an empty
                // old status, along with this row's order number, title and service id.
                Intent intent = new Intent(ReadyActivity.this, OrderActivity.class);
                intent.putExtra("number", posARR.get(position));
                intent.putExtra("typeButton", "Заказ вручен");
                intent.putExtra("newOrderStatus", "7");
                intent.putExtra("oldOrderStatus", "");
                intent.putExtra("title", data.get(position).get(ATRIBUTE_NAME_3));
                intent.putExtra("orderTypeStr", orderTypeARR.get(position));
                // Whole item lists for all orders are passed, together with the order number in
                // "number".
                intent.putExtra("idItems", idItems);
                intent.putExtra("itemOrderNumber", itemOrderNumber);
                intent.putExtra("titleItems", titleItems);
                intent.putExtra("countItems", countItems);
                intent.putExtra("price", price);
                intent.putExtra("discountPrice", discountPrice);
                intent.putExtra("descriptionItems", description);
                // position counts only the listed orders; per-order lists are indexed over all orders
                int orderIndex = idOrder.indexOf(posARR.get(position));
                intent.putExtra("userid", userid.get(orderIndex));
                intent.putExtra("summ", summ.get(orderIndex));
                intent.putExtra("discount", discount.get(orderIndex));
                intent.putExtra("total", total.get(orderIndex));
                startActivity(intent);
            }
        });
        lvSimple.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("2", "pos=" + position + ", id=" + id);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                Log.d("3", "ничего");
            }
        });
    }

    @Override
    protected void onPause() {
        // Adds the turn-screen-on window flag before the activity leaves the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onPause();
        // Stops further polls. A Download that has already started still finishes and may still
        // post to resultDBHandler.
        timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the full list at once, before the first timed poll is due.
        new DownloadFirst().execute();
        try {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    new Download().execute();
                }
            };
            // The first poll comes 5 seconds after resume and then every 5 seconds. Each tick
            // creates a new Download because an AsyncTask instance can be executed only once.
            timer.schedule(timerTask, 5000L, 5000L);
        } catch (IllegalStateException e) {
            Log.i("Damn", "resume error");
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The action bar's up button just closes this screen.
                this.finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" text as UTC and returns it in the same pattern in the device's
     * default zone. Example: 23:15:00 UTC at UTC+2 becomes 01:15:00 on the next day. Both sides
     * use fixed offsets from the zone database, so daylight saving is handled by the zones.
     */
    public String changeTimeFormat(String oldDateString) {
        Calendar oldDate = Calendar.getInstance();
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsed = null;
        try {
            parsed = sourceFormat.parse(oldDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Calendar.getInstance() carries the device's default time zone; only its ID is used here.
        TimeZone tz = TimeZone.getTimeZone(oldDate.getTimeZone().getID());
        SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        destFormat.setTimeZone(tz);
        return destFormat.format(parsed);
    }


    /**
     * Does the initial load. Unlike Download, it checks user_id, always refills the lists without
     * comparing replies, and neither fills order_status nor counts new orders.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadFirst extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences mSettings;
            StringBuilder response;
            String result;
            try {
                // Asks for every order of this address with status 1, 3, 9 or 6, newest id first;
                // page_size is sent as the literal text MAXINT.
                String urlString = DOMEN + "/partner/shop-order?filters[address_id]=" + addressidStr + "&page_size=MAXINT&order[id]=desc&filters[order_status][]=1&filters[order_status][]=3&filters[order_status][]=9&filters[order_status][]=6";
                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();
                // Timeouts are in milliseconds: 10 seconds to read and 15 seconds to connect.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-type", "application/json");
                CookieManager msCookieManager = new CookieManager();
                final String COOKIES_HEADER = "Set-Cookie";
                // The session cookie text is read from the "Login_Password" preferences under the
                // key "Set-Cookie".
                mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
                String rememberString = mSettings.getString(COOKIES_HEADER, "");
                URI uriToCookie = null;
                try {
                    uriToCookie = new URI(DOMEN);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // The stored header text is parsed into cookies and put into a fresh in-memory
                // store under the server URI. The store is used only to build this request's
                // Cookie header.
                List<HttpCookie> cookieList = HttpCookie.parse(rememberString);
                for (int i = 0; i < cookieList.size(); i++) {
                    msCookieManager.getCookieStore().add(uriToCookie, cookieList.get(i));
                }
                if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                    // The header is set only when at least one cookie was restored, with the
                    // cookies joined by ";".
                    conn.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                response = new StringBuilder();

                try {
                    // readLine drops line breaks, so the body becomes one string; JSON parsing
                    // does not depend on them.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                Intent intent = new Intent(ReadyActivity.this, MainActivity.class);
                startActivity(intent);
                return null;
            }
            result = response.toString();
            System.out.println(result);
            JSONObject json_data;
            try {
                json_data = new JSONObject(result);
                // A null user_id clears the stored login and password and opens the login screen;
                // nothing more is parsed.
                if (json_data != null && json_data.isNull("user_id")) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString("Login", null);
                    editor.putString("Password", null);
                    editor.apply();
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                    return null;
                }
                // Orders are read from data, then from shop-order; a missing key throws into the
                // catch below.
                json_data = json_data.getJSONObject("data");

                JSONArray shopOrderJson_array = json_data.getJSONArray("shop-order");
                // All lists are cleared before refilling so that item and order indexes restart
                // together.
                idOrder.clear();
                createdAt.clear();
                orderStatus.clear();
                addressid.clear();
                serviceId.clear();
                itemOrderNumber.clear();
                orderStatusTitle.clear();
                idItems.clear();
                countItems.clear();
                titleItems.clear();
                price.clear();
                discountPrice.clear();
                description.clear();
                userid.clear();
                preparedAt.clear();
                summ.clear();
                discount.clear();
                total.clear();

                for (int i = 0; i < shopOrderJson_array.length(); i++) {
                    JSONArray itemsJsonArray = shopOrderJson_array.getJSONObject(i).getJSONArray("items");
                    // Each item appends to all seven item lists, keeping them the same length as
                    // countItems, which listViewChange loops over.
                    for (int i1 = 0; i1 < itemsJsonArray.length(); i1++) {
                        itemOrderNumber.add(shopOrderJson_array.getJSONObject(i).getString("id"));
                        idItems.add(itemsJsonArray.getJSONObject(i1).getString("id"));
                        countItems.add(itemsJsonArray.getJSONObject(i1).getString("count"));
                        titleItems.add(itemsJsonArray.getJSONObject(i1).getString("title"));
                        price.add(itemsJsonArray.getJSONObject(i1).getString("price"));
                        // A missing or null discount_price is stored as "0.0" so discountPrice
                        // keeps one entry per item, as in the polling task.
                        if (!itemsJsonArray.getJSONObject(i1).isNull("discount_price")) {
                            discountPrice.add(itemsJsonArray.getJSONObject(i1).getString("discount_price"));
                        } else {
                            discountPrice.add("0.0");
                        }
                        description.add(itemsJsonArray.getJSONObject(i1).getString("description"));
                    }
                    // Order-level values are appended after the order's items, one entry per order
                    // in every order list.
                    orderStatusTitle.add(shopOrderJson_array.getJSONObject(i).getString("order_status_title"));
                    createdAt.add(shopOrderJson_array.getJSONObject(i).getString("created_at"));
                    idOrder.add(shopOrderJson_array.getJSONObject(i).getString("id"));
                    userid.add(shopOrderJson_array.getJSONObject(i).getString("user_id"));
                    orderStatus.add(shopOrderJson_array.getJSONObject(i).getString("order_status"));
                    serviceId.add(shopOrderJson_array.getJSONObject(i).getString("service_id"));
                    addressid.add(shopOrderJson_array.getJSONObject(i).getString("address_id"));
                    summ.add(shopOrderJson_array.getJSONObject(i).getString("amount"));
                    discount.add(shopOrderJson_array.getJSONObject(i).getString("discount_amount"));
                    total.add(shopOrderJson_array.getJSONObject(i).getString("total_amount"));
                    // An empty prepared_at adds nothing. A failure while converting one order's
                    // time is caught here, so only that order's entry is skipped and the rest of
                    // the reply is still parsed.
                    if (shopOrderJson_array.getJSONObject(i).getString("prepared_at").length() > 0) {
                        try {
                            if (!"null".equals(shopOrderJson_array.getJSONObject(i).getString("prepared_at"))) {
                                preparedAt.add("-> " + changeTimeFormat(shopOrderJson_array.getJSONObject(i).getString("prepared_at")).substring(11, 16));
                            } else {
                                // The current local time stands in, as hours and minutes.
                                preparedAt.add("-> " + new SimpleDateFormat("HH:mm").format(new Date()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                System.out.println(discountPrice.toString());
                // Records the reply that was shown, so a first poll that returns the same text
                // does not rebuild the list.
                shownResponse = result;
                // Hands the rebuild to the main thread; the lists are already complete at this
                // point.
                resultDBHandler.sendEmptyMessage(0);
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                Intent intent = new Intent(ReadyActivity.this, MainActivity.class);
                startActivity(intent);
                return null;
            }
            return null;
        }
    }

    /**
     * Timed poll. It skips all work when the reply text equals shownResponse; otherwise it refills
     * the lists, counts status "1" orders and stores that count before asking for a rebuild.
     */
    @SuppressLint("StaticFieldLeak")
    public class Download extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences mSettings;
            StringBuilder response;
            String result;
            try {
                String urlString = DOMEN + "/partner/shop-order?filters[address_id]=" + addressidStr + "&page_size=MAXINT&order[id]=desc&filters[order_status][]=1&filters[order_status][]=3&filters[order_status][]=9&filters[order_status][]=6";
                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-type", "application/json");
                CookieManager msCookieManager = new CookieManager();
                final String COOKIES_HEADER = "Set-Cookie";
                mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
                String rememberString = mSettings.getString(COOKIES_HEADER, "");
                URI uriToCookie = null;
                try {
                    uriToCookie = new URI(DOMEN);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                List<HttpCookie> cookieList = HttpCookie.parse(rememberString);
                for (int i = 0; i < cookieList.size(); i++) {
                    msCookieManager.getCookieStore().add(uriToCookie, cookieList.get(i));
                }
                if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                    conn.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                response = new StringBuilder();

                try {
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                Intent intent = new Intent(ReadyActivity.this, MainActivity.class);
                startActivity(intent);
                return null;
            }
            result = response.toString();
            JSONObject json_data;
            try {
                // No user_id check is done here. A reply without data or shop-order throws into
                // the catch, which opens MainActivity.
                json_data = new JSONObject(result);
                json_data = json_data.getJSONObject("data");
                JSONArray shopOrderJson_array = json_data.getJSONArray("shop-order");
                // The comparison uses the exact reply text, so any change in the body, even in
                // orders that are not shown, triggers a full rebuild.
                if (!result.equals(shownResponse)) {
                    // shownResponse is updated before parsing, so the next poll compares against
                    // this reply.
                    shownResponse = result;
                    idOrder.clear();
                    createdAt.clear();
                    orderStatus.clear();
                    addressid.clear();
                    serviceId.clear();
                    itemOrderNumber.clear();
                    orderStatusTitle.clear();
                    idItems.clear();
                    countItems.clear();
                    titleItems.clear();
                    price.clear();
                    discountPrice.clear();
                    description.clear();
                    userid.clear();
                    preparedAt.clear();
                    order_status.clear();
                    summ.clear();
                    discount.clear();
                    total.clear();
                    // The count is reset here, and it is stored only when the reply changed.
                    invoiceCountNew = 0;

                    for (int i = 0; i < shopOrderJson_array.length(); i++) {
                        JSONArray itemsJsonArray = shopOrderJson_array.getJSONObject(i).getJSONArray("items");
                        for (int i1 = 0; i1 < itemsJsonArray.length(); i1++) {
                            itemOrderNumber.add(shopOrderJson_array.getJSONObject(i).getString("id"));
                            idItems.add(itemsJsonArray.getJSONObject(i1).getString("id"));
                            countItems.add(itemsJsonArray.getJSONObject(i1).getString("count"));
                            titleItems.add(itemsJsonArray.getJSONObject(i1).getString("title"));
                            price.add(itemsJsonArray.getJSONObject(i1).getString("price"));
                            discountPrice.add(itemsJsonArray.getJSONObject(i1).isNull("discount_price") ? "0.0" : itemsJsonArray.getJSONObject(i1).getString("discount_price"));
                            description.add(itemsJsonArray.getJSONObject(i1).getString("description"));
                        }
                        orderStatusTitle.add(shopOrderJson_array.getJSONObject(i).getString("order_status_title"));
                        createdAt.add(shopOrderJson_array.getJSONObject(i).getString("created_at"));
                        idOrder.add(shopOrderJson_array.getJSONObject(i).getString("id"));
                        userid.add(shopOrderJson_array.getJSONObject(i).getString("user_id"));
                        orderStatus.add(shopOrderJson_array.getJSONObject(i).getString("order_status"));
                        serviceId.add(shopOrderJson_array.getJSONObject(i).getString("service_id"));
                        addressid.add(shopOrderJson_array.getJSONObject(i).getString("address_id"));
                        order_status.add(shopOrderJson_array.getJSONObject(i).getString("order_status"));
                        summ.add(shopOrderJson_array.getJSONObject(i).getString("amount"));
                        discount.add(shopOrderJson_array.getJSONObject(i).getString("discount_amount"));
                        total.add(shopOrderJson_array.getJSONObject(i).getString("total_amount"));
                        if (shopOrderJson_array.getJSONObject(i).getString("prepared_at").length() > 0) {
                            try {
                                if (!"null".equals(shopOrderJson_array.getJSONObject(i).getString("prepared_at"))) {
                                    preparedAt.add("-> " + changeTimeFormat(shopOrderJson_array.getJSONObject(i).getString("prepared_at")).substring(11, 16));
                                } else {
                                    preparedAt.add("-> " + new SimpleDateFormat("HH:mm").format(new Date()));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // order_status and invoiceCountNew are reset before the loop, so both
                        // describe this reply only.
                        if (order_status.get(i).equals("1")) {
                            invoiceCountNew++;
                        }
                    }
                    // mSettings here is the local preferences object fetched for the cookie.
                    // Example: orders with statuses 1, 3, 1 and 6 store 2, and only the status 6
                    // order is listed.
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putInt(INVOICE_CONT_NEW_SHARED, invoiceCountNew);
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the task's background thread.
                    editor.commit();
                    // The list is rebuilt only after a changed reply, so unchanged polls leave the
                    // adapter and scroll position alone.
                    resultDBHandler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                // A parse failure opens MainActivity, but polling goes on until this activity
                // pauses.
                Log.e("log_tag", "Error in http connection " + e.toString());
                Intent intent = new Intent(ReadyActivity.this, MainActivity.class);
                startActivity(intent);
            }
            return null;
        }
    }
}
