/*
 * Starts MainActivity the way a launcher would and prints what is on screen: the WebView's last
 * loaded URL and user agent, the tab labels, and the title, items and message of any alert dialog
 * that is showing. The window and the dialog are each drawn into a bitmap by shrani and written as
 * PNG under target/, which must already exist in the working directory. najdi is a general
 * depth-first search over a view tree.
 */
package com.telrerel.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** Zagon aplikacije, kot jo zažene zaganjalnik: izpiše, kar kaže zaslon, in shrani sliki v target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Zagon {

    @Test
    public void zazeni() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.webkit.WebView splet = MainActivityTest.splet(a);
        System.out.println("WebView naloži: " + shadowOf(splet).getLastLoadedUrl());
        System.out.println("Uporabniški agent: " + splet.getSettings().getUserAgentString());
        // The content view's first child is the layout root, and that root's second child is
        // expected to hold one TextView per tab.
        ViewGroup koren = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup zavihki = (ViewGroup) koren.getChildAt(1);
        for (int i = 0; i < zavihki.getChildCount(); i++) {
            // Labels may span lines, so each newline becomes a space to keep one tab per printed
            // line.
            System.out.println("Zavihek: " + ((TextView) zavihki.getChildAt(i)).getText().toString().replace('\n', ' '));
        }
        shrani(a.getWindow().getDecorView(), "target/zagon-okno.png");

        // The latest dialog may be null or already dismissed, and in that case nothing more is
        // printed.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            ShadowAlertDialog s = shadowOf(d);
            System.out.println("Pogovorno okno: " + s.getTitle());
            for (CharSequence c : s.getItems()) System.out.println("  - " + c.toString().replace("\n", " — "));
            if (s.getMessage() != null && s.getMessage().length() > 0) System.out.println("  " + s.getMessage());
            shrani(d.getWindow().getDecorView(), "target/zagon-okno-dialog.png");
        }
    }

    /** Prvi pogled v drevesu, ki ustreza pogoju. */
    static View najdi(View v, Predicate<View> kaj) {
        if (kaj.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = najdi(((ViewGroup) v).getChildAt(i), kaj);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void shrani(View v, String pot) throws Exception {
        // Bitmap.createBitmap rejects zero sizes, so a view that has not been laid out still gets
        // a 1x1 bitmap.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        try (FileOutputStream out = new FileOutputStream(pot)) {
            // PNG is lossless, so the quality argument has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Slika: " + pot + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }
}
