package huffman;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads single bits in the order BitOutputStream writes them.
 */
public class BitInputStream {
    private final InputStream in;
    private int current = 0;
    private int left = 0;

    public BitInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * @return the next bit, 0 or 1
     * @throws EOFException when the stream has no bits left
     */
    public int read() throws IOException {
        if (left == 0) {
            current = in.read();
            if (current < 0)
                throw new EOFException("Bit stream ended");
            left = 8;
        }
        left--;
        return (current >> left) & 1;
    }
}
