/*
 * Drives the gate app's whole flow from one activity, rebuilding the screen in code for each step:
 * log in or go offline, pick an event, set its validation mode and gates, download its barcode
 * list, then scan. Every request goes through async, which runs it on a new thread and hands the
 * answer back on the UI thread. Any exception, from either side, reaches the status line through
 * safely. page replaces the content view and resets page and status, so resultView, retry, buyer,
 * purchase and list point at scan-screen views only after showScan has built them. event and
 * result carry the chosen event and the latest scan between screens and callbacks.
 */
package com.solroza.gate2026;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: log-in, the event list, the offline list, event set-up and scanning, each screen
 * built in code. It holds the one GateApi, GateData and GateValidator. Network calls run on a
 * background thread and answer on the UI thread; an error's message is shown in the status line.
 */
public class MainActivity extends Activity {
    /** Result backgrounds by GateResult.State: waiting, then accept and reject, primary lighter than final. */
    static final int[] STATE_COLORS = {0xFFE0E0E0, 0xFFA5D6A7, 0xFF2E7D32, 0xFFEF9A9A, 0xFFC62828};

    /**
     * One instance each for the activity's life. The GateApi keeps the session that login sets,
     * and validator is reloaded with load(event) on download and on entering the scan screen.
     */
    final GateApi api = new GateApi();
    final GateValidator validator = new GateValidator();
    GateData data;
    /**
     * The event whose screen or scan is open; showEvent sets it, and save, download and validate
     * write into this object before persisting it.
     */
    GateEvent event;
    /**
     * Trimmed domain from the log-in screen, set by Login and by Offline before either leaves the
     * screen, and used to key cached events.
     */
    String domain = "";
    LinearLayout page;
    TextView status;
    /**
     * Latest scan, or null on a fresh scan screen; Retry, Buyer info and Purchase read it, and
     * showResult draws it.
     */
    GateResult result;
    /**
     * Scan-screen widgets kept so validate and showResult can reach them after showScan returns;
     * they are null until the first showScan.
     */
    CompoundButton exit;
    TextView resultView;
    TextView list;
    Button retry;
    Button buyer;
    Button purchase;

    /**
     * Functional shapes that may throw checked exceptions, so lambdas can call JSON and network
     * code directly and leave the error to safely.
     */
    interface Step { void run() throws Exception; }
    interface Call<T> { T run() throws Exception; }
    interface Then<T> { void with(T value) throws Exception; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before showLogin, which reads the saved domain, email and password from it.
        data = new GateData(this);
        showLogin();
    }

    void showLogin() {
        page("Log in");
        // Fields start from saved values; savedPassword is empty when the password was not
        // remembered, as GateDataTest checks.
        EditText domainField = field("Domain", data.get("cDomain"));
        EditText email = field("Email", data.get("cEmail"));
        EditText password = field("Password", data.savedPassword());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CompoundButton remember = check(new CheckBox(this), "Remember password", data.getBoolean("rememberPassword", false));
        // The domain is read first so showEvents and the event buttons use the same value as the
        // request. On Success false the text comes from api.errorMessage and the earlier session
        // stays, as GateApiTest checks; credentials are saved only after success.
        button("Login", () -> {
            domain = value(domainField);
            async(() -> api.login(domain, value(email), value(password)), json -> {
                if (!json.optBoolean("Success")) {
                    status.setText(api.errorMessage);
                    return;
                }
                data.saveCredentials(domain, value(email), value(password), remember.isChecked());
                showEvents();
            });
        });
        // Offline makes no request: it only needs the domain to list cached events, so api stays
        // without a token.
        button("Offline", () -> {
            domain = value(domainField);
            showOffline();
        });
    }

    /** Lists the company's events and prunes the cached ones no longer listed. */
    void showEvents() {
        page("Events");
        // loadEvents runs off the UI thread; the callback builds one button per event, each
        // capturing its own id and name.
        async(api::loadEvents, events -> {
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                // A missing eventId reads as 0 and a missing name as an empty string, from the
                // optInt and optString defaults.
                int id = events.getJSONObject(i).optInt("eventId");
                String name = events.getJSONObject(i).optString("name");
                ids.add(id);
                // data.event returns the cached settings for this domain, company and id when
                // present, else a new event with one gate; the listed name replaces any cached
                // one, as GateDataTest checks.
                button(name, () -> showEvent(data.event(domain, api.companyId, id, name)));
            }
            // Runs after all buttons are added, in the same UI callback, so once a button shows
            // the pruning is done; only this company's events whose ids are missing from the list
            // are removed.
            data.deleteAllExcept(api.companyId, ids);
        });
    }

    void showOffline() throws JSONException {
        page("Offline events");
        // Only events of this domain with a download time and a non-empty barcode list come back,
        // sorted by name and set to offline validation, per GateDataTest.
        List<GateEvent> events = data.offlineEvents(domain);
        if (events.isEmpty()) status.setText("No downloaded events for " + domain + ".");
        // Each button opens the cached GateEvent object itself, not a fresh lookup.
        for (GateEvent offline : events) button(offline.eventName, () -> showEvent(offline));
    }

    /** Validation type and gates, kept with the event; download of its barcode list; scanning. */
    void showEvent(GateEvent chosen) {
        event = chosen;
        page(event.eventName);
        // Inputs start from the event's stored values; parsing happens only when Save, Download or
        // Scan runs save.
        CompoundButton offline = check(new Switch(this), "Offline validation", event.isOfflineValidation());
        EditText gates = field("Number of gates", String.valueOf(event.numberOfGates));
        EditText gate = field("Gate number", String.valueOf(event.gateNumber));
        gates.setInputType(InputType.TYPE_CLASS_NUMBER);
        gate.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Shows which gate markers this gate takes; it is empty with a single gate and is
        // refreshed after each save.
        TextView partition = text(validator.gatePartitionText(event));
        // save copies the inputs into event and stores it. Integer.parseInt throws on an empty or
        // non-numeric field; the button's safely then puts the message in status, and the later
        // steps, including saveEvent, do not run.
        Step save = () -> {
            event.validationType = offline.isChecked() ? 1 : 0;
            event.numberOfGates = Integer.parseInt(value(gates));
            event.gateNumber = Integer.parseInt(value(gate));
            data.saveEvent(event);
            partition.setText(validator.gatePartitionText(event));
        };
        button("Save", save);
        // Download saves first, so the request and the partition text use the settings on screen;
        // a parse error stops it before any request.
        button("Download", () -> {
            save.run();
            async(() -> api.download(event), json -> {
                if (!json.optBoolean("Success")) {
                    status.setText(api.errorMessage);
                    return;
                }
                // Only the barcode list, entries and checksum are taken from the reply; the id,
                // name, mode and gate settings chosen here stay as they are.
                GateEvent loaded = GateEvent.fromJson(json);
                event.eventBarcodes = loaded.eventBarcodes;
                event.eventEntries = loaded.eventEntries;
                event.checksum = loaded.checksum;
                // A current time marks the event as downloaded, one of the two conditions for it
                // to appear in the offline list.
                event.updateDateMillis = System.currentTimeMillis();
                data.saveEvent(event);
                // Reloading the validator makes the total count reflect the new list.
                validator.load(event);
                status.setText("Downloaded " + validator.totalTickets() + " tickets.");
            });
        });
        button("Scan", () -> {
            save.run();
            showScan();
        });
    }

    /** Typed barcodes are checked in or, with Exit on, out; buyer info, purchase, status, search. */
    void showScan() {
        // Mode is read once here for the banner, Status and the name search; validate and
        // showResult check the event again each time.
        boolean online = !event.isOfflineValidation();
        // Cleared so the showResult at the end hides the result view and its buttons until the
        // first scan.
        result = null;
        // Loaded here so offline checks and counts use the saved entries, including those from an
        // earlier session.
        validator.load(event);
        page("Scan");
        text(online ? event.eventName : validator.offlineBanner(event));
        // The Exit switch state is stored under checkout, so it survives new screens and restarts;
        // validate reads it at each scan.
        exit = check(new Switch(this), "Exit", data.getBoolean("checkout", false));
        exit.setOnCheckedChangeListener((view, on) -> data.putBoolean("checkout", on));
        EditText barcode = field("Barcode", "");
        button("Validate", () -> validate(value(barcode)));
        resultView = text("");
        // Retry, Buyer info and Purchase act on result and are visible only while showResult
        // allows, so result is not null when they are clicked.
        retry = button("Retry", () -> validate(result.barcode));
        // showResult runs even when the call fails, after status gets the error; on success the
        // buyer line reaches the result view through result, as MainActivityTest expects.
        buyer = button("Buyer info", () -> async(() -> api.buyerInfo(event, result), json -> {
            if (!json.optBoolean("Success")) status.setText(api.errorMessage);
            showResult();
        }));
        // Looks up all tickets of the scanned ticket's purchase by confirmation number and lists
        // them below.
        purchase = button("Purchase", () -> async(() -> api.searchTickets(event, "ConfNo", result.purchaseConfNo), this::showTickets));
        button("Status", () -> {
            // Offline counts come from the validator's loaded entries with no request; online
            // counts come from the server's Entered and Total.
            if (!online) {
                status.setText(validator.enteredTickets() + " of " + validator.totalTickets() + " entered");
                return;
            }
            async(() -> api.status(event), json -> status.setText(json.optBoolean("Success")
                    ? json.optInt("Entered") + " of " + json.optInt("Total") + " entered" : api.errorMessage));
        });
        // Name search needs the server, so it is built only for online validation.
        if (online) {
            AutoCompleteTextView name = new AutoCompleteTextView(this);
            name.setHint("Buyer name");
            page.addView(name);
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable text) {
                    String term = text.toString();
                    // Picking a suggestion sets the text, which would start a new lookup;
                    // isPerformingCompletion skips that case, and terms shorter than the view's
                    // threshold are not sent.
                    if (name.isPerformingCompletion() || term.length() < name.getThreshold()) return;
                    // Each accepted change starts its own request, and each reply replaces the
                    // adapter and opens the dropdown.
                    async(() -> api.autocomplete(term, event), names -> {
                        List<String> items = new ArrayList<>();
                        for (int i = 0; i < names.length(); i++) items.add(names.getString(i));
                        name.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_dropdown_item_1line, items));
                        name.showDropDown();
                    });
                }
            });
            // Search sends the typed name with type Name; replies go to showTickets, as Purchase's
            // do.
            button("Search", () -> async(() -> api.searchTickets(event, "Name", value(name)), this::showTickets));
        }
        // list sits after the search controls; showResult then hides the result widgets because
        // result is null.
        list = text("");
        showResult();
    }

    /**
     * Checks the downloaded list first: the final answer offline, the PRIMARY one online before
     * the gate handler's FINAL one. A barcode that is not in the list, a non-number among them, is
     * refused.
     */
    void validate(String barcode) throws JSONException {
        // scanned is a local copy for the async call, so a later scan that replaces result does
        // not send this reply into the new result.
        GateResult scanned = result = new GateResult(barcode);
        // Exit is read once, so the local check and the server request use the same direction.
        boolean checkout = exit.isChecked();
        // The local list is used offline, and online whenever a list was downloaded; online
        // without a list, result keeps its initial state until the server replies.
        if (event.isOfflineValidation() || !event.eventBarcodes.isEmpty()) {
            // barcodeExists is checked first; a barcode not in the list, including one with
            // non-digits such as 12a in MainActivityTest, gets a reject that is final offline and
            // primary online.
            GateValidator.OfflineResult local = validator.barcodeExists(barcode) ? validator.validate(event, barcode, checkout)
                    : GateValidator.OfflineResult.reject(event.isOfflineValidation(), "Invalid Ticket: " + barcode, "Invalid ticket!", false, false);
            if (local.accepted) scanned.accept(local.finalResult, local.name, local.detail);
            else scanned.reject(local.finalResult, local.name, local.detail, local.canRetry);
            // Entries changed by a local check are stored at once, so a restart sees the ticket as
            // entered or out.
            if (local.changedEntries) data.saveEvent(event);
        }
        // Online, the server's answer is written into scanned and shown when it arrives; the
        // showResult below draws the local answer first.
        if (!event.isOfflineValidation()) async(() -> api.validate(checkout, event, scanned), json -> showResult());
        showResult();
    }

    void showResult() {
        // A null result hides the result view and all three buttons; Buyer info needs online mode,
        // and Retry and Purchase follow flags on the result.
        boolean shown = result != null;
        visible(resultView, shown);
        visible(retry, shown && result.canRetry);
        visible(buyer, shown && !event.isOfflineValidation());
        visible(purchase, shown && result.showPurchaseShortcut);
        if (!shown) return;
        // The message line is added only when message is not empty.
        resultView.setText(result.name + "\n" + result.detail + (result.message.isEmpty() ? "" : "\n" + result.message));
        // The colour is picked by the state's position in GateResult.State, so STATE_COLORS must
        // hold one colour per state in that order.
        resultView.setBackgroundColor(STATE_COLORS[result.state.ordinal()]);
        // White text goes on final results and black on primary ones, matching the darker and
        // lighter backgrounds.
        resultView.setTextColor(result.finalResult ? Color.WHITE : Color.BLACK);
    }

    void showTickets(JSONObject json) throws JSONException {
        // A reply without Tickets, such as a failed search, shows only its Msg.
        JSONArray tickets = json.optJSONArray("Tickets");
        // Msg starts the text with no separator, then one line per ticket. Example: an empty Msg
        // and one entered ticket give the barcode, two spaces, the buyer, two spaces, in and a
        // newline.
        StringBuilder text = new StringBuilder(json.optString("Msg"));
        for (int i = 0; tickets != null && i < tickets.length(); i++) {
            JSONObject ticket = tickets.getJSONObject(i);
            text.append(ticket.optString("Barcode")).append("  ").append(ticket.optString("Buyer"))
                    .append(ticket.optBoolean("Entered") ? "  in\n" : "  not in\n");
        }
        list.setText(text);
    }

    static void visible(View view, boolean on) {
        view.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    <T> void async(Call<T> call, Then<T> then) {
        // Each call gets its own thread with no cancellation; the answer is posted to the UI
        // thread even if the screen has changed since.
        new Thread(() -> {
            try {
                T value = call.run();
                // then runs inside safely on the UI thread, so a JSON or view error in it lands in
                // status.
                runOnUiThread(() -> safely(() -> then.with(value)));
            } catch (Exception ex) {
                // A failure of the call is rethrown inside safely on the UI thread, so both kinds
                // of error end up in the same status line.
                runOnUiThread(() -> safely(() -> {
                    throw ex;
                }));
            }
        }).start();
    }

    void safely(Step step) {
        try {
            step.run();
        } catch (Exception ex) {
            // status belongs to the current page; String.valueOf turns an exception without a
            // message into the text null.
            status.setText(String.valueOf(ex.getMessage()));
        }
    }

    /** Starts a new screen: a scrolling column whose first line is the status. */
    void page(String title) {
        setTitle(title);
        ScrollView scroll = new ScrollView(this);
        // page and status are replaced on every screen, so views added later go to the new screen.
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);
        scroll.addView(page);
        setContentView(scroll);
        // Added before anything else on the page, so the status line sits at the top of every
        // screen.
        status = text("");
    }

    TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        page.addView(view);
        return view;
    }

    EditText field(String hint, String value) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        page.addView(view);
        return view;
    }

    Button button(String word, Step action) {
        Button view = new Button(this);
        view.setText(word);
        // Clicks run through safely, so an exception in any action shows in status instead of
        // escaping the click handler.
        view.setOnClickListener(v -> safely(action));
        page.addView(view);
        return view;
    }

    CompoundButton check(CompoundButton view, String word, boolean on) {
        view.setText(word);
        view.setChecked(on);
        page.addView(view);
        return view;
    }

    static String value(EditText field) {
        // Trimmed, so surrounding spaces never reach requests, number parsing or stored
        // credentials.
        return field.getText().toString().trim();
    }
}
