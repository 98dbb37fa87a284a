package com.ralmeza.terminal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher. A login saved in the "Login_Password" preferences opens the main screen, otherwise
 * the login screen; this screen itself is closed at once.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences mSettings = getSharedPreferences("Login_Password", Context.MODE_PRIVATE);
        Intent intent;
        if (mSettings.getString("Login", null) != null) {
            intent = new Intent(StartActivity.this, MainActivity.class);
        } else {
            intent = new Intent(StartActivity.this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
