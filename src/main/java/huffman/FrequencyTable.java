package huffman;

import java.util.PriorityQueue;

/**
 * How often each symbol occurs, and the Huffman tree built from those counts.
 */
public class FrequencyTable {
    private static class Subtree {
        final Node node;
        final long weight;
        /** The lowest symbol below node, so that equal weights are taken in a fixed order. */
        final int lowest;

        Subtree(Node node, long weight, int lowest) {
            this.node = node;
            this.weight = weight;
            this.lowest = lowest;
        }
    }

    private final int[] frequencies;

    public FrequencyTable(int[] frequencies) {
        this.frequencies = frequencies.clone();
    }

    public void increment(int symbol) {
        frequencies[symbol]++;
    }

    /**
     * Joins the two lightest subtrees until one is left. Symbols that never occur get no leaf,
     * except that unused ones are added while fewer than two leaves exist, so the root is always
     * a branch.
     */
    public CodeTree buildCodeTree() {
        PriorityQueue<Subtree> queue = new PriorityQueue<>((a, b) -> a.weight != b.weight
                ? Long.compare(a.weight, b.weight) : Integer.compare(a.lowest, b.lowest));
        for (int i = 0; i < frequencies.length; i++) {
            if (frequencies[i] > 0)
                queue.add(new Subtree(new CodeTree.Leaf(i), frequencies[i], i));
        }
        for (int i = 0; i < frequencies.length && queue.size() < 2; i++) {
            if (frequencies[i] == 0)
                queue.add(new Subtree(new CodeTree.Leaf(i), 0, i));
        }
        while (queue.size() > 1) {
            Subtree a = queue.remove();
            Subtree b = queue.remove();
            queue.add(new Subtree(new CodeTree.Branch(a.node, b.node), a.weight + b.weight,
                    Math.min(a.lowest, b.lowest)));
        }
        return new CodeTree((CodeTree.Branch) queue.remove().node, frequencies.length);
    }
}
