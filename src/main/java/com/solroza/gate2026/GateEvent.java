/*
 * Holds one event's gate settings and downloaded offline data, and converts them to and from the
 * JSON that GateData stores. fromJson() also accepts alternate key spellings, takes the first
 * non-empty one and clamps both gate values to at least 1. An event counts as loaded only when
 * updateDateMillis exceeds LOADED_THRESHOLD_MILLIS, which the default NOT_LOADED_MILLIS does not.
 */
package com.solroza.gate2026;

import org.json.JSONException;
import org.json.JSONObject;

final class GateEvent {
    static final long NOT_LOADED_MILLIS = 946684800000L;
    static final long LOADED_THRESHOLD_MILLIS = 978307200000L;

    int eventId;
    String eventName = "";
    String companyDomain = "";
    int companyId;
    /**
     * 1 selects offline validation; see isOfflineValidation().
     */
    int validationType;
    int numberOfGates = 1;
    int gateNumber = 1;
    long updateDateMillis = NOT_LOADED_MILLIS;
    String checksum = "";
    /**
     * Comma-separated base-100 barcodes; eventEntries holds one encoded 50-bit entry mask per 50
     * barcodes, as GateValidator reads them.
     */
    String eventBarcodes = "";
    String eventEntries = "";
    long entriesLastUpdate;

    boolean isOfflineValidation() {
        return validationType == 1;
    }

    /**
     * Each field uses the first key name fromJson() tries, so a round trip keeps every field.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("eventId", eventId);
            json.put("eventName", eventName);
            json.put("companyDomain", companyDomain);
            json.put("companyId", companyId);
            json.put("validationType", validationType);
            json.put("numberOfGates", numberOfGates);
            json.put("gateNumber", gateNumber);
            json.put("updateDateMillis", updateDateMillis);
            json.put("checksum", checksum);
            json.put("eventBarcodes", eventBarcodes);
            json.put("eventEntries", eventEntries);
            json.put("entriesLastUpdate", entriesLastUpdate);
        } catch (JSONException ignored) {
        }
        return json;
    }

    static GateEvent fromJson(JSONObject json) {
        GateEvent event = new GateEvent();
        event.eventId = json.optInt("eventId");
        event.eventName = first(json, "eventName", "name");
        event.companyDomain = first(json, "companyDomain", "domain");
        event.companyId = json.optInt("companyId");
        event.validationType = json.optInt("validationType");
        event.numberOfGates = Math.max(1, json.optInt("numberOfGates", 1));
        event.gateNumber = Math.max(1, json.optInt("gateNumber", 1));
        event.updateDateMillis = json.optLong("updateDateMillis", NOT_LOADED_MILLIS);
        event.checksum = first(json, "checksum", "checkSum");
        event.eventBarcodes = first(json, "eventBarcodes", "barcodes", "EventBarcodes");
        event.eventEntries = first(json, "eventEntries", "entries", "EventEntries");
        event.entriesLastUpdate = json.optLong("entriesLastUpdate");
        return event;
    }

    /**
     * Returns "" when none of the names holds a non-empty value.
     */
    private static String first(JSONObject json, String... names) {
        for (String name : names) {
            String value = json.optString(name, "");
            if (!value.isEmpty()) return value;
        }
        return "";
    }
}
