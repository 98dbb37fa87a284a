/*
 * Shows a partner point's order counters on the main screen, keeps them current by polling the
 * server, and lets the user switch the point between accepting and refusing orders. onCreate
 * restores the saved counters and starts GetTitleMain. GetTitleMain fetches the company title and
 * the address and company ids, and on success starts the first Download. onResume also runs a
 * Download every five seconds and starts a five-minute offline reminder; onPause stops both.
 * Download refills the parallel order and item lists and the counters under the activity's lock,
 * saves the counters and signals resultDBHandler on the main thread, while Click1 to Click3 pass
 * the same lists to other screens under that lock. Each request rebuilds its Cookie header from
 * the text stored under "Set-Cookie" in the "Login_Password" preferences, and a lost session, a
 * missing company or a logout clears the stored login and password and opens LoginActivity.
 */
package com.ralmeza.terminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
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
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * The activity is its own drawer item listener, and its inner AsyncTask classes read and write its
 * fields directly, so these fields are the state shared by all network tasks and the UI.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The lists from idOrder to message, plus orderStatusTitle, are parallel: index i in each of
     * them describes the i-th order of the last Download, in the order the server returned them.
     */
    private ArrayList<String> idOrder = new ArrayList<String>();
    private ArrayList<String> userid = new ArrayList<String>();
    private ArrayList<String> description = new ArrayList<String>();
    private ArrayList<String> amount = new ArrayList<String>();
    private ArrayList<String> created_at = new ArrayList<String>();
    private ArrayList<String> updated_at = new ArrayList<String>();
    private ArrayList<String> payment_status = new ArrayList<String>();
    private ArrayList<String> cardid = new ArrayList<String>();
    private ArrayList<String> order_status = new ArrayList<String>();
    private ArrayList<String> companyid = new ArrayList<String>();
    private ArrayList<String> addressid = new ArrayList<String>();
    private ArrayList<String> preparedat = new ArrayList<String>();
    private ArrayList<String> serviceId = new ArrayList<String>();
    private ArrayList<String> message = new ArrayList<String>();
    /**
     * itemOrderNumber and the item lists (idItems through discountPriceItems, and priceItems) are
     * parallel per order item, flattened across all orders; itemOrderNumber repeats the owning
     * order id for each of its items, so order 10 with two items and order 11 with one give [10,
     * 10, 11].
     */
    private ArrayList<String> itemOrderNumber = new ArrayList<String>();
    private ArrayList<String> idItems = new ArrayList<String>();
    private ArrayList<String> countItems = new ArrayList<String>();
    private ArrayList<String> orderStatusTitle = new ArrayList<>();
    private ArrayList<String> titleItems = new ArrayList<String>();
    private ArrayList<String> deletedItems = new ArrayList<>();
    private ArrayList<String> historyItems = new ArrayList<>();
    private ArrayList<String> parentIdItems = new ArrayList<>();
    private ArrayList<String> companyIdItems = new ArrayList<>();
    private ArrayList<String> createdAtItems = new ArrayList<>();
    private ArrayList<String> descriptionItems = new ArrayList<>();
    private ArrayList<String> externalIdItems = new ArrayList<>();
    private ArrayList<String> shopCategoryIdItems = new ArrayList<>();
    private ArrayList<String> discountPriceItems = new ArrayList<>();

    /**
     * Handle to the "Login_Password" preferences, which hold the cookie text, the saved counters
     * and the online flag; set in getSharedPrefencesData and used by GetTitleMain.onPostExecute.
     */
    private SharedPreferences mSettings;
    private ArrayList<String> priceItems = new ArrayList<>();
    /**
     * Filled by GetTitleMain from the first employee entry; Download uses it as the address filter
     * and ChangeStatusOnline as the path segment of its PUT.
     */
    private String addresId;
    /**
     * Company title from GetTitleMain, shown as the activity title and in the drawer header
     * whenever resultDBHandler runs.
     */
    private String setTitleString;
    private TextView invoice;
    private TextView invoice2;
    private TextView invoice3;
    private TextView invoiceNew;
    private TextView titleSet;
    /**
     * Order counts from the last Download: invoiceCount counts status 1 or 3, invoiceCountNew
     * status 1, invoiceCount2 status 9 and invoiceCount3 status 6; all four are saved to
     * preferences and restored on start.
     */
    int invoiceCount;
    int invoiceCountNew;
    int invoiceCount2;
    int invoiceCount3;
    /**
     * Base URL read from the string resource in onCreate; every request URL and the URI that the
     * cookies are filed under start from it.
     */
    private String DOMEN;
    private String companyIdStr;
    /**
     * Whether the point accepts new orders; true until a stored value or the server's is_available
     * says otherwise, and read live by the menu icon code and the offline reminder.
     */
    private boolean isOnlineEye = true;
    /**
     * Saved by onCreateOptionsMenu so Download and the dialog can change the eye icon later; null
     * until the menu is created, which Download checks.
     */
    private Menu menu;
    private final String IS_ONLINE_EYE_NAME = "isOnlineEye";


    /**
     * Recreated in every onResume and cancelled in onPause.
     */
    private Timer timer;

    /**
     * Created while the activity is constructed, so it runs on the main thread's looper; the timer
     * thread sends it a message because the offline Toast has to be shown from there.
     */
    @SuppressLint("HandlerLeak")
    Handler handlerNoInternet = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
            super.handleMessage(msg);
        }
    };


    /**
     * Sent by Download after the counters are saved; copies the title and the four counters into
     * the views on the main thread. The new-orders badge reads "+N", so two new orders show "+2",
     * and it is hidden when the count is 0.
     */
    @SuppressLint("HandlerLeak")
    Handler resultDBHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            setTitle(setTitleString);
            titleSet.setText(setTitleString);
            invoice.setText(String.valueOf(invoiceCount));
            invoice2.setText(String.valueOf(invoiceCount2));
            invoice3.setText(String.valueOf(invoiceCount3));
            invoiceNew.setText("+" + String.valueOf(invoiceCountNew));
            if (invoiceCountNew == 0) {
                invoiceNew.setVisibility(View.GONE);
            } else {
                mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
                invoiceNew.setVisibility(View.VISIBLE);
            }
        }
    };


    @SuppressLint("HandlerLeak")
    Handler handlerDataError = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (isOnline() == true) {
            }
        }
    };

    /**
     * Preference keys for the saved login and password; every logout path writes null to both.
     */
    private final String LOGIN_PREFENSES_NAME = "Login";
    private final String PASSWORD_PREFENSES_NAME = "Password";
    /**
     * Built once by preparePopupDialog and reused by showChangeOnlinePopup so repeated reminders
     * show a single dialog.
     */
    private AlertDialog popupDialog;
    /**
     * Kept so onPause and the subscriber's onError can end the repeating reminder.
     */
    private Subscription subscription;
    /**
     * Keys under which Download saves the four counters and getSharedPrefencesData restores them.
     */
    private final String INVOICE_CONT_SHARED = "invoiceCount";
    private final String INVOICE_CONT_NEW_SHARED = "invoiceCountNew";
    private final String INVOICE_CONT_2_SHARED = "invoiceCount2";
    private final String INVOICE_CONT_3_SHARED = "invoiceCount3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before the views exist so the counts of the last session can be shown at once,
        // before any network reply.
        getSharedPrefencesData();

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main);

        DOMEN = getResources().getString(R.string.url);

        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View hView = navigationView.getHeaderView(0);
        titleSet = hView.findViewById(R.id.titleMenu);

        titleSet.setText(setTitleString);


        invoice = findViewById(R.id.invoiceCount);
        invoice2 = findViewById(R.id.invoiceCount2);
        invoice3 = findViewById(R.id.invoiceCount3);
        invoiceNew = findViewById(R.id.invoiceCountNew);


        // These show the restored values; the "+N" badge is only shown or hidden later by
        // resultDBHandler.
        invoice.setText(String.valueOf(invoiceCount));
        invoice2.setText(String.valueOf(invoiceCount2));
        invoice3.setText(String.valueOf(invoiceCount3));
        invoiceNew.setText("+" + String.valueOf(invoiceCountNew));
        // Download needs addresId from this task, so the first Download with a filled address is
        // the one this task starts on success.
        GetTitleMain titleMain = new GetTitleMain();
        titleMain.execute();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Built here so the offline reminder and the server sync can show it without creating a
        // new dialog each time.
        preparePopupDialog();
    }

    /**
     * The counters are read only when the total key exists, so on a first run they keep their
     * default 0; isOnlineEye likewise keeps its current value until a stored flag exists. Called
     * from onCreate and onResume, so a flag saved by ChangeStatusOnline or Download is picked up
     * on return to this screen.
     */
    public void getSharedPrefencesData() {
        mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
        if (mSettings.contains(INVOICE_CONT_SHARED)) {
            invoiceCount = mSettings.getInt(INVOICE_CONT_SHARED, 0);
            invoiceCountNew = mSettings.getInt(INVOICE_CONT_NEW_SHARED, 0);
            invoiceCount2 = mSettings.getInt(INVOICE_CONT_2_SHARED, 0);
            invoiceCount3 = mSettings.getInt(INVOICE_CONT_3_SHARED, 0);
        }
        if (mSettings.contains(IS_ONLINE_EYE_NAME)) {
            isOnlineEye = mSettings.getBoolean(IS_ONLINE_EYE_NAME, false);
        }
    }

    @Override
    protected void onPause() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onPause();
        // Polling and the reminder stop while the screen is not in front; onResume starts both
        // again.
        timer.cancel();
        if (subscription != null) {
            subscription.unsubscribe();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the stored flag and counters, which may have changed while another screen was in
        // front.
        getSharedPrefencesData();
        startPopupShow();
        // One immediate fetch, so the screen does not wait five seconds for the first timer run.
        Download sync = new Download();
        sync.execute();
        try {
            // A cancelled Timer cannot take new tasks, so each resume builds a fresh one; its
            // schedule call throws IllegalStateException on a cancelled timer, which the catch
            // below logs.
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's own thread; without a network it only posts to
                    // handlerNoInternet, which shows the Toast on the main thread.
                    if (isOnline() == true) {
                        Download sync = new Download();
                        sync.execute();
                    } else {
                        handlerNoInternet.sendEmptyMessage(0);
                    }
                }
            };
            // First run five seconds after resume, then every five seconds.
            timer.schedule(timerTask, 5 * 1000, 5 * 1000);
        } catch (IllegalStateException e1) {
            Log.i("Damn", "resume error");
        }
    }

    /**
     * Synchronized on the activity, the same monitor Download holds while it clears and refills
     * the lists, so the extras are taken from lists that are not halfway through a refill. Opens
     * InboxActivity with the order statuses, times, titles and the flat item lists joined by
     * itemOrderNumber; without a network it only shows a Toast.
     */
    public synchronized void Click1(View view) {
        if (isOnline() == true) {
            Intent intent = new Intent(MainActivity.this, InboxActivity.class);
            intent.putExtra("orderStatus", order_status);
            intent.putExtra("createdAt", created_at);
            intent.putExtra("addresId", addresId);
            intent.putExtra("orderStatusTitle", orderStatusTitle);
            intent.putExtra("countItems", countItems);
            intent.putExtra("titleItems", titleItems);
            intent.putExtra("idOrder", idOrder);
            intent.putExtra("itemOrderNumber", itemOrderNumber);
            intent.putExtra("idItems", idItems);

            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens TreatedActivity under the same lock as Click1; besides the lists Click1 passes it adds
     * service ids, item prices, discount prices, item descriptions, user ids and the "-> HH:mm"
     * prepared times.
     */
    public synchronized void Click2(View view) {
        if (isOnline() == true) {
            Intent intent = new Intent(MainActivity.this, TreatedActivity.class);
            intent.putExtra("orderStatus", order_status);
            intent.putExtra("orderStatusTitle", orderStatusTitle);
            intent.putExtra("countItems", countItems);
            intent.putExtra("itemOrderNumber", itemOrderNumber);
            intent.putExtra("idOrder", idOrder);
            intent.putExtra("addresId", addresId);
            intent.putExtra("titleItems", titleItems);
            intent.putExtra("createdAt", created_at);
            intent.putExtra("serviceId", serviceId);
            intent.putExtra("idItems", idItems);
            intent.putExtra("price", priceItems);
            intent.putExtra("discountPrice", discountPriceItems);
            intent.putExtra("descriptionItems", descriptionItems);
            intent.putExtra("userid", userid);
            intent.putExtra("preparedAt", preparedat);

            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens ReadyActivity under the same lock with the same set of extras as Click2.
     */
    public synchronized void Click3(View view) {
        if (isOnline() == true) {

            Intent intent = new Intent(MainActivity.this, ReadyActivity.class);
            intent.putExtra("serviceId", serviceId);
            intent.putExtra("idOrder", idOrder);
            intent.putExtra("createdAt", created_at);
            intent.putExtra("addresId", addresId);
            intent.putExtra("orderStatusTitle", orderStatusTitle);
            intent.putExtra("titleItems", titleItems);
            intent.putExtra("itemOrderNumber", itemOrderNumber);
            intent.putExtra("countItems", countItems);
            intent.putExtra("orderStatus", order_status);
            intent.putExtra("idItems", idItems);
            intent.putExtra("price", priceItems);
            intent.putExtra("discountPrice", discountPriceItems);
            intent.putExtra("descriptionItems", descriptionItems);
            intent.putExtra("userid", userid);
            intent.putExtra("preparedAt", preparedat);

            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed() {
        // Back only closes the drawer; it never leaves this screen
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The eye icon mirrors isOnlineEye at the moment the menu is built; later changes set the
        // icon through the saved menu.
        final MenuItem item = menu.findItem(R.id.action_change);
        if (!isOnlineEye) {
            item.setIcon(R.drawable.ic_eye_off_white_48dp);
        } else {
            item.setIcon(R.drawable.ic_remove_red_eye_white_24dp);
        }
        // The cancel action is removed from this screen's menu.
        menu.removeItem(R.id.action_cancel);
        this.menu = menu;
        return true;
    }

    /**
     * The eye action opens an overlay with online and offline buttons; the listeners are set again
     * on every click, replacing the previous ones. Each button sets isOnlineEye, sends a
     * ChangeStatusOnline PUT and changes the icon at once without waiting for the reply, then
     * closes the overlay.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_change:
                if (isOnline() == true) {
                    // Tapping anywhere on the overlay outside the buttons closes it without any
                    // change.
                    final LinearLayout layoutChangeOnline = findViewById(R.id.layoutChangeOnline);
                    layoutChangeOnline.setVisibility(View.VISIBLE);
                    layoutChangeOnline.setOnClickListener(new LinearLayout.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            layoutChangeOnline.setVisibility(View.GONE);
                        }
                    });

                    LinearLayout buttonOnline = findViewById(R.id.buttonOnline);
                    buttonOnline.setOnClickListener(new LinearLayout.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isOnlineEye = true;
                            new ChangeStatusOnline().execute(isOnlineEye);
                            item.setIcon(R.drawable.ic_remove_red_eye_white_24dp);
                            layoutChangeOnline.setVisibility(View.GONE);
                        }
                    });

                    LinearLayout buttonOnffline = findViewById(R.id.buttonOnffline);
                    buttonOnffline.setOnClickListener(new LinearLayout.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isOnlineEye = false;
                            new ChangeStatusOnline().execute(isOnlineEye);
                            item.setIcon(R.drawable.ic_eye_off_white_48dp);
                            layoutChangeOnline.setVisibility(View.GONE);
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * History gets addresId and stock gets companyIdStr, both filled by GetTitleMain; selecting
     * the orders item only closes the drawer.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_order) {

        } else if (id == R.id.nav_history) {

            Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
            intent.putExtra("addresId", addresId);
            startActivity(intent);

        } else if (id == R.id.nav_stock) {

            Intent intent = new Intent(MainActivity.this, StockActivity.class);
            intent.putExtra("companyIdStr", companyIdStr);
            startActivity(intent);

        } else if (id == R.id.nav_support) {

            Intent intent = new Intent(MainActivity.this, ChatActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_information) {

            Intent intent = new Intent(MainActivity.this, InformationActivity.class);

            startActivity(intent);

        } else if (id == R.id.nav_exit) {
            // The cookie text is read before anything is cleared and handed to Exit as its
            // parameter; Exit clears the whole preferences file once its reply is read. The
            // activity is finished so Back does not return here after logout.
            SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
            String rememberString = mSettings.getString("Set-Cookie", "");
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString(LOGIN_PREFENSES_NAME, null);
            editor.putString(PASSWORD_PREFENSES_NAME, null);
            editor.apply();
            new Exit().execute(rememberString);
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * True whenever the system reports any active network; whether the server can be reached is
     * not tested.
     */
    protected boolean isOnline() {
        String cs = Context.CONNECTIVITY_SERVICE;
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(cs);
        if (cm.getActiveNetworkInfo() == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @SuppressLint("StaticFieldLeak")
    public class Download extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Requests every order of this address whose status is 1, 3, 9, 6, 7, 4 or 2,
                // newest id first, with page_size MAXINT as the page size; extend=address makes
                // the reply carry the address entry with its is_available flag.
                String urlString = DOMEN + "/partner/shop-order?filters[address_id]=" + addresId + "&page_size=MAXINT&order[id]=desc&filters[order_status][]=1&filters[order_status][]=3" +
                        "&filters[order_status][]=9&filters[order_status][]=6&filters[order_status][]=7&filters[order_status][]=4&filters[order_status][]=2&extend=address";
                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();
                // Reads time out after 10 seconds and connects after 15 seconds; either raises an
                // exception that the outer catch handles.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true); // Allow Inputs
                conn.setRequestProperty("Content-type", "application/json");

                // A new cookie store per request; the stored "Set-Cookie" text is its only source,
                // with "" when nothing is stored.
                final CookieManager msCookieManager = new CookieManager();

                final String COOKIES_HEADER = "Set-Cookie";

                final SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
                final String rememberString = mSettings.getString(COOKIES_HEADER, "");

                URI uriToCookie = null;
                try {
                    uriToCookie = new URI(DOMEN);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                // HttpCookie.parse splits the stored header text into cookies, which are filed
                // under the DOMEN URI and joined with ";" into one Cookie header; the header is
                // left off when no cookie was parsed.
                List<HttpCookie> cookieList = HttpCookie.parse(rememberString);
                for (int i = 0; i < cookieList.size(); i++) {
                    msCookieManager.getCookieStore().add(uriToCookie, cookieList.get(i));
                }
                if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                    conn.setRequestProperty("Cookie",
                            TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }

                // Lines are appended without separators, which leaves the JSON text intact since
                // line breaks in it are only whitespace.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String inputLine;
                try {
                    while ((inputLine = in.readLine()) != null) {
                        responseBuilder.append(inputLine);
                    }
                } finally {
                    in.close();
                }
                String response2 = responseBuilder.toString();

                JSONObject json = new JSONObject(response2);

                // A response without user_id is treated as an expired session. Stored credentials
                // are cleared, the login screen is opened and nothing more is parsed.
                if (json != null && json.isNull("user_id") == true) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString(LOGIN_PREFENSES_NAME, null);
                    editor.putString(PASSWORD_PREFENSES_NAME, null);
                    editor.apply();
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    return null;
                }
                // From here json is the "data" object, which holds the "shop-order" array and,
                // when present, the "address" array.
                json = json.getJSONObject("data");
                JSONArray orders = json.getJSONArray("shop-order");
                if (json.has("address") == true && json.getJSONArray("address").length() > 0) {
                    JSONArray address = json.getJSONArray("address");
                    // The server's flag for the first address wins over the local one: a differing
                    // value is stored in preferences and the icon is updated through the main
                    // looper, since this code runs on a background thread and views may only be
                    // touched on the main thread. When the server says offline, the reminder
                    // dialog is shown as well.
                    final boolean isAvailable = address.getJSONObject(0).getBoolean("is_available");
                    if (isOnlineEye != isAvailable) {
                        isOnlineEye = address.getJSONObject(0).getBoolean("is_available");

                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putBoolean(IS_ONLINE_EYE_NAME, isOnlineEye);
                        editor.apply();
                        if (menu != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isOnlineEye) {
                                        menu.findItem(R.id.action_change).setIcon(R.drawable.ic_remove_red_eye_white_24dp);
                                    } else {
                                        showChangeOnlinePopup();
                                        menu.findItem(R.id.action_change).setIcon(R.drawable.ic_eye_off_white_48dp);
                                    }
                                }
                            });
                        }
                    }
                }

                // The lists and counters are reset only after the response has parsed far enough
                // to reach the "shop-order" array. A failed request or malformed JSON therefore
                // leaves the previous data in place for the Click handlers.
                // The Click handlers read these lists on the main thread, so they are refilled
                // under the same lock.
                synchronized (MainActivity.this) {
                    idOrder.clear();
                    userid.clear();
                    description.clear();
                    amount.clear();
                    created_at.clear();
                    updated_at.clear();
                    payment_status.clear();
                    cardid.clear();
                    order_status.clear();
                    companyid.clear();
                    addressid.clear();
                    preparedat.clear();
                    serviceId.clear();
                    message.clear();
                    itemOrderNumber.clear();
                    idItems.clear();
                    countItems.clear();
                    titleItems.clear();
                    deletedItems.clear();
                    historyItems.clear();
                    parentIdItems.clear();
                    companyIdItems.clear();
                    createdAtItems.clear();
                    orderStatusTitle.clear();
                    descriptionItems.clear();
                    externalIdItems.clear();
                    shopCategoryIdItems.clear();
                    priceItems.clear();
                    discountPriceItems.clear();


                    // Counters start from zero each poll and are rebuilt only from the orders in
                    // this reply.
                    invoiceCount = 0;
                    invoiceCountNew = 0;
                    invoiceCount2 = 0;
                    invoiceCount3 = 0;

                    // An exception inside this loop, such as a missing field, leaves the task
                    // through the outer catch with the lists holding only the entries added before
                    // it and with no counters saved.
                    for (int i = 0; i < orders.length(); i++) {
                        idOrder.add(orders.getJSONObject(i).getString("id"));
                        userid.add(orders.getJSONObject(i).getString("user_id"));
                        description.add(orders.getJSONObject(i).getString("description"));
                        amount.add(orders.getJSONObject(i).getString("amount"));
                        orderStatusTitle.add(orders.getJSONObject(i).getString("order_status_title"));
                        created_at.add(orders.getJSONObject(i).getString("created_at"));
                        updated_at.add(orders.getJSONObject(i).getString("updated_at"));
                        payment_status.add(orders.getJSONObject(i).getString("payment_status"));
                        cardid.add(orders.getJSONObject(i).getString("card_id"));
                        companyid.add(orders.getJSONObject(i).getString("company_id"));
                        addressid.add(orders.getJSONObject(i).getString("address_id"));
                        serviceId.add(orders.getJSONObject(i).getString("service_id"));
                        message.add(orders.getJSONObject(i).getString("message"));
                        order_status.add(orders.getJSONObject(i).getString("order_status"));
                        // A present, non-empty prepared_at is converted from UTC to the device
                        // zone and cut to HH:mm at characters 11 to 15; a time of 08:30:00 UTC on
                        // a device at UTC+3 becomes "-> 11:30". A null or empty value gives "-> "
                        // so the list keeps one entry per order. If changeTimeFormat cannot parse
                        // the value it returns "", and the substring call throws.
                        if (orders.getJSONObject(i).isNull("prepared_at") == false) {
                            if (orders.getJSONObject(i).getString("prepared_at").length() > 0) {
                                preparedat.add("-> " + changeTimeFormat(orders.getJSONObject(i).getString("prepared_at")).substring(11, 16));
                            } else {
                                preparedat.add("-> ");
                            }
                        } else {
                            preparedat.add("-> ");
                        }

                        // Status 1 counts toward both invoiceCount and invoiceCountNew; statuses
                        // 1, 3, 9, 1 give invoiceCount 3, invoiceCountNew 2, invoiceCount2 1 and
                        // invoiceCount3 0. Statuses 7, 4 and 2 are fetched but counted nowhere.
                        if (order_status.get(i).equals("1") == true | order_status.get(i).equals("3") == true) {
                            invoiceCount = invoiceCount + 1;
                        }

                        if (order_status.get(i).equals("1") == true) {
                            invoiceCountNew = invoiceCountNew + 1;
                        }

                        if (order_status.get(i).equals("9") == true) {
                            invoiceCount2 = invoiceCount2 + 1;
                        }

                        if (order_status.get(i).equals("6") == true) {
                            invoiceCount3 = invoiceCount3 + 1;
                        }

                        // Each order must carry an "items" array; its entries are appended to the
                        // flat item lists.
                        JSONArray items = orders.getJSONObject(i).getJSONArray("items");

                        for (int j = 0; j < items.length(); j++) {
                            // Tags each item with its order id so other screens can group items by
                            // order.
                            itemOrderNumber.add(orders.getJSONObject(i).getString("id"));
                            idItems.add(items.getJSONObject(j).getString("id"));
                            countItems.add(items.getJSONObject(j).getString("count"));
                            titleItems.add(items.getJSONObject(j).getString("title"));
                            deletedItems.add(items.getJSONObject(j).getString("deleted"));
                            historyItems.add(items.getJSONObject(j).getString("history"));
                            parentIdItems.add(items.getJSONObject(j).getString("parent_id"));
                            companyIdItems.add(items.getJSONObject(j).getString("company_id"));
                            createdAtItems.add(items.getJSONObject(j).getString("created_at"));
                            descriptionItems.add(items.getJSONObject(j).getString("description"));
                            externalIdItems.add(items.getJSONObject(j).getString("external_id"));
                            shopCategoryIdItems.add(items.getJSONObject(j).getString("shop_category_id"));
                            priceItems.add(items.getJSONObject(j).getString("price"));
                            // A null discount_price is stored as "0.0" so discountPriceItems stays
                            // the same length as priceItems.
                            if (items.getJSONObject(j).isNull("discount_price") == false) {
                                discountPriceItems.add(items.getJSONObject(j).getString("discount_price"));
                            } else {
                                System.out.println(items.getJSONObject(j));
                                discountPriceItems.add("0.0");
                            }
                        }
                    }
                }

                if (mSettings.contains(INVOICE_CONT_NEW_SHARED)) {
                    if (invoiceCountNew > mSettings.getInt(INVOICE_CONT_NEW_SHARED, 0)) {
                    }
                }
                // Saved with commit, which writes before returning, so the counters are on disk
                // before the UI signal and the next onCreate or onResume restores the same
                // numbers.
                final SharedPreferences.Editor editor = mSettings.edit();
                editor.putInt(INVOICE_CONT_SHARED, invoiceCount);
                editor.putInt(INVOICE_CONT_NEW_SHARED, invoiceCountNew);
                editor.putInt(INVOICE_CONT_2_SHARED, invoiceCount2);
                editor.putInt(INVOICE_CONT_3_SHARED, invoiceCount3);

                editor.commit();


                // The counters and title reach the views only through this message, since this
                // method runs off the main thread.
                resultDBHandler.sendEmptyMessage(0);
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                handlerDataError.sendEmptyMessage(0);
            }
            return null;
        }
    }

    /**
     * Loads the employee record to get the company title, addresId and companyIdStr, which the
     * other tasks and the drawer items need. It returns true on success, null on an IOException
     * and false on any other exception.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetTitleMain extends AsyncTask<Void, Void, Boolean> {



        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // extend=company,address asks the server to include the company and address arrays
                // alongside the employee.
                String url_ = DOMEN + "/partner/employee?extend=company,address";
                URL url = new URL(url_);
                URLConnection conn = url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true); // Allow Inputs
                conn.setRequestProperty("Content-type", "application/json");

                final CookieManager msCookieManager = new CookieManager();

                final String COOKIES_HEADER = "Set-Cookie";

                final SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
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
                    conn.setRequestProperty("Cookie",
                            TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String inputLine;
                try {
                    while ((inputLine = in.readLine()) != null) {
                        responseBuilder.append(inputLine);
                    }
                } finally {
                    in.close();
                }
                String response = responseBuilder.toString();

                JSONObject json = new JSONObject(response);

                JSONObject resultTitle = json.getJSONObject("data");
                JSONArray company = resultTitle.getJSONArray("company");
                // Only the first company and the first employee are used; an empty or missing
                // array throws a JSONException, which yields false and so the logout path in
                // onPostExecute.
                setTitleString = company.getJSONObject(0).getString("title");
                JSONArray emploee = resultTitle.getJSONArray("employee");
                addresId = emploee.getJSONObject(0).getString("address_id");
                companyIdStr = emploee.getJSONObject(0).getString("company_id");
                return true;
            } catch (IOException e) {
                // A timeout or an error reply says nothing about the company.
                Log.e("log_tag", "Error in http connection " + e.toString());
                return null;
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                return false;
            }
        }

        /**
         * A successful load immediately starts the first Download. A reply without a company while
         * a network is available means no company is linked to the account, so the user is logged
         * out; a failed request (null) leaves the user on this screen.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (Boolean.TRUE.equals(aBoolean)) {
                Download sync = new Download();
                sync.execute();
            } else {
                // mSettings here is the activity field set by getSharedPrefencesData in onCreate.
                if (aBoolean != null && isOnline() == true) {
                    Toast.makeText(getApplicationContext(), "Нет привязанных компаний!", Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putString(LOGIN_PREFENSES_NAME, null);
                    editor.putString(PASSWORD_PREFENSES_NAME, null);
                    editor.apply();
                    new Exit().execute(mSettings.getString("Set-Cookie", ""));
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Ends the server session with a DELETE to /partner/auth and, once the reply has been read,
     * clears the whole preferences file. It is started fire-and-forget by both logout paths right
     * before the activity finishes.
     */
    @SuppressLint("StaticFieldLeak")
    public class Exit extends AsyncTask<String, Void, Void> {
        private String response;
        private HttpURLConnection urlConnection;

        @Override
        protected Void doInBackground(String... params) {
            InputStream is = null;
            // The cookie text comes in as the only parameter instead of being read from
            // preferences inside the task.
            String cookie = params[0];
            try {
                URL url = new URL(DOMEN + "/partner/auth");

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(10000 /*milliseconds*/);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-type", "application/json");
                urlConnection.setRequestMethod("DELETE");

                final CookieManager msCookieManager = new CookieManager();


                final String rememberString = cookie;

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
                    urlConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }

                // The body is an empty JSON object, so "{}" is what gets written.
                JSONObject jsonParam = new JSONObject();

                String param2 = jsonParam.toString();


                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(param2);
                outputStreamWriter.flush();


                // 200 and 201 are read from the normal stream and every other code from the error
                // stream, so the reply text is collected in both cases.
                int HttpResult = urlConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK || HttpResult == HttpURLConnection.HTTP_CREATED) {
                    is = urlConnection.getInputStream();
                } else {
                    is = urlConnection.getErrorStream();
                }

                InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");

                BufferedReader reader = new BufferedReader(inputStreamReader, 1024);
                String tmp;
                while ((tmp = reader.readLine()) != null) {
                    response = (response + tmp);
                }

                // clear removes every key in the file: cookie, login, password, saved counters and
                // the online flag. It is skipped when any step above throws.
                final SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = mSettings.edit();
                editor.clear();
                editor.commit();


                is.close();

            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                handlerDataError.sendEmptyMessage(0);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            // Runs even after a failed request, only to log the reply's "data" field; any failure
            // here is logged and sent to handlerDataError.
            try {
                // The response is built by appending to a null String, so it starts with "null"
                final String crappyPrefix = "null";
                if (response.startsWith(crappyPrefix)) {
                    response = response.substring(crappyPrefix.length(), response.length());
                }
                JSONObject json = new JSONObject(response);
                String result = json.getString("data");
                Log.e("result", result + " ");

            } catch (Exception e) {
                Log.e("Error", e.toString());
                handlerDataError.sendEmptyMessage(0);
            }
            return null;
        }

    }

    /**
     * Sends the chosen availability of this address to the server with a PUT and logs the reply's
     * "data" field; the menu icon is changed by the caller, not here.
     */
    @SuppressLint("StaticFieldLeak")
    public class ChangeStatusOnline extends AsyncTask<Boolean, Void, Void> {

        private String response;
        private HttpURLConnection urlConnection;

        @Override
        protected Void doInBackground(Boolean... params) {

            InputStream is = null;
            boolean isOnline = params[0];

            try {

                // addresId comes from GetTitleMain, so the path names the address that Download
                // polls.
                final String urlString = DOMEN + "/partner/address/" + addresId;
                URL url = new URL(urlString);

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(10000 /*milliseconds*/);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-type", "application/json");
                urlConnection.setRequestMethod("PUT");

                final CookieManager msCookieManager = new CookieManager();

                final String COOKIES_HEADER = "Set-Cookie";

                final SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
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
                    urlConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }

                JSONObject jsonParam = new JSONObject();
                // For the offline choice the body is {"is_available":false}.
                jsonParam.put("is_available", isOnline);

                String param2 = jsonParam.toString();

                // The flag is stored before the request is sent, so the local choice is kept even
                // if the PUT fails; a later Download replaces it with the server's value when the
                // two differ.
                final SharedPreferences.Editor editor = mSettings.edit();
                editor.putBoolean(IS_ONLINE_EYE_NAME, isOnline);
                editor.apply();

                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(param2);
                outputStreamWriter.flush();

                // Same stream choice as Exit: success codes read the input stream, all others the
                // error stream.
                int HttpResult = urlConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK || HttpResult == HttpURLConnection.HTTP_CREATED) {
                    is = urlConnection.getInputStream();
                } else {
                    is = urlConnection.getErrorStream();
                }

                InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");

                BufferedReader reader = new BufferedReader(inputStreamReader, 1024);
                String tmp;
                while ((tmp = reader.readLine()) != null) {
                    response = (response + tmp);
                }

                is.close();

            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                handlerDataError.sendEmptyMessage(0);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            try {
                // The response is built by appending to a null String, so it starts with "null"
                final String crappyPrefix = "null";
                if (response.startsWith(crappyPrefix)) {
                    response = response.substring(crappyPrefix.length(), response.length());
                }
                JSONObject json = new JSONObject(response);
                String result = json.getString("data");
                Log.e("result", result + " ");

            } catch (Exception e) {
                Log.e("Error", e.toString());
                handlerDataError.sendEmptyMessage(0);
            }
            return null;
        }
    }


    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string as UTC and formats it in the same pattern in the
     * device's default zone; 08:30:00 UTC becomes 11:30:00 on a device at UTC+3. A string that
     * does not parse yields "".
     */
    public String changeTimeFormat(String oldDateString) {
        String modifiedDate = "";
        try {
            Calendar oldDate = Calendar.getInstance();
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date settingDate = sdf.parse(oldDateString);
            // Calendar.getInstance uses the default zone, so tz is the device's current zone.
            TimeZone tz = TimeZone.getTimeZone(oldDate.getTimeZone().getID());
            final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf2.setTimeZone(tz);
            modifiedDate = sdf2.format(settingDate);
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return modifiedDate;
    }

    /**
     * Starts the repeating offline reminder: the dialog appears as soon as the subscription starts
     * and again every five minutes while isOnlineEye is false. Called from onResume and again from
     * onError, each time replacing subscription.
     */
    private void startPopupShow() {
        Subscriber<Boolean> subscriber = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // On an error the old subscription is ended and a new one is started, so the
                // reminder keeps running.
                if (subscription != null) {
                    subscription.unsubscribe();
                }
                startPopupShow();
            }

            @Override
            public void onNext(Boolean online) {
                // The field is read live instead of the emitted value, because just captured
                // isOnlineEye once at subscribe time and every repeat emits that same old value.
                if (!isOnlineEye) {
                    showChangeOnlinePopup();
                }
            }
        };

        // Re-checks the offline state every 5 minutes
        subscription = Observable.just(isOnlineEye).repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
            @Override
            public Observable<?> call(Observable<? extends Void> observable) {
                // Each completion of just is followed by a re-subscription after the delay, while
                // the first value comes right away; observeOn delivers onNext on the main thread,
                // where the dialog may be shown.
                return observable.delay(5, TimeUnit.MINUTES);
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Builds the non-cancelable offline dialog. Yes turns the point online when a network exists,
     * updating the flag, the icon and the server; Cancel only dismisses it.
     */
    private void preparePopupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setTitle("Ваша точка находится в режиме оффлайн")
                .setMessage("Активировать прием новых заказов?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isOnline()) {
                            // Only sets the flag; the icon update and the PUT below run in either
                            // case, always with true.
                            if (!isOnlineEye) {
                                isOnlineEye = true;
                            }

                            menu.findItem(R.id.action_change).setIcon(R.drawable.ic_remove_red_eye_white_24dp);
                            new ChangeStatusOnline().execute(isOnlineEye);
                        } else {
                            Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        popupDialog = builder.create();
        // The dialog's buttons exist only once it is shown, so their text color is set in this
        // listener.
        popupDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                popupDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#FFFFFF"));
                popupDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFFFF"));
            }
        });
    }

    /**
     * Dismissing first and then showing leaves one visible dialog however often this is called; a
     * finishing activity gets no dialog. When no dialog was built yet, one is built and shown at
     * once.
     */
    private void showChangeOnlinePopup() {
        if (popupDialog != null) {
            if (popupDialog.isShowing()) {
                popupDialog.dismiss();
            }

            if (!this.isFinishing()) {
                popupDialog.show();
            }
        } else {
            preparePopupDialog();
            popupDialog.show();
        }
    }
}
