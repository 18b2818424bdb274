/*
 * Starts EasyVoicemailService with a "connect" intent and a 2 s ring delay. It checks that
 * AcceptCallActivity opens at once and that a HEADSETHOOK media-button broadcast comes only later.
 * The answer is awaited on the wall clock with Thread.sleep, without advancing the looper.
 */
package com.galvedex.easyivrmanagerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EasyVoicemailServiceTest {

    private static boolean headsetHookSent(Application app) {
        for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // The action is checked first, so the key extra is read only from media-button
            // intents.
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && key.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectOpensAcceptCallActivityAndAnswersAfterRingDelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("EasyIVR_Settings", Context.MODE_PRIVATE).edit().putString("ringtonetime", "2").commit();
        Intent intent = new Intent(app, EasyVoicemailService.class).putExtra("type", "connect").putExtra("number", "5550100");
        Robolectric.buildService(EasyVoicemailService.class, intent).create().startCommand(0, 1);

        assertEquals(AcceptCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // At 500 ms, well before the 2 s delay, no key may have been sent. After that the loop
        // polls every 100 ms for up to 6 s more.
        Thread.sleep(500);
        assertFalse("no answer before the ring delay", headsetHookSent(app));
        for (int i = 0; i < 60 && !headsetHookSent(app); i++) {
            Thread.sleep(100);
        }
        assertTrue(headsetHookSent(app));
    }
}
