/*
 * Client for a form-POST JSON service that drives ticket gates. login() must succeed first: it
 * stores the token, handler URL and company id. Every later request except autocomplete() goes
 * through call(), which refuses to run without a handler URL and adds Action and AuthToken to the
 * caller's parameters. postText() form-encodes the map, sends it and returns the reply body, which
 * post() parses as a JSON object. validate() writes its outcome straight into the GateResult it is
 * given.
 */
package com.solroza.gate2026;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class GateApi {
    private static final String LOGIN_URL = "https://www.boxoffice.example/handlers/gate.ashx";

    /**
     * Sent as AuthToken on each request after login; call() sends an empty value while it is null.
     */
    String token;
    /**
     * Endpoint for every request after login; call() throws "Not logged in." while this is null or
     * blank.
     */
    String handlerUrl;
    int companyId;
    /**
     * Holds the Msg of the latest failed reply. Only login() clears it, so after a later
     * successful call it can still show an older failure; autocomplete() and searchTickets() never
     * set it.
     */
    String errorMessage = "";

    /**
     * Posts to LOGIN_URL, or to the system property gate.loginUrl when set. On success it stores
     * the token, handler URL and company id that call() needs. On failure only errorMessage is
     * set, and any earlier token and handler stay in place.
     */
    JSONObject login(String domain, String email, String password) throws Exception {
        // Cleared first so a successful login leaves no message from an earlier failure.
        errorMessage = "";
        Map<String, String> values = map(
                "Action", "GateLogin",
                "Domain", domain,
                "Email", email,
                "Password", password
        );
        JSONObject json = post(System.getProperty("gate.loginUrl", LOGIN_URL), values);
        if (json.optBoolean("Success")) {
            token = json.optString("AuthToken");
            handlerUrl = json.optString("gateHandler").replace("www.boxoffice-dev.example", "192.168.147.2/boxoffice");
            companyId = json.optInt("gateCompanyId");
        } else {
            errorMessage = json.optString("Msg");
        }
        return json;
    }

    /**
     * Returns an empty array when the Events key is missing or not an array; a reply without
     * Success throws instead, with Msg or a fixed text when Msg is empty.
     */
    JSONArray loadEvents() throws Exception {
        JSONObject json = call("GetEvents", map());
        if (!json.optBoolean("Success")) {
            errorMessage = json.optString("Msg");
            throw new IllegalStateException(errorMessage.isEmpty() ? "Error getting list of events." : errorMessage);
        }
        return json.optJSONArray("Events") == null ? new JSONArray() : json.getJSONArray("Events");
    }

    /**
     * Sends "exit" when checkout is true, else "enter", and maps three reply cases onto result:
     * Success with Valid accepts and records the purchase, Success without Valid rejects with no
     * retry, and no Success rejects with retry allowed. Only the first case returns the reply; the
     * other two return null.
     */
    JSONObject validate(boolean checkout, GateEvent event, GateResult result) throws Exception {
        Map<String, String> values = map(
                "Barcode", result.barcode,
                "EventId", String.valueOf(event.eventId),
                "Checksum", nullToEmpty(event.checksum)
        );
        JSONObject json = call(checkout ? "exit" : "enter", values);
        String msg = json.optString("Msg");
        String buyer = json.optString("Buyer");
        boolean success = json.optBoolean("Success");
        boolean valid = json.optBoolean("Valid");

        if (success) {
            if (valid) {
                result.accept(true, buyer, msg);
                // The purchase shortcut is offered only on entry, and only when a confirmation
                // number came back.
                result.setPurchase(json.optString("PurchaseConfNo"), json.optInt("PurchaseSellId"), !checkout);
            } else {
                result.reject(true, buyer, msg, false);
            }
            return valid ? json : null;
        }

        errorMessage = msg;
        // Passing the current name keeps whatever buyer name the row already shows, and retry is
        // allowed so the scan can be sent again.
        result.reject(true, result.name, "Connection error. Retry?", true);
        return null;
    }

    /**
     * Copies Msg into result.message only on success; the reply is returned either way, so callers
     * check Success themselves.
     */
    JSONObject buyerInfo(GateEvent event, GateResult result) throws Exception {
        JSONObject json = call("buyerinfo", map(
                "EventId", String.valueOf(event.eventId),
                "Barcode", result.barcode
        ));
        if (json.optBoolean("Success")) {
            result.message = json.optString("Msg");
        } else {
            errorMessage = json.optString("Msg");
        }
        return json;
    }

    /**
     * Returns the whole reply whether or not Success is set; a failure is recorded only in
     * errorMessage.
     */
    JSONObject download(GateEvent event) throws Exception {
        JSONObject json = call("download", map("EventId", String.valueOf(event.eventId)));
        if (!json.optBoolean("Success")) errorMessage = json.optString("Msg");
        return json;
    }

    JSONObject status(GateEvent event) throws Exception {
        JSONObject json = call("stats", map("EventId", String.valueOf(event.eventId)));
        if (!json.optBoolean("Success")) errorMessage = json.optString("Msg");
        return json;
    }

    /**
     * Skips call(): the term goes into the handler URL's query string, Action and AuthToken go
     * into the form body, and a reply that is not a top-level JSON array throws JSONException.
     */
    JSONArray autocomplete(String term, GateEvent event) throws Exception {
        Uri url = Uri.parse(handlerUrl).buildUpon().appendQueryParameter("term", term).build();
        Map<String, String> values = map(
                "Action", "searchByNameAutoComplete",
                "AuthToken", token,
                "EventId", String.valueOf(event.eventId)
        );
        return new JSONArray(postText(url.toString(), values));
    }

    /**
     * Returns the raw reply without checking Success or setting errorMessage.
     */
    JSONObject searchTickets(GateEvent event, String type, String value) throws Exception {
        return call("search", map(
                "EventId", String.valueOf(event.eventId),
                "Type", type,
                "Value", value
        ));
    }

    /**
     * Mutates the caller's map; because map() keeps insertion order, these two keys are appended
     * after the caller's own keys.
     */
    private JSONObject call(String action, Map<String, String> params) throws Exception {
        if (handlerUrl == null || handlerUrl.trim().isEmpty()) throw new IllegalStateException("Not logged in.");
        params.put("Action", action);
        params.put("AuthToken", token == null ? "" : token);
        return post(handlerUrl, params);
    }

    /**
     * Throws JSONException when a 2xx body is not a JSON object.
     */
    private static JSONObject post(String url, Map<String, String> params) throws Exception {
        return new JSONObject(postText(url, params));
    }

    /**
     * Joins key=value pairs with '&', URI-encoding both sides and sending null values as empty;
     * map("Barcode", "12 3") becomes "Barcode=12%203". Connecting waits up to 15 s and each read
     * up to 30 s.
     */
    private static String postText(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(Uri.encode(entry.getKey()))
                    .append('=')
                    .append(Uri.encode(entry.getValue() == null ? "" : entry.getValue()));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
            writer.write(body.toString());
        }

        int code = connection.getResponseCode();
        // Non-2xx replies are read from the error stream so their body can go into the exception;
        // a reply with no body has no error stream. The reader is closed once read.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        // readLine() drops line breaks, so a multi-line reply comes back joined on one line.
        StringBuilder response = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
            }
        }
        if (code < 200 || code >= 300) {
            throw new IllegalStateException("Status code: " + code + ", Response Phrase: " + connection.getResponseMessage() + ", Body: " + response);
        }
        return response.toString();
    }

    /**
     * Pairs consecutive arguments as key and value in a mutable, insertion-ordered map that call()
     * extends; an odd argument count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, String> map(String... values) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put(values[i], values[i + 1]);
        return result;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
