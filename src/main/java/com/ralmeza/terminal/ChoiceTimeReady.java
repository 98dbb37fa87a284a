/*
 * Lets the user choose how many minutes from now an order will be ready, sends that time to the
 * server, and then either returns the server's status to the caller or opens MainActivity.
 * onCreate reads the base URL and the order number from the launching Intent and wires seven
 * buttons: six fixed offsets (5, 10, 15, 30, 45 and 60 minutes) and one that opens a dialog for a
 * typed number of minutes. Each path turns the offset into a UTC timestamp, stores it in the
 * shared preparedAt field, locks every button and starts ChangeStatus. ChangeStatus PUTs that
 * field with the stored session cookies and routes on the reply. onResume re-enables the buttons
 * and hides the progress bar.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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

public class ChoiceTimeReady extends AppCompatActivity {

    /**
     * Base URL from R.string.url. It is the prefix of the request path and also the URI that the
     * restored cookies are filed under.
     */
    String DOMEN;
    ProgressBar progressBar;
    /**
     * Order id from the "number" Intent extra. It is used both in the screen title and as the last
     * segment of the PUT path.
     */
    String number;
    TextView fiveMinute, tenMinute, fifteenMinute, thirtyMinute, fortyFiveMinute, hour, choiceTime;
    /**
     * Written on the UI thread by a click handler or the dialog, then read by ChangeStatus on its
     * worker thread. It holds a "yyyy-MM-dd HH:mm:ss" string already converted to UTC.
     */
    String preparedAt;

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it is bound to the main looper. ChangeStatus posts empty messages to it from its worker
     * thread so that the toast runs on the UI thread. Message contents are ignored.
     */
    Handler handlerNoChangeStatus = new Handler() {
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(), "Статус заказа не изменен!",
                    Toast.LENGTH_LONG).show();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_choice_ready);
        DOMEN=getResources().getString(R.string.url);
        number=getIntent().getStringExtra("number");
        // Keeps the display awake for as long as this window is shown, since the screen waits on
        // user choice and a network round trip.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar=getSupportActionBar();
        // The Up arrow is handled in onOptionsItemSelected, which simply finishes this screen.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Далее устанавливаем имя для ActionBar.
        setTitle("Заявка " + number);
        progressBar = findViewById(R.id.progressBarCancel);
        fiveMinute = findViewById(R.id.five_minute);
        tenMinute = findViewById(R.id.ten_minute);
        fifteenMinute = findViewById(R.id.fifteen_minute);
        thirtyMinute = findViewById(R.id.thirty_minute);
        fortyFiveMinute = findViewById(R.id.fortyfive_minute);
        hour = findViewById(R.id.hour);
        choiceTime = findViewById(R.id.choice_time);

        // Every fixed-offset listener follows the same order: check connectivity, show progress,
        // disable all seven buttons so a second tap cannot start a second request, then set
        // preparedAt and start the task. With no network nothing is locked and only a toast
        // appears.
        fiveMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    fiveMinute.setClickable(false);
                    tenMinute.setClickable(false);
                    fifteenMinute.setClickable(false);
                    thirtyMinute.setClickable(false);
                    fortyFiveMinute.setClickable(false);
                    hour.setClickable(false);
                    choiceTime.setClickable(false);

                    // preparedAt must be set before execute(), because doInBackground reads the
                    // field when it builds the JSON body.
                    preparedAt = backChangeTimeFormat(nowPlusMin(5));
                    new ChangeStatus().execute();
                }else
                    Toast.makeText(getApplicationContext(), "Нет соединения интернет!",
                            Toast.LENGTH_LONG).show();
            }
        });
        // Same sequence as the five-minute button; the listeners differ only in the number passed
        // to nowPlusMin.
        tenMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    fiveMinute.setClickable(false);
                    tenMinute.setClickable(false);
                    fifteenMinute.setClickable(false);
                    thirtyMinute.setClickable(false);
                    fortyFiveMinute.setClickable(false);
                    hour.setClickable(false);
                    choiceTime.setClickable(false);

                    preparedAt = backChangeTimeFormat(nowPlusMin(10));
                    new ChangeStatus().execute();
                }else
                    Toast.makeText(getApplicationContext(), "Нет соединения интернет!",
                            Toast.LENGTH_LONG).show();
            }
        });
        fifteenMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    fiveMinute.setClickable(false);
                    tenMinute.setClickable(false);
                    fifteenMinute.setClickable(false);
                    thirtyMinute.setClickable(false);
                    fortyFiveMinute.setClickable(false);
                    hour.setClickable(false);
                    choiceTime.setClickable(false);

                    preparedAt = backChangeTimeFormat(nowPlusMin(15));
                    new ChangeStatus().execute();
                }else
                    Toast.makeText(getApplicationContext(), "Нет соединения интернет!",
                            Toast.LENGTH_LONG).show();
            }
        });
        thirtyMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    fiveMinute.setClickable(false);
                    tenMinute.setClickable(false);
                    fifteenMinute.setClickable(false);
                    thirtyMinute.setClickable(false);
                    fortyFiveMinute.setClickable(false);
                    hour.setClickable(false);
                    choiceTime.setClickable(false);

                    preparedAt = backChangeTimeFormat(nowPlusMin(30));
                    new ChangeStatus().execute();
                }else
                    Toast.makeText(getApplicationContext(), "Нет соединения интернет!",
                            Toast.LENGTH_LONG).show();
            }
        });
        fortyFiveMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    fiveMinute.setClickable(false);
                    tenMinute.setClickable(false);
                    fifteenMinute.setClickable(false);
                    thirtyMinute.setClickable(false);
                    fortyFiveMinute.setClickable(false);
                    hour.setClickable(false);
                    choiceTime.setClickable(false);

                    preparedAt = backChangeTimeFormat(nowPlusMin(45));
                    new ChangeStatus().execute();
                }else
                    Toast.makeText(getApplicationContext(), "Нет соединения интернет!",
                            Toast.LENGTH_LONG).show();
            }
        });
        // One hour goes through the same minute arithmetic as 60 minutes.
        hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    fiveMinute.setClickable(false);
                    tenMinute.setClickable(false);
                    fifteenMinute.setClickable(false);
                    thirtyMinute.setClickable(false);
                    fortyFiveMinute.setClickable(false);
                    hour.setClickable(false);
                    choiceTime.setClickable(false);

                    preparedAt = backChangeTimeFormat(nowPlusMin(60));
                    new ChangeStatus().execute();
                }else
                    Toast.makeText(getApplicationContext(), "Нет соединения интернет!",
                            Toast.LENGTH_LONG).show();
            }
        });
        choiceTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom-time button locks the buttons and shows progress before the dialog
                // opens. The dialog then either starts the task or leaves for MainActivity, and
                // the buttons become clickable again only through onResume.
                if (isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    fiveMinute.setClickable(false);
                    tenMinute.setClickable(false);
                    fifteenMinute.setClickable(false);
                    thirtyMinute.setClickable(false);
                    fortyFiveMinute.setClickable(false);
                    hour.setClickable(false);
                    choiceTime.setClickable(false);
                    alertDialog();
                }else
                    Toast.makeText(getApplicationContext(), "Нет соединения интернет!",
                            Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Returns true as soon as the system reports any active network, without further checks on
     * that network's state.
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

    @Override
    protected void onPause() {
        // Adds the turn-screen-on flag to the window whenever the activity leaves the foreground;
        // nothing in this class clears either window flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs after onCreate on first start and again on every return to this screen, for example
        // back from MainActivity. This makes it the single place that unlocks the buttons and
        // hides the progress bar after a request or a dialog path.
        fiveMinute.setClickable(true);
        tenMinute.setClickable(true);
        fifteenMinute.setClickable(true);
        thirtyMinute.setClickable(true);
        fortyFiveMinute.setClickable(true);
        hour.setClickable(true);
        choiceTime.setClickable(true);
        progressBar.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Идентификатор нажатого пункта.
        int id = item.getItemId();

        // Finishing here sets no result, so the caller gets the default canceled result; only
        // deliverResult sets RESULT_OK.
        switch (id) {
            // Нажата кнопка "Домой".
            case android.R.id.home:
                // Здесь могут быть дополнительные действия, в частности, если MainActivity
                // имеет не стандартное положение в иерархии активити приложения.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inflates alert_dialog_view and reads the minutes from its input_text field. Because the
     * dialog is not cancelable, back and outside taps do nothing, and the user must choose OK or
     * Отмена.
     */
    public void alertDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(ChoiceTimeReady.this);
        View promptsView = layoutInflater.inflate(R.layout.alert_dialog_view, null);
        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(ChoiceTimeReady.this);
        // Установка view для AlertDialog
        mDialogBuilder.setView(promptsView);
        // Поле ввода количества минут
        final EditText userInput = promptsView
                .findViewById(R.id.input_text);
        // Настройка диалога
        mDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The entered text is taken as a whole number of minutes to add to
                                // the current time; anything else is taken as Cancel below.
                                try {
                                    // Example: "20" typed at 14:05:00 local time gives
                                    // nowPlusMin(20) = "… 14:25:00", which is then converted to
                                    // UTC. A negative entry such as "-5" also parses and yields a
                                    // time in the past. Empty text or a value beyond int range
                                    // throws NumberFormatException.
                                    preparedAt = backChangeTimeFormat(nowPlusMin(Integer.valueOf(userInput.getText().toString())));
                                    new ChangeStatus().execute();
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getApplicationContext(), "Статус заказа не изменен!",
                                            Toast.LENGTH_LONG).show();
                                    // Opens MainActivity without finishing this activity, so this
                                    // screen stays in the back stack with its buttons locked until
                                    // it resumes.
                                    startActivity(new Intent(ChoiceTimeReady.this, MainActivity.class));
                                }

                            }
                        })
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Dismisses the dialog before showing the toast and moving on to
                                // MainActivity.
                                dialog.cancel();
                                Toast.makeText(getApplicationContext(), "Статус заказа не изменен!",
                                        Toast.LENGTH_LONG).show();
                                Intent intent =new Intent(ChoiceTimeReady.this, MainActivity.class);
                                startActivity(intent);
                            }
                        });
        // Создаем AlertDialog
        AlertDialog alertDialog = mDialogBuilder.create();
        // Отображаем AlertDialog
        alertDialog.show();
    }

    /**
     * Adds plusMin minutes to the current local time and formats the result to whole seconds.
     * Calendar rolls over days and months, so 23:50:30 plus 15 gives 00:05:30 on the next day, and
     * a negative plusMin moves back.
     */
    public String nowPlusMin(int plusMin)     {
        Calendar calendar= Calendar.getInstance();
        calendar.add(Calendar.MINUTE, plusMin);
        Date datenew = calendar.getTime();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat destFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return  destFormat.format(datenew);
    }

    /**
     * Reads a local wall-clock string and re-formats it in UTC. Example: on a device at UTC+3, "…
     * 14:25:00" becomes "… 11:25:00", and the day shifts back when the local hour is below 3.
     */
    public String backChangeTimeFormat(String oldDateString){
        Calendar oldDate;
        Date parsed = null;
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        oldDate=Calendar.getInstance();

        // Makes the parser use the device's current zone, so the string from nowPlusMin is read
        // back in the same zone it was written in.
        sourceFormat.setTimeZone(TimeZone.getTimeZone(oldDate.getTimeZone().getID()));
        try
        {
            parsed = sourceFormat.parse(oldDateString);
        }
        catch (ParseException e)
        {
            // Every caller passes a string from nowPlusMin, which uses the same pattern, so
            // parsing succeeds on these paths.
            e.printStackTrace();
        }

        TimeZone tz = TimeZone.getTimeZone("UTC");
        @SuppressLint("SimpleDateFormat") SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        destFormat.setTimeZone(tz);

        return destFormat.format(parsed);
    }

    /**
     * Hands the server's status code and title back to the activity that started this one as
     * String extras under "code" and "title" with RESULT_OK, then closes this screen.
     */
    private void deliverResult(String code, String title) {
        Intent intent = new Intent();
        intent.putExtra("code", code);
        intent.putExtra("title", title);
        setResult(RESULT_OK, intent);
        ChoiceTimeReady.this.finish();
    }

    /**
     * Sends a PUT to /partner/shop-order/{number} with order_status "5" and prepared_at set to the
     * UTC time in preparedAt. It reads the reply and routes on the order_status the server returns.
     * UI work from this background thread goes through handlerNoChangeStatus, startActivity or
     * deliverResult.
     */
    public class ChangeStatus extends AsyncTask<Void, Void, Void> {
        /**
         * Kept as a field so the finally block can disconnect it on both the success path and the
         * early-return path.
         */
        private HttpURLConnection urlConnection;
        /**
         * Starts as null and is built by string concatenation, which is why the parsing step
         * strips a leading "null".
         */
        private String response;

        @Override
        protected Void doInBackground(Void... params) {
            InputStream is = null;
            try {
                // класс java.net.URL обеспечивает высокоуровневый доступ к ресурсам с URL (Uniform Resource Locator).
                // The class URL represents a Uniform Resource Locator, a pointer to a resource on the World Wide Web.
                URL url = new URL(DOMEN + "/partner/shop-order/" + number);
                //openConnection () -Returns a URLConnection instance that represents a connection to the remote object referred to by the URL.
                urlConnection = (HttpURLConnection) url.openConnection();
                // Read timeout 10 s, connect timeout 15 s. Exceeding either throws into the catch
                // block, which shows the "not changed" toast.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                //        --- Content-Type-----
                urlConnection.setRequestProperty("Content-type", "application/json");
                urlConnection.setRequestMethod("PUT");

                // Session cookies are rebuilt from the raw Set-Cookie value saved in the
                // "Login_Password" preferences. They are parsed into HttpCookie objects, added to
                // a fresh store under DOMEN, and sent as a single Cookie header joined with ";".
                java.net.CookieManager msCookieManager = new java.net.CookieManager();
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
                List<HttpCookie> cookieList= HttpCookie.parse(rememberString);
                //----------Load Cookies to CookieStore----------------------
                for (int i = 0; i < cookieList.size(); i++) {
                    msCookieManager.getCookieStore().add(uriToCookie, cookieList.get(i));
                }

                //----------Adjust cookies---------------------------------
                if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                    //while joining the Cookies, use ',' or ';' as needed. Most of the server are using ';'
                    urlConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }


                // The body looks like {"order_status":"5","prepared_at":"… 11:25:00"}, with the
                // status sent as a string and the time as the UTC value from preparedAt.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("order_status","5");
                jsonObject.put("prepared_at",preparedAt);
                String paramsString = jsonObject.toString();
                OutputStreamWriter wr= new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(paramsString);
                wr.flush();
                // getResponseCode sends the request and waits for the reply. Only 200 and 201
                // assign the input stream. For any other status, is stays null, so the reader
                // below throws and control reaches the catch block.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {   //success
                    is = urlConnection.getInputStream();
                } else {   // error connection
                    urlConnection.getErrorStream();
                }
                InputStreamReader isw = new InputStreamReader(is, "UTF-8");

                BufferedReader reader = new BufferedReader(isw, 1024);
                String tmp="";
                // readLine drops line breaks, so a body spread over several lines is joined into
                // one string before JSON parsing.
                while ((tmp=reader.readLine())!=null){
                    response = (response +tmp);
                }
                is.close();

            } catch (Exception e) {
                // Any network or I/O failure shows the "not changed" toast and opens MainActivity
                // once; nothing is left to parse.
                Log.e("log_tag", "Error in http connection " + e.toString());
                handlerNoChangeStatus.sendEmptyMessage(0);
                Intent intent =new Intent(ChoiceTimeReady.this, MainActivity.class);
                startActivity(intent);
                return null;
            } finally {
                // Runs on both the normal path and the early return from the catch block, so the
                // connection is released before any JSON is parsed.
                if (urlConnection != null) urlConnection.disconnect();
            }
            try {
                JSONObject json = null;
                // the response starts with "null" because it is built by concatenating onto a null string
                String crappyPrefix = "null";
                if(response.startsWith(crappyPrefix)) {
                    response = response.substring(crappyPrefix.length(), response.length());
                }
                json = new JSONObject(response);
                // The reply must contain a "data" object holding an integer order_status. A
                // missing key or a non-JSON body throws into the catch below.
                int code = json.getJSONObject("data").getInt("order_status");
                // Only status 9 returns a result to the caller. Example:
                // {"data":{"order_status":9,"order_status_title":"X"}} leads to deliverResult("9",
                // "X"). Any other status opens MainActivity with no toast and leaves this activity
                // in the back stack.
                if (code == 9) {
                    deliverResult(code + "", json.getJSONObject("data").getString("order_status_title"));
                } else{
                    Intent intent =new Intent(ChoiceTimeReady.this, MainActivity.class);
                    startActivity(intent);
                }
            }catch (Exception e) {
                // A parse failure shows the same "not changed" toast and opens MainActivity.
                Log.e("Error", e.toString());
                handlerNoChangeStatus.sendEmptyMessage(0);
                Intent intent =new Intent(ChoiceTimeReady.this, MainActivity.class);
                startActivity(intent);

            }
            return null;

        }


    }

}
