/*
 * Runs one OBEX GET for ClientSession and turns its series of replies into a single input stream.
 * openDataInputStream sends the request headers and holds the body of the first reply. Each read
 * drains that body; once the body is used up, the read sends an empty GET for the next reply, but
 * only while the last code was Continue. receive and the stream share mBody, mPosition and
 * mResponseCode.
 */
package com.huawei.obex;

import java.io.IOException;
import java.io.InputStream;

/** A GET: the first request carries the headers, each 0x90 Continue reply asks for the next. */
public final class ClientOperation {
    private static final int GET = 0x83;
    private static final int CONTINUE = 0x90;

    private final ClientSession mSession;
    private final HeaderSet mRequest;
    /**
     * Stays -1 until the first reply arrives.
     */
    private int mResponseCode = -1;
    private byte[] mBody = new byte[0];
    private int mPosition;
    private boolean mClosed;

    ClientOperation(ClientSession session, HeaderSet request) {
        mSession = session;
        mRequest = request;
    }

    /** Sends the GET and reads its first reply; the stream then gives the body. */
    public InputStream openDataInputStream() throws IOException {
        // Each call sends the request headers again, so a second call starts a second GET on the
        // same session.
        receive(mRequest);
        return new InputStream() {
            @Override
            public int available() {
                return mBody.length - mPosition;
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Masks the byte to 0-255 so that a 0xFF byte is not confused with the
                // end-of-stream value -1.
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Loops because a Continue reply may carry an empty body. For example, replies
                // "ab" (0x90), empty (0x90) and "c" (0xA0) give a read of 2, then a read of 1
                // after two follow-up GETs, then -1.
                while (mPosition == mBody.length) {
                    // After close(), no more GETs are sent, so the stream ends as soon as the body
                    // already held is read.
                    if (mClosed || mResponseCode != CONTINUE) {
                        return -1;
                    }
                    // Follow-up requests carry no headers, not even the Connection Id.
                    receive(new HeaderSet());
                }
                int count = Math.min(length, mBody.length - mPosition);
                System.arraycopy(mBody, mPosition, buffer, offset, count);
                mPosition += count;
                return count;
            }
        };
    }

    private void receive(HeaderSet request) throws IOException {
        HeaderSet reply = HeaderSet.parse(mSession.exchange(GET, new byte[0], request), 3);
        mResponseCode = reply.responseCode;
        // A Body header is taken before End-of-Body; a reply with neither gives an empty body, and
        // the read loop then fetches again.
        Object body = reply.getHeader(HeaderSet.BODY);
        if (body == null) {
            body = reply.getHeader(HeaderSet.END_OF_BODY);
        }
        mBody = body == null ? new byte[0] : (byte[]) body;
        mPosition = 0;
    }

    /** The last reply's code: 144 while more is to come, 160 after the last. */
    public int getResponseCode() {
        return mResponseCode;
    }

    /** The room for body bytes in one reply. */
    public int getMaxPacketSize() {
        // 1024 minus 3 bytes of packet header and 3 bytes of Body header gives 1018.
        return ClientSession.MAX_PACKET_LENGTH - 6;
    }

    public void close() {
        mClosed = true;
    }
}
