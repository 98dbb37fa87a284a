/*
 * Screen for cancelling one order: the order number arrives as an intent extra, the user taps one
 * of four reason buttons, and a background task sends a PUT to the partner order endpoint with
 * status 4 and that reason text. The click handlers and the task share the activity's number,
 * reason and DOMEN fields, so reason must be set before the task is executed. Cookies saved in
 * shared preferences are attached to the request. If the server answers with status 4, the code
 * and status title go back to the caller with RESULT_OK and the screen closes; on any other status
 * or any error, MainActivity is started instead, with a toast on errors.
 */
package com.ralmeza.terminal;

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
import android.widget.ProgressBar;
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
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CancelActivity extends AppCompatActivity {

    String number;
    String DOMEN;
    String reason;
    TextView cancelButtonImpossible;
    TextView cancelButtonWillClosed;
    TextView cancelButtonNoFreeTables;
    TextView cancelButtonAnother;
    CookieManager msCookieManager = new CookieManager();
    ProgressBar progressBar;

    /**
     * Created on the main thread when the activity is built, so messages sent from the background
     * task are handled there, which lets it show a toast; the message content is ignored.
     */
    Handler handlerNoChangeStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(), "Статус заказа не изменен!", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_cancel);

        // Base address used both to build the request URL and as the URI that stored cookies are
        // filed under.
        DOMEN = getResources().getString(R.string.url);

        // не даем экрану гаснуть
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // включаем кнопку Назад
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // получаем данные
        Intent myIntent = getIntent();
        // Order number, shown in the title and placed directly in the request path, e.g. number
        // 125 gives DOMEN + /partner/shop-order/125.
        number = myIntent.getStringExtra("number");

        setTitle("Заявка "+ number);

        progressBar = findViewById(R.id.progressBarCancel);

        cancelButtonImpossible = findViewById(R.id.cancelButtonImpossible);
        cancelButtonWillClosed = findViewById(R.id.cancelButtonWillClosed);
        cancelButtonNoFreeTables = findViewById(R.id.cancelButtonNoFreeTables);
        cancelButtonAnother = findViewById(R.id.cancelButtonAnother);

        // The four handlers differ only in the reason text. Each disables all four buttons before
        // starting the task, so a second tap cannot send another request; onResume is what enables
        // them again.
        cancelButtonImpossible.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    cancelButtonImpossible.setClickable(false);
                    cancelButtonWillClosed.setClickable(false);
                    cancelButtonNoFreeTables.setClickable(false);
                    cancelButtonAnother.setClickable(false);

                    // Must be set before execute, because doInBackground reads this field when it
                    // builds the request body.
                    reason = "Невозможно приготовить блюдо";

                    new CancelStatusOrder().execute();
                } else Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
            }
        });

        cancelButtonWillClosed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    cancelButtonImpossible.setClickable(false);
                    cancelButtonWillClosed.setClickable(false);
                    cancelButtonNoFreeTables.setClickable(false);
                    cancelButtonAnother.setClickable(false);

                    reason = "Скоро закрываемся";

                    new CancelStatusOrder().execute();
                } else Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
            }
        });

        cancelButtonNoFreeTables.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    cancelButtonImpossible.setClickable(false);
                    cancelButtonWillClosed.setClickable(false);
                    cancelButtonNoFreeTables.setClickable(false);
                    cancelButtonAnother.setClickable(false);

                    reason = "Отсутствуют свободные столики";

                    new CancelStatusOrder().execute();
                } else Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
            }
        });

        cancelButtonAnother.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    cancelButtonImpossible.setClickable(false);
                    cancelButtonWillClosed.setClickable(false);
                    cancelButtonNoFreeTables.setClickable(false);
                    cancelButtonAnother.setClickable(false);

                    reason = "Другое";

                    new CancelStatusOrder().execute();
                } else Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
            }
        });
    }

    // проверка сети
    protected boolean isOnline() {
        String cs = Context.CONNECTIVITY_SERVICE;
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(cs);
        // Returns true whenever the system reports an active network, and the buttons go ahead on
        // that alone.
        if (cm.getActiveNetworkInfo() == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        // Adds the turn-screen-on flag when the screen is left; the keep-screen-on flag from
        // onCreate stays set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-enables the buttons and hides the spinner each time the screen comes to the front,
        // undoing the locking done by a click, for example after the error path has opened
        // MainActivity over it.
        cancelButtonImpossible.setClickable(true);
        cancelButtonWillClosed.setClickable(true);
        cancelButtonNoFreeTables.setClickable(true);
        cancelButtonAnother.setClickable(true);

        progressBar.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            //toolbar, бэконка
            case android.R.id.home:
                // Closes without calling setResult, so the caller gets RESULT_CANCELED and no
                // extras.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // возвращаем данные обратно
    private void deliverResult(String code, String title) {
        // Called from doInBackground only when the server reports status 4; code is then the text
        // "4" and title is the server's order_status_title.
        Intent replyIntent = new Intent();
        replyIntent.putExtra("code", code);
        replyIntent.putExtra("title", title);
        setResult(RESULT_OK, replyIntent);
        finish();
    }

    /**
     * Does all its work in doInBackground, including returning the result or opening MainActivity;
     * there is no onPostExecute, and it reads number, reason and DOMEN from the activity.
     */
    public class CancelStatusOrder extends AsyncTask<Void, Void, Void> {

        private HttpURLConnection urlConnection;
        private String response;

        protected Void doInBackground(Void... params) {
            try {
                InputStream is = null;
                URL url = new URL(DOMEN+"/partner/shop-order/"+ number);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Waits 10 s for data and 15 s to connect; a timeout throws and takes the first
                // catch path below.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-type", "application/json");
                // PUT with a JSON body; setDoOutput allows the body to be written before the
                // response code is read.
                urlConnection.setRequestMethod("PUT");

                // получаем куки
                CookieManager msCookieManager = new CookieManager();
                String COOKIES_HEADER = "Set-Cookie";

                SharedPreferences mSettings = getSharedPreferences("Login_Password", MODE_PRIVATE);
                // Reads the cookie header text saved under the key Set-Cookie in the
                // Login_Password preferences.
                String rememberString = mSettings.getString(COOKIES_HEADER, "");

                // If DOMEN is not a valid URI, the error is only printed and the cookies are
                // stored with a null URI.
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

                // отдаем куки
                if (msCookieManager.getCookieStore().getCookies().size() > 0) {
                    // All stored cookies are sent as one Cookie header, each cookie's toString
                    // form joined with semicolons.
                    urlConnection.setRequestProperty("Cookie",
                            TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }

                //формируем данные
                JSONObject jsonObject = new JSONObject();
                // Status is sent as the string "4" and the reason text as message, e.g.
                // {"order_status":"4","message":"Другое"}.
                jsonObject.put("order_status", "4");
                jsonObject.put("message", reason);
                String paramsString = jsonObject.toString();

                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(paramsString);
                outputStreamWriter.flush();

                // Reading the response code sends the request and waits for the server's answer.
                int responseCode = urlConnection.getResponseCode();

                // если все хорошо - читаем ответ
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    is = urlConnection.getInputStream();

                } else { // если нет, поток остается пустым и срабатывает ошибка
                    urlConnection.getErrorStream();
                }

                // сохраним куки с ответа
                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                List<String> cookiesHeader = headerFields.get(COOKIES_HEADER);
                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        // Only the first cookie parsed from each Set-Cookie line is kept, added
                        // with a null URI to this request's local store.
                        msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                }

                // читаем ответ
                InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(inputStreamReader, 1024);
                // readLine drops line breaks, so a body spread over several lines is joined into
                // one string, which JSON parsing still accepts.
                for (String tmp = reader.readLine(); tmp != null; tmp = reader.readLine())
                    response += tmp;

                is.close();

            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                // Sent to the main-thread handler so the toast is shown on the main thread rather
                // than this background thread.
                handlerNoChangeStatus.sendEmptyMessage(0);

                // After any network or read failure, a toast is shown and MainActivity is started
                // once; nothing is left to parse.
                Intent iGoHome = new Intent(CancelActivity.this, MainActivity.class);
                startActivity(iGoHome);
                return null;
            } finally {
                // Runs on both success and failure, after the stream has been read or the error
                // handled.
                if (urlConnection != null) urlConnection.disconnect();
            }

            // Parsing is reached only after a successful read, since the first catch returns
            // early.
            try {
                // убираем "null" в начале
                String crappyPrefix = "null";
                // The response field starts as null, so the first `+=` in the read loop turns it
                // into the text "null" followed by the body. Stripping exactly that prefix is what
                // makes the result parseable JSON.
                if (response.startsWith(crappyPrefix))
                    response = response.substring(crappyPrefix.length(), response.length());

                // Expects an object with a data member, e.g.
                // {"data":{"order_status":4,"order_status_title":"..."}}.
                JSONObject json = new JSONObject(response);

                int statusCode = json.getJSONObject("data").getInt("order_status");

                // Only status 4 counts as cancelled; with 4, statusCode+"" gives "4" as the code.
                // Any other status opens MainActivity without a toast.
                if (statusCode == 4) deliverResult(statusCode+"", json.getJSONObject("data").getString("order_status_title"));
                else {
                    Intent iGoHome = new Intent(CancelActivity.this, MainActivity.class);
                    startActivity(iGoHome);
                }
            }
            catch (Exception e) {
                // Malformed JSON, a missing data field or a non-numeric order_status end here,
                // with the same toast and jump to MainActivity as a network failure.
                Log.e("Error", e.toString());
                handlerNoChangeStatus.sendEmptyMessage(0);

                Intent iGoHome = new Intent(CancelActivity.this, MainActivity.class);
                startActivity(iGoHome);
            }
            return null;
        }
    }
}
