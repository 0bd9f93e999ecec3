/*
 * Tests ClientSession, ClientOperation, HeaderSet, ApplicationParameter and ObexHelper together
 * against a transport whose input is a fixed byte script and whose output is collected in mSent.
 * Each test scripts every reply packet in order, runs the client, and then compares the exact
 * bytes that were sent.
 */
package com.huawei.obex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The OBEX client against a peer whose replies are scripted byte by byte. */
public class ClientSessionTest {
    private final ByteArrayOutputStream mSent = new ByteArrayOutputStream();

    private ClientSession session(int... replies) throws Exception {
        // Ints are narrowed to bytes so the script can be written as 0-255 values and characters.
        byte[] script = new byte[replies.length];
        for (int i = 0; i < replies.length; i++) {
            script[i] = (byte) replies[i];
        }
        // Both streams are opened once, in the ClientSession constructor, and each exchange then
        // consumes exactly one scripted reply in order.
        return new ClientSession(new ObexTransport() {
            public InputStream openInputStream() {
                return new ByteArrayInputStream(script);
            }

            public OutputStream openOutputStream() {
                return mSent;
            }
        });
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void getCarriesTheConnectionIdFirstAndJoinsTheContinuedBody() throws Exception {
        // Reply lengths: CONNECT is 3 + 4 field bytes + 5 for the id = 12; the two Body replies
        // are 3+5 and 3+3; the last is 3+4 = 7.
        ClientSession session = session(
                0xA0, 0, 12, 0x10, 0, 0x04, 0x00, 0xCB, 0, 0, 0, 7,        // CONNECT: Success, id 7
                0x90, 0, 8, 0x48, 0, 5, 'a', 'b',                          // Continue, Body "ab"
                0x90, 0, 6, 0x48, 0, 3,                                    // Continue, empty Body
                0xA0, 0, 7, 0x49, 0, 4, 'c');                              // Success, End-of-Body "c"
        HeaderSet connect = new HeaderSet();
        connect.setHeader(0x46, bytes(1, 2));
        HeaderSet reply = session.connect(connect);
        assertEquals(160, reply.responseCode);
        assertEquals(7, ObexHelper.convertToLong(reply.mConnectionID));
        assertEquals(7, session.getConnectionID());
        // The CONNECT request is version 0x10, flags 0, 0x0400 = 1024, then the 0x46 header of 3+2
        // = 5 bytes, with no Connection Id because this HeaderSet has none.
        assertArrayEquals(bytes(0x80, 0, 12, 0x10, 0, 0x04, 0x00, 0x46, 0, 5, 1, 2), mSent.toByteArray());
        // The reset leaves only the GET's bytes for the final comparison.
        mSent.reset();

        HeaderSet request = new HeaderSet();
        request.setHeader(0x01, "a/b");
        request.setHeader(0x42, "x");
        ApplicationParameter params = new ApplicationParameter();
        params.addAPPHeader((byte) 5, (byte) 2, bytes(0, 1));
        request.setHeader(0x4C, params.getAPPparam());
        // The id has to be set on the request by hand, since the session does not add it.
        request.mConnectionID = ObexHelper.convertToByteArray(session.getConnectionID());
        ClientOperation get = session.get(request);
        InputStream body = get.openDataInputStream();
        // Only the first reply has been read at this point, so the 2 bytes of "ab" are available
        // and the code is 144, Continue.
        assertEquals(2, body.available());
        assertEquals(144, get.getResponseCode());

        byte[] buffer = new byte[get.getMaxPacketSize()];
        StringBuilder received = new StringBuilder();
        // Reads give "ab", then "c" after two follow-up GETs (the first follow-up reply has an
        // empty body), then -1 because the last code is 160.
        for (int n; (n = body.read(buffer, 0, buffer.length)) != -1; ) {
            received.append(new String(buffer, 0, n, StandardCharsets.US_ASCII));
        }
        assertEquals("abc", received.toString());
        assertEquals(160, get.getResponseCode());
        // 31 = 3 + 5 (id) + 11 (Name "a/b" as 8 UTF-16BE bytes) + 5 (Type "x" plus null) + 7 (4
        // parameter bytes); each follow-up GET is 3 bytes with no headers.
        assertArrayEquals(bytes(0x83, 0, 31,
                0xCB, 0, 0, 0, 7,
                0x01, 0, 11, 0, 'a', 0, '/', 0, 'b', 0, 0,
                0x42, 0, 5, 'x', 0,
                0x4C, 0, 7, 5, 2, 0, 1,
                0x83, 0, 3,
                0x83, 0, 3), mSent.toByteArray());
    }

    @Test
    public void aRefusedConnectIsReturnedAsItsCode() throws Exception {
        // A 0xC1 reply carrying only its 4 field bytes: the code is returned, and no Connection Id
        // is taken because the code is not Success.
        ClientSession session = session(0xC1, 0, 7, 0x10, 0, 0x04, 0x00);
        HeaderSet reply = session.connect(new HeaderSet());
        assertEquals(193, reply.responseCode);
        assertEquals(-1, session.getConnectionID());
    }
}
