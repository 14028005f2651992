// A plain stand-in for Google Play services, which no registry serves: called members only.
package com.google.android.gms.common.api;

import android.content.Context;

/** A client that connects to nothing. */
public class GoogleApiClient {
    public void connect() {}

    public void disconnect() {}

    public static class Builder {
        public Builder(Context context) {}

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
