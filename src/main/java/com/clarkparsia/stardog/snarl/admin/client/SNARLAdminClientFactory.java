package com.clarkparsia.stardog.snarl.admin.client;

import com.clarkparsia.stardog.snarl.server.SNARL;

/**
 * Guice injection class for getting an admin client, implementation is generated automatically by Guice.
 */
public interface SNARLAdminClientFactory extends AdminClientFactory<SNARL.ConnectionContext, SNARLAdminClient> {}
