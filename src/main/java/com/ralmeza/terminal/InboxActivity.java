/*
 * Shows the open orders of one shop address as a tappable list and keeps it current by polling the
 * server. onResume starts DownloadFirst at once and a Timer that runs Download every five seconds,
 * and onPause cancels that Timer. Both tasks fetch the same order JSON with the saved session
 * cookie and refill the shared parallel lists, then post to resultDBHandler, whose listViewChange
 * rebuilds the rows on the main thread. A tapped row opens OrderActivity with that order's data. A
 * failed request or bad reply opens MainActivity, and DownloadFirst sends a reply without user_id
 * to LoginActivity.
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
import android.support.v4.widget.SwipeRefreshLayout;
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

public class InboxActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Never assigned in the code shown; both download tasks read preferences through their own
     * local variable of the same name.
     */
    SharedPreferences mSettings;
    /**
     * Scratch values that listViewChange overwrites for each row: the "New" badge text and the
     * joined item titles.
     */
    String star;
    String names1;
    ProgressBar progressBar;
    /**
     * Server base address from the url string resource, set in onCreate; both tasks build the
     * request URL and the cookie URI from it.
     */
    String DOMEN;

    /**
     * Parallel lists refilled by the two download tasks. serviceId, idOrder, orderStatusTitle,
     * createdAt, orderStatus, addressid, order_status, userid, summ, discount and total get one
     * entry per order in reply order. idItems, itemOrderNumber, titleItems, countItems, price,
     * discountPrice and description get one entry per item, and itemOrderNumber ties each item to
     * its order id.
     */
    ArrayList<String> serviceId = new ArrayList<>();
    ArrayList<String> idItems = new ArrayList<>();
    ArrayList<String> itemOrderNumber = new ArrayList<>();
    ArrayList<String> idOrder = new ArrayList<>();
    ArrayList<String> orderStatusTitle = new ArrayList<>();
    ArrayList<String> titleItems = new ArrayList<>();
    ArrayList<String> countItems = new ArrayList<>();
    ArrayList<String> createdAt = new ArrayList<>();
    ArrayList<String> orderStatus = new ArrayList<>();
    ArrayList<String> addressid = new ArrayList<>();
    ArrayList<String> order_status = new ArrayList<>();

    ArrayList<String> price = new ArrayList<>();
    ArrayList<String> discountPrice = new ArrayList<>();
    ArrayList<String> description = new ArrayList<>();
    ArrayList<String> userid = new ArrayList<>();
    /**
     * Appended only when an order's prepared_at text is non-empty and its conversion succeeds, so
     * its indexes can fall out of step with the per-order lists.
     */
    ArrayList<String> preparedAt = new ArrayList<>();

    ArrayList<String> summ = new ArrayList<>();
    ArrayList<String> discount = new ArrayList<>();
    ArrayList<String> total = new ArrayList<>();

    /**
     * Reset before each rebuild, so it counts the new orders of the last reply.
     */
    int invoiceCountNew = 0;
    // The last reply the lists were built from; a poll rebuilds them only when the reply differs.
    String shownResponse;
    /**
     * Preference key under which Download stores the count of status-1 orders in the
     * Login_Password preferences.
     */
    public final String INVOICE_CONT_NEW_SHARED = "invoiceCountNew";


    /**
     * Address id taken from the "addresId" extra in onCreate; it becomes the address filter in the
     * request URL.
     */
    String addressidStr;
    private Timer timer;
    private TimerTask timerTask;
    public InboxActivity() {
    }

    /**
     * One entry per displayed row, holding its order id, status and service id, so a click
     * position maps straight back to the filtered order.
     */
    ArrayList<String> posARR = new ArrayList<>();
    ArrayList<String> statusARR = new ArrayList<>();
    ArrayList<String> orderTypeARR = new ArrayList<>();

    /**
     * Map keys for each row. The first four are bound to row views, and "title" is kept only so
     * the click handler can pass the status title on.
     */
    final String	ATRIBUTE_NAME_1= "name1";
    final String	ATRIBUTE_NAME_2= "name2";
    final String	ATRIBUTE_NAME_0 = "time";
    final String	ATRIBUTE_NAME_3 = "star";
    final String	ATRIBUTE_NAME_4 = "title";
    private ArrayList<Map<String, String>> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_inbox);
        // DOMEN must be set here, before onResume starts any download.
        DOMEN = getResources().getString(R.string.url);

        Intent intent = getIntent();
        addressidStr = intent.getStringExtra("addresId");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBarInbox);
        // Stays visible until the first listViewChange hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and the background tasks can trigger UI updates through it.
     */
    Handler resultDBHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            listViewChange();
        }
    };

    /**
     * Rebuilds the list from the shared lists, which must already hold a complete reply. Only
     * orders with status "1" or "3" become rows, so orders of the other requested statuses are
     * fetched but not shown.
     */
    public void listViewChange() {
        progressBar.setVisibility(View.GONE);
        posARR.clear();
        statusARR.clear();
        orderTypeARR.clear();
        data = new ArrayList<>(orderStatus.size());
        for (int i = 0; i < orderStatus.size(); i++) {
            Map<String, String> m = new HashMap<>();
            if (orderStatus.get(i).equals("1") || orderStatus.get(i).equals("3")) {
                if (orderStatus.get(i).equals("1")) {
                    star="New";
                } else {
                    star="";
                }
                names1= null;
                // Joins the titles of every item whose order number matches this order. For
                // example, items "Tea" and "Cake" of order 42 give "Tea, Cake". countItems has one
                // entry per item, so it bounds the index for itemOrderNumber and titleItems too.
                // An order with no items leaves names1 null.
                for(int y = 0; y< countItems.size(); y++){
                    if (itemOrderNumber.get(y).equals(idOrder.get(i))) {
                        if (names1 == null) {
                            names1 = titleItems.get(y);
                        } else {
                            names1 = names1 + ", " + titleItems.get(y);
                        }
                    }
                }
                m.put(ATRIBUTE_NAME_1, idOrder.get(i));
                m.put(ATRIBUTE_NAME_2, names1);
                m.put(ATRIBUTE_NAME_4, orderStatusTitle.get(i));
                // Converts the UTC creation time to local time; characters 11 to 15 of "yyyy-MM-dd
                // HH:mm:ss" are "HH:mm", so 12:30:00 UTC in a zone three hours ahead shows as
                // "15:30".
                m.put(ATRIBUTE_NAME_0, changeTimeFormat(createdAt.get(i)).substring(11, 16));
                // "New" for status 1, nothing for a seen order.
                m.put(ATRIBUTE_NAME_3, star);
                posARR.add(idOrder.get(i));
                statusARR.add(orderStatus.get(i));
                orderTypeARR.add(serviceId.get(i));
                data.add(m);
            }
        }

        TextView noOrdersText = findViewById(R.id.noOrdersText);
        // With no rows at all, the list is replaced by the no-orders message.
        if (data.isEmpty()) {
            noOrdersText.setVisibility(View.VISIBLE);
        } else {
            noOrdersText.setVisibility(View.GONE);
        }

        String[] from = {ATRIBUTE_NAME_1, ATRIBUTE_NAME_2, ATRIBUTE_NAME_0, ATRIBUTE_NAME_3};
        int[] to = {R.id.orderTextview, R.id.orderTextview1, R.id.orderTextview2,R.id.text_price};

        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.order_item, from, to);
        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View v, Object data, String textRepresentation) {
                // Only the view whose own id is text_price matches, since findViewById returns the
                // view itself when the id is its own. That view's text is coloured.
                if (v.equals(v.findViewById(R.id.text_price))) {

                    TextView textPrice = v.findViewById(R.id.text_price);
                    textPrice.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));


                }
                // Returning false lets SimpleAdapter still bind the text as usual; the binder only
                // adds the colour.
                return false;
            }

        };

        adapter.setViewBinder(viewBinder);
        final ListView lvMain = findViewById(R.id.listview);
        lvMain.setAdapter(adapter);


        // слушатель выбора в списке
        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                    long id)

            {

                Log.d("1", "pos=" + position + ", id=" + id);

                // OrderActivity gets the whole item lists and filters them by the order number
                // itself. It also receives a fixed button label and target status "5", with the
                // row's current status and service id.
                Intent intent = new Intent(InboxActivity.this, OrderActivity.class);
                intent.putExtra("idItems", idItems);
                intent.putExtra("title", data.get(position).get(ATRIBUTE_NAME_4));
                intent.putExtra("itemOrderNumber", itemOrderNumber);
                intent.putExtra("titleItems", titleItems);
                intent.putExtra("countItems", countItems);
                intent.putExtra("number", posARR.get(position));
                intent.putExtra("typeButton", "Подтвердить заказ");
                intent.putExtra("newOrderStatus", "5");
                intent.putExtra("oldOrderStatus", statusARR.get(position));
                intent.putExtra("orderTypeStr", orderTypeARR.get(position));

                intent.putExtra("price", price);
                intent.putExtra("discountPrice", discountPrice);
                intent.putExtra("descriptionItems", description);
                // userid, summ, discount and total are indexed by the raw order list while
                // position counts only filtered rows, so the order is looked up by its id.
                int orderIndex = idOrder.indexOf(posARR.get(position));
                intent.putExtra("userid", userid.get(orderIndex));

                intent.putExtra("summ", summ.get(orderIndex));
                intent.putExtra("discount", discount.get(orderIndex));
                intent.putExtra("total", total.get(orderIndex));

                startActivity(intent);

            }
        };
        // Each rebuild creates a new adapter and listeners, so the click handler always reads the
        // posARR and statusARR of the latest rebuild.
        lvMain.setOnItemClickListener(itemListener);

        // слушатель выделения элемента списка
        AdapterView.OnItemSelectedListener itemSelListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                       int selectedItemPosition, long selectedId)
            {

                Log.d("2", "pos=" + selectedItemPosition + ", id=" + selectedId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Log.d("3", "ничего");
            }

        };
        lvMain.setOnItemSelectedListener(itemSelListener);


    }

    @Override
    protected void onPause() {
        // Asks for the screen to be turned on as the activity leaves the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onPause();
        // Stops the polling started in onResume; timer must have been created there before this
        // runs.
        timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loads the list straight away instead of waiting for the first timer tick.
        new DownloadFirst().execute();

        // A new Timer is made on every resume because the one cancelled in onPause cannot be
        // scheduled again. The first poll comes 5 s after resume, then one every 5 s.
        try {
            timer = new Timer();
            timerTask = new TimerTask() {
                public void run() {
                    new Download().execute();
                }
            };
            timer.schedule(timerTask, 5 * 1000, 5 * 1000);
        } catch (IllegalStateException i) {
            Log.i("Damn", "resume error");
        }
    }


    // ****FETCH DATA FROM SERVER****///
    @SuppressLint("StaticFieldLeak")
    public class Download extends AsyncTask<Void, Void, Void> {


        /**
         * Polls the same order query as DownloadFirst. It rebuilds the lists only when the reply
         * text differs from shownResponse, and then records how many orders have status "1".
         */
        protected Void doInBackground(Void... p1) {
            String response = null;

            try {
                // Requests every order of this address with status 1, 3, 9 or 6, newest id first,
                // in one page.
                String Url = DOMEN+"/partner/shop-order?filters[address_id]=" + addressidStr + "&" + "page_size=MAXINT&order[id]=desc&filters[order_status][]=" + "1&filters[order_status][]=3" + "&filters[order_status][]=9&filters[order_status][]=6";
                URL url = new URL(Url);
                URLConnection conn = url.openConnection();

                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-type", "application/json");

                // Rebuilds the session from the cookie header text saved under "Set-Cookie". It
                // parses the text into cookies, files them under the server URI, and sends them
                // joined by ";" as the Cookie header.
                CookieManager msCookieManager = new CookieManager();
                String COOKIES_HEADER = "Set-Cookie";

                SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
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

                // Reading the stream performs the request; the lines are joined without
                // separators, which JSON parsing tolerates.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String inputLine;
                try {
                    while ((inputLine = in.readLine()) != null)
                        responseBuilder.append(inputLine);
                } finally {
                    in.close();
                }

                response = responseBuilder.toString();

                // The reply is parsed before the comparison, so a malformed reply goes to the
                // catch block even if it equals the last one.
                JSONObject json = new JSONObject(response);
                json = json.getJSONObject("data");
                JSONArray orders = json.getJSONArray("shop-order");


                // When the reply is identical nothing is cleared or redrawn, so an unchanged
                // server state costs no list rebuild.
                if (!response.equals(shownResponse)) {
                    shownResponse = response;

                    // Every parallel list is cleared before refilling, so the per-item and
                    // per-order lists stay aligned with this reply alone.
                    idOrder.clear();
                    createdAt.clear();
                    orderStatus.clear();
                    addressid.clear();
                    serviceId.clear();
                    order_status.clear();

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

                    invoiceCountNew = 0;
                    for (int i = 0; i < orders.length(); i++) {

                        JSONArray items = orders.getJSONObject(i).getJSONArray("items");
                        for (int j = 0; j < items.length(); j++) {
                            // The order id is repeated for each item, which is how listViewChange
                            // and OrderActivity find an order's items.
                            itemOrderNumber.add(orders.getJSONObject(i).getString("id"));
                            idItems.add(items.getJSONObject(j).getString("id"));
                            countItems.add(items.getJSONObject(j).getString("count"));
                            titleItems.add(items.getJSONObject(j).getString("title"));

                            price.add(items.getJSONObject(j).getString("price"));
                            // As in DownloadFirst, a null discount_price is stored as "0.0".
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
                        // order_status is filled in this same loop, so index i below refers to the
                        // current order.
                        order_status.add(orders.getJSONObject(i).getString("order_status"));

                        summ.add(orders.getJSONObject(i).getString("amount"));
                        discount.add(orders.getJSONObject(i).getString("discount_amount"));
                        total.add(orders.getJSONObject(i).getString("total_amount"));

                        // A JSON null comes back from getString as the text "null", which the next
                        // check treats separately from a real time.
                        if (orders.getJSONObject(i).getString("prepared_at").length() > 0) {
                            try {
                                // org.json returns the text "null" for a JSON null. In that case
                                // the current time is shown instead, written in UTC as
                                // changeTimeFormat reads it.
                                if (!"null".equals(orders.getJSONObject(i).getString("prepared_at"))) {
                                    preparedAt.add("-> " + changeTimeFormat(orders.getJSONObject(i).getString("prepared_at")).substring(11, 16));
                                } else {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date currentDate = new Date();
                                    preparedAt.add("-> " + changeTimeFormat(sdf.format(currentDate)).substring(11, 16));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // обнаружен новый заказ со статусом "new"
                        if (order_status.get(i).equals("1")) {
                            invoiceCountNew = invoiceCountNew+1;
                        }

                    }
                    // Uses the local Login_Password preferences; commit writes at once on this
                    // background thread.
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putInt(INVOICE_CONT_NEW_SHARED, invoiceCountNew);
                    editor.commit();

                    // Only an empty message is sent; the handler reads the freshly filled lists
                    // itself.
                    resultDBHandler.sendEmptyMessage(0);
                }


            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                Intent intent = new Intent(InboxActivity.this, MainActivity.class);
                startActivity(intent);
            }

            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class DownloadFirst extends AsyncTask<Void, Void, Void> {


        /**
         * Fetches the orders once on resume and always rebuilds the lists, whether or not the
         * reply changed. Unlike Download, it leaves order_status alone and does not store the
         * new-order count.
         */
        protected Void doInBackground(Void... p1) {
            String response = null;

            try {
                String Url = DOMEN+"/partner/shop-order?filters[address_id]=" + addressidStr + "&" + "page_size=MAXINT&order[id]=desc&filters[order_status][]=" + "1&filters[order_status][]=3" + "&filters[order_status][]=9&filters[order_status][]=6";
                URL url = new URL(Url);

                URLConnection conn = url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-type", "application/json");

                CookieManager msCookieManager = new CookieManager();
                String COOKIES_HEADER = "Set-Cookie";

                SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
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

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String inputLine;
                try {
                    while ((inputLine = in.readLine()) != null)
                        responseBuilder.append(inputLine);
                } finally {
                    in.close();
                }

                response = responseBuilder.toString();
                // Prints the raw reply to standard output.
                System.out.println(response);


                JSONObject json = new JSONObject(response);

                // isNull is true when the reply's top-level object has no user_id or it is JSON
                // null. The saved login and password are then set to null, and the login screen
                // opens in place of this activity.
                if(json != null && json.isNull("user_id")){
                    SharedPreferences.Editor prefeditor = mSettings.edit();
                    prefeditor.putString("Login", null);
                    prefeditor.putString("Password", null);
                    prefeditor.apply();

                    Intent intent2 = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent2);
                    finish();
                    return null;
                }

                json = json.getJSONObject("data");
                JSONArray orders = json.getJSONArray("shop-order");


                    // Same clearing and refilling as Download, so both tasks leave the lists in
                    // the layout that listViewChange and the click handler expect.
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
                        for (int j = 0; j < items.length(); j++) {
                            itemOrderNumber.add(orders.getJSONObject(i).getString("id"));
                            idItems.add(items.getJSONObject(j).getString("id"));
                            countItems.add(items.getJSONObject(j).getString("count"));
                            titleItems.add(items.getJSONObject(j).getString("title"));

                            price.add(items.getJSONObject(j).getString("price"));

                            // A null discount price is stored as "0.0", so discountPrice keeps one
                            // entry per item.
                            if (!items.getJSONObject(j).isNull("discount_price")){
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


                        if (orders.getJSONObject(i).getString("prepared_at").length() > 0) {
                            try {
                                if (!"null".equals(orders.getJSONObject(i).getString("prepared_at"))) {
                                    preparedAt.add("-> " + changeTimeFormat(orders.getJSONObject(i).getString("prepared_at")).substring(11, 16));
                                } else {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date currentDate = new Date();
                                    preparedAt.add("-> " + changeTimeFormat(sdf.format(currentDate)).substring(11, 16));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Recording the reply lets the next poll skip the rebuild when the server
                    // returns the same text.
                    shownResponse = response;
                    resultDBHandler.sendEmptyMessage(0);


            } catch (Exception e) {
                // Same fallback as Download: any failure logs the error and opens MainActivity.
                Log.e("log_tag", "Error in http connection " + e.toString());
                Intent intent = new Intent(InboxActivity.this, MainActivity.class);
                startActivity(intent);



            }

            return null;
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Reads "yyyy-MM-dd HH:mm:ss" as UTC and writes it in the same pattern in the device's default
     * zone. For example, 08:05:00 UTC becomes 10:05:00 in a zone two hours ahead. If parsing
     * fails, the exception is only printed and the null date then makes format throw.
     */
    public String changeTimeFormat(String oldDateString) {

        Calendar oldDate = Calendar.getInstance();

        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsed  = null;
        try {
            parsed = sourceFormat.parse(oldDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The zone comes from a default Calendar, so the device's current zone setting decides the
        // shown time.
        TimeZone tz = TimeZone.getTimeZone(oldDate.getTimeZone().getID());
        SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        destFormat.setTimeZone(tz);
        return destFormat.format(parsed);
    }

    @Override
    public void onRefresh() {

    }
}
