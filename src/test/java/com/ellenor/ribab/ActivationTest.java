/*
 * Robolectric tests of MainActivity's licence screen and of AutoLicense.verify. Each launch()
 * builds a fresh resumed activity, and the "license" preferences outlive it within a test, so
 * later launches see what earlier ones stored. Views are found by searching their text or hint,
 * not by id. The tests check that the installation id is stored under "device" and shown, that it
 * can be copied, that the site button opens a page, and that codes which fail verification leave
 * "key" unset and the activation button on screen. They also check that a stored "key" is verified
 * again at launch and that malformed tokens are refused.
 */
package com.ellenor.ribab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * Create, start and resume run in that order, so the returned activity has already built its
     * screen.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    }

    /**
     * The file the activity under test writes: the tests read the installation id from "device"
     * and look for an accepted code under "key".
     */
    private static SharedPreferences license() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    /** The first text, button or field on the screen whose text or hint holds these words. */
    private static TextView find(View view, String words) {
        // Joining text and hint lets an empty field be found by its hint. A null hint is appended
        // as "null" and does not throw.
        if (view instanceof TextView text && (text.getText() + "" + text.getHint()).contains(words)) return text;
        // The instanceof test in the condition makes the loop run zero times for a plain view. The
        // search is depth-first in child order, so the first match in that order wins.
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            TextView found = find(group.getChildAt(i), words);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView find(MainActivity activity, String words) {
        // android.R.id.content is the frame that holds the activity's content view.
        return find(activity.findViewById(android.R.id.content), words);
    }

    /**
     * Builds "AT1.<payload>.<signature>", both parts URL-safe Base64 without padding. The
     * signature is signatureBytes bytes that are never signed, so 64 of them encode to 86
     * characters (64 × 4 / 3, rounded up).
     */
    private static String token(String payload, int signatureBytes) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return "AT1." + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + encoder.encodeToString(new byte[signatureBytes]);
    }

    @Test public void firstLaunchMakesAnInstallationIdThatLaterLaunchesShow() {
        MainActivity first = launch();
        // Read after the first launch: the second launch must show this same id, so the id is made
        // once and not on every launch.
        String id = license().getString("device", null);
        assertNotNull(id);
        assertNotNull(find(first, "معرّف التثبيت:\n" + id));
        assertNotNull(find(launch(), "معرّف التثبيت:\n" + id));
    }

    @Test public void copyPutsTheIdOnTheClipboard() {
        MainActivity activity = launch();
        find(activity, "نسخ معرّف التثبيت").performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(license().getString("device", null), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("تم نسخ معرّف التثبيت", ShadowToast.getTextOfLatestToast());
    }

    @Test public void siteButtonOpensTheSite() {
        MainActivity activity = launch();
        find(activity, "زيارة موقع").performClick();
        // The intent the click started; if none was started this is null and the next line fails
        // the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://sahara-sound.example/", intent.getDataString());
    }

    @Test public void codesThatDoNotVerifyAreRefused() {
        MainActivity activity = launch();
        String id = license().getString("device", null);
        String payload = "{\"v\":1,\"sku\":\"ribab\",\"installId\":\"" + id + "\",\"orderId\":\"1\"}";
        // An empty code, plain text, the id with a suffix, and a well-formed token bound to this
        // installation with an unsigned signature; each must give the same refusal.
        for (String code : new String[] {"", "wrong", id + ".c2lnbmF0dXJl", token(payload, 64)}) {
            // Cleared so that the toast checked below comes from this click alone.
            ShadowToast.reset();
            find(activity, "كود التفعيل الخاص").setText(code);
            find(activity, "تفعيل دائم").performClick();
            assertEquals(code, "كود غير صحيح أو تابع لتثبيت آخر", ShadowToast.getTextOfLatestToast());
            assertFalse(license().contains("key"));
            assertNotNull(find(activity, "تفعيل دائم"));
        }
    }

    @Test public void aStoredCodeIsCheckedAgainAtLaunch() {
        launch();
        // commit() writes synchronously, so the launch below reads the key. That launch must still
        // show the activation button.
        license().edit().putString("key", token("{}", 64)).commit();
        assertNotNull(find(launch(), "تفعيل دائم"));
    }

    @Test public void malformedTokensAreRefused() {
        String id = "install-1";
        String good = "{\"v\":1,\"sku\":\"ribab\",\"installId\":\"install-1\",\"orderId\":\"1\"}";
        // In order: a token with no signature part, the wrong prefix, an empty payload, a
        // 2049-character payload, a 63-byte signature, version 2, another sku, another
        // installation id, and no orderId. The last is the matching payload, still refused because
        // its signature is not real.
        String[] tokens = {
            "AT1.e30", token(good, 64).replace("AT1.", "AT2."), token("", 64), token("x".repeat(2049), 64), token(good, 63),
            token(good.replace("\"v\":1", "\"v\":2"), 64), token(good.replace("ribab", "oud"), 64),
            token(good.replace("install-1", "install-2"), 64), token(good.replace(",\"orderId\":\"1\"", ""), 64),
            token(good, 64),
        };
        // The message names the token that passed when it should not have.
        for (String token : tokens) assertFalse(String.valueOf(token), AutoLicense.verify(token, id));
    }
}
