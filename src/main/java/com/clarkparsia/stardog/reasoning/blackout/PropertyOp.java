/*
 * Expands each solution from the argument operator into one solution per property, asserted or
 * inferred, that links its subject and object in the index. Depending on which ends are bound,
 * expand calls matchSubjectAndObject, matchSubject or matchObject, each in a forward and a reverse
 * pass. Each pass scans the index and turns every stored predicate into a set of properties
 * through the knowledge base's sub-property and inverse hierarchy. The results for one input are
 * buffered in pendingSolutions and drained by computeNext before the next input is read. Property
 * ids and values are cached in valueIds across all inputs.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.reasoner.core.kb.KnowledgeBase;
import com.clarkparsia.reasoner.core.model.ModelFactory;
import com.clarkparsia.reasoner.core.model.NamedTerm;
import com.clarkparsia.reasoner.core.model.entities.AnnotationProperty;
import com.clarkparsia.reasoner.core.model.entities.DataProperty;
import com.clarkparsia.reasoner.core.model.entities.DataVariable;
import com.clarkparsia.reasoner.core.model.entities.ObjectProperty;
import com.clarkparsia.reasoner.core.model.entities.ObjectVariable;
import com.clarkparsia.reasoner.core.query.Binding;
import com.clarkparsia.reasoner.core.query.Query;
import com.clarkparsia.reasoner.core.query.QueryBuilder;
import com.clarkparsia.reasoner.core.query.QueryEngine;
import com.clarkparsia.reasoner.core.query.QueryEngines;
import com.clarkparsia.blackout.IllegalRewritingException;
import com.clarkparsia.blackout.InvalidQueryException;
import com.clarkparsia.openrdf.util.OWL2;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.ReasoningOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.impl.AbstractUnaryOperator;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;

/**
 * Binds the predicate variables to the properties, including inferred ones, that connect the subject and the
 * object of each input solution.
 */
final class PropertyOp extends AbstractUnaryOperator implements ReasoningOperator {

	/**
	 * Solutions built from the latest input and not yet returned; starts empty and is replaced as
	 * a whole by each expand call.
	 */
	private Iterator<Solution> pendingSolutions;
	private Variable subjectVariable;
	/**
	 * Every variable in this set receives the same property id in each output solution.
	 */
	private Set<Variable> predicateVariables;
	private Variable objectVariable;
	/**
	 * Decides whether a term is an object, data or annotation property before any hierarchy query
	 * is issued.
	 */
	private final KnowledgeBase vocabulary;
	/**
	 * Built once from the vocabulary; answers the sub-property and inverse queries made by
	 * propertiesFor and inverseSuperPropertiesOf.
	 */
	private final QueryEngine hierarchy;
	/**
	 * Two-way cache between property values and dictionary ids, filled lazily from the
	 * connection's mappings and kept for the operator's lifetime, so a property seen in many
	 * inputs is resolved once.
	 */
	private BiMap<Value, Long> valueIds;
	/**
	 * Converted once from the list; every index scan below is restricted to these contexts.
	 */
	private final long[] contextIds;

	@Inject
	protected PropertyOp(@Assisted KnowledgeBase vocabulary, @Assisted IndexReader reader,
	                     @Assisted("subject") Variable subject, @Assisted("predicates") Set<Variable> predicates,
	                     @Assisted("object") Variable object, @Assisted List<Long> contextIds, @Assisted Operator arg) {
		super(reader, arg);
		subjectVariable = subject;
		predicateVariables = predicates;
		objectVariable = object;
		this.pendingSolutions = Lists.<Solution>newArrayList().iterator();
		this.vocabulary = vocabulary;
		this.hierarchy = QueryEngines.create(vocabulary);
		valueIds = HashBiMap.create();
		this.contextIds = Longs.toArray(contextIds);
	}

	/**
	 * Reports only predicate variables without a fixed value, as those are the ones whose bindings
	 * this operator adds.
	 */
	@Override
	public Collection<Integer> getVars() {
		Set<Integer> varNames = Sets.newHashSet();

		for (Variable var : this.predicateVariables) {
			if (var.hasValue() == false) {
				varNames.add(var.getName());
			}
		}

		return varNames;
	}

	/**
	 * Buffered solutions come first. Otherwise the next input is expanded and the method loops,
	 * so inputs that match no property are skipped until one yields results or the argument is
	 * exhausted.
	 */
	@Override
	protected Solution computeNext() throws OperatorException {
		while (true) {
			if (this.pendingSolutions.hasNext()) {
				return this.pendingSolutions.next();
			}

			if (getArg().hasNext()) {
				// Any checked failure from the argument or from expand is wrapped in
				// OperatorException, which ends iteration with that error.
				try {
					Solution solution = getArg().next();
					// We will find the pending solutions here
					pendingSolutions = expand(solution);
				}
				catch (Exception e) {
					throw new OperatorException(e);
				}
			} else {
				return endOfData();
			}
		}
	}

	/**
	 * If neither end is bound, no branch runs and the empty iterator makes computeNext move
	 * straight on to the next input.
	 */
	private Iterator<Solution> expand(final Solution input) throws OperatorException, IllegalRewritingException, InvalidQueryException, QueryEvaluationException, StardogException, MalformedQueryException, IndexException {
		final List<Solution> solutions = Lists.newArrayList();

		final Solution currentSolution = input.copy();
		// A variable with a fixed value supplies its own index; otherwise the id is read from the
		// solution, the same rule applying to the object.
		final long subjectId = subjectVariable.hasValue() ? subjectVariable.getIndex() : currentSolution.get(subjectVariable.getName());
		final long objectId = objectVariable.hasValue() ? objectVariable.getIndex() : currentSolution.get(objectVariable.getName());
		// an id of 0 means that the variable is unbound
		final boolean boundSubject = subjectId != 0L;
		final boolean boundObject = objectId != 0L;

		// subject and object are bound so we scan all the properties between them
		if (boundSubject && boundObject) {
			matchSubjectAndObject(subjectId, objectId, currentSolution, solutions, false);
			// The swapped call finds quads stored from the object to the subject and binds them
			// through inverse super-properties: a stored o p s, with p under q and r the inverse
			// of q, binds r.
			matchSubjectAndObject(objectId, subjectId, currentSolution, solutions, true);
		}

		// subject is bound but object is not
		if (boundSubject && !boundObject) {
			matchSubject(subjectId, currentSolution, solutions, false);
			// Reverse pass: quads whose third position is the bound subject, bound through inverse
			// super-properties, with the object variable taken from each quad's first component.
			matchObject(subjectId, currentSolution, solutions, true);

		}

		// subject is not bound but object is
		if (!boundSubject && boundObject) {
			matchObject(objectId, currentSolution, solutions, false);
			// Reverse pass: quads whose first position is the bound object, bound through inverse
			// super-properties, with the subject variable taken from each quad's third component.
			matchSubject(objectId, currentSolution, solutions, true);
		}

		return solutions.iterator();
	}

	/**
	 * Scans the OSP index order with subjectId in the first position and objectId in the third,
	 * adding one solution per property derived from each quad's predicate (getY). Only predicate
	 * variables are set, since both ends are already bound.
	 */
	private void matchSubjectAndObject(final long subjectId, final long objectId, final Solution input, final List<Solution> solutions, final boolean reverse) {
		for (SkippingIterator<Quad> iterator = IndexUtils.selectIterator(getConnection(), IndexOrder.OSP)
			.first(subjectId)
			.third(objectId)
			.contexts(contextIds)
			.iterator(); iterator.hasNext(); ) {
			final Quad quad = iterator.next();
			// Registers the predicate's value under its id so the inverse lookup just below finds
			// it.
			if (!valueIds.inverse().containsKey(quad.getY())) {
				valueIds.inverse().put(quad.getY(), getConnection().getMappings().getValue(quad.getY()));
			}
			final long currentProp = quad.getY();
			final Iterable<? extends Value> propsDescending;

			// Forward matches start from the stored property alone; reverse matches start from the
			// inverses of its super-properties, an empty set if it is not a known object property.
			if (reverse) {
				propsDescending = inverseSuperPropertiesOf(valueIds.inverse().get(currentProp));
			}
			else {
				propsDescending = Collections.singleton(valueIds.inverse().get(currentProp));
			}

			for (Value currentValueProp : propsDescending) {
				// Widens each starting property to itself plus its named super-properties;
				// rdf:type yields nothing, so type triples produce no bindings.
				Set<URI> currentProps = propertiesFor(currentValueProp);
				for (URI currentURIProp : currentProps) {
					Solution newSol = input.copy();
					for (Variable var : this.predicateVariables) {
						// Ids of derived properties come from the connection's mappings and are
						// cached for later inputs.
						if (!valueIds.containsKey(currentURIProp)) {
							valueIds.put(currentURIProp, getConnection().getMappings().getID(currentURIProp));
						}
						newSol.set(var.getName(), valueIds.get(currentURIProp));
					}
					solutions.add(newSol);
				}
			}
		}
	}

	/**
	 * Scans SPOC with the given id in the first position. Forward, that id is the bound subject
	 * and the object variable gets each quad's third component. Reverse, it is the bound object's
	 * id, the properties are inverted and the subject variable gets the third component.
	 */
	private void matchSubject(final long subjectId, final Solution input, final List<Solution> solutions, final boolean reverse) {
		final SkippingIterator<Quad> iterator = IndexUtils.selectIterator(getConnection(), IndexOrder.SPOC)
			.first(subjectId)
			.contexts(contextIds)
			.iterator();

		long lastObject = -3L;
		final Set<URI> inferredProperties = Sets.newHashSet();

		while (iterator.hasNext()) {
			// The set is shared across quads, so it is cleared first to keep one quad's properties
			// out of the next quad's solutions; it also merges duplicates reached from different
			// starting properties.
			inferredProperties.clear();
			final Quad quad = iterator.next();
			final long currentProp = quad.getY();
			if (!valueIds.inverse().containsKey(currentProp)) {
				valueIds.inverse().put(quad.getY(), getConnection().getMappings().getValue(currentProp));
			}

			final Iterable<? extends Value> propsDescending;

			if (reverse) {
				propsDescending = inverseSuperPropertiesOf(valueIds.inverse().get(currentProp));
			}
			else {
				propsDescending = Collections.singleton(valueIds.inverse().get(currentProp));
			}

			for (Value currentValueProp : propsDescending) {
				inferredProperties.addAll(propertiesFor(currentValueProp));
			}

			for (URI currentURI : inferredProperties) {
				Solution newSol = input.copy();
				for (Variable var : this.predicateVariables) {
					if (!valueIds.containsKey(currentURI)) {
						valueIds.put(currentURI, getConnection().getMappings().getID(currentURI));
					}
					newSol.set(var.getName(), valueIds.get(currentURI));
				}
				if (reverse) {
					newSol.set(subjectVariable.getName(), quad.getZ());
				}
				else {
					newSol.set(objectVariable.getName(), quad.getZ());
				}
				solutions.add(newSol);
			}
		}
	}

	/**
	 * Asks the hierarchy for the super-properties of the value as an object property, then for the
	 * inverses of each, leaving out owl:topObjectProperty. Anything that is not one of the
	 * vocabulary's object properties yields an empty set.
	 */
	private Set<URI> inverseSuperPropertiesOf(final Value value) {
		final Set<URI> uris = Sets.newHashSet();
		final ObjectProperty objectProperty = ModelFactory.objectProperty(value.stringValue());
		final ObjectVariable x = ModelFactory.objectVariable("x");

		if (vocabulary.getObjectProperties().contains(objectProperty)) {
			final Query superQuery = QueryBuilder.create()
				.atom(objectProperty.subPropertyOf(x)).build();

			for (Binding superBinding : hierarchy.execute(superQuery)) {
				// The answer bound to x is cast to NamedTerm so its name can be reused as a
				// property IRI.
				ObjectProperty superProperty = ModelFactory.objectProperty(((NamedTerm) superBinding.apply(x)).getName());
				Query inverseQuery = QueryBuilder.create()
					.atom(superProperty.inverseOf(x)).build();
				for (Binding inverseBinding : hierarchy.execute(inverseQuery)) {
					URI directProperty = StardogValueFactory.instance().createURI(((NamedTerm) inverseBinding.apply(x)).getName());
					if (!directProperty.equals(OWL2.TOP_OBJECT_PROPERTY)) {
						uris.add(directProperty);
					}
				}

			}

		}
		return uris;
	}

	/**
	 * Prefers the OPSC order and falls back to OSPC when selectOrder returns null for it, then
	 * puts the id in the third position. Forward, the subject variable gets each quad's first
	 * component; reverse, called with the bound subject's id, the object variable gets it and the
	 * properties are inverted.
	 */
	private void matchObject(final long objectId, final Solution input, final List<Solution> solutions, final boolean reverse) {
		IndexOrder orderUsed = IndexUtils.selectOrder(getConnection(), IndexOrder.OPSC);

		if (orderUsed == null) {
			orderUsed = IndexUtils.selectOrder(getConnection(), IndexOrder.OSPC);
		}

		final SkippingIterator<Quad> iterator = IteratorBuilder.create(getConnection(), orderUsed)
			.third(objectId)
			.contexts(contextIds)
			.iterator();

		long lastObject = -3L;
		final Set<URI> inferredProperties = Sets.newHashSet();

		while (iterator.hasNext()) {
			inferredProperties.clear();
			final Quad quad = iterator.next();
			final long currentProp = quad.getY();
			if (!valueIds.inverse().containsKey(currentProp)) {
				valueIds.inverse().put(quad.getY(), getConnection().getMappings().getValue(currentProp));
			}

			final Iterable<? extends Value> propsDescending;

			if (reverse) {
				propsDescending = inverseSuperPropertiesOf(valueIds.inverse().get(currentProp));
			}
			else {
				propsDescending = Collections.singleton(valueIds.inverse().get(currentProp));
			}

			for (Value currentValueProp : propsDescending) {
				inferredProperties.addAll(propertiesFor(currentValueProp));
			}

			for (URI currentURI : inferredProperties) {
				Solution newSol = input.copy();
				for (Variable var : this.predicateVariables) {
					if (!valueIds.containsKey(currentURI)) {
						valueIds.put(currentURI, getConnection().getMappings().getID(currentURI));
					}
					newSol.set(var.getName(), valueIds.get(currentURI));
				}
				if (reverse) {
					newSol.set(objectVariable.getName(), quad.getX());
				}
				else {
					newSol.set(subjectVariable.getName(), quad.getX());
				}
				solutions.add(newSol);
			}
		}
	}

	/**
	 * Returns the property plus its named super-properties, or an empty set for rdf:type. The
	 * value must be a URI or the cast fails. Object properties are tested before data and
	 * annotation properties, so a term in several groups takes the first branch. Annotation and
	 * unknown properties both yield only themselves, as the set ignores the re-added URI.
	 */
	private Set<URI> propertiesFor(final Value value) {

		final Set<URI> uris = Sets.newHashSet();

		if (((URI)value).equals(RDF.TYPE)) {
			return uris;
		}

		uris.add((URI) value);
		// not sure if it is overkill to check every possible possible property type
		final ObjectProperty objectProperty = ModelFactory.objectProperty(value.stringValue());
		final DataProperty dataProperty = ModelFactory.dataProperty(value.stringValue());
		final AnnotationProperty annotationProperty = ModelFactory.annotationProperty(value.stringValue());
		final ObjectVariable x = ModelFactory.objectVariable("x");
		final DataVariable y = ModelFactory.dataVariable("x");
		Binding datatypeProperty = null;

		if (vocabulary.getObjectProperties().contains(objectProperty)) {
			final Query superQuery = QueryBuilder.create()
				.atom(objectProperty.subPropertyOf(x)).build();

			for (Binding superBinding : hierarchy.execute(superQuery)) {
				URI directProperty = StardogValueFactory.instance().createURI(((NamedTerm) superBinding.apply(x)).getName());
				// owl:topObjectProperty is left out, so it never becomes a binding;
				// owl:topDataProperty is treated the same way below.
				if (!directProperty.equals(OWL2.TOP_OBJECT_PROPERTY)) {
					uris.add(directProperty);
				}
			}

		}
		else if (vocabulary.getDataProperties().contains(dataProperty)) {
			final Query superQuery = QueryBuilder.create()
				.atom(dataProperty.subPropertyOf(y)).build();

			for (Binding superBinding : hierarchy.execute(superQuery)) {
				URI directProperty = StardogValueFactory.instance().createURI(((NamedTerm) superBinding.apply(y)).getName());
				if (!directProperty.equals(OWL2.TOP_DATA_PROPERTY)) {
					uris.add(directProperty);
				}
			}

		}
		else if (vocabulary.getAnnotationProperties().contains(annotationProperty)) {
			uris.add(StardogValueFactory.instance().createURI(value.stringValue()));
		}
		return uris;
	}

	/**
	 * Double dispatch: the visitor's overload for this operator does the work.
	 */
	@Override
	public void accept(final OperatorVisitor v) {
		v.visit(this);
	}
}
