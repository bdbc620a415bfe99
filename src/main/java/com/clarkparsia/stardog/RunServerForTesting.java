/*
 * Prints the Stardog home to stderr, starts a test HTTP server on port 5822, then keeps the
 * process alive for one day.
 */
package com.clarkparsia.stardog;

import java.util.concurrent.TimeUnit;

/**
 * Starts an HTTP server for testing.
 *
 */
public class RunServerForTesting {
    public static void main(String[] args) throws Exception {
        System.err.println(Stardog.getHome());

        TestUtil.startHttpServer(5822);

        Thread.sleep(TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
    }
}
