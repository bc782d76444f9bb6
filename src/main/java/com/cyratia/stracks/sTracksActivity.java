package com.cyratia.stracks;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.sensors.scan.SensorScanner;

import com.cyratia.service.DataService;

import java.io.File;

/**
 * The launcher: starts the data service and opens the Bluetooth sensor scan for each sensor
 * type; the chosen device goes to the service as bt_connect. A chosen sensor's address and auto
 * connect choice are stored for the service's next start and shown by the next scan of its type.
 */
public class sTracksActivity extends FragmentActivity {

    static final String[] sensorKinds = { "scan", "hrt", "pwr", "cad" };
    static final String[] sensorWords = { "BT Devices", "Heartrate", "Power", "Cadence" };
    static final String[] sensorKeys = { "", "bt_hrate", "bt_power", "bt_cadence" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < sensorKinds.length; i++) {
            final int type = i;
            Button button = new Button(this);
            button.setText(sensorWords[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openScanner(type);
                }
            });
            layout.addView(button);
        }
        setContentView(layout);

        // The app's folders, which the service writes to.
        for (String dir : new String[] { "gps", "log", "tmp", "srtm3", "WayPoints" })
            new File(getFilesDir(), dir).mkdirs();

        requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS }, 1);
        sendCommand("connect", "", "");
    }

    void sendCommand(String cmd, String param1, String param2) {
        Intent intent = new Intent(this, DataService.class);
        intent.putExtra("cmd", cmd);
        intent.putExtra("param1", param1);
        intent.putExtra("param2", param2);
        startForegroundService(intent);
    }

    /**
     * Type 0 scans for any device and sends it to the service's scan, 1 to 3 for heart rate,
     * power and cadence sensors.
     */
    void openScanner(final int type) {
        final SharedPreferences prefs = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        SensorScanner scanner = new SensorScanner(this) {
            @Override
            public void showError(String error) {
                Toast.makeText(sTracksActivity.this, error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void showStatus(String status) {
                Toast.makeText(sTracksActivity.this, status, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDeviceChosen(String device, String address, boolean autoConnect) {
                if (type > 0) {
                    prefs.edit().putString(sensorKeys[type] + "_connect_address", address)
                            .putBoolean(sensorKeys[type] + "_auto_connect", autoConnect).apply();
                    sendCommand("update_config", sensorKeys[type] + "_auto_connect=" + autoConnect, "");
                }
                sendCommand("bt_connect", sensorKinds[type], address);
            }
        };
        scanner.setSensorType(type);
        scanner.setLanguage(prefs.getString("language", "English"));
        // The service reads a missing auto connect choice as true.
        if (type > 0) {
            scanner.setDeviceAddress(prefs.getString(sensorKeys[type] + "_connect_address", ""));
            scanner.setAutoConnect(prefs.getBoolean(sensorKeys[type] + "_auto_connect", true));
        }
        scanner.showScanDialog();
    }
}
