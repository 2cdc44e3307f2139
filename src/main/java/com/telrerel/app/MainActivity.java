/*
 * Builds the main screen in code: a WebView inside a pull-to-refresh layout, above a row of tabs
 * generated from the current environment's nav table, with window insets applied by hand. The
 * environment from Okolja sets the colours, start page and tabs, and decides whether the child
 * restrictions apply; choosing a different environment restarts the activity. The WebView client
 * updates AstraMost.host at every page start, keeps home-domain links inside the WebView and sends
 * the rest to other apps. Page requests for microphone, location and files are passed on to system
 * permission prompts and an activity result launcher, and each pending request is held in a field
 * until the answer arrives.
 */
package com.telrerel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Glavni zaslon: WebView s spletnim mestom, spodnja vrstica zavihkov in most do lokalnih
 * meritev. Povezave zunaj domačih domen se odpirajo v drugi aplikaciji, v otroškem okolju pa
 * sploh ne.
 */
public class MainActivity extends AppCompatActivity {

    private static final String DOMENA = "nebesnik.example";
    /**
     * One request code is shared by every runtime permission prompt, so onRequestPermissionsResult
     * cannot tell which prompt answered and settles whatever is pending.
     */
    private static final int ZAHTEVA_DOVOLJENJ = 7;

    private WebView splet;
    private SwipeRefreshLayout osvezi;
    private LinearLayout spodnja;
    private Okolja.Okolje ok;

    /**
     * Web permission request that is waiting for the system microphone prompt. Only one is kept,
     * so a new request overwrites one that has not been answered.
     */
    private PermissionRequest cakajocaDovoljenja;
    private String cakajocaLokacija;
    /**
     * Origin and callback of a geolocation prompt that is waiting for the system location answer;
     * both are cleared together once the answer arrives.
     */
    private GeolocationPermissions.Callback cakajocaLokacijaKlic;

    private TextView[] zavihki;

    // filechooser
    private ValueCallback<Uri[]> izbirDatotek;
    private ActivityResultLauncher<Intent> izbirnik;

    @Override
    protected void onCreate(Bundle stanje) {
        super.onCreate(stanje);
        ok = Okolja.trenutno(this);
        // Lets content draw behind the system bars; the insets listener below pads the root so
        // nothing ends up hidden behind them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // WebView že od začetka v barvi ozadja, da ne pride do bliska v drugi barvi.
        splet = new WebView(this);
        splet.setBackgroundColor(Color.parseColor(ok.ozadje));

        // Registered in onCreate, as the result API requires registration before the activity is
        // started. Its callback passes the picked URIs to the page callback that is waiting.
        izbirnik = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            // The page callback must get exactly one value. Null on cancel or failure tells the
            // page that no file was chosen, and clearing the field afterwards prevents a second
            // delivery.
            if (izbirDatotek == null) return;
            Uri[] rez = null;
            if (r.getResultCode() == Activity.RESULT_OK && r.getData() != null) {
                rez = WebChromeClient.FileChooserParams.parseResult(r.getResultCode(), r.getData());
            }
            izbirDatotek.onReceiveValue(rez);
            izbirDatotek = null;
        });

        // vsebina: za swipe-refresh zavit WebView
        LinearLayout korenski = new LinearLayout(this);
        korenski.setOrientation(LinearLayout.VERTICAL);
        korenski.setBackgroundColor(Color.parseColor(ok.ozadje));

        osvezi = new SwipeRefreshLayout(this);
        osvezi.setColorSchemeColors(Color.parseColor(ok.poudarek));
        osvezi.setProgressBackgroundColorSchemeColor(Color.parseColor("#14182A"));
        // povleci osvežuje SAMO, ko je stran na vrhu — sicer bi gesta ovirala drsenje po vsebini
        osvezi.setOnChildScrollUpCallback((p, c) -> splet.getScrollY() > 0);
        osvezi.setOnRefreshListener(() -> splet.reload());
        osvezi.addView(splet, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 gives the refresh layout all the height left over after the fixed
        // bottom bar.
        korenski.addView(osvezi, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        spodnja = spodnjaVrstica();
        // A fixed 60 dp converted to pixels with the display density, for example 180 px at
        // density 3.
        korenski.addView(spodnja, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (60 * getResources().getDisplayMetrics().density)));

        setContentView(korenski);

        // vsebina se zamakne za sistemske vrstice in izrez zaslona
        ViewCompat.setOnApplyWindowInsetsListener(korenski, (v, ins) -> {
            Insets bars = ins.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            // ko je tipkovnica odprta, se spodnja vrstica skrije, da ne krade prostora za vnos
            Insets ime = ins.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger of the system-bar inset and the keyboard inset, so
            // while the keyboard is open the WebView ends above it.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            spodnja.setVisibility(ime.bottom > 0 ? View.GONE : View.VISIBLE);
            // Consumed so child views do not apply the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        WindowCompat.getInsetsController(getWindow(), korenski)
                .setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), korenski)
                .setAppearanceLightNavigationBars(false);

        nastaviSplet();

        // A fresh start loads the environment's start page; after recreation, the history saved in
        // onSaveInstanceState is restored instead.
        if (stanje == null) {
            splet.loadUrl(ok.url(ok.zacetek));
        } else {
            splet.restoreState(stanje);
        }

        // odprt z naslovom v namenu — pojdi neposredno tja
        String cilj = getIntent() != null ? getIntent().getStringExtra("url") : null;
        // Only on a fresh start, and only for http(s) URLs on home hosts, so the extra cannot
        // point the WebView at another site.
        if (cilj != null && stanje == null && naslovDoma(cilj)) splet.loadUrl(cilj);

        // When no environment has been chosen yet, the chooser is shown and cannot be dismissed,
        // and consent is not asked during this run.
        if (!Okolja.izbrano(this)) {
            izbiraOkolja(false);
        } else if (!ok.otrosko) {
            // Without an earlier decision, the consent dialog starts the service itself; otherwise
            // the service is started again whenever recording was left on.
            if (!Pref.odlocitevPodana(this)) pokaziSoglasje();
            else if (Pref.belezi(this)) zazeniSenzorskiServis(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the newest intent rather than the one that
        // created the activity.
        setIntent(intent);
        String url = intent.getStringExtra("url");
        if (url != null && naslovDoma(url)) splet.loadUrl(url);
    }

    private static boolean domaca(Uri u) {
        String host = u.getHost() == null ? "" : u.getHost();
        // Accepts the two home domains and any of their subdomains; the leading dot stops a longer
        // name that only ends with the same text from matching.
        return host.equals(DOMENA) || host.endsWith("." + DOMENA)
                || host.equals("zvezdna-pot.example") || host.endsWith(".zvezdna-pot.example");
    }

    private static boolean naslovDoma(String url) {
        Uri u = Uri.parse(url);
        // A null scheme becomes empty, so relative or malformed strings are rejected; Locale.ROOT
        // keeps lowercasing independent of the device language.
        String shema = u.getScheme() == null ? "" : u.getScheme().toLowerCase(java.util.Locale.ROOT);
        return (shema.equals("https") || shema.equals("http")) && domaca(u);
    }

    /** Prva odločitev o beleženju meritev in prenosu v račun. */
    private void pokaziSoglasje() {
        // Held in an array so the listener lambda can change it; recording starts ticked and
        // upload starts unticked.
        boolean[] izbira = {true, false};
        new AlertDialog.Builder(this)
                .setTitle("Meritve na telefonu")
                .setMessage("Nebesnik lahko meri pospeškomer, žiroskop, magnetometer, svetlobo in "
                        + "zračni tlak. Meritve se shranjujejo SAMO na tvoj telefon in nikamor ne "
                        + "odhajajo sama; zgodovino vidiš in jo lahko izbrišeš ali izvoziš v "
                        + "razdelku Meritve. Brez tvojega soglasja se ne meri nič. Odločitev lahko "
                        + "kadarkoli spremeniš.")
                .setMultiChoiceItems(new CharSequence[]{
                        "Beleži meritve na tem telefonu",
                        "Dovoli prenos meritev v moj račun (ročno, ko sam pritisneš gumb v razdelku Meritve na strani)"
                }, izbira, (d, i, v) -> izbira[i] = v)
                .setCancelable(false)
                .setPositiveButton("Potrdi", (d, i) -> {
                    // The positive button stores both choices and starts the service only if
                    // recording was ticked. The negative button stores both as false, so either
                    // button records a decision, and the dialog cannot be cancelled.
                    Pref.nastavi(MainActivity.this, izbira[0], izbira[1]);
                    if (izbira[0]) zazeniSenzorskiServis(MainActivity.this);
                })
                .setNegativeButton("Ne zdaj", (d, i) -> Pref.nastavi(MainActivity.this, false, false))
                .show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void nastaviSplet() {
        WebSettings s = splet.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        // mešana vsebina (http vir na https strani) ni dovoljena
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setLoadWithOverviewMode(true);
        // Appends an app marker and the environment key to the default user agent instead of
        // replacing it.
        s.setUserAgentString(s.getUserAgentString() + " NebesnikApp/2.0 (okolje=" + ok.kljuc + ")");

        // most do lokalne zgodovine meritev za spletno stran
        splet.addJavascriptInterface(new AstraMost(this), "AstraAndroid");

        splet.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String url, Bitmap ico) {
                // Runs at every page start and sets host to empty for a URL that has no host, so
                // the gate in AstraMost follows the page that is now loading.
                AstraMost.host = Uri.parse(url == null ? "" : url).getHost() != null
                        ? Uri.parse(url).getHost() : "";
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning false keeps home-domain links in the WebView; every other link is
                // either blocked or sent to another app, and never loaded here.
                if (domaca(u)) return false;
                // otroški način: zunanjih povezav ne odpiramo
                if (ok.otrosko) {
                    Toast.makeText(MainActivity.this,
                            "V otroškem okolju se zunanje povezave ne odpirajo.", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Failures, for example no app for the scheme, are ignored, and the link simply
                // does nothing.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true; // zunanje gre v drugo aplikacijo, ne v WebView
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                // Stops the refresh spinner and recolours the tabs for whatever URL just finished,
                // including after back navigation.
                osvezi.setRefreshing(false);
                oznaciZavihek(url);
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only failures of the main frame replace the page; a failed image or script
                // leaves it as it is. The fallback page is sent base64 encoded and links back to
                // the start page so the user can retry.
                if (req.isForMainFrame()) {
                    v.loadData(Base64.encodeToString(("<html><body style='background:#080b16;color:#e8dcc0;font-family:serif;"
                            + "text-align:center;padding:12vh 8vw'><h2>Ni povezave</h2><p>Nebesnik "
                            + "potrebuje internet. Preveri povezavo in poskusi znova.</p>"
                            + "<p><a style='color:#d9a441' href='" + ok.url(ok.zacetek)
                            + "'>Poskusi znova</a></p></body></html>").getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
                            "text/html; charset=utf-8", "base64");
                }
            }
        });

        splet.setDownloadListener((url, ua, disp, mime, dolz) -> {
            if (ok.otrosko) return; // brez prejemanja datotek v otroškem načinu
            // Downloads are handed to another app by URL instead of being saved by the WebView.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        });

        splet.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Only one chooser callback is kept, so an earlier one that never finished gets
                // null first and is not left waiting.
                if (izbirDatotek != null) izbirDatotek.onReceiveValue(null);
                izbirDatotek = cb;
                try {
                    // If the intent cannot be launched, the field is cleared and false is
                    // returned, so the WebView treats the chooser as not shown.
                    izbirnik.launch(p.createIntent());
                    return true;
                } catch (Exception e) { izbirDatotek = null; return false; }
            }

            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // za zajem zvoka je potrebno še sistemsko dovoljenje za mikrofon
                cakajocaDovoljenja = req;
                // Only audio capture is checked against a system permission here; every other
                // requested resource is granted to the page as it was requested.
                String[] zahtevano = req.getResources();
                ArrayList<String> sist = new ArrayList<>();
                for (String r : zahtevano) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                        if (!ima(Manifest.permission.RECORD_AUDIO)) sist.add(Manifest.permission.RECORD_AUDIO);
                    }
                }
                if (sist.isEmpty()) {
                    req.grant(zahtevano);
                    cakajocaDovoljenja = null;
                } else {
                    // The request stays in cakajocaDovoljenja until onRequestPermissionsResult
                    // grants or denies it.
                    ActivityCompat.requestPermissions(MainActivity.this,
                            sist.toArray(new String[0]), ZAHTEVA_DOVOLJENJ);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String izvor,
                    GeolocationPermissions.Callback callback) {
                if (ima(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // With fine location already granted, the origin is allowed for this prompt
                    // only; false for retain means the choice is not remembered.
                    callback.invoke(izvor, true, false);
                } else {
                    cakajocaLokacija = izvor;
                    cakajocaLokacijaKlic = callback;
                    // Asks for both fine and coarse location; the result handler allows the origin
                    // if either one is granted.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, ZAHTEVA_DOVOLJENJ);
                }
            }
        });
    }

    // ── spodnja vrsta z zavihki ──────────────────────────────────────────────────
    private LinearLayout spodnjaVrstica() {
        LinearLayout vrsta = new LinearLayout(this);
        vrsta.setOrientation(LinearLayout.HORIZONTAL);
        vrsta.setBackgroundColor(Color.parseColor(ok.ozadje));
        vrsta.setPadding(0, 0, 0, 0);
        // One tab per nav row: entries 0 and 1 are the two text lines, and entry 2 is the target,
        // which is a path, a full http URL, or one of the actions @meritve and @okolje.
        zavihki = new TextView[ok.nav.length];
        for (int i = 0; i < ok.nav.length; i++) {
            final String cilj = ok.nav[i][2];
            TextView z = new TextView(this);
            z.setText(ok.nav[i][0] + "\n" + ok.nav[i][1]);
            z.setGravity(Gravity.CENTER);
            z.setTextSize(ok.otrosko ? 13 : 12);
            z.setTextColor(Color.parseColor("#9AA3C7"));
            z.setMaxLines(2);
            z.setOnClickListener(v -> {
                if (cilj.equals("@meritve")) {
                    startActivity(new Intent(this, MeritveActivity.class));
                } else if (cilj.equals("@okolje")) {
                    if (ok.otrosko) {
                        // In the child environment, changing the environment first requires the
                        // arithmetic question for parents.
                        starsevskoVprasanje(() -> izbiraOkolja(true));
                    } else {
                        izbiraOkolja(true);
                    }
                } else {
                    splet.loadUrl(ok.url(cilj));
                }
            });
            zavihki[i] = z;
            // Width 0 with weight 1 splits the bar evenly, so with five tabs each gets a fifth.
            vrsta.addView(z, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        return vrsta;
    }

    private void oznaciZavihek(String url) {
        Uri u = Uri.parse(url == null ? "" : url);
        String pot = u.getPath() == null ? "/" : u.getPath();
        for (int i = 0; i < ok.nav.length; i++) {
            String cilj = ok.nav[i][2];
            // A full-URL target is active when it contains the page host; any other target is
            // active only when the path matches exactly, so /a/b does not highlight the /a tab.
            boolean aktiven = cilj.startsWith("http")
                    ? (u.getHost() != null && cilj.contains(u.getHost()))
                    : pot.equals(cilj);
            zavihki[i].setTextColor(Color.parseColor(aktiven ? ok.poudarek : "#9AA3C7"));
        }
    }

    // ── izbira okolja ────────────────────────────────────────────────────────────
    private void izbiraOkolja(boolean dovoliPreklic) {
        CharSequence[] imena = new CharSequence[Okolja.VSA.length];
        for (int i = 0; i < Okolja.VSA.length; i++) {
            imena[i] = Okolja.VSA[i].ime + "\n" + Okolja.VSA[i].opis;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Kdo bo uporabljal aplikacijo?")
                .setItems(imena, (d, i) -> {
                    // Saves the choice, then finishes and starts a new activity so onCreate
                    // rebuilds everything for the new environment. The new start has no saved
                    // state, so it loads that environment's start page.
                    Okolja.izberi(this, Okolja.VSA[i].kljuc);
                    Intent znova = new Intent(this, MainActivity.class);
                    znova.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    finish();
                    startActivity(znova);
                })
                .setCancelable(dovoliPreklic);
        // The first-run call passes false: there is no cancel button, and back or tapping outside
        // does not dismiss the dialog, so a choice must be made.
        if (dovoliPreklic) b.setNegativeButton("Prekliči", null);
        b.show();
    }

    // Preprosto računsko vprašanje za starše, preden se v otroškem okolju zamenja okolje.
    private void starsevskoVprasanje(Runnable kar) {
        java.util.Random r = new java.util.Random();
        // The numbers fall in 12 to 41 and 11 to 40, so the answer is between 23 and 81.
        int a = 12 + r.nextInt(30), b = 11 + r.nextInt(30);
        EditText vnos = new EditText(this);
        vnos.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        vnos.setHint("rezultat");
        new AlertDialog.Builder(this)
                .setTitle("Za starše")
                .setMessage("Koliko je " + a + " + " + b + "?")
                .setView(vnos)
                .setPositiveButton("Potrdi", (d, i) -> {
                    // Compares the trimmed text with the sum; a wrong answer only shows a toast,
                    // and the dialog closes either way.
                    if (String.valueOf(a + b).equals(vnos.getText().toString().trim())) {
                        kar.run();
                    } else {
                        Toast.makeText(this, "Ni pravilno.", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }

    // ── dovoljenja ───────────────────────────────────────────────────────────────
    static void zazeniSenzorskiServis(Activity a) {
        // na Androidu 13+ je za obvestilo servisa potrebno dovoljenje za obvestila
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(a,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The prompt is asynchronous and the service is started right after it, so the answer
            // to the notification permission does not decide whether the service starts.
            ActivityCompat.requestPermissions(a,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, ZAHTEVA_DOVOLJENJ);
        }
        ContextCompat.startForegroundService(a, new Intent(a, SenzorServis.class));
    }

    private boolean ima(String dovol) {
        return ContextCompat.checkSelfPermission(this, dovol) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int koda, @NonNull String[] dovol,
                                           @NonNull int[] rez) {
        super.onRequestPermissionsResult(koda, dovol, rez);
        // Any result with this code settles both the pending web request and the pending location
        // request, judged by the current permission state rather than the rez array.
        if (koda != ZAHTEVA_DOVOLJENJ) return;
        if (cakajocaDovoljenja != null) {
            if (ima(Manifest.permission.RECORD_AUDIO)) {
                // If the microphone is now allowed, all originally requested resources are
                // granted; otherwise the whole request is denied.
                cakajocaDovoljenja.grant(cakajocaDovoljenja.getResources());
            } else {
                cakajocaDovoljenja.deny();
            }
            cakajocaDovoljenja = null;
        }
        if (cakajocaLokacijaKlic != null) {
            boolean dovoljeno = ima(Manifest.permission.ACCESS_FINE_LOCATION)
                    || ima(Manifest.permission.ACCESS_COARSE_LOCATION);
            cakajocaLokacijaKlic.invoke(cakajocaLokacija, dovoljeno, false);
            cakajocaLokacijaKlic = null;
            cakajocaLokacija = null;
        }
    }

    // ── tipka nazaj gre po zgodovini brskanja, ne zapre aplikacije ────────────────
    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // no history left.
        if (splet.canGoBack()) splet.goBack();
        else super.onBackPressed();
    }

    /**
     * Saves the WebView history into the bundle so onCreate can restore it instead of loading the
     * start page again.
     */
    @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); splet.saveState(b); }
    /**
     * Pauses and resumes the WebView together with the activity, so its extra processing is
     * suspended while the activity is in the background.
     */
    @Override protected void onPause()  { super.onPause();  splet.onPause(); }
    @Override protected void onResume() { super.onResume(); splet.onResume(); }
}
