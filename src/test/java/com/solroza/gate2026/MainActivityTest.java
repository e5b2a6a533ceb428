package com.solroza.gate2026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void start() throws Exception {
        GateApiTest.startServer();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stop() {
        GateApiTest.stopServer();
    }

    /** The shown view whose text or hint is the given one, or null. */
    static TextView find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && (label.equals(((TextView) view).getText().toString())
                || label.equals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    TextView view(String label) {
        until(() -> find(activity.page, label) != null);
        return find(activity.page, label);
    }

    void type(String hint, String text) {
        view(hint).setText(text);
    }

    void click(String label) {
        view(label).performClick();
    }

    /** Idles the main looper until the condition holds, for work done off the UI thread. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    void login() {
        type("Domain", "demo");
        type("Email", "staff@demo.test");
        type("Password", "gate123");
        click("Login");
        until(() -> "Events".contentEquals(activity.getTitle()));
    }

    @Test
    public void logIn() {
        type("Domain", "demo");
        type("Email", "staff@demo.test");
        type("Password", "nope");
        click("Login");
        until(() -> activity.status.getText().toString().equals("Wrong domain, email or password."));
        type("Password", "gate123");
        ((CompoundButton) view("Remember password")).setChecked(true);
        click("Login");
        view("Spring Concert");
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("demo", view("demo").getText().toString());
        assertEquals("staff@demo.test", view("Email").getText().toString());
        assertEquals("gate123", view("Password").getText().toString());
        assertTrue(((CompoundButton) view("Remember password")).isChecked());
    }

    @Test
    public void eventListPrunesUnlistedEvents() throws Exception {
        GateEvent gone = activity.data.event("demo", 7, 999, "Gone");
        gone.eventBarcodes = "1";
        gone.updateDateMillis = System.currentTimeMillis();
        activity.data.saveEvent(gone);
        login();
        view("Comedy Night");
        click("Spring Concert");
        assertEquals("Spring Concert", activity.getTitle().toString());
        assertTrue(activity.data.offlineEvents("demo").isEmpty());
    }

    @Test
    public void eventSetUpKeptAndDownloadSaved() throws Exception {
        login();
        click("Comedy Night");
        ((CompoundButton) view("Offline validation")).setChecked(true);
        type("Number of gates", "2");
        type("Gate number", "2");
        click("Download");
        view("This gate admits tickets marked G:6 to G:10");
        until(() -> activity.status.getText().toString().equals("Downloaded 4 tickets."));
        GateEvent kept = activity.data.event("demo", 7, 102, "Comedy Night");
        assertTrue(kept.isOfflineValidation());
        assertEquals(2, kept.numberOfGates);
        assertEquals(2, kept.gateNumber);
        assertTrue(kept.updateDateMillis > GateEvent.LOADED_THRESHOLD_MILLIS);
        assertEquals(4, kept.eventBarcodes.split(",").length);
    }

    @Test
    public void offlineListWithoutLogIn() throws Exception {
        GateEvent cached = activity.data.event("demo", 7, 101, "Spring Concert");
        cached.eventBarcodes = GateData.encode(1000000011L);
        cached.eventEntries = "0";
        cached.updateDateMillis = System.currentTimeMillis();
        activity.data.saveEvent(cached);
        type("Domain", "demo");
        click("Offline");
        click("Spring Concert");
        assertTrue(((CompoundButton) view("Offline validation")).isChecked());
        assertNull(activity.api.token);
    }
}
