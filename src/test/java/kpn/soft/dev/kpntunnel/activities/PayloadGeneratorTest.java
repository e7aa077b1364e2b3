package kpn.soft.dev.kpntunnel.activities;

import static kpn.soft.dev.kpntunnel.cores.Harness.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;

@RunWith(RobolectricTestRunner.class)
public class PayloadGeneratorTest {

    private static final String KEEP_ALIVE = "[crlf]Connection: Keep-Alive[crlf]Proxy-Connection: Keep-Alive[crlf*2]";

    /**
     * Ticks the boxes in the order given, then presses Generate, then runs the main looper so that
     * work it posted is done before the asserts.
     */
    private static PayloadGenerator generate(String url, int... boxes) {
        PayloadGenerator generator = Robolectric.setupActivity(PayloadGenerator.class);
        ((EditText) generator.findViewById(R.id.payload_url)).setText(url);
        for (int box : boxes) generator.findViewById(box).performClick();
        generator.findViewById(R.id.payload_generate).performClick();
        idle();
        return generator;
    }

    @Test
    public void frontInjectIsSavedAndShownOnTheMainScreen() {
        PayloadGenerator generator = generate("http://a.example/", R.id.payload_front_inject, R.id.payload_host,
                R.id.payload_keep_alive);
        // Front inject, host and keep-alive give the CONNECT line, the Host line and the
        // keep-alive lines, then [raw], then the keep-alive lines again.
        String payload = "CONNECT http://a.example/ HTTP/1.1[crlf]Host: a.example" + KEEP_ALIVE + "[raw]" + KEEP_ALIVE;
        assertEquals(payload, App.getPayload());
        assertTrue(generator.isFinishing());
        // A fresh main screen has to show the payload that the generator saved.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(payload, ((EditText) main.findViewById(R.id.payload)).getText().toString());
    }

    @Test
    public void severalUrlsAreJoinedAndAnEmptyUrlSavesNothing() {
        generate("http://a.example/;http://b.example/", R.id.payload_random, R.id.payload_front_inject,
                R.id.payload_keep_alive);
        // Each URL separated by ";" gives its own block, and the blocks are joined with [random].
        String payload = "CONNECT http://a.example/ HTTP/1.1" + KEEP_ALIVE + "[raw]" + KEEP_ALIVE + "[random]"
                + "CONNECT http://b.example/ HTTP/1.1" + KEEP_ALIVE + "[raw]" + KEEP_ALIVE;
        assertEquals(payload, App.getPayload());

        // An empty URL only shows a toast: the screen stays open and the earlier payload is kept.
        PayloadGenerator generator = generate("", R.id.payload_back_inject);
        assertTrue(ShadowToast.showedToast("URL is empty"));
        assertFalse(generator.isFinishing());
        assertEquals(payload, App.getPayload());
    }
}
