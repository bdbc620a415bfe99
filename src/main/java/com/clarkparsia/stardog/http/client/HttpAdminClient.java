package com.clarkparsia.stardog.http.client;

import com.clarkparsia.stardog.snarl.admin.client.AdminClient;

import org.apache.http.protocol.HttpContext;

/**
 * Interface for HTTP related Admin operations, reusing the {@link AdminClient} operations
 * with an HTTP context.
 *
 * @see AdminClient
 *
 */
public interface HttpAdminClient extends AdminClient<HttpContext> {
}
