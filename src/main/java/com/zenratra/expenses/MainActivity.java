package com.zenratra.expenses;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The launcher and the target of every notification and widget tap: shows the "route" it was
 * opened with, holds the in-app capture switch, and arms the alarms and refreshes the widget.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        String route = getIntent().getStringExtra("route");
        ((TextView) findViewById(R.id.route)).setText(route != null ? route : "months");
        Switch capture = findViewById(R.id.capture);
        capture.setChecked(BankNotifService.userOn(this));
        capture.setOnCheckedChangeListener((v, on) -> {
            BankNotifService.prefs(this).edit().putBoolean("on", on).apply();
            if (on && !BankNotifService.listenerGranted(this)) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
        // From API 33 the reminders can only be posted once the user allows notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        Scheduler.rescheduleAll(this);
        WidgetProvider.updateAll(this);
    }
}
