/*
 * Drives the audio engine behind MainActivity through the page bridge that Instrument exposes.
 * Results are judged by the output peak over a short wait and by the diagnostics text. midi()
 * feeds raw MIDI into the private static nativeMidi, so a message can reach the engine without
 * going through the bridge. Sleeps give the engine time to render before a peak is read.
 */
package com.ellenor.ribab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * nativeMidi is static, so invoke takes null as the receiver. The arguments are a status byte
     * and two data bytes.
     */
    private static void midi(int status, int d1, int d2) throws Exception {
        Method midi = MainActivity.class.getDeclaredMethod("nativeMidi", int.class, int.class, int.class);
        midi.setAccessible(true);
        midi.invoke(null, status, d1, d2);
    }

    @Test public void openingTheInstrumentStartsTheEngineAndLoadsThePage() throws Exception {
        Instrument instrument = new Instrument();
        assertEquals("file:///android_asset/index.html", shadowOf(instrument.web).getLastLoadedUrl());
        assertTrue(instrument.diagnostics().startsWith("AAudio 48000 Hz"));
    }

    @Test public void notesSoundUntilReleased() throws Exception {
        Instrument instrument = new Instrument();
        // The 100 ms sleep after noteOff has to outlast this release setting, since the peak must
        // then be 0.
        instrument.call("release", 20);
        instrument.call("noteOn", 60, 100);
        assertTrue(instrument.peakOver(100) > 0);
        instrument.call("noteOff", 60);
        Thread.sleep(100);
        assertEquals(0, instrument.peakOver(100));
    }

    @Test public void settingsChangeTheSound() throws Exception {
        Instrument instrument = new Instrument();
        instrument.call("release", 0);
        // At volume 0 even a held note peaks at 0.
        instrument.call("volume", 0);
        instrument.call("noteOn", 60, 100);
        assertEquals(0, instrument.peakOver(100));
        instrument.call("noteOff", 60);
        instrument.call("channel", 2);
        Thread.sleep(50);
        // After switching to channel 2, a bridge noteOn at volume 80 still peaks at 0, as asserted
        // below.
        instrument.call("volume", 80);
        instrument.call("noteOn", 62, 100);
        assertEquals(0, instrument.peakOver(100));
        instrument.call("latency", "playback");
        // A buffer of 1536 frames is 8 bursts of 192.
        assertTrue(instrument.diagnostics().contains("burst 192, buffer 1536 frames, latency playback"));
    }

    @Test public void pauseResumeAndDestroy() throws Exception {
        Instrument instrument = new Instrument();
        instrument.call("noteOn", 60, 100);
        // The note from noteOn is never released, so it sounds again after resume.
        instrument.controller.pause();
        Thread.sleep(20);
        assertEquals(0, instrument.peakOver(100));
        instrument.controller.resume();
        assertTrue(instrument.peakOver(100) > 0);
        // The controller calls chain, so the activity is paused, stopped and destroyed in that
        // order. This tears down the WebView and leaves no audio stream.
        instrument.controller.pause().stop().destroy();
        assertTrue(shadowOf(instrument.web).wasDestroyCalled());
        assertEquals("AAudio: no stream", instrument.diagnostics());
    }

    @Test public void modesAllNotesOffAndCurves() throws Exception {
        Instrument instrument = new Instrument();
        instrument.call("release", 0);
        // In sustain mode a note keeps sounding after noteOff.
        instrument.call("mode", "sustain");
        instrument.call("noteOn", 60, 100);
        instrument.call("noteOff", 60);
        assertTrue(instrument.peakOver(100) > 0);
        instrument.call("noteOn", 62, 100);
        Thread.sleep(50);
        // With 60 held by sustain and 62 played, the diagnostics count only one note.
        assertTrue(instrument.diagnostics().endsWith("notes 1"));
        // 0xB5 is a Control Change on the sixth channel; controller 123 is All Notes Off in the
        // MIDI standard, and it silences notes even in sustain mode.
        midi(0xB5, 123, 0);
        Thread.sleep(50);
        assertEquals(0, instrument.peakOver(50));

        instrument.call("mode", "short");
        instrument.call("noteOn", 60, 100);
        // In short mode a note dies by itself within 400 ms, with no noteOff.
        Thread.sleep(400);
        assertEquals(0, instrument.peakOver(50));

        instrument.call("mode", "normal");
        int[] peaks = new int[3];
        String[] curves = {"soft", "linear", "hard"};
        for (int i = 0; i < 3; i++) {
            instrument.call("velocity", curves[i]);
            instrument.call("noteOn", 60, 32);
            peaks[i] = instrument.peakOver(50);
            instrument.call("noteOff", 60);
        }
        // At velocity 32 the soft curve must be loudest and the hard curve quietest, and all three
        // must still sound.
        assertTrue(peaks[0] + " " + peaks[1] + " " + peaks[2], peaks[0] > peaks[1] && peaks[1] > peaks[2] && peaks[2] > 0);
    }
}
