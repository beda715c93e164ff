/*
 * Gates a WebView-based ribab instrument behind an offline activation check, then links USB MIDI
 * keyboards and a native audio engine to the page. onCreate loads or creates a persistent
 * installation id, checks the stored code, and shows either the activation form or the instrument.
 * openInstrument starts the native engine, loads the bundled page with a JavaScript bridge and
 * watches for MIDI devices. Each opened USB output port feeds a MidiIn parser that sends channel
 * messages to the engine and mirrors notes to the page. Device maps and page calls are handled on
 * the main thread through the ui Handler, and pageReady gates all calls into the page.
 */
package com.ellenor.ribab;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The native methods are static, so they get no reference to this activity; their bodies live in
 * the library loaded below.
 */
public class MainActivity extends Activity {
    static {
        // Loading in the static initializer runs before any native call is possible; if the
        // library is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("ribab_native");
    }

    // المفتاح العمومي فقط موجود هنا: التحقق يتم محليًا بلا اتصال.
    private static final String ELLENOR_LICENSE_PUB =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnAjWG/75v2Sf3jfhuMgZO0QemQFsdVd6morlaBHV4B8GwetIXCHIhCCTSCDJP805yr2Kvj/k6QJIpxxeppnv0po+oEZM3ZAvMt2WVOZUup0A3WvEMo6rmOhMr4xiq3JlzfRLZIH4/5yYZddAEmvZizUXZa0wkHp/dwTNTAgrAAZT+yNZrZhTLjm0naiKSO2/sY+TVSNKk4VTJkxnefla7JYMQ0IximCmRPhv5jiXrnIthwEwMNwMEt2RGQCx8iMslVzQ8/9ndo6vf3qEBo0ctnv++Fm6FGs751bNwzYdrTSHcCsSa4fizqwaEjha49iN8YbEt2jdtx1AuHRuqz0z4wIDAQAB";
    /**
     * Main-looper handler: MIDI device callbacks, openDevice results and posted work all run on
     * the UI thread, so the three maps below are only touched there.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Device id to open MidiDevice; an entry means the open finished and its ports were attached.
     */
    private final HashMap<Integer, MidiDevice> connected = new HashMap<>();
    /**
     * Output ports opened per device id, kept so closeDevice can close them before the device
     * itself.
     */
    private final HashMap<Integer, ArrayList<MidiOutputPort>> openedPorts = new HashMap<>();
    /**
     * Ids whose openDevice call is still pending, so a rescan before the callback arrives does not
     * open the same device twice.
     */
    private final HashSet<Integer> opening = new HashSet<>();

    private WebView web;
    private MidiManager midi;
    private MidiManager.DeviceCallback midiCallbacks;
    private SharedPreferences activationPrefs;
    private String installationId;
    /**
     * Becomes true only in onPageFinished and false in onDestroy; until then javaScript drops
     * every call.
     */
    private volatile boolean pageReady = false;
    /**
     * Result of nativeInit; note, start, peak and diagnostics calls check it before touching the
     * engine.
     */
    private boolean audioOK;
    private boolean licensed = false;
    /**
     * Set once nativeInit has run, whatever it returned, so onDestroy shuts the engine down after
     * a failed init too, but not when only the activation form was shown.
     */
    private boolean engineInitialized = false;
    /**
     * Keeps every MidiIn attached to a port; cleared in onDestroy.
     */
    private final ArrayList<MidiIn> receivers = new ArrayList<>();

    // توقيع RSA يربط الكود بمعرّف التثبيت.
    private boolean verifyActivation(String code) {
        // Returns true only for a code matching this installation. With no stored key onCreate
        // passes an empty string, which does not start with AT1., splits into one part and fails.
        if (installationId == null || code == null) return false;

        // Codes starting with AT1. go to AutoLicense.verify with the installation id, and its
        // result is returned as is; every other code takes the RSA path.
        if (code != null && code.trim().startsWith("AT1.")) {
            return AutoLicense.verify(code, installationId);
        }

        try {
            // التنسيق: <معرّف التثبيت>.<توقيع RSA بترميز Base64 آمن للروابط>
            String[] parts = code.trim().split("\\.", -1);
            // The split limit of -1 keeps trailing empty parts, so "id." gives two parts with an
            // empty signature and "id.a.b" gives three and is rejected; the first part must equal
            // this installation id before any crypto runs.
            if (parts.length != 2 || !parts[0].equals(installationId)) return false;
            byte[] key = Base64.decode(ELLENOR_LICENSE_PUB, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(key));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            // The signed message is only the UTF-8 bytes of the installation id, so a valid
            // signature needs the private key matching the embedded public key.
            verifier.update(installationId.getBytes("UTF-8"));
            // The signature part is URL-safe Base64 without padding or line breaks; malformed
            // input throws and is caught below.
            return verifier.verify(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        } catch (Exception e) {
            // Bad Base64, an unreadable key or a failed signature check all count as not activated
            // instead of crashing.
            return false;
        }
    }

    /**
     * Text size is in sp, the default unit of setTextSize; padding is in pixels.
     */
    private TextView activationText(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, 12, 0, 12);
        return view;
    }

    /**
     * Builds the form in code with no layout resource; openInstrument later replaces it through
     * setContentView.
     */
    private void showActivation() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(30, 35, 30, 32);
        panel.setBackgroundColor(Color.rgb(15, 18, 24));

        panel.addView(activationText("🎻 Sahara Sound Ribab Pro", 26, 0xffF0CB80));
        panel.addView(activationText("التفعيل الدائم — تثبيت واحد لكل كود", 15, 0xffDDD2BC));
        TextView idBox = activationText("معرّف التثبيت:\n" + installationId, 15,
                0xffffffff);
        // Selectable so the id can also be copied by hand.
        idBox.setTextIsSelectable(true);
        panel.addView(idBox);
        panel.addView(activationText("التفعيل الأوتوماتيكي قيد الإعداد. ما تكملش الشراء حتى ينشر الموقع صفحة تفعيل مؤكدة. احتفظ بمعرّف التثبيت ديالك؛ من بعد إدخال كود صحيح، يخدم التطبيق بلا إنترنت.",
                13, 0xffBBBBC1));
        Button copyId = new Button(this);
        copyId.setText("نسخ معرّف التثبيت");
        panel.addView(copyId);
        copyId.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // If no clipboard service is returned, nothing is copied and no toast appears.
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("Sahara Sound Installation ID", installationId));
                Toast.makeText(this, "تم نسخ معرّف التثبيت", Toast.LENGTH_SHORT).show();
            }
        });

        Button store = new Button(this);
        store.setText("زيارة موقع Sahara Sound");
        panel.addView(store);
        store.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sahara-sound.example/"));
            // startActivity throws when no app handles the view intent; the toast then asks the
            // user to open the site in a browser.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "افتح sahara-sound.example من المتصفح", Toast.LENGTH_LONG).show();
            }
        });

        panel.addView(activationText("دخل كود الترخيص الصحيح (AT1) من صفحة التفعيل الرسمية بعد إطلاقها. ما تدخلش المفتاح السري ديال Cloudflare هنا.", 13, 0xffC7CAD3));

        EditText edit = new EditText(this);
        edit.setHint("كود التفعيل الخاص بهذا التثبيت");
        edit.setTextColor(0xffffffff);
        edit.setHintTextColor(0xffA5A5AB);
        edit.setSingleLine(false);
        edit.setMinLines(2);
        // Codes are Base64 text, so left-to-right direction keeps them readable inside the Arabic
        // layout.
        edit.setTextDirection(View.TEXT_DIRECTION_LTR);
        panel.addView(edit);

        Button activate = new Button(this);
        activate.setText("تفعيل دائم وفتح الرباب");
        panel.addView(activate);
        activate.setOnClickListener(v -> {
            // The trimmed code is both checked and stored, so onCreate later rechecks exactly the
            // same string.
            String code = edit.getText().toString().trim();
            if (!verifyActivation(code)) {
                Toast.makeText(this, "كود غير صحيح أو تابع لتثبيت آخر", Toast.LENGTH_LONG).show();
                return;
            }
            // Stored only after verification passes; licensed must be set first because
            // openInstrument returns at once unless it is true.
            activationPrefs.edit().putString("key", code).apply();
            licensed = true;
            openInstrument();
        });

        ScrollView scroll = new ScrollView(this);
        // Stretches the panel to full height while letting the form scroll on small screens or
        // with the keyboard open.
        scroll.setFillViewport(true);
        scroll.addView(panel);
        setContentView(scroll);
    }

    private void openInstrument() {
        // Returns when unlicensed or already opened, so the engine is initialized and the WebView
        // created at most once per activity.
        if (!licensed || web != null) return;
        // لا تشغل AAudio إلا بعد نجاح الترخيص.
        audioOK = nativeInit(getAssets());
        // A failed nativeInit does not stop the page from loading; audioOK stays false and
        // diagnostics report the failure.
        engineInitialized = true;
        if (audioOK) nativeStart();
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Exposed to the page as window.RibabNative; its methods run on a WebView background
        // thread, not the UI thread.
        web.addJavascriptInterface(new Bridge(), "RibabNative");
        web.setWebViewClient(new WebViewClient() {
            // Scanning here reports MIDI status once the page can receive it; status calls made
            // before this point were dropped.
            @Override public void onPageFinished(WebView view, String url) {
                pageReady = true;
                scanMidi();
            }
        });
        setContentView(web);
        // May be null where MIDI is unsupported; scanMidi then reports that to the page.
        midi = (MidiManager) getSystemService(MIDI_SERVICE);
        if (midi != null) {
            midiCallbacks = new MidiManager.DeviceCallback() {
                @Override public void onDeviceAdded(MidiDeviceInfo device) {
                    ui.post(() -> scanMidi());
                }
                @Override public void onDeviceRemoved(MidiDeviceInfo device) {
                    // Closing before rescanning drops the device from connected, so the status
                    // reflects the removal.
                    ui.post(() -> {
                        closeDevice(device.getId());
                        scanMidi();
                    });
                }
            };
            // Callbacks arrive on the ui handler; the posts still defer the work to a later pass
            // of the looper.
            midi.registerDeviceCallback(midiCallbacks, ui);
        }
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Hardware volume keys adjust the media stream the engine plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activationPrefs = getSharedPreferences("license", MODE_PRIVATE);
        installationId = activationPrefs.getString("device", null);
        // The id is made once and stored, so later launches reuse it and a code issued for it
        // keeps working.
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            activationPrefs.edit().putString("device", installationId).apply();
        }
        licensed = verifyActivation(activationPrefs.getString("key", ""));
        if (licensed) openInstrument(); else showActivation();
    }

    private void javaScript(final String js) {
        // Calls are dropped before the page is ready or after destroy; evaluateJavascript must run
        // on the UI thread, which is why other threads post here.
        if (!pageReady || web == null) return;
        web.evaluateJavascript(js, null);
    }

    private void status(String text) {
        // JSONObject.quote turns the text into a quoted, escaped JavaScript string literal, and
        // the && guard makes the call a no-op if the page defines no ribabStatus.
        javaScript("window.ribabStatus&&window.ribabStatus(" + JSONObject.quote(text) + ")");
    }

    // نسجل كل منافذ إرسال MIDI لكل جهاز كلافي متصل، حتى لا يخرج MIDI من كلافي
    // واحد ويضيع كلافي آخر متصل؛ ربط تلقائي صامت بلا أي أزرار.
    private void scanMidi() {
        if (midi == null) { status("USB MIDI غير مدعوم فهاد الهاتف"); return; }
        int found = 0;
        for (final MidiDeviceInfo info : midi.getDevices()) {
            // Only USB devices with at least one output port, the side that sends MIDI to the
            // phone, are counted.
            if (info.getType() != MidiDeviceInfo.TYPE_USB || info.getOutputPortCount() < 1) continue;
            found++;
            final int id = info.getId();
            // Devices already open or pending still count toward found but are not reopened.
            if (connected.containsKey(id) || opening.contains(id)) continue;
            opening.add(id);
            midi.openDevice(info, device -> {
                opening.remove(id);
                if (device == null) { status("USB MIDI · تعذر فتح الجهاز"); return; }
                boolean stillConnected = false;
                // The device may have been removed, or the activity destroyed, between the request
                // and this callback; in either case it is closed instead of being attached.
                for (MidiDeviceInfo candidate : midi.getDevices()) {
                    if (candidate.getId() == id) { stillConnected = true; break; }
                }
                if (!stillConnected || isDestroyed()) {
                    try { device.close(); } catch (IOException ignored) {}
                    return;
                }
                ArrayList<MidiOutputPort> ports = new ArrayList<>();
                // Each port gets its own MidiIn, so running-status state is never shared between
                // ports; ports that fail to open are skipped.
                for (int port = 0; port < info.getOutputPortCount(); port++) {
                    MidiOutputPort output = device.openOutputPort(port);
                    if (output != null) {
                        MidiIn receiver = new MidiIn();
                        output.connect(receiver);
                        receivers.add(receiver);
                        ports.add(output);
                    }
                }
                // Stored even with no ports, so such a device is not reopened on every scan.
                connected.put(id, device);
                openedPorts.put(id, ports);
                status(ports.isEmpty() ? "USB MIDI · ما كاينش MIDI input"
                        : "USB MIDI · متصل أوتوماتيكياً");
            }, ui);
        }
        // Reflects only finished opens: on a first scan with one new keyboard, found is 1 and
        // connected is empty, so the message comes later from the open callback.
        if (found == 0) status("USB MIDI · وصل الكلافي بوصلة OTG");
        else if (!connected.isEmpty()) status("USB MIDI · متصل أوتوماتيكياً");
    }

    /**
     * Closes ports before the device and clears any pending flag. The final 0xB0, 123, 0 is the
     * MIDI All Notes Off control change on channel 1, so notes held on the removed keyboard do not
     * hang.
     */
    private void closeDevice(int id) {
        ArrayList<MidiOutputPort> ports = openedPorts.remove(id);
        if (ports != null) {
            for (MidiOutputPort port : ports) try { port.close(); } catch (IOException ignored) {}
        }
        MidiDevice device = connected.remove(id);
        if (device != null) {
            try { device.close(); } catch (IOException ignored) {}
        }
        opening.remove(id);
        if (audioOK) nativeMidi(0xB0, 123, 0);
    }

    @Override protected void onResume() { super.onResume(); if (audioOK) nativeStart(); }
    /**
     * The engine stops while the activity is paused and onResume restarts it.
     */
    @Override protected void onPause() { if (audioOK) nativeStop(); super.onPause(); }
    @Override protected void onDestroy() {
        // Unregistering first stops new rescans; the key set is copied because closeDevice removes
        // entries while the loop runs.
        if (midi != null && midiCallbacks != null) midi.unregisterDeviceCallback(midiCallbacks);
        for (Integer id : new ArrayList<>(connected.keySet())) closeDevice(id);
        receivers.clear();
        opening.clear();
        // Makes any javaScript call still queued from MidiIn a no-op.
        pageReady = false;
        if (web != null) {
            web.removeJavascriptInterface("RibabNative");
            web.destroy();
            web = null;
        }
        // The engine shuts down after the WebView is destroyed, so no bridge call is made to it
        // afterward.
        if (engineInitialized) nativeShutdown();
        super.onDestroy();
    }

    /**
     * Names from the page map to small integers, and any unknown name maps to 0:
     * latency("playback") gives 2, latency("x") gives 0.
     */
    private final class Bridge {
        @JavascriptInterface public void start() { if (audioOK) nativeStart(); }
        @JavascriptInterface public void noteOn(int note, int velocity) { if (audioOK) nativeMidi(0x90, note, velocity); }
        @JavascriptInterface public void noteOff(int note) { if (audioOK) nativeMidi(0x80, note, 0); }
        @JavascriptInterface public void scan() { ui.post(() -> scanMidi()); }
        @JavascriptInterface public void latency(String profile) { nativeSetLatency("balanced".equals(profile) ? 1 : "playback".equals(profile) ? 2 : 0); }
        @JavascriptInterface public void volume(int x) { nativeSetVolume(x); }
        /**
         * Returns 0 when the engine did not start, so the page can poll without a running engine.
         */
        @JavascriptInterface public int peak() { return audioOK ? nativeOutputPeak() : 0; }
        @JavascriptInterface public void attack(int x) { nativeSetAttack(x); }
        @JavascriptInterface public void release(int x) { nativeSetRelease(x); }
        @JavascriptInterface public void glide(int x) { nativeSetGlide(x); }
        @JavascriptInterface public void delay(int x) { nativeSetDelay(x); }
        @JavascriptInterface public void transpose(int x) { nativeSetTranspose(x); }
        @JavascriptInterface public void channel(int x) { nativeSetChannel(x); }
        @JavascriptInterface public void velocity(String curve) { nativeSetCurve("soft".equals(curve) ? 1 : "hard".equals(curve) ? 2 : 0); }
        @JavascriptInterface public void mode(String mode) { nativeSetMode("sustain".equals(mode) ? 1 : "short".equals(mode) ? 2 : 0); }
        @JavascriptInterface public String diagnostics() {
            return audioOK ? nativeDiagnostics() : "AAudio: تعذر تشغيل المحرك";
        }
        @JavascriptInterface public void reverb224(int enabled, int program, int mix, int decay, int damping, int predelay, int diffusion) { nativeSetReverb(enabled, program, mix, decay, damping, predelay, diffusion); }
    }

    // يكشف running status و SysEx.
    private class MidiIn extends MidiReceiver {
        /**
         * runningStatus holds the last channel status byte, 0 when none; pendingData holds the
         * first data byte of a pair, -1 when none.
         */
        private int runningStatus = 0, pendingData = -1;
        private boolean inSysex = false;
        /**
         * Synchronized because MIDI data may arrive off the UI thread. Example: 90 3C 64 3E 50
         * gives note-on 3C/64, then, by running status, note-on 3E/50.
         */
        @Override public synchronized void onSend(byte[] bytes, int offset, int count, long timestamp) {
            for (int i = offset; i < offset + count; i++) {
                int b = bytes[i] & 0xFF;
                // Real-time bytes can appear between any others and leave the parser state
                // unchanged.
                if (b >= 0xF8) continue;
                if (b == 0xF0) { inSysex = true; runningStatus = 0; pendingData = -1; continue; }
                if (b == 0xF7) { inSysex = false; continue; }
                if (inSysex) continue;
                // Other system common bytes cancel running status, so following data bytes are
                // dropped until a new status arrives.
                if (b >= 0xF0) { runningStatus = 0; pendingData = -1; continue; }
                if (b >= 0x80) { runningStatus = b; pendingData = -1; continue; }
                if (runningStatus == 0) continue;
                int type = runningStatus & 0xF0;
                // Program change and channel pressure carry one data byte and are skipped here
                // instead of being paired.
                if (type == 0xC0 || type == 0xD0) continue;
                if (pendingData < 0) { pendingData = b; continue; }
                int data1 = pendingData; pendingData = -1; int data2 = b;
                if (audioOK) nativeMidi(runningStatus, data1, data2);
                // Every two-byte message reaches the engine, but only note-on and note-off,
                // including note-on with velocity 0, are mirrored to the page.
                if (type == 0x90 || type == 0x80) {
                    // Copy the status into a local before posting, because the field keeps changing
                    // as later bytes are parsed.
                    int status = runningStatus;
                    ui.post(() -> javaScript("window.ribabMidiUI&&window.ribabMidiUI(" + status + "," + data1 + "," + data2 + ")"));
                }
            }
        }
    }

    /**
     * Static native entry points; each bridge setter forwards its value to one of these unchanged.
     */
    private static native boolean nativeInit(AssetManager assets);
    private static native boolean nativeStart();
    private static native void nativeStop();
    private static native void nativeShutdown();
    private static native void nativeMidi(int status, int d1, int d2);
    private static native void nativeSetLatency(int profile);
    private static native void nativeSetVolume(int v);
    private static native int nativeOutputPeak();
    private static native void nativeSetAttack(int v); private static native void nativeSetRelease(int v);
    private static native void nativeSetGlide(int v); private static native void nativeSetDelay(int v);
    private static native void nativeSetTranspose(int v); private static native void nativeSetChannel(int v);
    private static native void nativeSetCurve(int v); private static native void nativeSetMode(int v);
    private static native void nativeSetReverb(int enabled, int program, int mix, int decay, int damping, int predelay, int diffusion);
    private static native String nativeDiagnostics();
}
