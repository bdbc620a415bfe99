package com.clarkparsia.stardog.profiler;

import com.clarkparsia.common.base.Functions2;
import com.clarkparsia.common.base.Predicates2;
import com.clarkparsia.common.util.EnhancedProperties;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>A <tt>ProfilingTimeConstraints</tt> object constructs time constraints objects
 * from the profiling configuration and performs common time constraints operations
 * such as checking
 * that all the time constraints are met.</p>
 * 
 * @see QueryTestTimeConstraint
 */
public final class ProfilingTimeConstraints {
	
	/**
	 * The mapping from query names to the time constraints for each of them.
	 */
	private final Map<String,QueryTestTimeConstraint> mConstraints;
	
	/**
	 * The time constraints used when the query time constraint
	 * doesn't exist. Since it is required that all queries have
	 * a time constraint that either uses the value or this default one,
	 * this field is required.
	 */
	private final QueryTestTimeConstraint mDefaultConstraint;
	
	/**
	 * <p>Constructs the set of time constraints from the given configuration.</p>
	 * 
	 * @param config  the profiler configuration
	 */
	public ProfilingTimeConstraints(EnhancedProperties config) {
		// Select the time constraints from the properties
		// by selecting all properties with the time constraint prefix
		EnhancedProperties p = config.select(
			Predicates2.Strings.<String>withPrefix("time.constraint")
		).transformKeys(
			Functions2.Strings.substring("time.constraint.".length())		                                
		);
		
		try {
			// Keys have already lost the "time.constraint." prefix, so this reads
			// time.constraint.default. The catch turns a missing or non-integer value into
			// IllegalArgumentException.
			mDefaultConstraint = new QueryTestTimeConstraint(p.getPropertyAsInt("default"));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Missing or invalid \"time.constraint.default\" value in the config: " + e.getMessage());
		}

		mConstraints = Maps.newHashMap();
		
        Iterator<Object> aKeys = p.keySet().iterator();
		// Every selected key, including "default", becomes an entry here. A non-integer value here
		// throws NumberFormatException uncaught.
		while(aKeys.hasNext())
		{
			String query = aKeys.next().toString();
			QueryTestTimeConstraint constraint = new QueryTestTimeConstraint(p.getPropertyAsInt(query));
			mConstraints.put(query, constraint);
		}
	}
	
	/**
	 * <p>Returns a mapping from the query names to their time constraints.</p>
	 * 
	 * @return mapping from the query names to their time constraints
	 */
	public Map<String,QueryTestTimeConstraint> getConstraints() {
		// Returns the field itself, so changes made through it affect later lookups.
		return mConstraints;
	}
	
	/**
	 * <p>Returns the constraint of the specified query test.</p>
	 *
	 * @param theTest the specified query test
	 * @return theThe constraint for the specified query test
	 */
	public QueryTestTimeConstraint getConstraint(final QueryTest theTest) {
		// Use the query's own constraint if there is one;
		// otherwise fall back to the default constraint
		if (mConstraints.containsKey(theTest.getName())) {
			// The match is on the exact test name, so time.constraint.Query 1 applies to the test
			// named "Query 1".
			return mConstraints.get(theTest.getName());
		} else {
			return mDefaultConstraint;
		}
		
	}
	
	/**
	 * <p>Checks if the given query test exceeds its time constraint.</p>
	 *
	 * @param theQueryTest the time test to check
	 * @return True if the query test exceeds its time constraint, False otherwise
	 */
	public boolean checkConstraint(final QueryTest theQueryTest) {
		return getConstraint(theQueryTest).checkConstraint(theQueryTest);
	}

	@Override
	public String toString() {
		return "ProfilingTimeConstraints [mConstraints=" + mConstraints + "]";
	}	
}
