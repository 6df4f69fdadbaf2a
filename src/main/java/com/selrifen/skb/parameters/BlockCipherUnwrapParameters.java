/*
 * Carries a padding choice and encodes it as a fixed 12-byte big-endian record: total length, type
 * code 21, and the padding's integer code.
 */
package com.selrifen.skb.parameters;

import com.selrifen.skb.Cipher;
import com.selrifen.skb.SkbEnumConverter;

import java.nio.ByteBuffer;

public class BlockCipherUnwrapParameters implements WrappingParameters {

    private Cipher.PaddingType padding;

    public BlockCipherUnwrapParameters(final Cipher.PaddingType padding) {
        this.padding = padding;
    }

    public Cipher.PaddingType getPadding() {
        return padding;
    }

    public byte[] serialize() {
        int size = 4 /* size */ + 4 /* type */ + 4 /* padding */;
        ByteBuffer bb = ByteBuffer.allocate(size);

        bb.putInt(size);
        bb.putInt(21);
        // SkbEnumConverter maps the enum to its integer form, so changing that mapping changes the
        // encoded record.
        bb.putInt(SkbEnumConverter.convert(this.padding));

        return bb.array();
    }

    public void setPadding(final Cipher.PaddingType padding) {
        this.padding = padding;
    }
}
