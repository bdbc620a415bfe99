/*
 * Builds the disk database lubm50_10ng from LUBM files, with each university's files in a shared
 * named graph and the schema in urn:schema. It then prints the triple count, the number of
 * distinct graphs and the load time.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.api.Connection;
import com.google.common.base.Functions;
import com.google.common.collect.Maps;

import info.aduna.iteration.Iterations;

import java.io.File;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * Creates a Stardog database with LUBM data imported into the numbered contexts
 * as specified by the namedGraphCount variable
 */
public class CreateLUBMWithContexts {
	public static void main(final String[] args) throws Exception{
		
		StardogDBMS.startEmbeddedServer();
		try {
			StardogDBMS dbms = StardogDBMS.toEmbeddedServer().credentials("admin","admin".toCharArray()).login();
			try {
				int namedGraphCount=10; //this is an upper bound, number of actual contexts may be lower

				Map<File,Resource> aContexts = Maps.newHashMap();
		
				String dir = "../datasets/lubm/";
		
				// University files are grouped by univ modulo namedGraphCount; university 13 goes
				// to urn:university3.
				for (int univ = 0; univ < 50; univ++) {
					Resource aContext = Values.uri("urn:university" + (univ % namedGraphCount));
			
					for (int dept = 0; dept < 100; dept++) {
					  File file = new File(dir+ "university"+univ+"-"+dept+".owl");			  
					  // Departments are read in order, and the first missing file ends that
					  // university's scan.
					  if (file.exists()) {
					    aContexts.put(file, aContext);
					  }
					  else {
					    break;
					  }
					}
				}
		

				// the schema goes into its own context
				aContexts.put(new File("test/data/eval/lubm/lubmSchema.owl"), Values.uri("urn:schema"));
		
		
				String name = "lubm50_" + namedGraphCount + "ng";
				System.out.println("Name: " + name);
				System.out.format("Files (%d): %s%n", aContexts.keySet().size(), aContexts.keySet());
		
				Timer timer = new Timer();
				timer.start();
				// Functions.forMap looks up each file's context in aContexts, which holds every
				// file being passed. The timer covers only database creation and loading.
				Connection aConn = dbms.disk(name).reporter(System.out).create(Functions.forMap(aContexts), aContexts.keySet().toArray(new File[0])).connect();
		
				timer.stop();
		
				try {
					long size = aConn.size();
					// The graph count comes from a distinct-graph query, not from aContexts.
					long contexts = Iterations.asList(aConn.query("select distinct ?g where {graph ?g { ?s ?p ?o}}").executeSelect()).size();
	
					// The rate shown as K triples/sec is size divided by timer.getTotal().
					System.out.format("Loading %d triples into %d contexts finished in %s (%1.1fK triples/sec)%n", size, contexts,timer.format(),(float)size/timer.getTotal());		
				}
				finally {
					aConn.close();
				}
			}
			finally {
				dbms.logout();
			}
		}
		finally {
			// Stopped in the outermost finally, so it runs even when login or creation fails.
			StardogDBMS.stopEmbeddedServer();
		}
	}
}
