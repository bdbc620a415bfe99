/*
 * Builds in-memory indexes by wrapping a SortedArray in the matching IndexUtils index type. Each
 * index kind has two factories: an empty one that starts from a 10-slot buffer with length 0, and
 * one that takes an existing array and uses its whole length. Quad and triple arrays are ordered
 * by the IndexComparators entry for the given IndexOrder, while context counts use a single
 * comparator. The generic createArray overloads instead take the comparator, and for files the
 * compression, from IndexUtils.
 */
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
	public static MutableTertiaryIndex createTertiaryIndex(IndexOrder order) {
		return IndexUtils.createTertiaryIndex(createQuadArray(order), order);
	}
	
	/**
	 * Backed by quads like the tertiary index; only the IndexUtils wrapper differs.
	 */
	public static MutableBinaryIndex createBinaryIndex(IndexOrder order) {
		return IndexUtils.createBinaryIndex(createQuadArray(order), order);
	}
	
	/**
	 * Unary indexes are the only ones here built over triples rather than quads.
	 */
	public static MutableUnaryIndex createUnaryIndex(IndexOrder order) {
		return IndexUtils.createUnaryIndex(createTripleArray(order), order);
	}
	
	/**
	 * Takes no order because context counts are sorted by one fixed comparator.
	 */
	public static MutableContextIndex createContextIndex() {
		return IndexUtils.createContextIndex(createContextCountArray());
	}
	
	public static MutableTertiaryIndex createTertiaryIndex(Quad[] quads, IndexOrder order) {
		// Uses the whole array length, so every element of quads is taken as content.
		return IndexUtils.createTertiaryIndex(createQuadArray(quads, quads.length, order), order);
	}
	
	public static MutableBinaryIndex createBinaryIndex(Quad[] quads, IndexOrder order) {
		return IndexUtils.createBinaryIndex(createQuadArray(quads, quads.length, order), order);
	}
	
	public static MutableUnaryIndex createUnaryIndex(Triple[] triples, IndexOrder order) {
		return IndexUtils.createUnaryIndex(createTripleArray(triples, triples.length, order), order);
	}
	
	public static MutableContextIndex createContextIndex(ContextCount[] contexts) {
		return IndexUtils.createContextIndex(createContextCountArray(contexts, contexts.length));
	}
	
	public static SortedArray<Quad> createQuadArray(IndexOrder order) {
		// Starts with a buffer of 10 slots but a length of 0, so the array is empty.
		return createQuadArray(new Quad[10], 0, order);
	}
	
	/**
	 * Same 10-slot buffer with length 0 as the empty quad array.
	 */
	public static SortedArray<Triple> createTripleArray(IndexOrder order) {
		return createTripleArray(new Triple[10], 0, order);
	}
	
	public static SortedArray<ContextCount> createContextCountArray() {
		return createContextCountArray(new ContextCount[10], 0);
	}
	
	/**
	 * The comparator follows the index order, so the same quads sort differently for each order.
	 */
	public static SortedArray<Quad> createQuadArray(Quad[] quads, int len, IndexOrder order) {
		return SortedArray.build(quads, len, IndexComparators.Quads.get(order));
	}
	
	/**
	 * The comparator is picked per order from the triple comparators, so one triple array serves
	 * one order only.
	 */
	public static SortedArray<Triple> createTripleArray(Triple[] triples, int len, IndexOrder order) {
		return SortedArray.build(triples, len, IndexComparators.Triples.get(order));
	}
	
	/**
	 * No order parameter, so every context array sorts the same way.
	 */
	public static SortedArray<ContextCount> createContextCountArray(ContextCount[] contexts, int len) {
		return SortedArray.build(contexts, len, IndexComparators.Contexts.get());
	}
	
	public static <T> SortedArray<T> createArray(IOFile file, IndexOrder order) throws IOException {
		// Compression and comparator both come from the same IndexOrder.
		return SortedArray.build(file, IndexUtils.getCompression(order), IndexUtils.getComparator(order));
	}
	
	public static <T> SortedArray<T> createArray(IndexOrder order) {
		// ArrayUtil.newArray supplies the generic array, which Java cannot create directly.
		return createArray(ArrayUtil.<T> newArray(10), 0, order);
	}
	
	/**
	 * The comparator comes from IndexUtils.getComparator rather than IndexComparators, so T must
	 * be the element type that comparator expects for this order.
	 */
	public static <T> SortedArray<T> createArray(T[] initialValues, int len, IndexOrder order) {
		// len counts the leading elements of initialValues taken as content; for example, a
		// 10-slot buffer with len 0 gives an empty array.
		return SortedArray.build(initialValues, len, IndexUtils.getComparator(order));
	}
}
