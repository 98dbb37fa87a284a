// Stand-in for Firebase (an analytics/crash-reporting service that can't be had here): only the
// member that RalmeZa calls. It records nothing and sends nothing.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    /**
     * Ignores the context and returns a new object on every call, unlike Firebase, which keeps one
     * default app built from the app's resources.
     */
    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
