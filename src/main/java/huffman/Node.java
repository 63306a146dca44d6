/*
 * Abstract node base; the package-private constructor lets only classes in the huffman package
 * subclass it.
 */
package huffman;

public abstract class Node {
    Node() {
        
    }
}
