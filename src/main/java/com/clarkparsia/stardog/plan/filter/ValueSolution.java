/*
 * Pairs an evaluation Solution with the MappingDictionary that maps its long ids to RDF Values, so
 * filter expressions can read bindings by position. set swaps both in place, which lets one
 * instance be reused across solutions. Equality and hashing consider only the Solution, never the
 * dictionary.
 */
package com.clarkparsia.stardog.plan.filter;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.common.base.Copyables;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.common.base.Objects;

import org.openrdf.model.Value;

public final class ValueSolution implements Copyable<ValueSolution> {
	
	private Solution solution;
	
	private MappingDictionary dictionary;
	
	public ValueSolution(final Solution solution, final MappingDictionary dictionary) {
		this.solution = solution;
		this.dictionary = dictionary;
	}
	
	public ValueSolution() {
		this.solution = null;
		this.dictionary = null;
	}
	
	/**
	 * Used by copy: the solution goes through Copyables.copy, while the dictionary reference is
	 * shared with the source.
	 */
	ValueSolution(final ValueSolution solution) {
		this.solution = Copyables.copy(solution.solution);
		this.dictionary = solution.dictionary;
	}
	
	public MappingDictionary getDictionary() {
		return dictionary;
	}
	
	public void set(final Solution solution, final MappingDictionary dictionary) {
		this.solution = solution;
		this.dictionary = dictionary;
	}
	
	public String toString() {
		if (solution == null) {
			return "[]";
		}
		
		return solution.toString();
	}
	
	/**
	 * An index at or past size() counts as unbound. With three bindings, get(3) returns
	 * VALUE_NOT_BOUND without touching the dictionary.
	 */
	public Value get(final int index) {
		if (this.solution.size() > index) {
			return dictionary.getValue(solution.get(index));
		} else {
			return ValueProviders.VALUE_NOT_BOUND;
		}
	}
	
	/**
	 * An empty wrapper reports a multiplicity of zero.
	 */
	public long getMultiplicity() {
		return solution == null 
				? 0L
				: solution.getMultiplicity();
	}
	
	public long getIndex(final int index) {
		return this.solution.get(index);
	}

    public int size() {
        return this.solution.size();
    }
    
    @Override
	public ValueSolution copy() {
		return new ValueSolution(this);
	}
    
    @Override
    public int hashCode() {
		return this.solution == null ? 0 : this.solution.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || (getClass() != obj.getClass()))
			return false;
		
		ValueSolution other = (ValueSolution)obj;
		return Objects.equal(this.solution, other.solution);
	}
	
}
