// A plain stand-in for Google Play services, which no registry serves: called members only.
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient can be built with. */
public final class Api {
    public Api() {}
}
