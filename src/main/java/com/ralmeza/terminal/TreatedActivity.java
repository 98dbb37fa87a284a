/*
 * Shows the orders of one pickup address that have order status "9", and a tap on a row opens
 * OrderActivity with that order and a status change from "9" to "6". onResume runs DownloadFirst
 * once and starts a Timer that launches a new Download task every five seconds until onPause
 * cancels it. Both tasks fetch the address's orders with the stored session cookie and refill the
 * activity's parallel order and item lists from the JSON. They then post to resultDBHandler, whose
 * main-thread handleMessage calls listViewChange to rebuild the ListView. Download skips the
 * refill when the reply equals shownResponse, and it stores a count of status "1" orders in
 * preferences.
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
import android.support.v4.content.ContextCompat;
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

public class TreatedActivity extends AppCompatActivity {
    ProgressBar progressBar;
    /**
     * Row maps for the adapter, rebuilt by each listViewChange; a row's position here is also its
     * index in posARR and orderTypeARR.
     */
    private ArrayList<Map<String, String>> data;
    private Timer timer;
    private TimerTask timerTask;
    SharedPreferences mSettings;
    String names1;
    /**
     * posARR holds the order ids of the displayed rows, in row order, so a clicked position maps
     * back to an order id.
     */
    ArrayList<String> posARR = new ArrayList<String>();
    ArrayList<String> statusARR = new ArrayList<String>();
    ArrayList<String> orderTypeARR = new ArrayList<String>();
    /**
     * orderStatus, order_status, orderStatusTitle, idOrder, createdAt, serviceId, addressid,
     * userid, preparedAt, summ, discount and total are per-order lists: index i is the i-th order
     * of the reply in every one of them.
     */
    ArrayList<String> orderStatus = new ArrayList<String>();
    ArrayList<String> order_status = new ArrayList<String>();
    ArrayList<String> orderStatusTitle = new ArrayList<String>();
    /**
     * countItems, itemOrderNumber, titleItems, idItems, price, discountPrice and description are
     * per-item lists, and itemOrderNumber holds each item's order id; for a reply with order A of
     * 2 items and order B of 1 item, the per-item lists have 3 entries and itemOrderNumber is [A,
     * A, B].
     */
    ArrayList<String> countItems = new ArrayList<String>();
    ArrayList<String> itemOrderNumber = new ArrayList<String>();
    ArrayList<String> idOrder = new ArrayList<String>();
    ArrayList<String> titleItems = new ArrayList<String>();
    ArrayList<String> createdAt = new ArrayList<String>();
    ArrayList<String> serviceId = new ArrayList<String>();
    ArrayList<String> idItems = new ArrayList<String>();
    ArrayList<String> price = new ArrayList<String>();
    ArrayList<String> discountPrice = new ArrayList<String>();
    ArrayList<String> description = new ArrayList<String>();
    ArrayList<String> addressid = new ArrayList<String>();
    ArrayList<String> userid = new ArrayList<String>();
    ArrayList<String> useridArr = new ArrayList<String>();
    ArrayList<String> preparedAt = new ArrayList<String>();
    ArrayList<String> summ = new ArrayList<String>();
    ArrayList<String> discount = new ArrayList<String>();
    ArrayList<String> total = new ArrayList<String>();
    /**
     * Base address from the url string resource; it prefixes the request URL and is the URI the
     * stored cookies are filed under.
     */
    String DOMEN;
    private String addressidStr;
    /**
     * Preference key under which Download stores the number of status "1" orders, in the
     * "Login_Password" preferences file.
     */
    public final String INVOICE_CONT_NEW_SHARED = "invoiceCountNew";
    /**
     * Map keys that link each row map's entries to views in listViewChange; ATRIBUTE_NAME_4 is not
     * bound to a view but is read back by the click handler.
     */
    final String ATRIBUTE_NAME_1 = "name1";
    final String ATRIBUTE_NAME_2 = "name2";
    final String ATRIBUTE_NAME_3 = "preparedAt";
    final String ATRIBUTE_NAME_0 = "time";
    final String ATRIBUTE_NAME_4 = "statusTitle";
    int invoiceCountNew = 0;
    // The last reply the lists were built from; a poll rebuilds them only when the reply differs.
    String shownResponse;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_ready);
        // Read before any download task runs, because both tasks build their URL from DOMEN.
        DOMEN = getResources().getString(R.string.url);
        // Address filter for the order query; if the extra is absent the field stays null and
        // string concatenation puts the text null into the query.
        addressidStr = getIntent().getStringExtra("addresId");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.progressBarInbox);
        // Stays visible until the first listViewChange hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the main thread through resultDBHandler, after a task has refilled the lists. It
     * rebuilds the whole list from the current per-order and per-item lists, keeps only orders
     * whose status is "9", and installs a new adapter each time.
     */
    public void listViewChange(){
        progressBar.setVisibility(View.GONE);
        posARR.clear();
        statusARR.clear();
        orderTypeARR.clear();
        data = new ArrayList<>(orderStatus.size());
        for (int i = 0; i < orderStatus.size(); i++) {
            Map<String, String> m = new HashMap<>();
            // The query also returns statuses 1, 3 and 6, but only status "9" orders get a row.
            if(orderStatus.get(i).equals("9")){
                names1 = null;
                // Joins the titles of every item whose itemOrderNumber equals this order's id; for
                // order 42 with items Tea and Cake, names1 becomes "Tea, Cake", and an order with
                // no items leaves names1 null.
                for(int j=0; j < countItems.size();j++){
                    if(itemOrderNumber.get(j).equals(idOrder.get(i))){
                        if(names1 == null){
                            names1 = titleItems.get(j);
                        } else {
                            names1 = names1 + ", " + titleItems.get(j);
                        }
                    }
                }
                m.put(ATRIBUTE_NAME_1, idOrder.get(i));
                m.put(ATRIBUTE_NAME_2, names1);
                m.put(ATRIBUTE_NAME_3, preparedAt.get(i));
                m.put(ATRIBUTE_NAME_4, orderStatusTitle.get(i));
                // changeTimeFormat returns "yyyy-MM-dd HH:mm:ss" in local time, and characters 11
                // to 15 are the HH:mm part, so "2000-01-01 12:15:00" shows as "12:15".
                m.put(ATRIBUTE_NAME_0, changeTimeFormat(createdAt.get(i)).substring(11,16));
                // Appended together with data.add, so posARR, orderTypeARR and data keep the same
                // length and order.
                posARR.add(idOrder.get(i));
                orderTypeARR.add(serviceId.get(i));
                data.add(m);
            }
        }
        TextView noOrdersText = findViewById(R.id.noOrdersText);
        if(data.isEmpty()){
            noOrdersText.setVisibility(View.VISIBLE);
        } else {
            noOrdersText.setVisibility(View.GONE);
        }
        // The keys map in order to the four view ids: order id, item titles, created time, and the
        // prepared-at text in text_price; the status title stays in the map only.
        String[] from = {ATRIBUTE_NAME_1, ATRIBUTE_NAME_2, ATRIBUTE_NAME_0, ATRIBUTE_NAME_3};
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.order_item, from,
                new int[]{R.id.orderTextview, R.id.orderTextview1, R.id.orderTextview2, R.id.text_price});
        SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Object object, String s)
            {
                // findViewById on a view returns that view itself when its id matches, so this is
                // true only while the adapter is binding text_price.
                if(view.equals(view.findViewById(R.id.text_price))){
                    TextView textPrice = view.findViewById(R.id.text_price);
                    textPrice.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                }
                // Returning false lets SimpleAdapter still set the text itself; the binder only
                // changes the colour.
                return false;

            }
        };
        adapter.setViewBinder(binder);
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // пишем в лог позицию
                Log.d("1", "pos=" + position + ", id=" + id);
                // position counts only the listed orders; per-order lists are indexed over all orders
                int orderIndex = idOrder.indexOf(posARR.get(position));
                Intent intent = new Intent(TreatedActivity.this, OrderActivity.class);
                // The extras name the order, the button label for the next screen, and the status
                // transition from "9" to "6".
                intent.putExtra("number", posARR.get(position));
                intent.putExtra("typeButton", "Заказ готов");
                intent.putExtra("newOrderStatus", "6");
                intent.putExtra("title", data.get(position).get(ATRIBUTE_NAME_4));
                intent.putExtra("oldOrderStatus", "9");
                intent.putExtra("orderTypeStr", orderTypeARR.get(position));
                // The item lists are passed whole, for all orders in the reply; the receiver can
                // pick this order's items by matching itemOrderNumber against the number extra.
                intent.putExtra("idItems", idItems);
                intent.putExtra("itemOrderNumber", itemOrderNumber);
                intent.putExtra("titleItems", titleItems);
                intent.putExtra("countItems", countItems);
                intent.putExtra("price", price);
                intent.putExtra("discountPrice", discountPrice);
                intent.putExtra("descriptionItems", description);
                // Per-order values must use orderIndex, not position, because rows exist only for
                // status "9" orders.
                intent.putExtra("userid", userid.get(orderIndex));
                intent.putExtra("summ", summ.get(orderIndex));
                intent.putExtra("discount", discount.get(orderIndex));
                intent.putExtra("total", total.get(orderIndex));
                startActivity(intent);
            }
        });
        // Selection events are only logged.
        listView.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // показываем позиция нажатого элемента
                        Log.d("2", "pos=" + position + ", id=" + id);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        Log.d("3", "ничего");
                    }
                });
    }
    @Override
    protected void onPause() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onPause();
        // Stops further polls; a cancelled Timer cannot schedule again, which is why onResume
        // creates a new one.
        timer.cancel();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The first load runs at once; polling starts five seconds later, so the list is not left
        // empty for the first interval.
        DownloadFirst downloadFirst = new DownloadFirst();
        downloadFirst.execute();
        try {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick needs a new Download object because an AsyncTask instance can be
                    // executed only once.
                    Download download = new Download();
                    download.execute();
                }
            };
            // First run after 5000 ms, then every 5000 ms until timer.cancel in onPause.
            timer.schedule(timerTask, 5000, 5000);
        } catch (IllegalStateException e1){
            Log.i("Damn", "resume error");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        int id = item.getItemId();
        switch (id)
        {

            // The up button enabled in onCreate arrives as android.R.id.home and closes this
            // screen.
            case android.R.id.home:
                this.finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * A Handler built with no Looper uses the Looper of the thread that creates it; field
     * initializers run as the activity is constructed on the main thread, so handleMessage may
     * touch views.
     */
    Handler handlerListview = new Handler() {
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            listViewChange();
        };
    };

    /**
     * Both download tasks post here after refilling the lists, moving the list rebuild from their
     * background thread onto the main thread.
     */
    Handler resultDBHandler = new Handler() {
        public void handleMessage(Message msg) {
            listViewChange();
        };
    };
    @SuppressLint("StaticFieldLeak")
    public class Download extends AsyncTask<Void, Void, Void > {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Asks for every order of this address in statuses 1, 3, 9 and 6, newest id first,
                // with page_size=MAXINT in place of paging.
                String urlString = DOMEN + "/partner/shop-order?filters[address_id]="+addressidStr+"&page_size=MAXINT&order[id]=desc&filters[order_status][]=1&filters[order_status][]=3&filters[order_status][]=9&filters[order_status][]=6"; // URL to call
                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-type",
                        "application/json");
                // The session cookie string saved under "Set-Cookie" in the "Login_Password"
                // preferences is parsed into a fresh cookie store, and the cookies are joined with
                // ";" into one Cookie request header.
                final CookieManager msCookieManager = new CookieManager();
                final String COOKIES_HEADER = "Set-Cookie";
                SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
                final String rememberString = mSettings.getString(COOKIES_HEADER, "");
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
                // With no stored cookies no Cookie header is sent.
                if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                    conn.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }
                // Lines are appended without separators, which is enough for JSON text.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                // Read Server Response
                String inputLine;
                try {
                    while((inputLine = in.readLine()) != null)
                    {
                        // Append server response in string
                        sb.append(inputLine);
                    }
                } finally {
                    in.close();
                }
                String result = sb.toString();
                //create a JSONObject from the result
                JSONObject json = new JSONObject(result);
                json = json.getJSONObject("data");
                JSONArray orders = json.getJSONArray("shop-order");
                // The comparison comes after parsing, so even an unchanged reply must be valid
                // JSON with that shape to avoid the catch.
                if(!result.equals(shownResponse)){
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
                    invoiceCountNew = 0;
                    for (int i = 0; i < orders.length(); i++) {
                        // The order id is appended once per item, which keeps itemOrderNumber
                        // aligned with the other per-item lists.
                        JSONArray items = orders.getJSONObject(i).getJSONArray("items");
                        for (int j = 0; j < items.length(); j++) {
                            itemOrderNumber.add(orders.getJSONObject(i).getString("id"));
                            idItems.add(items.getJSONObject(j).getString("id"));
                            countItems.add(items.getJSONObject(j).getString("count"));
                            titleItems.add(items.getJSONObject(j).getString("title"));
                            price.add(items.getJSONObject(j).getString("price"));
                            // A JSON null discount_price is stored as "0.0", so discountPrice gets
                            // one entry per item like the other per-item lists.
                            discountPrice.add(items.getJSONObject(j).isNull("discount_price") ? "0.0" : items.getJSONObject(j).getString("discount_price"));
                            description.add(items.getJSONObject(j).getString("description"));
                        }
                        orderStatusTitle.add(orders.getJSONObject(i).getString("order_status_title"));
                        createdAt.add(orders.getJSONObject(i).getString("created_at"));
                        idOrder.add(orders.getJSONObject(i).getString("id"));
                        userid.add(orders.getJSONObject(i).getString("user_id"));
                        orderStatus.add(orders.getJSONObject(i).getString("order_status"));
                        serviceId.add(orders.getJSONObject(i).getString("service_id"));
                        addressid.add(orders.getJSONObject(i).getString("address_id"));
                        // order_status repeats orderStatus; it is cleared above with the other
                        // lists, so order_status.get(i) below reads the status of the order just
                        // added.
                        order_status.add(orders.getJSONObject(i).getString("order_status"));
                        summ.add(orders.getJSONObject(i).getString("amount"));
                        discount.add(orders.getJSONObject(i).getString("discount_amount"));
                        total.add(orders.getJSONObject(i).getString("total_amount"));
                        // An empty or unreadable prepared_at adds a bare "-> ", so preparedAt keeps
                        // one entry per order.
                        if(orders.getJSONObject(i).getString("prepared_at").length() > 0){
                            try {
                                if(orders.getJSONObject(i).getString("prepared_at")!="null"){
                                    preparedAt.add("-> "+ changeTimeFormat(orders.getJSONObject(i).getString("prepared_at")).substring(11,16));
                                } else{
                                    // This pattern and zone match the ones changeTimeFormat parses,
                                    // which treats its input as UTC.
                                    SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    sdf0.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date date = new Date();
                                    preparedAt.add("-> "+ changeTimeFormat(sdf0.format(date)).substring(11,16));
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                                preparedAt.add("-> ");
                            }
                        } else {
                            preparedAt.add("-> ");
                        }
                        // invoiceCountNew was reset before the loop, so it counts this reply only.
                        if(order_status.get(i).equals("1")) invoiceCountNew++;
                    }
                    // This mSettings is the local "Login_Password" preferences object, not the
                    // field; commit writes synchronously, which is acceptable here on the
                    // background thread.
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putInt(INVOICE_CONT_NEW_SHARED, invoiceCountNew);
                    editor.commit();
                    // Sent only when the reply changed, so an unchanged poll leaves the adapter
                    // and scroll position alone.
                    resultDBHandler.sendEmptyMessage(0);
                }

                return null;
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                Intent intent = new Intent(TreatedActivity.this, MainActivity.class);
                startActivity(intent);
            }
            return null;

        }
    }

    @SuppressLint("StaticFieldLeak")
    public class DownloadFirst extends AsyncTask<Void, Void, Void > {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String urlString = DOMEN + "/partner/shop-order?filters[address_id]="+addressidStr+"&page_size=MAXINT&order[id]=desc&filters[order_status][]=1&filters[order_status][]=3&filters[order_status][]=9&filters[order_status][]=6";
                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-type",
                        "application/json");
                final CookieManager msCookieManager = new CookieManager();
                final String COOKIES_HEADER = "Set-Cookie";
                SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
                final String rememberString = mSettings.getString(COOKIES_HEADER, "");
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
                    conn.setRequestProperty("Cookie", TextUtils.join(";",  msCookieManager.getCookieStore().getCookies()));
                }
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                // Read Server Response
                String inputLine;
                try {
                    while((inputLine = in.readLine()) != null)
                    {
                        // Append server response in string
                        sb.append(inputLine);
                    }
                } finally {
                    in.close();
                }
                String result = sb.toString();
                System.out.println(result);
                JSONObject json = new JSONObject(result);
                if(json!=null){
                    // isNull is true when the top-level reply has no user_id or it is JSON null;
                    // the saved login and password are then cleared, LoginActivity is started and
                    // this screen finishes without touching the lists.
                    if(json.isNull("user_id")){
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putString("Login", null);
                        editor.putString("Password", null);
                        editor.apply();
                        Intent intent0 = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent0);
                        finish();
                        return null;
                    }
                }
                json = json.getJSONObject("data");
                JSONArray orders = json.getJSONArray("shop-order");

                // order_status is not cleared here because only Download fills and reads it.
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
                for (int i = 0; i < orders.length(); i++) {
                    JSONArray items = orders.getJSONObject(i).getJSONArray("items");
                    for(int j = 0; j<items.length(); j++){
                        itemOrderNumber.add(orders.getJSONObject(i).getString("id"));
                        idItems.add(items.getJSONObject(j).getString("id"));
                        countItems.add(items.getJSONObject(j).getString("count"));
                        titleItems.add(items.getJSONObject(j).getString("title"));
                        price.add(items.getJSONObject(j).getString("price"));
                        // Same null-to-"0.0" rule as in Download, so both tasks produce lists of
                        // equal length.
                        if(!items.getJSONObject(j).isNull("discount_price")){
                            discountPrice.add(items.getJSONObject(j).getString("discount_price"));
                        } else {
                            discountPrice.add("0.0");
                        }
                        description.add(items.getJSONObject(j).getString("description"));
                    }
                    orderStatusTitle.add(orders.getJSONObject(i).getString("order_status_title"));
                    createdAt.add(orders.getJSONObject(i).getString("created_at"));
                    idOrder.add(orders.getJSONObject(i).getString("id"));
                    userid.add(orders.getJSONObject(i).getString("user_id"));
                    orderStatus.add(orders.getJSONObject(i).getString("order_status"));
                    serviceId.add(orders.getJSONObject(i).getString("service_id"));
                    addressid.add(orders.getJSONObject(i).getString("address_id"));
                    summ.add(orders.getJSONObject(i).getString("amount"));
                    discount.add(orders.getJSONObject(i).getString("discount_amount"));
                    total.add(orders.getJSONObject(i).getString("total_amount"));
                    if(orders.getJSONObject(i).getString("prepared_at").length() > 0){
                        try {
                            if(orders.getJSONObject(i).getString("prepared_at")!="null"){
                                preparedAt.add("-> " + changeTimeFormat(orders.getJSONObject(i).getString("prepared_at")).substring(11,16));
                            } else{
                                SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                sdf0.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date date = new Date();
                                preparedAt.add("-> "+ changeTimeFormat(sdf0.format(date)).substring(11,16));
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                            preparedAt.add("-> ");
                        }
                    } else {
                        preparedAt.add("-> ");
                    }
                }
                System.out.println(discountPrice.toString());
                // Recording the reply makes the first poll skip its rebuild when the server
                // returns the same text.
                shownResponse = result;
                resultDBHandler.sendEmptyMessage(0);
                return null;
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                Intent intent = new Intent(TreatedActivity.this, MainActivity.class);
                startActivity(intent);
            }
            return null;

        }
    }

    // Converts a UTC timestamp to the device's local time zone.
    public String changeTimeFormat(String oldDateString){
        // Parses the input as "yyyy-MM-dd HH:mm:ss" in UTC and formats the same instant with the
        // same pattern in the device zone; with a device zone of UTC+3, 09:15:00 becomes 12:15:00.
        // A parse failure is only logged, so date stays null and the format call throws; the
        // prepared_at callers catch this and store a bare "-> ".
        Calendar calendar = Calendar.getInstance();
        String oldFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(oldFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = sdf.parse(oldDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Looks up the device's current default zone by its id, taken from a fresh Calendar.
        TimeZone timeZone = TimeZone.getTimeZone(calendar.getTimeZone().getID());
        SimpleDateFormat sfd2 = new SimpleDateFormat(oldFormat);
        sfd2.setTimeZone(timeZone);
        return sfd2.format(date);
    }

    /**
     * Does no background work of its own: it posts to handlerListview, which hides the progress
     * bar and rebuilds the list on the main thread.
     */
    public class ListViewAsync extends AsyncTask<Void, Void, Void > {

        @Override
        protected Void doInBackground(Void... params) {
            handlerListview.sendEmptyMessage(0);
            return null;
        }
    }
}
