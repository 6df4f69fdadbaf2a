/*
 * Holds an optional header and encodes it as a big-endian record: total length, type code 23,
 * header length, then the header bytes.
 */
package com.selrifen.skb.parameters;

import java.nio.ByteBuffer;

public class AscX9Tr31WrapParameters implements WrappingParameters {

    private byte[] header;

    public AscX9Tr31WrapParameters(final byte[] header) {
        this.header = header;
    }

    /**
     * Header.
     *
     * @return Header.
     */
    public byte[] getHeader() {
        return header;
    }

    public byte[] serialize() {
        int size = 0;

        if (this.header != null) {
            size += this.header.length;
        }

        // The total counts its own four bytes too, so a 16-byte header gives 16 + 12 = 28. A null
        // header writes length 0 and no bytes.
        size += 4 /* size */ + 4 /* type */ + 4 /* header.size */;
        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.putInt(size);
        bb.putInt(23);
        bb.putInt(this.header != null ? this.header.length : 0);

        if (this.header != null) {
            bb.put(this.header);
        }

        return bb.array();
    }

    /**
     * Header.
     *
     * @param header Header.
     */
    public void setHeader(byte[] header) {
        this.header = header;
    }
}
