/*
 * Drives the AstraAndroid JavaScript bridge the way a page would, after seeding a four-line
 * history file that contains one invalid line. It checks that stanje counts every line but reports
 * only valid unsent records as new, that paket returns records oldest first up to a limit, and
 * that potrdi drops confirmed records while ignoring non-numbers. It then checks that with
 * transfer off the bridge reports nothing new and returns no records, and that a page from another
 * host gets empty answers.
 */
package com.telrerel.app;

import android.app.Application;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Most window.AstraAndroid, kot ga kliče stran v WebView-u MainActivity (JOBS.md 9). */
@RunWith(RobolectricTestRunner.class)
public class AstraMostTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void stranDomaceDomeneVleceInPotrjuje() throws Exception {
        Files.writeString(new File(app.getFilesDir(), "senzorji_zgodovina.jsonl").toPath(),
                "{\"t\":100,\"senzor\":5,\"v\":[1]}\nokvarjena\n{\"t\":200,\"senzor\":6,\"v\":[2]}\n{\"t\":300,\"senzor\":2,\"v\":[3,4,5]}\n");
        Okolja.izberi(app, "odrasli");
        Pref.nastavi(app, true, true);
        WebView splet = MainActivityTest.splet(Robolectric.buildActivity(MainActivity.class).setup().get());
        AstraMost most = (AstraMost) shadowOf(splet).getJavascriptInterface("AstraAndroid");
        // The bridge answers according to the page that last started loading, so onPageStarted is
        // called by hand with a home-domain page.
        shadowOf(splet).getWebViewClient().onPageStarted(splet, "https://nebesnik.example/meritve", null);

        JSONObject stanje = new JSONObject(most.stanje());
        assertEquals(4, stanje.getInt("zapisov"));
        assertEquals(3, stanje.getInt("novih"));
        // A limit of 2 yields the first two valid records in file order; the invalid line is
        // skipped, so the second record has t 200.
        JSONArray paket = new JSONArray(most.paket(2));
        assertEquals(2, paket.length());
        assertEquals(200, paket.getJSONObject(1).getLong("t"));

        most.potrdi("200");
        most.potrdi("100");
        most.potrdi("ni število");
        // A limit of 0 returns every remaining record; here that is only the record with t 300.
        assertEquals("[{\"t\":300,\"senzor\":2,\"v\":[3,4,5]}]", most.paket(0));
        assertEquals(1, new JSONObject(most.stanje()).getInt("novih"));

        Pref.nastavi(app, true, false);
        // With transfer off, paket returns nothing and the potrdi call below leaves the record
        // pending, so once transfer is back on the record is returned again.
        assertEquals("[]", most.paket(10));
        most.potrdi("300");
        assertEquals(0, new JSONObject(most.stanje()).getInt("novih"));
        Pref.nastavi(app, true, true);
        assertEquals(1, new JSONArray(most.paket(10)).length());

        shadowOf(splet).getWebViewClient().onPageStarted(splet, "https://drugje.example/", null);
        assertEquals("{}", most.stanje());
        assertEquals("[]", most.paket(10));
    }
}
