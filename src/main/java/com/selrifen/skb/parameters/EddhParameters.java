/*
 * Wraps a SecureData private key and encodes it as a fixed 16-byte big-endian record: total
 * length, type code 30, and the key's native object value as a long.
 */
package com.selrifen.skb.parameters;

import com.selrifen.skb.SecureData;

import java.nio.ByteBuffer;

public class EddhParameters implements KeyAgreementParameters {

    private final SecureData private_key;

    public EddhParameters(final SecureData private_key) {
        this.private_key = private_key;
    }

    public SecureData getPrivateKey() {
        return private_key;
    }

    public byte[] serialize() {
        int size = 4 /* size */ +
                   4 /* type */ +
                   8;

        ByteBuffer bb = ByteBuffer.allocate(size);

        bb.putInt(size);
        bb.putInt(30);
        // A null key is written as 0.
        bb.putLong(null != this.private_key ? this.private_key.getNativeObj() : 0);
        return bb.array();
    }
}
