/*
 * CXF interceptor used when security is disabled. In the receive phase it authenticates each
 * request as anonymous/anonymous with the client's remote address, then stores the resulting Shiro
 * subject on the message under "subject". Any failure is rethrown as a CXF Fault.
 */
package com.clarkparsia.stardog.http.server;

import com.clarkparsia.stardog.StardogKernel;

import java.util.Properties;

import javax.inject.Provider;
import javax.servlet.ServletRequest;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.shiro.SecurityUtils;

/**
 * Authenticates every incoming request as the anonymous user.
 */
public final class PseudoNoAuthIntercepter extends AbstractPhaseInterceptor<Message> {

	private final Provider<StardogKernel> kernelProvider;

	public PseudoNoAuthIntercepter(Provider<StardogKernel> kernelProvider) {
		// Receive is the first inbound phase, so authentication runs before any service method is
		// invoked.
		super("receive");
		this.kernelProvider = kernelProvider;
	}

	public void handleMessage(Message message) throws Fault {
		try {
			// If the message has no HTTP.REQUEST entry, the null request causes a
			// NullPointerException, which the catch below turns into a Fault.
			ServletRequest request = (ServletRequest) message.get("HTTP.REQUEST");

			String address = request.getRemoteAddr();

			StardogKernel kernel = kernelProvider.get();

			kernel.authenticate(address, "anonymous", "anonymous".toCharArray(), null, new Properties());
			// The subject is read from Shiro's SecurityUtils right after authenticate, so the
			// message carries it for the resource methods.
			message.put("subject", SecurityUtils.getSubject());
		}
		catch (Exception e) {
			throw new Fault(e);
		}
	}

}
