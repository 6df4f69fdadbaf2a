package com.selrifen.skb.parameters;

import java.nio.ByteBuffer;

/**
 * All six arrays are kept by reference, not copied, so changes a caller makes to them later appear
 * in the next serialize call.
 */
public class AscX9Tr34UnwrapParameters implements WrappingParameters {

    private byte[] kbh;
    private byte[] version;
    private byte[] iv;
    private byte[] be;
    private byte[] encrypted_key;
    private byte[] id_kdh_cred;

    public AscX9Tr34UnwrapParameters(final byte[] kbh,
                                     final byte[] version,
                                     final byte[] iv,
                                     final byte[] be,
                                     final byte[] encrypted_key,
                                     final byte[] id_kdh_cred) {
        this.kbh = kbh;
        this.version = version;
        this.iv = iv;
        this.be = be;
        this.encrypted_key = encrypted_key;
        this.id_kdh_cred = id_kdh_cred;
    }

    /**
     * Kbe parameter according to specification.
     *
     * @return Kbe parameter according to specification.
     */
    public byte[] get_be() {
        return be;
    }

    /**
     * Encrypted key parameter according to specification.
     *
     * @return Encrypted key parameter according to specification.
     */
    public byte[] get_encrypted_key() {
        return encrypted_key;
    }

    /**
     * Kdh identifier parameter according to specification.
     *
     * @return Kdh identifier parameter according to specification.
     */
    public byte[] get_id_kdh_cred() {
        return id_kdh_cred;
    }

    /**
     * Initialization vector parameter according to specification.
     *
     * @return Initialization vector parameter according to specification.
     */
    public byte[] get_iv() {
        return iv;
    }

    /**
     * Kbh parameter according to specification.
     *
     * @return Kbh parameter according to specification.
     */
    public byte[] get_kbh() {
        return kbh;
    }

    /**
     * Version parameter according to specification.
     *
     * @return Version parameter according to specification.
     */
    public byte[] get_version() {
        return version;
    }

    /**
     * The layout is size, then type code, then each field as a big-endian int length followed by
     * its bytes. The field order is kbh, version, iv, be, encrypted_key, id_kdh_cred, and changing
     * the order of the writes changes the byte layout.
     */
    public byte[] serialize() {
        int size = 0;

        if (this.kbh != null) {
            size += kbh.length;
        }

        if (this.version != null) {
            size += version.length;
        }

        if (this.iv != null) {
            size += iv.length;
        }

        if (this.be != null) {
            size += be.length;
        }

        if (this.encrypted_key != null) {
            size += encrypted_key.length;
        }

        if (this.id_kdh_cred != null) {
            size += id_kdh_cred.length;
        }

        // Eight 4-byte ints make 32 bytes of fixed overhead. If every field is null the output is
        // 32 bytes; a 16-byte iv with the rest null gives 48.
        size += 4 /* size */ + 4 /* type */ + 4 /* kbh.size */ + 4 /* version.size */ +
                4 /* iv.size */ + 4 /* be.size */ + 4 /* encrypted_key.size */ + 4 /* id_kdh_cred.size */;
        // The total is an int. If the lengths add up past its range it wraps negative, and
        // allocate throws IllegalArgumentException.
        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.putInt(size);
        bb.putInt(24);
        // A null field is written as length 0 with no bytes, so a reader cannot tell it apart from
        // an empty array.
        bb.putInt(this.kbh != null ? this.kbh.length : 0);

        if (this.kbh != null) {
            bb.put(this.kbh);
        }
        bb.putInt(this.version != null ? this.version.length : 0);

        if (this.version != null) {
            bb.put(this.version);
        }
        bb.putInt(this.iv != null ? this.iv.length : 0);

        if (this.iv != null) {
            bb.put(this.iv);
        }
        bb.putInt(this.be != null ? this.be.length : 0);

        if (this.be != null) {
            bb.put(this.be);
        }
        bb.putInt(this.encrypted_key != null ? this.encrypted_key.length : 0);

        if (this.encrypted_key != null) {
            bb.put(this.encrypted_key);
        }
        bb.putInt(this.id_kdh_cred != null ? this.id_kdh_cred.length : 0);

        if (this.id_kdh_cred != null) {
            bb.put(this.id_kdh_cred);
        }

        return bb.array();
    }

    /**
     * Kbe parameter according to specification.
     *
     * @param be Kbe parameter according to specification.
     */
    public void set_be(byte[] be) {
        this.be = be;
    }

    /**
     * Encrypted key parameter according to specification.
     *
     * @param encrypted_key Encrypted key parameter according to specification.
     */
    public void set_encrypted_key(byte[] encrypted_key) {
        this.encrypted_key = encrypted_key;
    }

    /**
     * Kdh identifier parameter according to specification.
     *
     * @param id_kdh_cred Kdh identifier parameter according to specification.
     */
    public void set_id_kdh_cred(byte[] id_kdh_cred) {
        this.id_kdh_cred = id_kdh_cred;
    }

    /**
     * Initialization vector parameter according to specification.
     *
     * @param iv Initialization vector parameter according to specification.
     */
    public void set_iv(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Kbh parameter according to specification.
     *
     * @param kbh Kbh parameter according to specification.
     */
    public void set_kbh(byte[] kbh) {
        this.kbh = kbh;
    }

    /**
     * Version parameter according to specification.
     *
     * @param version Version parameter according to specification.
     */
    public void set_version(byte[] version) {
        this.version = version;
    }
}
