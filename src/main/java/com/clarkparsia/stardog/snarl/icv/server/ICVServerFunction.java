/*
 * Executes decoded ICV packets on the server and writes one reply to the channel. Each message is
 * first authenticated, then the constraint database named by the context index is opened. Next a
 * permission on that database's "icv-constraints" metadata is checked: write for clear, add and
 * remove, and read for get. Validation, conversion and violation requests go through
 * handleRequest, which opens a database connection and an ICValidatorIndex. The finally block
 * closes the constraint database and logs the kernel out on every path, including failures.
 */
package com.clarkparsia.stardog.snarl.icv.server;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.DatabaseConnection;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.icv.ConstraintDb;
import com.clarkparsia.stardog.icv.ConstraintDbProvider;
import com.clarkparsia.stardog.icv.ConstraintViolation;
import com.clarkparsia.stardog.icv.ICV;
import com.clarkparsia.stardog.icv.ICValidatorIndex;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.SecurityUtil;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.clarkparsia.stardog.snarl.icv.shared.ICVPacketType;
import com.clarkparsia.stardog.snarl.icv.shared.ICVSNARL;
import com.clarkparsia.stardog.snarl.server.AbstractServerFunction;
import com.clarkparsia.stardog.snarl.server.ServerFunction;
import com.clarkparsia.stardog.snarl.server.ServerUtils;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jboss.netty.channel.Channel;
import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ICVServerFunction extends AbstractServerFunction implements ServerFunction {
	private static final Logger logger = LoggerFactory.getLogger(ICVServerFunction.class);

	/**
	 * A provider, so the kernel is fetched at each use rather than held.
	 */
	private final Provider<StardogKernel> kernelProvider;
	private final ConstraintDbProvider constraintDbProvider;

	@Inject
	ICVServerFunction(final Provider<StardogKernel> theKernel, final ConstraintDbProvider theConstraintDbProvider) {
		kernelProvider = theKernel;
		constraintDbProvider = theConstraintDbProvider;
	}

	@Override
	public boolean canHandle(final int theType) {
		return ICVPacketType.RANGE.contains(theType);
	}

	@Override
	public void handleMessage(final LocalPacket theMessage, final Channel theChannel) throws Exception {
		// Authentication comes before the constraint database is opened, so an unauthenticated
		// call opens nothing.
		assertAuthenticated();

		String aDb = theMessage.getContext().getIndex();

		ConstraintDb aCDb = constraintDbProvider.openConstraintDb(aDb);
		try {
			switch (theMessage.getType()) {
				case ICVPacketType.CLEAR: {
					SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(aDb, "icv-constraints"));

					aCDb.clearConstraints();
					theChannel.write(PacketUtils.bool(theMessage.getId(), theMessage.getContext(), true));
					break;
				}
				case ICVPacketType.ADD: {
					SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(aDb, "icv-constraints"));

					// All uploaded statements are drained and parsed before the success reply is
					// written.
					aCDb.addConstraints(toConstraints((StatementSource) theMessage.getObject()));
					theChannel.write(PacketUtils.bool(theMessage.getId(), theMessage.getContext(), true));
					break;
				}
				case ICVPacketType.REMOVE: {
					SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(aDb, "icv-constraints"));

					aCDb.removeConstraints(toConstraints((StatementSource) theMessage.getObject()));
					theChannel.write(PacketUtils.bool(theMessage.getId(), theMessage.getContext(), true));
					break;
				}
				case ICVPacketType.GET: {
					SecurityUtil.checkPermission(ActionType.READ, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(aDb, "icv-constraints"));

					// The reply carries a statement source, which the transformer's GET encoding
					// streams back to the client in chunks.
					theChannel.write(LocalPacket.create(theMessage.getId(), theMessage.getType(), theMessage.getContext(), ICV.constraintsToSource(aCDb.getConstraints())));
					break;
				}
				case ICVPacketType.VALIDATE:
				case ICVPacketType.CONVERT:
				case ICVPacketType.VIOLATIONS: {
					handleRequest(theMessage, theChannel, aCDb, theMessage.getType());
					break;
				}
			}	
		}
		finally {
			// Closing the database and logging out run even after a permission or validation
			// failure, so each message leaves no open constraint database behind.
			aCDb.close();

			kernelProvider.get().logout();
		}
	}

	private void handleRequest(final LocalPacket theMessage, final Channel theChannel, final ConstraintDb theDb, final int theType) throws StardogAuthenticationException, StardogAuthorizationException, StardogException {
		ICVSNARL.ICVRequest aReq = (ICVSNARL.ICVRequest) theMessage.getObject();
		
		// The request's constraint graph is parsed into a set, so the order of the array built
		// from it follows the set's iteration.
		final Set<Constraint> aConstraints = ICV.constraintsFromGraph(Converters.ToSesame.toGraph(aReq.getConstraints()));

		final List<String> aContext = aReq.getGraphsList();

		final boolean isRead = true;

		ICValidatorIndex aValidator = null;
		try {
			DatabaseConnection aConn = ServerUtils.getConnection(kernelProvider.get(), theMessage.getContext(), isRead);

			aValidator = new ICValidatorIndex(theDb, aConn);

			List<URI> aContextUri = Converters.ToSesame.toURIs(aContext, Contexts.ALL);

			Constraint[] aICs = Iterables.toArray(aConstraints, Constraint.class);

			switch (theType) {
				case ICVPacketType.CONVERT: {
					// Only the first constraint is converted. The client sends exactly one, and an
					// empty set would throw ArrayIndexOutOfBoundsException here.
					String aQuery = aValidator.convertConstraint(aContextUri, aICs[0]);
					
					theChannel.write(PacketUtils.string(theMessage.getId(), theMessage.getContext(), aQuery));

					break;
				}
				case ICVPacketType.VIOLATIONS: {
					Iteration<ConstraintViolation<BindingSet>, StardogException> aBindingIter = aValidator.getViolationBindings(aContextUri, aICs);
					
					// The iteration is handed over lazily; encoding the VIOLATIONS_RESULT packet
					// is what drains it into a Violations message.
					theChannel.write(LocalPacket.create(theMessage.getId(), ICVPacketType.VIOLATIONS_RESULT, theMessage.getContext(), aBindingIter));

					break;
				}
				case ICVPacketType.VALIDATE: {
					boolean b = aValidator.isValid(aContextUri, aICs);

					theChannel.write(PacketUtils.bool(theMessage.getId(), theMessage.getContext(), b));

					break;
				}
			}	
		}
		catch (UnknownTransactionException ex) {
			throw new StardogException(ex);
		}
	}

	/**
	 * All statements are collected into an in-memory graph before parsing, because constraints are
	 * read from a whole graph. The iteration and the source are closed quietly whatever happens,
	 * and any other exception is wrapped as a StardogException.
	 */
	private Collection<Constraint> toConstraints(final StatementSource<Exception> theStmts) throws StardogException {
		Graph aGraph = Graphs.newGraph();

		StatementIteration aIter = null;

		try {
			aIter = theStmts.statements();

			while (aIter.hasNext()) {
				aGraph.add((Statement) aIter.next());
			}

			return ICV.constraintsFromGraph(aGraph);
		}
		catch (Exception ex) {
			Throwables.propagateIfInstanceOf(ex, StardogException.class);
			throw new StardogException(ex);
		}
		finally {
			Iterations.closeQuietly(aIter);
			StatementSources.closeQuietly(theStmts);
		}
	}
}
