/*
 * Ends a running scan early by removing its pending timed stop and running that stop at once, so
 * the stop happens only once.
 */
package app.sensors.scan;

import android.content.DialogInterface;

/**
 * Stops a running scan when the dialog is cancelled.
 */
class CancelListener implements DialogInterface.OnCancelListener {
    final SensorScanner scanner;

    CancelListener(SensorScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Null means no scan is running.
        if (scanner.stopTask != null) {
            scanner.handler.removeCallbacks(scanner.stopTask);
            scanner.stopTask.run();
        }
    }
}
