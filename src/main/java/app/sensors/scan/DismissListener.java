/*
 * Sends every dismissal through the cancel path, so a scan that is still running stops however the
 * dialog closes.
 */
package app.sensors.scan;

import android.content.DialogInterface;

import dialogs.ScanDialog;

/**
 * Stops a running scan when the dialog closes.
 */
class DismissListener implements DialogInterface.OnDismissListener {
    final SensorScanner scanner;
    final ScanDialog dlg;

    DismissListener(SensorScanner scanner, ScanDialog dlg) {
        this.scanner = scanner;
        this.dlg = dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onCancel does not read the dialog argument.
        new CancelListener(scanner).onCancel(dialog);
    }
}
