// Stand-in for Fabric (the crash-reporting services' starter, which can't be had here): only the
// member that RalmeZa calls. It starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Ignores the kits and returns a new object on every call, unlike Fabric, which keeps one
     * shared instance.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
