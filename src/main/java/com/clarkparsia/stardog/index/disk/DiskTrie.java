/*
 * Keeps a trie's structure in memory while its values live on disk, through three hooks that
 * subclasses supply. put records the key with a null value and then writes the real value out, so
 * a null node value means the value must be read from disk. get and traversal both read such
 * values back with getValueFromDisk, and traversal caches them in their nodes when caching is on.
 */
package com.clarkparsia.stardog.index.disk;

import com.clarkparsia.common.graph.Trie;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DiskTrie<T> extends Trie<T> {
	protected static final Logger LOGGER = LoggerFactory.getLogger(DiskTrie.class);
	
	/**
	 * When true, traversal keeps each value it loads from disk in its node, so later reads of that
	 * node skip the disk.
	 */
	protected boolean mIsCacheOn = false;
	
	public DiskTrie() {
		super();
	}
	
	public DiskTrie(boolean isCacheOn) {
		mIsCacheOn = isCacheOn;
	}
			
	@Override
	public boolean put(long[] key, T value) {
		// Only the path goes into memory; the null value marks the node as disk-backed.
		super.put(key, null);
		
		try {
			saveValueToDisk(key, value);
			
			return true;	
		}
		catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public T get(long[] key) {
		Node<T> node = getNodeForValue(key);
				
		try {
			if (node == null)
				return null;
			else {
				if (node.getValue() == null) {
					// A null in-memory value means the value is on disk; an I/O failure returns
					// null, the same as a missing key.
					return getValueFromDisk(key);
				}
				else {
					return node.getValue();
				}
			}
		}
		catch (IOException e) {
			return null;
		}
	}
	
	@Override
	protected void traverse(Node<T> node, long[] key, Collection<T> values) {
		// prefixKeys works as a stack that always holds the full key of the node being visited,
		// starting from the given prefix.
		LinkedList<Long> prefixKeys = Lists.newLinkedList();

		for (long i : key) {
			prefixKeys.add(i);
		}
		
		traverse(node, values, prefixKeys);
	}
	
	protected void traverse(Node<T> node, Collection<T> values, LinkedList<Long> prefixKeys) {
		if (node.isObjectNode()) {
			// values held in the node itself
			if (node.getValue() != null) {
				values.add(node.getValue());
			}
			// for values stored on disk
			else {
				try {
					T objectValue = getValueFromDisk(ArrayUtils.toPrimitive(prefixKeys.toArray(new Long[0])));
					
					if (objectValue != null)
						values.add(objectValue);
					
					if (mIsCacheOn)
						if (objectValue != null)
							node.setValue(objectValue);
				}
				catch (IOException e) {
					LOGGER.warn("Problem retrieving value from disk-based Trie for the following key: " + prefixKeys, e);
				}
			}
		}
					
		for (Map.Entry<Long, Node<T>> childEntry : node.getChildren().entrySet()) {
			prefixKeys.add(childEntry.getKey());
			traverse(childEntry.getValue(), values, prefixKeys);
			// Popping the child's label restores the prefix before the next sibling is visited.
			prefixKeys.removeLast();
		}
	}
	
	protected abstract T getValueFromDisk(long[] key) throws IOException; 
	
	protected abstract void saveValueToDisk(long[] key, T value) throws IOException; 

	protected abstract void finish() throws IOException;
}
