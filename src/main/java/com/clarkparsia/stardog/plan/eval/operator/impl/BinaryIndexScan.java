/*
 * Evaluates a triple pattern against one of the two-position index orders (the SP, SO and PO
 * families, each with reversed and context forms) and yields one solution per index entry. The
 * constructor maps the order onto a first and a second variable, records which of them matches the
 * join key, writes bound constants into the solution and picks one QuadScan subclass by which
 * positions are unbound and whether any name repeats. computeNext advances that scan, whose
 * bindQuad writes values and the entry's count into the same Solution object that is then
 * returned, so each result must be read before the next is requested. skipTo uses the join flags
 * to seek the quad iterator directly.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.MutableQuadImpl;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.spi.annotations.Nullable;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;

final class BinaryIndexScan extends AbstractIndexOperator {

	protected final Variable		mFirstVar;
	protected final Variable		mSecondVar;
	protected final Variable		mContextVar;
	/**
	 * True when the first variable's name equals the join key; QuadScan.skipTo then seeks on X
	 * using that name's value from the probe solution.
	 */
	protected boolean				mFirstVarInJoin	= false;
	protected boolean				mSecondVarInJoin = false;
	protected final IndexOrder	mOrder;

	/**
	 * Built lazily on the first getVars call and reused afterwards.
	 */
	private Collection<Integer>	varCache;

	/**
	 * Handed to the iterator builder to limit the scan to these contexts; when the context
	 * variable is bound, the assertion in the constructor expects exactly its index here.
	 */
	private long[]						contexts;
	private final QuadScan			scan;
	private final Solution			solution;

	/**
	 * Reusable seek key: X and Y are preset to the indexes of bound constants, and join positions
	 * are overwritten on each skip, so any other position stays 0.
	 */
	protected MutableQuadImpl		mSkipQuad = null;

	@Inject
	BinaryIndexScan(@Assisted IndexReader reader,
	                @Assisted Solution solution,
	                @Assisted IndexOrder order, 
	                @Assisted("joinKey") int joinKey,
	                @Assisted("subject") Variable subject,
	                @Assisted("predicate") Variable predicate,
	                @Assisted("object") Variable object,
	                @Nullable @Assisted("context") Variable context,
	                @Assisted long[] contexts)
		throws OperatorException {
		super(reader, new SortType(PlanUtil.determineSortKey(order, subject, predicate, object), true));
		
		this.solution = solution;
		
		Variable firstVar = null;
		Variable secondVar = null;
		// A joinKey of -1 means no join variable; e.g. joinKey 4 with a subject named 4 sets
		// subjectInJoin.
		boolean subjectInJoin = joinKey != -1 ? (joinKey == subject.getName()) : false;
		boolean predicateInJoin = joinKey != -1 ? (joinKey == predicate.getName()) : false;
		boolean objectInJoin = joinKey != -1 ? (joinKey == object.getName()) : false;

		// Reduces each order family to a (first, second) pair; for the SO family, first is the
		// object and second the subject, which createIterator swaps back when building the
		// iterator.
		switch (order) {
			case SP:
			case SPC:
			case PS:
			case PSC:
				firstVar = subject;
				secondVar = predicate;
				mFirstVarInJoin = subjectInJoin;
				mSecondVarInJoin = predicateInJoin;
				break;
			case SO:
			case SOC:
			case OS:
			case OSC:
				firstVar = object;
				secondVar = subject;
				mFirstVarInJoin = objectInJoin;
				mSecondVarInJoin = subjectInJoin;
				break;
			case PO:
			case POC:
			case OP:
			case OPC:
				firstVar = predicate;
				secondVar = object;
				mFirstVarInJoin = predicateInJoin;
				mSecondVarInJoin = objectInJoin;
				break;
			default:
				throw new AssertionError("Invalid binary order: " + order);
		}

		mOrder = order;

		mFirstVar = firstVar;
		mSecondVar = secondVar;

		mContextVar = context;

		this.contexts = contexts;

		// if context is bound, we shouldn't have any contexts other than whatever was bound
		assert mContextVar == null || !mContextVar.hasValue() || contexts.length == 1 && contexts[0] == mContextVar.getIndex();

		mSkipQuad = new MutableQuadImpl(0,0,0);

		if (mFirstVar.getValue() != null) {
			mSkipQuad.setX(mFirstVar.getIndex());
		}
		
		if (mSecondVar.getValue() != null) {
			mSkipQuad.setY(mSecondVar.getIndex());
		}

		// An unbound position whose name also names another position, including the context, can't
		// be matched by the index alone, so FilteringScan checks that those positions hold equal
		// values.
		if ((!subject.hasValue() && (subject.getName() == predicate.getName() ||
					subject.getName() == object.getName() ||
					(context != null && subject.getName() == context.getName()))) ||
				(!predicate.hasValue() && (predicate.getName() == subject.getName() ||
					predicate.getName() == object.getName() ||
					(context != null && predicate.getName() == context.getName()))) ||
				(!object.hasValue() && (object.getName() == subject.getName() ||
					object.getName() == predicate.getName() ||
					(context != null && object.getName() == context.getName()))) ||
			 (context != null && !context.hasValue() && 
			  (context.getName() == subject.getName() ||
			   context.getName() == predicate.getName() ||
			   context.getName() == object.getName()))) {
			scan = new FilteringScan(!mFirstVar.hasValue(), !mSecondVar.hasValue(), mContextVar != null && !mContextVar.hasValue() && mContextVar.getName() >= 0);
		}
		else if (firstVar.getName() < 0) {
			if (secondVar.getName() < 0) {
				if (mContextVar != null && mContextVar.getName() >= 0) {
					scan = new ContextScan();
				}
				else {
					scan = new EmptyBindingScan();
				}
			}
			else {
				if (mContextVar != null && mContextVar.getName() >= 0) {
					scan = new YContextScan();
				}
				else {
					scan = new YScan();
				}
			}
		}
		else if (secondVar.getName() < 0) {
			if (mContextVar != null && mContextVar.getName() >= 0) {
				scan = new XContextScan();
			}
			else {
				scan = new XScan();
			}
		}
		else {
			if (mContextVar != null && mContextVar.getName() >= 0) {
				scan = new SpoScan();
			}
			else {
				scan = new SpScan();
			}
		}

		// Bound values are written into the shared solution once here, so every solution returned
		// later carries them without per-entry work.
		bindConstants();
	}

	/**
	 * getSubject and getPredicate return the first and second variables, so these are the two
	 * scanned positions, not necessarily subject and predicate.
	 */
	private void bindConstants() {
		int sName = getSubject().getName();
		int pName = getPredicate().getName();
		int cName = getContext() != null ? getContext().getName() : -1;
		if (getSubject().hasValue() && sName != -1) {
			solution.set(sName, getSubject().getIndex());
		}
		if (getPredicate().hasValue() && pName != -1) {
			solution.set(pName, getPredicate().getIndex());
		}
		if (getContext() != null && getContext().hasValue() && cName != -1) {
			solution.set(cName, getContext().getIndex());
		}
	}

	@Override
	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public IndexOrder getIndexOrder() {
		return mOrder;
	}

	@Override
	public Variable getSubject() {
		return mFirstVar;
	}

	@Override
	public Variable getPredicate() {
		return mSecondVar;
	}

	@Override
	public Variable getObject() {
		// Only two positions plus context are tracked, so there is no third variable to report.
		return null;
	}

	@Override
	public Variable getContext() {
		return mContextVar;
	}

	@Override
	public Collection<Integer> getVars() {
		// Only unbound variables count; a bound first, second or context variable adds nothing.
		if (varCache == null) {
			varCache = Sets.newHashSet();
			if (mFirstVar != null && !mFirstVar.hasValue()) {
				varCache.add(mFirstVar.getName());
			}
			if (mSecondVar != null && !mSecondVar.hasValue()) {
				varCache.add(mSecondVar.getName());
			}
			if (mContextVar != null && !mContextVar.hasValue()) {
				varCache.add(mContextVar.getName());
			}
		}
		return varCache;
	}

	@Override
	public String toString() {
		return "BinaryIndexScan(order=" + mOrder +
			", first=" + mFirstVar + 
			", second=" + mSecondVar + 
			(mContextVar != null ? ", context=" + mContextVar : "") + ")";
	}

	@Override
	protected Solution computeNext()
		throws OperatorException {
		if (!scan.hasNext()) {
			return endOfData();
		}

		// The scan writes the entry's bindings and multiplicity into the shared solution, which is
		// returned as is.
		scan.next();

		return solution;
	}

	/**
	 * Returns the first solution that compares at or after sol, or null when none remains. If the
	 * peeked solution already qualifies it is consumed and returned; without a join variable the
	 * generic skip in the superclass is used; otherwise the quad iterator seeks on the join
	 * values.
	 */
	@Override
	public Solution skipTo(Solution sol, SolutionComparator comp)
		throws OperatorException {
		if (!hasNext()) {
			return null;
		}

		Solution cur = peek();

		// if cur is >= sol, then skip isn't necessary
		if (comp.compare(cur, sol) >= 0) {
			if (hasNext()) {
				next();
			}
			return cur;
		}

		if (!mFirstVarInJoin && !mSecondVarInJoin) {
			// do normal skip
			return super.skipTo(sol, comp);
		}

		// skip directly on the underlying quad iterator using the join variables
		Solution scanSol = scan.skipTo(sol);

		// On null the operator is marked ended; otherwise next() steps past the element buffered
		// by peek, which, being the shared solution, now holds the values from the skipped-to
		// quad.
		if (scanSol == null) {
			endOfData();
		}
		else {
			next();
		}

		return scanSol;
	}

	private SkippingIterator<Quad> createIterator()
		throws OperatorException {
		IteratorBuilder builder = IteratorBuilder.create(getConnection(), mOrder);
		// For SO-family orders the first variable holds the object, so the builder gets the
		// subject index first and the object index second.
		boolean firstIsO = mOrder == IndexOrder.SO || mOrder == IndexOrder.OS || mOrder == IndexOrder.SOC || mOrder == IndexOrder.OSC;
		if (firstIsO) {
			builder.first(mSecondVar.getIndex()).second(mFirstVar.getIndex());
		}
		else {
			builder.first(mFirstVar.getIndex()).second(mSecondVar.getIndex());
		}
		builder.contexts(contexts);
		return builder.iterator();
	}

	/**
	 * Rejects quads where positions sharing a name hold different values; e.g. first and second
	 * both named 3 with X=5 and Y=7 fails the first check and returns false.
	 */
	private class QuadFilter implements Predicate<Quad> {

		@Override
		public boolean apply(Quad quad) {
			int firstName = mFirstVar.getName();
			int secondName = mSecondVar.getName();
			int contextName = mContextVar == null ? -1 : mContextVar.getName();
			if (!mFirstVar.hasValue()) {
				if (firstName == secondName & quad.getX() != quad.getY())
					return false;
				if (firstName == contextName & quad.getX() != quad.getContext())
					return false;
			}
			if (!mSecondVar.hasValue()) {
				if (secondName == firstName & quad.getY() != quad.getX())
					return false;
				if (secondName == contextName & quad.getY() != quad.getContext())
					return false;
			}
			if (mContextVar != null && !mContextVar.hasValue()) {
				if (contextName == firstName & quad.getContext() != quad.getX())
					return false;
				if (contextName == secondName & quad.getContext() != quad.getY())
					return false;
			}

			return true;
		}
	}

	/**
	 * Base of all scans: each owns an iterator from createIterator, sets the multiplicity from the
	 * quad's Z, and leaves the variable binding to bindQuad.
	 */
	private abstract class QuadScan extends Scan<Quad> {

		protected QuadScan()
			throws OperatorException {
			super(createIterator(), BinaryIndexScan.this.solution);
		}

		@Override
		public void set(Quad nx) {
			solution.setMultiplicity(nx.getZ());
			bindQuad(nx);
		}
		
		protected abstract void bindQuad(Quad nx);

		@Override
		protected Solution skipTo(Solution sol)
			throws OperatorException {

			if (mFirstVarInJoin) {
				mSkipQuad.setX(sol.get(mFirstVar.getName()));
			}

			if (mSecondVarInJoin) {
				mSkipQuad.setY(sol.get(mSecondVar.getName()));
			}

			// Any position not in the join keeps its preset value in the seek key; a null from the
			// iterator means no quad at or after that key.
			return setNullableSolution(mIter.skipTo(mSkipQuad));
		}
	}
	
	/**
	 * Binds only unbound positions and only for quads that pass QuadFilter; a rejected quad still
	 * yields the solution, but with multiplicity 0.
	 */
	private class FilteringScan extends QuadScan {

		private Predicate<Quad> filter = new QuadFilter();
		private final boolean bindFirst;
		private final boolean bindSecond;
		private final boolean bindContext;

		private FilteringScan(boolean bindFirst, boolean bindSecond, boolean bindContext)
			throws OperatorException {
			super();
			this.bindFirst = bindFirst;
			this.bindSecond = bindSecond;
			this.bindContext = bindContext;
		}
		
		@Override
		protected void bindQuad(Quad nx) {
			if (filter.apply(nx)) {
				if (bindFirst) {
					solution.set(mFirstVar.getName(), nx.getX());
				}
				if (bindSecond) {
					solution.set(mSecondVar.getName(), nx.getY());
				}
				if (bindContext) {
					solution.set(mContextVar.getName(), nx.getContext());
				}
			}
			else {
				// quads rejected by the filter contribute nothing
				solution.setMultiplicity(0);
			}
		}
	}
	
	/**
	 * Used when neither position nor the context has a non-negative name, so each entry only
	 * updates the multiplicity.
	 */
	private class EmptyBindingScan extends QuadScan {

		protected EmptyBindingScan()
			throws OperatorException {
			super();
		}
		
		@Override
		public void bindQuad(Quad nx) {
			
		}
	}
	
	private class XScan extends QuadScan {

		protected XScan() throws OperatorException {
			super();
		}

		@Override
		protected void bindQuad(Quad nx) {
			solution.set(mFirstVar.getName(), nx.getX());
		}
		
	}
	
	private class YScan extends QuadScan {

		protected YScan() throws OperatorException {
			super();
		}

		@Override
		public void bindQuad(Quad nx) {
			solution.set(mSecondVar.getName(), nx.getY());
		}
		
	}
	
	private class ContextScan extends QuadScan {

		protected ContextScan() throws OperatorException {
			super();
		}

		@Override
		public void bindQuad(Quad nx) {
			solution.set(mContextVar.getName(), nx.getContext());
		}
		
	}

	/**
	 * Binds first, second and context; chosen when all three names are non-negative and none
	 * repeat.
	 */
	private class SpoScan extends QuadScan {

		protected SpoScan() throws OperatorException {
			super();
		}

		@Override
		public void bindQuad(Quad nx) {
			solution.set(mFirstVar.getName(), nx.getX());
			solution.set(mSecondVar.getName(), nx.getY());
			solution.set(mContextVar.getName(), nx.getContext());
		}
		
	}
	
	private class SpScan extends QuadScan {

		protected SpScan() throws OperatorException {
			super();
		}

		@Override
		public void bindQuad(Quad nx) {
			solution.set(mFirstVar.getName(), nx.getX());
			solution.set(mSecondVar.getName(), nx.getY());
		}
	}

	private class XContextScan extends QuadScan {

		protected XContextScan() throws OperatorException {
			super();
		}

		@Override
		public void bindQuad(Quad nx) {
			solution.set(mFirstVar.getName(), nx.getX());
			solution.set(mContextVar.getName(), nx.getContext());
		}
	}

	private class YContextScan extends QuadScan {

		protected YContextScan() throws OperatorException {
			super();
		}

		@Override
		public void bindQuad(Quad nx) {
			solution.set(mSecondVar.getName(), nx.getY());
			solution.set(mContextVar.getName(), nx.getContext());
		}
	}
}
