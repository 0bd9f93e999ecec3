/*
 * Builds the byte value of an OBEX Application Parameters header, appending one tag byte, one
 * length byte and that many value bytes per call, in call order.
 */
package com.huawei.obex;

import java.io.ByteArrayOutputStream;

/** The value of an Application Parameters header: tag-length-value triplets. */
public final class ApplicationParameter {
    private final ByteArrayOutputStream mParams = new ByteArrayOutputStream();

    public void addAPPHeader(byte tag, byte length, byte[] value) {
        mParams.write(tag);
        mParams.write(length);
        // Copies exactly length bytes; for example tag 5, length 2 and {0,1} add 5 2 0 1.
        mParams.write(value, 0, length);
    }

    public byte[] getAPPparam() {
        return mParams.toByteArray();
    }
}
