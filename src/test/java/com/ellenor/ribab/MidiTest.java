/*
 * Checks MainActivity's USB MIDI handling against the UsbMidiService published before each test.
 * Keyboards are plugged in and out, bytes are sent through their ports, and the results are
 * checked against the device's open counts, the page's last script and the engine. Scripts reach
 * the page only when the main looper runs, so the tests idle it or poll with waitFor.
 */
package com.ellenor.ribab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {
    /**
     * Status texts looked for in the page's scripts: CONNECTED while a keyboard is open, PLUG_IN
     * when none is.
     */
    private static final String CONNECTED = "متصل أوتوماتيكياً", PLUG_IN = "وصل الكلافي";
    private UsbMidiService midi;

    /**
     * Runs before each test's instruments are made, so their contexts find this service.
     */
    @Before public void publish() { midi = UsbMidiService.publish(); }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and runs the main looper each time. It fails after 2000 ms, that is
        // 200 polls.
        for (int waited = 0; !condition.getAsBoolean(); waited += 10) {
            assertTrue("waited too long", waited < 2000);
            Thread.sleep(10);
            Instrument.idle();
        }
    }

    @Test public void keyboardsAreConnectedBeforeAndAfterThePageLoads() throws Exception {
        Instrument first = new Instrument();
        first.pageLoaded();
        assertTrue(first.lastScript().contains(PLUG_IN));
        UsbMidiService.Keyboard keyboard = midi.plug(2);
        Instrument.idle();
        assertEquals(2, keyboard.openPorts());
        assertTrue(first.lastScript().contains(CONNECTED));

        Instrument second = new Instrument();
        second.pageLoaded();
        // Each instrument opens the keyboard once and both of its ports: 2 clients and 2 × 2 = 4
        // ports.
        assertEquals(2, keyboard.opened);
        assertEquals(4, keyboard.openPorts());
        assertTrue(second.lastScript().contains(CONNECTED));
    }

    @Test public void whatAKeyboardSendsReachesTheEngineAndThePage() throws Exception {
        Instrument instrument = new Instrument();
        UsbMidiService.Keyboard keyboard = midi.plug(1);
        instrument.pageLoaded();
        // A Note On (0x90 = 144, key 60, velocity 100) with a real-time clock byte 0xF8 inside it.
        // The page must get the whole message, so the clock byte must not break it.
        keyboard.send(0, 0x90, 0x3C, 0xF8, 0x64);
        waitFor(() -> instrument.lastScript().endsWith("ribabMidiUI(144,60,100)"));
        // Running status carries on the 0x90 for key 62 at velocity 0. The System Exclusive block
        // after it must not show up as a note.
        keyboard.send(0, 0x3E, 0x00, 0xF0, 0x7D, 0x3E, 0x64, 0xF7, 0x40);
        waitFor(() -> instrument.lastScript().endsWith("ribabMidiUI(144,62,0)"));
        Thread.sleep(50);
        // Key 60 is still held while 62 was released by its zero velocity.
        assertTrue(instrument.diagnostics().endsWith("notes 1"));
        assertTrue(instrument.peakOver(50) > 0);
    }

    @Test public void unpluggingClosesTheKeyboardAndSilencesIt() throws Exception {
        Instrument instrument = new Instrument();
        UsbMidiService.Keyboard keyboard = midi.plug(2);
        instrument.pageLoaded();
        instrument.call("release", 0);
        // Sent through the second output port.
        keyboard.send(1, 0x90, 0x3C, 0x64);
        waitFor(() -> instrument.lastScript().endsWith("ribabMidiUI(144,60,100)"));
        // Unplugging must close both ports and the device, show PLUG_IN again, and silence the
        // held note; release 0 makes that silence immediate.
        midi.unplug(keyboard);
        Instrument.idle();
        assertEquals(0, keyboard.openPorts());
        assertEquals(0, keyboard.opened);
        assertTrue(instrument.lastScript().contains(PLUG_IN));
        Thread.sleep(20);
        assertEquals(0, instrument.peakOver(50));
    }

    @Test public void scanOpensNoKeyboardTwiceAndSaysTheStatusAgain() throws Exception {
        Instrument instrument = new Instrument();
        UsbMidiService.Keyboard keyboard = midi.plug(1);
        instrument.pageLoaded();
        // Replaces the last script, so the status seen after the scan must have been sent again.
        instrument.web.evaluateJavascript("0", null);
        instrument.call("scan");
        Instrument.idle();
        // Still 1: the scan does not open a keyboard that is already open.
        assertEquals(1, keyboard.opened);
        assertTrue(instrument.lastScript().contains(CONNECTED));
    }
}
