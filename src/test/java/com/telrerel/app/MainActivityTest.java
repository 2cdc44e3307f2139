/*
 * Launches MainActivity under Robolectric and exercises its paths: the first-run environment
 * choice, the parents' question in the children environment, the measurements consent dialog, URL
 * intents, pull-to-refresh, recreation and back, tabs, link and download handling, the offline
 * page, permissions, file picking and keyboard insets. Helpers store preferences before launch,
 * because MainActivity shows the chooser when no environment is stored and the consent dialog for
 * adults who have not decided. The view helpers depend on the layout shape: a root layout whose
 * child 1 is the tab bar, with the WebView found by searching the decor view. dialog() idles the
 * main looper first, so dialogs shown by queued work are visible.
 */
package com.telrerel.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Poti MainActivity (JOBS.md 1–8), kot jih sprožijo zaganjalnik, stran in uporabnik. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity zazeni(Intent namen) {
        return Robolectric.buildActivity(MainActivity.class, namen).setup().get();
    }

    /**
     * Stores the adult environment and a decision with both switches off, so neither the chooser
     * nor the consent dialog appears.
     */
    private MainActivity zazeniOdrasli() {
        Okolja.izberi(app, "odrasli");
        Pref.nastavi(app, false, false);
        return zazeni(null);
    }

    /**
     * Package-level so that AstraMostTest can reuse it.
     */
    static WebView splet(Activity a) {
        return (WebView) Zagon.najdi(a.getWindow().getDecorView(), v -> v instanceof WebView);
    }

    /**
     * Child 0 of the content frame is the app's root layout; the tests treat its child 1 as the
     * tab bar.
     */
    private static LinearLayout korenski(Activity a) {
        return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static TextView zavihek(Activity a, int i) {
        return (TextView) ((ViewGroup) korenski(a).getChildAt(1)).getChildAt(i);
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Request that claims a user gesture and GET, which is enough for shouldOverrideUrlLoading and
     * onReceivedError; glavni tells the main frame apart from a subresource.
     */
    private static WebResourceRequest zahteva(String url, boolean glavni) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return glavni; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void prviZagonIzberemoOtroskoOkolje() {
        // Nothing is stored yet, so the activity opens the chooser with one item per VSA entry.
        MainActivity a = zazeni(null);
        ShadowAlertDialog izbira = shadowOf(dialog());
        assertEquals("Kdo bo uporabljal aplikacijo?", izbira.getTitle().toString());
        assertEquals(Okolja.VSA.length, izbira.getItems().length);

        // Item 1 is the children environment; choosing it finishes and restarts MainActivity
        // rather than reconfiguring it in place.
        izbira.clickOnItem(1);
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ShadowAlertDialog.reset();
        MainActivity znova = zazeni(null);
        assertNull(dialog());
        // The second launch finds the choice stored: no dialog, the children start page loads, the
        // user agent ends with the environment key, and tab text is the symbol, a newline, then
        // the label.
        assertEquals("https://zvezdna-pot.example/", shadowOf(splet(znova)).getLastLoadedUrl());
        assertTrue(splet(znova).getSettings().getUserAgentString().endsWith("(okolje=otroci)"));
        assertEquals("☾\nLuna", zavihek(znova, 1).getText().toString());
    }

    /** Tapne zavihek "@okolje" in na vprašanje za starše odgovori z vsoto, ki ji prišteje napako. */
    private static void odgovoriStarsem(Activity a, int napaka) {
        zavihek(a, 2).performClick();
        AlertDialog vprasanje = dialog();
        // Keeps only digits and plus signs from the question and splits on the plus; a question
        // containing "7 + 5" gives ["7","5"] and the sum 12. This assumes the message holds
        // exactly two numbers joined by a plus.
        String[] racun = shadowOf(vprasanje).getMessage().toString().replaceAll("[^0-9+]", "").split("\\+");
        int vsota = Integer.parseInt(racun[0]) + Integer.parseInt(racun[1]);
        ((EditText) shadowOf(vprasanje).getView()).setText(String.valueOf(vsota + napaka));
        // The positive button reads the EditText; idling the looper lets the follow-up dialog or
        // toast appear.
        vprasanje.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void otroskoOkoljeZavrneZunanjeInVprasaStarse() {
        Okolja.izberi(app, "otroci");
        MainActivity a = zazeni(null);
        WebView s = splet(a);
        // true means the WebView does not load the link, and the children environment opens
        // nothing else for it, only a toast.
        assertTrue(shadowOf(s).getWebViewClient().shouldOverrideUrlLoading(s, zahteva("https://drugje.example/", true)));
        assertEquals("V otroškem okolju se zunanje povezave ne odpirajo.", ShadowToast.getTextOfLatestToast());
        // A download from an external host starts no activity.
        shadowOf(s).getDownloadListener().onDownloadStart("https://drugje.example/a.zip", "", "", "", 1);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A sum off by one gives the error toast and asks the parents' question again; the correct
        // sum leads on to the environment chooser.
        odgovoriStarsem(a, 1);
        assertEquals("Ni pravilno.", ShadowToast.getTextOfLatestToast());
        assertEquals("Za starše", shadowOf(dialog()).getTitle().toString());
        odgovoriStarsem(a, 0);
        assertEquals("Kdo bo uporabljal aplikacijo?", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void soglasjePotrdiInKasnejsiZagon() {
        // Adult environment with no stored decision, so the consent dialog appears on launch.
        Okolja.izberi(app, "odrasli");
        zazeni(null);
        AlertDialog soglasje = dialog();
        assertEquals("Meritve na telefonu", shadowOf(soglasje).getTitle().toString());
        soglasje.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting turns on logging only, leaves transfer off, and starts the sensor service.
        assertTrue(Pref.odlocitevPodana(app) && Pref.belezi(app) && !Pref.sinhro(app));
        assertEquals(SenzorServis.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowAlertDialog.reset();
        // Later launches skip the dialog but start the service again, because logging is stored as
        // on.
        zazeni(null);
        assertNull(dialog());
        assertEquals(SenzorServis.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void soglasjeNeZdaj() {
        Okolja.izberi(app, "odrasli");
        zazeni(null);
        // Declining still records a decision, with both switches off, so later launches neither
        // ask nor start the service.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Pref.odlocitevPodana(app) && !Pref.belezi(app) && !Pref.sinhro(app));

        ShadowAlertDialog.reset();
        zazeni(null);
        assertNull(dialog());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void naslovOsvezitevVrtenjeInNazaj() {
        Okolja.izberi(app, "odrasli");
        Pref.nastavi(app, false, false);
        // The URL in the extra is loaded because its host belongs to the home domain.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", "https://nebesnik.example/nebo/luna")).setup();
        assertEquals("https://nebesnik.example/nebo/luna", shadowOf(splet(c.get())).getLastLoadedUrl());
        // A newIntent with a foreign host is ignored, a www subdomain of the home domain is
        // accepted, and a javascript: URL falls back to the home root.
        c.newIntent(new Intent().putExtra("url", "https://drugje.example/"));
        assertEquals("https://nebesnik.example/nebo/luna", shadowOf(splet(c.get())).getLastLoadedUrl());
        c.newIntent(new Intent().putExtra("url", "https://www.nebesnik.example/x"));
        assertEquals("https://www.nebesnik.example/x", shadowOf(splet(c.get())).getLastLoadedUrl());
        assertEquals("https://nebesnik.example/", shadowOf(splet(zazeni(
                new Intent().putExtra("url", "javascript:alert(1)")))).getLastLoadedUrl());

        WebView s = splet(c.get());
        SwipeRefreshLayout osvezi = (SwipeRefreshLayout) s.getParent();
        // Touch down at y 10, moves to 60 and then 420, then up: a pull long enough for
        // SwipeRefreshLayout to start refreshing.
        for (int[] dotik : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 420}, {MotionEvent.ACTION_UP, 420}}) {
            osvezi.dispatchTouchEvent(MotionEvent.obtain(0, 0, dotik[0], 100, dotik[1], 0));
        }
        assertTrue(osvezi.isRefreshing());
        // poteg sproži poslušalca šele ob koncu animacije, ki je Robolectric ne izriše
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(osvezi, "mListener")).onRefresh();
        // One refresh reloads the WebView exactly once.
        assertEquals(1, shadowOf(s).getReloadInvocations());
        // Once the page is scrolled down, the child reports that it can scroll up, so a pull
        // scrolls the WebView instead of starting a refresh.
        s.scrollTo(0, 200);
        assertTrue(osvezi.canChildScrollUp());

        shadowOf(s).pushEntryToHistory("https://nebesnik.example/");
        shadowOf(s).pushEntryToHistory("https://nebesnik.example/nebo");
        // After recreation the WebView history is restored and its last entry is loaded instead of
        // the start page.
        c.recreate();
        s = splet(c.get());
        assertEquals("https://nebesnik.example/nebo", shadowOf(s).getLastLoadedUrl());

        assertTrue(s.canGoBack());
        // Back goes back in the WebView history while that is possible and finishes the activity
        // only when it is not.
        c.get().onBackPressed();
        assertEquals(1, shadowOf(s).getGoBackInvocations());
        assertFalse(c.get().isFinishing());
        shadowOf(s).setCanGoBack(false);
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void zavihkiNalozijoInSeObarvajo() {
        MainActivity a = zazeniOdrasli();
        WebView s = splet(a);
        shadowOf(s).performSuccessfulPageLoadClientCallbacks();
        zavihek(a, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://nebesnik.example/nebo", shadowOf(s).getLastLoadedUrl());
        // The active tab gets the environment's accent colour and the other tabs get the inactive
        // colour.
        assertEquals(Color.parseColor("#d9a441"), zavihek(a, 1).getCurrentTextColor());
        assertEquals(Color.parseColor("#9AA3C7"), zavihek(a, 0).getCurrentTextColor());

        // In the adult environment the "@okolje" tab opens the chooser directly, without the
        // parents' question.
        zavihek(a, 3).performClick();
        assertEquals("Kdo bo uporabljal aplikacijo?", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void povezaveInPrenosiOdraslih() {
        WebView s = splet(zazeniOdrasli());
        // Another environment's domain, even with www, stays in the WebView: the call returns
        // false and no activity starts.
        assertFalse(shadowOf(s).getWebViewClient().shouldOverrideUrlLoading(s, zahteva("https://www.zvezdna-pot.example/a", true)));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A foreign host is kept out of the WebView and handed to an ACTION_VIEW intent.
        assertTrue(shadowOf(s).getWebViewClient().shouldOverrideUrlLoading(s, zahteva("https://drugje.example/a", true)));
        Intent ven = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ven.getAction());
        assertEquals("https://drugje.example/a", ven.getDataString());
        // A download from the home domain is also sent out as a view intent with the same URL.
        shadowOf(s).getDownloadListener().onDownloadStart("https://nebesnik.example/a.pdf", "", "", "", 1);
        assertEquals("https://nebesnik.example/a.pdf", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void brezPovezaveSamoZaGlavnoStran() {
        WebView s = splet(zazeniOdrasli());
        // An error on a subresource leaves the page alone; only a main-frame error replaces it
        // with the offline page.
        shadowOf(s).getWebViewClient().onReceivedError(s, zahteva("https://nebesnik.example/slika.png", false), null);
        assertNull(shadowOf(s).getLastLoadData());
        shadowOf(s).getWebViewClient().onReceivedError(s, zahteva("https://nebesnik.example/", true), null);
        // stran, kot jo prebere WebView: brez base64 se vsebina konča pri prvem '#'
        ShadowWebView.LoadData d = shadowOf(s).getLastLoadData();
        String stran = "base64".equals(d.encoding) ? new String(Base64.decode(d.data, 0), StandardCharsets.UTF_8) : d.data.split("#")[0];
        // The offline page must carry its message and a link back to the home root.
        assertTrue(stran.contains("Ni povezave") && stran.contains("href='https://nebesnik.example/'"));
    }

    /** Zahteva strani po mikrofonu, ki si zapomni odgovor. */
    private static class Zahteva extends PermissionRequest {
        /**
         * Stays null until grant or deny is called, so null means the request has not been
         * answered.
         */
        String odgovor;
        public Uri getOrigin() { return Uri.parse("https://nebesnik.example"); }
        public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] r) { odgovor = "dovoli"; }
        public void deny() { odgovor = "zavrni"; }
    }

    /** Android odgovori na zadnjo prošnjo za dovoljenja, kot bi uporabnik v sistemskem oknu. */
    private void odgovori(Activity a, boolean da) {
        // Takes the permissions from the last request and builds the extras that
        // ActivityResultContracts.RequestMultiplePermissions reads, with 0 for PERMISSION_GRANTED
        // and -1 for PERMISSION_DENIED. A grant is also applied to the application, so later
        // permission checks see it.
        String[] prosnja = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] rez = new int[prosnja.length];
        for (int i = 0; i < prosnja.length; i++) {
            if (da) shadowOf(app).grantPermissions(prosnja[i]);
            rez[i] = da ? 0 : -1;
        }
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", prosnja)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", rez));
    }

    @Test
    public void mikrofonInLokacijaPoOdgovoruAndroida() {
        MainActivity a = zazeniOdrasli();
        WebChromeClient klient = shadowOf(splet(a)).getWebChromeClient();
        Zahteva mik = new Zahteva();
        // The page's request waits for Android: it has no answer yet, and only a runtime request
        // for RECORD_AUDIO was made.
        klient.onPermissionRequest(mik);
        assertNull(mik.odgovor);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        odgovori(a, true);
        assertEquals("dovoli", mik.odgovor);

        AtomicReference<Boolean> lokacija = new AtomicReference<>();
        // Without the location permission the prompt also waits for Android, and a denial reaches
        // the callback as false.
        klient.onGeolocationPermissionsShowPrompt("https://nebesnik.example", (o, dovoli, zapomni) -> lokacija.set(dovoli));
        assertNull(lokacija.get());
        odgovori(a, false);
        assertEquals(false, lokacija.get());
        // Once the permission is granted, the next prompt is answered true at once, without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        klient.onGeolocationPermissionsShowPrompt("https://nebesnik.example", (o, dovoli, zapomni) -> lokacija.set(dovoli));
        assertEquals(true, lokacija.get());

        // With the microphone permission revoked, the request goes to Android again, and a denial
        // there denies the page.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Zahteva mik2 = new Zahteva();
        klient.onPermissionRequest(mik2);
        odgovori(a, false);
        assertEquals("zavrni", mik2.odgovor);
    }

    /** Robolectricov WebView ne razbere izbire datotek; tu jo razbere, kot jo Android. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class SencnaIzbira {
        @Implementation
        protected static Uri[] parseResult(int koda, Intent podatki) {
            // Returns a single Uri from the result data on RESULT_OK, otherwise null.
            return koda == Activity.RESULT_OK && podatki != null && podatki.getData() != null ? new Uri[]{podatki.getData()} : null;
        }
    }

    @Test
    @Config(shadows = SencnaIzbira.class)
    public void izbiraDatotekVrneIzbranoAliNic() {
        MainActivity a = zazeniOdrasli();
        WebView s = splet(a);
        WebChromeClient.FileChooserParams p = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        AtomicReference<List<Uri>> dobljeno = new AtomicReference<>();
        // Returning true means the client keeps the callback; the intent from createIntent is
        // launched for a result.
        assertTrue(shadowOf(s).getWebChromeClient().onShowFileChooser(s, u -> dobljeno.set(u == null ? null : Arrays.asList(u)), p));
        ShadowActivity.IntentForResult izbor = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, izbor.intent.getAction());
        // RESULT_OK with a data Uri delivers a one-element list.
        shadowOf(a).receiveResult(izbor.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://slike/1")));
        assertEquals(Arrays.asList(Uri.parse("content://slike/1")), dobljeno.get());

        shadowOf(s).getWebChromeClient().onShowFileChooser(s, u -> dobljeno.set(u == null ? null : Arrays.asList(u)), p);
        // Cancelling delivers null, which the callback stores as null.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(dobljeno.get());
    }

    @Test
    public void tipkovnicaSkrijeZavihke() {
        MainActivity a = zazeniOdrasli();
        LinearLayout koren = korenski(a);
        View zavihki = koren.getChildAt(1);
        // A keyboard inset of 600 px at the bottom, over system bars of 24 px at the top and 48 px
        // at the bottom.
        ViewCompat.dispatchApplyWindowInsets(koren, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600)).build());
        // While the keyboard is shown, the tab bar is hidden and the bottom padding follows the
        // keyboard height instead of the system bar; the top padding stays at the status bar
        // height.
        assertEquals(View.GONE, zavihki.getVisibility());
        assertEquals(600, koren.getPaddingBottom());
        assertEquals(24, koren.getPaddingTop());
        ViewCompat.dispatchApplyWindowInsets(koren, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        // Once the keyboard is gone, the tabs come back and the bottom padding returns to 48.
        assertEquals(View.VISIBLE, zavihki.getVisibility());
        assertEquals(48, koren.getPaddingBottom());
    }
}
