package app.sensors.scan;

import android.view.View;

/**
 * The dialog's optional action: it hands on the remembered device.
 */
class ItemClickListener implements View.OnClickListener {
    final SensorScanner scanner;

    ItemClickListener(SensorScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onClick(View view) {
        scanner.onDeviceChosen(scanner.deviceName, scanner.deviceAddress, scanner.autoConnect);
    }
}
