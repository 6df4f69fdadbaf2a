/*
 * Holds two optional blobs fixed at construction and encodes them as a big-endian record: total
 * length, type code 3, then each blob as a 4-byte length and its bytes, with the first blob before
 * the second.
 */
package com.selrifen.skb.parameters;

import java.nio.ByteBuffer;

public class Sha2DerivationParameters implements DerivationParameters {

    private final byte[] plain1, plain2;

    /**
     * Constructor for the selrifen::skb::parameters::Sha2DerivationParameters.
     *
     * @param p1 The optional blob p1
     * @param p2 The optional blob p2
     */
    public Sha2DerivationParameters(final byte[] p1, final byte[] p2) {
        plain1 = p1;
        plain2 = p2;
    }

    public byte[] getPlain1() {
        return plain1;
    }

    public byte[] getPlain2() {
        return plain2;
    }

    @Override
    public byte[] serialize() {
        int size = 0;

        if (plain1 != null) size += plain1.length;
        if (plain2 != null) size += plain2.length;

        // For example, a 3-byte first blob and a null second give 3 + 16 = 19, encoded as 19, 3,
        // 3, the three bytes, then 0.
        size += 4 /* size */ + 4 /* type */ + 4 /* plain1.size() */ + 4 /* plain2.size() */;

        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.putInt(size)
                .putInt(3)
                .putInt(plain1 != null ? plain1.length : 0);

        if (plain1 != null) bb.put(plain1);

        bb.putInt(plain2 != null ? plain2.length : 0);

        if (plain2 != null) bb.put(plain2);

        return bb.array();
    }
}
