package com.clarkparsia.common.graph;

import com.clarkparsia.common.base.Pair;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * <p>Implements a straightforward Trie structure for storing unique sequences of ordered longs.  The trie stores
 * only a single value per unique sequence of longs -- however, the stored value can be a collection.  The trie also
 * supports approximate sequence matching.</p>
 */
public class Trie<T> {
    private final Node<T> root;
    private long count;

    /**
     * Creates a new empty Trie
     */
    public Trie() {
        count = 0L;
        root = new Node<T>();
    }

    Node<T> getRoot() {
        return root;
    }

    /**
     * Adds an array of sequences to the Trie which map to the given value, will overwrite the previous if an exact match is found
     *
     * @param theSeqs the array of longs in the sequence.
     * @param theValue the value to store at the end of the sequence
     * @return true if an item was stored, false otherwise.
     */
    public boolean put(final long[] theSeqs, final T theValue) {
        // findNode sorts theSeqs in place, so theSeqs[i] below follows the sorted order along the
        // path. The second value is how many leading keys already exist.
        final Pair<Node<T>, Integer> aParseState = findNode(theSeqs);
        Node<T> aNode = aParseState.first;

        for (int i = aParseState.second; i < theSeqs.length; i++) {
            aNode = aNode.addChild(theSeqs[i]);
        }

        // Only a node receiving its first value raises the count. Overwriting an existing value
        // does not.
        if (!aNode.isObjectNode()) {
            count++;
        }
        else {
            // Storing the same value again, with two nulls counting as equal, changes nothing and
            // returns false.
            if (theValue == null && aNode.getValue() == null) {
                return false;
            }
            else if (theValue != null && aNode.getValue() != null && theValue.equals(aNode.getValue())) {
                return false;
            }
        }
        aNode.setValue(theValue);

        return true;
    }

    /**
     * Returns the value stored for the given sequence
     *
     * @param theSeqs the sequence of longs
     * @return the stored value, null if not found
     */
    public T get(final long[] theSeqs) {
        final Node<T> aNode = getNodeForValue(theSeqs);

        return aNode == null ? null : aNode.getValue();
    }

    /**
     * Returns the node at the end of the path for the given sequence
     *
     * @param theKey the key sequence
     * @return the path end, null if the full sequence is not in the Trie
     */
    protected Node<T> getNodeForValue(final long[] theKey) {
        final Pair<Node<T>,Integer> aNodeEntry = findNode(theKey);

        // A full match consumed every key. A partial match returns null.
        return aNodeEntry.second == theKey.length ? aNodeEntry.first : null;
    }

    /**
     * Returns the deepest node on the sorted key path and how many keys matched. For example, if
     * root has child 1 but that node has no child 2, then [1,2,3] gives (node 1, 1). An empty key
     * gives (root, 0).
     */
    private Pair<Node<T>,Integer> findNode(final long[] theKey) {
        Node<T> aCurrent = root;
        Node<T> aLast = null;
        int i = 0;

        final long[] aSort = sortKeys(theKey);

        while (i < aSort.length && aCurrent != null) {
            aLast = aCurrent;
            aCurrent = aCurrent.getChild(aSort[i++]);
        }

        return aCurrent != null ? Pair.create(aCurrent, i) : Pair.create(aLast, i-1);
    }

    /**
     * Sorts the caller's array in place and returns it.
     */
    private long[] sortKeys(final long[] theKeys) {
        Arrays.sort(theKeys);

        return theKeys;
    }

    /**
     * Gets a collection of the values stored in the Trie that match the given sequence of longs.
     *
     * @param theKey the long sequence
     * @return the collection of stored values
     */
    public Collection<T> getAllMatchingValues(final long[] theKey) {
        // Expects theKey in ascending order, as stored paths are. A stored sequence matches when
        // it contains every key element. Smaller keys may come before each element, and any keys
        // may follow the last one.
        final List<Pair<long[], Node<T>>> aCurrentNodes = Lists.newArrayList();
        final List<Pair<long[], Node<T>>> aNewNodes = Lists.newArrayList();

        aCurrentNodes.add(Pair.create(new long[0], root));
        for (int i = 0; i < theKey.length && !aCurrentNodes.isEmpty(); i++) {
            while (!aCurrentNodes.isEmpty()) {
                final Pair<long[], Node<T>> aCurrentNode = aCurrentNodes.remove(0);
                final long[] aPath = aCurrentNode.first;
                final Node<T> aNode = aCurrentNode.second;

                final Node<T> aChild = aNode.getChild(theKey[i]);

                if (aChild != null) {
                    aNewNodes.add(Pair.create(appendKey(aPath, theKey[i]), aChild));
                }

                // Children with keys below theKey[i] are re-queued at the same step, so the
                // element can still be matched deeper. For example, stored [1,3,5] matches key
                // [3,5] by passing through 1.
                final Map<Long,Node<T>> aLess = aNode.children.headMap(theKey[i]);

                for (Map.Entry<Long,Node<T>> aChildEntry : aLess.entrySet()){
                    aCurrentNodes.add(Pair.create(appendKey(aPath, aChildEntry.getKey()), aChildEntry.getValue()));
                }
            }
            aCurrentNodes.addAll(aNewNodes);
            aNewNodes.clear();
        }

        // A set, so repeated values are returned once.
        Set<T> aValues = Sets.newHashSet();

        for (Pair<long[], Node<T>> aNodePair : aCurrentNodes) {
            traverse(aNodePair.second, aNodePair.first, aValues);
        }

        return aValues;
    }


    /**
     * Collects the value of theStart and of every node below it.
     */
    protected void traverse(final Node<T> theStart, final long[] theCurrentKey, final Collection<T> theValues) {
        if (theStart.isObjectNode()) {
            theValues.add(theStart.getValue());
        }

        for (final Node<T> aChild : theStart.getChildren().values()) {
            traverse(aChild, null, theValues);
        }
    }

    /**
     * Returns a collection of the values stored in the Trie that approximately match the given sequence of longs.
     * The returned values are those that are the ---leftward or equal--- to the given key.
     *
     * @param theKey the approximate key
     * @return the collection of stored values
     */
    public Collection<T> getApproximatelyMatchingValues(final long[] theKey) {
        // Like getAllMatchingValues, but when no stored path matches at some step it falls back to
        // the deepest partial paths reached so far. The result list may contain duplicates.
        List<Pair<long[], Node<T>>> aCurrentNodes = Lists.newArrayList();
        List<Pair<long[], Node<T>>> aNewNodes = Lists.newArrayList();
        Set<Pair<long[], Node<T>>> aLeaves = Sets.newHashSet();

        aCurrentNodes.add(Pair.create(new long[0], root));
        for (int i = 0; i < theKey.length && !aCurrentNodes.isEmpty(); i++) {

            //whenever we go to a new level down the tree clear the leaves out
            aLeaves.clear();
            while (!aCurrentNodes.isEmpty()) {
                final Pair<long[], Node<T>> aCurrentNode = aCurrentNodes.remove(0);
                final long[] aPath = aCurrentNode.first;
                final Node<T> aNode = aCurrentNode.second;

                final Node<T> aChild = aNode.getChild(theKey[i]);

                if (aChild != null) {
                    aNewNodes.add(Pair.create(appendKey(aPath, theKey[i]), aChild));
                }

                final SortedMap<Long, Node<T>> aLess = aNode.children.headMap(theKey[i]);

                for (Map.Entry<Long, Node<T>> aChildEntry : aLess.entrySet()) {
                    Pair<long[], Node<T>> aNewPath = Pair.create(appendKey(aPath, aChildEntry.getKey()), aChildEntry.getValue());
                    aCurrentNodes.add(aNewPath);

                    //only add this node as a leaf if we haven't seen a better path yet
                    if (aNewNodes.isEmpty()) {
                        // While no exact match has been found at this step, a deeper path replaces
                        // its parent as the fallback.
                        aLeaves.remove(aCurrentNode);
                        aLeaves.add(aNewPath);
                    }
                }
                //if we have found an inner node at the end of a path with no children less than
                //this key, track the path as a leaf for now
                if (aLess.isEmpty() && aNewNodes.isEmpty()) {
                    aLeaves.add(aCurrentNode);
                }
            }
            //new nodes becomes current, new is top-level
            List<Pair<long[], Node<T>>> aTemp = aNewNodes;
            // The while loop has drained aCurrentNodes, so the empty list is reused as the next
            // step's new-node list.
            aNewNodes = aCurrentNodes;
            aCurrentNodes = aTemp;

            // No path matched this element, so the search continues from the fallback paths.
            if (aCurrentNodes.isEmpty()) {
                aCurrentNodes.addAll(aLeaves);
            }
        }


        List<T> aValues = Lists.newArrayListWithCapacity(aCurrentNodes.size() * 2);

        for (Pair<long[], Node<T>> aNodePair : aCurrentNodes) {
            traverse(aNodePair.second, aNodePair.first, aValues);
        }

        return aValues;
    }

    /**
     * Clears the contents of this tree
     */
    public void clear() {
        // root is final, so it is reset in place rather than replaced.
        root.value = null;
        root.hasValue = false;
        root.children.clear();
        count = 0L;
    }

    /**
     * Returns the total number of elements in this Trie
     *
     * @return the size of the Trie
     */
    public long size() {
        return count;
    }

    /**
     * Gets a list of the values currently in the Trie.
     */
    public List<T> values() {
        final List<T> aValues = Lists.newArrayList();

        traverse(root, new long[0], aValues);

        return aValues;
    }


    /**
     * Prints the entire contents of this heirarchical Trie structure
     */
    public void print(final Writer theWriter) throws IOException {
        theWriter.write("Trie\n");
        theWriter.write("Root\n");
        printNode(root, theWriter, 0);
        theWriter.flush();
    }

    private void printNode(final Node<T> theNode, final Writer theWriter, final int theLevel) throws IOException {
        if (theNode.isObjectNode()) {
            theWriter.write("\t" + (theNode.value != null ? theNode.value.toString() : "null") + "\n");
            if (!theNode.children.isEmpty()) {
                writeIndent(theLevel, theWriter);
            }
        }

        // The first child is printed on its parent's line with no indent. Later children are
        // indented to the parent's level.
        int aLevel = 0;
        for (long aChildKey : theNode.children.keySet()) {
            writeIndent(aLevel, theWriter);
            theWriter.write("\t" + aChildKey);
            printNode(theNode.getChild(aChildKey), theWriter, theLevel + 1);
            aLevel = theLevel;
        }
    }

    private void writeIndent(int theLevel, final Writer theWriter) throws IOException {
        for (int i = 0; i < theLevel; i++) {
            theWriter.write("\t");
        }
    }

    /**
     * Returns a new array and leaves theInitial untouched, so queued paths stay independent. For
     * example, [1,3] with 5 gives [1,3,5].
     */
    private long[] appendKey(long[] theInitial, final long theNewPart) {
        long[] aNew = new long[theInitial.length + 1];

        System.arraycopy(theInitial, 0, aNew, 0, theInitial.length);
        aNew[aNew.length - 1] = theNewPart;

        return aNew;
    }

    public static class Node<T> {

        private boolean hasValue = false;
        private T value = null;

        private SortedMap<Long, Node<T>> children;

        protected Node() {
            this.children = Maps.newTreeMap();
        }

        /**
         * Replaces any existing child under theKey. put only calls this past the matched prefix,
         * where no child exists yet.
         */
        public Node<T> addChild(final long theKey) {
            final Node<T> aNew = new Node<T>();
            children.put(theKey, aNew);

            return aNew;
        }

        public Node<T> getChild(final long theKey) {
            return children.get(theKey);
        }

        public SortedMap<Long, Node<T>> getChildren() {
            return children;
        }

        public T getValue() {
            return value;
        }

        public void setValue(final T theValue) {
            // hasValue separates a stored null from no value at all.
            hasValue = true;
            value = theValue;
        }

        public boolean isObjectNode() {
            return hasValue;
        }

        public String toString() {
            return value != null ? value.toString() : children.keySet().toString();
        }
    }
}
