/*
 * Holds a name plus header and parameter maps. The getters hand out read-only snapshots, and the
 * copy constructor copies headers but shares params with its source, so later parameter changes
 * show in both.
 */
package app.dratebex;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Container for parameters to be added to a request.
 */
public class RequestParams {
    public final String name;
    public Map headers;
    public Map params;

    /**
     * The snapshot iterates in the HashMap's order, not in insertion order.
     */
    public Map getParams() {
        return Collections.unmodifiableMap(new LinkedHashMap(params));
    }

    public Map getHeaders() {
        return Collections.unmodifiableMap(new LinkedHashMap(headers));
    }

    public RequestParams(String name) {
        this.name = name;
        this.headers = new HashMap();
        this.params = new HashMap();
    }

    /**
     * Stores the flag as a Boolean under the key "commit".
     */
    public RequestParams(String name, boolean isNextGame) {
        this.name = name;
        this.headers = new HashMap();
        this.params = new HashMap();
        this.params.put("commit", isNextGame);
    }

    public RequestParams(RequestParams requestParams) {
        this.name = requestParams.name;
        this.headers = new HashMap(requestParams.headers);
        this.params = requestParams.params;
    }
}
