/*
 * Builds the measurements screen in code: two checkboxes that store the logging and transfer
 * choices through Pref, export and delete buttons, and a text view listing the history file kept
 * in app storage. The logging checkbox also starts or stops SenzorServis, so the stored choice and
 * the running service change together. The export launcher is registered in onCreate, before the
 * activity starts, because AndroidX requires result launchers to exist by then; the Izvozi button
 * only launches it. pokaziZgodovino rereads the whole file each time it runs: once at creation and
 * again after a delete.
 */
package com.telrerel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Razdelek Meritve: odločitev o beleženju in prenosu (spremenljiva) ter zgodovina meritev na
 * telefonu, ki jo lahko pogledaš, izbrišeš ali izvoziš.
 */
public class MeritveActivity extends AppCompatActivity {

    /** Koliko najnovejših zapisov se pokaže. */
    private static final int PRIKAZ = 50;

    /**
     * Read once in onCreate; only its colours are used on this screen.
     */
    private Okolja.Okolje ok;
    private TextView zgodovinaPrikaz;
    private ActivityResultLauncher<Intent> izvoznik;

    @Override
    protected void onCreate(Bundle stanje) {
        super.onCreate(stanje);
        ok = Okolja.trenutno(this);

        // Result of the create-document picker. It returns early when the user cancels or no Uri
        // comes back; otherwise it copies the history file byte for byte into the chosen document.
        // Any exception, from the read or the write, ends in the failure toast instead of a crash.
        izvoznik = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            if (r.getResultCode() != Activity.RESULT_OK || r.getData() == null || r.getData().getData() == null) return;
            try (OutputStream out = getContentResolver().openOutputStream(r.getData().getData())) {
                out.write(SenzorServis.preberiDatoteko(zgodovina()));
                Toast.makeText(this, "Zgodovina je izvožena.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Izvoz ni uspel.", Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout stolpec = new LinearLayout(this);
        stolpec.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px on every side.
        int rob = (int) (16 * getResources().getDisplayMetrics().density);
        stolpec.setPadding(rob, rob, rob, rob);

        TextView naslov = besedilo("Meritve na telefonu");
        naslov.setTextSize(22);
        naslov.setTextColor(Color.parseColor(ok.poudarek));
        stolpec.addView(naslov);

        // izbira sets the initial states before any listener is attached, so building the screen
        // writes nothing to Pref.
        CheckBox belezi = izbira("Beleži meritve na tem telefonu", Pref.belezi(this));
        CheckBox sinhro = izbira("Dovoli prenos meritev v moj račun (ročno, ko sam pritisneš gumb v razdelku Meritve na strani)",
                Pref.sinhro(this));
        // Each change stores both flags, taking the other one from its checkbox, and Pref.nastavi
        // also records that a decision was made. Turning logging on starts the sensor service
        // through MainActivity; turning it off stops SenzorServis directly.
        belezi.setOnCheckedChangeListener((g, v) -> {
            Pref.nastavi(this, v, sinhro.isChecked());
            if (v) MainActivity.zazeniSenzorskiServis(this);
            else stopService(new Intent(this, SenzorServis.class));
        });
        sinhro.setOnCheckedChangeListener((g, v) -> Pref.nastavi(this, belezi.isChecked(), v));
        stolpec.addView(belezi);
        stolpec.addView(sinhro);

        LinearLayout gumbi = new LinearLayout(this);
        gumbi.addView(gumb("Izvozi", () -> {
            // Without a history file the button does nothing, so no empty document is ever
            // created.
            if (!zgodovina().exists()) return;
            Intent in = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            in.addCategory(Intent.CATEGORY_OPENABLE);
            in.setType("application/json");
            in.putExtra(Intent.EXTRA_TITLE, "senzorji_zgodovina.jsonl");
            izvoznik.launch(in);
        }));
        gumbi.addView(gumb("Izbriši", () -> new AlertDialog.Builder(this)
                .setTitle("Izbrišem zgodovino meritev?")
                .setMessage("Vse meritve, shranjene na tem telefonu, bodo izbrisane.")
                .setPositiveButton("Izbriši", (d, i) -> {
                    // Only the positive button deletes; the list is then redrawn so that it shows
                    // the empty message.
                    zgodovina().delete();
                    pokaziZgodovino();
                })
                .setNegativeButton("Prekliči", null)
                .show()));
        stolpec.addView(gumbi);

        zgodovinaPrikaz = besedilo("");
        stolpec.addView(zgodovinaPrikaz);
        pokaziZgodovino();

        ScrollView drsnik = new ScrollView(this);
        drsnik.setBackgroundColor(Color.parseColor(ok.ozadje));
        drsnik.addView(stolpec);
        setContentView(drsnik);
    }

    private File zgodovina() {
        return new File(getFilesDir(), "senzorji_zgodovina.jsonl");
    }

    /** Število zapisov in najnovejši med njimi, najnovejši na vrhu. */
    private void pokaziZgodovino() {
        File f = zgodovina();
        long skupaj = 0;
        ArrayDeque<String> zadnji = new ArrayDeque<>();
        if (f.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                String vrstica;
                // Reads line by line and keeps only the last PRIKAZ lines in memory. skupaj counts
                // every line, including ones that later fail to parse, and a read error keeps
                // whatever was counted so far.
                while ((vrstica = br.readLine()) != null) {
                    skupaj++;
                    zadnji.addFirst(vrstica);
                    if (zadnji.size() > PRIKAZ) zadnji.removeLast();
                }
            } catch (Exception ignored) {
            }
        }
        // A missing file, an empty file, or one that fails before its first line all give the
        // empty message.
        if (skupaj == 0) {
            zgodovinaPrikaz.setText("Zgodovina je prazna.");
            return;
        }
        // Day, month, year, hours and minutes in the default time zone, which SimpleDateFormat
        // uses unless it is set otherwise; Locale.ROOT keeps the output independent of the device
        // language.
        SimpleDateFormat cas = new SimpleDateFormat("d. M. yyyy HH:mm", Locale.ROOT);
        StringBuilder sb = new StringBuilder("Zapisov: " + skupaj + "\n");
        for (String vrstica : zadnji) {
            try {
                // Each line must be a JSON object with t in epoch milliseconds, an integer senzor
                // and an array v; a line missing any of them is skipped here but still counted in
                // the header. For example, senzor 2 with v [12,-3.5,40] renders as "magnetno polje
                // (µT): 12, -3.5, 40".
                JSONObject o = new JSONObject(vrstica);
                JSONArray v = o.getJSONArray("v");
                StringBuilder vrednosti = new StringBuilder();
                for (int i = 0; i < v.length(); i++) vrednosti.append(i > 0 ? ", " : "").append(v.get(i));
                sb.append("\n").append(cas.format(new Date(o.getLong("t")))).append(" · ")
                        .append(senzor(o.getInt("senzor"))).append(": ").append(vrednosti);
            } catch (Exception ignored) { /* neveljavna vrstica gre mimo */ }
        }
        zgodovinaPrikaz.setText(sb);
    }

    /**
     * Maps Android Sensor type constants to a label with its unit; any other type shows as
     * "senzor" followed by its number.
     */
    private static String senzor(int tip) {
        switch (tip) {
            case Sensor.TYPE_MAGNETIC_FIELD: return "magnetno polje (µT)";
            case Sensor.TYPE_LIGHT: return "svetloba (lx)";
            case Sensor.TYPE_PRESSURE: return "zračni tlak (hPa)";
            default: return "senzor " + tip;
        }
    }

    private TextView besedilo(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(Color.parseColor("#e8dcc0"));
        // This padding is in raw pixels, not dp.
        t.setPadding(0, 12, 0, 12);
        return t;
    }

    private CheckBox izbira(String s, boolean vklop) {
        CheckBox c = new CheckBox(this);
        c.setText(s);
        c.setTextColor(Color.parseColor("#e8dcc0"));
        c.setChecked(vklop);
        return c;
    }

    private Button gumb(String s, Runnable kar) {
        Button b = new Button(this);
        b.setText(s);
        // Wraps a Runnable as the click listener, so callers pass plain lambdas.
        b.setOnClickListener(v -> kar.run());
        return b;
    }
}
