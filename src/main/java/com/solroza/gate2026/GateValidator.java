/*
 * Checks scanned barcodes offline against an event's encoded barcode list and records entries and
 * exits as bits. load() must run before validate(), barcodeExists() or the counters;
 * gatePartitionText() calls it itself. List position i maps to bit 49 - i % 50 of the 50-bit mask
 * in entries[i / 50]. validate() flips that bit and writes the joined masks back to
 * event.eventEntries, which GateData.saveEvent() must store for the change to persist.
 */
package com.solroza.gate2026;

import java.util.Arrays;

final class GateValidator {
    private String[] barcodes = new String[0];
    private String[] entries = new String[0];
    private boolean offline;
    private int minGate = 1;
    private int maxGate = 10;
    private int gatesPerPartition = 10;

    void load(GateEvent event) {
        barcodes = split(event.eventBarcodes);
        entries = split(event.eventEntries);
        offline = event.isOfflineValidation();
        minGate = 1;
        maxGate = 10;
        gatesPerPartition = 10;

        if (offline) {
            // Splits the ten marker values between gates: with 3 gates, round(10 / 3) = 3 each, so
            // gate 2 gets 4 to 6 and gate 3 gets 7 to 9, widened to 10 as the last gate; a gate
            // starting past 10 gets 0 to 0.
            gatesPerPartition = (int) Math.round(10.0 / event.numberOfGates);
            minGate = (event.gateNumber - 1) * gatesPerPartition + 1;
            maxGate = minGate + gatesPerPartition - 1;
            if (event.numberOfGates == event.gateNumber) maxGate = 10;
            if (minGate > 10) {
                minGate = 0;
                maxGate = 0;
            }
        }
    }

    /**
     * Compares encoded forms, so leading zeros are ignored; a non-numeric barcode returns false.
     */
    boolean barcodeExists(String barcode) {
        try {
            return Arrays.asList(barcodes).contains(GateData.encode(Long.parseLong(barcode)));
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Unlike barcodeExists(), a non-numeric barcode throws NumberFormatException here. Results are
     * final only in offline mode, and no reject changes the entries.
     */
    OfflineResult validate(GateEvent event, String barcode, boolean checkout) {
        int index = Arrays.asList(barcodes).indexOf(GateData.encode(Long.parseLong(barcode)));
        if (index < 0) {
            return OfflineResult.reject(offline, "Invalid Ticket: " + barcode, offline ? "Invalid ticket!" : "", false, false);
        }

        // Runs only when this gate covers less than the full 1 to 10 range.
        if (offline && (minGate != 1 || maxGate != 10)) {
            // Gate marker digit maps '0'..'9' to gates 1..10
            int marker = barcode.charAt(barcode.length() - (barcode.length() >= 10 ? 10 : 8)) - 47;
            if (marker < minGate || marker > maxGate) {
                // Suggests the gate whose range holds the marker, e.g. marker 5 with 3 per gate
                // gives floor(4 / 3) + 1 = 2; markers past the last gate's start go to the last gate.
                String msg = "Incorrect Gate! Use gate " + Math.min((int) Math.floor((marker - 1) * 1.0 / gatesPerPartition) + 1, event.numberOfGates) + " to enter.";
                return OfflineResult.reject(offline, msg, msg, false, false);
            }
        }

        int partition = index / 50;
        if (partition < 0 || partition >= entries.length) {
            return OfflineResult.reject(offline, "Invalid Ticket: " + barcode, offline ? "Invalid ticket!" : "", false, false);
        }

        // Index 51 gives partition 1 and bit 48, the second character from the right.
        int bit = 49 - index % 50;
        String decoded = Long.toBinaryString(GateData.decode(entries[partition]));
        // Left-pads with zeros and keeps the last 50 characters, so bit 49 is the lowest bit;
        // decoded 5, binary 101, marks list indexes 0 and 2.
        decoded = ("00000000000000000000000000000000000000000000000000" + decoded).substring(decoded.length());
        char flag = decoded.charAt(bit);

        // First entry sets the bit and mirrors the masks into the event; changedEntries tells the
        // caller there is something to store.
        if (flag == '0' && !checkout) {
            decoded = decoded.substring(0, bit) + "1" + decoded.substring(bit + 1);
            entries[partition] = GateData.encode(Long.parseLong(decoded, 2));
            event.eventEntries = String.join(",", entries);
            return OfflineResult.accept(offline, barcode, "", true);
        }
        if (flag == '1' && !checkout) {
            return OfflineResult.reject(offline, "Duplicate " + barcode, "Duplicate! Already entered! " + barcode, false, false);
        }
        if (flag == '0') {
            return OfflineResult.reject(offline, barcode, "This ticket is not scanned for entry yet! " + barcode, false, false);
        }

        // Only the exit of an entered ticket gets here; clearing the bit lets the ticket enter
        // again.
        decoded = decoded.substring(0, bit) + "0" + decoded.substring(bit + 1);
        entries[partition] = GateData.encode(Long.parseLong(decoded, 2));
        event.eventEntries = String.join(",", entries);
        return OfflineResult.accept(offline, "Exit: " + barcode, "", true);
    }

    int totalTickets() { return barcodes.length; }

    /**
     * Counts set bits across all masks, so tickets that have exited are no longer counted.
     */
    int enteredTickets() {
        int count = 0;
        for (String partition : entries) {
            String bits = Long.toBinaryString(GateData.decode(partition));
            for (int i = 0; i < bits.length(); i++) if (bits.charAt(i) == '1') count++;
        }
        return count;
    }

    String offlineBanner(GateEvent event) {
        if (event.numberOfGates <= 1) return "OFFLINE Mode - Gate #" + event.gateNumber;
        return "OFFLINE Mode - Gate #" + event.gateNumber + " - from G:" + minGate + " to G:" + maxGate;
    }

    /**
     * Reloads from event and replaces the arrays; since validate() mirrors each change into
     * event.eventEntries, no recorded entry is lost.
     */
    String gatePartitionText(GateEvent event) {
        load(event);
        if (event.numberOfGates <= 1) return "";
        return "This gate admits tickets marked G:" + minGate + " to G:" + maxGate;
    }

    /**
     * A null or blank value gives an empty array.
     */
    private static String[] split(String value) {
        return value == null || value.trim().isEmpty() ? new String[0] : value.split(",");
    }

    static final class OfflineResult {
        final boolean accepted;
        final boolean finalResult;
        final String name;
        final String detail;
        final boolean canRetry;
        final boolean changedEntries;

        private OfflineResult(boolean accepted, boolean finalResult, String name, String detail, boolean canRetry, boolean changedEntries) {
            this.accepted = accepted;
            this.finalResult = finalResult;
            this.name = name;
            this.detail = detail;
            this.canRetry = canRetry;
            this.changedEntries = changedEntries;
        }

        static OfflineResult accept(boolean finalResult, String name, String detail, boolean changedEntries) {
            return new OfflineResult(true, finalResult, name, detail, false, changedEntries);
        }

        static OfflineResult reject(boolean finalResult, String name, String detail, boolean canRetry, boolean changedEntries) {
            return new OfflineResult(false, finalResult, name, detail, canRetry, changedEntries);
        }
    }
}
