/*
 * Stores the two measurement switches in the "astra_pref" preferences; both read false until they
 * are set. nastavi always writes both together and sets odlocitev, so any call, even one turning
 * both off, marks the choice as made.
 */
package com.telrerel.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Odločitev o meritvah: beleženje na telefonu in prenos v račun. Obe sta izklopljeni, dokler ju uporabnik ne vklopi. */
public final class Pref {

    private Pref() { }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("astra_pref", Context.MODE_PRIVATE);
    }

    public static boolean belezi(Context c) { return prefs(c).getBoolean("belezi", false); }

    public static boolean sinhro(Context c) { return prefs(c).getBoolean("sinhro", false); }

    public static boolean odlocitevPodana(Context c) { return prefs(c).getBoolean("odlocitev", false); }

    public static void nastavi(Context c, boolean belezi, boolean sinhro) {
        // apply updates the in-memory values at once and writes to disk asynchronously, so a
        // getter called right after it in the same process already sees the new values.
        prefs(c).edit().putBoolean("belezi", belezi).putBoolean("sinhro", sinhro)
                .putBoolean("odlocitev", true).apply();
    }
}
