package com.ralmeza.terminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The support chat: the messages kept by the server for this account, oldest first, and a field
 * to send a new one.
 */
public class ChatActivity extends AppCompatActivity {

    String DOMEN;
    ListView listView;
    EditText messageEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_chat);
        DOMEN = getResources().getString(R.string.url);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.listviewChat);
        messageEdit = findViewById(R.id.messageEdit);
        Button buttonSend = findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageEdit.getText().toString().trim();
                if (message.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Введите сообщение!", Toast.LENGTH_LONG).show();
                } else if (isOnline()) {
                    new SendMessage().execute(message);
                } else {
                    Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isOnline()) {
            new GetMessages().execute();
        } else {
            Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Opens a connection to /partner/support-message carrying the saved session cookie.
     */
    private HttpURLConnection openConnection() throws Exception {
        URL url = new URL(DOMEN + "/partner/support-message");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setDoInput(true);
        urlConnection.setRequestProperty("Content-type", "application/json");

        CookieManager msCookieManager = new CookieManager();
        SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
        String rememberString = mSettings.getString("Set-Cookie", "");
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
        return urlConnection;
    }

    @SuppressLint("StaticFieldLeak")
    public class GetMessages extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<String> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpURLConnection conn = openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String inputLine;
                try {
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(response.toString());
                // A null user_id means the session has ended: back to the login screen.
                if (json.isNull("user_id")) {
                    SharedPreferences.Editor editor = getSharedPreferences("Login_Password", Context.MODE_PRIVATE).edit();
                    editor.putString("Login", null);
                    editor.putString("Password", null);
                    editor.apply();
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    finish();
                    return false;
                }
                JSONArray list = json.getJSONObject("data").getJSONArray("support-message");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject message = list.getJSONObject(i);
                    String author = message.getBoolean("is_support") ? "Поддержка: " : "Вы: ";
                    loaded.add(author + message.getString("message"));
                }
                return true;
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                listView.setAdapter(new ArrayAdapter<>(ChatActivity.this, android.R.layout.simple_list_item_1, loaded));
            }
            super.onPostExecute(aBoolean);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class SendMessage extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpURLConnection urlConnection = openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", params[0]);
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                wr.write(jsonObject.toString());
                wr.flush();
                int responseCode = urlConnection.getResponseCode();
                return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED;
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            if (sent) {
                messageEdit.setText("");
                new GetMessages().execute();
            } else {
                Toast.makeText(getApplicationContext(), "Сообщение не отправлено!", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(sent);
        }
    }
}
