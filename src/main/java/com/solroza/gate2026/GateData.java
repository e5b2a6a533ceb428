/*
 * Persists settings, login details and per-event offline data in a private SharedPreferences file,
 * writing each change with apply(). Events are stored as JSON text under keys from eventKey():
 * event() reads and refreshes one, saveEvent() writes it back, offlineEvents() lists those with
 * downloaded data and deleteAllExcept() prunes a company's others. The password is stored only
 * when remembered, AES-encrypted with the key from passwordKey(). encode() and decode() convert
 * numbers to and from the base-100 strings GateValidator keeps in an event's barcode and entry
 * lists.
 */
package com.solroza.gate2026;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class GateData {
    private static final String PREFS = "solroza_gate";
    private static final String PASSWORD_SECRET = "PASSWORD_SECRET_PLACEHOLDER";
    /**
     * encryptPassword() and savedPassword() both use this IV with the same key, which a stored
     * password needs in order to decrypt.
     */
    private static final byte[] PASSWORD_IV = new byte[]{23, 89, 76, 56, 45, 20, 87, 66, 90, -127, -36, 56, 98, 126, 56, -16};
    /**
     * Alphabet of 100 characters whose index is the digit value: encode(12345) splits into digits
     * 1, 23, 45 and gives "1Nj", and decode("1Nj") gives 12345 back.
     */
    static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+=-_)(*&^%$#@!`~[]<>.?{}|;: \u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00a9\u00aa";

    private final SharedPreferences prefs;

    GateData(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" for a missing key, which savedPassword() checks for.
     */
    String get(String key) {
        return prefs.getString(key, "");
    }

    int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    void put(String key, String value) {
        prefs.edit().putString(key, value == null ? "" : value).apply();
    }

    void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * With remember false the stored password is overwritten with "", dropping any earlier one.
     */
    void saveCredentials(String domain, String email, String password, boolean remember) {
        prefs.edit()
                .putString("cDomain", nullToEmpty(domain))
                .putString("cEmail", nullToEmpty(email))
                .putBoolean("rememberPassword", remember)
                .putString("cPassword", remember ? encryptPassword(password) : "")
                .apply();
    }

    /**
     * Any failure, such as bad Base64 or a padding error, returns "", the same as having no saved
     * password.
     */
    String savedPassword() {
        String encoded = get("cPassword");
        if (encoded.isEmpty()) return "";
        try {
            byte[] encrypted = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new IvParameterSpec(PASSWORD_IV));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Overlays the given id, name, domain and company on the stored copy and raises non-positive
     * dates and gate values to their defaults; nothing is saved, and a stored value that is not a
     * JSON object throws JSONException.
     */
    GateEvent event(String domain, int companyId, int id, String name) throws JSONException {
        String raw = prefs.getString(eventKey(domain, id), "");
        GateEvent event = raw.isEmpty() ? new GateEvent() : GateEvent.fromJson(new JSONObject(raw));
        event.eventId = id;
        event.eventName = name;
        event.companyDomain = domain;
        event.companyId = companyId;
        if (event.updateDateMillis <= 0) event.updateDateMillis = GateEvent.NOT_LOADED_MILLIS;
        if (event.numberOfGates <= 0) event.numberOfGates = 1;
        if (event.gateNumber <= 0) event.gateNumber = 1;
        return event;
    }

    /**
     * The key comes from the event's own domain and id, so changing either writes a separate
     * entry.
     */
    void saveEvent(GateEvent event) {
        prefs.edit().putString(eventKey(event.companyDomain, event.eventId), event.toJson().toString()).apply();
    }

    /**
     * Keeps only events past LOADED_THRESHOLD_MILLIS that have barcodes, marks the returned copies
     * for offline validation without storing that, and sorts them by name ignoring case.
     */
    List<GateEvent> offlineEvents(String domain) throws JSONException {
        List<GateEvent> result = new ArrayList<>();
        String prefix = "event_" + nullToEmpty(domain).toLowerCase(Locale.ROOT) + "_";
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith(prefix)) continue;
            String raw = prefs.getString(key, "");
            if (raw == null || raw.isEmpty()) continue;
            GateEvent event = GateEvent.fromJson(new JSONObject(raw));
            if (event.updateDateMillis > GateEvent.LOADED_THRESHOLD_MILLIS && !event.eventBarcodes.isEmpty()) {
                event.validationType = 1;
                result.add(event);
            }
        }
        Collections.sort(result, (a, b) -> a.eventName.compareToIgnoreCase(b.eventName));
        return result;
    }

    /**
     * Scans the events of every domain and removes, in one edit, those of companyId whose id is
     * not in keepIds.
     */
    void deleteAllExcept(int companyId, List<Integer> keepIds) throws JSONException {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith("event_")) continue;
            String raw = prefs.getString(key, "");
            if (raw == null || raw.isEmpty()) continue;
            GateEvent event = GateEvent.fromJson(new JSONObject(raw));
            if (event.companyId == companyId && !keepIds.contains(event.eventId)) editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Builds base-100 digits from least to most significant; a negative number gives a negative
     * index and throws StringIndexOutOfBoundsException.
     */
    static String encode(long number) {
        String result = "";
        while (number >= 100) {
            result = CHARS.charAt((int) (number % 100)) + result;
            number = number / 100;
        }
        return CHARS.charAt((int) number) + result;
    }

    /**
     * An empty string gives 0, and a character outside CHARS counts as digit -1.
     */
    static long decode(String value) {
        long result = 0;
        for (int i = 0; i < value.length(); i++) result = (result * 100) + CHARS.indexOf(value.charAt(i));
        return result;
    }

    private String encryptPassword(String password) {
        if (password == null || password.isEmpty()) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey(), new IvParameterSpec(PASSWORD_IV));
            return Base64.encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * SHA-256 turns the secret into a 32-byte AES key, the same on every call.
     */
    private static SecretKeySpec passwordKey() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return new SecretKeySpec(digest.digest(PASSWORD_SECRET.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /**
     * Lower-casing makes "Acme" and "acme" share one key.
     */
    private static String eventKey(String domain, int eventId) {
        return "event_" + nullToEmpty(domain).toLowerCase(Locale.ROOT) + "_" + eventId;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
