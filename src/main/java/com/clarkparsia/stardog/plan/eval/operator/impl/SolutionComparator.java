/*
 * Orders solutions by the signed long value at one variable, placing any non-zero value before a
 * zero value.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.plan.eval.operator.Solution;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Used to compare Solution objects based on a single sort key.
 */
public final class SolutionComparator implements Serializable, Comparator<Solution> {
    private final int joinKey;

    public SolutionComparator(int joinKey) {
        this.joinKey = joinKey;
    }

    public int getJoinKey() {
        return joinKey;
    }

    @Override
    public int compare(Solution lhs, Solution rhs) {
        long val1 = lhs.get(joinKey);
        long val2 = rhs.get(joinKey);
        
        // When both values are non-zero they compare numerically, so 3 comes before 7. With 5 and
        // 0 the 5 sorts first, and two zeros compare as equal.
        if(val1 != 0 & val2 != 0) {
            return val1 < val2 ? -1 : val1 == val2 ? 0 : 1;
        }
        else if (val1 != 0) {
            return -1;
        }
        else if (val2 != 0) {
            return 1;
        }
        return 0;
    }
}
