/*
 * Wraps streams with a repeating-key XOR. The output side encodes each written byte with the key
 * byte chosen by its position, and the input side applies the same XOR while reading. Each wrapper
 * starts counting at zero, so data decodes correctly only if the reader wraps the stream at the
 * same byte where the writer's wrapper began.
 */
package app.connection;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Symmetric stream encoding of the PP protocol: every byte is XORed with the session key's bytes,
 * cycled from the first byte of the stream. The same key decodes what it encoded.
 */
public final class StreamCrypto {
    private StreamCrypto() {}

    /**
     * A null key becomes an empty array, which both directions treat as no encoding, passing bytes
     * through unchanged.
     */
    static byte[] keyBytes(String key) {
        return key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
    }

    public static OutputStream wrapOutput(OutputStream out, String key) {
        final byte[] k = keyBytes(key);
        return new FilterOutputStream(out) {
            private long pos = 0;

            @Override
            public void write(int b) throws IOException {
                // Only the low 8 bits of the int are written, so the sign-extended high bits of
                // the XOR have no effect.
                out.write(k.length == 0 ? b : b ^ k[(int) (pos++ % k.length)]);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Encoding into a new array leaves the caller's buffer unchanged.
                byte[] enc = new byte[len];
                for (int i = 0; i < len; i++) {
                    enc[i] = (byte) (k.length == 0 ? b[off + i] : b[off + i] ^ k[(int) (pos++ % k.length)]);
                }
                out.write(enc, 0, len);
            }
        };
    }

    public static InputStream wrapInput(InputStream in, String key) {
        return new DecodingInputStream(in, keyBytes(key));
    }
}
