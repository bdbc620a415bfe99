/*
 * Translates between Stardog query plans and the Pellet reasoner. parseScans turns scan nodes into
 * Pellet query atoms: convertScans maps reasoning predicates directly through mapToQueryAtom and
 * gathers the rest as BGP statements, which an RDF axiom reader then converts. executeQuery runs a
 * Pellet select query over a knowledge base, and mapResults streams its bindings back as Stardog
 * solutions. Result terms pass through mapToValue and then the dictionary's add to get their IDs.
 * Pellet variable names here are decimal strings of plan variable numbers, because mapResults and
 * mapToVariable parse them with Integer.parseInt.
 */
package com.selrobex.stardog.reasoning.pellet;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.query.QueryEngine;
import com.clarkparsia.pellet.api.query.QueryEngineFactory;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NamedAnnotationEntity;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.clarkparsia.pellet.rdf.RDFAxiomReader;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.clarkparsia.pellet.stark.StarkBGPFactory;
import com.clarkparsia.pellet.stark.StarkBGPInput;
import com.clarkparsia.pellet.stark.StarkBGPNode;
import com.clarkparsia.pellet.stark.StarkBGPStatement;
import com.selrobex.common.base.Options;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.filter.Expressions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.UnmodifiableIterator;
import com.stardog.stark.Datatype;
import com.stardog.stark.IRI;
import com.stardog.stark.OWL;
import com.stardog.stark.Value;
import com.stardog.stark.Values;
import com.stardog.stark.vocabs.RDF;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;

import static com.clarkparsia.pellet.api.io.OntologyReaderOptions.DECLARATION_HANDLING;
import static com.clarkparsia.pellet.api.io.OntologyReaderOptions.DeclarationHandling.CREATE_ASSERTED;
import static com.clarkparsia.pellet.api.term.TermFactory.annotationEntityVariable;
import static com.clarkparsia.pellet.api.term.TermFactory.annotationPropertyVariable;
import static com.clarkparsia.pellet.api.term.TermFactory.bind;
import static com.clarkparsia.pellet.api.term.TermFactory.classVariable;
import static com.clarkparsia.pellet.api.term.TermFactory.dataPropertyVariable;
import static com.clarkparsia.pellet.api.term.TermFactory.datatypeVariable;
import static com.clarkparsia.pellet.api.term.TermFactory.individualVariable;
import static com.clarkparsia.pellet.api.term.TermFactory.literal;
import static com.clarkparsia.pellet.api.term.TermFactory.literalVariable;
import static com.clarkparsia.pellet.api.term.TermFactory.namedAnnotationEntity;
import static com.clarkparsia.pellet.api.term.TermFactory.namedAnnotationProperty;
import static com.clarkparsia.pellet.api.term.TermFactory.namedClass;
import static com.clarkparsia.pellet.api.term.TermFactory.namedDataProperty;
import static com.clarkparsia.pellet.api.term.TermFactory.namedDatatype;
import static com.clarkparsia.pellet.api.term.TermFactory.namedIndividual;
import static com.clarkparsia.pellet.api.term.TermFactory.namedObjectProperty;
import static com.clarkparsia.pellet.api.term.TermFactory.objectPropertyVariable;
import static com.clarkparsia.pellet.api.term.TermFactory.queryAnd;
import static com.clarkparsia.pellet.api.term.TermFactory.queryOr;
import static com.selrobex.stardog.plan.StardogPropertyFunctions.directSubClassOf;
import static com.selrobex.stardog.plan.StardogPropertyFunctions.directSubPropertyOf;
import static com.selrobex.stardog.plan.StardogPropertyFunctions.directType;
import static com.selrobex.stardog.plan.StardogPropertyFunctions.strictSubClassOf;
import static com.selrobex.stardog.plan.StardogPropertyFunctions.strictSubPropertyOf;
import static com.selrobex.stardog.reasoning.blackout.TypeOracle.DIRECTSUBCLASSOF;
import static com.selrobex.stardog.reasoning.blackout.TypeOracle.DIRECTSUBPROPERTYOF;
import static com.selrobex.stardog.reasoning.blackout.TypeOracle.DIRECTTYPE;

/**
 * Suppressed because mapToEntity casts each factory result to the caller's type parameter T, and
 * the QUERY_PREDICATES builder uses raw generic calls.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PelletUtils {

    // Builds a new query engine over theKB for each call, and maps result terms through the
    // context's own mapping dictionary.
    public static Iterator<Solution> executeQuery(final SelectQuery theQuery, final KnowledgeBase theKB, final ExecutionContext theContext) {
        QueryEngine aQueryEngine = QueryEngineFactory.createQueryEngine(theKB);
        ResultSet aResultSet = aQueryEngine.execute(theQuery);
        return mapResults(aResultSet, theContext.getMappings(), theContext);
    }

    // Same as the context-based overload, but result terms are added to theDict instead of the
    // context's mappings.
    public static Iterator<Solution> executeQuery(final SelectQuery theQuery, final KnowledgeBase theKB, final MappingDictionary theDict, final ExecutionContext theContext) {
        QueryEngine aQueryEngine = QueryEngineFactory.createQueryEngine(theKB);
        ResultSet aResultSet = aQueryEngine.execute(theQuery);
        return mapResults(aResultSet, theDict, theContext);
    }

    // One Solution instance is created up front and returned by every next() call, overwritten
    // each time. Callers must read or copy it before advancing the iterator.
    public static Iterator<Solution> mapResults(ResultSet theResults, final MappingDictionary theDict, final ExecutionContext theContext) {
        final Iterator<Binding> aBindings = theResults.iterator();

        // Keys are the select variables' names parsed as integers, so a variable named "3" fills
        // solution slot 3. A non-numeric name throws NumberFormatException here, before any row is
        // read.
        final Map<Integer, Variable> aSelectVariables = Maps.newHashMapWithExpectedSize(theResults.getSelectVariables().size());
        theResults.getSelectVariables().forEach(theVar -> aSelectVariables.put(Integer.parseInt(theVar.getName()), theVar));
        // The solution factory is told the full set of slot numbers once, so every row reuses the
        // same layout.
        final Solution aSolution = theContext.getSolutionFactory().variables(aSelectVariables.keySet()).newSolution();

        return new UnmodifiableIterator<Solution>() {
            @Override
            public boolean hasNext() {
                return aBindings.hasNext();
            }

            @Override
            public Solution next() {
                Binding aBinding = aBindings.next();
                // Every select variable is written on each row, so no value from the previous row
                // survives in the shared solution.
                aSelectVariables.forEach((theName, theVar) -> {
                    Term aValue = aBinding.apply(theVar);
                    // A binding that yields a Variable term gets ID 0 from the Term overload. Any
                    // other term is converted to a Value and passed to the dictionary's add.
                    long aID = mapToID(aValue, theDict);
                    aSolution.set(theName, aID);
                });
                return aSolution;
            }
        };
    }

    /**
     * Map the Pellet {@link Term} to a Stardog ID.  If the term is a variable, {@code 0} will be returned.
     *
     * @param theTerm   the non-null term to be mapped
     * @param theDict   the dictionary to be used
     * @return the mapped value from the dictionary
     */
    public static long mapToID(final Term theTerm, final MappingDictionary theDict) {
        if (theTerm instanceof Variable) {
            return 0L;
        }
        // If mapToValue yields null (an unnamed term that is neither a literal nor an anonymous
        // individual), the private overload's requireNonNull throws NullPointerException.
        Value aValue = mapToValue(theTerm);
        return mapToID(aValue, theDict);
    }

    // Produces a plan term: a Pellet variable becomes a plan variable numbered by its parsed name,
    // and any other term becomes a constant carrying both its Value and its dictionary ID. Returns
    // null when the term has no Value mapping.
    public static QueryTerm mapToVariable(final Term theTerm, final MappingDictionary theDict) {
        if (theTerm instanceof Variable) {
            return Expressions.variable(Integer.parseInt(((NamedTerm) theTerm).getName()));
        }
        Value aValue = mapToValue(theTerm);
        return aValue == null
               ? null
               : Expressions.constant(aValue, mapToID(aValue, theDict));
    }

    // Fails before the dictionary is touched when a term could not be turned into a Value.
    private static long mapToID(Value theValue, final MappingDictionary theDict) {
        Objects.requireNonNull(theValue);
        return theDict.add(theValue);
    }

    // Null input gives null. Named terms become IRIs from their names, anonymous individuals
    // become blank nodes with the same name, and literals keep their lexical form. Any other
    // unnamed term yields null.
    public static Value mapToValue(Term theTerm) {
        if (theTerm == null) {
            return null;
        }
        return theTerm.accept(new BaseTermVisitor<Value>() {
            @Override
            protected Value defaultVisit(Term theTerm) {
                return theTerm.isNamed()
                       ? Values.iri(((NamedTerm) theTerm).getName())
                       : null;
            }

            @Override
            public Value visit(AnonIndividual theTerm) {
                return Values.bnode(theTerm.getName());
            }

            @Override
            public Value visit(final Literal theTerm) {
                String aLabel = theTerm.getLexicalValue();
                // A language tag takes precedence; the datatype is used only for literals without
                // one.
                return theTerm.hasLanguage()
                       ? Values.literal(aLabel, theTerm.getLanguage())
                       : Values.literal(theTerm.getLexicalValue(), Values.iri(theTerm.getDatatype().getName()));
            }
        });
    }

    // Passes no solution or dictionary, so a plan variable always becomes an unbound Pellet
    // variable, and only constants become named entities.
    public static <T extends Entity> T mapToEntity(QueryTerm theVar, Class<T> theTargetType) {
        return mapToEntity(theVar, null, null, theTargetType);
    }

    // Resolves the value in this order: a constant's own value; else, if a solution is given, the
    // dictionary value for the ID that solution holds under the variable's number; else null. The
    // first target-type test that matches wins. A null value yields a Pellet variable named by the
    // plan variable number (variable 5 becomes "5"). A non-null value yields a named entity built
    // from the value's toString().
    public static <T extends Entity> T mapToEntity(QueryTerm theVar, Solution theSoln, MappingDictionary theDict, Class<T> theTargetType) {
        Value aValue = theVar.isConstant()
                       ? theVar.getValue().value()
                       : theSoln == null
                         ? null
                         : theDict.getValue(theSoln.get(theVar.getName()));
        // A Term which corresponds to either a named term or a variable. In other words, either a named individual/class/etc
        // or a variable that's bound to some named term when executed.
        if (Individual.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) namedIndividual(aValue.toString());
            }
            else {
                return (T) individualVariable(String.valueOf(theVar.getName()));
            }
        }
        else if (LiteralValue.class.isAssignableFrom(theTargetType)) {
            // The cast comes before the null check; casting null succeeds, but a non-literal value
            // such as an IRI throws ClassCastException here.
            com.stardog.stark.Literal aLiteral = (com.stardog.stark.Literal) aValue;
            if (aValue == null) {
                return (T) literalVariable(String.valueOf(theVar.getName()));
            }
            else if (com.stardog.stark.Literal.isLanguageLiteral(aLiteral)) {
                // The language is read from the optional lang(); isLanguageLiteral has already
                // established that it is present.
                return (T) literal(aLiteral.label(), (String) aLiteral.lang().get());
            }
            else if (aLiteral.datatype() != Datatype.STRING) {
                return (T) literal(aLiteral.label(), namedDatatype(aLiteral.datatypeIRI().toString()));
            }
            else {
                return (T) literal(aLiteral.label());
            }
        }
        else if (ClassExpression.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) namedClass(aValue.toString());
            }
            else {
                return (T) classVariable(String.valueOf(theVar.getName()));
            }
        }
        else if (ObjectProperty.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) namedObjectProperty(aValue.toString());
            }
            else {
                return (T) objectPropertyVariable(String.valueOf(theVar.getName()));
            }
        }
        else if (DataProperty.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) namedDataProperty(aValue.toString());
            }
            else {
                return (T) dataPropertyVariable(String.valueOf(theVar.getName()));
            }
        }
        else if (AnnotationProperty.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) namedAnnotationProperty(aValue.toString());
            }
            else {
                return (T) annotationPropertyVariable(String.valueOf(theVar.getName()));
            }
        }
        else if (com.clarkparsia.pellet.api.term.entity.Datatype.class.isAssignableFrom(theTargetType)) {
            if (aValue != null) {
                return (T) namedDatatype(aValue.toString());
            }
            else {
                return (T) datatypeVariable(String.valueOf(theVar.getName()));
            }
        }
        else {
            // Target types outside the seven handled entity kinds are rejected.
            throw new UnsupportedOperationException();
        }
    }

    // Returns a mutable list of Pellet atoms: first those mapped directly from reasoning
    // predicates, then the query atoms read from the remaining triples. Untyped variable-predicate
    // object assertions are then rewritten in place.
    public static List<QueryAtom> parseScans(final Iterable<ScanNode> theScans,
                                             final IntFunction<String> theVarNamer,
                                             KnowledgeBase theKB) {
        // The reader is bound to theKB and set to CREATE_ASSERTED declaration handling, and it is
        // used for every statement left after direct mapping.
        RDFAxiomReader reader = RDFAxiomReaders.create(Options.of(DECLARATION_HANDLING, CREATE_ASSERTED), theKB);

        // First, we extract out as much as we can into Pellet's objects directly
        Map<String, IRI> aProperties = Maps.newHashMap();
        List<QueryAtom> atoms = Lists.newArrayList();
        // Fills atoms with the directly mapped scans and aProperties with predicate variables
        // declared as object or datatype properties. Returns the scans still needing conversion.
        List<StarkBGPStatement> aList = convertScans(theScans, atoms, aProperties, theVarNamer);
        // then handle the rest as an RDFGraph
        Set<Axiom> axioms = RDFAxiomReaders.read(new StarkBGPInput(StarkBGPFactory.INSTANCE, aList), reader);
        final int expectedSize = atoms.size() + axioms.size();
        // Only axioms that are also QueryAtoms are kept; other axioms the reader produces are
        // dropped.
        Iterators.addAll(atoms, Iterators.filter(axioms.iterator(), QueryAtom.class));

        // Now we need to look for any atoms that represent something like { ?s ?p ?o . } where ?p is expecting a
        // datatype property. Unfortunately, unless we are ready to handle all the combinations, we need to rewrite the
        // atom.
        NamedAnnotationEntity rdfType = namedAnnotationEntity(RDF.TYPE.toString());
        // Replacements go into the same index, so the list size and the positions of the other
        // atoms do not change during the loop.
        for (int i = 0; i < atoms.size(); i++) {
            QueryAtom aQueryAtom = atoms.get(i);

            if (aQueryAtom instanceof ObjectPropertyAssertion) {
                ObjectPropertyAssertion aObjAssertion = (ObjectPropertyAssertion) aQueryAtom;
                Individual s = aObjAssertion.getSubject();
                com.clarkparsia.pellet.api.term.entity.Value o = aObjAssertion.getObject();
                Property p = aObjAssertion.getProperty();
                // Only a triple whose predicate and object are both variables, such as { ?s ?p ?o
                // }, is rewritten. A constant predicate or object keeps its reader-assigned kind.
                if (p.isVariable() && o.isVariable()) {
                    String pName = ((Variable) p).getName();
                    String oName = ((Variable) o).getName();
                    // Looked up by the Pellet variable name, so a match needs the reader to keep
                    // the names theVarNamer gave the BGP nodes.
                    IRI aPropertyType = aProperties.get(pName);
                    // Built up front because both the undeclared case and the datatype case use
                    // it. It keeps the same subject and reuses the variable names as data property
                    // and literal variables.
                    DataPropertyAssertion aDataAssertion = s.fact(dataPropertyVariable(pName), literalVariable(oName));

                    if (aPropertyType == null) {
                        // unknown kind of ?p: match it as an object property, a data property or rdf:type
                        QueryAtom aTypeAssertion =
                                queryAnd(s.type(classVariable(oName)),
                                         bind(rdfType, annotationEntityVariable(pName)));
                        // For { ?s ?p ?o } with no declaration of ?p, the atom becomes: the object
                        // assertion, or the data assertion, or (?s has class ?o and ?p is bound to
                        // rdf:type).
                        atoms.set(i, queryOr(aObjAssertion, aDataAssertion, aTypeAssertion));
                    }
                    else if (aPropertyType.equals(OWL.DATATYPEPROPERTY)) {
                        atoms.set(i, aDataAssertion);
                    }
                }
            }
        }

        if (expectedSize != atoms.size()) {
        }

        return atoms;
    }

    // Both the Stardog property-function IRIs and the TypeOracle IRIs are looked up here. Each
    // TypeOracle IRI maps to the same Pellet term as its property-function counterpart, and strict
    // relations have only the property-function form. Lookup uses the constant predicate's Value
    // equality.
    private static Map<IRI, RDFTerm> QUERY_PREDICATES = ImmutableMap.<IRI, RDFTerm>builder()
                                                                    .put(directSubClassOf, RDFTerm.SPARQL_directSubClassOf)
                                                                    .put(strictSubClassOf, RDFTerm.SPARQL_strictSubClassOf)
                                                                    .put(directSubPropertyOf, RDFTerm.SPARQL_directSubPropertyOf)
                                                                    .put(strictSubPropertyOf, RDFTerm.SPARQL_strictSubPropertyOf)
                                                                    .put(directType, RDFTerm.SPARQL_directType)
                                                                    .put(DIRECTSUBCLASSOF, RDFTerm.SPARQL_directSubClassOf)
                                                                    .put(DIRECTSUBPROPERTYOF, RDFTerm.SPARQL_directSubPropertyOf)
                                                                    .put(DIRECTTYPE, RDFTerm.SPARQL_directType)
                                                                    .build();

    // Splits scans into two groups: directly mapped atoms, which are appended to atoms, and BGP
    // statements, which are returned. It also records property declarations into theProperties as
    // a side effect.
    private static List<StarkBGPStatement> convertScans(final Iterable<ScanNode> scans,
                                                          final List<QueryAtom> atoms,
                                                          final Map<String, IRI> theProperties,
                                                          final IntFunction<String> theVarNamer) {
        List<StarkBGPStatement> stmts = Lists.newArrayList();

        for (ScanNode scan : scans) {
            // A non-null result means the predicate was a recognized reasoning predicate, so no
            // BGP statement is produced for this scan.
            AtomicQueryAtom atom = mapToQueryAtom(scan);
            if (atom != null) {
                atoms.add(atom);
            }
            else {
                StarkBGPNode s = convertVar(scan.getSubject(), theVarNamer);
                StarkBGPNode p = convertVar(scan.getPredicate(), theVarNamer);
                StarkBGPNode o = convertVar(scan.getObject(), theVarNamer);

                // Detects a declaration such as { ?p rdf:type owl:DatatypeProperty } with a
                // variable subject and constant predicate and object. It records ?p's namer-given
                // name with the declared kind, which parseScans later uses to choose how to
                // rewrite.
                if (!s.hasValue() && p.hasValue() && o.hasValue()
                    && p.getValue().equals(RDF.TYPE)
                    && (o.getValue().equals(OWL.OBJECTPROPERTY)
                        || o.getValue().equals(OWL.DATATYPEPROPERTY))) {
                    theProperties.put(s.getVarName(), (IRI) o.getValue());
                }

                // Declarations are still added as statements, so the reader sees them as well as
                // the property map.
                stmts.add(new StarkBGPStatement(s, p, o));
            }
        }
        return stmts;
    }

    // Constants become value nodes. Variables become named nodes whose name comes from theVarNamer
    // applied to the plan variable number.
    private static StarkBGPNode convertVar(QueryTerm theVar, final IntFunction<String> theVarNamer) {
        return theVar.isConstant()
               ? StarkBGPNode.createValue(theVar.getValue().value())
               : StarkBGPNode.createVar(theVarNamer.apply(theVar.getName()));
    }

    private static AtomicQueryAtom mapToQueryAtom(ScanNode scan) {
        // Only constant predicates can match; a variable predicate yields null and the scan falls
        // back to BGP conversion.
        RDFTerm aPred = scan.getPredicate().isConstant() ? QUERY_PREDICATES.get(scan.getPredicate().getValue().value()) : null;
        if (aPred != null) {
            // Sub-property relations are built over object properties only. Pellet variables
            // created here are named from the plan variable number directly, not through
            // theVarNamer. Any RDFTerm not covered by a case falls through to null.
            switch (aPred) {
                case SPARQL_directSubClassOf:
                    return mapToEntity(scan.getSubject(), ClassExpression.class)
                            .directSubClassOf(mapToEntity(scan.getObject(), ClassExpression.class));
                case SPARQL_strictSubClassOf:
                    return mapToEntity(scan.getSubject(), ClassExpression.class)
                            .strictSubClassOf(mapToEntity(scan.getObject(), ClassExpression.class));
                case SPARQL_directSubPropertyOf:
                    return mapToEntity(scan.getSubject(), ObjectProperty.class)
                            .directSubPropertyOf(mapToEntity(scan.getObject(), ObjectProperty.class));
                case SPARQL_strictSubPropertyOf:
                    return mapToEntity(scan.getSubject(), ObjectProperty.class)
                            .strictSubPropertyOf(mapToEntity(scan.getObject(), ObjectProperty.class));
                case SPARQL_directType:
                    return mapToEntity(scan.getSubject(), Individual.class)
                            .directType(mapToEntity(scan.getObject(), ClassExpression.class));
            }
        }
        // Null tells convertScans to handle the scan as an ordinary triple.
        return null;
    }
}
