/*
 * Runs the query in test/data/query.sparql against the database sp2b5m through a started embedded
 * server. It first runs the query five times untimed, then times one execution with the global
 * "execute" timer. It prints the result count and then the timer report.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.common.timer.GlobalTimer;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.api.Query;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

public class QueryExecutor {

	public static void main(String[] args) throws Exception{
		StardogDBMS.startEmbeddedServer();
		// false selects a connection to the named database rather than the memory branch.
		Connection aConn = createConnection("sp2b5m", false);

		File aQueryFile = new File("test/data/query.sparql");
		BufferedReader aReader = new BufferedReader(new InputStreamReader(aQueryFile.toURL().openStream(), Charsets.UTF_8));
		String aLine = null;
		String aQueryString = "";
		
		while ((aLine = aReader.readLine()) != null) {
			// Only lines whose first character is '#' are dropped; indented comments are kept.
			if (aLine.startsWith("#")) {
				continue;
			}
			
			// Each kept line is prefixed with a newline, so the string starts with one and lines
			// never run together.
			aQueryString += "\n" + aLine;
		}
		aReader.close();
		System.err.println(aQueryString);
		QueryExecutor.warmup(aConn, aQueryString, 5);

		Query aQuery = aConn.query(aQueryString);
		int cnt = 0;

		// Timers are reset after warmup, so the report covers only the timed execution.
		GlobalTimer.timers.resetAll();
		GlobalTimer.timers.startTimer("execute");
		
		if (aQuery.isAsk()) {
			aQuery.executeAsk();
			// An ASK query counts as one result whatever its answer.
			cnt = 1;
		}
		else if (aQuery.isGraph()) {	
			GraphQueryResult aResult = aQuery.executeGraph();
			
			while (aResult.hasNext()) {
				aResult.next();
				cnt ++;
			}
			aResult.close();
		}
		else if (aQuery.isSelect()) {
			TupleQueryResult aResult = aQuery.executeSelect();
			
			while (aResult.hasNext()) {
				aResult.next();
				cnt ++;
			}
			aResult.close();
		}
		
		// The timer stops before close, while the result streams close inside the timed block.
		GlobalTimer.timers.stopTimer("execute");

		System.out.println(cnt + " results");
		
		aConn.close();
		
		GlobalTimer.timers.print();
	}
	
	/**
	 * Only the non-memory branch returns a connection, to database db with admin credentials.
	 */
	private static Connection createConnection(final String db, final boolean memory) throws StardogException {
		if(memory)
			return null; // noop
		else
			return ConnectionConfiguration.to(db).credentials("admin", "admin").connect();
	}

	private static void warmup(Connection aConn, String aQueryString, int repeat) throws Exception {
		for(int i = 0; i < repeat; i++) {
			// The query is prepared again on each round, so preparation is also warmed up.
			Query aQuery = aConn.query(aQueryString);

			if (aQuery.isAsk()) {
				aQuery.executeAsk();				
			}
			else if (aQuery.isGraph()) {	
				GraphQueryResult aResult = aQuery.executeGraph();
				
				while (aResult.hasNext()) {
					aResult.next();
				}
				aResult.close();
			}
			else if (aQuery.isSelect()) {
				TupleQueryResult aResult = aQuery.executeSelect();
				
				while (aResult.hasNext()) {
					aResult.next();
				}
				aResult.close();
			}
		}
	}
}
