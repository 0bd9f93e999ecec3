/*
 * Lets the user pick a Bluetooth device and import its phonebook over a PBAP session, driven by a
 * small state machine held in the static mState. Lifecycle callbacks and broadcasts (adapter
 * state, discovery results, bond changes and the session's own message broadcast) do little work
 * themselves. They post numbered messages to mSessionStatusHandler, which changes mState and calls
 * doDiscovery, cancelDiscovery or startPBAPSession on the main thread. Discovery first lists
 * bonded devices and then adds or renames devices found by the scan in DeviceArrayAdapter, which
 * backs the list view. The receiver is registered in onCreate and unregistered only in
 * disableBluetooth, which the leaving paths call under the guard of mBtDisableFlag.
 */
package com.huawei.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handler message codes are bare ints shared with the session broadcast, which the receiver
 * forwards unchanged, so a new code has to agree between the sender, the handler switch and
 * MessageToString.
 */
public class BluetoothPbapDevices extends Activity {
    /**
     * Phases of the import flow: INIT, then TURN_ON_BLUETOOTH (only when the adapter is off),
     * DISCOVERING_DEVICES, DISPLAY_DEVICES, TRANSPORTING_PHOHEBOOK and FINISHED; the receiver acts
     * only on broadcasts that fit the current phase.
     */
    public static enum BI_STATE {
        INIT,
        TURN_ON_BLUETOOTH,
        DISCOVERING_DEVICES,
        DISPLAY_DEVICES,
        TRANSPORTING_PHOHEBOOK,
        FINISHED,
    }

    /**
     * Static, so the phase outlives a single activity instance and InitLayout on a new instance
     * resumes from it; for example, TRANSPORTING_PHOHEBOOK makes onStart look for a running
     * session thread instead of rescanning.
     */
    private static BI_STATE mState = BI_STATE.INIT;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Watchdog armed by message 0 when Bluetooth has to be enabled; it posts message 9 after 30000
     * ms unless the STATE_ON broadcast or onStop cancels it first. Stays null when the adapter was
     * already on.
     */
    private Timer mTimeout = null;
    /**
     * Set only when this activity switched Bluetooth on, so disableBluetooth turns it off again
     * only in that case and not during a transfer.
     */
    private boolean mNeed2Off = false;

    private DeviceArrayAdapter mDevicesArrayAdapter;
    private IntentFilter mFilter;
    private ListView mListViewDevices;

    /**
     * Holds the MAC address of the last tapped row; the bond-state branch of the receiver compares
     * against it to ignore unbond events of other devices.
     */
    private DeviceInfo mTargetDevice;

    /**
     * Created in startPBAPSession; its mDeviceName is read by message 5 and onActivityResult, and
     * the receiver passes it the unbond reason.
     */
    private BluetoothPbapSession mBPSession;

    /**
     * Becomes true on the first call to disableBluetooth, so the back key, the options menu and
     * onDestroy together unregister the receiver once.
     */
    private boolean mBtDisableFlag = false;

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Log.d("BluetoothPbapDevicesActivity", String.format("onItemClick: AdapterView"));

            // The tag is the DeviceInfo bound in DeviceArrayAdapter.getView; the placeholder row
            // added when discovery finds nothing has an empty MAC address, so tapping it only
            // logs.
            DeviceInfo currentInfo = (DeviceInfo) v.getTag();
            if (TextUtils.isEmpty(currentInfo.mDeviceMACAddress)) {
                Log.d("BluetoothPbapDevicesActivity", String.format("%s has no mac address.", currentInfo.mDeviceName));
            } else {
                /* MESSAGE_DEVICE_CHOOSEN */
                Message.obtain(mSessionStatusHandler, 3, currentInfo).sendToTarget();

                // Only the MAC address is copied into mTargetDevice; an existing object is reused,
                // and its name and bond state are left unset.
                if (mTargetDevice != null) {
                    mTargetDevice.mDeviceMACAddress = currentInfo.mDeviceMACAddress;
                } else {
                    mTargetDevice = new DeviceInfo();
                    mTargetDevice.mDeviceMACAddress = currentInfo.mDeviceMACAddress;
                }
            }
        }
    };

    /**
     * An adapter turning off is handled before the phase check, in every phase. All other
     * broadcasts are dispatched on mState, so an ACTION_FOUND that arrives after the scan was
     * stopped (DISPLAY_DEVICES) is dropped.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // Turn-off ends the flow in any phase: error code 10 goes to the result screen,
                // and message 10 closes the connecting dialog if a transfer was running and falls
                // back to DISPLAY_DEVICES.
                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.d("BluetoothPbapDevicesActivity", "BluetoothAdapter has been turned off");
                    sendError(10, null);
                    /* bluetooth off: dismiss the connecting dialog and reset the state */
                    mSessionStatusHandler.sendEmptyMessage(10);
                    // Returning here means the phase switch below never sees the STATE_OFF
                    // broadcast.
                    return;
                }
            }

            switch (mState) {
                case DISCOVERING_DEVICES:
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (null != bd) {
                            Log.d("BluetoothPbapDevicesActivity", "getdevice" + bd.getName());
                            // Found devices are deduplicated by MAC address. A device already
                            // listed, bonded or found earlier in this scan, is not added again;
                            // only its name is refreshed when the scan reports a non-null name
                            // that differs, e.g. a row showing its address gains a name once one
                            // is reported.
                            DeviceInfo info = mDevicesArrayAdapter.find(bd.getAddress());
                            if (null == info) {
                                info = new DeviceInfo();
                                info.mDeviceName = bd.getName();
                                info.mDeviceMACAddress = bd.getAddress();
                                info.mBondState = bd.getBondState();
                                mDevicesArrayAdapter.add(info);
                            } else {
                                if ((null != bd.getName()) && ((null == info.mDeviceName) || (!info.mDeviceName.contentEquals(bd.getName())))) {
                                    info.mDeviceName = bd.getName();
                                }
                            }
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        Log.d("BluetoothPbapDevicesActivity", "ACTION_DISCOVERY_FINISHED");

                        // A scan that ends with no rows adds one placeholder row with the
                        // none_found text and an empty MAC address, so the list is not blank; the
                        // click listener ignores it.
                        if (mDevicesArrayAdapter.getCount() == 0) {
                            DeviceInfo info = new DeviceInfo();
                            info.mDeviceName = getResources().getText(R.string.none_found).toString();
                            info.mDeviceMACAddress = "";
                            mDevicesArrayAdapter.add(info);
                        } else {
                            Log.d("BluetoothPbapDevicesActivity", "Devices list is not empty.");
                        }

                        /* MESSAGE_DEVICE_LIST_READY */
                        mSessionStatusHandler.sendEmptyMessage(2);
                    }
                    break;

                case TRANSPORTING_PHOHEBOOK:
                    // MessageCode is forwarded as the handler message number. Code 7 also carries
                    // ErrorCode in arg1 and DeviceName in obj; if ErrorCode is missing, 7 itself
                    // becomes the error code.
                    if ("android.huawei.bluetooth.pbap.session.Message".equals(action)) {
                        int msgCode = intent.getIntExtra("MessageCode", -1);
                        Log.d("BluetoothPbapDevicesActivity",
                                String.format("Received message from session thread: %s", MessageToString(msgCode)));

                        /* MESSAGE_PBAP_ERROR_OCCURED */
                        if (msgCode == 7) {
                            Message.obtain(mSessionStatusHandler,
                                    7, intent.getIntExtra("ErrorCode", msgCode), 0,
                                    intent.getStringExtra("DeviceName")).sendToTarget();
                        } else {
                            mSessionStatusHandler.sendEmptyMessage(msgCode);
                        }
                    }
                    // Bond changes matter only during a transfer, and only BOND_NONE for the
                    // device the user picked; the reason extra, -1 when absent, is handed to the
                    // session.
                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothAdapter.ERROR);
                        if (state == BluetoothDevice.BOND_NONE) {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (device == null
                                    || (mTargetDevice == null || mTargetDevice.mDeviceMACAddress == null ||
                                    (!mTargetDevice.mDeviceMACAddress.equals(device.getAddress())))) {
                                /*if the unbond device is not devices to be imported*/
                                Log.d("BluetoothPbapDevicesActivity", String.format("%s changed bond state to none",device));
                                // This break leaves the whole switch case, so nothing further is
                                // done for other devices.
                                break;
                            }
                            /* event triggered to unbond bluetooth device */
                            int reason = intent.getIntExtra(BluetoothDevice.EXTRA_REASON, -1);
                            mBPSession.setUnbondReason(reason);
                        }
                    }
                    break;

                case TURN_ON_BLUETOOTH:
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                        // Only STATE_ON ends this phase: the watchdog is cancelled, message 1
                        // starts discovery, and mNeed2Off records that this activity switched
                        // Bluetooth on. Intermediate states such as STATE_TURNING_ON are only
                        // logged.
                        if (state == BluetoothAdapter.STATE_ON) {
                            mTimeout.cancel();
                            /* MESSAGE_BLUETOOTH_ON */
                            mSessionStatusHandler.sendEmptyMessage(1);
                            mNeed2Off = true;
                        } else {
                            Log.d("BluetoothPbapDevicesActivity", String.format("BluetoothAdapter changed state to %d", state));
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * One list row; mDeviceMACAddress is the key used by find and the click listener, and it is
     * empty only for the no-device placeholder.
     */
    static class DeviceInfo {
        public String mDeviceName;
        public String mDeviceMACAddress;
        public int mBondState;
    }

    /**
     * Backs the device list. Each row shows the name, or the MAC address when the name is null or
     * empty, and carries its DeviceInfo as the view tag for the click listener.
     */
    class DeviceArrayAdapter extends ArrayAdapter<DeviceInfo> {
        public DeviceArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled row views are reused and only their text and tag are rewritten, so both
            // must be set on every path.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.device_name, parent, false);
            }

            DeviceInfo item = getItem(position);
            TextView deviceName = v.findViewById(R.id.bluetoothImportName);
            /* Display device MAC address if we cannot find its name */
            if (TextUtils.isEmpty(item.mDeviceName)) {
                deviceName.setText(item.mDeviceMACAddress);
            } else {
                deviceName.setText(item.mDeviceName);
            }
            v.setTag(item);
            return v;
        }

        /**
         * Linear search by exact MAC address that returns the first match or null, costing one
         * comparison per row for each ACTION_FOUND. Every row needs a non-null mDeviceMACAddress
         * and address must be non-null, or contentEquals throws.
         */
        public DeviceInfo find(String address) {
            int count = this.getCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    DeviceInfo item = this.getItem(i);
                    if (item.mDeviceMACAddress.contentEquals(address)) {
                        return item;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Registers the receiver for all five actions up front, since mState decides which ones
     * matter; unregistration happens only in disableBluetooth.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("BluetoothPbapDevicesActivity", "onCreate ");

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.bluetooth_devices);

        // Created here, before onStart, whose InitLayout attaches it to the list view.
        if (mDevicesArrayAdapter == null) {
            mDevicesArrayAdapter = new DeviceArrayAdapter(this, R.layout.device_name);
        }

        mFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter.addAction("android.huawei.bluetooth.pbap.session.Message");
        mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mReceiver, mFilter);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // InitLayout also returns early on a null adapter, so the message 9 posted here ends the
        // activity with error code 8.
        if (mBluetoothAdapter == null) {
            /* MESSAGE_BLUETOOTH_SCAN_TIMEOUT: report the error and finish */
            mSessionStatusHandler.sendEmptyMessage(9);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Any options-panel item, such as the home-as-up arrow enabled in onCreate, leaves the
        // screen; the flag keeps disableBluetooth from running twice.
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            if (!mBtDisableFlag) {
                disableBluetooth();
            }
            finish();
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /* back button back key */
    @Override
    public void onBackPressed() {
        // Runs before the default back handling finishes the activity, so the receiver is already
        // unregistered when onDestroy checks the flag.
        if (!mBtDisableFlag) {
            disableBluetooth();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Covers exits that skip the back key and the menu, e.g. finish from messages 6 or 9.
        if (!mBtDisableFlag) {
            disableBluetooth();
        }
        super.onDestroy();

        Log.d("BluetoothPbapDevicesActivity", "onDestroy ");
    }

    /**
     * Shuts the flow down. It turns Bluetooth off only when this activity enabled it and no
     * transfer is running, resets the shared mState to DISCOVERING_DEVICES so a later instance
     * with Bluetooth on starts a fresh scan, and unregisters the receiver. It must run at most
     * once per instance, which mBtDisableFlag ensures.
     */
    private void disableBluetooth() {
        mBtDisableFlag = true;
        if (mNeed2Off && (mState != BI_STATE.TRANSPORTING_PHOHEBOOK)) {
            mBluetoothAdapter.disable();
            Toast.makeText(this, R.string.str_BluetoothDisabling, Toast.LENGTH_SHORT).show();
        }

        Log.d("BluetoothPbapDevicesActivity", "" + mState);
        mState = BI_STATE.DISCOVERING_DEVICES;

        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStart() {
        // The layout and the next step of the flow are chosen on every start, so returning to the
        // screen resumes according to mState.
        super.onStart();
        Log.d("BluetoothPbapDevicesActivity", String.format("onStart : mState is %s", mState));
        InitLayout();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("BluetoothPbapDevicesActivity", "onStop");

        // mTimeout is null if Bluetooth was already on, hence the check.
        if (mTimeout != null) {
            mTimeout.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("BluetoothPbapDevicesActivity", "onResume " );
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("BluetoothPbapDevicesActivity", "onPause " );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d("BluetoothPbapDevicesActivity", "onConfigurationChanged " + newConfig.orientation);

        // Rebuilds the layout for the new orientation and, as in onStart, re-dispatches the
        // current phase; in DISCOVERING_DEVICES this clears the list and restarts discovery.
        InitLayout();
    }

    /**
     * Inflates the layout for the orientation, rebinds the shared adapter and click listener, then
     * picks the next step from adapter power and mState. A disabled adapter always leads to
     * message 0, which enables it; an enabled one resumes discovery, shows the list again, or
     * shows the connecting dialog again.
     */
    private void InitLayout() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.bluetooth_devices_land);
        } else {
            setContentView(R.layout.bluetooth_devices);
        }

        mListViewDevices = findViewById(R.id.listView_devices);
        mListViewDevices.setAdapter(mDevicesArrayAdapter);
        mListViewDevices.setOnItemClickListener(mDeviceClickListener);

        /* no adapter: the pending error message finishes the activity */
        if (mBluetoothAdapter == null) {
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Log.d("BluetoothPbapDevicesActivity", "Bluetooth is not enabled");
            /* MESSAGE_CHECK_BLUETOOTH_STATE */
            mSessionStatusHandler.sendEmptyMessage(0);
        } else {
            switch (mState) {
                case DISCOVERING_DEVICES:
                    doDiscovery();
                    break;
                case DISPLAY_DEVICES:
                    /* MESSAGE_DEVICE_LIST_READY */
                    mSessionStatusHandler.sendEmptyMessage(2);
                    break;
                case TRANSPORTING_PHOHEBOOK:
                    // The session thread is found by the name PBAPSessionThread among all live
                    // threads; if none is found the transfer is over, and message 0 starts a new
                    // scan because the adapter is on.
                    for (Thread th : Thread.getAllStackTraces().keySet()) {
                        if( "PBAPSessionThread".equals(th.getName())) {
                            /* session thread still running: MESSAGE_PBAP_SESSION_STARTED shows the dialog again */
                            mSessionStatusHandler.sendEmptyMessage(4);
                            return;
                        }
                    }
                    /* phonebook is not transporting: MESSAGE_CHECK_BLUETOOTH_STATE */
                    mSessionStatusHandler.sendEmptyMessage(0);
                    break;
                default:
                    /* MESSAGE_CHECK_BLUETOOTH_STATE */
                    mSessionStatusHandler.sendEmptyMessage(0);
                    break;
            }
        }
    }

    /**
     * Switches between the scanning view and the list and rebinds the single button: while
     * scanning it reads stop and calls cancelDiscovery, otherwise it reads retry and calls
     * doDiscovery. Needs mListViewDevices, so InitLayout must have run first.
     */
    private void showProgressbar(boolean show) {
        Log.d("BluetoothPbapDevicesActivity", "showProgressbar()");
        if (show) {
            mListViewDevices.setVisibility(View.GONE);
            findViewById(R.id.linearLayout_progressBar).setVisibility(View.VISIBLE);
            Button btn = findViewById(R.id.btn_scanDevice);
            btn.setText(R.string.button_stop);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancelDiscovery();
                }
            });
        } else {
            mListViewDevices.setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayout_progressBar).setVisibility(View.GONE);
            Button btn = findViewById(R.id.btn_scanDevice);
            btn.setText(R.string.button_retry);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doDiscovery();
                }
            });
        }
    }

    /**
     * Starts a fresh scan. DISCOVERING_DEVICES lets the receiver accept ACTION_FOUND, the list is
     * cleared and filled with bonded devices, and startDiscovery adds the rest through the
     * receiver until ACTION_DISCOVERY_FINISHED or a tap on stop.
     */
    private void doDiscovery() {
        Log.d("BluetoothPbapDevicesActivity", "doDiscovery()");

        mState = BI_STATE.DISCOVERING_DEVICES;

        showProgressbar(true);

        /* checking if Bluetooth is turned on */
        if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this,R.string.strBluetoothWelcomeMessage,Toast.LENGTH_LONG).show();
        }

        // A scan already in progress is cancelled before startDiscovery below begins a new one.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // clearing devices
        mDevicesArrayAdapter.clear();

        /* querying paired device */
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // A null set is only logged, and the list is then filled by scan results alone.
        if (pairedDevices == null) {
            Log.d("BluetoothPbapDevicesActivity", "Error occured when retrieving bonded devices");
        } else if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                DeviceInfo info = new DeviceInfo();
                info.mDeviceName = device.getName();
                info.mDeviceMACAddress = device.getAddress();
                info.mBondState = device.getBondState();
                mDevicesArrayAdapter.add(info);
            }
        } else {
            Log.d("BluetoothPbapDevicesActivity", "No bonded device found");
        }

        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Ends the scan phase, either from the stop button or from message 2 after
     * ACTION_DISCOVERY_FINISHED. DISPLAY_DEVICES makes the receiver ignore later ACTION_FOUND
     * broadcasts, and the list becomes visible with a retry button.
     */
    private void cancelDiscovery() {
        Log.d("BluetoothPbapDevicesActivity", "cancelDiscovery()");

        mState = BI_STATE.DISPLAY_DEVICES;

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        showProgressbar(false);
    }

    /**
     * invoke PBAP session when a device is chosen
     *
     * @param device
     *            : the device we try to import phone book
     **/
    private void startPBAPSession(DeviceInfo device) {
        Log.d("BluetoothPbapDevicesActivity", "startPBAPSession");
        // mState is already TRANSPORTING_PHOHEBOOK when this runs, so the receiver accepts the
        // session message broadcasts from the first one.
        mBPSession = new BluetoothPbapSession(getApplicationContext(), device);
        mBPSession.start();
    }

    /**
     * send errors when exceptions occured internal and external
     *
     * @param errorCode
     *            : error code to indicate the error type when exceptions occured
     **/
    private void sendError(int errorCode, String deviceName) {
        // Starts the result screen without finishing this one, so each caller decides what
        // follows: message 9 finishes, message 7 returns to the list.
        final Intent intent = new Intent(this, BluetoothImportResult.class);
        intent.putExtra("import_result_code", errorCode);

        if (deviceName != null) {
            intent.putExtra("import_device_name", deviceName);
        }

        startActivity(intent);
    }

    /* handle the info user selected */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 carries the import outcome. resultCode becomes import_result_code,
        // imported_count and import_total (0 when absent) are copied with the session's device
        // name, and then this screen finishes. data and mBPSession must be non-null here.
        Log.d("BluetoothPbapDevicesActivity",
                String.format("onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode));

        switch (requestCode) {
            case 1:
                Intent intent = new Intent(this, BluetoothImportResult.class);
                intent.putExtra("import_result_code", resultCode);
                intent.putExtra("import_result_count", data.getIntExtra("imported_count", 0));
                intent.putExtra("import_device_name", mBPSession.mDeviceName);
                intent.putExtra("import_total_count", data.getIntExtra("import_total", 0));
                mState = BI_STATE.FINISHED;
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * customized dialog used to prompt user during connection(PBAP)
     *
     **/
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Only id 50 builds a dialog, and any other id returns null. The theme is looked up by
        // name at run time; getIdentifier yields 0 when the style is missing, which leaves
        // AlertDialog.Builder to pick its default theme.
        Dialog dialog = null;
        Log.d("BluetoothPbapDevicesActivity", String.format("onCreateDialog: requestId = %s", MessageToString(id)));

        int theme = getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,theme);
        switch (id) {
            /* DIALOG_CONNECTING_DEVICE */
            case 50:
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.bluetooth_progress_dialog, null);
                TextView messageText = layout.findViewById(R.id.progressMessage);
                messageText.setText(R.string.str_waitforsend);
                builder.setTitle(R.string.strBluetoothHelpActivityTitle);
                builder.setView(layout);
                // Not cancelable, so the back key cannot close it; it goes away only through
                // dismissDialog(50) in messages 6, 7 and 10.
                builder.setCancelable(false);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        /* swallow the search key */
                        if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                            return true;
                        }

                        return false;
                    }
                });
                dialog = builder.create();

                break;

            default:
                break;
        }

        return dialog;
    }

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * broadcasts, the watchdog timer and the click listener all change mState here in one order.
     */
    private final Handler mSessionStatusHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.v("BluetoothPbapDevicesActivity", "Handler(): got msg=" + MessageToString(msg.what));

            switch (msg.what) {
                /* MESSAGE_CHECK_BLUETOOTH_STATE */
                case 0:
                    // Either starts enabling Bluetooth, entering TURN_ON_BLUETOOTH and arming a 30
                    // s watchdog that posts message 9, or scans at once when the adapter is
                    // already on.
                    if (!mBluetoothAdapter.isEnabled()) {
                        mState = BI_STATE.TURN_ON_BLUETOOTH;
                        /* Starting a timer to monitor Bluetooth is turned on and able to scan */
                        mTimeout = new Timer();
                        mTimeout.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.d("BluetoothPbapDevicesActivity", "Turning_on_bluetooth times out");
                                // The Timer runs on its own thread, so it only posts to the
                                // handler instead of touching the activity directly.
                                mSessionStatusHandler.sendEmptyMessage(9);
                            }
                        }, 30000L);
                        Toast.makeText(BluetoothPbapDevices.this,R.string.str_BluetoothEnabling, Toast.LENGTH_LONG).show();
                        mBluetoothAdapter.enable();
                    } else {
                        doDiscovery();
                    }
                    break;

                /* MESSAGE_BLUETOOTH_ON */
                case 1:
                    // The adapter is checked again because it may have changed state between the
                    // broadcast and this message.
                    if (mBluetoothAdapter.isEnabled()) {
                        Toast.makeText(BluetoothPbapDevices.this, R.string.str_BluetoothEnabled, Toast.LENGTH_LONG).show();
                        doDiscovery();
                    } else {
                        Log.v("BluetoothPbapDevicesActivity", "bluetooth adapter is corrupted since we just received broadcast that bluetooth was on");
                    }
                    break;

                /* bluetooth scan timeout */
                case 9:
                    // The result screen shows error code 8; finish only schedules teardown, so
                    // mState is still set afterwards.
                    sendError(8, null);
                    finish();
                    mState = BI_STATE.FINISHED;
                    break;

                /* bluetooth off */
                case 10:
                    // The connecting dialog exists only during a transfer, so it is dismissed only
                    // in that phase.
                    if (mState == BI_STATE.TRANSPORTING_PHOHEBOOK) {
                        dismissDialog(50);
                    }
                    mState = BI_STATE.DISPLAY_DEVICES;
                    break;

                /* MESSAGE_DEVICE_LIST_READY */
                case 2:
                    // A scan that finishes by itself ends in the same state as one stopped by the
                    // button.
                    cancelDiscovery();
                    break;

                /* MESSAGE_DEVICE_CHOOSEN */
                case 3:
                    /* Start the import session */
                    mState = BI_STATE.TRANSPORTING_PHOHEBOOK;
                    // msg.obj is the DeviceInfo from the tapped row.
                    startPBAPSession((DeviceInfo) msg.obj);
                    break;

                /* MESSAGE_PBAP_SESSION_STARTED */
                case 4:
                    // showDialog builds the dialog through onCreateDialog on first use in this
                    // instance and reuses it afterwards.
                    showDialog(50);
                    break;


                /* MESSAGE_PBAP_SOCKET_READY */
                case 5:
                    // Two toasts: a short one naming the connected device and a long one with the
                    // import message for the same name.
                    Toast
                            .makeText(
                                    BluetoothPbapDevices.this,
                                    getString(R.string.str_Connected,
                                            mBPSession.mDeviceName), Toast.LENGTH_SHORT).show();

                    Toast.makeText(BluetoothPbapDevices.this,
                                            getString(R.string.strBluetoothImportMessage,
                                            mBPSession.mDeviceName),
                                            Toast.LENGTH_LONG).show();
                    break;

                /* MESSAGE_PABP_SESSION_COMPLETED */
                case 6:
                    // On completion the dialog closes and the activity finishes; onDestroy then
                    // runs disableBluetooth, which turns Bluetooth off if this activity enabled it
                    // and resets mState to DISCOVERING_DEVICES.
                    dismissDialog(50);
                    mState = BI_STATE.FINISHED;
                    finish();
                    break;
                /* MESSAGE_PBAP_ERROR_OCCURED */
                case 7:
                    // The result screen shows msg.arg1 with the device name, and the phase returns
                    // to DISPLAY_DEVICES so this screen stays open for another choice.
                    dismissDialog(50);
                    sendError(msg.arg1, (String) msg.obj);
                    mState = BI_STATE.DISPLAY_DEVICES;
                    break;

                default:
                    break;
            }

            Log.d("BluetoothPbapDevicesActivity", String.format("Current BI State: %s", mState.toString()));
        };
    };

    /**
     * Maps handler message and dialog ids to names for logging only, with a formatted fallback for
     * any other id; codes 8, 9 and 10 log through that fallback.
     */
    private String MessageToString(int msg) {
        String str = null;

        switch (msg) {
            case 0:
                str = "MESSAGE_CHECK_BLUETOOTH_STATE";
                break;

            case 1:
                str = "MESSAGE_BLUETOOTH_ON";
                break;

            case 2:
                str = "MESSAGE_DEVICE_LIST_READY";
                break;

            case 3:
                str = "MESSAGE_DEVICE_CHOOSEN";
                break;

            case 6:
                str = "MESSAGE_PABP_SESSION_COMPLETED";
                break;

            case 50:
                str = "DIALOG_CONNECTING_DEVICE";
                break;

            case 7:
                str = "MESSAGE_PBAP_ERROR_OCCURED";
                break;

            case 4:
                str = "MESSAGE_PBAP_SESSION_STARTED";
                break;
            case 5:
                str = "MESSAGE_PBAP_SOCKET_READY";
                break;
            default:
                str = String.format("Unknown massge with ID: %d", msg);
                break;

        }

        return str;
    }
}
