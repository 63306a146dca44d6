package huffman;

import java.io.IOException;
import java.io.OutputStream;

public class HuffmanDecompress {
    /**
     * Reads the table that HuffmanCompress.writeCodeLengthTable writes for the 257 symbols of a
     * map: the byte values and the end symbol 256.
     * @throws IOException when the stream ends early or the lengths form no whole code
     */
    public static CanonicalCode readCodeLengthTable(BitInputStream in) throws IOException {
        int[] lengths = new int[257];
        for (int symbol = 0; symbol < lengths.length; symbol++) {
            for (int bit = 0; bit < 8; bit++)
                lengths[symbol] = (lengths[symbol] << 1) | in.read();
        }
        CanonicalCode code = new CanonicalCode(lengths);
        try {
            code.toCodeTree();
        } catch (IllegalStateException e) {
            throw new IOException(e.getMessage());
        }
        return code;
    }

    /**
     * Writes the bytes whose codes follow in the stream, up to the code of symbol 256.
     */
    public static void decompress(CodeTree code, BitInputStream in, OutputStream out) throws IOException {
        while (true) {
            Node node = code.root;
            while (node instanceof CodeTree.Branch)
                node = (in.read() == 0) ? ((CodeTree.Branch) node).zero : ((CodeTree.Branch) node).one;
            int symbol = ((CodeTree.Leaf) node).symbol;
            if (symbol == 256)
                return;
            out.write(symbol);
        }
    }
}
