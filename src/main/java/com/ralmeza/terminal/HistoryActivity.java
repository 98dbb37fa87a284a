/*
 * Loads and lists the finished shop orders for one address, then opens a detail screen for the
 * tapped order. onCreate starts ListViewAsync, which only posts to handlerDownload; the handler
 * then runs Download from the main thread. Download sends the stored cookies, fetches orders with
 * statuses 2, 4 and 7, and flattens each order and its items into parallel string lists. Its
 * onPostExecute either builds the list through listViewChange or redirects to another screen.
 * Order lists share one index per order, item lists share one index per item, and itemOrderNumber
 * links each item back to its order's id.
 */
package com.ralmeza.terminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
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
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Map keys that SimpleAdapter reads to fill the three text views of each row; ATRIBUTE_NAME_0
     * carries the local hour:minute of the last update.
     */
    final String ATRIBUTE_NAME_1 = "name1";
    final String ATRIBUTE_NAME_2 = "name2";
    final String ATRIBUTE_NAME_0 = "time";
    /**
     * Holds the comma-joined item titles of the order that listViewChange is currently building;
     * it is reset to null for each shown order.
     */
    String names1;

    /**
     * Base URL from the string resource, used both to build the request and as the URI the stored
     * cookies are registered under.
     */
    String DOMEN;
    /**
     * Address filter for the request, taken from the launching intent's "addresId" extra.
     */
    String addressidStr;

    /**
     * Per-order lists filled side by side in Download, so index i in every one of them describes
     * the same order.
     */
    ArrayList<String> idOrder = new ArrayList<>();
    ArrayList<String> userid = new ArrayList<>();
    ArrayList<String> amount = new ArrayList<>();
    ArrayList<String> created_at = new ArrayList<>();
    ArrayList<String> updated_at = new ArrayList<>();
    ArrayList<String> deleted = new ArrayList<>();
    ArrayList<String> deleted_at = new ArrayList<>();
    ArrayList<String> payment_status = new ArrayList<>();
    ArrayList<String> cardid = new ArrayList<>();
    ArrayList<String> order_status = new ArrayList<>();
    ArrayList<String> companyid = new ArrayList<>();
    ArrayList<String> addressid = new ArrayList<>();
    ArrayList<String> preparedat = new ArrayList<>();
    ArrayList<String> serviceId = new ArrayList<>();
    ArrayList<String> message = new ArrayList<>();
    /**
     * Per-item lists with one entry per item across all orders; itemOrderNumber repeats the owning
     * order's id for each item, which is how listViewChange and the detail screen group items.
     */
    ArrayList<String> itemOrderNumber = new ArrayList<>();
    ArrayList<String> idItems = new ArrayList<>();
    ArrayList<String> countItems = new ArrayList<>();
    ArrayList<String> priceItems = new ArrayList<>();
    ArrayList<String> titleItems = new ArrayList<>();
    ArrayList<String> deletedItems = new ArrayList<>();
    ArrayList<String> historyItems = new ArrayList<>();
    ArrayList<String> parentIdItems = new ArrayList<>();
    ArrayList<String> companyIdItems = new ArrayList<>();
    ArrayList<String> createdAtItems = new ArrayList<>();
    ArrayList<String> deletedAtItems = new ArrayList<>();
    ArrayList<String> updatedAtItems = new ArrayList<>();
    ArrayList<String> descriptionItems = new ArrayList<>();
    ArrayList<String> externalIdItems = new ArrayList<>();
    ArrayList<String> persistentIdItems = new ArrayList<>();
    ArrayList<String> searchVectorItems = new ArrayList<>();
    ArrayList<String> shopCategoryIdItems = new ArrayList<>();
    /**
     * discountPrice is per item and holds "0.0" when the server sends null; description is per
     * order.
     */
    ArrayList<String> discountPrice = new ArrayList<>();
    ArrayList<String> description = new ArrayList<>();

    /**
     * Describe only the rows actually shown, in list order, so a click position indexes them
     * directly.
     */
    ArrayList<String> posARR = new ArrayList<>();
    ArrayList<String> updatedARR = new ArrayList<>();
    ArrayList<String> messageARR = new ArrayList<>();
    ArrayList<String> orderTypeARR = new ArrayList<>();
    ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_ready);

        DOMEN = getResources().getString(R.string.url);
        // Starts the load chain; the list appears only after Download finishes successfully.
        new ListViewAsync().execute();
        Intent intent = getIntent();
        addressidStr = intent.getStringExtra("addresId");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Stays visible until a successful download hides it; on failure the screen is left for
        // another activity.
        progressBar = findViewById(R.id.progressBarInbox);
        progressBar.setVisibility(View.VISIBLE);
    }


    public void listViewChange() {
        // Cleared so a rebuild keeps these lists aligned with the new adapter data instead of
        // appending to old rows.
        posARR.clear();
        orderTypeARR.clear();
        updatedARR.clear();
        messageARR.clear();
        ArrayList<Map<String, String>> data = new ArrayList<>(order_status.size());
        Map<String, String> m;
        for (int i = 0; i < order_status.size(); i++) {
            m = new HashMap<String, String>();
            // Only statuses 2, 4 and 7 become rows, the same set the request filters on.
            if (order_status.get(i).equals("2") || order_status.get(i).equals("4") || order_status.get(i).equals("7")) {
                names1 = null;
                // Scans every item and joins the titles whose owning order id matches; for
                // example, items "Tea" and "Cake" of this order give "Tea, Cake". An order with no
                // items leaves names1 null.
                for(int j = 0; j < countItems.size(); j++){
                    if(itemOrderNumber.get(j).equals(idOrder.get(i))){
                        if(names1 == null){
                            names1 = titleItems.get(j);
                        }else{
                            names1 = names1 + ", " + titleItems.get(j);
                        }
                    }
                }
                m.put(ATRIBUTE_NAME_1, idOrder.get(i));
                m.put(ATRIBUTE_NAME_2, names1);
                // Converts the UTC timestamp to local time and keeps characters 11 to 15, the
                // HH:mm part; a value ending in " 14:05:30" becomes "14:05".
                m.put(ATRIBUTE_NAME_0, changeTimeFormat(updated_at.get(i)).substring(11,16));
                // Recorded in the same step as data.add, so position p in the list matches index p
                // here.
                posARR.add(idOrder.get(i));
                orderTypeARR.add(order_status.get(i));
                updatedARR.add(updated_at.get(i));
                messageARR.add(message.get(i));
                data.add(m);
            }
        }
        TextView noOrdersText = findViewById(R.id.noOrdersText);
        // Shows the placeholder text only when no order passed the status filter.
        if (data.isEmpty()){
            noOrdersText.setVisibility(View.VISIBLE);
        }else{
            noOrdersText.setVisibility(View.GONE);
        }
        // Pairs each map key with a view in order_item by array position, so both arrays must stay
        // the same length and order.
        String[] from = {ATRIBUTE_NAME_1, ATRIBUTE_NAME_2, ATRIBUTE_NAME_0};
        int[] to = {R.id.orderTextview , R.id.orderTextview1, R.id.orderTextview2};

        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.order_item, from, to);

        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // слушатель выбора в списке
        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The full item lists go across unfiltered; the tapped order is identified by its
                // id under "number", along with its status, update time and message.
                Intent intent = new Intent(HistoryActivity.this, HistoryOrderActivity.class);
                intent.putExtra("idItems", idItems);
                intent.putExtra("titleItems", titleItems);
                intent.putExtra("countItems", countItems);
                intent.putExtra("itemOrderNumber", itemOrderNumber);
                intent.putExtra("discountPrice", discountPrice);
                intent.putExtra("descriptionItems", descriptionItems);
                intent.putExtra("price", priceItems);
                intent.putExtra("userid", userid.get(position));
                intent.putExtra("number", posARR.get(position));
                intent.putExtra("orderTypeStr", orderTypeARR.get(position));
                intent.putExtra("updated", updatedARR.get(position));
                intent.putExtra("message", messageARR.get(position));
                startActivity(intent);

            }
        };
        listView.setOnItemClickListener(itemListener);

        // обработчик ничего не выбранно
        AdapterView.OnItemSelectedListener itemSListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected,
                                       int selectedItemPosition, long selectedId) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        };
        listView.setOnItemSelectedListener(itemSListener);
    }
    public class Download extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... param) {
            try {
                // Requests up to 30 orders for the address, newest update first, restricted to
                // statuses 2, 4 and 7.
                String ListUrl = DOMEN + "/partner/shop-order?filters[address_id]=" + addressidStr + "&page_size=30&order[updated_at]=desc&filters[order_status][]=2&filters[order_status][]=4&filters[order_status][]=7";
                URL url = new URL(ListUrl);
                URLConnection urlConnection = url.openConnection();

                // Read timeout 10 seconds, connect timeout 15 seconds; expiry throws and ends in
                // the failure path.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-type", "application/json");
                CookieManager msCookieManager = new CookieManager();
                final String COOKIES_HEADER = "Set-Cookie";
                // Cookies saved under the "Set-Cookie" key of the "Login_Password" preferences are
                // parsed into a fresh CookieManager store for DOMEN and then sent as one
                // ";"-joined Cookie header.
                SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
                String rememberString = mSettings.getString(COOKIES_HEADER,"");
                URI uriToCookie = null;
                try{
                    uriToCookie = new URI(DOMEN);
                }catch (URISyntaxException e){
                    e.printStackTrace();
                }
                List<HttpCookie> cookieList =  HttpCookie.parse(rememberString);
                for(int i = 0; i < cookieList.size(); i++){
                    msCookieManager.getCookieStore().add(uriToCookie, cookieList.get(i));
                }
                // The Cookie header is added only when at least one cookie was parsed.
                if(msCookieManager.getCookieStore().getCookies().size() > 0){
                    urlConnection.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }

                // Reads the whole body into one string; lines are concatenated with no separator,
                // which JSON parsing tolerates.
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();
                try {
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    in.close();
                }
                String info = response.toString();
                JSONObject json =  new JSONObject(info);
                // A missing or null "user_id" clears the saved login and password, opens
                // LoginActivity and finishes this screen. Parsing continues afterwards, and if
                // "data" is absent the exception is reported as a failed load.
                if(json != null && json.isNull("user_id")){
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString("Login", null);
                    editor.putString("Password", null);
                    editor.apply();
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                json = json.getJSONObject("data");
                JSONArray orders = json.getJSONArray("shop-order");
                // Every list is emptied before refilling, so a repeat load replaces earlier
                // results instead of duplicating them.
                idOrder.clear();
                userid.clear();
                amount.clear();
                created_at.clear();
                updated_at.clear();
                deleted.clear();
                deleted_at.clear();
                payment_status.clear();
                cardid.clear();
                order_status.clear();
                companyid.clear();
                addressid.clear();
                preparedat.clear();
                serviceId.clear();
                message.clear();
                discountPrice.clear();
                description.clear();

                itemOrderNumber.clear();
                idItems.clear();
                countItems.clear();
                priceItems.clear();
                titleItems.clear();
                deletedItems.clear();
                historyItems.clear();
                parentIdItems.clear();
                companyIdItems.clear();
                createdAtItems.clear();
                deletedAtItems.clear();
                updatedAtItems.clear();
                descriptionItems.clear();
                externalIdItems.clear();
                persistentIdItems.clear();
                searchVectorItems.clear();
                shopCategoryIdItems.clear();
                // For each order its items are appended first and its own fields second. Any
                // missing key makes getString throw, which abandons the load partway and returns
                // false.
                for (int i = 0; i < orders.length(); i++) {
                    JSONArray items = orders.getJSONObject(i).getJSONArray("items");

                    for(int j = 0; j < items.length(); j++) {
                        // The owning order's id is added once per item, keeping itemOrderNumber
                        // the same length as the other item lists.
                        itemOrderNumber.add(orders.getJSONObject(i).getString("id"));
                        idItems.add(items.getJSONObject(j).getString("id"));
                        countItems.add(items.getJSONObject(j).getString("count"));
                        priceItems.add(items.getJSONObject(j).getString("price"));
                        titleItems.add(items.getJSONObject(j).getString("title"));
                        deletedItems.add(items.getJSONObject(j).getString("deleted"));
                        historyItems.add(items.getJSONObject(j).getString("history"));
                        parentIdItems.add(items.getJSONObject(j).getString("parent_id"));
                        companyIdItems.add(items.getJSONObject(j).getString("company_id"));
                        createdAtItems.add(items.getJSONObject(j).getString("created_at"));
                        deletedAtItems.add(items.getJSONObject(j).getString("deleted_at"));
                        updatedAtItems.add(items.getJSONObject(j).getString("updated_at"));
                        externalIdItems.add(items.getJSONObject(j).getString("external_id"));
                        persistentIdItems.add(items.getJSONObject(j).getString("persistent_id"));
                        searchVectorItems.add(items.getJSONObject(j).getString("search_vector"));
                        shopCategoryIdItems.add(items.getJSONObject(j).getString("shop_category_id"));
                        // A null discount is stored as "0.0" so discountPrice keeps one entry per
                        // item like the other item lists.
                        if(!items.getJSONObject(j).isNull("discount_price")){
                            discountPrice.add(items.getJSONObject(j).getString("discount_price"));
                        }else{
                            discountPrice.add("0.0");
                        }
                        descriptionItems.add(items.getJSONObject(j).getString("description"));
                    }
                    idOrder.add(orders.getJSONObject(i).getString("id"));
                    userid.add(orders.getJSONObject(i).getString("user_id"));
                    description.add(orders.getJSONObject(i).getString("description"));
                    amount.add(orders.getJSONObject(i).getString("amount"));
                    created_at.add(orders.getJSONObject(i).getString("created_at"));
                    updated_at.add(orders.getJSONObject(i).getString("updated_at"));
                    deleted.add(orders.getJSONObject(i).getString("deleted"));
                    deleted_at.add(orders.getJSONObject(i).getString("deleted_at"));
                    payment_status.add(orders.getJSONObject(i).getString("payment_status"));
                    cardid.add(orders.getJSONObject(i).getString("card_id"));
                    order_status.add(orders.getJSONObject(i).getString("order_status"));
                    companyid.add(orders.getJSONObject(i).getString("company_id"));
                    addressid.add(orders.getJSONObject(i).getString("address_id"));
                    preparedat.add(orders.getJSONObject(i).getString("prepared_at"));
                    serviceId.add(orders.getJSONObject(i).getString("service_id"));
                    message.add(orders.getJSONObject(i).getString("message"));
                }
                return true;
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // On success the spinner is hidden and the list is built on the main thread; on
            // failure the user goes to StartActivity when a network exists, otherwise a
            // no-connection toast is shown and MainActivity opens.
            if(aBoolean){
                progressBar.setVisibility(View.GONE);
                listViewChange();
            }else{
                if(isOnline()){
                    Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                }
            }
            super.onPostExecute(aBoolean);
        }
    }
    public class ListViewAsync extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            // Only posts an empty message; handlerDownload is created with the activity on the
            // main thread, so Download is started from there as AsyncTask requires.
            handlerDownload.sendEmptyMessage(0);
            return null;
        }
    }
    @SuppressLint("HandlerLeak")
    Handler handlerDownload = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            new Download().execute();
        }
    };

    @Override
    protected void onPause() { //сработает при сворачивании окна
        // Adds the flag that lets the device lock while FLAG_KEEP_SCREEN_ON is set; nothing in
        // this class removes it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        super.onPause();
    }
    // кнопка назад
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            //homebutton
            case android.R.id.home:
                // The action bar's up arrow closes this screen and returns to the previous one.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Parses the string as UTC in "yyyy-MM-dd HH:mm:ss" format and re-formats the same instant in
     * the device's default time zone with the same pattern. For example, "... 12:00:00" on a
     * device at UTC+3 becomes "... 15:00:00". The date part can shift across midnight.
     */
    public String changeTimeFormat(String old_date_string){
        Calendar old_date = Calendar.getInstance();
        SimpleDateFormat source_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        source_format.setTimeZone(TimeZone.getTimeZone("UTC")); //источник - UTC

        Date new_date = null;
        try {
            new_date = source_format.parse(old_date_string);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Calendar.getInstance uses the default zone, so this is the device's current time zone.
        TimeZone tz = TimeZone.getTimeZone(old_date.getTimeZone().getID()); //получатель - current time zone

        SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        destFormat.setTimeZone(tz);

        return destFormat.format(new_date);

    }
    /**
     * Returns true when any active network is reported; it does not test whether that network
     * actually reaches the server.
     */
    protected boolean isOnline() {
        String cs = Context.CONNECTIVITY_SERVICE;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(cs);
        if (cm.getActiveNetworkInfo() == null) {
            return false;
        } else {
            return true;
        }
    }
}
