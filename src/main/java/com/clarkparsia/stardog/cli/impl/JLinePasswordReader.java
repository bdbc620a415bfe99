/*
 * Reads a password from the console through a JLine ConsoleReader, echoing '*' for each typed
 * character and then restoring the reader's earlier default prompt.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.PasswordReader;
import com.google.inject.Inject;

import java.io.IOException;

import jline.ConsoleReader;

/**
 * An PasswordReader implementation based on Jline
 */
public class JLinePasswordReader implements PasswordReader {
	private ConsoleReader consoleReader;

	@Inject
	JLinePasswordReader(final ConsoleReader theConsoleReader) {
		consoleReader = theConsoleReader;
	}
	
	@Override
	public char[] readPassword(final String thePrompt) throws IOException {
		char[] aPass = null;
		String aDef = consoleReader.getDefaultPrompt();
		
		String aLine = consoleReader.readLine(thePrompt, Character.valueOf('*'));
		// A null line gives a null password rather than an empty array.
		aPass = aLine == null ? null : aLine.toCharArray();
		
		// The saved default prompt is put back so later console reads keep their own prompt.
		consoleReader.setDefaultPrompt(aDef);
		
		return aPass;
	}
	
	@Override
	public boolean canRead() {
		// Reading is possible only when a ConsoleReader was injected.
		return consoleReader != null;
	}
}
