/*
 * Reports a term, its index, its adornment type and whether it is bound.
 */
package com.clarkparsia.stardog.reasoning.qsq;

import com.clarkparsia.blackout.Term;

public interface AdornmentCursor {

    public Term getTerm();
    public int getIndex();
    public AdornmentType getAdornment();
    public boolean isBound();
}
