/*
 * Inputs to a database's valid-state machine; offlining fires SHUTDOWN, then FINISH.
 */
package com.clarkparsia.stardog.db;

enum DatabaseValidEvent {
    SHUTDOWN, STARTUP, FINISH
}
