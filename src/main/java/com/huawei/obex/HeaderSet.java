/*
 * Holds OBEX headers in insertion order and converts them to and from wire bytes. encode builds
 * the header block of a request for ClientSession.exchange, always placing the Connection Id
 * first. parse splits a reply packet into its response code and its headers, keeping the
 * Connection Id apart in mConnectionID. In both directions, the top two bits of a header id decide
 * how the value is laid out.
 */
package com.huawei.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** The headers of an OBEX request, or the code and headers of a reply. */
public final class HeaderSet {
    static final int CONNECTION_ID = 0xCB;
    static final int BODY = 0x48;
    static final int END_OF_BODY = 0x49;

    /** The reply's code, e.g. 160 for 0xA0 Success. */
    public int responseCode = -1;
    /** The Connection Id header's 4 bytes; a request sends it first. */
    public byte[] mConnectionID;

    /**
     * LinkedHashMap keeps the order in which headers are set; setting an id again replaces its
     * value but keeps its first position.
     */
    private final Map<Integer, Object> mHeaders = new LinkedHashMap<>();

    /**
     * Unicode headers (ids 0x00-0x3F, e.g. 0x01 Name) take a String; byte sequence headers
     * (0x40-0x7F) take a byte[], or a String sent as null-terminated ASCII (0x42 Type).
     */
    public void setHeader(int headerID, Object headerValue) {
        mHeaders.put(headerID, headerValue);
    }

    Object getHeader(int headerID) {
        return mHeaders.get(headerID);
    }

    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (mConnectionID != null) {
            out.write(CONNECTION_ID);
            // Exactly the first 4 bytes are sent; a shorter array makes write throw
            // IndexOutOfBoundsException.
            out.write(mConnectionID, 0, 4);
        }
        for (Map.Entry<Integer, Object> header : mHeaders.entrySet()) {
            int id = header.getKey();
            Object value = header.getValue();
            byte[] bytes;
            // Ids whose top bits are 00 are Unicode: the text plus a null terminator in UTF-16BE,
            // so "a/b" becomes 8 bytes and a header length of 11.
            if ((id & 0xC0) == 0) {
                bytes = (value + "\0").getBytes(StandardCharsets.UTF_16BE);
            } else if (value instanceof String) {
                bytes = (value + "\0").getBytes(StandardCharsets.US_ASCII);
            } else {
                // Any value that is neither a String nor a byte[] fails here with
                // ClassCastException.
                bytes = (byte[]) value;
            }
            // The length counts the id byte and the 2 length bytes themselves.
            int length = bytes.length + 3;
            out.write(id);
            out.write(length >> 8);
            out.write(length);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    /** Reads a reply: its code from the first byte, its headers from offset on. */
    static HeaderSet parse(byte[] packet, int offset) throws IOException {
        HeaderSet reply = new HeaderSet();
        reply.responseCode = packet[0] & 0xFF;
        int i = offset;
        while (i < packet.length) {
            int id = packet[i] & 0xFF;
            switch (id & 0xC0) {
                // Top bits 10 mean a 1-byte value, which is skipped and not kept.
                case 0x80:
                    i += 2;
                    break;
                // Top bits 11 mean a 4-byte value; only the Connection Id is kept.
                case 0xC0:
                    if (id == CONNECTION_ID) {
                        reply.mConnectionID = Arrays.copyOfRange(packet, i + 1, i + 5);
                    }
                    i += 5;
                    break;
                default:
                    // Top bits 00 and 01 carry a 2-byte length; if fewer than 3 bytes are left,
                    // the length reads as 0 and is rejected.
                    int length = i + 2 < packet.length
                            ? ((packet[i + 1] & 0xFF) << 8) | (packet[i + 2] & 0xFF) : 0;
                    // A length under 3 would not move i past the header and would loop forever; a
                    // length that runs past the end would read outside the packet.
                    if (length < 3 || i + length > packet.length) {
                        throw new IOException("Malformed OBEX header 0x" + Integer.toHexString(id));
                    }
                    // Values are stored as raw bytes even for Unicode headers, so getHeader
                    // returns a byte[] for a reply. For example, 0x48 0 5 'a' 'b' gives Body
                    // {'a','b'}.
                    reply.setHeader(id, Arrays.copyOfRange(packet, i + 3, i + length));
                    i += length;
                    break;
            }
        }
        return reply;
    }
}
