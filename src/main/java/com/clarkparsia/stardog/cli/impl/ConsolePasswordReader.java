/*
 * Reads passwords from the console captured when the reader is built. As a Guice singleton, it
 * shares one console across all callers, and canRead tells them whether a console was available at
 * all.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.PasswordReader;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.Console;

/**
 * <p>Reads passwords using a Java {@link Console}.</p>
 *
 */
@Singleton
public class ConsolePasswordReader implements PasswordReader {

    private final Console console;

    @Inject
    ConsolePasswordReader(Provider<Console> console) {
        // The provider is called once, at construction; a null console stays null for the life of
        // the singleton.
        this.console = console.get();
    }

    @Override
    public char[] readPassword(final String prompt) {
        // Callers must check canRead first, because a null console would fail here;
        // CliUtil.readPassword performs that check.
        return console.readPassword(prompt);
    }

    @Override
    public boolean canRead() {
        return console != null;
    }
}
