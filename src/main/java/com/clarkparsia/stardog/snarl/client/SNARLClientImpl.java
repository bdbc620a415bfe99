/*
 * Implements the SNARL client by turning each call into a LocalPacket of a PacketType, sending it
 * through execute, and casting the reply's object or context to the expected result. The embedded
 * constructor talks over a Netty local channel to an in-process address, and the remote one uses
 * an injected channel factory and a socket address. Write and transaction-ending calls check that
 * the context already holds a transaction, and begin checks that it does not. These checks throw
 * before any packet is sent. Failures reach the caller as StardogException.
 */
package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.common.base.Preconditions2;
import com.clarkparsia.openrdf.query.BooleanQueryResult;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.Protocol;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.inject.name.Named;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;

import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.jboss.netty.channel.local.LocalAddress;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryResult;
import org.openrdf.query.TupleQueryResult;

final class SNARLClientImpl extends AbstractClient implements SNARLClient, Protocol {

	/**
	 * True only when built by the local-channel constructor.
	 */
	private final boolean embedded;

	/**
	 * Embedded constructor: connects through a Netty in-VM local channel to the address bound as
	 * LocalAddress, with forward fixed to false.
	 */
	@AssistedInject
	public SNARLClientImpl(@Named("LocalClient") final Provider<ChannelPipelineFactory> pipelineFactory, @Named("LocalAddress") final LocalAddress address) throws ConnectException {
		super(address, new DefaultLocalClientChannelFactory(), pipelineFactory, false);
		
		getHandler();
		this.embedded = true;
	}

	/**
	 * Remote constructor: address and forward come from SNARLClientFactory.createClient(address,
	 * forward), and the pipeline and channel factory come from Guice bindings in
	 * SNARLClientModule.
	 */
	@AssistedInject
	public SNARLClientImpl(@Named("RemoteClient") final Provider<ChannelPipelineFactory> pipelineFactory, @Named("RemoteClientChannelFactory") final ChannelFactory channelFactory, @Assisted final InetSocketAddress address, @Assisted final boolean forward) throws ConnectException {
		super(address, channelFactory, pipelineFactory, forward);

		this.embedded = false;
	}


	private void getHandler() throws ConnectException {
	}
	
	@Override
	public boolean isEmbeddedClient() {
		return embedded;
	}

	/**
	 * Throws StardogException when the context has no transaction (hasTx is false).
	 */
	protected static void requireTransaction(final SNARL.ConnectionContext context) throws StardogException {
		Preconditions2.check(context.hasTx(), StardogException.class, "Cannot initiate transaction operation, transaction credentials are missing.", new Object[0]);
	}

	/**
	 * The opposite check, used by begin, so a transaction is not started on a context that already
	 * holds one.
	 */
	protected static void requireNoTransaction(final SNARL.ConnectionContext context) throws StardogException {
		Preconditions2.check(!context.hasTx(), StardogException.class, "Cannot initiate transaction operation, transaction credentials are already present.", new Object[0]);
	}

	@Override
	public SNARL.ConnectionContext connect(final String dbName, String username, char[] password, Properties props) throws StardogException {
		// The AUTH_REQUEST context carries the credentials, the database name as the index and the
		// connection properties; the password chars are converted to a ByteString.
		SNARL.ConnectionContext context = SNARL.ConnectionContext.newBuilder().setAuth(SNARL.AuthToken.newBuilder()
				.setUsername(username)
				.setPassword(Converters.ToJava.toByteString(password)).build())
				.setIndex(dbName)
				.setProps(Converters.ToJava.toStringMap(props))
				.build();

		try {
			// The server's reply context is returned, not the one built above, and later calls
			// must use it.
			return execute(LocalPacket.create(PacketType.AUTH_REQUEST, context)).getContext();
		}
		catch (Exception e) {
			// A StardogException from execute is rethrown as it is, and any other exception is
			// wrapped, so callers see only StardogException.
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public int version() throws StardogException {
		try {
			// VERSION is sent without a connection context; a reply object of another type fails
			// the cast and is wrapped.
			return ((SNARL.Version) execute(LocalPacket.create(PacketType.VERSION, null, null)).getObject()).getVersion();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public boolean ask(final SNARL.ConnectionContext context, final String query, final String baseURI, final long limit, final long offset, final Map<String, Value> bindings) throws StardogException {
		// ask sends the same QUERY_REQUEST type as selectQuery and graphQuery; the server's reply
		// object decides which result type comes back.
		final LocalPacket packet = LocalPacket.create(PacketType.QUERY_REQUEST, context, buildQueryRequest(query, baseURI, limit, offset, bindings));

		try {
			final LocalPacket queryResponsePacket = this.execute(packet);
			final Object result = queryResponsePacket.getObject();
			try {
				// Only the first value of the boolean result is read; a reply that is not a
				// BooleanQueryResult fails the cast.
				return ((BooleanQueryResult)result).next();
			}
			finally {
				// The finally block closes the result even when the cast or next() throws;
				// instanceof is false for null, so a null reply skips close.
				if (result instanceof QueryResult) {
					((QueryResult<?>)result).close();
				}
			}
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public TupleQueryResult selectQuery(final SNARL.ConnectionContext context, final String query, final String baseURI, final long limit, final long offset, final Map<String, Value> bindings) throws StardogException {
		final LocalPacket packet = LocalPacket.create(PacketType.QUERY_REQUEST, context, buildQueryRequest(query, baseURI, limit, offset, bindings));

		try {
			// Unlike ask, the result is returned open, so closing it is left to the caller.
			return (TupleQueryResult)execute(packet).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public String explain(final SNARL.ConnectionContext context, final String query, final String baseURI, final long limit, final long offset, final Map<String, Value> bindings) throws StardogException {
		// The body is the same query request, but it is sent as EXPLAIN_QUERY, and the reply
		// object is cast to the explanation text.
		final LocalPacket packet = LocalPacket.create(PacketType.EXPLAIN_QUERY, context, buildQueryRequest(query, baseURI, limit, offset, bindings));

		try {
			return (String)execute(packet).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public GraphQueryResult graphQuery(final SNARL.ConnectionContext context, final String query, final String baseURI, final long limit, final long offset, final Map<String, Value> bindings) throws StardogException {
		final LocalPacket packet = LocalPacket.create(PacketType.QUERY_REQUEST, context, buildQueryRequest(query, baseURI, limit, offset, bindings));

		try {
			return (GraphQueryResult)execute(packet).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	/**
	 * Builds the request shared by ask, selectQuery, graphQuery and explain. A null or empty
	 * baseURI is replaced by a fixed default URI, so the request always carries one. Bindings are
	 * converted to a SNARL binding set, and limit and offset are copied unchanged.
	 */
	private SNARL.QueryRequest buildQueryRequest(final String query, final String baseURI, final long limit, final long offset, final Map<String, Value> bindings) {
		return SNARL.QueryRequest.newBuilder().setQuery(query).setBaseURI(Strings.isNullOrEmpty(baseURI) ? "http://api.base.example" : baseURI).setBindings(Converters.ToSNARL.toBindingSet(bindings)).setLimit(limit).setOffset(offset).build();
	}

	@Override
	public boolean add(final SNARL.ConnectionContext context, StatementSource<Exception> source) throws StardogException {
		// Checked before the packet is built, so a context without a transaction fails without
		// sending anything.
		requireTransaction(context);
		final LocalPacket packet = LocalPacket.create(PacketType.ADD, context, source);
		try {
			// The reply object is unboxed from Boolean; a null or non-Boolean reply throws, and
			// the exception is wrapped.
			return (Boolean)this.execute(packet).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
		
	}

	@Override
	public boolean remove(final SNARL.ConnectionContext context, StatementSource<Exception> source) throws StardogException {
		requireTransaction(context);
		final LocalPacket packet = LocalPacket.create(PacketType.REMOVE, context, source);
		try {
			return (Boolean)this.execute(packet).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public boolean removeAll(final SNARL.ConnectionContext context) throws StardogException {
		requireTransaction(context);
		// REMOVE_ALL carries no payload beyond the context; removeContext sends the graph resource
		// instead.
		final LocalPacket packet = LocalPacket.create(PacketType.REMOVE_ALL, context);
		try {
			return (Boolean)this.execute(packet).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public boolean removeContext(final SNARL.ConnectionContext context, Resource resource) throws StardogException {
		requireTransaction(context);
		final LocalPacket packet = LocalPacket.create(PacketType.REMOVE_CONTEXT, context, resource);
		try {
			return (Boolean)this.execute(packet).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public SNARL.ConnectionContext begin(final SNARL.ConnectionContext context) throws StardogException {
		// Returns the server's context that holds the new transaction; pass it to the write calls
		// and then to commit or rollback.
		requireNoTransaction(context);
		final LocalPacket packet = LocalPacket.create(PacketType.BEGIN_TX, context);
		try {
			return execute(packet).getContext();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public SNARL.ConnectionContext commit(final SNARL.ConnectionContext context) throws StardogException {
		requireTransaction(context);
		final LocalPacket packet = LocalPacket.create(PacketType.COMMIT_TX, context);
		try {
			// The context returned after commit or rollback is the server's reply and replaces the
			// transaction context for later calls.
			return execute(packet).getContext();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public SNARL.ConnectionContext rollback(final SNARL.ConnectionContext context) throws StardogException {
		requireTransaction(context);
		final LocalPacket packet = LocalPacket.create(PacketType.ROLLBACK_TX, context);
		try {
			return execute(packet).getContext();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public long size(final SNARL.ConnectionContext context) throws StardogException {
		// size needs no transaction; the reply is unboxed from Long.
		final LocalPacket packet = LocalPacket.create(PacketType.SIZE, context);
		try {
			return (Long)this.execute(packet).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

}
