/*
 * Holds optional additional authenticated data, an initialization vector and an authentication
 * tag, and encodes them as one big-endian record: total length, type code 22, then each field as a
 * 4-byte length followed by its bytes, in the order AAD, IV, tag. The setters replace the stored
 * arrays, so serialize encodes whatever is set when it is called. The getters return the stored
 * arrays themselves.
 */
package com.selrifen.skb.parameters;

import java.nio.ByteBuffer;

public class GcmWrappingParameters implements WrappingParameters {

    private byte[] additional_authenticated_data;
    private byte[] initialization_vector;
    private byte[] authentication_tag;

    public GcmWrappingParameters(final byte[] aad, final byte[] iv, final byte[] tag) {
        this.additional_authenticated_data = aad;
        this.initialization_vector = iv;
        this.authentication_tag = tag;
    }

    /**
     * Additional authenticated data (optional).
     *
     * @return Additional authenticated data.
     */
    public byte[] getAad() {
        return additional_authenticated_data;
    }

    /**
     * Initialization vector.
     *
     * @return Initialization vector.
     */
    public byte[] getIv() {
        return initialization_vector;
    }

    /**
     * Result: authentication tag.
     *
     * @return Result: authentication tag.
     */
    public byte[] getTag() {
        return authentication_tag;
    }

    public byte[] serialize() {
        int size = 0;

        // Only non-null fields add payload bytes; each field still takes a 4-byte length slot,
        // which is added below.
        if (this.additional_authenticated_data != null) {
            size += this.additional_authenticated_data.length;
        }

        if (this.initialization_vector != null) {
            size += this.initialization_vector.length;
        }

        if (this.authentication_tag != null) {
            size += this.authentication_tag.length;
        }

        // For example, no AAD, a 12-byte IV and a 16-byte tag give 28 + 20 = 48 bytes.
        size += 4 /* size */ + 4 /* type */ + 4 /* aad.size */ + 4 /* iv.size */ + 4 /* tag.size */;
        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.putInt(size);
        bb.putInt(22);
        // A null field is encoded as length 0 with no bytes, the same as an empty array.
        bb.putInt(this.additional_authenticated_data != null ? this.additional_authenticated_data.length : 0);

        if (this.additional_authenticated_data != null) {
            bb.put(this.additional_authenticated_data);
        }
        bb.putInt(this.initialization_vector != null ? this.initialization_vector.length : 0);

        if (this.initialization_vector != null) {
            bb.put(this.initialization_vector);
        }
        bb.putInt(this.authentication_tag != null ? this.authentication_tag.length : 0);

        // The tag is written last, so the buffer ends exactly at the computed size.
        if (this.authentication_tag != null) {
            bb.put(this.authentication_tag);
        }

        return bb.array();
    }

    /**
     * Additional authenticated data (optional).
     *
     * @param aad Additional authenticated data.
     */
    public void setAad(byte[] aad) {
        this.additional_authenticated_data = aad;
    }

    /**
     * Initialization vector.
     *
     * @param iv Initialization vector.
     */
    public void setIv(byte[] iv) {
        this.initialization_vector = iv;
    }

    /**
     * Result: authentication tag.
     *
     * @param tag Result: authentication tag.
     */
    public void setTag(byte[] tag) {
        this.authentication_tag = tag;
    }
}
