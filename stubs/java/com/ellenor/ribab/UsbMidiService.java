// Stand-in for Android's MIDI service with USB keyboards, for tests under Robolectric, which has no
// 'midi' service. Each output port that a client opens is a FIFO, written in the packet form that
// MidiOutputPort reads: a type byte 1, the data, an 8-byte little-endian timestamp.
package com.ellenor.ribab;

import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowServiceManager;

public final class UsbMidiService extends IMidiManager.Default {
    private final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
    /** Every keyboard plugged in so far, unplugged ones too, which their clients still close. */
    private final List<Keyboard> keyboards = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    /** Publishes a new service as the 'midi' system service, for the contexts made after this call. */
    public static UsbMidiService publish() {
        UsbMidiService service = new UsbMidiService();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
        return service;
    }

    public Keyboard plug(int outputPorts) throws RemoteException {
        Keyboard keyboard = new Keyboard(new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, nextId++, 0, outputPorts,
                new String[0], new String[outputPorts], new Bundle(), false, MidiDeviceInfo.PROTOCOL_UNKNOWN));
        keyboards.add(keyboard);
        for (IMidiDeviceListener listener : listeners) listener.onDeviceAdded(keyboard.info);
        return keyboard;
    }

    public void unplug(Keyboard keyboard) throws RemoteException {
        keyboard.plugged = false;
        for (IMidiDeviceListener listener : listeners) listener.onDeviceRemoved(keyboard.info);
    }

    @Override public MidiDeviceInfo[] getDevices() {
        return keyboards.stream().filter(keyboard -> keyboard.plugged).map(keyboard -> keyboard.info).toArray(MidiDeviceInfo[]::new);
    }

    @Override public void registerListener(IBinder client, IMidiDeviceListener listener) { listeners.add(listener); }

    @Override public void unregisterListener(IBinder client, IMidiDeviceListener listener) { listeners.remove(listener); }

    @Override public void openDevice(IBinder client, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
        for (Keyboard keyboard : keyboards) {
            if (!keyboard.plugged || keyboard.info.getId() != info.getId()) continue;
            keyboard.opened++;
            callback.onDeviceOpened(keyboard, keyboard.token);
            return;
        }
        callback.onDeviceOpened(null, null);
    }

    @Override public void closeDevice(IBinder client, IBinder device) {
        for (Keyboard keyboard : keyboards) if (keyboard.token == device) keyboard.opened--;
    }

    /** A USB keyboard: the device server behind the MidiDevice that a client opens. */
    public static final class Keyboard extends IMidiDeviceServer.Default {
        public final MidiDeviceInfo info;
        private final IBinder token = new Binder();
        private final Map<IBinder, Port> ports = new ConcurrentHashMap<>();
        /** How many clients hold the device open. */
        public int opened;
        private boolean plugged = true;

        private Keyboard(MidiDeviceInfo info) { this.info = info; }

        private record Port(int number, RandomAccessFile writer, FileInputStream reader) {}

        @Override public FileDescriptor openOutputPort(IBinder token, int number) {
            try {
                File fifo = File.createTempFile("midi-port", null);
                fifo.delete();
                if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) throw new IOException("mkfifo failed");
                // The writer opens it for reading too, so neither open waits for the other end.
                Port port = new Port(number, new RandomAccessFile(fifo, "rw"), new FileInputStream(fifo));
                fifo.delete();
                ports.put(token, port);
                return port.reader.getFD();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Closing the writer ends the client's reading thread. */
        @Override public void closePort(IBinder token) {
            Port port = ports.remove(token);
            if (port != null) try { port.writer.close(); } catch (IOException ignored) {}
        }

        public int openPorts() { return ports.size(); }

        /** Sends bytes out of an output port as one packet, and waits until each client has read it. */
        public void send(int port, int... bytes) throws IOException, InterruptedException {
            ByteBuffer packet = ByteBuffer.allocate(bytes.length + 9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1);
            for (int b : bytes) packet.put((byte) b);
            packet.putLong(System.nanoTime());
            for (Port open : ports.values()) {
                if (open.number != port) continue;
                open.writer.write(packet.array());
                for (int waited = 0; open.reader.available() > 0 && waited < 2000; waited++) Thread.sleep(1);
            }
        }
    }
}
