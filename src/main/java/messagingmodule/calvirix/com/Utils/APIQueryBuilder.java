/*
 * Builds API request URLs of the form scheme+url/FleetWebClient/API/controller/apiKey/action, with
 * an optional query string of key=value pairs. The chained setters and add() fill the fields, and
 * toString() checks that the four path parts are set before it formats the URL.
 */
package messagingmodule.calvirix.com.Utils;

import com.calvirix.driverlog.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class APIQueryBuilder {
    String url;
    String controller;
    String apiKey;
    String action;
    /**
     * A HashMap, so the order of query parameters is not fixed, and adding a key that already
     * exists replaces its value.
     */
    HashMap<String, String> map = new HashMap<>();

    public APIQueryBuilder(String url, String controller, String apiKey, String action) {
        setUrl(url).setController(controller).setApiKey(apiKey).setAction(action);
    }

    public APIQueryBuilder setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public APIQueryBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public APIQueryBuilder setController(String controller) {
        this.controller = controller;
        return this;
    }

    public APIQueryBuilder setAction(String action) {
        this.action = action;
        return this;
    }

    public APIQueryBuilder add(String key, String value) {
        map.put(key, value);
        return this;
    }

    String getQuery() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Keys and values are added exactly as given, with no URL encoding.
            sb.append(String.format("%s%s=%s", first ? "" : "&", entry.getKey(), entry.getValue()));
            first = false;
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // toString throws a RuntimeException for a null or empty url, controller, apiKey or
        // action, checked in that order.
        if (Utils.isNullOrEmpty(url))
            throw new RuntimeException("No Url");
        if (Utils.isNullOrEmpty(controller))
            throw new RuntimeException("No Controller");
        if (Utils.isNullOrEmpty(apiKey))
            throw new RuntimeException("No ApiKey");
        if (Utils.isNullOrEmpty(action))
            throw new RuntimeException("No Action");

        String query = getQuery();

        return String.format("%s/FleetWebClient/API/%s/%s/%s%s", formatUrlScheme(url), controller, apiKey, action, Utils.isNullOrEmpty(query) ? "" : "?" + query);
    }

    static String formatUrlScheme(String url) {
        // Any value that starts with "http", including "https", is kept unchanged; otherwise https
        // is assumed.
        if (url.startsWith("http")) return url;
        return "https://" + url;
    }
}
