/*
 * Availability states of a database, including transitional states between online and offline.
 */
package com.clarkparsia.stardog.db;

enum DatabaseValidState {
    ONLINE, GOING_OFFLINE, OFFLINE, GOING_ONLINE
}
