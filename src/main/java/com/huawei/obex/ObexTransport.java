/*
 * Supplies the two byte streams that ClientSession writes requests to and reads replies from.
 */
package com.huawei.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The link that an OBEX session runs over. */
public interface ObexTransport {
    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;
}
