/*
 * Writes and reads the key structure of a Trie through byte buffers. The format is the trie's size
 * as a variable-length long, then, for each node holding a value, the path length and each key of
 * the path from the root. Nodes are written depth-first in ascending key order. Values are not
 * written; read re-inserts every path with a null value.
 */
package com.clarkparsia.common.graph;

import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

public class TrieStructurePersister<T> {

    public TrieStructurePersister() {
    }


    public void persist(final ByteWriter theBuffer, final Trie<T> theTrie) throws IOException {
        theBuffer.writeVLong(theTrie.size());
        writeNode(theBuffer, theTrie.getRoot(), Lists.<Long>newLinkedList());
    }

    private void writeNode(final ByteWriter theBuffer, final Trie.Node<T> theNode, final List<Long> theCurrentPath) throws IOException {
        if (theNode.isObjectNode()) {
            theBuffer.writeVInt(theCurrentPath.size());
            for (Long aLong : theCurrentPath) {
                theBuffer.writeVLong(aLong);
            }
        }

        for (long aKey : theNode.getChildren().keySet()) {
            theCurrentPath.add(aKey);
            writeNode(theBuffer, theNode.getChild(aKey), theCurrentPath);
            // Pops the key just pushed, so the shared path matches the current node again.
            theCurrentPath.remove(theCurrentPath.size() - 1);
        }
    }

    public void read(final ByteReader theBuffer, final Trie<T> theTrie) throws IOException {
        long aObjects = theBuffer.readVLong();

        for (int i = 0; i < aObjects; i++) {
            int aPathLen = theBuffer.readVInt();

            long[] aPath = new long[aPathLen];
            for (int j = 0; j < aPath.length; j++) {
                aPath[j] = theBuffer.readVLong();
            }

            theTrie.put(aPath, null);
        }
    }
}
