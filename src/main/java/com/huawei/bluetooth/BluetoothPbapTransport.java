/*
 * Runs the OBEX client over Bluetooth. It keeps the socket it is given for its whole life, and
 * each open call returns that socket's own input or output stream, which ClientSession reads
 * replies from and writes requests to.
 */
package com.huawei.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.huawei.obex.ObexTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Carries OBEX over a connected RFCOMM socket. */
public class BluetoothPbapTransport implements ObexTransport {
    private final BluetoothSocket mSocket;

    public BluetoothPbapTransport(BluetoothSocket socket) {
        mSocket = socket;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }
}
