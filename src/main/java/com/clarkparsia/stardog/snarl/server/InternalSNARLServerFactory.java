package com.clarkparsia.stardog.snarl.server;

/**
 * Target of the assisted-inject factory. SNARLServerModule wraps it so the embedded server is
 * built only once.
 */
interface InternalSNARLServerFactory extends SNARLServerFactory {
}
