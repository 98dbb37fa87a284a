/*
 * Shows a company's discounted shop goods as a paged list and lets the user delete one with a long
 * press. onCreate reads the company id from the launching intent and starts GetStockList for page
 * 1. Each page's JSON is parsed on a background thread into parallel per-field lists, which
 * listViewChange turns into adapter rows: it builds the list view on the first call and appends on
 * later ones. Scrolling asks for further pages until a page returns fewer than 20 goods. A delete
 * removes the row locally, stores its id in positionDel and sends an HTTP DELETE from DelPosition,
 * whose Handler redraws the list on the main thread.
 */
package com.ralmeza.terminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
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

public class StockActivity extends AppCompatActivity {
    /**
     * Base server address read from R.string.url; it prefixes both request URLs and is the URI
     * under which the saved cookies are filed before each request.
     */
    String DOMEN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_stock);
        DOMEN = getResources().getString(R.string.url);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // This company id filters the goods query and is passed on unchanged to
        // StockCreateActivity; if the extra is absent it is null, and string concatenation puts
        // the text "null" into the query.
        companyIdStr=getIntent().getStringExtra("companyIdStr");
        progressBar = findViewById(R.id.progressBarStock);
        // The spinner stays visible until the first page is drawn or a request fails while a
        // network is present.
        progressBar.setVisibility(View.VISIBLE);
        newStockTextView = findViewById(R.id.newStockTextView);


        // Only the first page is requested here; later pages are started by the scroll listener
        // set up in listViewChange.
        new GetStockList().execute(1);
    }

    /**
     * Parallel lists filled by GetStockList, where index i of each describes the same good; the
     * ones it clears before parsing hold only the most recent page, and listViewChange reads
     * idShopGood, title, price, discountPrice and the two discount dates at the same index.
     */
    ArrayList<String> idShopGood = new ArrayList<>();
    ArrayList<String> title = new ArrayList<>();
    ArrayList<String> description = new ArrayList<>();
    ArrayList<String> companyId = new ArrayList<>();
    ArrayList<String> shopCategoryId = new ArrayList<>();
    ArrayList<String> price = new ArrayList<>();
    ArrayList<String> externalId = new ArrayList<>();
    ArrayList<String> persistentId = new ArrayList<>();
    ArrayList<String> createdAt = new ArrayList<>();
    ArrayList<String> updatedAt = new ArrayList<>();
    ArrayList<String> deleted = new ArrayList<>();
    ArrayList<String> deletedAt= new ArrayList<>();
    ArrayList<String> parentId= new ArrayList<>();
    ArrayList<String> searchVector= new ArrayList<>();
    ArrayList<String> history= new ArrayList<>();
    ArrayList<String> discountPrice= new ArrayList<>();
    ArrayList<String> discountPriceFrom= new ArrayList<>();
    ArrayList<String> discountPriceTo= new ArrayList<>();

    /**
     * Server ids in row order, kept parallel to data across every loaded page, so a clicked row
     * position maps straight to the id to delete; a row must be removed from both lists together
     * or later positions point at the wrong good.
     */
    ArrayList<String> positionARR =new ArrayList<>();


    /**
     * True until listViewChange first runs; it selects between building the list view and
     * appending a page to it.
     */
    boolean isfirst = true;
    SimpleAdapter adapter;
    /**
     * Keys of each row map; the from and to arrays in listViewChange bind name1 to the title,
     * name2 to the discount date range, time to the regular price and time1 to the discount price.
     */
    final String ATRIBUTE_NAME_1 = "name1" ;
    final String ATRIBUTE_NAME_2 = "name2";
    final String ATRIBUTE_NAME_0 = "time" ;
    final String ATRIBUTE_NAME_3 = "time1";
    /**
     * Rows backing the adapter; created once on the first draw and afterwards only appended to or
     * removed from, so the adapter keeps working on the same list object.
     */
    ArrayList<Map<String, String>> data;
    String companyIdStr;
    TextView newStockTextView;

    /**
     * Converts the page currently held in the parallel lists into row maps. It touches views, so
     * it is only called from onPostExecute on the main thread.
     */
    public void listViewChange() {

        if (isfirst) {
            isfirst = false;
            positionARR.clear();
            data = new ArrayList<Map<String, String>>(
                    title.size());
            for (int i = 0; i < idShopGood.size(); i++) {
                Map<String, String> m;
                m = new HashMap<>();
                // A price of "150" becomes "(150 р.)" and a discount price of "120" becomes "120
                // р.".
                String rublePrise = "(" + price.get(i) + " р.)";
                String rublePriseDiscount = discountPrice.get(i) + " " + "р.";
                String date ="";
                // When both date strings are longer than 10 characters, such as "2024-03-01 00:00",
                // they are treated as including a time and formatted; a 10-character date-only
                // value or an empty string on either side leaves the range blank.
                if(discountPriceFrom.get(i).length()>10&&discountPriceTo.get(i).length()>10) {
                    // changeTimeFormat returns "yyyy-MM-dd HH:mm", so substring(8,10) is the day
                    // and substring(5,7) is the month. For example, "2024-03-05 10:00" gives
                    // "05.03".
                    date = "с " + changeTimeFormat(discountPriceFrom.get(i)).substring(8, 10) + "." + changeTimeFormat(discountPriceFrom.get(i)).substring(5, 7) + " по " + changeTimeFormat(discountPriceTo.get(i)).substring(8, 10) + "." + changeTimeFormat(discountPriceTo.get(i)).substring(5, 7);
                }
                m.put(ATRIBUTE_NAME_1, title.get(i));
                m.put(ATRIBUTE_NAME_2,date);
                m.put(ATRIBUTE_NAME_0, rublePrise);
                m.put(ATRIBUTE_NAME_3, rublePriseDiscount);
                positionARR.add(idShopGood.get(i));
                data.add(m);
            }
            // The empty-list text is set only on the first draw; appended pages and deletions do
            // not update it.
            final TextView noOrdersText = findViewById(R.id.noOrdersText);
            if (data.isEmpty()) {
                noOrdersText.setVisibility(View.VISIBLE);
            } else {
                noOrdersText.setVisibility(View.GONE);
            }

            String[] from = { ATRIBUTE_NAME_1, ATRIBUTE_NAME_2, ATRIBUTE_NAME_0, ATRIBUTE_NAME_3};
            int[] to = { R.id.stockTextview, R.id.stockTextview1, R.id.stockTextview2, R.id.stockTextview3 };
            adapter = new SimpleAdapter(this, data, R.layout.stock_item, from, to);
            ListView listView = findViewById(R.id.listviewStockPage);
            listView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            // Each further page is requested with the page number the listener supplies; once
            // isStopLoading is set, scrolling starts no request.
            listView.setOnScrollListener(new InfiniteScrollListener(10) {
                @Override
                public void loadMore(int page, int totalItemsCount) {
                    // Triggered only when new data needs to be appended to the list
                    isfirst=false;
                    if(!isStopLoading) {
                        new GetStockList().execute(page);

                    }
                }
            });
            // A long press opens a confirmation dialog whose only button, the negative one,
            // deletes; the dialog can otherwise be dismissed because it is cancelable.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {//нажатие на item
                                                    public boolean onItemLongClick(AdapterView<?> parent, View itemClicked, final int position, long id) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(StockActivity.this);
                                                        builder.setTitle("Удалить акционную позицию?")
                                                                .setIcon(R.drawable.ic_menu_send)
                                                                .setCancelable(true)
                                                                .setNegativeButton("Удалить",
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                progressBar.setVisibility(View.VISIBLE);
                                                                                // The id is read from positionARR before the row is
                                                                                // removed, and positionDel must be set before
                                                                                // execute because DelPosition's background thread
                                                                                // reads that field.
                                                                                positionDel=positionARR.get(position);
                                                                                Log.d("3","position:"+positionDel);
                                                                                // The row disappears locally before the server
                                                                                // answers; the Handler later only redraws, so a
                                                                                // failed delete does not bring the row back.
                                                                                data.remove(position);
                                                                                positionARR.remove(position);
                                                                                new DelPosition().execute();

                                                                                dialog.cancel();

                                                                            }
                                                                        });

                                                        AlertDialog alert = builder.create();
                                                        alert.show();
                                                        // Returning true marks the long press as handled.
                                                        return true;

                                                    }});
        }
        else {
            // Later pages: the rows built here are appended after the rows already shown.
            progressBar.setVisibility(View.GONE);
            ArrayList<Map<String, String>> newdata = new ArrayList<Map<String, String>>(
                    idShopGood.size());
            for (int i = 0; i < idShopGood.size(); i++) {
                Map<String, String> m;
                m = new HashMap<>();
                String rublePrise = "(" + price.get(i) + " р.)";
                String rublePriseDiscount = discountPrice.get(i) + " " + "р.";
                String date ="";
                if(discountPriceFrom.get(i).length()>10&&discountPriceTo.get(i).length()>10) {
                    date = "с " + changeTimeFormat(discountPriceFrom.get(i)).substring(8, 10) + "." + changeTimeFormat(discountPriceFrom.get(i)).substring(5, 7) + " по " + changeTimeFormat(discountPriceTo.get(i)).substring(8, 10) + "." + changeTimeFormat(discountPriceTo.get(i)).substring(5, 7);
                }
                m.put(ATRIBUTE_NAME_1, title.get(i));
                m.put(ATRIBUTE_NAME_2,date);
                m.put(ATRIBUTE_NAME_0, rublePrise);
                m.put(ATRIBUTE_NAME_3, rublePriseDiscount);
                // Ids are appended in the same order as the new rows so positionARR stays
                // index-aligned with data.
                positionARR.add(idShopGood.get(i));
                newdata.add(m);
            }

            // Adding to the existing list and calling notifyDataSetChanged redraws with the
            // current adapter instead of creating a new one.
            data.addAll(newdata);
            adapter.notifyDataSetChanged();
        }
    }
    ProgressBar progressBar;

    /**
     * Set once a page has fewer than 20 goods; afterwards no further page is requested, a
     * GetStockList still running neither clears nor refills the lists, and onPostExecute draws
     * nothing. Nothing in this class resets it.
     */
    private boolean isStopLoading = false;

    @Override
    protected void onPause() {
        // Adds FLAG_TURN_SCREEN_ON to the window; the keep-screen-on flag from onCreate stays set
        // as well.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onPause();
    }
    /**
     * Loads one page of goods; params[0] is the page number, 1 for the first. doInBackground fills
     * the parallel lists and reports success, and onPostExecute draws on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetStockList extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                // Query for category 0 of this company with the shop category included, newest
                // update first, at the requested page.
                String str = DOMEN + "/partner/shop-good?filters[shop_category_id]=0&filters[company_id]=" + companyIdStr + "&extend=shop_category&order[updated_at]=desc&page="+params[0];
                URL url = new URL(str);
                System.out.println(str);
                URLConnection conn = url.openConnection();
                // A read timeout of 10 s or a connect timeout of 15 s raises an exception, which
                // the outer catch turns into a false result.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-type", "application/json");
                // The raw Set-Cookie text saved under "Set-Cookie" in the "Login_Password"
                // preferences is parsed into cookies, stored under the DOMEN URI, then joined with
                // ";" into one Cookie request header.
                CookieManager msCookieManager = new CookieManager();
                String COOKIES_HEADER = "Set-Cookie";
                SharedPreferences mSettings;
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
                // The Cookie header is sent only when at least one cookie was parsed from the
                // saved text.
                if (msCookieManager.getCookieStore().getCookies().size() > 0)
                    conn.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));

                // The whole body is read line by line into one string; line breaks are dropped,
                // which JSON parsing tolerates.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder builder = new StringBuilder();
                try {
                    while ((inputLine = in.readLine()) != null) {
                        builder.append(inputLine);
                    }
                } finally {
                    in.close();
                }
                String response = builder.toString();
                JSONObject json = new JSONObject(response);
                // A missing or non-object "data" makes getJSONObject throw, and the catch below
                // then returns false.
                JSONObject resultTitle=json.getJSONObject("data");
                // A missing or JSON-null top-level "user_id" is treated as a lost session: the
                // saved login and password are set to null, LoginActivity is started and this
                // activity is finished, though parsing below still continues.
                if(resultTitle!=null&&json.isNull("user_id")) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString("Login", null);
                    editor.putString("Password", null);
                    editor.apply();
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                JSONArray goods = resultTitle.getJSONArray("shop-good");

                // The lists are cleared first so they hold only this page, which listViewChange
                // then appends to the rows already shown.
                if(!isStopLoading) {
                    idShopGood.clear();
                    title.clear();
                    description.clear();
                    shopCategoryId.clear();
                    externalId.clear();
                    price.clear();
                    persistentId.clear();
                    createdAt.clear();
                    updatedAt.clear();
                    deleted.clear();
                    deletedAt.clear();
                    parentId.clear();
                    searchVector.clear();
                    history.clear();
                    discountPrice.clear();
                    discountPriceFrom.clear();
                    discountPriceTo.clear();
                    // Each good must carry every key read here; one missing key makes getString
                    // throw and the whole page is reported as failed.
                    for (int i = 0; i < goods.length(); i++) {
                        idShopGood.add(goods.getJSONObject(i).getString("id"));
                        title.add(goods.getJSONObject(i).getString("title"));
                        description.add(goods.getJSONObject(i).getString("description"));
                        companyId.add(goods.getJSONObject(i).getString("company_id"));
                        shopCategoryId.add(goods.getJSONObject(i).getString("shop_category_id"));
                        externalId.add(goods.getJSONObject(i).getString("external_id"));
                        price.add(goods.getJSONObject(i).getString("price"));
                        persistentId.add(goods.getJSONObject(i).getString("persistent_id"));
                        createdAt.add(goods.getJSONObject(i).getString("created_at"));
                        updatedAt.add(goods.getJSONObject(i).getString("updated_at"));
                        deleted.add(goods.getJSONObject(i).getString("deleted"));
                        deletedAt.add(goods.getJSONObject(i).getString("deleted_at"));
                        parentId.add(goods.getJSONObject(i).getString("parent_id"));
                        searchVector.add(goods.getJSONObject(i).getString("search_vector"));
                        history.add(goods.getJSONObject(i).getString("history"));
                        discountPrice.add(goods.getJSONObject(i).getString("discount_price"));
                        discountPriceFrom.add(goods.getJSONObject(i).getString("discount_price_from"));
                        discountPriceTo.add(goods.getJSONObject(i).getString("discount_price_to"));
                    }
                }
                return true;
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                return false;
            }
        }

        /**
         * Runs on the main thread. On success the page is drawn and the stop flag checked; on
         * failure the connectivity check picks between quietly hiding the spinner and leaving for
         * MainActivity.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(aBoolean){
                if(!isStopLoading) {
                    listViewChange();
                    // After listViewChange isfirst is false, so this check depends only on page
                    // size: a page of 20 goods keeps loading enabled, while a page of 7 sets
                    // isStopLoading and ends further requests.
                    if (!isfirst)
                        if (idShopGood.size()<20)
                            isStopLoading = true;
                }
            }
            else if(isOnline()){
                // A failure with a network present, such as a timeout, a server error or
                // unparseable JSON, only hides the spinner without a message.
                progressBar.setVisibility(View.GONE);
            }
            else {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "Нет соединения интернет!", Toast.LENGTH_LONG);
                toast.show();
                // Without a network a toast is shown and MainActivity is started; this activity is
                // not finished here.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
            super.onPostExecute(aBoolean);
        }
    }

    @Override
    public void onBackPressed() {
        // Back starts MainActivity and does not call super, so this activity is not finished by
        // the back press.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:{
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                return true;
            }
            default:return super.onOptionsItemSelected(item);
        }
    }

    public void clickNewStock(View v){
        // The same company id is passed on under the same "companyIdStr" key, so the create screen
        // works on the company shown here.
        Intent intent = new Intent(this, StockCreateActivity.class);
        intent.putExtra("companyIdStr",companyIdStr);
        startActivity(intent);
    }
    /**
     * Parses "yyyy-MM-dd HH:mm" as UTC and re-formats it with the same pattern in the device's
     * zone; text after the minutes, such as seconds, is ignored by the parse.
     */
    public String changeTimeFormat(String oldDateString) {

        Calendar oldDate = Calendar.getInstance();
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsed = null;
        try {
            parsed = sourceFormat.parse(oldDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Calendar.getInstance uses the device's default zone. A UTC time of 23:30 in a zone three
        // hours ahead becomes 02:30 on the following day, so the day and month shown can differ
        // from the stored ones.
        TimeZone tz = TimeZone.getTimeZone(oldDate.getTimeZone().getID());
        SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        destFormat.setTimeZone(tz);

        return destFormat.format(parsed);
    }
    /**
     * Server id of the good being deleted; set by the dialog handler and read by DelPosition on
     * its background thread.
     */
    String positionDel;
    @SuppressLint("StaticFieldLeak")
    public class DelPosition extends AsyncTask<Void, Void, Void> {
        public DelPosition() {
        }

        private String response;
        private HttpURLConnection urlConnection;

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                URL url = new URL(DOMEN + "/partner/shop-good/" + positionDel);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoInput(true);
                // Output is enabled because a body is written below even though the method is
                // DELETE.
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-type", "application/json");
                urlConnection.setRequestMethod("DELETE");
                CookieManager msCookieManager = new CookieManager();

                String COOKIES_HEADER = "Set-Cookie";
                SharedPreferences mSettings;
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
                if (msCookieManager.getCookieStore().getCookies().size() > 0)
                    urlConnection.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));

                // The body is an empty JSON object, which serializes as "{}".
                JSONObject jsonObject = new JSONObject();

                String paramsString = jsonObject.toString();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(paramsString);
                outputStreamWriter.flush();
                int status = urlConnection.getResponseCode();
                InputStream is;
                // 200, 201 and 204 are read from the normal stream and any other status from the
                // error stream, so the server's reply text is collected in both cases.
                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_NO_CONTENT)
                    is = urlConnection.getInputStream();
                else
                    is = urlConnection.getErrorStream();
                InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(inputStreamReader, 1024);
                String tmp;
                while ((tmp = reader.readLine()) != null)
                    response += tmp;
                // The list refresh is posted through the main-thread Handler because it touches
                // views and cannot run on this background thread. It is sent whether or not the
                // delete succeeded, and on a parse failure below it may be sent twice.
                handlerListViewChange.sendEmptyMessage(0);
                is.close();

            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                handlerListViewChange.sendEmptyMessage(0);
            } finally {
                // The connection is released whether the request succeeded or threw.
                if (urlConnection != null) urlConnection.disconnect();
            }
            // This second step only parses and logs the reply. When no body was read, response is
            // still null, startsWith throws, and the catch sends one more redraw message.
            try {
                // the response starts with "null" because it is built by appending to a null string
                final String crappyPrefix = "null";
                if (response.startsWith(crappyPrefix)) {
                    response = response.substring(crappyPrefix.length(), response.length());
                }
                JSONObject json = new JSONObject(response);
                // The "data" value is only logged; nothing in the list depends on it.
                String result = json.getString("data");
                Log.e("result", result + " ");
            } catch (Exception e) {
                Log.e("Error", e.toString());
                handlerListViewChange.sendEmptyMessage(0);
            }
            return null;
        }
    }
    /**
     * Created in a field initializer while the activity is constructed on the main thread, so the
     * no-argument Handler binds to the main Looper and handleMessage may touch views.
     */
    Handler handlerListViewChange=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread. The deleted row has already left data and positionARR, so
            // the list is only redrawn; no page is appended again.
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();

        }
    };
    /**
     * Returns true whenever a default network exists; it does not test whether the server can be
     * reached.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}
