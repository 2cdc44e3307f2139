/*
 * Exercises SenzorServis against Robolectric's shadow sensor manager, with three fake sensors
 * registered before each test and the preference set through Pref.nastavi. Readings are injected
 * through dogodek and time moves forward on the main looper through mine, so the JSON-lines log
 * senzorji_zgodovina.jsonl can be checked after each five-minute step, after destroy and after an
 * oversized log is trimmed. Each test sets the preference before building the service, because the
 * service's create step decides whether it reads sensors at all.
 */
package com.telrerel.app;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * SenzorServis na Robolectricovih senzorjih (JOBS.md 10). Razredi aplikacije so instrumentirani,
 * da System.currentTimeMillis teče z Robolectricovo uro.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telrerel.app")
public class SenzorServisTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is expected to write one JSON line per sample to this file, and every assertion
     * reads this path.
     */
    private final File dnevnik = new File(app.getFilesDir(), "senzorji_zgodovina.jsonl");
    private ShadowSensorManager senzorji;
    private Sensor svetloba, tlak;

    @Before
    public void senzorji() {
        senzorji = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The magnetic sensor gets no events, but the service is still expected to listen to it,
        // and it never yields a log line.
        senzorji.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        senzorji.addSensor(svetloba = ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        senzorji.addSensor(tlak = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
    }

    private void dogodek(Sensor s, float vrednost) {
        senzorji.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[]{vrednost}).build(), s);
    }

    private static void mine(int minut) {
        // Advances the main looper's clock and runs whatever falls due, which is how the service's
        // timed writes are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minut));
    }

    @Test
    public void belezenjeZapisujeVzorceNaPetMinutInObUstavitvi() throws Exception {
        Pref.nastavi(app, true, false);
        File vrsta = new File(app.getFilesDir(), "senzorji_vrsta.jsonl");
        Files.writeString(vrsta.toPath(), "{}\n");
        ServiceController<SenzorServis> c = Robolectric.buildService(SenzorServis.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
        // Every registered sensor, the magnetic one included, must have this service as a
        // listener.
        for (Sensor s : senzorji.getSensorList(Sensor.TYPE_ALL)) assertTrue(senzorji.hasListener(c.get(), s));
        dogodek(svetloba, 120f);
        dogodek(svetloba, 130f);
        dogodek(tlak, 1013.5f);
        // Readings are held back, so nothing reaches the file before the first five-minute tick.
        assertFalse(dnevnik.exists());
        mine(5);
        List<String> vrstice = Files.readAllLines(dnevnik.toPath());
        assertEquals(2, vrstice.size());
        // TYPE_LIGHT is 5. Of the two light readings only the first, 120, is expected, and it is
        // written with no decimal part.
        assertTrue(vrstice.get(0).matches("\\{\"t\":\\d+,\"senzor\":5,\"v\":\\[120]}"));
        assertTrue(vrstice.get(1).contains("\"senzor\":6,\"v\":[1013.5]"));

        // At minute 14 the queue file written before start still exists. By minute 16 the test
        // expects it to be removed.
        mine(9);
        dogodek(svetloba, 140f);
        assertTrue(vrsta.exists());
        mine(2);
        assertFalse(vrsta.exists());
        dogodek(svetloba, 150f);
        c.destroy();
        // Three lines in all, the last holding 150, so the reading of 140 leaves no line of its
        // own, and destroy flushes the pending reading.
        assertEquals(3, Files.readAllLines(dnevnik.toPath()).size());
        assertTrue(Files.readAllLines(dnevnik.toPath()).get(2).contains("[150]"));
        assertTrue(senzorji.getListeners().isEmpty());
    }

    @Test
    public void dnevnikNad5MBSeObrezeNaNovejsoPolovico() throws Exception {
        Pref.nastavi(app, true, false);
        StringBuilder sb = new StringBuilder();
        // Appends numbered records until the text passes 5 MiB, so the log is just over the limit.
        // Every character is ASCII, so the character length equals the byte count.
        for (int i = 0; sb.length() <= 5 * 1024 * 1024; i++) sb.append("{\"t\":").append(i).append(",\"senzor\":5,\"v\":[1]}\n");
        Files.writeString(dnevnik.toPath(), sb);
        ServiceController<SenzorServis> c = Robolectric.buildService(SenzorServis.class).create();
        dogodek(svetloba, 7f);
        c.destroy();
        String ostalo = Files.readString(dnevnik.toPath());
        // The kept part must be about half the original, within 100 characters. It must start on a
        // whole record and end with the newly flushed reading 7.
        assertTrue(ostalo.length() < sb.length() / 2 + 100 && ostalo.length() > sb.length() / 2 - 100);
        assertTrue(ostalo.startsWith("{\"t\":"));
        assertTrue(ostalo.endsWith("\"v\":[7]}\n"));
    }

    @Test
    public void brezBelezenjaSeServisUstaviInNeBere() {
        Pref.nastavi(app, false, false);
        SenzorServis s = Robolectric.buildService(SenzorServis.class).create().get();
        // With the first flag false, the service stops itself during create and registers no
        // listener.
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(senzorji.getListeners().isEmpty());
    }
}
