/*
 * Holds the state shared while rewritings are turned into plan nodes: a variable-info builder, an
 * index reader, that reader's mapping dictionary and a set of filtered long values. The getters
 * return the held objects themselves.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.PlanVarInfo;

final class RewritingToPlanNodeContext {

    /**
     * Callers all get this same builder, so changes made through it add up in one place.
     */
    private final PlanVarInfo.Builder mPlanVarInfoBuilder;
    private final MappingDictionary mDictionary;
    private final LongSet mFilteredValues;
    private final IndexReader mReader;

    RewritingToPlanNodeContext(final PlanVarInfo theVarInfo, final IndexReader theReader, final LongSet theFilteredValues) {
        // A new builder is started from the given PlanVarInfo.
        this(PlanVarInfo.builder(theVarInfo), theReader, theFilteredValues);
    }

    RewritingToPlanNodeContext(final PlanVarInfo.Builder theVarInfoBuilder, final IndexReader theReader, final LongSet theFilteredValues) {
        this.mPlanVarInfoBuilder = theVarInfoBuilder;
        this.mReader = theReader;
        // The dictionary is read from the reader once, here, so theReader must not be null.
        this.mDictionary = mReader.getMappings();
        this.mFilteredValues = theFilteredValues;
    }

    PlanVarInfo.Builder getPlanVarInfoBuilder() {
        return this.mPlanVarInfoBuilder;
    }

    MappingDictionary getDictionary() {
        return this.mDictionary;
    }

    LongSet getFilteredValues() {
        return this.mFilteredValues;
    }

    IndexReader getReader() {
        return mReader;
    }

}
