package com.solroza.gate2026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GateApiTest {
    @Test
    public void callBeforeLoginIsRefused() {
        assertEquals("Not logged in.", assertThrows(IllegalStateException.class, () -> new GateApi().loadEvents()).getMessage());
    }
}
