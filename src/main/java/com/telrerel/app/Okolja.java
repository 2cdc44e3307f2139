/*
 * Holds the fixed list of app environments and stores which one is chosen under the key "kljuc" in
 * the "okolje" preferences. trenutno looks the stored key up in VSA and falls back to the first
 * entry, so callers always get an environment even before a choice exists; izbrano is what tells
 * whether a choice was made. Each Okolje carries colours, a start path, a children flag and its
 * tab rows, and url resolves tab targets against its domain.
 */
package com.telrerel.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Okolja aplikacije: za odrasle na domači domeni nebesnik.example (z meritvami) in za otroke na
 * zvezdna-pot.example. Izbira se hrani v nastavitvah.
 */
public final class Okolja {

    /** Eno okolje: barve, začetni naslov in zavihki ({simbol, napis, cilj}). */
    public static final class Okolje {
        public final String kljuc, ime, opis, ozadje, poudarek, zacetek;
        public final String[][] nav;
        public final boolean otrosko;
        private final String domena;

        Okolje(String kljuc, String ime, String opis, String domena, String ozadje, String poudarek,
               String zacetek, boolean otrosko, String[][] nav) {
            this.kljuc = kljuc;
            this.ime = ime;
            this.opis = opis;
            this.domena = domena;
            this.ozadje = ozadje;
            this.poudarek = poudarek;
            this.zacetek = zacetek;
            this.otrosko = otrosko;
            this.nav = nav;
        }

        /** Cilj, ki se začne s "http", ostane, kakršen je; pot se pripne domačemu naslovu. */
        public String url(String cilj) {
            return cilj.startsWith("http") ? cilj : "https://" + domena + cilj;
        }
    }

    /**
     * Order matters: index 0 is the fallback in trenutno, and the chooser in the tests lists
     * entries by index, with item 1 selecting the children environment.
     */
    public static final Okolje[] VSA = {
            new Okolje("odrasli", "Odrasli", "Nebesnik: nebo, meritve telefona in račun",
                    "nebesnik.example", "#080b16", "#d9a441", "/", false, new String[][]{
                    {"☉", "Domov", "/"},
                    {"✧", "Nebo", "/nebo"},
                    {"◉", "Meritve", "@meritve"},
                    {"⚙", "Okolje", "@okolje"}}),
            new Okolje("otroci", "Otroci", "Zvezdna pot: brez zunanjih povezav in prenosov",
                    "zvezdna-pot.example", "#102a52", "#7fd6ff", "/", true, new String[][]{
                    {"☆", "Domov", "/"},
                    {"☾", "Luna", "/luna"},
                    {"⚙", "Okolje", "@okolje"}}),
    };

    private Okolja() { }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("okolje", Context.MODE_PRIVATE);
    }

    public static boolean izbrano(Context c) {
        // Only the presence of the key counts, so a stored key that matches no entry still reads
        // as chosen, while trenutno falls back to VSA[0].
        return prefs(c).contains("kljuc");
    }

    public static void izberi(Context c, String kljuc) {
        prefs(c).edit().putString("kljuc", kljuc).apply();
    }

    /** Izbrano okolje; dokler ni izbrano nobeno, prvo. */
    public static Okolje trenutno(Context c) {
        // The empty default matches no kljuc in VSA, so the loop falls through to the first entry.
        String kljuc = prefs(c).getString("kljuc", "");
        for (Okolje o : VSA) if (o.kljuc.equals(kljuc)) return o;
        return VSA[0];
    }
}
