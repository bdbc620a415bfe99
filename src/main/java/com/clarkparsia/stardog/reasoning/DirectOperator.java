package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.impl.AbstractOperator;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.SetMultimap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openrdf.model.URI;

/**
 * Evaluates a direct subclass or subproperty pattern. The asserted edges of the predicate in the
 * node's graphs are read from the index; y is a direct parent of x when x reaches y, y does not
 * reach x, and no other parent z of x (not equivalent to y) lies between them. Each pair extends a
 * copy of the input solution, binding the unbound subject and object variables.
 */
final class DirectOperator extends AbstractOperator {

	private final PropertyFunctionPlanNode mNode;
	private final Solution mInput;
	private final URI mPredicate;
	private Iterator<Solution> mResults;

	DirectOperator(final IndexReader theReader, final PropertyFunctionPlanNode theNode, final Solution theInput, final URI thePredicate) {
		super(theReader);
		mNode = theNode;
		mInput = theInput;
		mPredicate = thePredicate;
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (mResults == null) {
			mResults = evaluate().iterator();
		}
		return mResults.hasNext() ? mResults.next() : endOfData();
	}

	private List<Solution> evaluate() {
		final List<Solution> aResults = Lists.newArrayList();
		final long aPredId = getConnection().getMappings().getID(mPredicate);
		if (aPredId < 0 || mNode.getSubjects().isEmpty() || mNode.getObjects().isEmpty()) {
			return aResults;
		}

		final Variable aSubjVar = mNode.getSubjects().get(0);
		final Variable aObjVar = mNode.getObjects().get(0);

		final SetMultimap<Long, Long> aEdges = HashMultimap.create();
		for (SkippingIterator aQuads = IndexUtils.selectIterator(getConnection(), IndexOrder.PSOC).second(aPredId)
		                                         .contexts(mNode.getNamedGraphs()).iterator(); aQuads.hasNext(); ) {
			final Quad aQuad = (Quad) aQuads.next();
			aEdges.put(aQuad.getX(), aQuad.getZ());
		}

		final Set<Long> aSubjects = boundValue(aSubjVar) != null
		                            ? Sets.newHashSet(boundValue(aSubjVar))
		                            : Sets.newHashSet(aEdges.keySet());
		final Long aObject = boundValue(aObjVar);

		for (long aSub : aSubjects) {
			for (long aSuper : directParents(aSub, aEdges)) {
				if (aObject != null && aObject != aSuper) {
					continue;
				}
				final Solution aSolution = mInput.copy();
				if (!aSubjVar.hasValue()) {
					aSolution.set(aSubjVar.getName(), aSub);
				}
				if (!aObjVar.hasValue()) {
					aSolution.set(aObjVar.getName(), aSuper);
				}
				aResults.add(aSolution);
			}
		}
		return aResults;
	}

	/**
	 * The id of a variable bound in the node or in the input solution, or null when unbound.
	 */
	private Long boundValue(final Variable theVar) {
		if (theVar.hasValue()) {
			return theVar.getIndex();
		}
		final long aId = mInput.get(theVar.getName());
		return aId == 0 ? null : aId;
	}

	private static Set<Long> reachable(final long theStart, final SetMultimap<Long, Long> theEdges) {
		final Set<Long> aSeen = Sets.newHashSet();
		final Deque<Long> aQueue = new ArrayDeque<Long>(theEdges.get(theStart));
		while (!aQueue.isEmpty()) {
			final long aNext = aQueue.poll();
			if (aSeen.add(aNext)) {
				aQueue.addAll(theEdges.get(aNext));
			}
		}
		return aSeen;
	}

	private static Set<Long> directParents(final long theSub, final SetMultimap<Long, Long> theEdges) {
		// strict ancestors: reachable, but not equivalent to the subject
		final Set<Long> aAncestors = Sets.newHashSet();
		for (long aAnc : reachable(theSub, theEdges)) {
			if (aAnc != theSub && !reachable(aAnc, theEdges).contains(theSub)) {
				aAncestors.add(aAnc);
			}
		}

		final Set<Long> aDirect = Sets.newHashSet();
		for (long aCandidate : aAncestors) {
			boolean aIsDirect = true;
			for (long aOther : aAncestors) {
				if (aOther != aCandidate && reachable(aOther, theEdges).contains(aCandidate)
				    && !reachable(aCandidate, theEdges).contains(aOther)) {
					aIsDirect = false;
					break;
				}
			}
			if (aIsDirect) {
				aDirect.add(aCandidate);
			}
		}
		return aDirect;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
	}
}
