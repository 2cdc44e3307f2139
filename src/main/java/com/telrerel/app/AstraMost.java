/*
 * Exposes the phone's local measurement history, a file with one JSON object per line, to the page
 * in the WebView through three methods that JavaScript can call. The page reads counts with
 * stanje, pulls a batch of records newer than the stored sinhro_t timestamp with paket, and then
 * calls potrdi with the last timestamp it received. That moves sinhro_t forward, so the next paket
 * starts after it. Access depends on the static host field, which the activity's WebViewClient
 * rewrites at every page start, and on the sync setting read from Pref.
 */
package com.telrerel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Most" med spletno stranjo (WebView) in lokalno zgodovino meritev na telefonu. Spletni strani
 * je dostopen kot {@code window.AstraAndroid}. Podatke vrne samo strani z domače domene in sam
 * ničesar ne pošilja — stran si zapise povleče in prejem potrdi.
 */
public class AstraMost {

    private final Context ctx;

    /** Host STRANI, ki jo trenutno gleda uporabnik v tem WebView-u. Prazno = nihče. */
    static volatile String host = "";

    /**
     * Keeps only the application context, so the bridge does not hold on to the activity that
     * created it.
     */
    public AstraMost(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    private boolean dovoljeno() {
        // Requires the exact home host, not a subdomain, and the sync setting; paket and potrdi
        // are both gated by this.
        return "nebesnik.example".equals(host) && Pref.sinhro(ctx);
    }

    private File zgodovina() {
        return new File(ctx.getFilesDir(), "senzorji_zgodovina.jsonl");
    }

    private SharedPreferences meritvePrefs() {
        return ctx.getSharedPreferences("astra_meritve", Context.MODE_PRIVATE);
    }

    /** Vrne {@code [skupaj zapisov, zapisov novejših od sinhro_t]} — eno skeniranje datoteke. */
    private long[] stej(long zadnjaSinhro) {
        File f = zgodovina();
        if (!f.exists()) return new long[]{0, 0};
        long skupaj = 0, novih = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String vrstica;
            while ((vrstica = br.readLine()) != null) {
                skupaj++;
                try {
                    // A line that is not JSON or has no t still counts in the total but never as
                    // new. For example, lines with t=5, t=9 and one unparsable line, checked
                    // against sinhro_t 5, give {3, 1}.
                    if (new JSONObject(vrstica).getLong("t") > zadnjaSinhro) novih++;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return new long[]{skupaj, novih};
    }

    /** Stanje beleženja in število zapisov za spletno stran. */
    @JavascriptInterface
    public String stanje() {
        // Only the host is checked here, not the sync setting, so the page can read the status
        // while sync is off; in that case novih is reported as 0.
        if (!"nebesnik.example".equals(host)) return "{}";
        long[] s = stej(meritvePrefs().getLong("sinhro_t", 0));
        try {
            return new JSONObject()
                    .put("belezi", Pref.belezi(ctx))
                    .put("sinhro", Pref.sinhro(ctx))
                    .put("zapisov", s[0])
                    .put("novih", Pref.sinhro(ctx) ? s[1] : 0)
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Do {@code najvec} zapisov (med 1 in 2000), novejših od zadnje potrjene sinhronizacije. */
    @JavascriptInterface
    public String paket(int najvec) {
        JSONArray out = new JSONArray();
        if (!dovoljeno()) return out.toString();
        final long zadnja = meritvePrefs().getLong("sinhro_t", 0);
        // Clamps the requested size, so 0 or a negative number becomes 1 and 5000 becomes 2000.
        int koliko = Math.max(1, Math.min(2000, najvec));

        File f = zgodovina();
        if (!f.exists()) return out.toString();
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String vrstica;
            // Stops once koliko records are collected; newer lines left over come back in a later
            // call after potrdi has moved sinhro_t.
            while ((vrstica = br.readLine()) != null && out.length() < koliko) {
                try {
                    JSONObject o = new JSONObject(vrstica);
                    if (o.getLong("t") > zadnja) out.put(o);
                } catch (Exception ignored) { /* neveljavna vrstica gre mimo */ }
            }
        } catch (Exception ignored) {
        }
        return out.toString();
    }

    /** Stran potrdi prejem zapisov do vključno te časovnice; shrani se le, če je novejša od dosedanje. */
    @JavascriptInterface
    public void potrdi(String casovnica) {
        if (!dovoljeno()) return;
        try {
            long ts = Long.parseLong(casovnica);
            // Only moves sinhro_t forward. A repeated or older confirmation is ignored: with 100
            // stored, confirming 90 keeps 100.
            if (ts > meritvePrefs().getLong("sinhro_t", 0)) {
                meritvePrefs().edit().putLong("sinhro_t", ts).apply();
            }
        } catch (NumberFormatException ignored) { /* neveljaven časovni žig ni potrditev */ }
    }
}
