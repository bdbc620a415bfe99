package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.stardog.snarl.shared.Callback;
import com.clarkparsia.stardog.snarl.shared.IdAwareException;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.util.concurrent.SettableFuture;

import java.net.ConnectException;
import java.nio.channels.ClosedChannelException;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.Future;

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
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Upstream handler (handler for data sent to the client) which sends responses off to the appropriate listening 
 * recipient (caller to an {@link AbstractClient}).
 * </p>
 */
final class ClientHandler extends SimpleChannelUpstreamHandler {
	private static final Logger logger = LoggerFactory.getLogger(ClientHandler.class);
	
	/**
	 * Set in channelOpen; send writes through it and fails if it is called before the channel
	 * opens.
	 */
	private volatile Channel channel;
	
	/**
	 * Callbacks waiting for a response, keyed by the id of their request.
	 */
	private final Multimap<UUID, Callback<LocalPacket, UUID>> pendingCallbacks = Multimaps.synchronizedSetMultimap(HashMultimap.<UUID, Callback<LocalPacket, UUID>>create());
	
	/**
	 * Id of the request whose response was last received on each channel; cleared when a write completes.
	 */
	private final ChannelLocal<UUID> channelIds = new ChannelLocal<UUID>();

	/**
	 * Sends the request, calling the callback with the result or exception when it completes or fails
	 * 
	 * @param theRequest the request to send to the server
	 * @param theCallback the callback
	 */
	public void send(final LocalPacket theRequest, final Callback<LocalPacket, UUID> theCallback) {
		if (logger.isDebugEnabled()) {
			logger.debug("PUTTING: {} {}", theRequest.getId(), theRequest.getType());
		}
		
		// The callback is registered before the write, so a fast response or a write failure
		// always finds it.
		pendingCallbacks.put(theRequest.getId(), theCallback);

		// Only write failures are handled here. A successful write leaves the callback pending
		// until a response with the same id arrives.
		channel.write(theRequest).addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture theChannelFuture) throws Exception {
				if (theChannelFuture.getCause() != null) {
					failRequests(theRequest.getId(), theChannelFuture.getCause());
				}
			}
		});
	}

	public Future<LocalPacket> request(LocalPacket<?> theRequest) {
		final SettableFuture<LocalPacket> aFut = SettableFuture.create();
		
		send(theRequest, new FutureResultCallback(aFut));
		
		return aFut;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void messageReceived(final ChannelHandlerContext theCtx, final MessageEvent theMsg) throws Exception {
		LocalPacket aRes = (LocalPacket) theMsg.getMessage();

		// Remembers the id so an exception raised while this response is handled can be tied to
		// its request.
		channelIds.set(theCtx.getChannel(), aRes.getId());
		
		Collection<Callback<LocalPacket, UUID>> aCallbacks = pendingCallbacks.get(aRes.getId());

		if (!aCallbacks.isEmpty()) {
			for (Callback<LocalPacket, UUID> aCallback : aCallbacks) {
				aCallback.handleResult(aRes);
			}
		}
		else {
			// if we are waiting on a single result, and we didn't get an uuid, then go ahead and fail on it
			if (aRes.getId().equals(PacketUtils.UNKNOWN_ID) && pendingCallbacks.size() == 1) {
				failAll(aRes.getException());
			}
		}

		// Callbacks are dropped once handled, so a later packet with the same id finds nothing to
		// complete.
		pendingCallbacks.removeAll(aRes.getId());

		if (logger.isDebugEnabled()) {
			logger.debug("REMOVING: {} {} {}", new Object[]{aRes.getId(), aRes.getType(), aRes.getType() == PacketType.ERROR ? aRes.getException() : aRes.getObject()});
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void channelConnected(final ChannelHandlerContext theConnectionCtx, final ChannelStateEvent e) throws Exception {
		// With SSL, a failed handshake goes through exceptionCaught, so pending requests fail
		// instead of waiting.
		SslHandler aSSL = (SslHandler) theConnectionCtx.getPipeline().get(SslHandler.class);

		if (aSSL != null) {
			aSSL.handshake().addListener(new ChannelFutureListener() {
				public void operationComplete(ChannelFuture theFuture) throws Exception {
					if (!theFuture.isSuccess() && theFuture.getCause() != null) {
						exceptionCaught(theConnectionCtx, new DefaultExceptionEvent(theFuture.getChannel(), theFuture.getCause()));
					}
				}
			});
		}

	}	
	
	@Override
	public void writeComplete(final ChannelHandlerContext ctx, final WriteCompletionEvent e) throws Exception {
		channelIds.remove(ctx.getChannel());
	}

	@Override
	public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		// Close and disconnect both fail every pending request with ServerChanneClosedException.
		failAll(new ServerChanneClosedException());
	}

	@Override
	public void channelDisconnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		failAll(new ServerChanneClosedException());
	}

	@Override
	public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		if (logger.isDebugEnabled()) logger.debug("channelOpen");
		channel = ctx.getChannel();
		super.channelOpen(ctx, e);
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
		// Prefers the id of the response last received on this channel, then the id carried by an
		// IdAwareException.
		UUID aId = channelIds.get(ctx.getChannel());
		
		if (aId == null && e.getCause() instanceof IdAwareException) {
			aId = ((IdAwareException)e.getCause()).getId();
		}
		
		failRequests(aId, e.getCause());
	}

	/**
	 * Fails the callbacks for one id. With no id or no match, ClosedChannelException fails
	 * everything, ConnectException is dropped without logging, and anything else is logged.
	 */
	private void failRequests(final UUID theId, final Throwable theError) {
		if (logger.isDebugEnabled()) {
			logger.debug("REMOVING FOR ERROR {}", theId);
		}
		
		Collection<Callback<LocalPacket, UUID>> aFailed = pendingCallbacks.removeAll(theId);

		if (aFailed != null && !aFailed.isEmpty() && theId != null) {
			for (Callback<LocalPacket, UUID> aCb : aFailed) {
				aCb.handleThrowable(theId, theError);
			}
		}
		else {
			if (theError instanceof ClosedChannelException) {
				failAll(theError);
			}
			else
				// a ConnectException is not logged
				if (theError instanceof ConnectException) {
					// ignore
				} else {
					logger.error("Unhandled exception caught on client", theError);
				}
		}
	}
	
	/**
	 * Notifies every pending callback and removes them.
	 */
	private void failAll(final Throwable theError) {
		final Multimap<UUID, Callback<LocalPacket, UUID>> aFailed;
		synchronized (pendingCallbacks) {
			aFailed = HashMultimap.create(pendingCallbacks);
			pendingCallbacks.clear();
		}
		for (UUID aId : aFailed.keySet()) {
			for (Callback<LocalPacket, UUID> aCb : aFailed.get(aId)) {
				aCb.handleThrowable(aId, theError);
			}
		}
	}

	/**
	 * 
	 * <p>
	 * 	This {@link Throwable} is returned when the channel to the server is closed before a response from the server
	 * 	can be received by the client 
	 * </p>
	 *
	 */
	public static final class ServerChanneClosedException extends Exception {
		public ServerChanneClosedException() {
			super("The channel to the server was closed, request cannot be completed.");
		}
	}
}
