package huffman;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes single bits, filling each byte from its highest bit down.
 */
public class BitOutputStream {
    private final OutputStream out;
    private int current = 0;
    private int count = 0;

    public BitOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int bit) throws IOException {
        current = (current << 1) | (bit & 1);
        if (++count == 8) {
            out.write(current);
            current = 0;
            count = 0;
        }
    }

    /**
     * Pads the last partial byte with zero bits, writes it and closes the stream underneath.
     */
    public void close() throws IOException {
        while (count != 0)
            write(0);
        out.close();
    }
}
