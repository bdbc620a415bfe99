/*
 * Runs the SNARL server over Netty's in-VM local transport instead of sockets, at the injected
 * LocalAddress. It supplies the two factory hooks AbstractSNARLServer declares: a local server
 * channel factory, and a pipeline factory taken from the provider bound as "LocalServer".
 */
package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.stardog.StardogKernel;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.local.DefaultLocalServerChannelFactory;
import org.jboss.netty.channel.local.LocalAddress;

final class EmbeddedStardogServer extends AbstractSNARLServer {

	private Provider<ChannelPipelineFactory> pipelineFactory;

	/**
	 * Private but injectable; the assisted factory in SNARLServerModule builds it for the server
	 * named "Local".
	 */
	@Inject
	private EmbeddedStardogServer(@Named("LocalServer") final Provider<ChannelPipelineFactory> thePipelineFactory,
								  @Named("LocalAddress") final LocalAddress theAddress,
								  final Provider<StardogKernel> theKernel) {
		super(theAddress, false, theKernel);
		pipelineFactory = thePipelineFactory;
	}

	@Override
	protected ChannelFactory createChannelFactory() {
		return new DefaultLocalServerChannelFactory();
	}

	@Override
	protected ChannelPipelineFactory createPipelineFactory() {
		return pipelineFactory.get();
	}
}
