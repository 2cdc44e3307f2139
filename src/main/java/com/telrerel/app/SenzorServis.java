package com.telrerel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storitev v ospredju, ki v ozadju bere magnetometer, svetlobni senzor in barometer TELEFONA.
 * Za vsak senzor se v RAM zabeleži največ 1 vzorec / 15 min; pisatelj vsakih 5 min
 * zbrane vzorce zapiše v dnevnik senzorji_zgodovina.jsonl v enem potezu, ne ob vsakem
 * vzorcu posebej. Dnevnik se obreže, ko preseže 5 MB.
 */
public class SenzorServis extends Service implements SensorEventListener {

    private static final String KANAL = "astra_senzorji";
    private static final int OBVEST = 42;
    /** Branje teče vedno; zapis ne — vsakih 15 min vzorec. */
    private static final long VZOREC_MS = 15L * 60 * 1000;
    /** Čas zadnjega zabeleženega vzorca po tipu senzorja. */
    private final HashMap<Integer, Long> zadnji = new HashMap<>();
    /** Vzorci v RAM-u; pisatelj jih periodično zapiše v dnevnik (en vpisek namesto več). */
    private final List<String> ram = Collections.synchronizedList(new ArrayList<String>());
    /** Dnevnik senzorskih vzorcev (ena JSON vrstica na vzorec). */
    private File dnevnik;
    /** Stara čakalna vrsta; pobrisiVrsto jo pobriše, če še obstaja. */
    private File vrsta;
    private Handler main;
    private SensorManager sm;
    /** Kako pogosto se poskusi pobrisati čakalna vrsta: vsakih 15 min. */
    private static final long BRISANJE_MS = 15L * 60 * 1000;
    /** Urnik zapisa v dnevnik: vsakih 5 min. */
    private static final long SHRANI_MS = 5L * 60 * 1000;

    private final Runnable shranjevalec = new Runnable() {
        @Override public void run() {
            izprazni();
            // The task re-posts itself only while main exists, which keeps a 5-min chain. Removing
            // the callback in onDestroy ends the chain.
            if (main != null) main.postDelayed(this, SHRANI_MS);
        }
    };

    /** Periodično pobriše čakalno vrsto. */
    private final Runnable brisalecVrste = new Runnable() {
        @Override public void run() {
            pobrisiVrsto();
            if (main != null) main.postDelayed(this, BRISANJE_MS);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        vrsta = new File(getFilesDir(), "senzorji_vrsta.jsonl");
        ustvariKanal();
        // startForeground runs before the early stopSelf, so the service still enters the
        // foreground even when logging is off.
        zazeniVOspredju();
        // ko je beleženje izklopljeno, servisa ne drži pri življenju: ne bere ničesar.
        if (!Pref.belezi(this)) {
            stopForeground(true);
            stopSelf();
            // main stays null on this path, so onDestroy skips removeCallbacks and the runnables
            // are never posted.
            return;
        }
        dnevnik = new File(getFilesDir(), "senzorji_zgodovina.jsonl");
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sm != null) {
            registriraj(Sensor.TYPE_MAGNETIC_FIELD);
            registriraj(Sensor.TYPE_LIGHT);
            registriraj(Sensor.TYPE_PRESSURE);
        }
        main = new Handler(Looper.getMainLooper());
        main.postDelayed(shranjevalec, SHRANI_MS);     // zapis v dnevnik 1×/5 min
        main.postDelayed(brisalecVrste, BRISANJE_MS);    // brisanje vrste vsakih 15 min
    }

    private void registriraj(int tip) {
        Sensor s = sm.getDefaultSensor(tip);
        if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override public void onSensorChanged(SensorEvent e) {
        long zdaj = System.currentTimeMillis();
        Long prej = zadnji.get(e.sensor.getType());
        // zapiši VZOREC samo vsakih 15 min (senzor še teče)
        if (prej != null && zdaj - prej < VZOREC_MS) return;
        // The timestamp is stored before the JSON is built, so a JSONException still blocks this
        // sensor type for the next 15 min. The first event of each type is always recorded because
        // prej is null.
        zadnji.put(e.sensor.getType(), zdaj);
        try {
            JSONObject vrstica = new JSONObject();
            vrstica.put("t", zdaj);
            vrstica.put("senzor", e.sensor.getType());   // 2=magnetno polje, 5=svetloba, 6=tlak
            JSONArray v = new JSONArray();
            for (float f : e.values) v.put(f);  // osi magnetnega polja, luksi, tlak
            vrstica.put("v", v);
            // meritev gre le v RAM: pisatelj jo kasneje zapiše v dnevnik.
            ram.add(vrstica.toString());
        } catch (JSONException ignored) { }
    }

    @Override public void onAccuracyChanged(Sensor s, int natancnost) { }

    /** Pisatelj (5 min): prenese kopičene senzorske vzorce iz RAM-a v dnevnik —
     *  partijsko (en IO-potez za celo »partijo«) namesto za vsak vzorec. */
    private synchronized void izprazni() {
        // Returns before touching dnevnik. This matters in onDestroy after the early return in
        // onCreate, where dnevnik is still null and ram is empty.
        if (ram.isEmpty()) return;
        List<String> kos;
        // Copying and clearing under the list's own lock means a sample added between the copy and
        // the clear cannot be lost.
        synchronized (ram) { kos = new ArrayList<>(ram); ram.clear(); }
        try (FileWriter w = new FileWriter(dnevnik, true)) {
            for (String vrst : kos) w.write(vrst + "\n");
        } catch (IOException e) {
            // dnevnika NI bilo mogoče zapisati — VZAMEMO kos nazaj v medpomnilnik, da podatki
            // niso izgubljeni; naslednji poskus (čez 5 min) jih bo poskusil znova prenesti.
            synchronized (ram) { ram.addAll(0, kos); }
            return;
        }
        obrezi(dnevnik);   // ko doseže 5 MB, poberi staro
    }

    /**
     * Ohrani zadnjo POLOVICO datoteke, starejše izbriše. Tako dnevnik ne raste v nedogled.
     */
    private void obrezi(File f) {
        // 5 × 1024 × 1024 = 5,242,880 bytes. Trimming only starts at or above this size.
        final long MAX = 5L * 1024 * 1024;   // naj dnevnik ne dovoli več kot 5 MB
        if (f.length() < MAX) return;
        try {
            // The whole log, up to about 5 MB plus one batch, is read into memory.
            byte[] prej = preberiDatoteko(f);
            // Keeps roughly the newer half. For a 6 MB file the cut starts at 3 MB and moves
            // forward to the next newline, so the kept part begins on a whole line. If there is no
            // newline after the midpoint, i reaches the end and nothing is written, which leaves
            // the file empty.
            int i = prej.length / 2;
            while (i < prej.length && prej[i] != '\n') i++;       // brez pol-počene vrstice
            FileOutputStream out = new FileOutputStream(f, false);
            // The min/max guards keep the offset and length inside the array when i is already at
            // the end.
            try { out.write(prej, Math.min(i + 1, prej.length), Math.max(0, prej.length - i - 1)); }
            finally { out.close(); }
        } catch (IOException ignored) { }
    }

    /** Pobriše čakalno vrsto, če še obstaja. */
    private void pobrisiVrsto() {
        if (vrsta.exists()) vrsta.delete();
    }

    static byte[] preberiDatoteko(File f) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Obvestilo storitve v ospredju od API 26 naprej rabi kanal. */
    private void ustvariKanal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only if missing, so an existing channel keeps its current
            // settings.
            if (nm != null && nm.getNotificationChannel(KANAL) == null) {
                NotificationChannel kanal = new NotificationChannel(KANAL,
                        "TelreRel senzorji", NotificationManager.IMPORTANCE_LOW);
                kanal.setDescription("Beleženje senzorjev v ozadju");
                nm.createNotificationChannel(kanal);
            }
        }
    }

    private Notification obvestilo() {
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        ? new Notification.Builder(this, KANAL)
        : new Notification.Builder(this);
        return b.setContentTitle("TelreRel")
        .setContentText("Beleži senzorje na tvojem telefonu (izklopiš v Meritve)")
        .setSmallIcon(android.R.drawable.ic_menu_compass)
        .setOngoing(true).build();
    }

    /** Od API 29 naprej se storitvi v ospredju poda tip (sinhronizacija podatkov). */
    private void zazeniVOspredju() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(OBVEST, obvestilo(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(OBVEST, obvestilo());
        }
    }

    @Override public void onDestroy() {
        // Listeners and callbacks are removed before the final flush, so no new sample or
        // scheduled write can follow it.
        if (sm != null) sm.unregisterListener(this);       // brez tega senzor živi po smrti
        if (main != null) {
            main.removeCallbacks(shranjevalec);
            main.removeCallbacks(brisalecVrste);
        }
        izprazni();                                          // ne izgubi zadnjih vzorcev
        super.onDestroy();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. onCreate then
     * checks Pref.belezi again.
     */
    @Override public int onStartCommand(Intent i, int f, int s) { return START_STICKY; }
    @Override public IBinder onBind(Intent i) { return null; }
}
