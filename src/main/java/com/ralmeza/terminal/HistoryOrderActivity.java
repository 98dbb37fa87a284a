/*
 * Shows one finished order: it reads parallel item lists and the order's fields from the launching
 * Intent, lists only the items whose order number matches this order, and puts their total in a
 * list footer. The header shows a status label, a converted date and a message. A background
 * GetData task then fetches the user's profile, using the stored cookies, to fill in the name and
 * avatar. onCreate calls initUI first, because listViewInit reads the lists and number that initUI
 * loads, and GetData last, because its result goes into views that initUI finds.
 */
package com.ralmeza.terminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class HistoryOrderActivity extends AppCompatActivity {
    /**
     * Keys for each row map, passed to SimpleAdapter as "from" so that each one lands in the
     * matching view ID; ATRIBUTE_NAME_0 holds the item count, not a time.
     */
    final String ATRIBUTE_NAME_1 = "name1";
    final String ATRIBUTE_NAME_2 = "name2";
    final String ATRIBUTE_NAME_0 = "time";
    final String ATRIBUTE_NAME_3 = "price";
    /**
     * Parallel lists that share one index per item; initUI replaces these empty lists with the
     * Intent's lists, and those are null when an extra is absent.
     */
    ArrayList<String> idItems = new ArrayList<>();
    ArrayList<String> titleItems = new ArrayList<>();
    ArrayList<String> countItems = new ArrayList<>();
    ArrayList<String> itemOrderNumber = new ArrayList<>();
    ArrayList<String> price = new ArrayList<>();
    ArrayList<String> discountPrice = new ArrayList<>();
    ArrayList<String> description = new ArrayList<>();

    /**
     * DOMEN is the base URL from resources, used both for the profile request and as the URI the
     * cookies are stored under.
     */
    private String orderTypeStr, updated, message, DOMEN;
    String userID;
    private String number = "";
    private TextView getOrderTypeTV, messageTV, updatedTV, nameUsertext;
    private ImageView imageUserView, imageView;

    CookieManager msCookieManager;
    private String nameText, imageUrl;
    ProgressBar progressBarOrder;
    /**
     * Running total of the shown items, reset to zero at the start of listViewInit.
     */
    Double summ;
    View footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Вертикальный режим экрана
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_order_history);

        DOMEN = getResources().getString(R.string.url);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initUI();

        listViewInit();

        new GetData().execute();

    }

    public void initUI() {
        msCookieManager = new CookieManager();

        Intent intent = getIntent();
        idItems = intent.getStringArrayListExtra("idItems");
        titleItems = intent.getStringArrayListExtra("titleItems");
        countItems = intent.getStringArrayListExtra("countItems");
        itemOrderNumber = intent.getStringArrayListExtra("itemOrderNumber");
        price = intent.getStringArrayListExtra("price");
        discountPrice = intent.getStringArrayListExtra("discountPrice");
        description = intent.getStringArrayListExtra("descriptionItems");
        userID = intent.getStringExtra("userid");

        number = intent.getStringExtra("number");
        orderTypeStr = intent.getStringExtra("orderTypeStr");
        updated = intent.getStringExtra("updated");
        message = intent.getStringExtra("message");

        // get the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        imageView = findViewById(R.id.image);
        progressBarOrder = findViewById(R.id.progressBarOrder);

        //Получаем названия Tv
        getOrderTypeTV = findViewById(R.id.textHistoryOrderStatus);
        updatedTV = findViewById(R.id.textHistoryOrderDate);
        messageTV = findViewById(R.id.textHistoryOrderWhy);

        // orderTypeStr must not be null, since a switch on a null String throws; codes other than
        // the three mapped ones show an empty label.
        getOrderTypeTV.setText(orderStatusName(orderTypeStr));
        // changeTimeFormat gives an empty string when the text cannot be parsed.
        updatedTV.setText(changeTimeFormat(updated));
        messageTV.setText(message);

        setTitle("Заявка " + number);

        imageViewVisible();

        //Получаем название и изображение профиля
        nameUsertext = findViewById(R.id.nameUser);
        imageUserView = findViewById(R.id.imageUser);
    }

    public void listViewInit() {
        //Формируем массив данных для view
        ArrayList<Map<String, String>> data = new ArrayList<>(
                1);
        Map<String, String> m;
        summ = 0.0;
        // idItems sets the count, so every other list must be at least that long; only the items
        // whose itemOrderNumber equals this order's number become rows.
        for (int i = 0; i < idItems.size(); i++) {
            if (itemOrderNumber.get(i).equals(number)) {
                m = new HashMap<>();
                m.put(ATRIBUTE_NAME_1, titleItems.get(i));
                m.put(ATRIBUTE_NAME_2, description.get(i));
                m.put(ATRIBUTE_NAME_0, countItems.get(i));
                // A real discountPrice takes the place of the normal price for both the label and
                // the total. Example: discount "90", count "2" gives "x 90₽" and adds 180 to the
                // sum. An item without a discount ("0.0") shows and counts its price.
                if (!discountPrice.get(i).equals("") && Double.valueOf(discountPrice.get(i)) > 0) {
                    m.put(ATRIBUTE_NAME_3,"x " + discountPrice.get(i) + "₽");
                    summ = summ + Double.valueOf(discountPrice.get(i)) * Double.valueOf(countItems.get(i));
                } else {
                    m.put(ATRIBUTE_NAME_3,"x " + price.get(i) + "₽");
                    summ = summ + Double.valueOf(price.get(i)) * Double.valueOf(countItems.get(i));
                }
                    data.add(m);
            }
        }
        // массив имен атрибутов, из которых берутся данные
        String[] from = {ATRIBUTE_NAME_1, ATRIBUTE_NAME_2, ATRIBUTE_NAME_0, ATRIBUTE_NAME_3};
        // массив ID View-компонентов, в которые надо вставлять данные
        int[] to = {R.id.orderTextview, R.id.orderTextview1, R.id.orderTextview2, R.id.text_price};

        // создаем адаптер
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.order_item, from, to);

        // Returning false lets SimpleAdapter still do its normal text binding; the binder only
        // makes the price view visible. view.findViewById returns the view itself when its own ID
        // matches, so the check is true only for the price TextView.
        SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // показываем поле цены, если это оно
                if (view.equals(view.findViewById(R.id.text_price))) {
                    TextView priceTextView = view.findViewById(R.id.text_price);
                    priceTextView.setVisibility(View.VISIBLE);
                }
                return false;
            }
        };

        adapter.setViewBinder(binder);

        ListView lvCart = findViewById(R.id.listviewOrderPage);

        // The footer is added before setAdapter, which ListView on older platform releases
        // requires; it is inflated against lvCart without attaching, so its layout params fit the
        // list.
        footer = getLayoutInflater().inflate(R.layout.footer_order, lvCart, false);
        lvCart.addFooterView(footer);

        TextView summTextView = footer.findViewById(R.id.summ);
        // "#0.00" always keeps two decimals and at least one whole digit, so 0.0 shows as "0.00₽".
        String summText = new DecimalFormat("#0.00").format(summ);
        summTextView.setText(summText + "₽");
        // присваиваем адаптер списку
        lvCart.setAdapter(adapter);
    }

    @Override
    protected void onPause(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // onCreate has already run, so progressBarOrder is set here; the bar is hidden each time
        // the screen resumes.
        progressBarOrder.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();

        switch (id){
            //при нажатии на кнопку выхода, закрываем страницу и возвращаемся в главный экран
            case android.R.id.home:
                // The Up button just closes this screen and returns to the one below it on the
                // back stack.
                HistoryOrderActivity.this.finish();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void imageViewVisible () {
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a status code string to its Russian label: "2" cancelled by the user, "4" cancelled by
     * the company, "7" handed over; anything else gives "".
     */
    public String orderStatusName (String orderStatus) {
        String orderStatusStr = "";
        switch (orderStatus) {
            case "2":
                orderStatusStr = "Отменен пользователем";
                break;
            case "4":
                orderStatusStr = "Отменен компанией";
                break;
            case "7":
                orderStatusStr = "Заказ выдан";
                break;
        }
        return orderStatusStr;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC and reformats it as day, full month name and time in the
     * device's default time zone, with the month name taken from the default locale; a
     * ParseException is only printed and gives "".
     */
    public String changeTimeFormat (String oldDateString) {

        String tempResult = "";

        try {
            Calendar oldDate = Calendar.getInstance();
            SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            oldFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = oldFormat.parse(oldDateString);

            final TimeZone tz;
            // The zone comes from a fresh Calendar, which is the device's default zone.
            tz = TimeZone.getTimeZone(oldDate.getTimeZone().getID());

            SimpleDateFormat newFormat = new SimpleDateFormat("dd MMMM HH:mm");
            newFormat.setTimeZone(tz);

            tempResult = newFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tempResult;
    }

    /**
     * A non-static inner task, so it holds the activity; doInBackground writes nameText and
     * imageUrl on the worker thread, and onPostExecute reads them on the UI thread after it
     * finishes.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetData extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean res;
            try {
                // Example: with userID "15" the path ends in "/partner/user/15?extend=image",
                // asking the server to include the image object.
                String urlString = DOMEN + "/partner/user/" + userID + "?extend=image";
                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();
                // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoInput(true);

                conn.setRequestProperty("Content-type", "application/json");

                // The header name doubles as the SharedPreferences key under which the raw cookie
                // string was saved; if HttpCookie.parse rejects that string, the outer catch makes
                // the task return false.
                String COOKIES_HEADER = "Set-Cookie";
                SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
                String rawCookies = mSettings.getString(COOKIES_HEADER, "");

                URI uriToCookie = null;

                try {
                    // If DOMEN is not a valid URI, uriToCookie stays null and the cookies are
                    // added under a null URI.
                    uriToCookie = new URI(DOMEN);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                List<HttpCookie> listHttpCookies = HttpCookie.parse(rawCookies);

                for (int j = 0; j < listHttpCookies.size(); j++) {
                    msCookieManager.getCookieStore().add(uriToCookie, listHttpCookies.get(j));
                }
                if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                    // Each stored cookie is turned into text by its toString and joined with ";"
                    // into one Cookie header; this must happen before getInputStream, which sends
                    // the request.
                    conn.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();
                try {
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    in.close();
                }
                String result = response.toString();
                JSONObject rootJsonObject = new JSONObject(result);

                // getJSONObject throws when "data" is missing, so the request is then treated as
                // failed, and jsonObject is non-null past this line.
                JSONObject jsonObject = rootJsonObject.getJSONObject("data");

                // user_id is checked on the root object, not inside data; when it is null or
                // absent, the saved Login and Password are cleared, LoginActivity is opened and
                // this screen finishes, yet the method still goes on to read the name fields
                // below.
                if (jsonObject != null && rootJsonObject.isNull("user_id")) {
                    SharedPreferences.Editor userEditor = mSettings.edit();

                    userEditor.putString("Login", null);
                    userEditor.putString("Password", null);

                    userEditor.apply();

                    Intent i = new Intent(getApplicationContext(),
                            com.ralmeza.terminal.LoginActivity.class);
                    startActivity(i);
                    finish();
                }

                //Достаем имя и фамилию
                nameText = jsonObject.getString("first_name") + " " + jsonObject.getString("last_name");
                // image_id must be numeric or a NumberFormatException ends the task as failed;
                // when it is 0 or less, imageUrl keeps its earlier value, null on a first load.
                int imageCheck = Integer.valueOf (jsonObject.getString("image_id"));

                if (imageCheck > 0) {
                    JSONObject imageObject = jsonObject.getJSONObject("image");
                    imageUrl = imageObject.getString("url");
                }


                // Reaching here means every JSON read succeeded; any exception above, whether
                // network, JSON or number, is logged and gives false instead.
                res = true;

            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection "+e.toString());
                res = false;
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Only a successful fetch updates the views: the name is set, and Picasso loads the
            // avatar resized to 70 by 70 pixels and center-cropped, showing the placeholder
            // drawable if the load fails.
            if (aBoolean) {
                nameUsertext.setText(nameText);
                Picasso.with(imageUserView.getContext())
                        .load(imageUrl)
                        .resize(70, 70)
                        .centerCrop()
                        .error(R.drawable.placeholder)
                        .into(imageUserView);
            }
            super.onPostExecute(aBoolean);
        }
    }
}
