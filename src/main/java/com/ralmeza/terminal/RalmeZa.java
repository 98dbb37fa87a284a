/*
 * Application subclass that, on startup, publishes itself, the application context and a
 * main-thread Handler through static fields, then initializes Firebase and starts Crashlytics
 * through Fabric. The static fields stay null until onCreate has run, so callers must not read
 * them earlier.
 */
package com.ralmeza.terminal;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;

import io.fabric.sdk.android.Fabric;

public class RalmeZa extends MultiDexApplication {

    /**
     * Assigned in onCreate, so getInstance returns the running application.
     */
    private static volatile RalmeZa instance = null;
    public static volatile Handler applicationHandler = null;
    public static volatile Context applicationContext = null;

    public static RalmeZa getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseApp.initializeApp(this);
        applicationContext = getApplicationContext();
        // Bound to the main looper, so any work posted here runs on the UI thread.
        applicationHandler = new Handler(applicationContext.getMainLooper());

        Fabric.with(this, new Crashlytics());
    }

}
