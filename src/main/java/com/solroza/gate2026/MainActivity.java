package com.solroza.gate2026;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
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

import org.json.JSONException;

/**
 * The launcher: log-in, the event list, the offline list and event set-up, each screen built in
 * code. It holds the one GateApi, GateData and GateValidator. Network calls run on a background
 * thread and answer on the UI thread; an error's message is shown in the screen's status line.
 */
public class MainActivity extends Activity {
    final GateApi api = new GateApi();
    final GateValidator validator = new GateValidator();
    GateData data;
    GateEvent event;
    String domain = "";
    LinearLayout page;
    TextView status;

    interface Step { void run() throws Exception; }
    interface Call<T> { T run() throws Exception; }
    interface Then<T> { void with(T value) throws Exception; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = new GateData(this);
        showLogin();
    }

    void showLogin() {
        page("Log in");
        EditText domainField = field("Domain", data.get("cDomain"));
        EditText email = field("Email", data.get("cEmail"));
        EditText password = field("Password", data.savedPassword());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CompoundButton remember = check(new CheckBox(this), "Remember password", data.getBoolean("rememberPassword", false));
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
        button("Offline", () -> {
            domain = value(domainField);
            showOffline();
        });
    }

    /** Lists the company's events and prunes the cached ones no longer listed. */
    void showEvents() {
        page("Events");
        async(api::loadEvents, events -> {
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                int id = events.getJSONObject(i).optInt("eventId");
                String name = events.getJSONObject(i).optString("name");
                ids.add(id);
                button(name, () -> showEvent(data.event(domain, api.companyId, id, name)));
            }
            data.deleteAllExcept(api.companyId, ids);
        });
    }

    void showOffline() throws JSONException {
        page("Offline events");
        List<GateEvent> events = data.offlineEvents(domain);
        if (events.isEmpty()) status.setText("No downloaded events for " + domain + ".");
        for (GateEvent offline : events) button(offline.eventName, () -> showEvent(offline));
    }

    /** Validation type and gates, kept with the event; download of its barcode list; scanning. */
    void showEvent(GateEvent chosen) {
        event = chosen;
        page(event.eventName);
        CompoundButton offline = check(new Switch(this), "Offline validation", event.isOfflineValidation());
        EditText gates = field("Number of gates", String.valueOf(event.numberOfGates));
        EditText gate = field("Gate number", String.valueOf(event.gateNumber));
        gates.setInputType(InputType.TYPE_CLASS_NUMBER);
        gate.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView partition = text(validator.gatePartitionText(event));
        Step save = () -> {
            event.validationType = offline.isChecked() ? 1 : 0;
            event.numberOfGates = Integer.parseInt(value(gates));
            event.gateNumber = Integer.parseInt(value(gate));
            data.saveEvent(event);
            partition.setText(validator.gatePartitionText(event));
        };
        button("Save", save);
        button("Download", () -> {
            save.run();
            async(() -> api.download(event), json -> {
                if (!json.optBoolean("Success")) {
                    status.setText(api.errorMessage);
                    return;
                }
                GateEvent loaded = GateEvent.fromJson(json);
                event.eventBarcodes = loaded.eventBarcodes;
                event.eventEntries = loaded.eventEntries;
                event.checksum = loaded.checksum;
                event.updateDateMillis = System.currentTimeMillis();
                data.saveEvent(event);
                validator.load(event);
                status.setText("Downloaded " + validator.totalTickets() + " tickets.");
            });
        });
    }

    <T> void async(Call<T> call, Then<T> then) {
        new Thread(() -> {
            try {
                T value = call.run();
                runOnUiThread(() -> safely(() -> then.with(value)));
            } catch (Exception ex) {
                runOnUiThread(() -> status.setText(String.valueOf(ex.getMessage())));
            }
        }).start();
    }

    void safely(Step step) {
        try {
            step.run();
        } catch (Exception ex) {
            status.setText(String.valueOf(ex.getMessage()));
        }
    }

    /** Starts a new screen: a scrolling column whose first line is the status. */
    void page(String title) {
        setTitle(title);
        ScrollView scroll = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);
        scroll.addView(page);
        setContentView(scroll);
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
        return field.getText().toString().trim();
    }
}
