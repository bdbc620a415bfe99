/*
 * Client side of integrity-constraint validation over SNARL: each call wraps its arguments in a
 * LocalPacket tagged with an ICVPacketType and hands it to the delegating client's execute, which
 * returns the reply packet. Constraint management sends or receives raw statement sources. The
 * validation calls (violations, validity check, conversion) share sendRequest, which packs the
 * constraints as a SNARL graph plus the graph URIs as strings into one ICVRequest. Every failure
 * reaches the caller as a StardogException.
 */
package com.clarkparsia.stardog.snarl.icv.client;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.icv.ConstraintViolation;
import com.clarkparsia.stardog.icv.ICV;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.clarkparsia.stardog.snarl.client.DelegatingSNARLClient;
import com.clarkparsia.stardog.snarl.client.SNARLClient;
import com.clarkparsia.stardog.snarl.icv.shared.ICVPacketType;
import com.clarkparsia.stardog.snarl.icv.shared.ICVSNARL;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collection;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

public final class ICVClientImpl extends DelegatingSNARLClient implements ICVSNARLClient {

	public ICVClientImpl(final SNARLClient theClient) {
		super(theClient);
	}

	@Override
	public void addConstraints(final SNARL.ConnectionContext theContext, final StatementSource<? extends Exception> theConstraints) throws StardogException {
		try {
			execute(LocalPacket.create(ICVPacketType.ADD, theContext, theConstraints));
		}
		catch (Exception e) {
			// A StardogException passes through unchanged, and any other exception, including
			// checked ones from the transport, is wrapped, so callers deal with a single exception
			// type.
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public void removeConstraints(final SNARL.ConnectionContext theContext, final StatementSource<? extends Exception> theConstraints) throws StardogException {
		try {
			execute(LocalPacket.create(ICVPacketType.REMOVE, theContext, theConstraints));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public void clearConstraints(final SNARL.ConnectionContext theContext) throws StardogException {
		try {
			execute(LocalPacket.create(ICVPacketType.CLEAR, theContext));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public Iterable<Constraint> getConstraints(final SNARL.ConnectionContext theContext) throws StardogException {
		try {
			// The GET reply carries a statement source holding the stored constraints as triples.
			// It is read fully into an in-memory graph, which is then parsed back into Constraint
			// objects.
			return ICV.constraintsFromGraph(StatementSources.toGraph(((StatementSource<Exception>) execute(LocalPacket.create(ICVPacketType.GET, theContext)).getObject())));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public Iteration<ConstraintViolation<BindingSet>, StardogException> getViolationBindings(final SNARL.ConnectionContext theContext, final Collection<URI> theGraphs, final Constraint[] theConstraints) throws StardogException {
		// The reply object is cast unchecked to the declared return type; for this request it is
		// the violations iteration the server sent back.
		return sendRequest(ICVPacketType.VIOLATIONS, theContext, theConstraints, theGraphs);
	}

	@Override
	public boolean isValid(final SNARL.ConnectionContext theContext, final Collection<URI> theGraphs, final Constraint[] theConstraints) throws StardogException {
		// The cast to T is erased, so a reply of another type fails with a ClassCastException
		// here, outside the wrapping done in sendRequest.
		return sendRequest(ICVPacketType.VALIDATE, theContext, theConstraints, theGraphs);
	}

	private <T> T sendRequest(final int theType, final SNARL.ConnectionContext theContext, final Constraint[] theConstraints, final Collection<URI> theGraphs) throws StardogException {
		// Both null checks run before any packet is built, so a bad call fails with
		// IllegalArgumentException and nothing is sent.
		Preconditions.checkArgument(theGraphs != null, "Cannot get the violations of null contexts");
		Preconditions.checkArgument(theConstraints != null, "Cannot get the violations of null constraints");

		try {
			return (T) execute(LocalPacket.create(theType, theContext, buildRequest(theConstraints, theGraphs))).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}		
	}

	private ICVSNARL.ICVRequest buildRequest(final Constraint[] theConstraints, final Collection<URI> theGraphs) throws Exception {
		// The constraints are first turned into a statement source so they can travel as RDF
		// statements.
		StatementSource aConstraints = ICV.constraintsToSource(Arrays.asList(theConstraints));
		
		// The request holds two parts: the constraints as one SNARL graph, and each graph URI as
		// its toString form. An empty graph collection produces a request with no graphs.
		return ICVSNARL.ICVRequest.newBuilder()
						 .setConstraints(Converters.ToSNARL.toGraph(Iterations.toIterator(aConstraints.statements())))
						 .addAllGraphs(Iterables.transform(theGraphs, Functions.toStringFunction()))
						 .build();
	}

	@Override
	public String convertConstraint(final SNARL.ConnectionContext theContext, final Collection<URI> theGraphs, final Constraint theConstraint) throws StardogException {
		// A single constraint is wrapped in a one-element array; the server converts the first
		// constraint it decodes, so exactly one is sent.
		return sendRequest(ICVPacketType.CONVERT, theContext, new Constraint[] { theConstraint }, theGraphs);
	}
}
