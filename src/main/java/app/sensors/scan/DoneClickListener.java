package app.sensors.scan;

import android.view.View;
import android.widget.CheckBox;

import dialogs.ScanDialog;

/**
 * Done: closes the dialog, which stops the scan, and hands on the auto-connect box for the
 * remembered device.
 */
class DoneClickListener implements View.OnClickListener {
    final SensorScanner scanner;
    final CheckBox autoConnectBox;
    final ScanDialog dlg;

    DoneClickListener(SensorScanner scanner, CheckBox autoConnectBox, ScanDialog dlg) {
        this.scanner = scanner;
        this.autoConnectBox = autoConnectBox;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View view) {
        dlg.dismiss();
        if (!scanner.deviceAddress.equals(""))
            scanner.onDeviceChosen(scanner.deviceName, scanner.deviceAddress, autoConnectBox.isChecked());
    }
}
