/*
 * Turns a stream of select-result messages into binding sets, one at a time. Before anything is
 * returned, loadBindings reads messages until a SelectResult supplies the variable names,
 * buffering any tuples, compressed tuples and dictionary mappings that arrive first. computeNext
 * then drains the pending queue. When the queue is empty, it takes one more message and lets
 * consumeMessage decode it into the queue, and a null message means the stream has ended.
 */
package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.rdf.BindingSetIteration;
import com.clarkparsia.stardog.snarl.server.SNARL.CompressedTuples;
import com.clarkparsia.stardog.snarl.server.SNARL.Dictionary;
import com.clarkparsia.stardog.snarl.server.SNARL.SelectResult;
import com.clarkparsia.stardog.snarl.server.SNARL.Tuples;
import static com.clarkparsia.stardog.snarl.shared.Converters.ToJava;
import static com.clarkparsia.stardog.snarl.shared.Converters.ToSesame;
import com.clarkparsia.stardog.snarl.shared.message.MessageStream;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.MessageLite;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;

/**
 * Iteration over the binding sets of a select query result read from a message stream.
 *
 */
public final class StreamingBindingSetIteration extends StreamIteration<BindingSet, QueryEvaluationException> implements BindingSetIteration<QueryEvaluationException> {

	/**
	 * Stays null until a SelectResult is read or the stream ends, and so doubles as the flag that
	 * loading has happened.
	 */
	private List<String> bindingNames = null;
	private final Queue<BindingSet> pendingBindings = Lists.newLinkedList();
	/**
	 * Holds mappings from Dictionary messages read after loading; each new dictionary replaces
	 * this map rather than adding to it.
	 */
	private Map<Integer, String> stringMappings = Maps.newHashMap();

	public StreamingBindingSetIteration(final MessageStream theStream) {
		super(theStream);
	}

	@Override
	protected BindingSet computeNext() throws QueryEvaluationException {
		try {
			if (bindingNames == null) {
				loadBindings();
			}

			if (!pendingBindings.isEmpty()) {
				return pendingBindings.remove();
			}

			MessageLite aMsg = mStream.take();

			if (aMsg == null) {
				return endOfData();
			}

			consumeMessage(aMsg);

			// If the message added no binding sets, such as an empty Tuples batch, iteration ends
			// here.
			return pendingBindings.isEmpty() ? endOfData() : pendingBindings.remove();
		}
		catch (Exception e) {
			// A QueryEvaluationException passes through unchanged, and any other failure, such as
			// one from take, is wrapped in one.
			Throwables.propagateIfInstanceOf(e, QueryEvaluationException.class);
			throw new QueryEvaluationException(e);
		}
	}

	@Override
	public void close() throws QueryEvaluationException {
		// The parent close closes the message stream in a finally block, so the stream is closed
		// even if the base close throws.
		super.close();

		stringMappings.clear();
		pendingBindings.clear();
	}

	@Override
	public List<String> getBindingNames() {
		// On failure the error is rethrown as an unchecked exception.
		if (bindingNames == null) {
			try {
				loadBindings();
			}
			catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}

		return bindingNames;
	}

	private void loadBindings() throws Exception {

		List aBindingSets = Lists.newArrayList();
		List aCompressedBindingSets = Lists.newArrayList();

		// Dictionaries seen before the SelectResult go into this copy, which decodes only the
		// compressed tuples buffered here; stringMappings is left unchanged.
		Map<Integer, String> aMappings = Maps.newHashMap(stringMappings);

		while (bindingNames == null) {
			MessageLite aMsg = mStream.take();

			if (aMsg == null) {
				// A stream that ends before any SelectResult gives an empty variable list, and any
				// tuples buffered so far are still queued.
				bindingNames = Collections.emptyList();
				break;
			}

			if (aMsg instanceof SelectResult) {
				bindingNames = ImmutableList.copyOf(((SelectResult)aMsg).getVariablesList());
			}
			else if (aMsg instanceof Tuples) {
				aBindingSets.addAll(((Tuples)aMsg).getBindingSetsList());
			}
			else if (aMsg instanceof Dictionary) {
				aMappings.putAll(ToJava.toIntStringMap(((Dictionary)aMsg).getMappingsList()));
			}
			else if (aMsg instanceof CompressedTuples) {
				aCompressedBindingSets.addAll(((CompressedTuples)aMsg).getBindingSetsList());
			}
		}

		if (bindingNames == null) {
			throw new QueryEvaluationException("Could not get bindings");
		}

		if (aBindingSets != null) {
			Iterables.addAll(pendingBindings, Iterables.transform(aBindingSets, ToSesame.toBindingSetFunction(bindingNames)));
		}

		if (aCompressedBindingSets != null) {
			Iterables.addAll(pendingBindings, Iterables.transform(aCompressedBindingSets, ToSesame.toBindingSetFunction(bindingNames, aMappings)));
		}
	}

	private void consumeMessage(final MessageLite theMsg) throws QueryEvaluationException {
		if (theMsg instanceof Tuples) {
			Iterables.addAll(pendingBindings, Iterables.transform(((Tuples)theMsg).getBindingSetsList(), ToSesame.toBindingSetFunction(bindingNames)));
		}
		else if (theMsg instanceof Dictionary) {
			// A dictionary carries no bindings itself, so the next message is consumed at once; if
			// that message is null, no branch matches and the unknown-type error is thrown.
			stringMappings = ToJava.toIntStringMap(((Dictionary)theMsg).getMappingsList());
			try {
				consumeMessage(mStream.take());
			}
			catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, QueryEvaluationException.class);
				throw new QueryEvaluationException(e);
			}
		}
		else if (theMsg instanceof CompressedTuples) {
			Iterables.addAll(pendingBindings, Iterables.transform(((CompressedTuples)theMsg).getBindingSetsList(), ToSesame.toBindingSetFunction(bindingNames, stringMappings)));
		}
		else {
			throw new QueryEvaluationException("Unknown or unsupported message type");
		}
	}
}
