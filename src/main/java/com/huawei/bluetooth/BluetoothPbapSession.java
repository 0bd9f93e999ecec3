/*
 * Fetches the phonebook from a remote Bluetooth device and hands it to a vCard viewer. The
 * constructor builds one worker thread, and start() runs it. The thread waits for adapter
 * discovery to end, then runs SDP and waits for the ACTION_UUID broadcast to pick a target UUID.
 * It then opens an RFCOMM socket to that UUID, pulls the vCard over OBEX into a private file and
 * starts a viewer activity on it. Each step broadcasts a message or error code tagged with
 * mDeviceName, and the receiver and worker share mWorkerThread as their wait/notify monitor.
 */
package com.huawei.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import com.huawei.obex.ApplicationParameter;
import com.huawei.obex.ClientOperation;
import com.huawei.obex.ClientSession;
import com.huawei.obex.HeaderSet;
import com.huawei.obex.ObexHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothPbapSession {
    private final static String TAG = "BluetoothPbapSession";
    private BluetoothAdapter mBluetoothAdapter = null;
    private ClientSession mCs = null;
    private BluetoothDevice mDevice = null;
    private BluetoothSocket mSocket = null;
    private Thread mWorkerThread = null;
    /**
     * Written by the timeout Timer's thread and read by the polling loop in
     * waitForDiscoveryToFinish.
     */
    private boolean mTimeout = false;
    /**
     * Stays -1 until setUnbondReason is called; it is read under the lock on this after a failed
     * socket connect.
     */
    private int mUnbondReason = -1;
    public Context mContext = null;
    /**
     * Nothing shown assigns this, so it stays -1 and is only logged.
     */
    int mChannelId = -1;
    /**
     * Shared by the recursive calls of doPbapSdp and never reset, so one session makes at most
     * three SDP attempts.
     */
    int retryCounter = 0;
    /**
     * Starts as the name from DeviceInfo and is replaced by the device's own name once the socket
     * is created; every broadcast carries it.
     */
    String mDeviceName;

    /**
     * Sent as header 70 of the OBEX connect request in sendRequest.
     */
    private static final byte[] PBAP_TARGET = new byte[] {
        0x79, 0x61, 0x35, (byte) 0xF0, (byte) 0xf0,
        (byte) 0xc5, 0x11, (byte) 0xD8,
        0x09, 0x66, 0x08, 0x00, 0x20, 0x0C, (byte) 0x9A, 0x66
    };

    /* UUID */
    private static String PBAP_Profile_UUID_STR =
            "00001130-0000-1000-8000-00805F9B34FB";
    private static String PBAP_Class_PSE_UUID_STR =
            "0000112F-0000-1000-8000-00805F9B34FB";
    private static String NOK_UUID_STR =
            "00005005-0000-1000-8000-0002EE000001";
    /**
     * Null until the receiver sees a PBAP UUID; doPbapSdp treats non-null as success, and
     * connectWithSecureSocket connects to it.
     */
    ParcelUuid mTargetUuid = null;

    /**
     * Registered only for the length of one wait in doPbapSdp.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "received action: " + action);
            if (BluetoothDevice.ACTION_UUID.equals(action)) {
                /* This is a callback of fecthUuidWithSdp API */
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuids =
                        intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                Log.d(TAG, "received device: " + device);
                // Broadcasts for other devices return without notifying, so the worker keeps
                // waiting until its timeout or a matching broadcast.
                if (!mDevice.equals(device)) {
                    return;
                }
                // A null UUID list leaves mTargetUuid unchanged but still wakes the worker, so
                // doPbapSdp moves straight to its retry.
                if (uuids != null) {
                    /* Either PBAP UUID means the phone offers PBAP;
                     * the PSE class UUID is then used as target UUID.
                     */
                    for (Parcelable p : uuids) {
                        ParcelUuid uuid = (ParcelUuid) p;
                        Log.d(TAG, "received uuid: " + uuid);
                        if (uuid.equals(ParcelUuid.fromString(
                                PBAP_Class_PSE_UUID_STR)) ||
                            uuid.equals(ParcelUuid.fromString(
                                PBAP_Profile_UUID_STR))) {
                            Log.d(TAG, "found PBAP_PSE_UUID");
                            // Either PBAP UUID is accepted, but the connect target is always the
                            // PSE class UUID.
                            mTargetUuid = ParcelUuid.fromString(
                                PBAP_Class_PSE_UUID_STR);
                            break;
                        }
                    }
                }
                // Wakes the worker blocked in mWorkerThread.wait inside doPbapSdp; notify must
                // hold that same monitor.
                synchronized (mWorkerThread) {
                    mWorkerThread.notify();
                }
            }
        }
    };

    /**
     * Only builds the worker thread; start() runs it. mDevice is null when the device has no
     * Bluetooth adapter.
     */
    public BluetoothPbapSession(Context context, BluetoothPbapDevices.DeviceInfo deviceInfo) {
        Log.d(TAG, "Create BluetoothPbapSession");
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDeviceName = deviceInfo.mDeviceName;
        mDevice =
                ((mBluetoothAdapter != null) ?
                 mBluetoothAdapter.getRemoteDevice(deviceInfo.mDeviceMACAddress) :
                 null);

        mWorkerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Locking the class object makes sessions from different instances run this
                // sequence one at a time.
                synchronized (BluetoothPbapSession.class) {
                    // Every exit path ends in stop(). SDP failure also sends error 1. Connect and
                    // transfer failures have already sent their own errors.
                    if (!waitForDiscoveryToFinish()) {
                        stop();
                    } else {
                        /* Do Sdp */
                        if (!doPbapSdp()) {
                            sendError(1);
                            stop();
                        } else {
                            if (!connectSocket()) {
                                stop();
                            } else {
                                if (transferVcard()) {
                                    // The viewer is started only when the whole vCard was
                                    // received.
                                    notifyContacts();
                                }
                                stop();
                            }
                        }
                    }
                }
            }
        });
        mWorkerThread.setName("PBAPSessionThread");
        Log.d(TAG, "Start ConnectThread for BluetoothPbapSession");
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG, "finalize BluetoothPbapSession");
        // A fallback close for a socket that stop() never closed.
        closeSocket();

        super.finalize();
    }

    /**
     * Broadcasts message 4 before the thread runs. Call it once, because Thread.start throws on a
     * second call.
     */
    public void start() {
        Log.d(TAG, "start BluetoothPbapSession");

        /* Announce that fetching contacts starts */
        sendMessage(4);
        mWorkerThread.start();
    }

    /**
     * Closes the socket and drops the thread reference; it does not interrupt a running worker.
     */
    public void stop() {
        Log.d(TAG, "stop BluetoothPbapSession");
        closeSocket();
        mWorkerThread = null;
    }


    public void setUnbondReason(int unbondReason) {
        Log.d(TAG, "setUnbondReason: " + String.valueOf(unbondReason));
        // Pairs with the synchronized read in connectWithSecureSocket, since the caller is a
        // different thread from the worker.
        synchronized (this) {
            mUnbondReason = unbondReason;
        }
    }

    /**
     * Returns true only once mTargetUuid is set. Trace: attempt one times out after 6000 ms; 0 < 2
     * gives a retry with the counter at 1. Attempt two fails; 1 < 2 gives a retry with the counter
     * at 2. Attempt three fails; 2 < 2 is false, so the method returns false after about 18 s.
     */
    private boolean doPbapSdp() {
        boolean retCode = false;

        /* Do SDP; the SDK no longer gives the channel (getServiceChannel), so mChannelId stays -1 */
        Log.d(TAG, "Get PBAP channel " + mChannelId + " from SDP for " + mDevice );

        // If the fetch cannot start, no receiver is registered and false is returned without a
        // retry.
        if (mDevice != null && mDevice.fetchUuidsWithSdp()) {

            Log.d(TAG, "fetchUiidWithSdp returns ture");
            /* Register fetch UUID intent receiver */
            mContext.registerReceiver(mReceiver,
                                      new IntentFilter(BluetoothDevice.ACTION_UUID));

            synchronized (mWorkerThread) {
                try {
                    //sleep for SDP
                    Log.d(TAG, "sleep");
                    // Sleeps up to 6000 ms, or less if the receiver notifies; an interrupt is
                    // swallowed and treated like a wake-up.
                    mWorkerThread.wait(6000);
                    Log.d(TAG, "wake");
                } catch (InterruptedException e) {
                }
            }
            // Each attempt unregisters its own registration before any recursive retry registers
            // again.
            mContext.unregisterReceiver(mReceiver);
            if (mTargetUuid != null) {

                retCode = true;
            } else {
                if (retryCounter ++ < 2) {
                    retCode = doPbapSdp();
                }
            }

        } else {
            Log.d(TAG, "fetchUiidWithSdp returns false");
        }

        return retCode;
    }

    /**
     * On failure connectWithSecureSocket has already broadcast the specific error, so only success
     * sends a message here.
     */
    boolean connectSocket() {
        Log.d(TAG, "Enter connectSocket");

        if (connectWithSecureSocket()) {
            Log.v(TAG, "session pbap_socket opened");
            sendMessage(5);
            return true;
        } else {
            Log.v(TAG, "failed to open session pbap_socket, session aborted");
            return false;
        }
    }

    /**
     * Maps the code from sendRequest to broadcasts. 160 sends message 6 and returns true. 193
     * sends error 2. 202, which sendRequest sets on a connection abort, sends error 4. Anything
     * else, including 196, sends error 0.
     */
    boolean transferVcard() {
        Log.d(TAG, "Enter transferVcard");
        boolean retCode = false;
        int response = sendRequest();
        switch (response) {
            case 160:
                sendMessage(6);
                retCode = true;
                break;
            case 193:
                sendError(2);
                break;
            case 202:
                /* Connection abort while receiving the vCard */
                sendError(4);
                break;
            default:
                sendError(0);
                break;
        }
        return retCode;
    }

    void notifyContacts() {
        Log.d(TAG, "Notify Contacts to handle vcard");
        try {
            Intent intent = new Intent("android.intent.action.VIEW_BT_VCARD");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same file name that openVcardFile writes in sendRequest.
            File file = mContext.getFileStreamPath("temp.vcf");
            /* the file is private: Contacts reads it through VcardProvider with this grant */
            Uri uri = Uri.parse("content://" + VcardProvider.AUTHORITY + "/" + file.getName());
            intent.setDataAndType(uri, "text/x-vcard");
            // NEW_TASK is required to start an activity from a non-Activity context; the read
            // grant lets the viewer open the provider URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity to handle vcard. Huawei Contacts.apk is needed.");
        }
    }

    /**
     * Waits until the adapter has stopped discovering. A timer reports
     * a timeout error if this takes too long, which ends the wait.
     */
    public boolean waitForDiscoveryToFinish() {
        boolean retCode = false;

        // Reset so that a timeout from an earlier call cannot end this wait at once.
        mTimeout = false;

        Timer timeOutTimer = new Timer();
        // Fires after 10000 ms on the timer's thread. If discovery never stops, the loop polls
        // about 50 times at 200 ms, sees the flag and returns false.
        timeOutTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                Log.d(TAG, "Waiting for cancelDiscovery times out");
                mTimeout = true;
                sendError(3);
            }
        }, 10000L);

        while (true) {
            if (mBluetoothAdapter.isDiscovering()) {
                if (mTimeout) {
                    break;
                }
                Log.d(TAG, "Waiting for cancelDiscovery to be finished");
                try {
                    // wait(200) is used as a sleep and must own the monitor of this.
                    synchronized (this) {
                        wait(200L);
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "waitForDiscoveryToFinish", e);
                }
            } else {
                break;
            }
        }

        // Cancelling stops a timeout that has not yet fired from sending error 3 after discovery
        // has ended.
        timeOutTimer.cancel();
        // The result is based on the adapter's final state, not on the flag.
        if (!mBluetoothAdapter.isDiscovering()) {
            retCode = true;
        }

        return retCode;
    }

    /**
     * Called from stop and finalize; does nothing if no socket was created.
     */
    private void closeSocket() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to close bluetooth socket", e);
        }
    }

    private boolean connectWithSecureSocket() {
        boolean retCode = true;

        try {
            if (mDevice != null) {
                Log.d(TAG, "try to connect pbap service with SecureRfcommSocket to " + mDevice.getName());
                // Uses the UUID chosen by doPbapSdp, so it must run after a successful SDP.
                mSocket = mDevice.createRfcommSocketToServiceRecord(mTargetUuid.getUuid());
                Log.d(TAG, "Rfcomm socket created.");
                mDeviceName = mDevice.getName();

                // Blocks until connected or until an IOException is thrown.
                mSocket.connect();
            }
            Log.d(TAG, "Rfcomm socket connected.");
        } catch (IOException e) {

            Log.d(TAG, "failed to conect with PhonebookAccess_PSE uuid: ", e);

            try {
                // A short pause before the unbond reason is read under the lock below.
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                Log.e(TAG, "Unbond_reason waiting Interrupted.", e1);
            }

            synchronized (this) {
                Log.d(TAG, "unbond reason check: " + String.valueOf(mUnbondReason));
                // Reason 3 ends with message 10 instead of an error code.
                switch (mUnbondReason) {
                    case 3:
                        sendMessage(10);
                        return false;

                    default:
                        break;
                }
            }
            // Classifies the failure by substring of the exception text, and the first match wins.
            // For example, "Connection refused" sends error 5, and text that matches nothing sends
            // error 7.
            if (e.toString().contains("Connection timed out")) {
                sendError(3);
            }
            else if (e.toString().contains("Software caused connection abort")) {
                sendError(4);
            }
            else if (e.toString().contains("Connection refused")) {
                sendError(5);
            }
            else if (e.toString().contains("Service discovery failed")) {
                sendError(1);
            }
            else if (e.toString().contains("Connection reset by peer")) {
                sendError(6);
            }
            else {
                sendError(7);
            }
            Log.e(TAG, "failed to create Rfcomm Socket after 3 connection attempts");
            retCode = false;
        }
        return retCode;
    }

    /**
     * Every error travels as message 7 with the code in ErrorCode.
     */
    private void sendError(int errorCode) {
        Log.d(TAG, String.format("sendError: %s ", BluetoothImportResult.messageToText(errorCode)));
        sendMessage(7, errorCode);
    }

    private void sendMessage(int messageCode) {
        sendMessage(messageCode, 0);
    }

    /**
     * Plain messages pass errorCode 0, so receivers should read ErrorCode only for message 7.
     */
    private void sendMessage(int messageCode, int errorCode) {
        Intent intent = new Intent("android.huawei.bluetooth.pbap.session.Message");
        intent.putExtra("MessageCode", messageCode);
        intent.putExtra("DeviceName", mDeviceName);
        intent.putExtra("ErrorCode", errorCode);
        mContext.sendBroadcast(intent);
    }


    private FileOutputStream openVcardFile() {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any temp.vcf left from an earlier session.
            out = mContext.openFileOutput("temp.vcf",
                    Context.MODE_PRIVATE);
        } catch (IOException e) {
            Log.e(TAG, "Failed to create temporary vCard.", e);
            // On failure it returns null after sending error 9; sendRequest checks for null.
            sendError(9);
        }
        return out;
    }

    /**
     * Accepts null, because sendRequest calls it from finally, where the stream may never have
     * opened or may already be closed.
     */
    private void closeVcardFile(FileOutputStream out) {
        if (null != out) {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "failed to close vcard file.", e);
            }
        }
    }


    /**
     * Returns 160 after a complete transfer, the connect response code if that was not 160, or 202
     * or 196 when an IOException occurs.
     */
    private int sendRequest() {
        int responseCode;

        Log.d(TAG, "sendRequest");

        InputStream inputStream = null;
        ClientOperation operation = null;
        FileOutputStream outputStream = null;

        try {
            /* Create a simple OBEX connection */
            HeaderSet connReq = new HeaderSet();
            connReq.setHeader(70, PBAP_TARGET);

            // The OBEX session runs over the RFCOMM socket that connectSocket already opened.
            mCs = new ClientSession(new BluetoothPbapTransport(mSocket));

            connReq = mCs.connect(connReq);
            responseCode = connReq.responseCode;
            // A refused connect ends here and its code goes to transferVcard unchanged.
            if (responseCode != 160) {
                return responseCode;
            }

            mCs.getConnectionID();

            /* Request the phonebook on the established connection */
            HeaderSet request = new HeaderSet();
            // The connection ID from the connect response is put on the request and set on the
            // session before the GET.
            request.mConnectionID = connReq.mConnectionID;
            request.setHeader(1, "telecom/pb.vcf");
            request.setHeader(66, "x-bt/phonebook");
            mCs.setConnectionID(ObexHelper.convertToLong(request.mConnectionID));

            long connectionId = mCs.getConnectionID();

            Log.d(TAG, "operation connID2 " + connectionId);

            ApplicationParameter ap = new ApplicationParameter();
            // Two application parameters with tags 4 and 5, each two bytes long, are packed into
            // header 76.
            ap.addAPPHeader((byte) 4, (byte) 2, new byte[]{-1, -1});
            ap.addAPPHeader((byte) 5, (byte) 2, new byte[]{0, 1});
            request.setHeader(76, ap.getAPPparam());

            request.mConnectionID = ObexHelper.convertToByteArray(connectionId);
            operation = mCs.get(request);
            outputStream = openVcardFile();
            if (outputStream == null) {
                this.stop();
            }

            inputStream = operation.openDataInputStream();

            // Sized to the negotiated maximum packet, so one read takes at most a packet's worth
            // of data.
            byte[] buffer = new byte[operation.getMaxPacketSize()];

            /* 144 means the server has more packets to send */
            while ((inputStream.available() > 0) || (operation.getResponseCode() == 144)) {
                int i = inputStream.read(buffer, 0, buffer.length);
                if (i != -1) {
                    if (outputStream != null) {
                        outputStream.write(buffer, 0, i);
                    }
                } else {
                    if (operation.getResponseCode() == 144) {
                        continue;
                    }
                    break;
                }
            }

            // Closed here on success; the finally block closes the same objects again.
            if (outputStream != null) {
                outputStream.close();
            }
            inputStream.close();
            operation.close();
            Log.d(TAG, "Writing to file completed.");

            return 160;
        } catch (IOException e) {
            Log.e(TAG, "Error Occured when receiving vcard", e);
            // An abort gives 202, which transferVcard turns into error 4; any other IOException
            // gives 196, which becomes error 0.
            if (e.toString().contains("Software caused connection abort")) {
                responseCode = 202;
            } else {
                responseCode = 196;
            }
        } finally {
            closeVcardFile(outputStream);

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if(operation != null) {
                    operation.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "failed to close input data stream", e);
            }
        }

        return responseCode;
    }
}
