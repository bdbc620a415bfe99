/*
 * Prints the default of DatabaseOptions.ICV_ACTIVE_GRAPHS, starts an embedded server, logs in as
 * admin, prints the database list and logs out.
 */
package com.clarkparsia.stardog;

public class ClassLoaderProblemExample {
    public static void main(final String[] args) throws Exception {
        System.out.println(DatabaseOptions.ICV_ACTIVE_GRAPHS.getDefaultValue());
        StardogDBMS.startEmbeddedServer();
        StardogDBMS dbms = StardogDBMS.toEmbeddedServer().credentials("admin","admin".toCharArray()).login();
        System.out.println("Database list: " + dbms.list());
        dbms.logout();
    }
}
