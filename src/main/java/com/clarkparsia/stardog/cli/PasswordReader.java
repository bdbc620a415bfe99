/*
 * Reads a password given a prompt, and canRead reports whether reading is possible.
 */
package com.clarkparsia.stardog.cli;

import java.io.IOException;

public interface PasswordReader {

    public char[] readPassword(String prompt) throws IOException;

    public boolean canRead();

}
