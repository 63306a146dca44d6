package huffman;

/**
 * A prefix code as a binary tree. A branch leads to a 0 side and a 1 side, a leaf holds one
 * symbol, and the code of a symbol is the path from the root to its leaf.
 */
public class CodeTree {
    static class Branch extends Node {
        final Node zero;
        final Node one;

        Branch(Node zero, Node one) {
            this.zero = zero;
            this.one = one;
        }
    }

    static class Leaf extends Node {
        final int symbol;

        Leaf(int symbol) {
            this.symbol = symbol;
        }
    }

    final Branch root;
    /** Each symbol's path as '0' and '1' characters, or null for a symbol with no leaf. */
    private final String[] codes;

    CodeTree(Branch root, int symbolLimit) {
        this.root = root;
        codes = new String[symbolLimit];
        collect(root, "");
    }

    private void collect(Node node, String path) {
        if (node instanceof Leaf) {
            codes[((Leaf) node).symbol] = path;
        } else {
            collect(((Branch) node).zero, path + '0');
            collect(((Branch) node).one, path + '1');
        }
    }

    String getCode(int symbol) {
        return codes[symbol];
    }
}
