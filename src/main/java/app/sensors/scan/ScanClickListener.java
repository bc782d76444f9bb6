package app.sensors.scan;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dialogs.ScanDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * SCAN: clears the list and scans for SCAN_PERIOD ms for sensors of the scanner's type, showing
 * the progress and the scanning text; a scan that found nothing shows the no-devices text.
 */
class ScanClickListener implements View.OnClickListener {
    static final long SCAN_PERIOD = 10000;

    final SensorScanner scanner;
    final ScanDialog dlg;
    final BluetoothLeScanner leScanner;
    final ProgressBar progBar;
    final TextView text0, text1, text2;
    final LinearLayout listLayout;

    ScanClickListener(SensorScanner scanner, ScanDialog dlg, BluetoothLeScanner leScanner, ProgressBar progBar,
                      TextView text0, TextView text1, TextView text2, LinearLayout listLayout) {
        this.scanner = scanner;
        this.dlg = dlg;
        this.leScanner = leScanner;
        this.progBar = progBar;
        this.text0 = text0;
        this.text1 = text1;
        this.text2 = text2;
        this.listLayout = listLayout;
    }

    @Override
    public void onClick(View view) {
        if (leScanner == null) {
            scanner.showStatus("Bluetooth LE scanner not available.");
            return;
        }
        new CancelListener(scanner).onCancel(null);    // ends a running scan

        scanner.devices.clear();
        listLayout.removeAllViews();
        text0.setVisibility(View.GONE);
        text2.setVisibility(View.GONE);
        text1.setVisibility(View.VISIBLE);
        progBar.setVisibility(View.VISIBLE);

        String uuid = null;
        if (scanner.sensorType == 1) uuid = SensorScanner.heartRateServiceUuid;
        if (scanner.sensorType == 2) uuid = SensorScanner.cyclingPowerServiceUuid;
        if (scanner.sensorType == 3) uuid = SensorScanner.cadenceServiceUuid;
        final List<ScanFilter> filters = new ArrayList<>();
        if (uuid != null)
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build());

        scanner.startTask = new Runnable() {
            @Override
            public void run() {
                leScanner.startScan(filters, new ScanSettings.Builder().build(), scanner.scanCallback);
            }
        };
        scanner.stopTask = new Runnable() {
            @Override
            public void run() {
                scanner.handler.removeCallbacks(scanner.startTask);
                leScanner.stopScan(scanner.scanCallback);
                scanner.stopTask = null;
                progBar.setVisibility(View.GONE);
                text1.setVisibility(View.GONE);
                if (scanner.devices.isEmpty())
                    text2.setVisibility(View.VISIBLE);
            }
        };
        scanner.handler.post(scanner.startTask);
        scanner.handler.postDelayed(scanner.stopTask, SCAN_PERIOD);
    }
}
