/*
 * Presents a dialog for choosing a Bluetooth LE heart-rate, power or cadence sensor, and leaves
 * error display, status display and the chosen device to subclass hooks. Callers set the saved
 * device, connection state, language, sensor type and optional action through the setters, then
 * call showScanDialog. That method checks the adapter and then builds the whole view tree. It
 * hands the views, the dialog and the LE scanner to ScanResultHandler, ScanClickListener and the
 * other listener objects, which do the scanning and selection work. Setter values are copied into
 * views when the dialog is built, so setters called after showScanDialog do not change an open
 * dialog.
 */
package app.sensors.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import dialogs.ScanDialog;

import java.util.ArrayList;

public abstract class SensorScanner {

    // abstract interface methods

    public abstract void showError(String error);
    /**
     * showScanDialog itself calls showError only when the system returns no Bluetooth adapter; any
     * other calls to these hooks come from the listener objects it creates.
     */
    public abstract void showStatus(String status);
    public abstract void onDeviceChosen(String device, String address, boolean autoConnect);

    // constants

    static {
        // Assigning these static fields before their declarations is legal, because these are
        // plain assignments. The declarations below have no initializers, so these values stay in
        // place.
        heartRateServiceUuid = "0000180d-0000-1000-8000-00805f9b34fb";
        cyclingPowerServiceUuid = "00001818-0000-1000-8000-00805f9b34fb";
        cadenceServiceUuid = "00001816-0000-1000-8000-00805f9b34fb";
    }

    static String heartRateServiceUuid;
    static String cyclingPowerServiceUuid;
    static String cadenceServiceUuid;

    // members

    FragmentActivity activity;
    /**
     * A label id of 0 means the dialog gets no action button, and then actionIconId is not used
     * either.
     */
    int actionLabelId;
    int actionIconId;
    String connectedName;
    String deviceName;
    String deviceAddress;
    boolean autoConnect;
    /**
     * Chooses the dialog title: 0 is the generic title, 1 heart rate, 2 power and 3 cadence. Any
     * other value sets no title.
     */
    int sensorType;
    /**
     * The handler is bound to the Looper of the thread that runs the constructor, so the scanner
     * must be built on a thread that has one, such as the main thread.
     */
    Handler handler;
    BluetoothAdapter bluetoothAdapter;
    ScanCallback scanCallback;
    /**
     * Replaced with an empty list each time showScanDialog runs, so devices found in an earlier
     * dialog do not carry over.
     */
    ArrayList<BluetoothDevice> devices;
    String scanningText;
    String noDevicesText;
    String noOtherDevicesText;
    String dialogTitle;
    String heartRateText;
    String powerText;
    String cadenceText;
    String closeText;
    Runnable startTask;
    Runnable stopTask;

    // functions

    public SensorScanner(FragmentActivity activity) {
        this.actionLabelId = 0;
        this.actionIconId = 0;
        this.connectedName = "";
        this.deviceName = "";
        this.deviceAddress = "";
        this.autoConnect = false;
        this.scanningText = "";
        this.noDevicesText = "";
        this.noOtherDevicesText = "";
        this.dialogTitle = "";
        this.heartRateText = "";
        this.powerText = "";
        this.cadenceText = "";
        this.closeText = "";

        // These English strings are the defaults; setLanguage can overwrite them before the dialog
        // is built.
        this.activity = activity;
        this.scanningText = "Scanning for sensors  ...";
        this.noDevicesText = "No devices detected.";
        this.noOtherDevicesText = "No other devices detected.";
        this.dialogTitle = "BT Devices";
        this.heartRateText = "Heartrate";
        this.powerText = "Power";
        this.cadenceText = "Cadence";
        this.closeText = "Done";
        this.sensorType = 0;
        this.handler = new Handler();
        this.devices = new ArrayList<BluetoothDevice>();
    }

    /**
     * Scales by densityDpi/160 and adds 0.5 so the int cast rounds instead of truncating. Example:
     * at 480 dpi, 250 dp gives 3 × 250 + 0.5 = 750.5, which becomes 750 px.
     */
    int dpToPx(float dp) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return (int) ((metrics.densityDpi / 160.0f) * dp + 0.5);
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * showScanDialog compares this name with deviceName to decide whether the saved device is the
     * one currently connected.
     */
    public void setConnectedName(String s) {
        this.connectedName = s;
    }

    /**
     * Only "Deutsch" changes the texts. There is no branch back to English, so after switching to
     * German the strings stay German for this instance. The SCAN button label is not covered.
     */
    public void setLanguage(String language) {
        if (language.equals("Deutsch")) {
            this.scanningText = "Suche nach Sensoren  ...";
            this.noDevicesText = "Keine Sensoren gefunden.";
            this.noOtherDevicesText = "Keine weiteren Sensoren gefunden.";
            this.dialogTitle = "BT Sensoren";
            this.heartRateText = "Herzfrequenz";
            this.powerText = "Leistung";
            this.cadenceText = "Trittfrequenz";
            this.closeText = "Fertig";
        }
    }

    public void setActionLabelId(int id) {
        this.actionLabelId = id;
    }

    public void setActionIconId(int id) {
        this.actionIconId = id;
    }

    public void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }

    /**
     * Stops early in two cases: with no adapter it reports an error, and with Bluetooth off it
     * only launches the system enable request, so the caller must open the dialog again
     * afterwards.
     */
    public void showScanDialog() {

        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        this.devices = new ArrayList<BluetoothDevice>();

        if (this.bluetoothAdapter == null) {
            this.showError("BT Adapter not inialized.");
            return;
        }
        if (!this.bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(enableBtIntent);
            return;
        }

        ScanDialog dlg = new ScanDialog(activity);

        // The dialog cannot be cancelled, so it closes through its buttons rather than by back or
        // outside taps.
        dlg.setDialogCancelable(false);

        if (this.sensorType == 0)
            dlg.setDialogTitle(this.dialogTitle);
        if (this.sensorType == 1)
            dlg.setDialogTitle(this.heartRateText);
        if (this.sensorType == 2)
            dlg.setDialogTitle(this.powerText);
        if (this.sensorType == 3)
            dlg.setDialogTitle(this.cadenceText);

        if (this.actionLabelId != 0) {
            dlg.setActionIcon(this.actionIconId);
            dlg.setAction(this.actionLabelId, new ItemClickListener(this));
        }

        // None of the children of this RelativeLayout get position rules, so all five share the
        // same origin and overlap in one 250 dp area. Their visibility decides which one is seen.
        // The //n notes give each child's index from the order of the addView calls.
        RelativeLayout scanLayout = new RelativeLayout(activity);
        scanLayout.setGravity(Gravity.CENTER);

		LinearLayout listLayout = new LinearLayout(activity);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scanLayout.addView(listLayout); //0

        // Layout params exist only after addView has given the view default params; reading them
        // before adding would return null.
        listLayout.getLayoutParams().height = this.dpToPx(250);

        final TextView placeholderView = dlg.createTextView();
        placeholderView.setGravity(Gravity.CENTER);
        placeholderView.setTextSize(20);
        placeholderView.setTextColor(0xffaaaaaa);
        placeholderView.setText("");
        placeholderView.setVisibility(View.GONE);
        scanLayout.addView(placeholderView); //1

        placeholderView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        placeholderView.getLayoutParams().height = this.dpToPx(250);
        placeholderView.setVisibility(View.GONE);

		final ProgressBar progressBar = new ProgressBar(activity);
        LinearLayout progressLayout = new LinearLayout(activity);
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        progressLayout.setGravity(Gravity.CENTER);
        progressLayout.addView(progressBar); //0
        progressBar.getLayoutParams().width = this.dpToPx(75);
        progressBar.getLayoutParams().height = this.dpToPx(75);
        progressBar.setVisibility(View.GONE);
        scanLayout.addView(progressLayout); //2
        progressLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        progressLayout.getLayoutParams().height = this.dpToPx(250);

        final TextView scanningView = dlg.createTextView();
        scanningView.setPadding (20, 25, 25, 25);
        scanningView.setTextSize(19);
        scanningView.setTextColor(Color.BLACK);
        scanningView.setText(this.scanningText);
        scanningView.setVisibility(View.GONE);

        final TextView noDevicesView = dlg.createTextView();
        noDevicesView.setPadding (20, 25, 25, 25);
        noDevicesView.setTextSize(19);
        noDevicesView.setTextColor(Color.RED);
        noDevicesView.setText(this.noDevicesText);
        noDevicesView.setVisibility(View.GONE);

        scanLayout.addView(scanningView); //3
        scanLayout.addView(noDevicesView); //4

		LinearLayout headerLayout = new LinearLayout(activity);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setPadding (5, 5, 5, 15);

        final TextView nameView = dlg.createTextView();
        nameView.setText(deviceName);
        nameView.setTextSize(19);
        nameView.setSingleLine(true);
        nameView.setPadding (20, 10, 0, 5);

        final TextView addressView = dlg.createTextView();
        addressView.setText(deviceAddress);
        addressView.setTextSize(19);
        addressView.setSingleLine(true);
        addressView.setPadding (20, 5, 0, 20);

        // An empty connectedName never counts as a match. When it matches, the saved device is
        // drawn in highlight colors and the empty-list text changes to the "no other devices"
        // wording, because the connected sensor is not expected in the scan results.
        if (!connectedName.equals("") && connectedName.equals(deviceName)) {
            nameView.setTextColor(0xff008020);
            addressView.setTextColor(0xff008030);
            noDevicesView.setText(this.noOtherDevicesText);
        }
        else {
            nameView.setTextColor(0xffaaaaaa);
            addressView.setTextColor(0xffaaaaaa);
        }

        // The saved-device header and its separator are added only when an address is stored. The
        // separator height of 2 is in raw pixels, not dp.
        if (!deviceAddress.equals("")) {
            headerLayout.addView(nameView);
            headerLayout.addView(addressView);
            final View graySeparator = new View(activity);
            graySeparator.setBackgroundColor(Color.GRAY);
            headerLayout.addView(graySeparator);
            graySeparator.getLayoutParams().height = 2;
        }

		final CheckBox autoConnectBox = new CheckBox(activity);
        autoConnectBox.setTextSize(18);
        autoConnectBox.setText("  auto connect");
        // The checkbox starts from the stored autoConnect value. DoneClickListener receives the
        // box and can read the user's final choice from it.
        autoConnectBox.setChecked(this.autoConnect);

        headerLayout.addView(scanLayout);
        headerLayout.addView(autoConnectBox);

        dlg.setContentLayout(headerLayout);

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        // The result handler is kept in scanCallback as the ScanCallback, so the same object that
        // receives scan results can also be passed to the scanner when a scan is started or
        // stopped.
        final ScanResultHandler resultHandler = new ScanResultHandler(this, scanningView, noDevicesView, dlg, bluetoothLeScanner, autoConnectBox, listLayout);
        scanCallback = resultHandler;

        // The SCAN label is a fixed string and setLanguage does not change it.
        dlg.setPositiveButton("SCAN", new ScanClickListener(this, dlg, bluetoothLeScanner, progressBar, placeholderView, scanningView, noDevicesView, listLayout));

        dlg.setNegativeButton(this.closeText, new DoneClickListener(this, autoConnectBox, dlg));
        dlg.setCancelListener(new CancelListener(this));
        dlg.setDismissListener(new DismissListener(this, dlg));

        dlg.showDialog();
    }
}
