/*
 * Speaks the client side of OBEX over an ObexTransport. connect sends CONNECT advertising a
 * 1024-byte limit and records the server's packet limit and Connection Id. get hands out
 * ClientOperation objects. exchange does every round trip: it writes one whole request packet and
 * blocks until one whole reply has been read. Packets therefore go strictly one request, then one
 * reply.
 */
package com.huawei.obex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The client side of an OBEX connection over a transport. */
public final class ClientSession {
    /** The longest packet that this client takes in. */
    static final int MAX_PACKET_LENGTH = 1024;
    private static final int CONNECT = 0x80;
    private static final int SUCCESS = 0xA0;

    private final DataInputStream mInput;
    private final OutputStream mOutput;
    /**
     * 255 is assumed until a successful CONNECT reply gives the server's own limit.
     */
    private int mRemoteMaxPacketLength = 255;
    /**
     * -1 means there is no Connection Id; it changes only through a successful CONNECT reply that
     * carries one, or through setConnectionID.
     */
    private long mConnectionId = -1;

    public ClientSession(ObexTransport transport) throws IOException {
        mInput = new DataInputStream(transport.openInputStream());
        mOutput = transport.openOutputStream();
    }

    /** Sends CONNECT with the headers; the reply keeps its code and Connection Id. */
    public HeaderSet connect(HeaderSet headers) throws IOException {
        // Version byte 0x10, flags 0, then 1024 as the two bytes 0x04 0x00.
        byte[] fields = {0x10, 0, (byte) (MAX_PACKET_LENGTH >> 8), (byte) MAX_PACKET_LENGTH};
        byte[] packet = exchange(CONNECT, fields, headers);
        // A CONNECT reply normally has 4 field bytes after its 3-byte header; a shorter reply is
        // parsed from byte 3 and leaves the packet limit unchanged.
        boolean hasFields = packet.length >= 7;
        HeaderSet reply = HeaderSet.parse(packet, hasFields ? 7 : 3);
        if (reply.responseCode == SUCCESS) {
            if (hasFields) {
                // For example, bytes 0x04 0x00 give 1024.
                mRemoteMaxPacketLength = ((packet[5] & 0xFF) << 8) | (packet[6] & 0xFF);
            }
            if (reply.mConnectionID != null) {
                mConnectionId = ObexHelper.convertToLong(reply.mConnectionID);
            }
        }
        return reply;
    }

    public ClientOperation get(HeaderSet headers) {
        return new ClientOperation(this, headers);
    }

    public long getConnectionID() {
        return mConnectionId;
    }

    public void setConnectionID(long id) {
        mConnectionId = id;
    }

    /** Sends one request packet and returns the reply packet whole. */
    byte[] exchange(int opcode, byte[] fields, HeaderSet headers) throws IOException {
        // The Connection Id is not added here; callers must put it into the HeaderSet themselves.
        byte[] encoded = headers.encode();
        int length = 3 + fields.length + encoded.length;
        // CONNECT is exempt because the server's limit is unknown until its reply arrives. A
        // request that is too long throws before any byte is written.
        if (length > mRemoteMaxPacketLength && opcode != CONNECT) {
            throw new IOException("Request of " + length + " bytes is more than the server takes");
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream(length);
        request.write(opcode);
        // write(int) keeps only the low 8 bits, so these two calls emit the high byte and then the
        // low byte of the length.
        request.write(length >> 8);
        request.write(length);
        request.write(fields, 0, fields.length);
        request.write(encoded, 0, encoded.length);
        mOutput.write(request.toByteArray());
        mOutput.flush();

        int code = mInput.readUnsignedByte();
        int replyLength = mInput.readUnsignedShort();
        // A length under 3 would not even cover the code and length bytes just read.
        if (replyLength < 3) {
            throw new IOException("Malformed OBEX reply of length " + replyLength);
        }
        byte[] reply = new byte[replyLength];
        // The header bytes are put back so that the array is the whole packet, which lets
        // HeaderSet.parse find the code at index 0 and the headers at the usual offsets.
        reply[0] = (byte) code;
        reply[1] = (byte) (replyLength >> 8);
        reply[2] = (byte) replyLength;
        // readFully throws EOFException if the stream ends before the declared length.
        mInput.readFully(reply, 3, replyLength - 3);
        return reply;
    }
}
