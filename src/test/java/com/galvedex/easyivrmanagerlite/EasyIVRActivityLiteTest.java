/*
 * Drives the settings screen under Robolectric through its own views and reads back the
 * SharedPreferences file it writes. One test follows Start and then Stop with valid values. The
 * other shows that a field which cannot be parsed stops Start before anything is stored.
 */
package com.galvedex.easyivrmanagerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EasyIVRActivityLiteTest {

    @Test
    public void storesSettingsThroughItsViews() {
        // setup() runs onCreate, so the fields already hold the stored values; with an empty file
        // these are the defaults 15, 60 and greeting off.
        EasyIVRActivityLite screen = Robolectric.buildActivity(EasyIVRActivityLite.class).setup().get();
        EditText ring = screen.findViewById(R.id.editText1);
        EditText record = screen.findViewById(R.id.editText2);
        ToggleButton greeting = screen.findViewById(R.id.skydrivetoggleGreeting);
        assertEquals("15", ring.getText().toString());
        assertEquals("60", record.getText().toString());
        assertFalse(greeting.isChecked());

        ring.setText("20");
        record.setText("45");
        greeting.setChecked(true);
        // Both "20" and "45" parse, so start() commits all four keys and then calls
        // requestPermissions.
        screen.findViewById(R.id.button1).performClick();
        SharedPreferences settings = screen.getSharedPreferences("EasyIVR_Settings", Context.MODE_PRIVATE);
        assertEquals("20", settings.getString("ringtonetime", null));
        assertEquals("45", settings.getString("recordtime", null));
        assertTrue(settings.getBoolean("isAllowGreeting", false));
        // The read defaults to false, so a missing key fails the assertion just as a stored false
        // would.
        assertTrue(settings.getBoolean("runstate", false));
        // containsAll allows extra entries. POST_NOTIFICATIONS is only added at TIRAMISU and
        // above, so this passes only when Robolectric runs at that SDK or higher.
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));

        // Stop writes only runstate. The read defaults to true, so only a stored false passes.
        screen.findViewById(R.id.button2).performClick();
        assertFalse(settings.getBoolean("runstate", true));
    }

    @Test
    public void storesNothingWithAnEmptyField() {
        EasyIVRActivityLite screen = Robolectric.buildActivity(EasyIVRActivityLite.class).setup().get();
        ((EditText) screen.findViewById(R.id.editText1)).setText("");
        // The empty ring delay makes the first parseInt throw, so start() returns before it opens
        // an editor, and the still valid "60" is not stored either.
        screen.findViewById(R.id.button1).performClick();
        SharedPreferences settings = screen.getSharedPreferences("EasyIVR_Settings", Context.MODE_PRIVATE);
        assertFalse(settings.getBoolean("runstate", false));
        assertFalse(settings.contains("ringtonetime"));
        // Only checks that some toast was shown, not its text.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
