package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.JoinOperator;
import com.clarkparsia.stardog.plan.eval.operator.OpVarsCollector;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionList;
import com.clarkparsia.stardog.plan.eval.operator.SolutionListBuilderFactory;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueSolution;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * Merge join of two operators whose solutions are ordered on the join key.
 */
final class MergeJoinOp implements JoinOperator {
	/**
	 * Init runs initialize() on the first pull. Next merges the two inputs. Cross walks the
	 * buffered right group for the current left solution. Outer emits left solutions with no
	 * partner. Done is final: hasNext() returns false from then on.
	 */
	private enum MergeState {
		Init, Next, Cross, Outer, Done
	}

	private MergeState state;
	private final int joinKey;
	
	/**
	 * A comparator between solutions . Useful for skipping operations
	 */
	private final SolutionComparator comparator;
	private Solution leftSolution = null;
	private Solution rightSolution = null;
	private long leftKey = 0L;
	private long rightKey = 0L;
	private SolutionList group;
	private Iteration<Solution, OperatorException> groupIterator;
	private boolean matched = false;
	private boolean singleVarJoin = false;
	
	private final boolean outer;
	private final ValueProvider condition;

	private final IndexReader reader;
	private final Solution joinSolution;
	private final Operator leftArg;
	private final Operator rightArg;
	
	/**
	 * Factory for creating new solution lists on demand
	 */
	private final SolutionListBuilderFactory listBuilderFactory;
	
	/**
	 * Buffered next solution.
	 */
	private Solution buffered = null;

	MergeJoinOp(final IndexReader theReader, final Solution theJoinSolution, final Operator theLeftArg, final Operator theRightArg,
						final int theJoinKey, final SolutionListBuilderFactory theListBuilderFactory) {
		this(theReader, theJoinSolution, theLeftArg, theRightArg, false, null, theJoinKey, theListBuilderFactory);
	}
	
	MergeJoinOp(final IndexReader theReader, 
				final Solution theJoinSolution, final Operator theLeftArg, final Operator theRightArg, boolean isOuter,
				final ValueProvider theCondition, final int theJoinKey, final SolutionListBuilderFactory theListBuilderFactory) {
		reader = theReader;
		joinSolution = theJoinSolution;
		leftArg = theLeftArg;
		rightArg = theRightArg;
		outer = isOuter;
		condition = theCondition;
		listBuilderFactory = theListBuilderFactory;
		joinKey = theJoinKey;
		comparator = new SolutionComparator(joinKey);
	
		state = MergeState.Init;
		Collection<?> joinVars = Sets.newHashSet();
		
		// The join variables are those the two inputs share. With a null input the set stays empty
		// and singleVarJoin is false.
		if (leftArg != null && rightArg != null) {
			//compute the number of join variables
			joinVars = OpVarsCollector.getAllVars(leftArg);
			joinVars.retainAll(OpVarsCollector.getAllVars(rightArg));
		}
		
		// True only when exactly one variable is shared. initialize() computes this again before
		// the first merge.
		singleVarJoin = joinVars.size() == 1;
	}

	@Override
	public ValueProvider getCondition() {
		return this.condition;
	}

	@Override
	public boolean isOuter() {
		return outer;
	}

	@Override
	public Operator getLeftArg() {
		return leftArg;
	}

	@Override
	public Operator getRightArg() {
		return rightArg;
	}

	/**
	 * Output follows the order of the left input, since the left side drives the merge.
	 */
	@Override
	public SortType getSortType() {
		return leftArg.getSortType();
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "MergeJoin("
			   + "key=" + joinKey
					   + (isOuter() ? " outer" : "") 
					   + (condition != null ? ", " + condition : "")
			   + ")";
	}

	/**
	 * Moves to the next solution of the left input; clears the left solution and key
	 * when the left input is exhausted.
	 */
	private void advance() throws OperatorException {
		if (!leftArg.hasNext()) {
			//no more left
			leftSolution = null;
			leftKey = 0L;
			return;
		}
		
		// matched is reset only when a new left solution is read. When the left input runs out, it
		// keeps its last value.
		matched = false;
		
		leftSolution = leftArg.next();
		leftKey = leftSolution.get(joinKey);
	}
	
	/**
	 * Return the next joined solution or null if no more exist.
	 * 	
	 * @throws OperatorException 
	 */
	public Solution nextCrossMatch() throws OperatorException {
		boolean accepted = false;
		// Without a condition the left side always advances once the group is exhausted. With a
		// condition, an outer join may instead return an unmatched left solution.
		boolean advance = condition == null;
		
		while (leftSolution != null && leftKey == leftSolution.get(joinKey)) {
			if (!groupIterator.hasNext()) {
				// close the exhausted group iterator before the group is iterated again
				groupIterator.close();
				
				// This local shadows the field. It keeps the key from before advancing, to tell
				// whether the next left solution falls in the same group.
				long joinKey = this.leftKey;

				if (outer) {
					if (accepted) {
						if (advance) {
							advance();
						}
						else if (!matched) {
							return leftSolution;
						}
						else {
							advance();
						}
					}
					else {
						advance();	
					}
				}
				else {
					advance();	
				}
				
				// If the next left solution has the same key, the whole right group is replayed
				// against it. That is why the group is buffered in a list rather than streamed.
				if (this.leftKey == joinKey && leftSolution != null) {
					// if we're still in the same group
					// repeatedly return the whole group
					groupIterator = group.iteration();
				}
				else {
					// Advance to the next group below
					break;
				}
			}
			
			Solution s2 = groupIterator.next();
			
			//this is a cross product of the two groups
			boolean result = false;
			
			// Here the right solution's value holds its join key, set by collectGroup(). Zero
			// means unbound and joins with anything. Example: left 5 with right 5 joins, left 5
			// with right 0 joins, left 0 with right 7 joins.
			if (singleVarJoin) {
				long leftValue = leftKey;
				long rightValue = s2.getValue();
				
				//either the join var is bound and equal in both solutions,
				//or it's unbound in either of them
				result = 	(leftValue == rightValue && leftValue != 0) || rightValue == 0L || leftValue == 0L;
				
				if (result) {
					joinSolution.setJoin(leftSolution, s2);
				}
			}
			else {
				result = joinSolution.join(leftSolution, s2);	
			}
			
			// The condition is checked only for outer joins. For inner joins the join result alone
			// decides.
			if (result && (!outer || condition == null || matchesCondition(joinSolution))) {
				matched = true;
				
				return joinSolution;
			}
			else {
				accepted = result;
				advance = condition == null;
				
				// In an outer join, a left solution that matched nothing in its group is returned
				// once, unextended.
				if (outer && !groupIterator.hasNext() && !matched) {
					return leftSolution;
				}
			}
		}
		
		// exhausted the group on the left, move on to the next group
		state = MergeState.Next;
		
		return null;
	}
	
	/**
	 * Returns a copy of the current left solution and advances the left input;
	 * switches back to {@link MergeState#Next} when the join key changes.
	 * 
	 * @return the copied left solution, or null if the left input is exhausted
	 */
	private Solution nextOuter() throws OperatorException {
		if (leftSolution != null) {
			// The copy is taken before advance() replaces leftSolution.
			Solution result = leftSolution.copy();
			
			advance();
			
			// Stays in Outer while the next left solution has the same key. sameJoinKey() is false
			// once the left input is exhausted.
			if (!sameJoinKey(joinKey, leftSolution, result)) {
				state = MergeState.Next;
			}
			
			return result;
		}
		else {
			state = MergeState.Next;
			
			return null;
		}
	}
	
	private boolean matchesCondition(final Solution theSolution) {
		if (condition == null) {
			return true;
		}
		else {
			// The condition sees the joined solution through the reader's mappings. An evaluation
			// error counts as no match.
			condition.setSolution(new ValueSolution(theSolution, reader.getMappings()));			
			
			try {
				return condition.isTrue();
			} 
			catch (ValueProviderException e) {
				return false;
			}
		}
	}
	
	@Override
	public Solution peek() throws OperatorException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		return buffered;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Solution next() throws OperatorException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		Solution result = buffered;
		buffered = null;
		
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() throws OperatorException {
		if (state == MergeState.Done) {
			return false;
		}

		// Holds at most one solution ahead. peek() and next() both rely on this buffer.
		if (buffered == null) {
			buffered = nextSolution();	
		}
		
		return buffered != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws OperatorException {
		if (groupIterator != null) {
			groupIterator.close();
		}
		leftArg.close();
		rightArg.close();
	}

	/**
	 * Return the next joined solution or null if no more exist.
	 *
	 * @return
	 * @throws OperatorException
	 */
	protected Solution nextSolution() throws OperatorException {
		if (state == MergeState.Init) {
			initialize();
		}

		// cross
		if (state == MergeState.Cross) {
			Solution solution = nextCrossMatch();

			if (solution != null) { //left stays the same and right advances through the group
				return solution;
			}
			// otherwise state will be Next
		} else if (state == MergeState.Outer) {
			Solution solution = nextOuter();

			if (solution != null) {
				return solution;
			}
		}

		// merge the two inputs until one of them is exhausted
		if (state == MergeState.Next) {
			while (leftSolution != null & rightSolution != null) {
				Solution s1 = leftSolution;
				Solution s2 = rightSolution;

				// A zero (unbound) key on either side compares as equal, so it joins with any
				// group. The branches below test for exactly 1 and -1, so the comparator is
				// expected to return only -1, 0 or 1.
				int compare = leftKey == 0L || rightKey == 0L ? 0 : comparator.compare(s1,s2);
				
				if (compare == 0) {
					// s1 and s2 have the same key
					// find the group on the right
					// save the current solution in rightSolution & rightKey
					SolutionList.Builder builder = listBuilderFactory.create();
					
					// The previous group's iterator is closed before it is replaced.
					if (groupIterator != null) {
						groupIterator.close();
					}
					
					// This reads the right input past the group. rightSolution is left on the last
					// solution read.
					collectGroup(rightArg, builder);

					group = builder.build();
					groupIterator = group.iteration();

					state = MergeState.Cross;
					matched = false;

					Solution solution = nextCrossMatch();

					if (solution != null) { //left stays the same and right advances through the group
						return solution;
					}
				}
				else if (compare == 1) {
					// s1 key > s2 key
					// advance the right to s1
					advanceRightTo(s1);
				}
				else if (compare ==-1) {
					// In an outer join, a left solution below the current right key has no partner
					// and is emitted as it stands.
					if (!isOuter()) {
						advanceLeftTo(s2);
					} else {
						Solution solution = s1.copy();
						advance();
						return solution;
					}
				}
			}
			
			// exhausted one of two branches above
			// we still need to finish the left-outer branch before we're done
			if (isOuter() && leftSolution != null) {
				// After either input runs out, an outer join still drains the remaining left
				// solutions.
				state = MergeState.Outer;
				
				Solution solution = nextOuter();
					
				if (solution != null) {
					return solution;
				}
			}
		}

		state = MergeState.Done;
		
		return null;
	}

	/**
	 * The merge join can be initialized by setting the first solutions from both
	 * arguments
	 * @throws OperatorException 
	 */
	private void initialize() throws OperatorException {
		Collection<?> joinVars = OpVarsCollector.getAllVars(getLeftArg());
		joinVars.retainAll(OpVarsCollector.getAllVars(getRightArg()));

		singleVarJoin = joinVars.size() == 1;
			
		// Both inputs empty gives Done. An empty right side gives Outer for an outer join and Done
		// otherwise. An empty left side gives Done.
		if (!leftArg.hasNext() && !rightArg.hasNext()) {
			state = MergeState.Done;
		}
		// Special condition: if left is not empty but right is & the join is outer
		else if (leftArg.hasNext() && !rightArg.hasNext() && outer) {
			state = MergeState.Outer;
			advanceLeftTo(null);
		}
		else if (leftArg.hasNext() && rightArg.hasNext()) {
			prepare();	
		} 
		else {
			state = MergeState.Done;
		}
	}

	/**
	 * Assumes that neither op is empty
	 * @throws OperatorException 
	 */
	private void prepare() throws OperatorException {
		advanceLeftTo(null);
		advanceRightTo(null);
		state = MergeState.Next;
	}
	
	/**
	 * Collect a group of rows having the same values for join keys
	 * and put into solution list.
	 * 
	 * @param theArg
	 * @param theBuilder
	 * @throws OperatorException 
	 */
	private void collectGroup(final Operator theArg, final SolutionList.Builder theBuilder) throws OperatorException {
		Solution afterGroup = null;
		Solution curr = rightSolution;
		
		// The group starts at the current right solution. A multiplicity of zero or less ends it.
		long rightMult = curr.getMultiplicity();

		while (true) {
			if (rightMult <= 0L) {
				break;
			}

			Solution copy = curr.copy();
			// The group copy carries the join key as its value, which the single-variable test
			// reads back.
			copy.setValue(rightKey);
			theBuilder.add(copy);
			
			rightMult = 0L;
			
			//skip solutions with zero multiplicity, remembering the last one read
			while (rightMult == 0L && theArg.hasNext()) {
				Solution next = theArg.next();
				
				afterGroup = next;
				
				rightMult = next.getMultiplicity();	
			}

			// The group grows while the next positive-multiplicity solution has the same key.
			if (rightMult > 0L && afterGroup != null && copy.getValue() == afterGroup.get(joinKey)) {
				// found the next solution with the same join key
				// keep adding to this group
				curr = afterGroup;
			}
			else {
				// no more
				break;
			}
		}
		
		if (afterGroup != null) {
			// move the right side to the last solution read
			rightSolution = afterGroup;
			rightKey = rightSolution.get(joinKey);
		}
	}
	
	/**
	 * Advance the left input, skipping to the given solution if it is not null
	 * 
	 * @param solution
	 * @throws OperatorException 
	 */
	private void advanceLeftTo(final Solution solution) throws OperatorException {
		// A null target takes the next left solution with positive multiplicity, or null if there
		// is none.
		if (solution == null) {
			Solution temp = null;

			while (leftArg.hasNext()) {
				temp = leftArg.next();
				
				if (temp != null && temp.getMultiplicity() > 0L) {
					break;
				}
			}
			
			if (temp == null || temp.getMultiplicity() == 0L) {
				leftSolution = null;
			}
			else {
				leftSolution = temp;
				leftKey = leftSolution.get(joinKey);
			}
		}
		else if (leftSolution != null && leftKey != leftSolution.get(joinKey)) {
			leftKey = leftSolution.get(joinKey);
			return;
		}
		else {
			if (!leftArg.hasNext()) {
				leftSolution = null;
				return;
			}

			Solution solution1 = leftArg.skipTo(solution, comparator);

			if ((solution1 == null || solution1.getMultiplicity() == 0L) && !leftArg.hasNext()) {
				leftSolution = null;
			} else {
				leftSolution = solution1;
				leftKey = leftSolution.get(joinKey);
			}
		}
	}

	/**
	 * Mirrors advanceLeftTo() for the right input.
	 */
	private void advanceRightTo(final Solution solution) throws OperatorException {
		if (solution == null) {
			Solution temp = null;

			while (rightArg.hasNext()) {
				temp = rightArg.next();
				
				if (temp != null && temp.getMultiplicity() > 0L) {
					break;
				}
			}
			
			if (temp == null || temp.getMultiplicity() == 0L) {
				rightSolution = null;
				return;
			}
			
			rightSolution = temp;
			rightKey = rightSolution.get(joinKey);
		}
		else if (rightSolution != null && rightKey != rightSolution.get(joinKey)) {
			rightKey = rightSolution.get(joinKey);
		}
		else if (rightArg.hasNext()) {
			Solution solution1 = rightArg.skipTo(solution, comparator);

			if ((solution1 == null || solution1.getMultiplicity() == 0L) && !rightArg.hasNext()) {
				rightSolution = null;
				return;
			}
			
			rightSolution = solution1;
			rightKey = rightSolution.get(joinKey);
		}
		else {
			rightSolution = null;
		}
	}
	
	/**
	 * Returns false when the first solution is null. The second solution must not be null.
	 */
	private static boolean sameJoinKey(final int theJoinKey, final Solution theFirst, final Solution theSecond) {
		return theFirst != null && theSecond.get(theJoinKey) == theFirst.get(theJoinKey);
	}
	
	/**
	 * As a merge join, can avoid scanning if possible (join key matches, new key is larger).
	 * 
	 */
	@Override
	public Solution skipTo(final Solution theTo, final SolutionComparator theComparator) throws OperatorException {
		// A buffered solution at or after the target is handed out directly.
		if (buffered != null && theComparator.compare(theTo, buffered) <= 0) {
			Solution result = buffered;
			
			buffered = null;
			
			return result;
		}
		
		// Skipping through the left input is possible only while merging on the same join key.
		// Otherwise the operator scans.
		if (state == MergeState.Next && joinKey == theComparator.getJoinKey()) {
			if (leftSolution != null && theComparator.compare(theTo, leftSolution) <= 0) {
				buffered = null;
				return nextSolution();
			}
			else {
				buffered = null;
				state = MergeState.Next;
				leftSolution = getLeftArg().skipTo(theTo, theComparator);
				leftKey = leftSolution == null ? 0L : leftSolution.get(joinKey);
				
				return nextSolution();
			}
		}
		else {
			//if cannot skip for some reason
			return scanTo(theTo, theComparator);
		}
	}
	
	/**
	 * Reads forward to the first solution at or after the target. A non-positive multiplicity
	 * stops the scan, and the operator ends in Done.
	 */
	private Solution scanTo(final Solution theTo, final SolutionComparator theComparator) throws OperatorException {
		while (hasNext()) {
			Solution next = next();
			
			if (next.getMultiplicity() <= 0L) {
				break;
			}
			else if (theComparator.compare(next, theTo) >= 0) {
				return next;
			}
		}
		
		state = MergeState.Done;
		
		return null;
	}
}
