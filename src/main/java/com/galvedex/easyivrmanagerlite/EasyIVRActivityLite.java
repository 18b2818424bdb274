package com.galvedex.easyivrmanagerlite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen and the app's start. Start stores the ring delay and the record time (seconds,
 * as Strings), the greeting flag and runstate true, then asks for the permissions that answering and
 * recording need; Stop stores runstate false. The fields show the stored values, with the receiver's
 * defaults.
 */
public class EasyIVRActivityLite extends Activity {
    EditText ringtonetime;
    EditText recordtime;
    ToggleButton isAllowGreeting;
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_easy_ivr);
        settings = getSharedPreferences("EasyIVR_Settings", Context.MODE_PRIVATE);
        ringtonetime = findViewById(R.id.editText1);
        recordtime = findViewById(R.id.editText2);
        isAllowGreeting = findViewById(R.id.skydrivetoggleGreeting);
        ringtonetime.setText(settings.getString("ringtonetime", "15"));
        recordtime.setText(settings.getString("recordtime", "60"));
        isAllowGreeting.setChecked(settings.getBoolean("isAllowGreeting", false));
        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                start();
            }
        });
        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                settings.edit().putBoolean("runstate", false).commit();
            }
        });
    }

    /**
     * Both times are stored only when the receiver's parseInt can read them back; otherwise nothing
     * is stored and the voicemail is not switched on.
     */
    private void start() {
        String ring = ringtonetime.getText().toString();
        String record = recordtime.getText().toString();
        try {
            Integer.parseInt(ring);
            Integer.parseInt(record);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Ring delay and record time must be whole numbers of seconds", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ringtonetime", ring);
        editor.putString("recordtime", record);
        editor.putBoolean("isAllowGreeting", isAllowGreeting.isChecked());
        editor.putBoolean("runstate", true);
        editor.commit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissions.add(Manifest.permission.READ_CALL_LOG);
            permissions.add(Manifest.permission.RECORD_AUDIO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            requestPermissions(permissions.toArray(new String[0]), 1);
        }
    }
}
