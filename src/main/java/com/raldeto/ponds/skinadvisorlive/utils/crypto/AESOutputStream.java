package com.raldeto.ponds.skinadvisorlive.utils.crypto;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes data encrypted with AES-128 in CBC mode. The stream starts with a header: the plain
 * length (4 bytes, big endian) and a random 16-byte IV. The data follows, zero-padded to whole
 * blocks; AESInputStream reads it back and drops the padding using the length.
 */
public class AESOutputStream extends FilterOutputStream {
    static final int BLOCK_SIZE = 16;
    static final String TRANSFORMATION = "AES/CBC/NoPadding";

    private long written = 0;

    public AESOutputStream(OutputStream out, byte[] key, int plainLength) throws IOException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        super(out);
        byte[] iv = new byte[BLOCK_SIZE];
        new SecureRandom().nextBytes(iv);

        DataOutputStream header = new DataOutputStream(out);
        header.writeInt(plainLength);
        header.write(iv);
        header.flush();

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        this.out = new CipherOutputStream(out, cipher);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        written++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        written += len;
    }

    /**
     * Pads the last block with zeros and closes the underlying stream.
     */
    @Override
    public void close() throws IOException {
        int padding = (int) ((BLOCK_SIZE - written % BLOCK_SIZE) % BLOCK_SIZE);
        out.write(new byte[padding]);
        out.close();
    }
}
