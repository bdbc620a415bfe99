/*
 * Loads the LUBM schema into a fresh disk database on an embedded server, ten statements per
 * transaction. It prints the statement count before and after, the size of the database's pages.0
 * file under the Stardog home, and the home path. A local directory named after the database is
 * deleted first, and any existing database of that name is dropped, with failures ignored.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Memory;
import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.api.Adder;
import com.clarkparsia.stardog.api.Connection;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;

public class SizeExplosion {

    public static void main(final String[] args) throws Exception {
        String name = "size_explosion";

        if( new File(name).exists() ) {
            FileUtil.deltree(new File(name));
        }

        StardogDBMS.startEmbeddedServer();

        StardogDBMS dbms = StardogDBMS.toEmbeddedServer().credentials("admin", "admin".toCharArray()).login();
    
        try {
            dbms.drop(name);
        }
        catch (Exception e) { /* ignore */ }
        
        Connection aConn = dbms.disk(name).create().credentials("admin", "admin").connect();
        try {
            Iterator<Statement> stmts = OpenRdfIO.readGraph(new FileInputStream("test/data/eval/lubm/lubmSchema.owl"), RDFFormat.RDFXML).iterator();

            System.out.println("init size: " + aConn.size());

            final int step = 10;

            while (stmts.hasNext()) {
                aConn.begin();

                Adder adder = aConn.add();

                // The hasNext check lets the last batch be short: 25 statements commit as 10, 10
                // and 5.
                for (int j = 0; j < step && stmts.hasNext(); j++) {
                    adder.statement(stmts.next());
                }

                aConn.commit();

            }

            System.out.println("final size: " + aConn.size());
            String home = Stardog.getHome();

            System.out.println("file size: " + Memory.readable(new File(home, name + "/pages.0").length()));
            System.out.println("home: " + home);
        }
        finally {
            // The nested finally blocks run close, logout and server stop in that order, each one
            // even if the step before it throws.
            try {
                aConn.close();
            }
            finally {
                try {
                    dbms.logout();
                }
                finally {
                    StardogDBMS.stopEmbeddedServer();
                }
            }
        }
    }

}
