package huffman;

import java.util.ArrayList;
import java.util.List;

/**
 * A prefix code given by each symbol's code length alone (0 for a symbol with no code). Shorter
 * codes come first, and within one length the lower symbol comes first, so the lengths are all
 * that encoder and decoder need to share to build the same tree.
 */
public class CanonicalCode {
    private final int[] lengths;

    public CanonicalCode(int[] lengths) {
        this.lengths = lengths.clone();
    }

    public CanonicalCode(CodeTree tree, int symbolLimit) {
        lengths = new int[symbolLimit];
        for (int symbol = 0; symbol < symbolLimit; symbol++) {
            String code = tree.getCode(symbol);
            lengths[symbol] = (code == null) ? 0 : code.length();
        }
    }

    int getSymbolLimit() {
        return lengths.length;
    }

    int getCodeLength(int symbol) {
        return lengths[symbol];
    }

    /**
     * Builds the tree from the deepest level up: the nodes of one level are its leaves, by
     * symbol, then the branches that pair off the level below, in order.
     * @throws IllegalStateException when the lengths do not fill a whole tree
     */
    public CodeTree toCodeTree() {
        int max = 0;
        for (int length : lengths)
            max = Math.max(max, length);
        List<Node> below = new ArrayList<>();
        for (int depth = max; depth > 0; depth--) {
            if (below.size() % 2 != 0)
                throw new IllegalStateException("Code lengths leave a node unpaired at depth " + depth);
            List<Node> level = new ArrayList<>();
            for (int symbol = 0; symbol < lengths.length; symbol++) {
                if (lengths[symbol] == depth)
                    level.add(new CodeTree.Leaf(symbol));
            }
            for (int i = 0; i < below.size(); i += 2)
                level.add(new CodeTree.Branch(below.get(i), below.get(i + 1)));
            below = level;
        }
        if (below.size() != 2)
            throw new IllegalStateException("Code lengths give " + below.size() + " nodes under the root");
        return new CodeTree(new CodeTree.Branch(below.get(0), below.get(1)), lengths.length);
    }
}
