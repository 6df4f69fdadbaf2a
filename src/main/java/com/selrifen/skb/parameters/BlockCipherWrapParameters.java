/*
 * Holds an optional initialization vector and encodes it as a big-endian record: total length,
 * type code 20, IV length, then the IV bytes.
 */
package com.selrifen.skb.parameters;

import java.nio.ByteBuffer;

public class BlockCipherWrapParameters implements WrappingParameters {

    private byte[] iv;

    public BlockCipherWrapParameters(final byte[] iv) {
        this.iv = iv;
    }

    /**
     * Initialization vector.
     *
     * @return Initialization vector.
     */
    public byte[] getIv() {
        return iv;
    }

    public byte[] serialize() {
        int size = 0;

        if (this.iv != null) {
            size += this.iv.length;
        }

        // The record is twelve header bytes plus the IV, so a 16-byte IV yields 28. A null IV
        // writes length 0 and nothing after it, the same as an empty array.
        size += 4 /* size */ + 4 /* type */ + 4 /* iv.size */;
        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.putInt(size);
        bb.putInt(20);
        bb.putInt(this.iv != null ? this.iv.length : 0);

        if (this.iv != null) {
            bb.put(this.iv);
        }

        return bb.array();
    }

    /**
     * Initialization vector.
     *
     * @param iv Initialization vector.
     */
    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
