package com.clarkparsia.stardog.snarl.admin.client;

import com.clarkparsia.stardog.snarl.server.SNARL;

/**
 * Administrative client interface for SNARL that provides access to admin functionality via interface methods.
 */
public interface SNARLAdminClient extends AdminClient<SNARL.ConnectionContext> {}
