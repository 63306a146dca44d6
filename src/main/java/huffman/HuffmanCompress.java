package huffman;

import java.io.IOException;
import java.io.InputStream;

public class HuffmanCompress {
    /**
     * Writes each symbol's code length in 8 bits, symbol 0 first.
     */
    public static void writeCodeLengthTable(BitOutputStream out, CanonicalCode code) throws IOException {
        for (int symbol = 0; symbol < code.getSymbolLimit(); symbol++) {
            int length = code.getCodeLength(symbol);
            for (int bit = 7; bit >= 0; bit--)
                out.write(length >> bit);
        }
    }

    /**
     * Writes the code of each byte of in, then the code of symbol 256, which ends the stream.
     */
    public static void compress(CodeTree code, InputStream in, BitOutputStream out) throws IOException {
        for (int b = in.read(); b >= 0; b = in.read())
            write(code, b, out);
        write(code, 256, out);
    }

    private static void write(CodeTree code, int symbol, BitOutputStream out) throws IOException {
        for (char bit : code.getCode(symbol).toCharArray())
            out.write(bit - '0');
    }
}
