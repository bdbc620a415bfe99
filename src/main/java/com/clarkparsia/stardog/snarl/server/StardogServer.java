/*
 * Sets up a SNARL network server on one port over Netty's NIO socket transport. The port, secure
 * flag and kernel provider go to the superclass, and the overridden hooks supply the channel
 * factory and pipeline factory from injected providers.
 */
package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.snarl.shared.Protocol;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;

import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

final class StardogServer extends AbstractSNARLServer implements Protocol {

	private final Provider<ChannelPipelineFactory> pipelineFactoryProvider;
	private final Provider<Executor> executorProvider;

	@Inject
	StardogServer(@Named("NettyExecutor") final Provider<Executor> theExecProvider, @Named("RemoteServer") final Provider<ChannelPipelineFactory> thePipelineFactoryProvider, final Provider<StardogKernel> theKernelProvider, @Assisted final int thePort, @Assisted final boolean theSecure) {
		// The address covers every local interface on the port. A port of 0 lets the system pick
		// one, and a value outside 0 to 65535 throws IllegalArgumentException.
		super(new InetSocketAddress(thePort), theSecure, theKernelProvider);

		executorProvider = theExecProvider;
		pipelineFactoryProvider = thePipelineFactoryProvider;
	}

	@Override
	protected ChannelFactory createChannelFactory() {
		// Netty uses the first executor for boss threads that accept connections and the second
		// for worker threads that do the I/O. Each comes from its own provider call.
		return new NioServerSocketChannelFactory(executorProvider.get(), executorProvider.get());
	}

	@Override
	protected ChannelPipelineFactory createPipelineFactory() {
		return pipelineFactoryProvider.get();
	}
}
