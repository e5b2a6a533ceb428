/*
 * Exercises GateData on a Robolectric application context: number encoding, credential storage
 * with and without remember, event settings cached by domain, company and id, and the two list
 * operations the event and offline screens use. save stores an event with a chosen download time
 * and barcode list.
 */
package com.solroza.gate2026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GateDataTest {
    private final GateData data = new GateData(RuntimeEnvironment.getApplication());

    private void save(String domain, int companyId, int id, String name, long updated, String barcodes) throws Exception {
        GateEvent event = data.event(domain, companyId, id, name);
        event.updateDateMillis = updated;
        event.eventBarcodes = barcodes;
        data.saveEvent(event);
    }

    @Test
    public void encodeAndDecode() {
        // Pins one value of the encoding both ways, so a change to its digit table or digit order
        // shows up here.
        assertEquals("1Nj", GateData.encode(12345));
        assertEquals(12345, GateData.decode("1Nj"));
    }

    @Test
    public void credentialsWithAndWithoutRemember() {
        data.saveCredentials("Box", "a@b.c", "secret", true);
        assertEquals("Box", data.get("cDomain"));
        assertTrue(data.getBoolean("rememberPassword", false));
        assertEquals("secret", data.savedPassword());
        // The stored value must not contain the plain password, while savedPassword still returns
        // it.
        assertFalse(data.get("cPassword").contains("secret"));
        // Saving without remember keeps domain and email but makes savedPassword empty.
        data.saveCredentials("Box", "a@b.c", "secret", false);
        assertEquals("a@b.c", data.get("cEmail"));
        assertEquals("", data.savedPassword());
    }

    @Test
    public void eventDefaultsAndCachedSettings() throws Exception {
        GateEvent event = data.event("Box", 7, 3, "Show");
        assertEquals(1, event.numberOfGates);
        assertEquals(1, event.gateNumber);
        assertEquals(GateEvent.NOT_LOADED_MILLIS, event.updateDateMillis);
        event.validationType = 1;
        event.numberOfGates = 3;
        event.gateNumber = 2;
        data.saveEvent(event);
        // Looking up with BOX finds the settings saved under Box, so domain matching ignores case;
        // the name comes from the new call, not from the cache.
        GateEvent cached = data.event("BOX", 7, 3, "Renamed");
        assertEquals("Renamed", cached.eventName);
        assertTrue(cached.isOfflineValidation());
        assertEquals(3, cached.numberOfGates);
        assertEquals(2, cached.gateNumber);
    }

    @Test
    public void offlineEventsKeepDownloadedWithBarcodesSorted() throws Exception {
        long now = System.currentTimeMillis();
        // Only events 1 and 2 qualify: event 3 was never downloaded, event 4 has no barcodes and
        // event 5 belongs to another domain.
        save("box", 7, 1, "zeta", now, "1,2");
        save("box", 7, 2, "Alpha", now, "3");
        save("box", 7, 3, "never", GateEvent.NOT_LOADED_MILLIS, "4");
        save("box", 7, 4, "empty", now, "");
        save("other", 7, 5, "elsewhere", now, "5");
        List<GateEvent> events = data.offlineEvents("Box");
        assertEquals(2, events.size());
        assertEquals("Alpha", events.get(0).eventName);
        assertEquals("zeta", events.get(1).eventName);
        // Listed events report offline validation even though validationType was never set on
        // them.
        assertTrue(events.get(0).isOfflineValidation());
    }

    @Test
    public void deleteAllExceptTouchesOnlyItsCompany() throws Exception {
        long now = System.currentTimeMillis();
        save("box", 7, 1, "kept", now, "1");
        save("box", 7, 2, "pruned", now, "2");
        save("box", 8, 3, "other company", now, "3");
        // Only company 7 is pruned: event 2 goes and event 1 stays, while company 8's event is
        // kept even though its id is not in the list.
        data.deleteAllExcept(7, Arrays.asList(1));
        List<GateEvent> left = data.offlineEvents("box");
        assertEquals(2, left.size());
        assertEquals("kept", left.get(0).eventName);
        assertEquals("other company", left.get(1).eventName);
    }
}
