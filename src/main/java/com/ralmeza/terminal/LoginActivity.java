package com.ralmeza.terminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Signs in to the partner API. On success the login, the password and the session cookie (the
 * reply's Set-Cookie header, as the other screens read it back) are saved in the "Login_Password"
 * preferences and the main screen opens.
 */
public class LoginActivity extends AppCompatActivity {

    String DOMEN;
    EditText loginEdit;
    EditText passwordEdit;
    Button buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);
        DOMEN = getResources().getString(R.string.url);

        loginEdit = findViewById(R.id.login);
        passwordEdit = findViewById(R.id.password);
        buttonLogin = findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    new Auth().execute(loginEdit.getText().toString(), passwordEdit.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "Нет соединения интернет!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * POSTs {"login", "password"} to /partner/auth. Only a 200 or 201 counts as signed in.
     */
    @SuppressLint("StaticFieldLeak")
    public class Auth extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                URL url = new URL(DOMEN + "/partner/auth");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-type", "application/json");
                urlConnection.setRequestMethod("POST");

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("login", params[0]);
                jsonParam.put("password", params[1]);

                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                outputStreamWriter.write(jsonParam.toString());
                outputStreamWriter.flush();

                int httpResult = urlConnection.getResponseCode();
                if (httpResult != HttpURLConnection.HTTP_OK && httpResult != HttpURLConnection.HTTP_CREATED) {
                    return false;
                }
                SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("Login", params[0]);
                editor.putString("Password", params[1]);
                editor.putString("Set-Cookie", urlConnection.getHeaderField("Set-Cookie"));
                editor.commit();
                urlConnection.disconnect();
                return true;
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection " + e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean signedIn) {
            if (signedIn) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Неверный логин или пароль!", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(signedIn);
        }
    }
}
