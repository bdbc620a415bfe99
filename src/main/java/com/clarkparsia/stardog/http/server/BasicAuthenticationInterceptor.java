/*
 * CXF interceptor that authenticates each request from its HTTP Basic credentials in the receive
 * phase, before any resource method runs. With no credentials, or when the kernel rejects them as
 * a security failure, it answers 401 with a WWW-Authenticate challenge and aborts the chain. On
 * success it stores the Shiro subject in the message under "subject", where
 * BaseStardogHttpService.assertClient picks it up.
 */
package com.clarkparsia.stardog.http.server;

import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Provider;
import javax.servlet.ServletRequest;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.cxf.ws.addressing.EndpointReferenceType;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.util.ThreadContext;

/**
 * Interceptor for basic username/password authentication.
 *
 */
public final class BasicAuthenticationInterceptor extends AbstractPhaseInterceptor<Message> {

	/**
	 * The connection to the kernel.
	 */
	private final Provider<StardogKernel> kernelProvider;

	/**
	 * Intercept at the <b>receive</b> phase only.
	 * 
	 * @param kernelProvider provider of the kernel used for authentication
	 */
	public BasicAuthenticationInterceptor(final Provider<StardogKernel> kernelProvider) {
		super(Phase.RECEIVE);
		this.kernelProvider = kernelProvider;
	}

	@Override
	public void handleMessage(final Message message) throws Fault {

		// CXF fills this from a Basic Authorization header; null means the client sent no
		// credentials.
		final AuthorizationPolicy policy = message.get(AuthorizationPolicy.class);

		if (policy == null) {
			try {
				sendUnauthorized(message);
			} catch (final IOException e) {
				throw new Fault(e);
			}
		} else {
			final String username = policy.getUserName();
			final String password = policy.getPassword();

			try {
				ServletRequest request = (ServletRequest) message.get(AbstractHTTPDestination.HTTP_REQUEST);
				final String remoteIp = request.getRemoteAddr();
				// A subject left on this pooled thread by an earlier request must not stand in for these credentials.
				ThreadContext.unbindSubject();
				kernelProvider.get().authenticate(remoteIp, username, password.toCharArray(), null, new Properties());
				// Saved on the message so later request handling reads this subject rather than
				// relying only on the thread binding.
				message.put("subject", SecurityUtils.getSubject());
			} catch (final Exception e) {
				// Only security failures get a 401 reply written, but every exception is still
				// rethrown, wrapped unchecked by Throwables.propagate, so the chain also sees the
				// failure.
				if (e instanceof AuthenticationException || e instanceof StardogSecurityException) {
					try {
						sendUnauthorized(message);
					} catch (final IOException e1) {
						throw new Fault(e1);
					}
				}
				throw Throwables.propagate(e);
			}
		}
	}

	/**
	 * Terminate the interceptor chain and send a HTTP 401 response.
	 */
	private void sendUnauthorized(final Message message) throws IOException {
		// Builds the 401 reply by hand: the chain is aborted so no later interceptor or resource
		// runs. Then the back channel is prepared, which supplies the output stream, and flushing
		// and closing it sends the empty-bodied response.
		final Exchange exchange = message.getExchange();
		final Message outmsg = exchange.get(Endpoint.class).getBinding().createMessage();
		exchange.setOutMessage(outmsg);
		outmsg.put(Message.RESPONSE_CODE, HttpURLConnection.HTTP_UNAUTHORIZED);
		Map<String, List<String>> headers = CastUtils.cast((Map<?, ?>) outmsg.get(Message.PROTOCOL_HEADERS));
		// A newly created message may have no header map yet, so one is created and attached.
		if (headers == null) {
			headers = new HashMap<String, List<String>>();
			outmsg.put(Message.PROTOCOL_HEADERS, headers);
		}
		headers.put("WWW-Authenticate", Arrays.asList("BASIC realm=\"Stardog\""));
		message.getInterceptorChain().abort();

		final EndpointReferenceType target = exchange.get(EndpointReferenceType.class);
		final Conduit backChannel = exchange.getDestination().getBackChannel(message, null, target);
		exchange.setConduit(backChannel);
		backChannel.prepare(outmsg);

		final OutputStream os = outmsg.getContent(OutputStream.class);
		os.flush();
		os.close();
	}

	@Override
	public void handleFault(final Message message) {
		// NOTHING
	}

}
