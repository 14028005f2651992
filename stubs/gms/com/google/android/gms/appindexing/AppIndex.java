// A plain stand-in for Google's app indexing, which no registry serves: called members only.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/** App indexing that records nothing: start and end of a view are accepted and dropped. */
public final class AppIndex {
    public static final Api API = new Api();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static final class AppIndexApi {
        public void start(GoogleApiClient client, Action action) {}

        public void end(GoogleApiClient client, Action action) {}
    }
}
