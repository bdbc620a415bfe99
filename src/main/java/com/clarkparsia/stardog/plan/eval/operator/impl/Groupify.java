/*
 * Performs a blocking group-by. The first computeNext drains the whole argument into a
 * GroupifierHash, which merges equal solutions by summing multiplicities and skips
 * zero-multiplicity ones. Later calls stream the groups in the order each was first seen.
 * GroupifierHash chains colliding solutions through the Solution's own next link and stored hash
 * code. A separate ListNode chain records insertion order for iteration. HashMapGroupByHashtable
 * is a map-based implementation of the same interface.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.GroupByOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class Groupify extends AbstractUnaryOperator implements GroupByOperator {
	private Iteration<Solution, OperatorException> iteration;
	/**
	 * The group variables are copied into a private set, so later changes to the caller's
	 * collection are not seen.
	 */
	private final Set<Integer> groupVars = Sets.newHashSet();

	@Inject
    Groupify(@Assisted IndexReader connection,
             @Assisted Operator arg,
             @Assisted Collection<Integer> groupVars) {
		super(connection, arg);
		this.groupVars.addAll(groupVars);
	}

	@Override
    public Collection<Integer> getGroupVars() {
		return groupVars;
	}

	@Override
    public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	@Override
    public void close() throws OperatorException {
		// Also closes the materialized group iteration when one was built.
		super.close();
		if (iteration != null)
			iteration.close();
	}

	@Override
    public String toString() {
		return "Groupify";
	}

	private boolean hasPendingSolutions() throws OperatorException {
		return (getArg().hasNext() || (iteration != null && iteration.hasNext()));
	}

	@Override
    protected Solution computeNext() throws OperatorException {
		// Checks both the unread input and the already grouped results.
		if (!hasPendingSolutions()) {
			return endOfData();
		}
		// Materializes only once; if every input solution had zero multiplicity, the result is
		// empty.
		if (iteration == null) {
			materialize();
			if (!iteration.hasNext()) {
				return endOfData();
			}
		}

        return iteration.next();
	}

	private void materialize() throws OperatorException {
		GroupByHashtable m = new GroupifierHash();

		while (getArg().hasNext()) {
			Solution solution = getArg().next();
			if (solution.getMultiplicity() == 0)
				continue;

			m.add(solution);
		}

		iteration = Iterations.toIteration(m.iterator());
	}

	/**
	 * Singly linked list of solutions with one shared iterator. Each iterator() call resets that
	 * iterator to head, so only one pass may be active at a time.
	 */
	public static class LinkNodeList implements Iterable<Solution> {
		public ListNode head;
		public ListNode tail;
		ListNodeIterator iterator = new ListNodeIterator();

		/**
		 * Follows the Solution next links, so it copies a whole bucket chain.
		 */
		public final void addAll(Solution s) {
			while (s != null) {
				add(s);
				s = s.getNext();
			}
		}

		public final void add(Solution value) {
			if (tail == null)
				head = tail = new ListNode(value);
			else {
				ListNode ln = new ListNode(value);
				tail.next = ln;
				tail = ln;
			}
		}


		public final void clear() {
			head = tail = null;
		}

		@Override
		public final Iterator<Solution> iterator() {
			iterator.reset(head);
			return iterator;
		}
	}

	private static class ListNode {
		Solution solution;
		ListNode next;

		private ListNode() {
		}

		private ListNode(Solution value) {
			this.solution = value;
		}
	}

	/**
	 * next() does not check for the end; callers must test hasNext first. remove() does nothing.
	 */
	private static class ListNodeIterator implements Iterator<Solution> {
		ListNode p;

		public void reset(ListNode head) {
			this.p = head;
		}

		@Override
		public boolean hasNext() {
			return p != null;
		}


		@Override
		public Solution next() {
			Solution el = p.solution;
			p = p.next;
			return el;
		}

		@Override
		public void remove() {
		}


	}

	public static class GroupifierHash implements GroupByHashtable {
		/**
		 * The length starts at 64 and only doubles, so it stays a power of two and hashCode &
		 * (length - 1) picks a valid bucket.
		 */
		Solution[] buckets = new Solution[64];
		int size = 0;
		ListNode firstNode;
		ListNode lastNode;
		ListNodeIterator iterator = new ListNodeIterator();

		public int getSize() {
			return size;
		}

		@Override
		public void add(Solution s) {
			final long m = s.getMultiplicity();
			int hashCode = 0;
			int bucketCount = buckets.length;
			// Combines bindings from last to first: shift left 15, OR with an arithmetic shift
			// right 17, then XOR the low 32 bits of the binding. For [1, 2], this gives 2, then
			// 65536 ^ 1 = 65537, which lands in bucket 65537 & 63 = 1.
			for (int i = s.size() - 1; i >= 0; i--) {
				hashCode = ((hashCode << 15) | (hashCode >> 17))
						^ ((int) s.get(i));
			}

			int bucket = hashCode & (bucketCount - 1);
			Solution b = buckets[bucket];
			boolean found = false;
			Solution t = b;
			// found is set on entry and cleared after each mismatch, so it stays true only when
			// the loop breaks on an equal solution.
			while (t != null) {
				found = true;
				if (s.equals(t)) {
					t.setMultiplicity(t.getMultiplicity() + m);
					break;
				}

				t = t.getNext();
				found = false;
			}

			if (!found) {
				// new group: store a copy of the solution
				s = s.copy();
				// The hash code is cached on the copy so grow() can rehash without recomputing it;
				// the copy goes to the head of its bucket chain.
				s.setCode(hashCode);
				s.setNext(b);
				buckets[bucket] = s;
				this.size++;

				// Records first-seen order; iteration follows this chain, not the buckets.
				ListNode ln = new ListNode();
				ln.solution = s;
				if (firstNode == null) {
					firstNode = lastNode = ln;
				} else {
					lastNode.next = ln;
					lastNode = ln;
				}

				// Grows once groups exceed 80% of the bucket count; with 64 buckets, the 52nd
				// group triggers it (52 > 51.2).
				if (this.size > (buckets.length * .8)) {
					grow();

				}
			}
		}

		/**
		 * Doubles the bucket array and relinks every stored solution by its cached code. Each
		 * chain is first copied into a LinkNodeList because setNext rewrites the link that walking
		 * the old chain depends on. The insertion-order chain is not changed.
		 */
		private void grow() {
			LinkNodeList copy = new LinkNodeList();
			Solution[] oldBuckets = buckets;
			this.buckets = new Solution[this.buckets.length << 1];
			for (int i = 0; i < oldBuckets.length; i++) {
				if (oldBuckets[i] == null)
					continue;

				copy.clear();
				copy.addAll(oldBuckets[i]);
				for (Solution s : copy) {

					int bucket = s.getCode() & (buckets.length - 1);
					s.setNext(buckets[bucket]);
					buckets[bucket] = s;
				}

			}

		}

		@Override
		public Iterator<Solution> iterator() {
			// Shares one iterator that every call resets to the first group.
			iterator.reset(firstNode);
			return iterator;
		}

	}

	public interface GroupByHashtable extends Iterable<Solution> {
		public void add(Solution value);
	}

	/**
	 * Relies on Solution equals and hashCode. put replaces the earlier entry with the new object,
	 * which then gets the summed multiplicity. Stored solutions are the input objects, not copies.
	 */
	public static class HashMapGroupByHashtable implements GroupByHashtable {
		private final Map<Solution, Solution> m = Maps.newHashMap();

		@Override
		public void add(Solution s) {
			Solution old = m.put(s, s);
			if (old != null) {
				s.setMultiplicity(old.getMultiplicity() + s.getMultiplicity());
			}
		}

		@Override
		public Iterator<Solution> iterator() {
			return m.values().iterator();
		}
	}
}
