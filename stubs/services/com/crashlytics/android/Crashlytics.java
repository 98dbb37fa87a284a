// Stand-in for the Crashlytics crash-reporting kit (a service that can't be had here): only the
// member that RalmeZa calls. It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
