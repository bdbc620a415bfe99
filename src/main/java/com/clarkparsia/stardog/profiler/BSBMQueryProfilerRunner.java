package com.clarkparsia.stardog.profiler;

import benchmark.testdriver.Query;
import benchmark.testdriver.QueryMix;
import benchmark.testdriver.TestDriver;

import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.stardog.StardogException;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.List;

/**
 * <p>An adapter class for the <tt>QueryProfilerRunner</tt> interface
 * that wraps BSBM test drive.</p>
 * 
 * @see QueryProfilerRunner
 */
public class BSBMQueryProfilerRunner implements QueryProfilerRunner {

	/**
	 * Runs an optional rampup with its own driver, then the measured run with a new driver built
	 * from different arguments, and converts the final query mix into QueryTests.
	 */
	@Override
	public List<QueryTest> runTests(EnhancedProperties p) throws Exception {
		// Override default authentication
		 java.net.Authenticator.setDefault(new java.net.Authenticator() {
			
		 	// This replaces the JVM-wide default authenticator, so any URL connection in the
		 	// process that is challenged for credentials gets these, not only the BSBM drivers.
		 	@Override
		 	protected PasswordAuthentication getPasswordAuthentication() 
		    {
		           return new PasswordAuthentication("admin", "admin".toCharArray());
		    }
		});
		
		final String root = p.getProperty("bsbm.root");
		
		// Build the rampup parameter list
		String[] rampupArgs = createRampupArgs(p);
		
		// If the rampup arguments are valid then run the rampup
		if (rampupArgs != null) {
			// Create a test driver; this should perform the property
			// checks necessary
			TestDriver testDriver = new TestDriver(root, rampupArgs);
			// The rampup driver is used only for the rampup and is never reused for the measured
			// run.
			testDriver.init();
			
			// Execute the rampup test
			int rampupTime = p.getPropertyAsInt("bsbm.rampupTime");
			// No default is needed here because a non-null rampupArgs means bsbm.rampupTime was
			// present and above 0.
			testDriver.runRampup(rampupTime);
		}
		
		// Build the BSBM parameter list
		String[] argv = createBSBMArgs(p);
		
		TestDriver testDriver = new TestDriver(root, argv);
		testDriver.init();
		
		// Run the actual BSBM test
		// If there is more than 1 thread, run in multi-threaded mode
		int threads = p.getPropertyAsInt("bsbm.threads", 1);
		// The same "more than 1" rule decides whether createBSBMArgs adds -mt, so run mode and
		// arguments agree. A missing bsbm.threads counts as 1.
		if (threads > 1) {
			testDriver.runMT();
		} else {
			testDriver.run();
		}				

		// Display the results as text
		System.out.println("\n" + testDriver.printResults(true));
		
		// Create the query test results and write out the result
		return getQueryTests(testDriver.getQueryMix());
	}
	
	/**
	 * <p>Crate the arguments used to execute the rampup test.</p>
	 * 
	 * @param p the Stardog profiler configuration
	 * @return the arguments for the rampup test
	 */
	private String[] createRampupArgs(EnhancedProperties p) {
		// If the rampup test is specified, then build up the
		// rampup parameters; this does some checks up front in
		// order to make sure the test isn't being incorrectly configured
		int rampupTime = p.getPropertyAsInt("bsbm.rampupTime", 0);
		// A missing or zero rampupTime skips the rampup, and runTests reads the null return as
		// that signal. Missing required properties throw IllegalArgumentException before any
		// driver is built.
		if (rampupTime > 0) {
			ArgsBuilder builder = new ArgsBuilder(p);
				   builder.addArg("-rampup");
				   builder.copyRequiredArg("bsbm.idir", "-idir");
				   // The seed falls back to 1212123 when bsbm.rampupSeed is unset.
				   builder.copyOptionalArg("bsbm.rampupSeed", "-seed", 1212123);
				   builder.copyOptionalArg("bsbm.ucf",        "-ucf");
				   // A null target name adds only the value, so the URL ends up as the last,
				   // positional argument.
				   builder.copyRequiredArg("url", null);
			
			return builder.build();
		}
		// The rampup needs to be skipped
		else {
			return null;
		}
	}

	/**
	 * <p>Crate the arguments used to execute the BSBM test.</p>
	 * 
	 * @param p the Stardog profiler configuration
	 * @return the arguments for the BSBM test
	 */
	private String[] createBSBMArgs(EnhancedProperties p) {
		ArgsBuilder builder = new ArgsBuilder(p);
			   // Each required property throws IllegalArgumentException naming the missing key.
			   // The keys repeats and warmups are the same ones DefaultQueryProfilerRunner reads.
			   builder.copyRequiredArg("repeats", "-runs");
			   builder.copyRequiredArg("warmups", "-w");
			   builder.copyRequiredArg("bsbm.idir", "-idir");
			   builder.copyRequiredArg("bsbm.seed", "-seed");
			   // Adds "-mt <n>" only when n > 1. A non-numeric value makes parseInt throw
			   // NumberFormatException.
			   builder.copyArgIf("bsbm.threads", "-mt", new Predicate<String>() {
					@Override
					public boolean apply(String value) {
						return Integer.parseInt(value) > 1;
					}	
			   });
			   builder.copyOptionalArg("bsbm.ucf", "-ucf");
			   builder.copyOptionalArg("bsbm.udataset", "-udataset");
			   // The URL must stay last, because it is added as a bare positional value.
			   builder.copyRequiredArg("url", null);
		
		return builder.build();
	}
	
	/**
	 * <p>This class is used to build a String array of command line-based arguments
	 * from the properties in a given properties configuration.</p>
	 * 
	 */
	private static class ArgsBuilder {
		/**
		 * The properties used to retreive all arguments.
		 */
		private final EnhancedProperties source;
		
		/**
		 * The arguments being build.
		 */
		private final List<String> args = Lists.newArrayList();
		
		/**
		 * <p>Creates a <tt>ArgBuilder</tt> object with the given source
		 * from which to extract arguments.</p>
		 * 
		 * @param source the source the build the command line args from
		 */
		public ArgsBuilder(EnhancedProperties source) {
			this.source = source;
		}
		
		/**
		 * <p>Directly add a particular String argument to the current
		 * argument list being built.</p>
		 * 
		 * @param arg  the argument to add
		 */
		private void addArg(String arg) {
			args.add(arg);
		}
		
		/**
		 * <p>Adds a required argument from the source. If the argument
		 * doesn't exist, this will throw an <tt>IllegalArgumentException</tt>.</p>
		 * 
		 * @param sourceName  the name of the property in the source
		 * @param targetName  the name of the argument in the arg list
		 */
		private void copyRequiredArg(String sourceName, String targetName) {
			// copyArg returns false only when the property is absent, since no default is passed
			// here.
			if (!copyArg(sourceName, targetName, null)) {
				throw new IllegalArgumentException("Missing parameter in config file: " + sourceName);
			}
		}
		
		/**
		 * <p>Adds a optional argument from the source.</p>
		 * 
		 * @param sourceName  the name of the property in the source
		 * @param targetName  the name of the argument in the arg list
		 */
		private void copyOptionalArg(String sourceName, String targetName) {
			copyArg(sourceName, targetName, null);
		}
		
		/**
		 * <p>Adds a optional argument from the source.</p>
		 * 
		 * @param sourceName    the name of the property in the source
		 * @param targetName    the name of the argument in the arg list
		 * @param defaultValue  the default value used if the property doesn't exist in the source
		 */
		private void copyOptionalArg(String sourceName, String targetName, Object defaultValue) {
			copyArg(sourceName, targetName, defaultValue);			
		}
		
		/**
		 * <p>Add an optional source property to the current argument being built if
		 * a given condition evaluates to <tt>true</tt>.</p>
		 * 
		 * @param sourceName     the name of the property in the source
		 * @param targetName     the name of the argument in the arg list
		 * @param condition      the condition used to add the property to the arg list
		 */
		private void copyArgIf(String sourceName, String targetName, Predicate<String> condition) {
			String value = source.getProperty(sourceName);
			
			// When the property is absent, nothing is added and the predicate is never called with
			// null.
			if (value == null || !condition.apply(value)) {
				// Nothing to do
			} else {
				args.add(targetName);
				args.add(value);
			}
		}
		
		/**
		 * <p>Copies the source property to the current argument list
		 * if it exists in the source. If it doesn't exist, then
		 * use the given default value if it is not <tt>null</tt>.
		 * Otherwise, the argument is not added to the list.</p>
		 * 
		 * @param sourceName    the name of the property in the source
		 * @param targetName    the name of the argument in the arg list
		 * @param defaultValue  the default value of no argument exists in the source
		 * @return              <tt>true</tt> if the property is copied; otherwise, <tt>false</tt>
		 */
		private boolean copyArg(String sourceName, String targetName, Object defaultValue) {
            String value = source.getProperty(sourceName);
            
            if (value == null) {
            	if (defaultValue == null) {
            		return false;
            	} else {
            		// The default is converted with String.valueOf, so 1212123 becomes "1212123".
            		value = String.valueOf(defaultValue);
            	}
            }

            // Only add the target name if it is non-null
            if (targetName != null) {
            	// The flag always goes right before its value, for example "-seed", "1212123".
            	args.add(targetName);
            }
            
            // Always add the  value
            args.add(value);
            
            return true;
		}
		
		/**
		 * <p>Convert the string arguments to a String array and
		 * return the result.</p>
		 * 
		 * @return  the string array representation of this
		 */
		public String[] build() {
			// Each call returns a new array, so arguments added afterwards do not change arrays
			// already built.
			return args.toArray(new String[0]);
		}
	}

	/**
	 * <p>Converts the query mix from the BSBM tests into a list
	 * of query test objects.</p>
	 * 
	 * @param queryMix  the query mix obtained from the BSBM test
	 * @return          the list of query tests
	 * @throws StardogException self-explanatory
	 */
	private List<QueryTest> getQueryTests(QueryMix queryMix) throws StardogException {
		List<QueryTest> result = Lists.newArrayList();
		
		// Obtain each of the query components from the query mix 
		Query[] queries    = queryMix.getQueries();
		double[] qmin      = queryMix.getQmin();
		double[] qmax      = queryMix.getQmax();
		double[] qavga     = queryMix.getAqet();
		double[] avgResults= queryMix.getAvgResults();
		int[] runsPerQuery = queryMix.getRunsPerQuery();
		
		// Index is one-off from the mins and maxes, so start at 0
		for (int i = 0; i < qmin.length; i++) {
			// Null slots are skipped, but the name uses the array index, so "Query 3" keeps its
			// number even if earlier slots are null.
			if (queries[i] != null) {				
				// Rounds to two decimals, so 12.3456 becomes 12.35.
				double resultCount = Math.round(avgResults[i]*100.0)/100.0;
				
				// The average, min and max times are multiplied by 1000000000, so 0.25 becomes
				// 250000000.0.
				result.add(new QueryTestBean("Query " + (i+1), 
				                             runsPerQuery[i], 
				                             resultCount, 
				                             null,
				                             qavga[i]*1000000000L, 
				                             qmin[i]*1000000000L, 
				                             qmax[i]*1000000000L));
			}
		}
		
		return result;
	}
}
