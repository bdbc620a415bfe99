/*
 * Round-trips database metadata through its forms. It reads a properties file into a Metadata,
 * writes it as RDF statements about a test resource, and prints that graph as Turtle. It then
 * reads the metadata back from the graph and prints it as properties and as a table, so the
 * outputs can be compared.
 */
package com.clarkparsia.stardog.options;

import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.openrdf.vocabulary.Vocabulary;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.metadata.MetadataIO;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.impl.GraphImpl;
import org.openrdf.rio.RDFFormat;

public class TestStardogOptionIO {

	public static void main(String[] args) throws FileNotFoundException, IOException {
		Metadata aOptions = Metadata.create();
		FileInputStream aIn = new FileInputStream("test/data/database.properties");
		// The input stream is closed in finally whether or not reading the properties succeeds.
		try {
			MetadataIO.readProperties(aOptions,  aIn);
		}
		finally {
			aIn.close();
		}
		Graph aGraph = new GraphImpl();
		Resource aRes = Values.uri("urn:test:resource");
		MetadataIO.writeGraph(aOptions, aGraph, aRes, new Vocabulary("urn:test:"));
		OpenRdfIO.writeGraph(aGraph, new PrintWriter(System.out), RDFFormat.TURTLE);
		// Reading back uses the same resource the graph was written under; a different subject
		// would find none of the statements.
		aOptions = MetadataIO.readGraph(aGraph, aRes);
		MetadataIO.writeProperties(aOptions, System.out);
		MetadataIO.writeTable(aOptions, System.out);
	}

}
