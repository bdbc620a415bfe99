package com.clarkparsia.stardog.icv.cli.impl;

import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.icv.ConstraintFactory;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.UnsupportedRDFormatException;

/**
 * Helper methods shared by the integrity constraint command line commands.
 */
public final class ICVCLIUtil {

	/**
	 * Read a set of constraints from the given constraints file.
	 * @param aFile the constraints file
	 * @param theFormat the RDF format
	 * @return the set of constraints
	 * @throws RDFParseException if there is a problem with parsing the RDF data
	 * @throws FileNotFoundException if the file is not found
	 * @throws IOException if there is a problem with reading from the file
	 * @throws UnsupportedRDFormatException if the format is not supported
	 */
	static Set<Constraint> readConstraints(final File aFile, final String theFormat) throws RDFParseException, FileNotFoundException, IOException, UnsupportedRDFormatException {
		// A null format means none was given, so the file extension decides. A given name is
		// looked up with RDFFormat.valueOf.
		RDFFormat aRDFFormat = theFormat == null ? RDFFormat.forFileName(aFile.getName()) : RDFFormat.valueOf(theFormat);

		// Unlike the add and remove commands, there is no Turtle fallback here: an unresolved
		// format is an error.
		if (aRDFFormat == null) {
			throw new UnsupportedRDFormatException("Cannot find a parser for " + aFile + (theFormat == null ? "" : " with format " + theFormat));
		}

		// The file is always decoded as UTF-8, whatever its format.
		final Reader aReader = Files.newReader(aFile, Charsets.UTF_8);
		final Graph aCont;
		try {
			aCont = OpenRdfIO.readGraph(aReader, aRDFFormat);
		}
		finally {
			aReader.close();
		}

		return ConstraintFactory.constraints(aCont);
	}


	/**
	 * Convert a list of Strings to a set of URIs
	 * @param theStrings the list of Strings
	 * @return the set of URIs
	 * @throws URISyntaxException if one of the URI is not well-formed
	 */
	static Set<URI> toUris(final List<String> theStrings) throws URISyntaxException {
		final ValueFactory aValueFactory = StardogValueFactory.instance();
		// A set, so duplicate context strings collapse to one URI; an empty list gives an empty
		// set.
		Set<URI> aContexts = Sets.newHashSet();
		for (String aC : theStrings) {
			try {
				aContexts.add(aValueFactory.createURI(aC));
			}
			catch (Exception e) {
				// Any failure from createURI becomes a URISyntaxException carrying the offending
				// string, which callers report through getInput().
				throw new URISyntaxException(aC, e.getMessage());
			}
		}
		return aContexts;
	}
}
