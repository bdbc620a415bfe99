/*
 * Walks an OpenRDF query algebra tree and gives each variable name a dense integer id, recording
 * in a PlanVarInfo builder which ids occur as subject, predicate, object or context of statement
 * patterns, which are projected, and which are bound by extensions or plain variable nodes.
 * buildInfo resets the id map and the builder, visits the expression, then attaches the name-to-id
 * map before building. Ids are handed out in first-seen order from zero, and a name keeps one id
 * for the whole walk.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.collect.Maps;

import java.util.Map;

import org.openrdf.query.algebra.ArbitraryLengthPath;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.MultiProjection;
import org.openrdf.query.algebra.Projection;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.ProjectionElemList;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;

/**
 * <p>Builds variable index information for a TupleExpr in a query plan.</p>
 */
public final class TupleExprVarInfoBuilder extends QueryModelVisitorBase<Exception> {


    private PlanVarInfo.Builder varInfoBuilder = PlanVarInfo.builder();

    private Map<String, Integer> varIndexes = Maps.newHashMap();

    public PlanVarInfo buildInfo(final TupleExpr expr) throws Exception {
        // Both fields are replaced for each call so that ids from an earlier expression do not
        // carry over; two concurrent calls on one instance would share them.
        varInfoBuilder = PlanVarInfo.builder();
        varIndexes = Maps.newHashMap();
        expr.visit(this);
        varInfoBuilder.setVarIndexLookup(varIndexes);
        return varInfoBuilder.build();
    }

    /**
     * Returns the stored id or the next free one, which equals the map size: names met in order x,
     * y, x, z get ids 0, 1, 0, 2.
     */
    private int internVariable(String var) {
        if (varIndexes.containsKey(var)) {
            return varIndexes.get(var).intValue();
        }

        final int id = varIndexes.size();

        varIndexes.put(var, id);

        return id;
    }

    @Override
    public void meet(final Projection projection) throws Exception {
        // The argument is visited first, so its variables get ids before the projected names; for
        // a rename of x to y, both x and y are interned and both ids projected.
        projection.getArg().visit(this);

        addProjectionElems(projection.getProjectionElemList());
    }

    private void addProjectionElems(ProjectionElemList list) {
        for (final ProjectionElem elem : list.getElements()) {
            int sourceId = internVariable(elem.getSourceName());
            int targetId = internVariable(elem.getTargetName());

            varInfoBuilder.addToProjection(sourceId);
            varInfoBuilder.addToProjection(targetId);
        }
    }

    @Override
    public void meet(final MultiProjection projection) throws Exception {
        projection.getArg().visit(this);

        for (final ProjectionElemList list : projection.getProjections()) {
            addProjectionElems(list);
        }
    }

    @Override
    public void meet(StatementPattern statementPattern) throws Exception {
        // The base visitor walks the pattern's Var children, so meet(Var) has already interned and
        // added each unbound one before its role is recorded here.
        super.meet(statementPattern);

        if (!statementPattern.getSubjectVar().hasValue()) {
            varInfoBuilder.addSubject(internVariable(statementPattern.getSubjectVar().getName()));
        }

        if (!statementPattern.getPredicateVar().hasValue()) {
            varInfoBuilder.addPredicate(internVariable(statementPattern.getPredicateVar().getName()));
        }

        if (!statementPattern.getObjectVar().hasValue()) {
            varInfoBuilder.addObject(internVariable(statementPattern.getObjectVar().getName()));
        }

        // getContextVar can be null, so it is checked before hasValue.
        if (statementPattern.getContextVar() != null && !statementPattern.getContextVar().hasValue()) {
            varInfoBuilder.addContext(internVariable(statementPattern.getContextVar().getName()));
        }
    }

    @Override
    public void meet(Extension node) throws Exception {
        super.meet(node);

        for (final ExtensionElem ee : node.getElements()) {
            // A name bound to a constant value is skipped here and gets no id from this extension.
            if (ee.getExpr() instanceof ValueConstant) {
                continue;
            }

            final Integer var = internVariable(ee.getName());

            if (var != null) {
                varInfoBuilder.addVar(var);
            } else {
                throw new PlanException("Unknown variable used in query");
            }
        }
    }

    @Override
    public void meet(final ArbitraryLengthPath path) throws Exception {
        super.meet(path);

        // The ends of a path get ids even when constant: each step of the path binds its start by id, which must
        // not be the id -1 that every other constant shares.
        internVariable(path.getSubjectVar().getName());
        internVariable(path.getObjectVar().getName());
    }

    @Override
    public void meet(final Var var) throws Exception {
        super.meet(var);

        // Constants are skipped; each unbound Var anywhere in the tree joins the general variable
        // set.
        if (var.hasValue()) {
            return;
        }

        varInfoBuilder.addVar(internVariable(var.getName()));
    }
}
