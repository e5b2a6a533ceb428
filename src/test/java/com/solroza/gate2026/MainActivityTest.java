/*
 * Drives MainActivity under Robolectric against the local gate server, finding views on screen by
 * text or hint and clicking them. Replies arrive from background threads, so each step waits with
 * until, which idles the main looper so posted UI callbacks run. The tests cover log-in and
 * remembered credentials, pruning of the event list, event set-up and download, the offline list,
 * online and offline scanning, retry, buyer info, purchase and name search. Some tests start a
 * second activity to check what was stored.
 */
package com.solroza.gate2026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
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
        // A new server process per test means each test starts with no entered tickets on the
        // server side.
        GateApiTest.startServer();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stop() {
        GateApiTest.stopServer();
    }

    /** The shown view whose text or hint is the given one, or null. */
    static TextView find(View view, String label) {
        // Views that are not VISIBLE, and everything inside them, are skipped, so a GONE button
        // counts as absent.
        if (view.getVisibility() != View.VISIBLE) return null;
        // A view matches on its text or its hint; String.valueOf turns a missing hint into the
        // text null, so no null check is needed.
        if (view instanceof TextView && (label.equals(((TextView) view).getText().toString())
                || label.equals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    TextView view(String label) {
        // Waits for the view first, because the screen may still be filled from a background call.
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
        // At most 200 rounds of 25 ms, about five seconds, before the assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            // Idling the paused main looper runs what runOnUiThread posted from the worker
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    void login() {
        type("Domain", "demo");
        type("Email", "staff@demo.test");
        type("Password", "gate123");
        click("Login");
        // Login is done once the title reads Events; the event buttons may still be loading.
        until(() -> "Events".contentEquals(activity.getTitle()));
    }

    @Test
    public void logIn() {
        type("Domain", "demo");
        type("Email", "staff@demo.test");
        type("Password", "nope");
        click("Login");
        // A wrong password keeps the log-in screen and shows the server's message.
        until(() -> activity.status.getText().toString().equals("Wrong domain, email or password."));
        type("Password", "gate123");
        ((CompoundButton) view("Remember password")).setChecked(true);
        click("Login");
        // Waiting for an event button confirms the second login succeeded and the credentials were
        // saved.
        view("Spring Concert");
        // A new activity reads the saved values; view with demo finds the domain field by its
        // text.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("demo", view("demo").getText().toString());
        assertEquals("staff@demo.test", view("Email").getText().toString());
        assertEquals("gate123", view("Password").getText().toString());
        assertTrue(((CompoundButton) view("Remember password")).isChecked());
    }

    @Test
    public void eventListPrunesUnlistedEvents() throws Exception {
        // A downloaded event whose id the server does not list for company 7 must be pruned when
        // the list loads.
        GateEvent gone = activity.data.event("demo", 7, 999, "Gone");
        gone.eventBarcodes = "1";
        gone.updateDateMillis = System.currentTimeMillis();
        activity.data.saveEvent(gone);
        login();
        // Once a button shows, pruning has run in the same callback.
        view("Comedy Night");
        click("Spring Concert");
        assertEquals("Spring Concert", activity.getTitle().toString());
        // Nothing downloaded is left: the pruned event is gone, and opening Spring Concert does
        // not download it.
        assertTrue(activity.data.offlineEvents("demo").isEmpty());
    }

    @Test
    public void eventSetUpKeptAndDownloadSaved() throws Exception {
        login();
        click("Comedy Night");
        ((CompoundButton) view("Offline validation")).setChecked(true);
        type("Number of gates", "2");
        type("Gate number", "2");
        // Download saves first, so the partition text for gate 2 of 2 shows before the reply.
        click("Download");
        view("This gate admits tickets marked G:6 to G:10");
        until(() -> activity.status.getText().toString().equals("Downloaded 4 tickets."));
        GateEvent kept = activity.data.event("demo", 7, 102, "Comedy Night");
        assertTrue(kept.isOfflineValidation());
        assertEquals(2, kept.numberOfGates);
        assertEquals(2, kept.gateNumber);
        // The download time taken from the clock must be past the loaded threshold.
        assertTrue(kept.updateDateMillis > GateEvent.LOADED_THRESHOLD_MILLIS);
        assertEquals(4, kept.eventBarcodes.split(",").length);
    }

    @Test
    public void offlineListWithoutLogIn() throws Exception {
        GateEvent cached = activity.data.event("demo", 7, 101, "Spring Concert");
        // One encoded barcode with one empty entry group and a current download time are enough
        // for the offline list to show this event.
        cached.eventBarcodes = GateData.encode(1000000011L);
        cached.eventEntries = "0";
        cached.updateDateMillis = System.currentTimeMillis();
        activity.data.saveEvent(cached);
        type("Domain", "demo");
        click("Offline");
        click("Spring Concert");
        assertTrue(((CompoundButton) view("Offline validation")).isChecked());
        // No token means no request was made on the way to the event screen.
        assertNull(activity.api.token);
    }

    void openScan(String event) {
        login();
        click(event);
        click("Scan");
    }

    void scan(String barcode, String expected) {
        type("Barcode", barcode);
        click("Validate");
        until(() -> activity.resultView.getText().toString().contains(expected));
    }

    @Test
    public void onlineInDuplicateOutAndStatus() {
        openScan("Spring Concert");
        // No list was downloaded, so this answer comes only from the server.
        scan("1000000011", "Ann Lee/1000000011\nWelcome!");
        assertEquals(GateResult.State.ACCEPT_FINAL, activity.result.state);
        click("Status");
        until(() -> activity.status.getText().toString().equals("1 of 6 entered"));
        // The server keeps entered tickets in memory, so a second entry is refused as final.
        scan("1000000011", "Already entered: 1000000011");
        assertEquals(GateResult.State.REJECT_FINAL, activity.result.state);
        ((CompoundButton) view("Exit")).setChecked(true);
        scan("1000000011", "Goodbye!");
    }

    @Test
    public void offlineWithGatesKeepsEntries() {
        login();
        click("Spring Concert");
        ((CompoundButton) view("Offline validation")).setChecked(true);
        type("Number of gates", "2");
        click("Download");
        // Downloading with 2 gates and gate 1 enables the local list the scans below use.
        until(() -> activity.status.getText().toString().equals("Downloaded 6 tickets."));
        click("Scan");
        view("OFFLINE Mode - Gate #1 - from G:1 to G:5");
        scan("9000000031", "Incorrect Gate! Use gate 2 to enter.");
        // 12a cannot be in the numeric list and is refused as invalid.
        scan("12a", "Invalid ticket!");
        scan("1000000011", "1000000011");
        assertEquals(GateResult.State.ACCEPT_FINAL, activity.result.state);
        // A new activity on the offline path, with no log-in, must see the entry stored by the
        // earlier scan.
        activity = Robolectric.setupActivity(MainActivity.class);
        type("Domain", "demo");
        click("Offline");
        click("Spring Concert");
        click("Scan");
        scan("1000000011", "Duplicate! Already entered! 1000000011");
        click("Status");
        // Offline status is computed on the UI thread, so no wait is needed.
        assertEquals("1 of 6 entered", activity.status.getText().toString());
    }

    @Test
    public void retryAfterRefusedRequest() {
        openScan("Comedy Night");
        String token = activity.api.token;
        activity.api.token = "expired";
        // The expired token makes the server refuse the request, and the result offers Retry.
        scan("2000000041", "Connection error. Retry?");
        activity.api.token = token;
        // Retry sends the same barcode with the restored token; the accepted result hides Retry.
        click("Retry");
        until(() -> activity.resultView.getText().toString().contains("Welcome!"));
        assertNull(find(activity.page, "Retry"));
    }

    @Test
    public void buyerInfoAndPurchase() {
        openScan("Spring Concert");
        scan("1000000011", "Welcome!");
        click("Buyer info");
        // Buyer info adds the server's buyer line to the end of the result text.
        until(() -> activity.resultView.getText().toString().endsWith("Buyer: Ann Lee, purchase A1001 (sell 501)"));
        click("Purchase");
        // Purchase lists every ticket of the same confirmation number with its entered state.
        until(() -> activity.list.getText().toString().equals("1000000011  Ann Lee  in\n1000000012  Ann Lee  not in\n"));
    }

    @Test
    public void searchByName() {
        openScan("Spring Concert");
        AutoCompleteTextView name = (AutoCompleteTextView) view("Buyer name");
        // Typing starts an autocomplete request; the test waits for the adapter's first
        // suggestion.
        name.setText("car");
        until(() -> name.getAdapter() != null && "Carla Diaz".equals(name.getAdapter().getItem(0)));
        click("Search");
        until(() -> activity.list.getText().toString().equals("9000000031  Carla Diaz  not in\n9000000032  Carla Diaz  not in\n"));
    }
}
