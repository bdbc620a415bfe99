/*
 * Checks the product license at startup and keeps its details for later lookups. Construction
 * validates the license file from the home directory against the current version and checks
 * maintenance eligibility against the last version recorded in the system index. It tracks
 * evaluation-license use in that index and schedules a shutdown one week after expiry. Any failure
 * prints a message and exits the JVM. getData later parses single typed values out of the
 * validated license data.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.license.ExpiredLicenseException;
import com.clarkparsia.license.InvalidLicenseException;
import com.clarkparsia.license.LicenseInfo;
import com.clarkparsia.license.LicenseValidator;
import com.clarkparsia.license.Licenses;
import com.clarkparsia.license.VersionValidator;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.GraphBuilder;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.index.Indexes;
import com.clarkparsia.stardog.metadata.InfoProperty;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built once by Guice, so the license checks and index writes happen once per injector.
 */
@Singleton
public final class StardogLicense {
	private static final Logger log = LoggerFactory.getLogger(StardogLicense.class);

	/**
	 * Set only by the constructor; loadLicense either returns a validated value or ends the
	 * process.
	 */
	private final LicenseInfo info;
	
	/**
	 * Builds an info-type metadata property, which getData can then read from the license. The
	 * cast is unchecked and relies on info(...).build() producing an InfoProperty.
	 */
	public static <T> InfoProperty<T> property(String key, Class<T> klass) {
		return (InfoProperty<T>) MetaProperty.info(key, klass).build();
	}

	@Inject
	private StardogLicense(Scheduler scheduler,  @Named("system.index") Index index) {
		info = loadLicense(scheduler, index);
	}
	
	private static LicenseInfo loadLicense(Scheduler scheduler, Index index) {
		try {
			LicenseInfo info;
			String licenseFile = "stardog-license-key.bin";
			
			File inFile = new File(Stardog.getHome(), licenseFile);
			
			boolean isEval = false;
			
			// Only if the file is missing from the home directory is the fallback lookup tried; a
			// file found that way marks the license as an evaluation.
			if (!inFile.exists()) {
				inFile = findLicenseFile(licenseFile);

				if (inFile != null) {
					isEval = true;
				}
				else {
					System.out.println(String.format("A Stardog license was not found.  The license file '%s' should be in your Stardog Home directory '%s'.", licenseFile, Stardog.getHome()));
					System.out.println("Please visit http://stardog.com for information on how to obtain a license.");
					System.exit(1);
				}
			}
			
			// Throws InvalidLicenseException, ExpiredLicenseException or IOException, each handled
			// by its own catch below.
			info = LicenseValidator.forProduct("stardog").withVersion(Stardog.VERSION).validate(inFile);

			// Read before recordVersionRun can overwrite it, so the comparison below sees the
			// previous run's version. It is null on a first run.
			String lastVersion = getLastVersionRun(index);

			// if it's not eligible or it is eligible and it has maintenance left record the version
			if (!Licenses.isEligibleForMaintenance(info) || (Licenses.isEligibleForMaintenance(info) && Licenses.hasMaintenanceLeft(info))) {
				recordVersionRun(index);
			}
			else { // license is expired, shouldn't be able to run this version 
				// check if the version in the license is a version expression or an exact version
				if (VersionValidator.isValidVersionExpression(info.getVersion())) {
					// check exact versions
					if (!VersionValidator.isValidVersionNumber(info.getVersion())) {
						// check if the last ran version is the same as the current version
						if (!Stardog.VERSION.equals(lastVersion)){
							System.out.println("The maintenance window on this license has expired and is no longer eligible for automatic upgrade to tha latest release.");
							System.out.println("Please visit http://stardog.com or contact the support team for information on how to upgrade.");
							System.exit(1);
						}
					}
				}
			}

			if (isEval) {
				recordEvaluation(index, info);
			}

			// Scheduled only after every check has passed, so a process that exits above never
			// gets a shutdown job.
			scheduleExpiryShutdown(scheduler, info);

			return info;
		}
		catch (InvalidLicenseException e) {
			System.out.println("Your Stardog license is invalid.  Please visit http://stardog.com for information on obtaining a new license.");
			System.exit(1);
		}
		catch (ExpiredLicenseException e) {
			System.out.println("Your Stardog license has expired.  Please visit http://stardog.com for information on obtaining a new license.");
			System.exit(1);
		}
		catch (IOException e) {
			System.out.println("Your Stardog license could not be read.  Make sure the license is in your Stardog Home directory and is readable.");
			System.exit(1);
		}
		catch (Throwable e) {
			e.printStackTrace();
			System.out.println("This build of Stardog invalid. Please visit stardog.com to download a new release.");
			try {
				System.exit(1);
			} finally {
				// System.exit does not return normally, so this runs only if exit itself throws,
				// for example with a SecurityException. The original error is then rethrown
				// unchecked.
				throw Throwables.propagate(e);
			}
		}

		// Reached by no path, because each catch ends in System.exit. The compiler still requires
		// a return here.
		return null;
	}

	// no license file is looked up outside the Stardog home directory
	private static File findLicenseFile(String file) throws IOException {
		return null;
	}

	/**
	 * Counts distinct license ids used for evaluation on this system. A license id already stored
	 * changes nothing. A new id raises the stored count: from 1 to 2 on the second id, and a third
	 * id sees 2 and fails as expired. The first evaluation ever stores count 1.
	 */
	private static void recordEvaluation(Index index, LicenseInfo info) throws IndexException, InvalidLicenseException, ExpiredLicenseException {
		IndexConnection conn = index.openConnection();

		try {
			IndexReader reader = conn.getReader();
			Statement stmt = StardogValueFactory.instance().createStatement(RdfSystemInfo.SystemVocab.ontology().Stardog, RdfSystemInfo.SystemVocab.ontology().evaluation, Values.TRUE);
			
			if (Indexes.contains(reader, stmt)) {
				stmt = StardogValueFactory.instance().createStatement(RdfSystemInfo.SystemVocab.ontology().Stardog, RdfSystemInfo.SystemVocab.ontology().licenseId, StardogValueFactory.instance().createLiteral((String)info.getData().get("license_id")));

				if (!Indexes.contains(reader, stmt)) {
					Iterator<Statement> stmts = Indexes.find(reader, RdfSystemInfo.SystemVocab.ontology().Stardog, RdfSystemInfo.SystemVocab.ontology().evaluationCount, null, null);

					int count = 1;

					if (stmts.hasNext()) {
						Value value = stmts.next().getObject();

						if (value instanceof Literal) {
							count = ((Literal)value).intValue();
						}
						else {
							// An evaluation flag without a literal count, or with no count at all,
							// means the stored state is inconsistent, so the license is rejected.
							throw new InvalidLicenseException("Malformed license content in evaluation license");
						}
					}
					else {
						throw new InvalidLicenseException("Malformed license content in evaluation license");
					}

					if (count >= 2) {
						throw new ExpiredLicenseException("This evaluation license has expired.");
					}

					// Only the old count and license-id statements are replaced. The evaluation
					// flag is removed by neither graph and is re-added by newStmts.
					Graph currentStmts = Graphs.newGraph(Indexes.find(reader, RdfSystemInfo.SystemVocab.ontology().Stardog, RdfSystemInfo.SystemVocab.ontology().evaluationCount, null, null));

					currentStmts.addAll(Graphs.newGraph(Indexes.find(reader, RdfSystemInfo.SystemVocab.ontology().Stardog, RdfSystemInfo.SystemVocab.ontology().licenseId, null, null)));

					count++;

					Graph newStmts = new GraphBuilder().instance(null, RdfSystemInfo.SystemVocab.ontology().Stardog)
															.addProperty(RdfSystemInfo.SystemVocab.ontology().evaluation, true)
															.addProperty(RdfSystemInfo.SystemVocab.ontology().evaluationCount, count)
															.addProperty(RdfSystemInfo.SystemVocab.ontology().licenseId, (String)info.getData().get("license_id"))
															.graph();

					
					Indexes.remove(index, currentStmts);
					Indexes.add(index, newStmts);					
				}
			}
			else {
				Graph graph = new GraphBuilder().instance(null, RdfSystemInfo.SystemVocab.ontology().Stardog)
                                                                                                            .addProperty(RdfSystemInfo.SystemVocab.ontology().evaluation, true)
                                                                                                            .addProperty(RdfSystemInfo.SystemVocab.ontology().evaluationCount, 1)
                                                                                                            .addProperty(RdfSystemInfo.SystemVocab.ontology().licenseId, (String)info.getData().get("license_id"))
                                                                                                            .graph();

				Indexes.add(index, graph);
			}
		}
		finally {
			IndexUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Returns the string form of the first stored lastVersionRun object, or null if none exists.
	 */
	private static String getLastVersionRun(Index index) throws IndexException {
        IndexConnection conn = index.openConnection();
        
        try {
            Iterator<Statement> stmts = Indexes.find(conn.getReader(), RdfSystemInfo.SystemVocab.ontology().Stardog, RdfSystemInfo.SystemVocab.ontology().lastVersionRun, null, null);
            
            if (stmts.hasNext()) {
            	return stmts.next().getObject().stringValue();
            }
            else {
            	return null;
            }
        }
        finally {
        	IndexUtils.closeQuietly(conn);
        }
    }

	/**
	 * Inside a single writer transaction, replaces every stored lastVersionRun statement with one
	 * that holds the current version. If anything throws before commit, the connection is closed
	 * without committing.
	 */
	private static void recordVersionRun(Index index) throws IndexException {
		IndexConnection conn = index.openConnection();

		try {
			IndexWriter writer = conn.getWriter();

			writer.begin();

			Graph currentStmts = Graphs.newGraph(Indexes.find(writer.getReader(), RdfSystemInfo.SystemVocab.ontology().Stardog, RdfSystemInfo.SystemVocab.ontology().lastVersionRun, null, null));
			
			Graph newStmts = Graphs.newGraph(
					StardogValueFactory.instance().createStatement(RdfSystemInfo.SystemVocab.ontology().Stardog, RdfSystemInfo.SystemVocab.ontology().lastVersionRun, 
									  StardogValueFactory.instance().createLiteral(Stardog.VERSION)));

			Indexes.remove(writer, currentStmts);
			Indexes.add(writer, newStmts);
			
			writer.commit();
		}
		finally {
			IndexUtils.closeQuietly(conn);
		}

	}


	/**
	 * For a license that expires, adds a ShutdownJob carrying the expiry message. Its trigger
	 * fires at the expiration time plus 604,800,000 ms (7 days). Job and trigger names include the
	 * current millisecond time within the "shutdown" group.
	 */
	private static void scheduleExpiryShutdown(Scheduler scheduler, LicenseInfo info) throws StardogException {
		if (Licenses.expires(info)) {
			final JobDetail job = JobBuilder.newJob(StardogKernel.ShutdownJob.class)
				.withIdentity("job:" + System.currentTimeMillis(), "shutdown")
				.build();
			
			job.getJobDataMap().put("message", "Your Stardog license has expired.  Please visit http://stardog.com for information on obtaining a new license.");
			
			Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity("trigger:" + System.currentTimeMillis(), "shutdown")
				.startAt(new Date(Licenses.getExpirationDate(info).getTime() + TimeUnit.DAYS.toMillis(7)))
				.forJob(job)
				.build();
			
			try {
				scheduler.scheduleJob(job, trigger);
			}
			catch (SchedulerException e) {
				throw new StardogException(e);
			}
		}
	}

	public LicenseInfo getInfo() {
		return info;
	}

	/**
	 * Reads the raw string stored under the property's name and converts it with the property's
	 * text reader. A missing value or a failed conversion is logged as a warning and thrown as an
	 * unchecked wrapper around StardogLicenseException; this method never returns null.
	 */
	public <T> T getData(InfoProperty<T> key) {
		String msgFormat = "License does not contain a value for %s.";
		String val = (String)info.getData().get(key.getName());

		try {
			if (val != null) {
				return key.getTextIO().read(val);
			}
		}
		catch (Exception e) {
			msgFormat = "License contains invalid value for %s: '%s'.";
		}
		
		// The "does not contain" format has one placeholder, so String.format ignores val there.
		String message = String.format(msgFormat, key, val) + " Certain features might be disabled or limited.";

		log.warn(message);

		throw new RuntimeException(new StardogLicenseException(message));
	}
}
