package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.stardog.DatabaseConnection;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.query.IndexQuery;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.server.ConnectionFinishBooleanQueryResult;
import com.clarkparsia.stardog.server.ConnectionFinishGraphQueryResult;
import com.clarkparsia.stardog.server.ConnectionFinishTupleQueryResult;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.IdAwareException;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.MissingIdException;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.Protocol;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.util.ThreadContext;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelLocal;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.DefaultExceptionEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.handler.ssl.SslHandler;
import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Handler for requests from the client and sends back responses.</p>
 *
 */
final class ServerHandler extends SimpleChannelUpstreamHandler implements PacketType {

	/**
	 * Debug output here carries the packet id; failures are logged in exceptionCaught.
	 */
	private static final Logger log = LoggerFactory.getLogger(ServerHandler.class);

	/**
	 * Map to preserve id of packet for the channel in case of exceptions so we know where to send the exception.
	 */
    private final ChannelLocal<UUID> channelUuids = new ChannelLocal<UUID>();
    /**
     * The kernel is fetched from the provider on every use rather than held.
     */
    private final Provider<StardogKernel> kernelProvider;
	/**
	 * Set through setChannelGroup after construction; it must be set before the first channel
	 * opens, or channelOpen fails on null.
	 */
	private volatile ChannelGroup channelGroup;

	/**
	 * Handlers for packet types that the switch in handlePacket does not cover.
	 */
	private final Set<ServerFunction> serverFunctions = Sets.newHashSet();

	@Inject
	ServerHandler(final Provider<StardogKernel> theKernelProvider, final OptionalConstructorParam<Set<ServerFunction>> theServerFunctions) {
		kernelProvider = theKernelProvider;
		// With no functions bound the set stays empty, so every unlisted packet type gets an
		// "Unknown command type" error reply.
		serverFunctions.addAll(theServerFunctions.or(Sets.<ServerFunction>newHashSet()));
	}

	public void setChannelGroup(final ChannelGroup theGroup) {
		channelGroup = theGroup;
	}

	/**
	 * Invoked when a message object (e.g., {@link com.clarkparsia.stardog.snarl.shared.LocalPacket}) was received
	 * from a remote peer.
	 */
	public final void messageReceived(final ChannelHandlerContext theContext, final MessageEvent theMsgEvent) throws Exception {
		// The upstream decoder must deliver LocalPacket objects; anything else fails this cast.
		final LocalPacket aMessage = (LocalPacket) theMsgEvent.getMessage();

		if (log.isDebugEnabled()) {
			log.debug("RECEIVING {}", aMessage.getId());
		}

		// Rejected before the id is recorded, so exceptionCaught has no stored id for this packet.
		if (aMessage.getId() == null) {
			throw new MissingIdException();
		}

		// Record the request id so that exceptionCaught can address an error reply to this
		// request.
		channelUuids.set(theContext.getChannel(), aMessage.getId());

		handlePacket(aMessage, theMsgEvent);

		// Reached only on normal return; after an exception the id stays until exceptionCaught has
		// read it, or until a write completes.
		channelUuids.remove(theContext.getChannel());
	}

	/**
	 * Handle an incoming request packet and perform the action specified by the content of the packet
	 * @param theMessage the packet to process
	 * @param theMsgEvent the message event for writing the results of processing this packet
	 * @throws Exception if there is an error executing the action specified in the packet
	 */
	protected void handlePacket(final LocalPacket theMessage, final MessageEvent theMsgEvent) throws Exception {
		try {
			// Authentication does its own credential check, so it skips the per-request login
			// below; the finally block still logs out.
			if (theMessage.getType() == AUTH_REQUEST) {
				handleAuthenticate(theMessage, theMsgEvent.getChannel());
				return;
			}

			// Every request carries its own credentials and is logged in here; the logout in
			// finally keeps the subject from leaking into the next request on this worker thread.
			kernelProvider.get().login(theMsgEvent.getRemoteAddress().toString(), theMessage.getContext().getAuth().getUsername(),
			                           Converters.ToJava.toCharArray(theMessage.getContext().getAuth().getPassword()));

			switch (theMessage.getType()) {
				case BEGIN_TX:
						handleBegin(theMessage, theMsgEvent.getChannel());
					break;
				case COMMIT_TX:
						handleCommit(theMessage, theMsgEvent.getChannel());
					break;
				case ROLLBACK_TX:
						handleRollback(theMessage, theMsgEvent.getChannel());
					break;
				case EXPLAIN_QUERY:
						handleExplain(theMessage, theMsgEvent.getChannel());
					break;
				// Version request: the reply reuses the request type and context.
				case VERSION:
						theMsgEvent.getChannel().write(
								LocalPacket.create(	theMessage.getType(), theMessage.getContext(), getVersion()));
					break;
				// The packet is echoed back unchanged.
				case ERROR:
						theMsgEvent.getChannel().write(theMessage);
					break;
				case QUERY_REQUEST:
						handleQuery(theMessage, theMsgEvent.getChannel());
					break;
				case SIZE:
						handleSize(theMessage, theMsgEvent.getChannel());
					break;
				case ADD:
						handleAdd(theMessage, theMsgEvent.getChannel());
					break;
				case REMOVE:
						handleRemove(theMessage, theMsgEvent.getChannel());
					break;
                case REMOVE_CONTEXT:
                    handleClearContext(theMessage, theMsgEvent.getChannel());
                    break;
				case REMOVE_ALL:
						handleClearAll(theMessage, theMsgEvent.getChannel());
					break;
				default:
					boolean found = false;
					// Every matching function is invoked, not only the first, so one request can
					// get several replies.
					for (ServerFunction f : serverFunctions) {
						if (f.canHandle(theMessage.getType())) {
							f.handleMessage(theMessage, theMsgEvent.getChannel());
							found = true;
						}
					}

					// The error reply reuses the request id so the client can match it.
					if (!found)  {
						theMsgEvent.getChannel().write(LocalPacket.create(theMessage.getId(),
						                                                  new StardogException(String.format("Unknown command type '%s', cannot execute.", theMessage.getType()))));
					}
					break;
			}
		}
		finally {

			kernelProvider.get().logout();
		}
	}

	protected SNARL.Version getVersion() {
		// Reports protocol version 3.
		return SNARL.Version.newBuilder().setVersion(Protocol.VERSION).build();
	}

	/**
	 * Logs out even when theConn is null or close throws, so a failed request never leaves a user
	 * logged in.
	 */
	protected void closeConnection(final DatabaseConnection theConn) throws StardogException {
		try {
			if (theConn != null) {
				theConn.close();
			}
		}
		finally {
			kernelProvider.get().logout();
		}
	}

	/**
	 * theRead is true for size, query and explain, and false for writes and transaction control.
	 */
	protected DatabaseConnection getConnection(final SNARL.ConnectionContext theCtx, boolean theRead) throws StardogAuthenticationException, StardogAuthorizationException, UnknownTransactionException, StardogException {
		return ServerUtils.getConnection(kernelProvider.get(), theCtx, theRead);
	}

	/**
	 * Clear all triples from the database.
	 *
	 * @param theMessage the message describing this operation
	 * @param theChannel the channel to write the result to
	 * @throws StardogException in case the request cannot be fulfilled due to an unexpected error on the server
	 * @throws UnknownTransactionException if the client is making a request for a transaction which isn't open
	 */
	private void handleClearAll(final LocalPacket theMessage, final Channel theChannel) throws UnknownTransactionException, StardogException {
		final SNARL.ConnectionContext aCtx = theMessage.getContext();
		DatabaseConnection aConn = null;

		try {
			// The true reply is sent only after clearAll returns.
			aConn = getConnection(aCtx, false);

			aConn.clearAll();

			ServerUtils.sendBoolResponse(theMessage.getId(), theChannel, aCtx, true);
		}
		catch (Exception e) {
			// StardogException and its subtypes are rethrown as they are; anything else is
			// wrapped.
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
		finally {
			closeConnection(aConn);
		}
	}

	public void channelConnected(final ChannelHandlerContext theContext, final ChannelStateEvent theEvent) throws Exception {
		// Only secure pipelines carry an SslHandler; plain connections skip the handshake.
		final SslHandler sslHandler = (SslHandler) theContext.getPipeline().get(SslHandler.class);

		if (sslHandler != null) {
			// Begin handshake.
			sslHandler.handshake().addListener(new ChannelFutureListener() {
				public void operationComplete(ChannelFuture future) throws Exception {
					// A failed handshake is routed to exceptionCaught, where an SSLException
					// closes the channel after the error is written.
					if (!future.isSuccess() && future.getCause() != null) {
						exceptionCaught(theContext, new DefaultExceptionEvent(future.getChannel(), future.getCause()));
					}
				}
			});
		}
	}

	@Override
	public void channelOpen(final ChannelHandlerContext theContext, final ChannelStateEvent theEvent) throws Exception {
		// Requires setChannelGroup to have been called first.
		channelGroup.add(theContext.getChannel());
	}

	public void channelClosed(final ChannelHandlerContext theContext, final ChannelStateEvent theEvent) throws Exception {
        channelGroup.remove(theContext.getChannel());
    }

	/**
	 * Remove all triples from a context within a transaction or not.
	 *
	 * @param theMessage the message describing this operation
	 * @param theChannel the channel to write the result to
	 * @throws StardogException in case the request cannot be fulfilled due to an unexpected error on the server
	 * @throws UnknownTransactionException if the client is making a request for a transaction which isn't open
	 */
	private void handleClearContext(final LocalPacket<Resource> theMessage, final Channel theChannel) throws UnknownTransactionException, StardogException {
		final SNARL.ConnectionContext aCtx = theMessage.getContext();
		DatabaseConnection aConn = null;

		try {
			aConn = getConnection(aCtx, false);

			// The target context comes from the packet payload.
			aConn.clearContext(theMessage.getObject());

			ServerUtils.sendBoolResponse(theMessage.getId(), theChannel, aCtx, true);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
		finally {
			closeConnection(aConn);
		}
	}

	/**
	 * Remove triples from a database within a transaction or not.
	 *
	 * @param theMessage the message describing this operation
	 * @param theChannel the channel to write the result to
	 * @throws StardogException in case the request cannot be fulfilled due to an unexpected error on the server
	 * @throws UnknownTransactionException if the client is making a request for a transaction which isn't open
	 */
	private void handleRemove(final LocalPacket<StatementSource<?>> theMessage, final Channel theChannel) throws UnknownTransactionException, StardogException {
		final SNARL.ConnectionContext aCtx = theMessage.getContext();
		DatabaseConnection aConn = null;

		try {
			aConn = getConnection(aCtx, false);
			aConn.remove(theMessage.getObject());
			ServerUtils.sendBoolResponse(theMessage.getId(), theChannel, aCtx, true);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
		finally {
			closeConnection(aConn);
		}
	}
	
	/**
	 * Add triples to the database within a transaction or not.
	 *
	 * @param theMessage the message describing this operation
	 * @param theChannel the channel to write the result to
	 * @throws StardogException in case the request cannot be fulfilled due to an unexpected error on the server
	 * @throws UnknownTransactionException if the client is making a request for a transaction which isn't open
	 */
	private void handleAdd(final LocalPacket<StatementSource<?>> theMessage, final Channel theChannel) throws UnknownTransactionException, StardogException {
		final SNARL.ConnectionContext aCtx = theMessage.getContext();
		DatabaseConnection aConn = null;

		try {
			aConn = getConnection(aCtx, false);
			aConn.add(theMessage.getObject());
			ServerUtils.sendBoolResponse(theMessage.getId(), theChannel, aCtx, true);
		}
		catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, StardogException.class);
				throw new StardogException(e);
		}
		finally {
			closeConnection(aConn);
		}
	}

	private void handleBegin(final LocalPacket theMessage, final Channel theChannel) throws StardogException, UnknownTransactionException {
		final SNARL.ConnectionContext aCtx = theMessage.getContext();
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCtx, false);
			aConn.begin();

			// The transaction is known from here on only by this id: the connection is closed in
			// finally, and later requests reach the transaction through the tx field that
			// getConnection reads from the context.
			final UUID aUid = ((StardogKernel.KernelDatabaseConnection) aConn).getTxId();

			// The reply context carries the new tx id; the client must send it back with each
			// request in the transaction.
			final SNARL.ConnectionContext aNewCtx = aCtx.toBuilder().setTx(Converters.ToJava.uid(aUid)).build();
			theChannel.write(LocalPacket.create(theMessage.getId(), CONNECTION_CONTEXT, aNewCtx));
		}
		finally {
			closeConnection(aConn);
		}
	}

	private void handleCommit(final LocalPacket theMessage, final Channel theChannel) throws UnknownTransactionException, StardogException {
		final SNARL.ConnectionContext aCtx = theMessage.getContext();
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection(aCtx, false);
			aConn.commit();

			// The tx id is cleared from the returned context so the client stops sending it once
			// the transaction has ended.
			final SNARL.ConnectionContext aNewCtx = aCtx.toBuilder().clearTx().build();
			theChannel.write(LocalPacket.create(theMessage.getId(), CONNECTION_CONTEXT, aNewCtx));
		}
		finally {
			closeConnection(aConn);
		}
	}

	private void handleRollback(final LocalPacket theMessage, final Channel theChannel) throws UnknownTransactionException, StardogException {
		final SNARL.ConnectionContext aCtx = theMessage.getContext();
		DatabaseConnection aConn = null;

		try {
			aConn = getConnection(aCtx, false);
			aConn.rollback();
			// The tx id is cleared from the returned context, as after commit.
			final SNARL.ConnectionContext aNewCtx = aCtx.toBuilder().clearTx().build();
			theChannel.write(LocalPacket.create(theMessage.getId(), CONNECTION_CONTEXT, aNewCtx));
		}
		finally {
			closeConnection(aConn);
		}
	}

	private void handleSize(final LocalPacket theMessage, final Channel theChannel) throws StardogException, UnknownTransactionException, IOException {
		// Guards against being called for any type other than 15.
		Preconditions.checkArgument(theMessage.getType() == SIZE, "Invalid request type for size");
		final SNARL.ConnectionContext aCtx = theMessage.getContext();
		DatabaseConnection aConn = null;

		try {
			aConn = getConnection(aCtx, true);
			// Reply type 14 with a null context, unlike sendLongResponse, which passes the context
			// along.
			theChannel.write(LocalPacket.create(theMessage.getId(), LONG, null, aConn.size()));
		}
		finally {
			closeConnection(aConn);
		}
	}

	private void handleQuery(final LocalPacket theMessage, final Channel theChannel) throws UnknownTransactionException, StardogException {
		final SNARL.QueryRequest aQueryReq = (SNARL.QueryRequest) theMessage.getObject();
		final SNARL.ConnectionContext aCtx = theMessage.getContext();

		DatabaseConnection aConn = null;
		boolean closeConn = true;
		
		try {
			aConn = getConnection(aCtx, true);

			// Binds the current subject to this thread while the query is created and executed.
			ThreadContext.bind(SecurityUtils.getSubject());

			final IndexQuery aQuery = aConn.createQuery(aQueryReq.getQuery(), aQueryReq.getBaseURI());

			for (SNARL.Binding aBinding : aQueryReq.getBindings().getBindingsList()) {
				aQuery.parameter(aBinding.getVariable(), Converters.ToSesame.toValue(aBinding.getValue()));
			}

			// -1 is passed for limit or offset when the request leaves them out.
			aQuery.limit(aQueryReq.hasLimit() ? aQueryReq.getLimit() : IndexQuery.NO_LIMIT)
						.offset(aQueryReq.hasOffset() ? aQueryReq.getOffset() : IndexQuery.NO_OFFSET);

			if (aQuery.isAsk()) {
				// The result wrapper owns the connection from here on and closes it when the
				// result is finished, so this method must not close it.
				final ConnectionFinishBooleanQueryResult aRes = new ConnectionFinishBooleanQueryResult(aQuery.executeAsk(), aConn);

				// Reply types are 4 for ask, 6 for select and 7 for graph results.
				theChannel.write(LocalPacket.create(theMessage.getId(), ASK_RESULT, aCtx, aRes));
				closeConn = false;
			}
			else if (aQuery.isSelect()) {
				final ConnectionFinishTupleQueryResult aRes = new ConnectionFinishTupleQueryResult(aQuery.executeSelect(), aConn);

				theChannel.write(LocalPacket.create(theMessage.getId(), TUPLES, aCtx, aRes));
				closeConn = false;
			}
			else if (aQuery.isGraph()) {
				final ConnectionFinishGraphQueryResult aRes = new ConnectionFinishGraphQueryResult(aQuery.executeGraph(), aConn);

				theChannel.write(LocalPacket.create(theMessage.getId(), GRAPH_RESULT, aCtx, aRes));
				closeConn = false;
			}
		}
		finally {
			// conn will likely be closed later when the client closes iterator but if this method throws exception
			// or the query type is unknown then close it now.
			if (closeConn) {
				closeConnection(aConn);
			}
			else {
				ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * Unlike handleQuery, limit and offset are not applied, and the connection is closed as soon
	 * as the plan is written.
	 */
	private void handleExplain(final LocalPacket theMessage, final Channel theChannel) throws UnknownTransactionException, StardogException {
		final SNARL.QueryRequest aQueryReq = (SNARL.QueryRequest) theMessage.getObject();
		final SNARL.ConnectionContext aCtx = theMessage.getContext();

		DatabaseConnection aConn = null;
		
		try {
			aConn = getConnection(aCtx, true);

			final IndexQuery aQuery = aConn.createQuery(aQueryReq.getQuery(), aQueryReq.getBaseURI());

			for (SNARL.Binding aBinding : aQueryReq.getBindings().getBindingsList()) {
				aQuery.parameter(aBinding.getVariable(), Converters.ToSesame.toValue(aBinding.getValue()));
			}

			ServerUtils.sendStringResponse(theMessage.getId(), theChannel, aCtx, aQuery.explain());
		}
		finally {
			closeConnection(aConn);
		}
	}

	/**
	 * Synchronized on the handler, so authentications from all channels sharing this instance run
	 * one at a time.
	 */
	private synchronized void handleAuthenticate(final LocalPacket theMessage, final Channel theChannel) throws StardogException, UnknownTransactionException {
		SNARL.ConnectionContext aCtx = theMessage.getContext();
		final Metadata aMeta = kernelProvider.get().authenticate(theChannel.getRemoteAddress().toString(), theMessage.getContext().getAuth().getUsername(),
		                                                         Converters.ToJava.toCharArray(theMessage.getContext().getAuth().getPassword()),
		                                                         Strings.emptyToNull(theMessage.getContext().getIndex()),
		                                                         Converters.ToJava.toProperties(theMessage.getContext().getProps()));

		// Each flag is set only when the feature is installed and the database option is on.
		boolean aWaldoEnabled = StardogConfiguration.get().WALDO_INSTALLED && aMeta.is(DatabaseOptions.SEARCHABLE);
		boolean aReasoningEnabled = StardogConfiguration.get().REASONING_INSTALLED && aMeta.is(StardogKernel.REASONING_ENABLED);

		// The reply context is rebuilt from auth, index and props plus the two flags; any tx field
		// in the request is not carried over.
		theChannel.write(LocalPacket.create(theMessage.getId(), CONNECTION_CONTEXT,
		                                    SNARL.ConnectionContext.newBuilder().setAuth(aCtx.getAuth()).setIndex(aCtx.getIndex()).setProps(aCtx.getProps())
		                                            .setSearchable(aWaldoEnabled).setReasoning(aReasoningEnabled).build()));
	}

	public void exceptionCaught(final ChannelHandlerContext theContext, final ExceptionEvent theEvent) throws Exception {
		// Prefer the id recorded by messageReceived; failing that, an IdAwareException carries the
		// id and wraps the real cause.
		UUID aId = channelUuids.get(theEvent.getChannel());
		Throwable aCause = theEvent.getCause();

        if((aId == null) && (aCause instanceof IdAwareException)) {
            aId = ((IdAwareException) theEvent.getCause()).getId();
            aCause = theEvent.getCause().getCause();
        }

		// With a known id on an open channel, the error goes to the request that caused it.
		if (theEvent.getChannel().isOpen() && aId != null) {
			theEvent.getChannel().write(LocalPacket.create(aId, aCause));
		}
		else if (!(aCause instanceof ClosedChannelException)) {
			log.error("exceptionCaughtServerHandler", aCause);
			final ChannelFuture aData = theEvent.getChannel().write(LocalPacket.create(PacketUtils.UNKNOWN_ID, aCause));
			// Checks the original cause, not the unwrapped one; an SSL failure closes the channel
			// once the error is written.
			if (theEvent.getCause() instanceof SSLException) {
				aData.addListener(ChannelFutureListener.CLOSE);
			}
		}
    }


	/**
	 * Any completed write clears the stored id, so a later failure on the channel falls back to
	 * the IdAwareException id or the unknown id.
	 */
	public void writeComplete(final ChannelHandlerContext theContext, final WriteCompletionEvent theEvent) throws Exception {
		// Remove the ID from the map
		channelUuids.remove(theEvent.getChannel());
    }
}
