/*
 * Runs the offline validator on events built in memory, with no Android or storage: gate ranges
 * and banner text, entry and exit with their duplicate rules, wrong-gate messages, unknown
 * barcodes and entries past the first group. Each scan uses a fresh GateValidator loaded from the
 * event, so any state carried between scans lives in the event's eventEntries string.
 */
package com.solroza.gate2026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GateValidatorTest {
    /** An offline event whose tickets are the barcodes, none entered. */
    static GateEvent event(int gates, int gate, String... barcodes) {
        GateEvent event = new GateEvent();
        event.validationType = 1;
        event.numberOfGates = gates;
        event.gateNumber = gate;
        StringBuilder list = new StringBuilder(), entries = new StringBuilder();
        for (int i = 0; i < barcodes.length; i++) {
            // Barcodes are stored encoded and comma-separated in the given order, which fixes each
            // ticket's index in the entry bits.
            list.append(i == 0 ? "" : ",").append(GateData.encode(Long.parseLong(barcodes[i])));
            // One group of value 0 is added for every 50 barcodes begun: 3 barcodes give 0, 53
            // give 0,0, and none give an empty string.
            if (i % 50 == 0) entries.append(i == 0 ? "0" : ",0");
        }
        event.eventBarcodes = list.toString();
        event.eventEntries = entries.toString();
        return event;
    }

    static GateValidator.OfflineResult scan(GateEvent event, String barcode, boolean checkout) {
        GateValidator validator = new GateValidator();
        validator.load(event);
        return validator.validate(event, barcode, checkout);
    }

    @Test
    public void gateRanges() {
        GateValidator validator = new GateValidator();
        // With one gate the text is empty; the other cases fix the range boundaries for two, three
        // and six gates, including G:0 to G:0 for gate 6 of 6, which the banner repeats.
        assertEquals("", validator.gatePartitionText(event(1, 1)));
        assertEquals("This gate admits tickets marked G:1 to G:5", validator.gatePartitionText(event(2, 1)));
        assertEquals("This gate admits tickets marked G:4 to G:6", validator.gatePartitionText(event(3, 2)));
        assertEquals("This gate admits tickets marked G:7 to G:10", validator.gatePartitionText(event(3, 3)));
        assertEquals("This gate admits tickets marked G:0 to G:0", validator.gatePartitionText(event(6, 6)));
        assertEquals("OFFLINE Mode - Gate #6 - from G:0 to G:0", validator.offlineBanner(event(6, 6)));
    }

    @Test
    public void inDuplicateOutAndOutAgain() {
        GateEvent event = event(1, 1, "12345", "678");
        // 678 is the second barcode, so entering it sets bit 1 of the first group: value 2.
        GateValidator.OfflineResult in = scan(event, "678", false);
        assertTrue(in.accepted && in.changedEntries && in.finalResult);
        assertEquals("2", event.eventEntries);
        assertEquals("Duplicate! Already entered! 678", scan(event, "678", false).detail);
        // Exit clears that bit back to 0; a second exit finds it clear and is refused.
        GateValidator.OfflineResult out = scan(event, "678", true);
        assertTrue(out.accepted);
        assertEquals("Exit: 678", out.name);
        assertEquals("0", event.eventEntries);
        GateValidator.OfflineResult again = scan(event, "678", true);
        assertFalse(again.accepted);
        assertEquals("This ticket is not scanned for entry yet! 678", again.detail);
    }

    @Test
    public void wrongGateNamesTheGateOfItsMarker() {
        GateEvent first = event(2, 1, "9000000001", "1000000002", "91234567");
        // Two barcodes of different lengths are both sent to gate 2 while a third is accepted at
        // gate 1; with three gates the same first barcode names gate 3.
        assertEquals("Incorrect Gate! Use gate 2 to enter.", scan(first, "9000000001", false).detail);
        assertEquals("Incorrect Gate! Use gate 2 to enter.", scan(first, "91234567", false).detail);
        assertTrue(scan(first, "1000000002", false).accepted);
        GateEvent last = event(2, 2, "9000000001", "1000000002");
        assertTrue(scan(last, "9000000001", false).accepted);
        assertEquals("Incorrect Gate! Use gate 1 to enter.", scan(last, "1000000002", false).detail);
        assertEquals("Incorrect Gate! Use gate 3 to enter.", scan(event(3, 1, "9000000001"), "9000000001", false).detail);
    }

    @Test
    public void unknownBarcodeIsInvalid() {
        GateValidator.OfflineResult result = scan(event(1, 1, "111"), "222", false);
        assertFalse(result.accepted);
        assertEquals("Invalid Ticket: 222", result.name);
        assertEquals("Invalid ticket!", result.detail);
    }

    @Test
    public void ticketInSecondGroup() {
        // 53 tickets need two groups; barcode 1052 is index 52, bit 2 of group 1, so the second
        // group becomes the encoding of 4 and the first stays 0.
        String[] barcodes = new String[53];
        for (int i = 0; i < barcodes.length; i++) barcodes[i] = String.valueOf(1000 + i);
        GateEvent event = event(1, 1, barcodes);
        assertTrue(scan(event, "1052", false).accepted);
        assertEquals("0," + GateData.encode(1L << 2), event.eventEntries);
        GateValidator validator = new GateValidator();
        validator.load(event);
        // A fresh validator reads the counts back from the stored entries: one entered of 53.
        assertEquals(1, validator.enteredTickets());
        assertEquals(53, validator.totalTickets());
    }
}
