package com.veldenia.encryptor;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.io.IOUtils;

/**
 * Superclass for Encryptors using AES.
 */
public abstract class AesEncryptor implements Encryptor {

    private static final String PRNG_ALGORITHM = "SHA1PRNG";
    private static final String CIPHER_TRANS = "AES/GCM/NoPadding";

    private static final int BUFFER_SIZE = 32 * 1024;

    protected String keyAlias;

    public AesEncryptor(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public AesEncryptor(Parcel in) {
        keyAlias = in.readString();
    }

    @Override
    public String getKeyAlias() {
        return keyAlias;
    }
    
    @Override
    public boolean hasKey() {
        try {
            return getSecretKey() != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public byte[] getEncryptHeader() {
        // (need to be able to compare against segments of the data)
        return new byte[] {0x45, 0x4e, 0x43, 0x52}; // ENCR
    }

    /**
     * SynchronousQueue holds no backlog, so a task is accepted only when a thread can take it.
     * Core and max both equal nthreads, and callers submit exactly nthreads tasks, so each task
     * gets its own thread.
     */
    ThreadPoolExecutor makeExecutor(int nthreads) {
        return new ThreadPoolExecutor(nthreads, nthreads, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    protected int getConcurrentEncryptChunks() {
        return Runtime.getRuntime().availableProcessors();
    }

    @TargetApi(26)
    protected Class<? extends AlgorithmParameterSpec> getParameterSpecClass() throws GeneralSecurityException {
        if (Build.VERSION.SDK_INT > 26)
            return GCMParameterSpec.class;
        else
            return IvParameterSpec.class;
    }

    @TargetApi(26)
    protected byte[] getSpecIV(AlgorithmParameterSpec spec) {
        if (spec instanceof GCMParameterSpec)
            return ((GCMParameterSpec)spec).getIV();
        else
            return ((IvParameterSpec)spec).getIV();
    }

    @Override
    public byte[] encrypt(final byte[] data) throws GeneralSecurityException, IOException {
        final ThreadPoolExecutor executor = makeExecutor(getConcurrentEncryptChunks());
        final int nProcessors = executor.getMaximumPoolSize();
        // Example: 10 bytes over 4 chunks gives chunkSize 2. Chunks 0 to 2 take 2 bytes each, and
        // the last takes 4 bytes from offset 6. With fewer bytes than chunks, chunkSize is 0 and
        // only the last chunk holds data.
        final int chunkSize = data.length / nProcessors;
        // Prefilled with nulls so workers can set their own index in any order.
        final List<byte[]> chunks = new ArrayList<>(Collections.nCopies(nProcessors, (byte[])null));
        final SecretKey secretKey = getSecretKey();
        final AtomicReference<Exception> chunkException = new AtomicReference<>();

        // split data.length into nProcessors many pieces
        // P1 = data[:s], P2 = data[s:2s],
        //   Pn = data[(n-1)s:]
        //   size of s = data.length / n
        // encrypt them all in parallel
        // but we want to keep them in order for reconstitution
        for (int i = 0; i < nProcessors; ++i) {
            final int chunkIdx = i;
            final int offset = i * chunkSize;
            final int length = (i == nProcessors - 1) ? data.length - offset : chunkSize;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] enc = encryptChunk(secretKey, data, offset, length);
                        synchronized (chunks) {
                            chunks.set(chunkIdx, enc);
                        }
                    } catch (Exception e) {
                        // Only one failure is kept, and any failure fails the whole call.
                        chunkException.set(e);
                    }
                }
            });
        }

        try {
            executor.shutdown();
            // Blocks until every chunk task has finished, so all slots are filled before assembly.
            executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (chunkException.get() != null)
            throw new RuntimeException(chunkException.get());

        // reconstitute into a single array
        // but also put in some headers
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bOut);

        // first part: the header (ENCR)
        out.write(getEncryptHeader());
        
        // next: how many chunks there are
        out.writeInt(nProcessors);

        // next: length of each chunk
        out.writeInt(chunks.get(0).length);
        
        for (byte[] chunk : chunks)
            out.write(chunk);

        return bOut.toByteArray();
    }
    
    /**
     * Every chunk gets its own Cipher, so each carries its own parameters in its header. Closing
     * the CipherOutputStream finalizes the cipher; for GCM this appends the tag.
     */
    protected byte[] encryptChunk(SecretKey secretKey, byte[] data, int offset, int length) throws GeneralSecurityException, IOException {
        Cipher cipher = makeEncryptCipher(CIPHER_TRANS, secretKey);
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(bOut);
        ByteArrayInputStream bIn = new ByteArrayInputStream(data, offset, length);
        CipherOutputStream out = new CipherOutputStream(dOut, cipher);

        // Written to dOut, not to the cipher stream, so the header stays in plaintext ahead of the
        // ciphertext.
        writeCipherHeader(cipher, dOut);

        IOUtils.copy(bIn, out, BUFFER_SIZE);
        out.close();

        return bOut.toByteArray();
    }

    /**
     * Creates and initializes a Cipher for use of encrypting stream data.
     * @param algorithm Cipher algorithm to use.
     * @param key Key to initialize the Cipher with.
     * @return The Cipher.
     * @throws GeneralSecurityException
     */
    protected abstract Cipher makeEncryptCipher(String algorithm, SecretKey key) throws GeneralSecurityException;

    protected abstract SecretKey getSecretKey() throws GeneralSecurityException, IOException;

    /**
     * Write the Cipher header into the stream.
     * This is meant to come before the stream data.
     * @param cipher Cipher to use.
     * @param out Stream to write into.
     */
    protected abstract void writeCipherHeader(Cipher cipher, DataOutputStream out)
            throws GeneralSecurityException, IOException;

    @Override
    public byte[] decrypt(byte[] data) throws GeneralSecurityException, IOException {
        // Empty input yields empty output without checking the header.
        if (data.length == 0)
            return new byte[0];

        DataInputStream headerIn = new DataInputStream(new ByteArrayInputStream(data));

        // the header
        byte[] header = getEncryptHeader();
        byte[] actualHeader = new byte[header.length];
        headerIn.read(actualHeader);
        if (!Arrays.equals(actualHeader, header))
            throw new IllegalArgumentException("data not encrypted");

        // the number of chunks
        int nChunks = headerIn.readInt();
        int chunkSize = headerIn.readInt();
        // Bytes consumed so far: the 4-byte header plus two ints, i.e. 12.
        int bodyOffset = data.length - headerIn.available();

        final ArrayList<byte[]> chunks = new ArrayList<>(Collections.nCopies(nChunks, (byte[])null));
        // One thread per chunk, with the count taken from the data itself.
        final ThreadPoolExecutor executor = makeExecutor(nChunks);
        final SecretKey secretKey = getSecretKey();
        final AtomicReference<Exception> chunkException = new AtomicReference<>();

        for (int i = 0; i < nChunks; ++i) {
            final int chunkIdx = i;
            // Example: with chunkSize 40 and bodyOffset 12, chunk 1 starts at 52.
            final int offset = i * chunkSize + bodyOffset;
            final int length = (i == nChunks - 1) ? data.length - offset : chunkSize;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] dec = decryptChunk(secretKey, data, offset, length);
                        synchronized (chunks) {
                            chunks.set(chunkIdx, dec);
                        }
                    } catch (Exception e) {
                        chunkException.set(e);
                    }
                }
            });
        }

        try {
            executor.shutdown();
            executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (chunkException.get() != null)
            throw new RuntimeException(chunkException.get());

        // reconstitute into a single array
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bOut);

        for (byte[] chunk : chunks)
            out.write(chunk);

        return bOut.toByteArray();
    }

    public byte[] decryptChunk(SecretKey secretKey, byte[] data, int offset, int length) throws GeneralSecurityException, IOException {
        // the ENCR header is already read, so we're good
        DataInputStream headerIn = new DataInputStream(new ByteArrayInputStream(data, offset, length));
        Cipher cipher = readCipherHeader(CIPHER_TRANS, secretKey, headerIn);

        CipherInputStream in = new CipherInputStream(headerIn, cipher);
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        IOUtils.copy(in, bOut, BUFFER_SIZE);

        return bOut.toByteArray();
    }

    /**
     * Initializes a Cipher for use of decrypting stream data.
     * @param algorithm Cipher algorithm to use.
     * @param key Key to initialize the Cipher with.
     * @param in Stream that the data is being read from.
     * @return The Cipher.
     * @throws GeneralSecurityException
     */
    protected abstract Cipher readCipherHeader(String algorithm, SecretKey key, DataInputStream in)
            throws GeneralSecurityException, IOException;

    protected byte[] genBytes(int length) throws NoSuchAlgorithmException {
        byte[] bytes = new byte[length];

        // A new SHA1PRNG instance is created per call; this throws if no provider offers that
        // algorithm.
        SecureRandom prng = SecureRandom.getInstance(PRNG_ALGORITHM);
        prng.nextBytes(bytes);

        return bytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the alias is parceled. The key is looked up again through getSecretKey.
        dest.writeString(keyAlias);
    }
}
