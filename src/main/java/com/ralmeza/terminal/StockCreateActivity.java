/*
 * Builds and submits a discounted-item offer. The screen collects a title, a description, a
 * regular and a discounted price, and a start and end date and time; the text fields are prefilled
 * from the launching intent. Four picker dialogs write into two Calendar fields and refresh
 * underlined labels, and the checkbox switches both dates to the day the screen opened. On
 * confirm, each end's date comes from a Calendar and its time from the label text, is formatted as
 * "yyyy-MM-dd HH:mm", converted to UTC, and posted as JSON by a background AsyncTask with saved
 * session cookies. A success response hands off through a main-thread Handler to StockActivity,
 * while an exception in either stage of the task opens MainActivity.
 */
package com.ralmeza.terminal;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Values read by the background task are copied from the views into String fields in
 * buttonStockConfirmClick before NewStockPosition.execute() is called, so the task never reads the
 * views itself.
 */
public class StockCreateActivity extends AppCompatActivity {
    Button button;
    EditText stockTitleEdit;
    EditText stockDescriptionEdit;
    EditText stockOldPrice; //цена до
    EditText stockNewPrice; //цена после
    /**
     * Snapshots of the form taken on confirm; NewStockPosition sends these, not the live EditText
     * contents.
     */
    String stockTitleEditStr;
    String stockDescriptionEditStr;
    String stockOldPriceStr;
    String stockNewPriceStr;
    /**
     * Taken from the "companyIdStr" intent extra and null if that extra is absent; it is sent as
     * company_id and passed on to StockMenuSectionsActivity and StockActivity.
     */
    String companyIdStr;
    /**
     * Local-time strings built by dataFormatChange on confirm; they are converted to UTC only
     * while the JSON body is built.
     */
    String dataStrFr;
    String dataStrTo;
    TextView currentDate;
    TextView currentTime;
    TextView currentDateTo;
    TextView currentTimeTo;
    CheckBox checkBox;
    /**
     * Loaded from R.string.url in onCreate; the request goes to this value plus
     * "/partner/shop-good", and it is also parsed as the URI the saved cookies are stored under.
     */
    String DOMEN; //адрес с которым работает приложение

    /**
     * All four calendars start at the moment the activity is created. dateAndTime is the start and
     * dateAndTime2 the end; dateAndTimeToday is never changed, so the checkbox can always return
     * to the opening day. Only the date parts of these calendars are submitted, because the time
     * is read back from the labels.
     */
    Calendar dateAndTime = Calendar.getInstance();
    Calendar dateAndTime2 = Calendar.getInstance();
    Calendar dateAndTimeToday = Calendar.getInstance();
    Calendar today = Calendar.getInstance();

    /**
     * The "from" listeners edit the start calendar, the "to" listeners the end calendar; each
     * handler refreshes both labels of its kind from both calendars.
     */
    TimePickerDialog.OnTimeSetListener timeFromListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            dateAndTime.set(Calendar.MINUTE, minute);
            setInitialTime();
        }
    };

    TimePickerDialog.OnTimeSetListener timeToListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            dateAndTime2.set(Calendar.HOUR_OF_DAY, hourOfDay);
            dateAndTime2.set(Calendar.MINUTE, minute);
            setInitialTime();
        }
    };

    DatePickerDialog.OnDateSetListener dateToListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            dateAndTime2.set(Calendar.YEAR, year);
            dateAndTime2.set(Calendar.MONTH, monthOfYear);
            dateAndTime2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setInitialDate();
        }
    };

    DatePickerDialog.OnDateSetListener dateFromListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setInitialDate();
        }
    };

    /**
     * Rewrites both time labels from the calendars, not just the one picked. The labels start as
     * "00:00"/"23:59" while the calendars hold the creation time, so picking a start time of 09:30
     * also replaces the end label's 23:59 with the end calendar's hour and minute, and that
     * replaced text is what gets submitted.
     */
    private void setInitialTime() {

        currentTime.setText(DateUtils.formatDateTime(this,
                dateAndTime.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));
        currentTimeTo.setText(DateUtils.formatDateTime(this,
                dateAndTime2.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));

    }

    /**
     * Opens a 24-hour time picker at the start calendar's hour and minute; the View parameter lets
     * it serve as a click handler.
     */
    public void setTime(View v) {
        new TimePickerDialog(StockCreateActivity.this, timeFromListener,
                dateAndTime.get(Calendar.HOUR_OF_DAY),
                dateAndTime.get(Calendar.MINUTE), true)
                .show();

    }

    public void setTimeTo(View v) {
        new TimePickerDialog(StockCreateActivity.this, timeToListener,
                dateAndTime2.get(Calendar.HOUR_OF_DAY),
                dateAndTime2.get(Calendar.MINUTE), true)
                .show();
    }


    /**
     * Calendar.MONTH and the picker both count months from 0, so the value passes through with no
     * adjustment.
     */
    public void setDateTo(View v) {
        new DatePickerDialog(StockCreateActivity.this, dateToListener,
                dateAndTime2.get(Calendar.YEAR),
                dateAndTime2.get(Calendar.MONTH),
                dateAndTime2.get(Calendar.DAY_OF_MONTH))
                .show();
    }

    public void setDate(View v) {
        new DatePickerDialog(StockCreateActivity.this, dateFromListener,
                dateAndTime.get(Calendar.YEAR),
                dateAndTime.get(Calendar.MONTH),
                dateAndTime.get(Calendar.DAY_OF_MONTH))
                .show();
    }

    /**
     * Like setInitialTime, refreshes both date labels from their calendars on every pick, which
     * also overwrites any "today" text the checkbox had shown.
     */
    private void setInitialDate() {
        currentDate.setText(DateUtils.formatDateTime(this,
                        dateAndTime.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                )
        );
        currentDateTo.setText(DateUtils.formatDateTime(this,
                dateAndTime2.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
        ));
    }
    //преобразовываем дату в пригодный для отправки формат
    public String dataFormatChange(Calendar calendar, String time) {
        // Builds "year-MM-dd time" from the calendar's date and the given time text. MONTH is
        // 0-based, hence the +1, and single digits get a leading zero: month field 2 and day 7
        // with time "23:59" give "<year>-03-07 23:59". The time text is copied unchanged, so it
        // must already read as HH:mm for backChangeTimeFormat to parse it.
        String dateChoise;
        String monthstr;
        String date;
        int month = calendar.get(Calendar.MONTH) + 1;
        int dateint = calendar.get(Calendar.DAY_OF_MONTH);

        if (month < 10) {
            monthstr = "0" + month;
        } else {
            monthstr = month + "";
        }
        if (dateint < 10) date = "0" + dateint;
        else date = dateint + "";
        dateChoise = calendar.get(Calendar.YEAR) + "-" + monthstr + "-" + date
                + " " + time; //получить дату и время из элементов
        return dateChoise;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //orientation of the screen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_stock_create);

        DOMEN = getResources().getString(R.string.url);
        //данные с предыдущей страницы
        Intent intent = getIntent();
        // Optional prefill from the caller: "sale" fills the new (discounted) price and "cost" the
        // old price; a missing extra leaves its field empty.
        String name = intent.getStringExtra("name");
        String description = intent.getStringExtra("description");
        String sale = intent.getStringExtra("sale");
        String cost = intent.getStringExtra("cost");
        companyIdStr = intent.getStringExtra("companyIdStr");
        //экран не гаснет
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //title bar
        final ActionBar actionBar = getSupportActionBar();
        // The home arrow this enables is handled in onOptionsItemSelected, which finishes the
        // activity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        button = findViewById(R.id.buttonStockConfirm);
        stockTitleEdit = findViewById(R.id.stockTitleEdit);
        stockDescriptionEdit = findViewById(R.id.stockDescriptionEdit);
        stockOldPrice = findViewById(R.id.stockOldPrice);
        stockNewPrice = findViewById(R.id.stockNewPrice);
        if (name != null) stockTitleEdit.setText(name);
        if (description != null) stockDescriptionEdit.setText(description);
        if (sale != null) stockNewPrice.setText(sale);
        if (cost != null) stockOldPrice.setText(cost);
        //текущие время и дата
        currentTime = findViewById(R.id.timefr);
        currentTimeTo = findViewById(R.id.timeTo);
        currentDate = findViewById(R.id.dateFr);
        currentDateTo = findViewById(R.id.dateTo);

        // The date labels show the creation day, while the time labels are fixed text rather than
        // calendar values, so a whole-day range is submitted unless a time picker rewrites them.
        setInitialDate();
        currentTime.setText("00:00");
        currentTimeTo.setText("23:59");

        checkBox = findViewById(R.id.checkBox);
        today = dateAndTime;
        underlineText(); //необходимое подчеркивание
        //для обработки чекбокса
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checked, the labels show today's date and a whole-day range; dateAndTime
                // and dateAndTime2 are not changed, and submission then reads today's calendar
                // instead of them.
                if (((CheckBox) v).isChecked()) {
                    currentTime.setText("00:00");
                    currentTimeTo.setText("23:59");
                    currentDate.setClickable(false);
                    currentDate.setText(DateUtils.formatDateTime(StockCreateActivity.this,
                            dateAndTimeToday.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    )
                    );
                    currentDateTo.setClickable(false);
                    currentDateTo.setText(DateUtils.formatDateTime(StockCreateActivity.this,
                            dateAndTimeToday.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    )
                    );
                } else {
                    currentDate.setClickable(true);
                    currentDate.setText(DateUtils.formatDateTime(StockCreateActivity.this,
                            dateAndTime.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    )
                    );
                    currentDateTo.setClickable(true);
                    currentDateTo.setText(DateUtils.formatDateTime(StockCreateActivity.this,
                            dateAndTime2.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    )
                    );
                }

            }

        });

    }

    //обработчик при уходе с экрана
    @Override
    protected void onPause() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //обработчик стелки в actionbar
        int id = item.getItemId();
        // Returning true marks the home press as handled; every other item goes to the superclass.
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void underlineText() {
        // OR-ing in UNDERLINE_TEXT_FLAG keeps whatever paint flags the label already has.
        currentDate.setPaintFlags(currentDate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        currentDateTo.setPaintFlags(currentDateTo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        currentTime.setPaintFlags(currentTime.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        currentTimeTo.setPaintFlags(currentTimeTo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public void buttonStockConfirmClick(View v) { // кнопка добавить карточку акции
        stockTitleEditStr = stockTitleEdit.getText().toString();
        stockDescriptionEditStr = stockDescriptionEdit.getText().toString();
        stockOldPriceStr = stockOldPrice.getText().toString();
        stockNewPriceStr = stockNewPrice.getText().toString();
        //дата и время
        dataStrFr = dataFormatChange(checkBox.isChecked() ? dateAndTimeToday : dateAndTime, currentTime.getText().toString());
        dataStrTo = dataFormatChange(checkBox.isChecked() ? dateAndTimeToday : dateAndTime2, currentTimeTo.getText().toString());
        //проверка на пустоту
        if (stockTitleEditStr.equals("") || stockDescriptionEditStr.equals("") ||
                stockOldPriceStr.equals("") || stockNewPriceStr.equals("")) {
            // Only exactly empty text fails this check; a field holding spaces passes, and the
            // prices are sent as text without any numeric check.
            Toast.makeText(getApplicationContext(), "Не все поля заполненны!",
                    Toast.LENGTH_LONG).show();

        } else {
            //отправка на сервер
            new NewStockPosition().execute();


        }
    }

    //кнопка выбор позиции
    public void stockChoiceClick(View view) {
        // Forwards the company id so the next screen works on the same company.
        Intent intent = new Intent(this, StockMenuSectionsActivity.class);
        intent.putExtra("companyIdStr", companyIdStr);
        startActivity(intent);
    }

    /**
     * Runs the POST off the UI thread; each execute() needs a new instance, and response and
     * urlConnection belong to that instance. Its only UI effects are startActivity calls and the
     * handlerQuit message.
     */
    public class NewStockPosition extends AsyncTask<Void, Void, Void> {
        private String response;
        private HttpURLConnection urlConnection;

        @Override
        protected Void doInBackground(Void... params) {
            int responseCode;
            //отправка и получение данных
            try {
                InputStream is = null;
                // The connection is set up with POST and a JSON content type; setDoOutput(true)
                // below is what allows getOutputStream to be used for the body.
                URL url = new URL(DOMEN + "/partner/shop-good");

                urlConnection = (HttpURLConnection) url.openConnection();
                // тайм аут чтения 10 секунд
                urlConnection.setReadTimeout(10000);
                // Connecting may take up to 15 seconds, separate from the 10-second read limit.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                //установка заголовков
                urlConnection.setRequestProperty("Content-type", "application/json");
                //передача методом POST
                urlConnection.setRequestMethod("POST");

                //работа с cookies
                CookieManager cookieManager = new CookieManager();
                CookieManager msCookieManager = cookieManager;
                final String COOKIES_HEADER = "Set-Cookie";
                SharedPreferences mSettings;
                // The session cookie header text is stored under the key "Set-Cookie" in the
                // private "Login_Password" preferences; an empty string is the default when
                // nothing was saved.
                mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
                String rememberString = mSettings.getString(COOKIES_HEADER, "");

                URI uriToCookie = null;
                try {
                    uriToCookie = new URI(DOMEN);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                // Each parsed cookie is added under the DOMEN URI, then all stored cookies are
                // joined with ";" into one Cookie header; no header is sent if the store ends up
                // empty.
                List<HttpCookie> cookieList = HttpCookie.parse(rememberString);
                for (int i = 0; i < cookieList.size(); i++) {
                    msCookieManager.getCookieStore().add(uriToCookie, cookieList.get(i));
                }
                if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                    urlConnection.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }


                //параметры для запроса
                JSONObject jsonObject = new JSONObject();

                // Both prices go out as JSON strings, and both dates pass through
                // backChangeTimeFormat so the server receives UTC times.
                jsonObject.put("title", stockTitleEditStr);
                jsonObject.put("description", stockDescriptionEditStr);
                jsonObject.put("company_id", companyIdStr);
                jsonObject.put("price", stockOldPriceStr);
                jsonObject.put("discount_price", stockNewPriceStr);
                jsonObject.put("discount_price_from", backChangeTimeFormat(dataStrFr));
                jsonObject.put("discount_price_to", backChangeTimeFormat(dataStrTo));

                String paramsString = jsonObject.toString();

                // No charset is given to the writer, so the body is encoded with the platform
                // default encoding.
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(paramsString);//передача данных
                wr.flush();
                //проверка ответа
                responseCode = urlConnection.getResponseCode();

                // Both 200 and 201 count as success, and only then is is assigned. Any other code
                // leaves is null, so building the reader below throws and control moves to the
                // catch block.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    is = urlConnection.getInputStream();

                } else {
                    urlConnection.getErrorStream();

                }

                //формируем строку
                InputStreamReader isw = new InputStreamReader(is, "UTF-8");


                BufferedReader br = new BufferedReader(isw, 1024);
                String line;
                while ((line = br.readLine()) != null) {
                    // response starts as null, so the first concatenation yields text beginning
                    // with "null"; that prefix is removed before parsing. Lines are joined without
                    // separators.
                    response += line;
                }

                // Queues the jump to StockActivity on the main thread as soon as the body is read,
                // before the JSON below is parsed, so a later parse failure also starts
                // MainActivity.
                handlerQuit.sendEmptyMessage(0);

                is.close();

            } catch (Exception e) {
                // Any failure while connecting, writing or reading is logged and opens
                // MainActivity, and the parsing stage is skipped; the finally block disconnects on
                // both paths.
                Log.e("log_tag", "Error in http connection " + e.toString());

                Intent intent = new Intent(StockCreateActivity.this, MainActivity.class);
                startActivity(intent);
                return null;
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }

            // преобразование в JSON
            try {
                // Strips the "null" left by the first concatenation: a body of {"data":"x"} is
                // accumulated as null{"data":"x"} and restored to {"data":"x"} here.
                String crappyPrefix = "null";
                if (response.startsWith(crappyPrefix)) {
                    response = response.substring(crappyPrefix.length(), response.length());
                }

                JSONObject json = new JSONObject(response);
                // The reply must be a JSON object with a "data" key; if it is missing, getString
                // throws and MainActivity is opened. The value itself is only logged.
                String result = json.getString("data");

                Log.e("result", result + " ");

            } catch (Exception e) {
                Log.e("Error", e.toString());

                Intent intent = new Intent(StockCreateActivity.this, MainActivity.class);
                startActivity(intent);
            }

            return null;
        }

    }

    //преобразуем время из текущего в формат который опознаёт сервер
    public String backChangeTimeFormat(String oldDateString) {
        // Parses the string in the device's default zone, the zone a fresh Calendar reports, and
        // prints the same pattern in UTC. With the device at UTC+3, "<year>-03-07 00:00" becomes
        // "<year>-03-06 21:00". Input must match "yyyy-MM-dd HH:mm", which is the form
        // dataFormatChange produces.
        Calendar oldDate = Calendar.getInstance();
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone(oldDate.getTimeZone().getID()));
        //изначальный формат
        try {
            date = formatter.parse(oldDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final String NEW_FORMAT = "yyyy-MM-dd HH:mm";
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat outputFormat = new SimpleDateFormat(NEW_FORMAT);
        outputFormat.setTimeZone(tz);

        return outputFormat.format(date);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it; this field is
     * initialised as the activity is constructed, so handleMessage runs on the main thread even
     * though the message comes from doInBackground. The message content is ignored, and
     * StockActivity receives the same company id.
     */
    Handler handlerQuit = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(StockCreateActivity.this, StockActivity.class);
            intent.putExtra("companyIdStr", companyIdStr);
            startActivity(intent);
        }
    };
}
