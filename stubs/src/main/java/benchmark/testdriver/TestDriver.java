/*
 * Small stand-in for the test driver of the Berlin SPARQL Benchmark (BSBM) (benchmark.testdriver),
 * written from the callers in this project: it runs the queries of a query mix against a database
 * through the program's client API.
 */
package benchmark.testdriver;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>
 * Runs a query mix against the database at a connection URL, the last argument. The options are
 * those of the BSBM driver: <code>-runs n</code> measured mix runs (50), <code>-w n</code> warm-up
 * runs (10), <code>-mt n</code> client threads, <code>-idir dir</code> the test driver data (td_data,
 * relative to the root), <code>-rampup</code>. The data directory holds <code>querymix.txt</code>, the
 * query numbers in the order a mix runs them, and <code>queryN.txt</code>, the SPARQL text of query
 * N. The queries take no parameters, so the driver's <code>-seed</code>, <code>-ucf</code> and
 * <code>-udataset</code> are read and not used. The credentials are those the default
 * {@link Authenticator} gives for the URL.
 * </p>
 */
public class TestDriver {
	private final File mRoot;

	private String mURL;

	private int mRuns = 50;

	private int mWarmups = 10;

	private int mThreads = 1;

	private File mDataDir;

	private QueryMix mMix;

	/**
	 * The wall-clock seconds of the measured runs.
	 */
	private double mTime;

	/**
	 * @param theRoot the BSBM folder, against which relative paths are read
	 * @param theArgs the driver's arguments
	 */
	public TestDriver(final String theRoot, final String[] theArgs) {
		mRoot = new File(theRoot == null ? "." : theRoot);
		mDataDir = new File(mRoot, "td_data");

		for (int i = 0; i < theArgs.length; i++) {
			final String aArg = theArgs[i];
			if (aArg.equals("-runs")) {
				mRuns = Integer.parseInt(theArgs[++i]);
			}
			else if (aArg.equals("-w")) {
				mWarmups = Integer.parseInt(theArgs[++i]);
			}
			else if (aArg.equals("-mt")) {
				mThreads = Integer.parseInt(theArgs[++i]);
			}
			else if (aArg.equals("-idir")) {
				final File aDir = new File(theArgs[++i]);
				mDataDir = aDir.isAbsolute() ? aDir : new File(mRoot, theArgs[i]);
			}
			else if (aArg.equals("-rampup")) {
				// the rampup is what runRampup does
			}
			else if (aArg.startsWith("-")) {
				// an option with a value that this stand-in does not use
				i++;
			}
			else {
				mURL = aArg;
			}
		}
	}

	/**
	 * Reads the query mix from the data directory.
	 */
	public void init() throws IOException {
		final List<String> aNumbers = Files.readLines(new File(mDataDir, "querymix.txt"), Charsets.UTF_8);
		final StringBuilder aAll = new StringBuilder();
		for (String aLine : aNumbers) {
			aAll.append(aLine).append(' ');
		}

		final String[] aParts = aAll.toString().trim().split("\\s+");
		final int[] aOrder = new int[aParts.length];
		int aMax = 0;
		for (int i = 0; i < aParts.length; i++) {
			aOrder[i] = Integer.parseInt(aParts[i]);
			aMax = Math.max(aMax, aOrder[i]);
		}

		final Query[] aQueries = new Query[aMax];
		for (int aNumber : aOrder) {
			if (aQueries[aNumber - 1] == null) {
				aQueries[aNumber - 1] = new Query(aNumber, Files.toString(new File(mDataDir, "query" + aNumber + ".txt"), Charsets.UTF_8));
			}
		}

		mMix = new QueryMix(aQueries, aOrder);
	}

	/**
	 * Runs the query mix, without measuring it, until the given number of seconds has passed; at
	 * least once.
	 */
	public void runRampup(final int theSeconds) throws Exception {
		final Connection aConn = connect();
		try {
			final long aEnd = System.currentTimeMillis() + theSeconds * 1000L;
			do {
				runMix(aConn, false);
			}
			while (System.currentTimeMillis() < aEnd);
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * Runs the warm-up mixes, then the measured ones, one after the other.
	 */
	public void run() throws Exception {
		final Connection aConn = connect();
		try {
			for (int i = 0; i < mWarmups; i++) {
				runMix(aConn, false);
			}

			final long aStart = System.nanoTime();
			for (int i = 0; i < mRuns; i++) {
				runMix(aConn, true);
			}
			mTime = seconds(aStart);
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * Runs the warm-up mixes, then the measured ones shared by the client threads, each with its own
	 * connection. The first failure of a client is thrown once all have ended.
	 */
	public void runMT() throws Exception {
		final Connection aConn = connect();
		try {
			for (int i = 0; i < mWarmups; i++) {
				runMix(aConn, false);
			}
		}
		finally {
			aConn.close();
		}

		final AtomicInteger aLeft = new AtomicInteger(mRuns);
		final Exception[] aFailure = new Exception[1];
		final Thread[] aClients = new Thread[mThreads];
		final long aStart = System.nanoTime();
		for (int i = 0; i < aClients.length; i++) {
			aClients[i] = new Thread("BSBM client " + i) {
				@Override
				public void run() {
					try {
						final Connection aClientConn = connect();
						try {
							while (aLeft.getAndDecrement() > 0) {
								runMix(aClientConn, true);
							}
						}
						finally {
							aClientConn.close();
						}
					}
					catch (Exception e) {
						synchronized (aFailure) {
							if (aFailure[0] == null) {
								aFailure[0] = e;
							}
						}
					}
				}
			};
			aClients[i].start();
		}
		for (Thread aClient : aClients) {
			aClient.join();
		}
		mTime = seconds(aStart);

		if (aFailure[0] != null) {
			throw aFailure[0];
		}
	}

	/**
	 * The results of the measured runs: the mixes run, their time and the query mixes per hour, and
	 * when asked for all, a line for each query of the mix.
	 */
	public String printResults(final boolean theAll) {
		final StringBuilder aResult = new StringBuilder();
		aResult.append(String.format("Query mixes run: %d%nClients: %d%nTotal time: %.3f s%nQMpH: %.2f%n",
		                             mMix.getMixRuns(), mThreads, mTime, mTime == 0 ? 0 : mMix.getMixRuns() * 3600 / mTime));

		if (theAll) {
			final double[] aAvg = mMix.getAqet();
			final double[] aMin = mMix.getQmin();
			final double[] aMax = mMix.getQmax();
			final double[] aResults = mMix.getAvgResults();
			for (Query aQuery : mMix.getQueries()) {
				if (aQuery != null) {
					final int i = aQuery.getNumber() - 1;
					aResult.append(String.format("Query %d: runs: %d avg time: %.6f s min: %.6f s max: %.6f s avg results: %.2f%n",
					                             aQuery.getNumber(), mMix.getRunsPerQuery()[i], aAvg[i], aMin[i], aMax[i], aResults[i]));
				}
			}
		}

		return aResult.toString();
	}

	public QueryMix getQueryMix() {
		return mMix;
	}

	private void runMix(final Connection theConn, final boolean theMeasured) throws Exception {
		for (int aNumber : mMix.getOrder()) {
			final long aStart = System.nanoTime();
			final long aResults = execute(theConn, mMix.getQueries()[aNumber - 1].getText());
			if (theMeasured) {
				mMix.addQueryRun(aNumber, seconds(aStart), aResults);
			}
		}
		if (theMeasured) {
			mMix.addMixRun();
		}
	}

	/**
	 * Runs a query and reads all its results: the number of rows of a select, of statements of a
	 * graph query, 1 or 0 for an ask.
	 */
	private static long execute(final Connection theConn, final String theQuery) throws Exception {
		final com.clarkparsia.stardog.api.Query aQuery = theConn.query(theQuery);
		long aCount = 0;
		if (aQuery.isSelect()) {
			final TupleQueryResult aResult = aQuery.executeSelect();
			for (; aResult.hasNext(); aResult.next()) {
				aCount++;
			}
			aResult.close();
		}
		else if (aQuery.isGraph()) {
			final GraphQueryResult aResult = aQuery.executeGraph();
			for (; aResult.hasNext(); aResult.next()) {
				aCount++;
			}
			aResult.close();
		}
		else if (aQuery.executeAsk()) {
			aCount = 1;
		}
		return aCount;
	}

	private Connection connect() throws StardogException {
		final ConnectionConfiguration aConfig = ConnectionConfiguration.from(mURL);
		final URI aURI = URI.create(mURL.split(";")[0]);
		final PasswordAuthentication aAuth = Authenticator.requestPasswordAuthentication(aURI.getHost(), null, aURI.getPort(), aURI.getScheme(), "BSBM", null);
		if (aAuth != null) {
			aConfig.credentials(aAuth.getUserName(), new String(aAuth.getPassword()));
		}
		return aConfig.connect();
	}

	private static double seconds(final long theStart) {
		return (System.nanoTime() - theStart) / 1e9;
	}
}
