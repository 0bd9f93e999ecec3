/*
 * STAND-IN for the host's Bluetooth radio. Robolectric's adapter sends no broadcasts, so this
 * plays them, each once the importer has asked for it: ACTION_STATE_CHANGED (STATE_ON) after
 * enable(), ACTION_FOUND for each nearby device and ACTION_DISCOVERY_FINISHED after
 * startDiscovery(), ACTION_UUID with the device's services after fetchUuidsWithSdp().
 */
package com.huawei.bluetooth.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Radio {
    private static final ParcelUuid HEADSET = ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");

    private final Application mApp;
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Set<BluetoothDevice> mPaired = new LinkedHashSet<>();
    private final List<BluetoothDevice> mNearby = new ArrayList<>();
    private final Map<BluetoothDevice, ParcelUuid> mServices = new HashMap<>();
    private final Map<BluetoothDevice, Integer> mSdpAnswered = new HashMap<>();
    private boolean mWasEnabled;
    private boolean mDiscoveryAnswered;

    public Radio(Application app) {
        mApp = app;
        mWasEnabled = mAdapter != null && mAdapter.isEnabled();
    }

    /** A device in range; with a phonebook it offers the phonebook service (PSE). */
    public BluetoothDevice addDevice(String address, String name, boolean paired, boolean phonebook) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setFetchUuidsWithSdpResult(true);
        mServices.put(device, phonebook ? ParcelUuid.fromString(RemotePhone.PSE_UUID) : HEADSET);
        if (paired) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            mPaired.add(device);
            shadowOf(mAdapter).setBondedDevices(mPaired);
        } else {
            mNearby.add(device);
        }
        return device;
    }

    /** Runs the main looper until idle and the radio owes the importer nothing more. */
    public void play() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (mAdapter != null && answer());
    }

    private boolean answer() {
        boolean sent = false;
        // Only the switch to on is broadcast, once and straight to STATE_ON; the real adapter
        // broadcasts STATE_TURNING_ON before it, and STATE_TURNING_OFF and STATE_OFF on disable,
        // which this class never sends.
        if (mAdapter.isEnabled() && !mWasEnabled) {
            mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            sent = true;
        }
        mWasEnabled = mAdapter.isEnabled();
        // Every nearby device is reported at once, and discovery is declared finished in the same
        // pass; a real inquiry reports devices as it finds them over its whole run.
        if (mAdapter.isDiscovering() && !mDiscoveryAnswered) {
            for (BluetoothDevice device : mNearby) {
                mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            sent = true;
        }
        mDiscoveryAnswered = mAdapter.isDiscovering();
        Intent uuid = new Intent(BluetoothDevice.ACTION_UUID);
        for (Map.Entry<BluetoothDevice, ParcelUuid> service : mServices.entrySet()) {
            BluetoothDevice device = service.getKey();
            // One answer is sent per fetch, and only while a UUID receiver is registered and the
            // session thread waits; the real stack sends ACTION_UUID when the SDP query ends,
            // whether anyone listens or not.
            int asked = shadowOf(device).getFetchUuidsWithSdpCount();
            // the session waits for the answer only once it has registered its receiver
            if (asked > mSdpAnswered.getOrDefault(device, 0) && shadowOf(mApp).hasReceiverForIntent(uuid)
                    && sessionState() == Thread.State.TIMED_WAITING) {
                mSdpAnswered.put(device, asked);
                mApp.sendBroadcast(new Intent(uuid).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_UUID, new ParcelUuid[] {service.getValue()}));
                sent = true;
            }
        }
        return sent;
    }

    /** The state of the importer's session thread, or null when none runs. */
    public static Thread.State sessionState() {
        Thread session = sessionThread();
        return session == null ? null : session.getState();
    }

    /** The importer's session thread, or null when none runs. */
    public static Thread sessionThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PBAPSessionThread")) {
                return thread;
            }
        }
        return null;
    }
}
