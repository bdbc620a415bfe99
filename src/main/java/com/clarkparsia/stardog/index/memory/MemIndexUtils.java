package com.clarkparsia.stardog.index.memory;

import com.clarkparsia.stardog.index.ContextCount;
import com.clarkparsia.stardog.index.IndexComparators;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.MutableBinaryIndex;
import com.clarkparsia.stardog.index.MutableContextIndex;
import com.clarkparsia.stardog.index.MutableTertiaryIndex;
import com.clarkparsia.stardog.index.MutableUnaryIndex;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.util.ArrayUtil;

import java.io.IOException;

/**
 * Factories for in-memory indexes backed by SortedArray.
 */
public class MemIndexUtils {
	public static MutableTertiaryIndex createTertiaryIndex(IndexOrder index) {
		return IndexUtils.createTertiaryIndex(createQuadArray(index), index);
	}
	
	public static MutableBinaryIndex createBinaryIndex(IndexOrder index) {
		return IndexUtils.createBinaryIndex(createQuadArray(index), index);
	}
	
	public static MutableUnaryIndex createUnaryIndex(IndexOrder index) {
		return IndexUtils.createUnaryIndex(createTripleArray(index), index);
	}
	
	public static MutableContextIndex createContextIndex() {
		return IndexUtils.createContextIndex(createContextCountArray());
	}
	
	public static MutableTertiaryIndex createTertiaryIndex(Quad[] quads, IndexOrder index) {
		// Uses the whole array length, so every element of quads is taken as content.
		return IndexUtils.createTertiaryIndex(createQuadArray(quads, quads.length, index), index);
	}
	
	public static MutableBinaryIndex createBinaryIndex(Quad[] quads, IndexOrder index) {
		return IndexUtils.createBinaryIndex(createQuadArray(quads, quads.length, index), index);
	}
	
	public static MutableUnaryIndex createUnaryIndex(Triple[] triples, IndexOrder index) {
		return IndexUtils.createUnaryIndex(createTripleArray(triples, triples.length, index), index);
	}
	
	public static MutableContextIndex createContextIndex(ContextCount[] contexts) {
		return IndexUtils.createContextIndex(createContextCountArray(contexts, contexts.length));
	}
	
	public static SortedArray<Quad> createQuadArray(IndexOrder index) {
		// Starts with a buffer of 10 slots but a length of 0, so the array is empty.
		return createQuadArray(new Quad[10], 0, index);
	}
	
	public static SortedArray<Triple> createTripleArray(IndexOrder index) {
		return createTripleArray(new Triple[10], 0, index);
	}
	
	public static SortedArray<ContextCount> createContextCountArray() {
		return createContextCountArray(new ContextCount[10], 0);
	}
	
	/**
	 * The comparator follows the index order, so the same quads sort differently for each order.
	 */
	public static SortedArray<Quad> createQuadArray(Quad[] quads, int len, IndexOrder index) {
		return SortedArray.build(quads, len, IndexComparators.Quads.get(index));
	}
	
	public static SortedArray<Triple> createTripleArray(Triple[] triples, int len, IndexOrder index) {
		return SortedArray.build(triples, len, IndexComparators.Triples.get(index));
	}
	
	public static SortedArray<ContextCount> createContextCountArray(ContextCount[] contexts, int len) {
		return SortedArray.build(contexts, len, IndexComparators.Contexts.get());
	}
	
	public static <T> SortedArray<T> createArray(IOFile file, IndexOrder index) throws IOException {
		// Compression and comparator both come from the same IndexOrder.
		return SortedArray.build(file, IndexUtils.getCompression(index), IndexUtils.getComparator(index));
	}
	
	public static <T> SortedArray<T> createArray(IndexOrder index) {
		// ArrayUtil.newArray supplies the generic array, which Java cannot create directly.
		return createArray(ArrayUtil.<T> newArray(10), 0, index);
	}
	
	public static <T> SortedArray<T> createArray(T[] initialValues, int len, IndexOrder index) {
		return SortedArray.build(initialValues, len, IndexUtils.getComparator(index));
	}
}
