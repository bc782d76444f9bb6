/*
 * Starts one timed Bluetooth LE scan per click. It ends any scan still running, resets the list
 * and status views, and builds a service filter from the sensor type. It then stores a start task
 * and a stop task on the scanner and posts both to its handler. The stop task is the one that
 * CancelListener runs early, so it clears itself to mark the scan as over.
 */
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
    /**
     * Scan length in milliseconds: 10 s.
     */
    static final long SCAN_PERIOD = 10000;

    final SensorScanner scanner;
    final ScanDialog dlg;
    final BluetoothLeScanner leScanner;
    final ProgressBar progressBar;
    final TextView placeholderView, scanningView, noDevicesView;
    final LinearLayout listLayout;

    ScanClickListener(SensorScanner scanner, ScanDialog dlg, BluetoothLeScanner leScanner, ProgressBar progressBar,
                      TextView placeholderView, TextView scanningView, TextView noDevicesView, LinearLayout listLayout) {
        this.scanner = scanner;
        this.dlg = dlg;
        this.leScanner = leScanner;
        this.progressBar = progressBar;
        this.placeholderView = placeholderView;
        this.scanningView = scanningView;
        this.noDevicesView = noDevicesView;
        this.listLayout = listLayout;
    }

    @Override
    public void onClick(View view) {
        if (leScanner == null) {
            scanner.showStatus("Bluetooth LE scanner not available.");
            return;
        }
        // Must come before the new tasks are stored; otherwise the old timed stop would later stop
        // this scan's callback and clear the new stopTask.
        new CancelListener(scanner).onCancel(null);    // ends a running scan

        scanner.devices.clear();
        listLayout.removeAllViews();
        placeholderView.setVisibility(View.GONE);
        noDevicesView.setVisibility(View.GONE);
        scanningView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Types 1 to 3 choose a service. Any other type, such as 0, leaves the filter list empty,
        // so every advertising device is listed.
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
                // Drops the start task too, in case a cancel arrives before the posted start has
                // run.
                scanner.handler.removeCallbacks(scanner.startTask);
                leScanner.stopScan(scanner.scanCallback);
                // Null tells CancelListener that no scan is running.
                scanner.stopTask = null;
                progressBar.setVisibility(View.GONE);
                scanningView.setVisibility(View.GONE);
                // Only a list that is still empty after the whole scan shows the no-devices text.
                if (scanner.devices.isEmpty())
                    noDevicesView.setVisibility(View.VISIBLE);
            }
        };
        scanner.handler.post(scanner.startTask);
        scanner.handler.postDelayed(scanner.stopTask, SCAN_PERIOD);
    }
}
