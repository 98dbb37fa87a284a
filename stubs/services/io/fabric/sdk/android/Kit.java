// Stand-in for a Fabric kit (crash-reporting services that can't be had here): the type that
// Fabric.with takes. It does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
