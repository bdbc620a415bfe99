/*
 * Translates SPARQL triple-pattern scan nodes into a Blackout reasoning query, and runs Blackout
 * clauses back against the store as SPARQL. getQuery walks the scan nodes once and picks an axiom
 * or atom builder from the predicate IRI. To choose between class, object-property and
 * data-property forms it asks the T-Box through isKnownClass, isObjectProperty, isDataProperty and
 * resolvePropertyKind, and toNode turns bound RDF values into reasoner terms. In the other
 * direction, createQuery renders a clause body as SPARQL text via toSparqlTerm, and
 * executeQueryClause and executeQueryClauseBoolean evaluate that text through a QueryFactory.
 * createValue and createLiteral map Blackout result terms back to RDF values, and the class keeps
 * no state of its own.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.reasoner.core.model.Expressions;
import com.clarkparsia.reasoner.core.model.builtin.BuiltInClasses;
import com.clarkparsia.reasoner.core.model.expression.ClassExpression;
import com.clarkparsia.reasoner.core.model.expression.DataPropertyExpression;
import com.clarkparsia.reasoner.core.model.expression.DataRange;
import com.clarkparsia.reasoner.core.model.expression.Individual;
import com.clarkparsia.reasoner.core.model.expression.IndividualVariable;
import com.clarkparsia.reasoner.core.model.expression.LiteralTerm;
import com.clarkparsia.reasoner.core.model.expression.NamedClass;
import com.clarkparsia.reasoner.core.model.expression.NamedEntity;
import com.clarkparsia.reasoner.core.model.expression.NodeTerm;
import com.clarkparsia.reasoner.core.model.expression.ObjectPropertyExpression;
import com.clarkparsia.reasoner.core.model.expression.ObjectPropertyVariable;
import com.clarkparsia.reasoner.core.ontology.Ontology;
import com.clarkparsia.reasoner.core.query.Queries;
import com.clarkparsia.reasoner.factory.OWLOntologyFactory;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.openrdf.util.OWL2;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.query.QueryFactory;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.MutableTupleQueryResult;

/**
 * <p>Utility methods for reasoning queries that use the Blackout engine.</p>
 */
public final class BlackoutReasoningUtils {
    /**
     * Private so the class is used only through its static methods.
     */
    private BlackoutReasoningUtils() {
        // Left Intentionally Blank
    }

    /**
     * Convert the given list of pattern scan nodes into a reasoning query object.
     *
     * @param theNodes the scan nodes representing a set of triple patterns
     * @param theTBox the T-Box ontology used to determine how to interpret certain triple patterns (e.g. rdf:type)
     * @param theVars information about the variables in the query
     * @return the resulting reasoning query or null if the query cannot be represented in Blackout
     */
    public static ReasoningQuery getQuery(final Iterable<ScanNode> theNodes, final Ontology theTBox, final PlanVarInfo theVars) {
        // Gathers at most one atom per scan node; the raw List lets class axioms, property axioms
        // and assertion atoms share one list that is handed to Queries.builder().atoms at the end.
        final List axioms = Lists.newArrayList();
        // Flags carried into the ReasoningQuery: tboxUsed marks schema-level patterns, typeUsed
        // marks assertions on known classes or ordinary predicates, and opaqueUsed marks patterns
        // whose class or predicate is a variable the T-Box cannot settle.
        boolean tboxUsed = false, typeUsed = false, opaqueUsed = false;
        // Counts every node, including ones that yield no atom, so the final size comparison can
        // tell whether each pattern was translated.
        int size = 0;

        for (final ScanNode aNode : theNodes) {
            size++;

            // Scratch holders reused by the instance-level branches; they are assigned fresh in
            // every branch that reads them.
            Individual subjExpr;
            ClassExpression concExpr;
            ObjectPropertyVariable prop;

            // a pattern without any bound position adds nothing, so the query cannot be represented
            if (aNode.getSubject().hasValue() || aNode.getObject().hasValue() || aNode.getPredicate().hasValue()) {
                // With a bound predicate the translation is chosen by its IRI; a node whose
                // predicate is a variable goes to the opaque branch at the end.
                if (aNode.getPredicate().hasValue()) {
                    final Value pred = aNode.getPredicate().getValue();

                    // Class-level schema patterns: a bound end becomes a named class and an
                    // unbound end a class variable named through theVars, e.g. ?c rdfs:subClassOf
                    // :A gives classVariable(c).subClassOf(namedClass(A)).
                    if (pred.equals(RDFS.SUBCLASSOF) || pred.equals(OWL.DISJOINTWITH) || pred.equals(OWL.EQUIVALENTCLASS)
                       || pred.equals(TBoxOp.DIRECT_SUBCLASSOF) || pred.equals(TBoxOp.STRICT_SUBCLASSOF)) {
                        tboxUsed = true;
                        final ClassExpression sub = aNode.getSubject().hasValue()
                                          ? Expressions.namedClass(aNode.getSubject().getValue().stringValue())
                                          : Expressions.classVariable(theVars.getName(aNode.getSubject().getName()));
                        final ClassExpression obj = aNode.getObject().hasValue()
                                         ? Expressions.namedClass(aNode.getObject().getValue().stringValue())
                                         : Expressions.classVariable(theVars.getName(aNode.getObject().getName()));

                        // Each predicate in the outer test has exactly one arm here, so this
                        // branch always adds one axiom.
                        if (pred.equals(RDFS.SUBCLASSOF)) {
                            axioms.add(sub.subClassOf(obj));
                        }
                        else if (pred.equals(TBoxOp.DIRECT_SUBCLASSOF)) {
                            axioms.add(sub.directSubClassOf(obj));
                        }
                        else if (pred.equals(TBoxOp.STRICT_SUBCLASSOF)) {
                            axioms.add(sub.strictSubClassOf(obj));
                        }
                        else if (pred.equals(OWL.DISJOINTWITH)) {
                            axioms.add(sub.disjointWith(obj));
                        }
                        else if (pred.equals(OWL.EQUIVALENTCLASS)) {
                            axioms.add(sub.equivalentTo(obj));
                        }
                    }
                    else if (pred.equals(OWL.INVERSEOF)) {
                        tboxUsed = true;

                        final ObjectPropertyExpression left = (aNode.getSubject().hasValue())
                                                 ? Expressions.objectProperty(aNode.getSubject().getValue().stringValue())
                                                 : Expressions.objectPropertyVariable(theVars.getName(aNode.getSubject().getName()));
                        final ObjectPropertyExpression right = aNode.getObject().hasValue()
                                                  ? Expressions.objectProperty(aNode.getObject().getValue().stringValue())
                                                  : Expressions.objectPropertyVariable(theVars.getName(aNode.getObject().getName()));

                        axioms.add(left.inverseOf(right));
                    }
                    else if (pred.equals(RDFS.SUBPROPERTYOF) || pred.equals(OWL2.PROPERTY_DISJOINT_WITH) || pred.equals(OWL.EQUIVALENTPROPERTY)
                       || pred.equals(TBoxOp.DIRECT_SUBPROPERTYOF) || pred.equals(TBoxOp.STRICT_SUBPROPERTYOF)) {
                        tboxUsed = true;

                        if (isDataProperty(theTBox, aNode.getObject().getValue()) || isDataProperty(theTBox, aNode.getSubject().getValue())) {
                            final DataPropertyExpression left = (aNode.getSubject().hasValue())
                                                     ? Expressions.dataProperty(aNode.getSubject().getValue().stringValue())
                                                     : Expressions.dataPropertyVariable(theVars.getName(aNode.getSubject().getName()));
                            final DataPropertyExpression right = aNode.getObject().hasValue()
                                              ? Expressions.dataProperty(aNode.getObject().getValue().stringValue())
                                              : Expressions.dataPropertyVariable(theVars.getName(aNode.getObject().getName()));

                            if (pred.equals(RDFS.SUBPROPERTYOF)) {
                                axioms.add(left.subPropertyOf(right));
                            }
                            else if (pred.equals(TBoxOp.DIRECT_SUBPROPERTYOF)) {
                                axioms.add(left.directSubPropertyOf(right));
                            }
                            else if (pred.equals(TBoxOp.STRICT_SUBPROPERTYOF)) {
                                axioms.add(left.strictSubPropertyOf(right));
                            }
                            else if (pred.equals(OWL2.PROPERTY_DISJOINT_WITH)) {
                                axioms.add(left.disjointWith(right));
                            }
                            else if (pred.equals(OWL.EQUIVALENTPROPERTY)) {
                                axioms.add(left.equivalentTo(right));
                            }
                        }
                        else {
                            final ObjectPropertyExpression left = (aNode.getSubject().hasValue())
                                                     ? Expressions.objectProperty(aNode.getSubject().getValue().stringValue())
                                                     : Expressions.objectPropertyVariable(theVars.getName(aNode.getSubject().getName()));
                            final ObjectPropertyExpression right = aNode.getObject().hasValue()
                                              ? Expressions.objectProperty(aNode.getObject().getValue().stringValue())
                                              : Expressions.objectPropertyVariable(theVars.getName(aNode.getObject().getName()));

                            if (pred.equals(RDFS.SUBPROPERTYOF)) {
                                axioms.add(left.subPropertyOf(right));
                            }
                            else if (pred.equals(TBoxOp.DIRECT_SUBPROPERTYOF)) {
                                axioms.add(left.directSubPropertyOf(right));
                            }
                            else if (pred.equals(TBoxOp.STRICT_SUBPROPERTYOF)) {
                                axioms.add(left.strictSubPropertyOf(right));
                            }
                            else if (pred.equals(OWL2.PROPERTY_DISJOINT_WITH)) {
                                axioms.add(left.disjointWith(right));
                            }
                            else if (pred.equals(OWL.EQUIVALENTPROPERTY)) {
                                axioms.add(left.equivalentTo(right));
                            }
                        }
                    }
                    else if (pred.equals(RDFS.DOMAIN) || pred.equals(RDFS.RANGE)) {
                        tboxUsed = true;

                        // A variable subject is never a data property by this test, so it is
                        // always built as an object-property variable.
                        if (isDataProperty(theTBox, aNode.getSubject().getValue())) {
                            final DataPropertyExpression left = (aNode.getSubject().hasValue())
                                                 ? Expressions.dataProperty(aNode.getSubject().getValue().stringValue())
                                                 : Expressions.dataPropertyVariable(theVars.getName(aNode.getSubject().getName()));

                            if (pred.equals(RDFS.DOMAIN)) {
                                final ClassExpression right = aNode.getObject().hasValue()
                                                   ? Expressions.namedClass(aNode.getObject().getValue().stringValue())
                                                   : Expressions.classVariable(theVars.getName(aNode.getObject().getName()));

                                axioms.add(left.domain(right));
                            }
                            if (pred.equals(RDFS.RANGE)) {
                                final DataRange right = aNode.getObject().hasValue()
                                                   ? Expressions.datatype(aNode.getObject().getValue().stringValue())
                                                   : Expressions.datatypeVariable(theVars.getName(aNode.getObject().getName()));

                                axioms.add(left.range(right));
                            }
                        }
                        else {
                            final ObjectPropertyExpression left = (aNode.getSubject().hasValue())
                                                     ? Expressions.objectProperty(aNode.getSubject().getValue().stringValue())
                                                     : Expressions.objectPropertyVariable(theVars.getName(aNode.getSubject().getName()));
                            final ClassExpression right = aNode.getObject().hasValue()
                                                       ? Expressions.namedClass(aNode.getObject().getValue().stringValue())
                                                       : Expressions.classVariable(theVars.getName(aNode.getObject().getName()));

                            if (pred.equals(RDFS.DOMAIN)) {
                                axioms.add(left.domain(right));
                            }
                            if (pred.equals(RDFS.RANGE)) {
                                axioms.add(left.range(right));
                            }
                        }
                    }
                    else if (pred.equals(RDF.TYPE)) {
                        if (aNode.getObject().hasValue()) {
                            final Value obj = aNode.getObject().getValue();

                            // A bound object that names a T-Box class yields a type atom on that
                            // class; the subject may be a URI, a blank node or an individual
                            // variable.
                            if (isKnownClass(theTBox, obj)) {
                                typeUsed = true;

                                // toNode's result is cast to Individual, so a literal subject
                                // raises ClassCastException here.
                                subjExpr = (aNode.getSubject().hasValue())
                                                     ? (Individual) toNode(aNode.getSubject().getValue())
                                                     : Expressions.individualVariable(theVars.getName(aNode.getSubject().getName()));
                                concExpr = Expressions.namedClass(obj.stringValue());

                                axioms.add(subjExpr.type(concExpr));
                            }
                            else if (obj.equals(OWL.CLASS)) {
                                tboxUsed = true;

                                final ClassExpression sub = (aNode.getSubject().hasValue())
                                                 ? Expressions.namedClass(aNode.getSubject().getValue().stringValue())
                                                 : Expressions.classVariable(theVars.getName(aNode.getSubject().getName()));

                                final NamedClass obj_ = Expressions.namedClass(obj.stringValue());
                                axioms.add(sub.subClassOf(BuiltInClasses.THING));
                            }
                            else if (obj.equals(OWL.SYMMETRICPROPERTY)) {
                                tboxUsed = true;

                                axioms.add((aNode.getSubject().hasValue())
                                              ? Expressions.objectProperty(aNode.getSubject().getValue().stringValue()).symmetric()
                                              : Expressions.objectPropertyVariable(theVars.getName(aNode.getSubject().getName())).symmetric());
                            }
                            else if (obj.equals(OWL2.ASYMMETRIC)) {
                                tboxUsed = true;

                                axioms.add((aNode.getSubject().hasValue())
                                              ? Expressions.objectProperty(aNode.getSubject().getValue().stringValue()).asymmetric()
                                              : Expressions.objectPropertyVariable(theVars.getName(aNode.getSubject().getName())).asymmetric());
                            }
                            else if (obj.equals(OWL.TRANSITIVEPROPERTY)) {
                                tboxUsed = true;

                                axioms.add((aNode.getSubject().hasValue())
                                              ? Expressions.objectProperty(aNode.getSubject().getValue().stringValue()).transitive()
                                              : Expressions.objectPropertyVariable(theVars.getName(aNode.getSubject().getName())).transitive());

                            }
                            else if (obj.equals(OWL2.REFLEXIVE)) {
                                tboxUsed = true;

                                axioms.add((aNode.getSubject().hasValue())
                                              ? Expressions.objectProperty(aNode.getSubject().getValue().stringValue()).reflexive()
                                              : Expressions.objectPropertyVariable(theVars.getName(aNode.getSubject().getName())).reflexive());
                            }
                            else if (obj.equals(OWL2.IRREFLEXIVE)) {
                                tboxUsed = true;

                                axioms.add((aNode.getSubject().hasValue())
                                              ? Expressions.objectProperty(aNode.getSubject().getValue().stringValue()).irreflexive()
                                              :  Expressions.objectPropertyVariable(theVars.getName(aNode.getSubject().getName())).irreflexive());
                            }
                            else if (obj.equals(OWL.FUNCTIONALPROPERTY)) {
                                tboxUsed = true;

                                if (isDataProperty(theTBox, aNode.getSubject().getValue())) {
                                    axioms.add((aNode.getSubject().hasValue())
                                                      ? Expressions.dataProperty(aNode.getSubject().getValue().stringValue()).functional()
                                                      : Expressions.dataPropertyVariable(theVars.getName(aNode.getSubject().getName())).functional());
                                }
                                else {
                                    axioms.add((aNode.getSubject().hasValue())
                                                      ? Expressions.objectProperty(aNode.getSubject().getValue().stringValue()).functional()
                                                      : Expressions.objectPropertyVariable(theVars.getName(aNode.getSubject().getName())).functional());
                                }
                            }
                            else if (obj.equals(OWL.INVERSEFUNCTIONALPROPERTY)) {
                                tboxUsed = true;

                                axioms.add((aNode.getSubject().hasValue())
                                              ? Expressions.objectProperty(aNode.getSubject().getValue().stringValue()).inverseFunctional()
                                              : Expressions.objectPropertyVariable(theVars.getName(aNode.getSubject().getName())).inverseFunctional());
                            }
                        }
                        else {
                            // An unbound object yields a type atom against a class variable named
                            // through theVars; a literal subject fails the cast to Individual with
                            // ClassCastException, which is rethrown as is.
                            try {
                                subjExpr = (aNode.getSubject().hasValue())
                                                 ? (Individual) toNode(aNode.getSubject().getValue())
                                                 : Expressions.individualVariable(theVars.getName(aNode.getSubject().getName()));
                                concExpr = Expressions.classVariable(theVars.getName(aNode.getObject().getName()));

                                axioms.add(subjExpr.type(concExpr));
                            }
                            catch (final ClassCastException e) {
                                throw e;
                            }

                            // The pattern counts as schema-level when the subject's value is a
                            // T-Box class, object property or data property, and as opaque
                            // otherwise.
                            if (!(subjExpr instanceof Individual)
                                       || (!isKnownClass(theTBox, aNode.getSubject().getValue())
                                              && !isObjectProperty(theTBox, aNode.getSubject().getValue())
                                              && !isDataProperty(theTBox, aNode.getSubject().getValue()))) {
                                opaqueUsed = true;
                            }
                            else {
                                tboxUsed = true;
                            }

                            // create the named individual for a subject that is not a variable
                            if (!(subjExpr instanceof IndividualVariable)) {
                                Expressions.namedIndividual(((NamedEntity) subjExpr).name());
                            }
                        }
                    }
                    else if (pred.equals(OWLOntologyFactory.INSTANCE.getVocabulary().directType.getURI())) {
                        if (aNode.getObject().hasValue()) {
                            final Value obj = aNode.getObject().getValue();

                            if (isKnownClass(theTBox, obj)) {
                                typeUsed = true;

                                subjExpr = (aNode.getSubject().hasValue())
                                                 ? (Individual) toNode(aNode.getSubject().getValue())
                                                 : Expressions.individualVariable(theVars.getName(aNode.getSubject().getName()));
                                concExpr = Expressions.namedClass(obj.stringValue());

                                axioms.add(subjExpr.directType(concExpr));
                            }
                        }
                        else {
                            // A class variable in the direct-type position is always marked
                            // opaque, whatever the subject is.
                            opaqueUsed = true;

                            try {
                                subjExpr = (aNode.getSubject().hasValue())
                                                 ? (Individual) toNode(aNode.getSubject().getValue())
                                                 : Expressions.individualVariable(theVars.getName(aNode.getSubject().getName()));
                                concExpr = Expressions.classVariable(theVars.getName(aNode.getObject().getName()));

                                axioms.add(subjExpr.directType(concExpr));
                            }
                            catch (final ClassCastException e) {
                                throw e;
                            }
                        }
                    }
                    else {
                        // Any other bound predicate is an ordinary property assertion whose
                        // subject becomes an individual or individual variable.
                        typeUsed = true;

                        subjExpr = (aNode.getSubject().hasValue())
                                             ? (Individual) toNode(aNode.getSubject().getValue())
                                             : Expressions.individualVariable(theVars.getName(aNode.getSubject().getName()));

                        // A result of false selects the data-property form; true and null (both
                        // kinds possible) both take the object-property form below.
                        final Boolean isObjProp = resolvePropertyKind(theTBox, aNode);

                        if (isObjProp != null && !isObjProp) {
                            // The object becomes a literal term or literal variable; a bound URI
                            // or blank-node object never reaches here, because a Resource object
                            // always makes resolvePropertyKind return true.
                            axioms.add(subjExpr.dataPropertyValue(Expressions.dataProperty(pred.stringValue()),
                                                  (aNode.getObject().hasValue())
                                                     ? (LiteralTerm) toNode(aNode.getObject().getValue())
                                                     : Expressions.literalVariable(theVars.getName(aNode.getObject().getName()))));
                        }
                        else {
                            // A bound object reaching here is always a Resource, since a bound
                            // literal always makes resolvePropertyKind return false, so the cast
                            // to Individual holds for bound values.
                            axioms.add(subjExpr.objectPropertyValue(Expressions.objectProperty(pred.stringValue()),
                                                  (aNode.getObject().hasValue())
                                                       ? (Individual) toNode(aNode.getObject().getValue())
                                                       : Expressions.individualVariable(theVars.getName(aNode.getObject().getName()))));
                        }
                    }
                }
                else {
                    // A variable predicate is read as an object-property variable, so both ends
                    // are treated as individuals or individual variables; such a pattern is always
                    // opaque.
                    opaqueUsed = true;

                    subjExpr = (aNode.getSubject().hasValue())
                                         ? (Individual) toNode(aNode.getSubject().getValue())
                                         : Expressions.individualVariable(theVars.getName(aNode.getSubject().getName()));
                    prop = Expressions.objectPropertyVariable(theVars.getName(aNode.getPredicate().getName()));
                    final Individual objExpr = (aNode.getObject().hasValue())
                                         ? (Individual) toNode(aNode.getObject().getValue())
                                         : Expressions.individualVariable(theVars.getName(aNode.getObject().getName()));

                    axioms.add(subjExpr.objectPropertyValue(prop, objExpr));
                }
            }
        }

        // The query stands only if each node added one atom: e.g. three nodes where one is
        // rdf:type on a class unknown to the T-Box give two atoms, so null is returned. An empty
        // node list gives zero against zero and builds a query with no atoms.
        return (axioms.size() == size)
               ? new ReasoningQuery(Queries.builder().atoms(axioms).build(), tboxUsed, typeUsed, opaqueUsed)
               : null;
    }

    /**
     * Decides whether the bound predicate acts as an object property (true), a data property
     * (false) or is undecided (null), from T-Box declarations corrected by a bound object. Traces:
     * declared data property with a URI object gives true; declared object property with a literal
     * object gives false; undeclared with an unbound object gives false; declared as both with an
     * unbound object gives null.
     */
    private static Boolean resolvePropertyKind(final Ontology theTBox, final ScanNode theNode) {
        boolean objProp = isObjectProperty(theTBox, theNode.getPredicate().getValue()),
                dataProp = isDataProperty(theTBox, theNode.getPredicate().getValue());

        // A bound object overrides the declarations, because a Resource cannot be a data value and
        // a Literal cannot be an object-property filler.
        if (dataProp && (theNode.getObject().hasValue() && theNode.getObject().getValue() instanceof Resource)) {
            dataProp = false;
            objProp = true;
        }
        else if (objProp && (theNode.getObject().hasValue() && theNode.getObject().getValue() instanceof Literal)) {
            dataProp = true;
            objProp = false;
        }

        // Neither kind is known: decide by the kind of the object, if it is bound
        if (!objProp && !dataProp) {
            // With no declaration and no bound object both flags stay false, so the method returns
            // false and the caller builds a data-property assertion.
            if (theNode.getObject().hasValue()) {
                if (theNode.getObject().getValue() instanceof Resource) { // definitely not a data property because we have a resource as object
                    objProp = true;
                }
                else { // definitely not an object property because we have a Literal as an object
                    dataProp = true;
                }
            }
        }

        // null arises only when both flags survive, which needs both declarations and an unbound
        // object.
        return ((objProp && dataProp) ? null : objProp);
    }

    /**
     * Accepts any Resource, URIs and blank nodes alike, and checks membership among the T-Box
     * classes by the value's string form; literals are never classes.
     */
    private static boolean isKnownClass(final Ontology theTBox, final Value theValue) {
        if (theValue instanceof Resource) {
            return theTBox.getClasses().contains(Expressions.namedClass(theValue.stringValue()));
        }

        return false;
    }

    /**
     * Only a URI can be a declared object property; blank nodes, literals and null all give false.
     */
    private static boolean isObjectProperty(final Ontology theTBox, final Value theValue) {
        if (theValue instanceof URI) {
            return theTBox.getObjectProperties().contains(Expressions.objectProperty(theValue.stringValue()));
        }

        return false;
    }

    /**
     * Same rule as isObjectProperty, tested against the T-Box data properties.
     */
    private static boolean isDataProperty(final Ontology theTBox, final Value theValue) {
        if (theValue instanceof URI) {
            return theTBox.getDataProperties().contains(Expressions.dataProperty(theValue.stringValue()));
        }

        return false;
    }

    /**
     * Maps an RDF value to a reasoner term: a URI becomes a named individual, a blank node an
     * anonymous individual keyed by its ID, and anything else is cast to Literal.
     */
    private static NodeTerm toNode(final Value theValue) {
        if (theValue instanceof URI) {
            return Expressions.namedIndividual(theValue.stringValue());
        }
        else if (theValue instanceof BNode) {
            return Expressions.anonymousIndividual(((BNode)theValue).getID());
        }
        else { // Literal
            final Literal aLit = (Literal) theValue;

            // A datatype takes precedence over a language tag; only a literal with neither becomes
            // a plain literal.
            if (aLit.getDatatype() != null) {
                return Expressions.typedLiteral(aLit.getLabel(), Expressions.datatype(aLit.getDatatype().stringValue()));
            }
            else if (aLit.getLanguage() != null) {
                return Expressions.langLiteral(aLit.getLabel(), aLit.getLanguage());
            }
            else {
                return Expressions.plainLiteral(aLit.getLabel());
            }
        }
    }

    /**
     * Renders a Blackout term as SPARQL: individuals and the three assertion kinds, whose name is
     * then the class or property IRI, go in angle brackets, and variables get a leading '?'; any
     * other kind, literals included, throws OperatorException.
     */
    private static String toSparqlTerm(final Term theTerm) throws OperatorException {
        if (theTerm.getType() == TermType.INDIVIDUAL || theTerm.getType() == TermType.CLASS_ASSERTION
                  || theTerm.getType() == TermType.OBJECT_PROPERTY_ASSERTION
                  || theTerm.getType() == TermType.DATA_PROPERTY_ASSERTION) {
            return "<" + theTerm.getName() + ">";
        }
        else if (theTerm.getType() == TermType.VARIABLE) {
            return "?" + theTerm.getName();
        }
        else {
            throw new OperatorException("Invalid term in query.");
        }
    }

    public static String createQuery(final Clause theClause, final Collection<URI> theGraphs) throws StardogException, OperatorException {
        // SELECT * keeps every variable of the clause body in the result bindings.
        final StringBuilder queryBuilder = new StringBuilder("SELECT * \n");

        // Each graph adds a FROM clause, so together they form the default graph; an empty
        // collection adds none.
        for (final URI aGraph : theGraphs) { // add "default graph" expression
            queryBuilder.append("FROM <" + aGraph + "> ");
        }

        queryBuilder.append("\n");
        queryBuilder.append("WHERE {\n");

        // Body terms are rendered in order, each as a triple pattern or a filter ended by a
        // newline.
        for (final Term aTerm : theClause.getBody()) {
            if (aTerm.getType() == TermType.CLASS_ASSERTION) {
                // For a class assertion the first argument is the subject and the term itself
                // supplies the class IRI.
                queryBuilder.append(toSparqlTerm(aTerm.getArgument(0)))
                            .append(" ")
                            .append("<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>")
                            .append(" ")
                            .append(toSparqlTerm(aTerm))
                            .append(".\n");
            }
            else if (aTerm.getType() == TermType.OBJECT_PROPERTY_ASSERTION || aTerm.getType() == TermType.DATA_PROPERTY_ASSERTION) {
                // Property assertions take subject and object from arguments 0 and 1 and use the
                // term's own name as the predicate.
                queryBuilder.append(toSparqlTerm(aTerm.getArgument(0)))
                            .append(" ")
                            .append(toSparqlTerm(aTerm))
                            .append(" ")
                            .append(toSparqlTerm(aTerm.getArgument(1)))
                            .append(".\n");
            }
            else if (aTerm.getType() == TermType.INEQUALITY_LITERALS_PROPERTY_ASSERTION) {
                // Two values count as different if the terms differ or their datatypes differ,
                // e.g. FILTER (?x != ?y || datatype(?x) != datatype(?y)).
                final String term1 = toSparqlTerm(aTerm.getArgument(0)),
                             term2 = toSparqlTerm(aTerm.getArgument(1));

                queryBuilder.append("FILTER (")
                            .append(term1)
                            .append(" != ")
                            .append(term2)
                            .append(" || ")
                            .append("datatype(" + term1 + ")")
                            .append(" != ")
                            .append("datatype(" + term2 + ")")
                            .append(")\n");
            }
            else {
                // Any other term kind abandons the whole query rather than dropping just that
                // term; executeQueryClause turns this null into an empty result.
                return null;
            }
        }

        queryBuilder.append("}");
        return queryBuilder.toString();
    }

    public static TupleQueryResult executeQueryClause(final Clause theClause, final QueryFactory theQueryFactory, final Collection<URI> theGraphs) throws StardogException, OperatorException, MalformedQueryException, QueryEvaluationException {
        final String query;
        // Builds the SPARQL text once and runs it as a SELECT through theQueryFactory.
        if ((query = createQuery(theClause, theGraphs)) != null) {
            return theQueryFactory.createQuery(query, "http://api.stardog.com").executeSelect();
        }
        else {
            // An unrenderable clause gives an empty in-memory result with no binding names, so
            // callers always receive a result they can iterate and close.
            return new MutableTupleQueryResult(Collections.<String>emptySet(), new BindingSet[] {});
        }
    }

    /**
     * True when the clause has at least one answer; only the first position is tested, and the
     * result is closed in finally even when hasNext throws.
     */
    public static boolean executeQueryClauseBoolean(final Clause theClause, final QueryFactory theQueryFactory, final Collection<URI> theGraphs) throws StardogException, OperatorException, MalformedQueryException, QueryEvaluationException {
        final TupleQueryResult results = executeQueryClause(theClause, theQueryFactory, theGraphs);
        try {
            return results.hasNext();
        }
        finally {
            results.close();
        }
    }

    /**
     * LITERAL terms become RDF literals; every other term kind is turned into a URI built from its
     * name.
     */
    public static Value createValue(final Term theVar) {
        return (theVar.getType() == TermType.LITERAL)
                  ? createLiteral((com.clarkparsia.blackout.Literal) theVar)
                  : Values.uri(theVar.getName());
    }

    /**
     * Uses the same precedence as toNode: a datatype wins over a language tag, else a plain
     * literal; the java.net.URI datatype is converted through its string form.
     */
    public static Literal createLiteral(final com.clarkparsia.blackout.Literal theLiteral) {
        final String value = theLiteral.getLexicalValue();
        final String lang = theLiteral.getLanguage();
        final java.net.URI datatype = theLiteral.getDatatype();

        if (datatype != null) {
            return Values.literal(value, Values.uri(datatype.toString()));
        }
        else if (lang != null) {
            return Values.literal(value, lang);
        }
        else {
            return Values.literal(value);
        }
    }
}
