/*
 * Reverses StreamCrypto's output encoding by XORing each byte read with the key. The key byte is
 * picked by a position counter that the single-byte, bulk and skip paths all share.
 */
package app.connection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reading side of {@link StreamCrypto}: XORs each byte read with the key, cycled from the first
 * byte of the stream.
 */
public class DecodingInputStream extends FilterInputStream {
    private final byte[] key;
    /**
     * Must advance exactly once per byte delivered, or every later byte decodes against the wrong
     * key byte.
     */
    private long pos = 0;

    DecodingInputStream(InputStream in, byte[] key) {
        super(in);
        this.key = key;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b < 0 || key.length == 0) return b;
        // Masking with 0xff keeps the result in 0 to 255, so a decoded byte can never be mistaken
        // for the -1 end-of-stream value.
        return (b ^ key[(int) (pos++ % key.length)]) & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // At end of stream n is -1, so the loop does not run and pos stays where it was.
        int n = in.read(b, off, len);
        if (key.length > 0) {
            for (int i = 0; i < n; i++) {
                b[off + i] ^= key[(int) (pos++ % key.length)];
            }
        }
        return n;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping by reading keeps pos in step. With a 3-byte key, skipping 4 bytes leaves pos at
        // 4, so the next byte uses key[1].
        long skipped = 0;
        while (skipped < n && read() >= 0) skipped++;
        return skipped;
    }
}
