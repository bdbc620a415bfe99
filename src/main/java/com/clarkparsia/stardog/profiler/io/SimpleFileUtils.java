/*
 * Writes and reads the key=value header lines at the top of result files, and the four key
 * constants are shared by the writer and the reader.
 */
package com.clarkparsia.stardog.profiler.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

public class SimpleFileUtils {

    static final String NAME = "Name";
    static final String URL = "URL";
    static final String VERSION = "Version";
    static final String TIMESTAMP = "Timestamp";


    /**
     * Writes the line key=value; a null value is printed as the text null.
     */
    static void writeHeaderEntry(PrintStream theStream, String theKey, String theValue) {

        theStream.print(theKey);
        theStream.print("=");
        theStream.println(theValue);
    }

    /**
     * Reads exactly one line and splits it at the first '=', so a value may itself contain '=':
     * the line Version=a=b gives a=b. End of input, a line with no '=', or a key other than theKey
     * each raise IOException.
     */
    static String readHeaderEntry(BufferedReader theStream, String theKey) throws IOException {

	String aLine = theStream.readLine();
	if (aLine == null) {
	    throw new IOException("Missing header entry " + theKey);
	}

        int aIndex = aLine.indexOf('=');
        if (aIndex < 0) {
            throw new IOException("Missing header entry " + theKey);
        }

        String aKey = aLine.substring(0, aIndex);
        if(!aKey.equals(theKey)){
            throw new IOException("Missing header entry " + theKey);
        }

        return aLine.substring(aIndex + 1);
    }
}
