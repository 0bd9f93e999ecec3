/*
 * STAND-IN for a device: the remote phone that offers its phonebook (a PBAP server, the PSE).
 * It sits on the other end of Robolectric's shared RFCOMM socket and answers OBEX CONNECT and
 * GET x-bt/phonebook from the vCards of a phonebook file; a phone whose user declines answers
 * CONNECT with 0xC1 Unauthorized.
 */
package com.huawei.bluetooth.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RemotePhone implements Runnable {
    public static final String PSE_UUID = "0000112F-0000-1000-8000-00805F9B34FB";
    private static final byte[] CONNECTION_ID = {0, 0, 0, 1};
    private static final int OWN_MAX_PACKET_LENGTH = 0xFFFE;

    private final DataInputStream mIn;
    private final OutputStream mOut;
    private final List<String> mCards = new ArrayList<>();
    private final boolean mDeclines;
    private int mClientMaxPacketLength = 255;
    private byte[] mPending;
    private int mSent;

    private RemotePhone(InputStream in, OutputStream out, String phonebook, boolean declines) {
        mIn = new DataInputStream(in);
        mOut = out;
        mDeclines = declines;
        Matcher card = Pattern.compile("(?s)BEGIN:VCARD.*?END:VCARD\\r?\\n?").matcher(phonebook);
        while (card.find()) {
            mCards.add(card.group());
        }
    }

    /** Puts the phone on the far end of the socket that the importer gets for this device. */
    public static void attach(BluetoothDevice device, String phonebook, boolean declines)
            throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(PSE_UUID));
        Thread phone = new Thread(new RemotePhone(shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder(), phonebook, declines), "RemotePhone");
        phone.setDaemon(true);
        phone.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                int opcode = mIn.readUnsignedByte();
                byte[] packet = new byte[mIn.readUnsignedShort() - 3];
                mIn.readFully(packet);
                if (opcode == 0x80) {
                    connect(packet);
                } else if (opcode == 0x83) {
                    get(packet);
                } else {
                    // Every opcode other than CONNECT and final GET gets 0xC0 Bad Request in this
                    // stub, DISCONNECT and a non-final GET (0x03) included, unlike an OBEX server,
                    // which answers DISCONNECT with 0xA0 Success and takes a GET spread over
                    // several packets.
                    reply(0xC0, new byte[0]);
                }
            }
        } catch (IOException e) {
            // the importer's end is gone: the phone hangs up
        }
    }

    private void connect(byte[] packet) throws IOException {
        mClientMaxPacketLength = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        fields.write(new byte[] {0x10, 0, (byte) (OWN_MAX_PACKET_LENGTH >> 8), (byte) OWN_MAX_PACKET_LENGTH});
        if (mDeclines) {
            reply(0xC1, fields.toByteArray());
            return;
        }
        fields.write(0xCB);
        fields.write(CONNECTION_ID);
        // The Target header is sent back as Who without being checked, unlike a PBAP server, which
        // accepts only its own service UUID.
        byte[] target = headers(packet, 4).get(0x46);
        fields.write(header(0x4A, target));
        reply(0xA0, fields.toByteArray());
    }

    private void get(byte[] packet) throws IOException {
        if (mPending == null) {
            Map<Integer, byte[]> headers = headers(packet, 0);
            // Only the Type header chooses the reply; the Name header is ignored, so every
            // phonebook path gets the same cards, unlike a PBAP server, which serves the phonebook
            // the name asks for.
            byte[] type = headers.get(0x42);
            if (type == null || !"x-bt/phonebook\0".equals(new String(type, StandardCharsets.US_ASCII))) {
                reply(0xC4, new byte[0]);
                return;
            }
            int max = 0xFFFF;
            int offset = 0;
            // Only MaxListCount (0x04) and ListStartOffset (0x05) are read; Filter and Format are
            // ignored, and MaxListCount 0 gives an empty body rather than the PhonebookSize header
            // a PBAP server returns.
            byte[] params = headers.getOrDefault(0x4C, new byte[0]);
            for (int i = 0; i + 1 < params.length; i += 2 + params[i + 1]) {
                int value = ((params[i + 2] & 0xFF) << 8) | (params[i + 3] & 0xFF);
                if (params[i] == 0x04) {
                    max = value;
                } else if (params[i] == 0x05) {
                    offset = value;
                }
            }
            StringBuilder cards = new StringBuilder();
            for (int i = offset; i < mCards.size() && i < offset + max; i++) {
                cards.append(mCards.get(i));
            }
            mPending = cards.toString().getBytes(StandardCharsets.UTF_8);
            mSent = 0;
        }
        int room = mClientMaxPacketLength - 6;
        int left = mPending.length - mSent;
        boolean last = left <= room;
        byte[] part = Arrays.copyOfRange(mPending, mSent, mSent + (last ? left : room));
        mSent += part.length;
        if (last) {
            mPending = null;
        }
        reply(last ? 0xA0 : 0x90, header(last ? 0x49 : 0x48, part));
    }

    private static Map<Integer, byte[]> headers(byte[] packet, int from) {
        Map<Integer, byte[]> headers = new HashMap<>();
        int i = from;
        while (i < packet.length) {
            int id = packet[i] & 0xFF;
            int length = (id & 0xC0) == 0xC0 ? 5 : (id & 0xC0) == 0x80 ? 2
                    : ((packet[i + 1] & 0xFF) << 8) | (packet[i + 2] & 0xFF);
            int start = (id & 0xC0) >= 0x80 ? i + 1 : i + 3;
            headers.put(id, Arrays.copyOfRange(packet, start, i + length));
            i += length;
        }
        return headers;
    }

    private static byte[] header(int id, byte[] value) {
        byte[] header = new byte[value.length + 3];
        header[0] = (byte) id;
        header[1] = (byte) (header.length >> 8);
        header[2] = (byte) header.length;
        System.arraycopy(value, 0, header, 3, value.length);
        return header;
    }

    private void reply(int code, byte[] rest) throws IOException {
        int length = rest.length + 3;
        mOut.write(new byte[] {(byte) code, (byte) (length >> 8), (byte) length});
        mOut.write(rest);
        mOut.flush();
    }
}
