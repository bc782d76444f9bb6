/*
 * Receives the scan's results. Each new device is recorded on the scanner and shown as a tappable
 * row, and a failed scan is reported and stopped. Duplicates are found by address in
 * scanner.devices, which ScanClickListener clears before each scan.
 */
package app.sensors.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import dialogs.ScanDialog;

/**
 * Lists each device found once, as its name and address; a tap on one closes the dialog and
 * hands the device on.
 */
class ScanResultHandler extends ScanCallback {
    final SensorScanner scanner;
    final TextView scanningView, noDevicesView;
    final ScanDialog dlg;
    final BluetoothLeScanner leScanner;
    final CheckBox autoConnectBox;
    final LinearLayout listLayout;

    ScanResultHandler(SensorScanner scanner, TextView scanningView, TextView noDevicesView, ScanDialog dlg,
                      BluetoothLeScanner leScanner, CheckBox autoConnectBox, LinearLayout listLayout) {
        this.scanner = scanner;
        this.scanningView = scanningView;
        this.noDevicesView = noDevicesView;
        this.dlg = dlg;
        this.leScanner = leScanner;
        this.autoConnectBox = autoConnectBox;
        this.listLayout = listLayout;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // The same device can be reported once per advertisement, so a known address ends here
        // without a second row.
        for (BluetoothDevice known : scanner.devices)
            if (known.getAddress().equals(device.getAddress()))
                return;
        scanner.devices.add(device);
        // Hides a no-devices text left by an earlier empty scan.
        noDevicesView.setVisibility(View.GONE);

        // A device without a name gets an empty first line above its address.
        final String name = (device.getName() == null) ? "" : device.getName();
        final String address = device.getAddress();
        TextView row = dlg.createTextView();
        row.setText(name + "\n" + address);
        row.setTextSize(19);
        row.setPadding(20, 15, 0, 15);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                // The checkbox is read at tap time, not when the row was made.
                scanner.onDeviceChosen(name, address, autoConnectBox.isChecked());
            }
        });
        listLayout.addView(row);
    }

    @Override
    public void onScanFailed(int errorCode) {
        scanner.showError("BT scan failed: " + errorCode);
        // onCancel does not read its argument, so null is enough.
        new CancelListener(scanner).onCancel(null);    // ends a running scan
    }
}
