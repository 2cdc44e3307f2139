/*
 * Seeds a three-record history, opens the measurements screen through the adult "◉" tab, and
 * checks its list, the logging checkbox, export and delete. Logging is stored as on beforehand, so
 * MainActivity shows no consent dialog and the checkbox starts out checked. Views are found by
 * text prefix, which also matches checkboxes and buttons because both are TextViews.
 */
package com.telrerel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Razdelek Meritve, odprt z zavihka "@meritve" (JOBS.md 11). */
@RunWith(RobolectricTestRunner.class)
public class MeritveActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static View najdi(View v, String besedilo) {
        // Returns the first TextView in the tree whose text starts with the given string.
        return Zagon.najdi(v, t -> t instanceof TextView && ((TextView) t).getText().toString().startsWith(besedilo));
    }

    @Test
    public void zgodovinaIzbireIzvozInBrisanje() throws Exception {
        File dnevnik = new File(app.getFilesDir(), "senzorji_zgodovina.jsonl");
        String zapisi = "{\"t\":1700000000000,\"senzor\":5,\"v\":[120.5]}\n{\"t\":1700000060000,\"senzor\":6,\"v\":[1013.25]}\n"
                + "{\"t\":1700000120000,\"senzor\":2,\"v\":[12,-3.5,40]}\n";
        Files.writeString(dnevnik.toPath(), zapisi);
        Okolja.izberi(app, "odrasli");
        Pref.nastavi(app, true, false);
        MainActivity glavna = Robolectric.buildActivity(MainActivity.class).setup().get();
        najdi(glavna.getWindow().getDecorView(), "◉").performClick();
        // The tab does not load a page; it starts MeritveActivity, and that intent is reused to
        // build the activity.
        Intent namen = shadowOf(app).getNextStartedActivity();
        assertEquals(MeritveActivity.class.getName(), namen.getComponent().getClassName());

        MeritveActivity a = Robolectric.buildActivity(MeritveActivity.class, namen).setup().get();
        View zaslon = a.getWindow().getDecorView();
        String zgodovina = ((TextView) najdi(zaslon, "Zapisov:")).getText().toString();
        // The header counts all three lines, and the list is newest first: the last line, type 2
        // (magnetic), comes before the first line, type 5 (light).
        assertTrue(zgodovina, zgodovina.startsWith("Zapisov: 3\n"));
        assertTrue(zgodovina, zgodovina.indexOf("magnetno polje (µT): 12, -3.5, 40") < zgodovina.indexOf("svetloba (lx): 120.5"));
        assertTrue(zgodovina, zgodovina.contains("zračni tlak (hPa): 1013.25"));

        CheckBox belezi = (CheckBox) najdi(zaslon, "Beleži meritve");
        assertTrue(belezi.isChecked());
        // Unchecking stores logging as off and stops SenzorServis.
        belezi.performClick();
        assertFalse(Pref.belezi(app));
        assertEquals(SenzorServis.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        najdi(zaslon, "Izvozi").performClick();
        ShadowActivity.IntentForResult izvoz = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, izvoz.intent.getAction());
        File cilj = new File(app.getCacheDir(), "izvoz.jsonl");
        // The picker result carries a file Uri in the cache dir, and the export must write the
        // history there byte for byte.
        shadowOf(a).receiveResult(izvoz.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cilj)));
        assertEquals(zapisi, Files.readString(cilj.toPath()));

        najdi(zaslon, "Izbriši").performClick();
        // Confirming deletes the file, and the list switches to the empty message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dnevnik.exists());
        assertNotNull(najdi(zaslon, "Zgodovina je prazna."));
    }
}
