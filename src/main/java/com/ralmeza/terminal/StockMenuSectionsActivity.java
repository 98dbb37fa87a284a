/*
 * Lists a company's shop goods page by page and lets the user open or delete them. GetStockList
 * fetches one page in the background with the stored session cookies, fills the parallel field
 * lists, then signals handlerListViewChange, which calls listViewChange on the main thread to
 * build rows on the first page or append them on later pages. The per-row ARR lists and data share
 * list positions, and the click, long-click and deletion code relies on that. Deleting removes the
 * row at once and only then sends the request through DelPosition.
 */
package com.ralmeza.terminal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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

/**
 * Activity whose fields carry state between the background fetch and the main-thread list
 * building; the handler message sent after a page is parsed orders that hand-off.
 */
public class StockMenuSectionsActivity extends AppCompatActivity {


    /**
     * Parallel lists with one entry per good of the most recently fetched page: index i in each of
     * them names the same good. GetStockList clears most of them before filling a page, so
     * listViewChange sees only that page.
     */
    ArrayList<String> idShopGood = new ArrayList<String>();
    ArrayList<String> title = new ArrayList<String>();
    ArrayList<String> description = new ArrayList<String>();
    ArrayList<String> companyId = new ArrayList<String>();
    ArrayList<String> shopCategoryId = new ArrayList<String>();
    /**
     * Category ids and titles as paired lists matched by index. Neither is cleared, so they grow
     * with each page, and a lookup takes the first matching id.
     */
    ArrayList<String> shopCategoryArrId = new ArrayList<String>();
    ArrayList<String> shopCategory = new ArrayList<String>();
    /**
     * Category title for each good of the current page, rebuilt in listViewChange so that index i
     * lines up with idShopGood.
     */
    ArrayList<String> shopCategoryName = new ArrayList<String>();
    ArrayList<String> price = new ArrayList<String>();
    ArrayList<String> externalId = new ArrayList<String>();
    ArrayList<String> persistentId = new ArrayList<String>();
    ArrayList<String> createdAt = new ArrayList<String>();
    ArrayList<String> updatedAt = new ArrayList<String>();
    ArrayList<String> deleted = new ArrayList<String>();
    ArrayList<String> deletedAt = new ArrayList<String>();
    ArrayList<String> parentId = new ArrayList<String>();
    ArrayList<String> searchVector = new ArrayList<String>();
    ArrayList<String> history = new ArrayList<String>();
    ArrayList<String> discountPrice = new ArrayList<String>();
    ArrayList<String> discountPriceFrom = new ArrayList<String>();
    ArrayList<String> discountPriceTo = new ArrayList<String>();
    //Элементы списка
    ArrayList<String> nameARR = new ArrayList<String>();
    /**
     * Together with nameARR, these lists hold each shown row's title, description, discount price,
     * price and id, indexed by list position across all loaded pages. They must change together
     * with data, or clicks and deletions would pick the wrong good.
     */
    ArrayList<String> descriptionARR = new ArrayList<String>();
    ArrayList<String> saleARR = new ArrayList<String>();
    ArrayList<String> costARR = new ArrayList<String>();
    ArrayList<String> positionARR = new ArrayList<String>();
    TextView newStockTextView;
    ProgressBar progressBar;
    /**
     * True until loadMore first runs; it decides whether listViewChange builds the list or appends
     * to it.
     */
    boolean isfirst = true;
    String positionDel;
    /**
     * Rows backing the adapter, one map per row keyed by the ATRIBUTE_NAME constants.
     */
    ArrayList<Map<String, String>> data;
    SimpleAdapter adapter;
    /**
     * Base server URL from the url string resource; it is also the URI under which the stored
     * cookies are filed.
     */
    String DOMEN;
    /**
     * Company id from the launching intent; it filters the goods query and is passed on to
     * StockCreateActivity.
     */
    String companyIdStr;

    /**
     * Map keys for each row; listViewChange pairs them, in array order, with the four TextViews of
     * stock_item.
     */
    final String ATRIBUTE_NAME_1 = "name1";
    final String ATRIBUTE_NAME_2 = "name2";
    final String ATRIBUTE_NAME_0 = "time";
    final String ATRIBUTE_NAME_3 = "time1";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_stock_menu);
        DOMEN = getResources().getString(R.string.url);

        Intent intent = getIntent();
        companyIdStr = intent.getStringExtra("companyIdStr");

        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow; onOptionsItemSelected handles it by finishing.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBarStock);
        progressBar.setVisibility(View.VISIBLE);

        // Fetches page 1; rows appear only once the handler runs listViewChange after parsing.
        new GetStockList().execute(1);
        newStockTextView = findViewById(R.id.newStockTextView);
    }


    /**
     * Loads the page given as the single Integer argument and returns nothing through AsyncTask;
     * results reach the UI only through the field lists and handlerListViewChange.
     */
    public class GetStockList extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // With company "7" and page 2 this appends
                // /partner/shop-good?filters[company_id]=7&extend=shop_category&order[updated_at]=desc&page=2
                // to DOMEN; the brackets are sent unencoded.
                String urlString = DOMEN + "/partner/shop-good?filters[company_id]="
                        + companyIdStr
                        + "&extend=shop_category&order[updated_at]=desc&page="
                        + params[0];

                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();
                // Timeouts are in milliseconds: 15 s to connect, 10 s between reads.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-type", "application/json");

                // Rebuilds the session from the raw Set-Cookie value saved under Login_Password,
                // files each parsed cookie under DOMEN and sends them joined with ";" as one
                // Cookie header. The header is set only when at least one cookie was parsed.
                CookieManager msCookieManager = new CookieManager();
                final String COOKIES_HEADER = "Set-Cookie";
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

                // Lines are joined without separators, which still gives valid JSON because
                // newlines there are only whitespace.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder responseBuilder = new StringBuilder();
                String inputLine;
                try {
                    while ((inputLine = in.readLine()) != null)
                        responseBuilder.append(inputLine);
                } finally {
                    in.close();
                }

                String response = responseBuilder.toString();

                JSONObject json = new JSONObject(response);
                // getJSONObject throws when data is missing or not an object, and that lands in
                // the catch below.
                JSONObject resultTitle = json.getJSONObject("data");

                // isNull is true when user_id is absent or JSON null, and that is read as a lost
                // session: the saved login and password are cleared, LoginActivity is started, and
                // this activity finishes without touching the list.
                if (resultTitle != null && json.isNull("user_id")) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString("Login", null);
                    editor.putString("Password", null);
                    editor.apply();

                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                    return null;
                }
                // Each page refills these lists from scratch. shopCategoryName is cleared too, so
                // listViewChange can rebuild it from index 0.
                JSONArray goods = resultTitle.getJSONArray("shop-good");
                idShopGood.clear();
                title.clear();
                description.clear();
                shopCategoryId.clear();
                shopCategoryName.clear();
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

                // getString throws if a key is missing, which sends the whole page into the catch.
                // A JSON null comes back as the text "null", which is too short for the discount
                // dates to pass the length test in listViewChange, so no period is shown.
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
                // When the response has no shop-category, or it is null, a single fallback entry
                // with id "0" is added, so goods whose category id is "0" get that title.
                if (!resultTitle.isNull("shop-category")) {
                    JSONArray shopCategoryList = resultTitle.getJSONArray("shop-category");
                    for (int j = 0; j < shopCategoryList.length(); j++) {
                        shopCategory.add(shopCategoryList.getJSONObject(j).getString("title"));
                        shopCategoryArrId.add(shopCategoryList.getJSONObject(j).getString("id"));
                    }
                } else {
                    shopCategory.add("Акция");
                    shopCategoryArrId.add("0");
                }

                // Views must not be touched from this background thread, so the list is built by
                // messaging the main-thread handler.
                handlerListViewChange.sendEmptyMessage(0);

            } catch (Exception e) {
                // Any failure, whether network, an HTTP error status thrown by getInputStream or
                // JSON, is logged and MainActivity is started. This activity is not finished, and
                // the list stays as it was.
                Log.e("log_tag", "Error in http connection " + e.toString());
                Intent intent = new Intent(StockMenuSectionsActivity.this, MainActivity.class);
                startActivity(intent);
            }
            return null;
        }
    }

    /**
     * Created when the activity is instantiated on the main thread, so it is bound to the main
     * looper and listViewChange runs where views may be changed.
     */
    Handler handlerListViewChange = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            listViewChange();
        }
    };

    /**
     * Turns the current page's field lists into rows. The first call builds data, the adapter and
     * all listeners; after loadMore clears isfirst, later calls only append. It must run on the
     * main thread because it touches views.
     */
    public void listViewChange() {

        if (isfirst) {
            nameARR.clear();
            descriptionARR.clear();
            saleARR.clear();
            costARR.clear();
            positionARR.clear();
            // The capacity is only a size hint; data grows as rows are added.
            data = new ArrayList<Map<String, String>>(discountPriceFrom.size());
            for (int i = 0; i < idShopGood.size(); i++) {

                //Получение названий групп по массиву ID
                for (int j = 0; j < shopCategoryArrId.size(); j++) {
                    if (shopCategoryArrId.get(j).equals(shopCategoryId.get(i))) {
                        shopCategoryName.add(i, shopCategory.get(j));
                        break;
                    }
                }
                // Invariant: shopCategoryName holds exactly i entries before good i, so add(i,
                // ...) appends. If the loop above found no match, the last index is still i-1 and
                // the fallback title goes in. For example, at i=1 with no match the size is 1 and
                // the last index 0 is not 1, so "Акция" is added at 1.
                if ((shopCategoryName.size() - 1) != i) {
                    shopCategoryName.add(i, "Акция");
                }

                Map<String, String> m = new HashMap<String, String>();
                // For example, price "500" and discount "400" give "(500 р.)" and "400 р.".
                String rublePrise = "(" + price.get(i) + " р.)";
                String rublePriseDiscount = discountPrice.get(i) + " р.";
                String date = "";

                // Dates are assumed to carry a time when both are longer than 10 characters; the
                // period is shown as day.month, e.g. "2021-03-05 10:00" to "2021-03-20 18:00" gives
                // "с 05.03 по 20.03".
                if (discountPriceFrom.get(i).length() > 10 && discountPriceTo.get(i).length() > 10) {
                    // changeTimeFormat shifts UTC to the device zone first, so a start at 23:30
                    // UTC on day 05 becomes 02:30 on day 06 in UTC+3, and 06 is shown.
                    date += "с " + changeTimeFormat(discountPriceFrom.get(i)).substring(8, 10) + "."
                            + changeTimeFormat(discountPriceFrom.get(i)).substring(5, 7)
                            + " по " + changeTimeFormat(discountPriceTo.get(i)).substring(8, 10) + "."
                            + changeTimeFormat(discountPriceTo.get(i)).substring(5, 7);
                }

                // The row title joins the good's title and its category title with " / ".
                m.put(ATRIBUTE_NAME_1, title.get(i) + " / " + shopCategoryName.get(i));
                m.put(ATRIBUTE_NAME_2, date);
                m.put(ATRIBUTE_NAME_0, rublePrise);
                m.put(ATRIBUTE_NAME_3, rublePriseDiscount);

                // The ARR lists are appended in the same order as data, so one list position picks
                // the same good in both.
                nameARR.add(title.get(i));
                descriptionARR.add(description.get(i));
                saleARR.add(discountPrice.get(i));
                costARR.add(price.get(i));
                positionARR.add(idShopGood.get(i));

                data.add(m);

            }

            TextView noOrdersText = findViewById(R.id.noOrdersText);
            // The empty-state text shows only when the first page had no goods.
            if (data.isEmpty()) {
                noOrdersText.setVisibility(View.VISIBLE);
            } else {
                noOrdersText.setVisibility(View.GONE);
            }

            // from[k] is shown in to[k]: title with category, period, price and discount price.
            String[] from = {ATRIBUTE_NAME_1, ATRIBUTE_NAME_2, ATRIBUTE_NAME_0, ATRIBUTE_NAME_3};


            int[] to = {R.id.stockTextview, R.id.stockTextview1, R.id.stockTextview2, R.id.stockTextview3};

            adapter = new SimpleAdapter(StockMenuSectionsActivity.this, data, R.layout.stock_item, from, to);

            ListView listView = findViewById(R.id.listviewStockPage);

            listView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            // Opens StockCreateActivity prefilled with the title, description, discount price and
            // price at the clicked position, plus the company id.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("1", "pos=" + position + ", id=" + id);
                    Intent intent = new Intent(StockMenuSectionsActivity.this, StockCreateActivity.class);
                    intent.putExtra("name", nameARR.get(position));
                    intent.putExtra("description", descriptionARR.get(position));
                    intent.putExtra("sale", saleARR.get(position));
                    intent.putExtra("cost", costARR.get(position));
                    intent.putExtra("companyIdStr", companyIdStr);
                    startActivity(intent);
                }
            });

            // Asks for confirmation before deleting. The delete action is on the negative button,
            // and the dialog can be dismissed without deleting. Returning true consumes the long
            // press.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StockMenuSectionsActivity.this);
                    AlertDialog alert;
                    builder.setTitle("Удалить акционную позицию?")
                            .setIcon(R.drawable.ic_menu_send)
                            .setCancelable(true)
                            .setNegativeButton("Удалить",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // positionDel must be set before DelPosition runs,
                                            // since that task reads the field instead of taking an
                                            // argument.
                                            positionDel = positionARR.get(position);
                                            Log.d("3", "position:" + positionDel);
                                            // The row leaves the list and every ARR list at once,
                                            // so later positions stay in step.
                                            data.remove(position);
                                            nameARR.remove(position);
                                            descriptionARR.remove(position);
                                            saleARR.remove(position);
                                            costARR.remove(position);
                                            positionARR.remove(position);
                                            adapter.notifyDataSetChanged();
                                            // The request is sent after the row is already gone,
                                            // and its outcome does not restore the row.
                                            new DelPosition().execute();
                                            dialog.cancel();
                                        }
                                    }
                            );
                    alert = builder.create();
                    alert.show();

                    return true;
                }
            });

            // Registered once, on the first build, so every later page reaches the else branch
            // below.
            listView.setOnScrollListener(new InfiniteScrollListener(10) {
                @Override
                public void loadMore(int page, int totalItemsCount) {
                    // Triggered only when new data needs to be appended to the list
                    isfirst = false;
                    // Because isfirst is cleared before the fetch, the coming listViewChange
                    // appends instead of rebuilding.
                    new GetStockList().execute(page);
                }
            });

        } else {

            // Builds rows for the just-fetched page only: the field lists hold that page alone,
            // and shopCategoryName starts again at index 0.
            ArrayList<Map<String, String>> newdata = new ArrayList<Map<String, String>>(idShopGood.size());

            for (int i = 0; i < idShopGood.size(); i++) {
                //Получение названий групп по массиву ID
                for (int j = 0; j < shopCategoryArrId.size(); j++) {
                    if (shopCategoryArrId.get(j).equals(shopCategoryId.get(i))) {
                        shopCategoryName.add(i, shopCategory.get(j));
                        break;
                    }
                }
                // Same fallback rule and index invariant as in the first build.
                if ((shopCategoryName.size() - 1) != i) {
                    shopCategoryName.add(i, "Акция");
                }

                Map<String, String> m = new HashMap<String, String>();
                String rublePrise = "(" + price.get(i) + " р.)";
                String rublePriseDiscount = discountPrice.get(i) + " р.";
                String date = "";

                if (discountPriceFrom.get(i).length() > 10 && discountPriceTo.get(i).length() > 10) {
                    date += "с " + changeTimeFormat(discountPriceFrom.get(i)).substring(8, 10) + "."
                            + changeTimeFormat(discountPriceFrom.get(i)).substring(5, 7)
                            + " по " + changeTimeFormat(discountPriceTo.get(i)).substring(8, 10) + "."
                            + changeTimeFormat(discountPriceTo.get(i)).substring(5, 7);
                }
                // An exception while building a row is printed, and the loop moves on to the next
                // good.
                try {
                    m.put(ATRIBUTE_NAME_1, title.get(i) + " / " + shopCategoryName.get(i));
                    m.put(ATRIBUTE_NAME_2, date);
                    m.put(ATRIBUTE_NAME_0, rublePrise);
                    m.put(ATRIBUTE_NAME_3, rublePriseDiscount);

                    nameARR.add(title.get(i));
                    descriptionARR.add(description.get(i));
                    saleARR.add(discountPrice.get(i));
                    costARR.add(price.get(i));
                    positionARR.add(idShopGood.get(i));
                    newdata.add(m);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // New rows go after the ones already shown, matching the order in which the ARR lists
            // were appended above.
            data.addAll(newdata);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Sends a DELETE for positionDel; the row has already left the list.
     */
    public class DelPosition extends AsyncTask<Void, Void, Void> {
        /**
         * Starts as null, and read lines are concatenated onto it, so a non-empty body comes out
         * as "null" followed by the text, for example "null{...}".
         */
        private String response;
        private HttpURLConnection urlConnection;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                InputStream is = null;
                URL url = new URL(DOMEN + "/partner/shop-good/" +
                        positionDel + "?" + "suppress_response_codes=true");

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoInput(true);
                // Output is enabled so the empty JSON object can be written as the DELETE body.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-type", "application/json");

                urlConnection.setRequestMethod("DELETE");

                // Same cookie rebuilding as in GetStockList, so the delete carries the stored
                // session.
                CookieManager msCookieManager = new CookieManager();
                final String COOKIES_HEADER = "Set-Cookie";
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
                    urlConnection.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }

                // The body is the empty object "{}".
                String paramsString = (new JSONObject()).toString();

                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(paramsString);
                outputStreamWriter.flush();

                int responseCode = urlConnection.getResponseCode();//поиск ошибок
                // Codes 200, 201 and 204 read the normal stream; any other code reads the error
                // stream instead of throwing.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED
                        || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    is = urlConnection.getInputStream();
                } else {
                    is = urlConnection.getErrorStream();
                }
                InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");

                BufferedReader reader = new BufferedReader(inputStreamReader, 1024);

                String tmp;
                while ((tmp = reader.readLine()) != null)
                    response += tmp;

                is.close();
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
            } finally {
                // Disconnect runs whether or not the request failed.
                if (urlConnection != null) urlConnection.disconnect();
            }

            try {
                // Strips the "null" left by concatenating onto the null field, so "null{...}"
                // becomes "{...}". If nothing was read, for example a 204 with no body or a failed
                // request, response is still null, startsWith throws, and the catch logs it.
                String crappyPrefix = "null";
                if (response.startsWith(crappyPrefix)) {
                    response = response.substring(crappyPrefix.length(), response.length());
                }
                JSONObject json = new JSONObject(response);
                // Only the data value is logged; nothing here updates the list or the ARR lists.
                String result = json.getString("data");
                Log.e("result", result + " ");

            } catch (Exception e) {
                Log.e("Error", e.toString());
            }

            return null;
        }
    }


    @Override
    protected void onPause() {
        // Adds the flag that makes the system turn the screen on when this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home item is the up arrow enabled in onCreate; pressing it closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void clickNewStock(View view) {
    }


    /**
     * Reads "yyyy-MM-dd HH:mm" as UTC and writes the same pattern in the device's zone, so only
     * the clock time and possibly the day shift. parse ignores trailing text, so a value with
     * seconds such as "... 10:00:00" reads as 10:00, and listViewChange then takes characters 8–9
     * as the day and 5–6 as the month.
     */
    public String changeTimeFormat(String oldDateString) {
        Calendar OldDate = Calendar.getInstance();

        final String OLD_FORMAT = "yyyy-MM-dd HH:mm";
        final String NEW_FORMAT = "yyyy-MM-dd HH:mm";

        SimpleDateFormat sourceFormat = new SimpleDateFormat(OLD_FORMAT);
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsed = null;
        try {
            parsed = sourceFormat.parse(oldDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both formats share one pattern, so the change of zone is the only conversion done here.
        TimeZone tz = TimeZone.getTimeZone(OldDate.getTimeZone().getID());
        SimpleDateFormat destFormat = new SimpleDateFormat(NEW_FORMAT);
        destFormat.setTimeZone(tz);

        return destFormat.format(parsed);
    }
}
