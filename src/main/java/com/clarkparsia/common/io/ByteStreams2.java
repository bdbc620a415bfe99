/*
 * Reads and writes ints as four big-endian bytes through Guava, and gzips a byte array in memory.
 */
package com.clarkparsia.common.io;

import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility functions in addition to those provided by the Guava ByteStreams class.
 *
 */
public final class ByteStreams2 {
	private ByteStreams2() {}

	public static int readInt(InputStream theInput) throws IOException {
		byte[] aBytes = new byte[4];
		// readFully throws EOFException if the stream ends before four bytes; 258 arrives as 00 00
		// 01 02.
		ByteStreams.readFully(theInput, aBytes);
		
		return Ints.fromByteArray(aBytes);
	}
	
	public static void writeInt(OutputStream theOutput, int theInt) throws IOException {
		theOutput.write(Ints.toByteArray(theInt));
	}
	
	public static byte[] gzip(byte[] theBytes) throws IOException {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(theBytes.length);
		GZIPOutputStream out = new GZIPOutputStream(bytesOut);
		
		ByteStreams.copy(new ByteArrayInputStream(theBytes), out);
		
		out.flush();
		// close() writes the gzip trailer, so it must come before toByteArray or the output is
		// incomplete.
		out.close();
		
		return bytesOut.toByteArray();
	}
}
