package com.clarkparsia.stardog.util;

import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.StardogConfiguration;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * An implemention of a ProgressMonitor can be used to monitor the progress of a potentially long running task.  It is
 * generally expected for implementations to simply report the progress as a percentage of the estimated total, but is
 * up to the implementation for the specificts of how it will report the information.  It is also up to the caller
 * to provide the estimate of the task size.
 * </p>
 *
 */
public abstract class ProgressMonitor {

	private final static Logger LOG = LoggerFactory.getLogger(ProgressMonitor.class);

	/**
	 * An instance of a monitor which does nothing
	 */
	private static final ProgressMonitor SILENT = new ProgressMonitor(){
		@Override
		public long currentProgress() {
			return 0;
		}

		@Override
		public void increment(final long theStepSize) {

		}

		@Override
		public long maxProgress() {
			return 0;
		}

		@Override
		public void stop() {

		}
	};

	/**
	 * Increment the progress by the requested step
	 *
	 * @param theStep the amount to increase the progress by
	 */
	public abstract void increment(final long theStep);

	/**
	 * Return the expected maximum amount of progress
	 * @return the expected maximum amount of progress
	 */
	public abstract long maxProgress();

	/**
	 * Return the current amount of progress
	 * @return the current amount of progress
	 */
	public abstract long currentProgress();

	/**
	 * Stop the progress monitor
	 */
	public abstract void stop();

	/**
	 * Return a monitor which is silent, i.e. does not report anything
	 * @return a silent progress monitor
	 */
	public static ProgressMonitor silent() {
		return SILENT;
	}

	public static ProgressMonitor create(final String theName, final long theTotal, final OutputStream theOutputStream) {
		// When progress monitoring is disabled, the shared silent monitor is returned and the
		// stream is never written to.
		return StardogConfiguration.get().LOAD_PROGRESS_MONITOR
				   ? new Builder(theName).maxProgress(theTotal).output(theOutputStream).build()
				   : silent();
	}

	/**
	 * Return a minimal progress monitor which simply reports the given message until terminated, at which point it
	 * reports that operation is completed.
	 *
	 * @param theMsg the message to report during processing
	 * @param theOutputStream the streaim to where progress messages are written
	 * @return the monitor which reports the progress message while it is running
	 */
	public static ProgressMonitor minimal(final String theMsg, final OutputStream theOutputStream) {
		// The message is printed and the timer started at creation, not at the first increment.
		final PrintStream out = toPrintStream(theOutputStream);
		out.print(theMsg+"...");
		
		final Timer t = new Timer();
		t.start();
		
		return new ProgressMonitor() {
			@Override
			public long currentProgress() {
				return 0;
			}

			@Override
			public void increment(long theStepSize) {}

			@Override
			public long maxProgress() {
				return 0;
			}

			@Override
			public void stop() {
				// Finishes the line that was started with the message and "...".
				out.println("finished in " + t.format());
			}
		};
	}

	private static PrintStream toPrintStream(final OutputStream theOutputStream) {
		// An existing PrintStream is reused, so output and flushes reach the same object the
		// caller holds.
		return (theOutputStream instanceof PrintStream)
			   ? (PrintStream) theOutputStream
			   : new PrintStream(theOutputStream);
	}

	public static void main(String[] args) {
		// testing code

		Random r = new Random();
		for (int i = 0; i < 100; i++) {
			long k = r.nextInt(100000);
			final ProgressMonitor m = new Builder("Testing " + k)
				.singleLine(true)
				.maxProgress(k)
				.reportIntervalPercent(1)
				.build();

			for (int j = 0; j < k; j++) {
				m.increment(1);
			}

			m.stop();
		}
	}

	/**
	 * A utility class to build a report progress monitor
	 */
	public static class Builder {
		private String name = "";
		private long total = 0;
		private int reportIntervalPercent = 1;
		/**
		 * The default switches to one line per report when debug logging is enabled.
		 */
		private boolean singleLine = !LOG.isDebugEnabled();
		private OutputStream output = System.out;
		

		/**
		 * Create a new Builder with the given descriptive name
		 * @param theName the descriptive name for this progress monitor
		 */
		public Builder(final String theName) {
			this.name = theName;
		}

		/**
		 * Return a new progress monitor configured given the state of this builder
		 * @return the newly created progress monitor
		 */
		public ProgressMonitor build() {
			// The configuration is checked again here, so a builder also yields the silent monitor
			// when monitoring is off, whatever its settings.
			return StardogConfiguration.get().LOAD_PROGRESS_MONITOR ? new ReportingProgressMonitor(this) : ProgressMonitor.silent();
		}

		/**
		 * Set the expected maximum amount of progress
		 * @param theTotal the expected maximum progress
		 * @return this builder
		 */
		public Builder maxProgress(final long theTotal) {
			this.total = theTotal;
			return this;
		}

		/**
		 * How frequently progress should be reported, in percent.  For example, a value of 1 will cause
		 * progress to be written out after each 1% of progress.
		 * @param theReportIntervalPercent the frequency in percent.
		 * @return this builder
		 */
		public Builder reportIntervalPercent(final int theReportIntervalPercent) {
			this.reportIntervalPercent = theReportIntervalPercent;
			return this;
		}

		/**
		 * Whether or not the progress monitor should be reported on a single line.  Default is {@code true}
		 * @param theSingleLine whether or not to report progress on one line
		 * @return this builder
		 */
		public Builder singleLine(final boolean theSingleLine) {
			this.singleLine = theSingleLine;
			return this;
		}
		
		
		/**
		 * Where the progress monitor should write its results to
		 * 
		 * @param theOutputStream where output should be written
		 * @return this builder
		 */
		public Builder output(final OutputStream theOutputStream) {
			this.output = theOutputStream;
			return this;
		}

	}

	private static class ReportingProgressMonitor extends ProgressMonitor {

		private String name;
		private PrintStream out;
		private boolean singleLine = true;

		private long startTime;

		private AtomicLong progress;
		private long total;

		private volatile long nextReport;
		private long reportStep;

		private ReportingProgressMonitor(final Builder theBuilder) {
			this.name = theBuilder.name;
			this.total = theBuilder.total;
			this.out = toPrintStream(theBuilder.output);
			this.singleLine = theBuilder.singleLine;
			// Example: 1% of 250000 gives a step of 2500. With a total of 50, 1 * 50 / 100 = 0, so
			// the step is forced to 1. A step of 0 would never move nextReport past newVal.
			this.reportStep = Math.max(1, (theBuilder.reportIntervalPercent * theBuilder.total) / 100);
			this.progress = new AtomicLong(0);
			this.nextReport = 0;
			this.startTime = System.currentTimeMillis();

			if (theBuilder.total > 0) {
				// nextReport starts at 0, so this prints 0% right away. This happens only when a
				// total was given.
				increment(0);
			}
		}

		@Override
		public long currentProgress() {
			return this.progress.get();
		}

		@Override
		public long maxProgress() {
			return total;
		}

		@Override
		public void increment(final long theStep) {
			// Unlocked volatile check first. The check is repeated under the lock because another
			// thread may already have printed and advanced nextReport.
			long newVal = progress.addAndGet(theStep);
			if (newVal >= nextReport) {
				synchronized (this) {
					if (newVal >= nextReport) {
						// The percent comes from the threshold crossed, not from newVal. For
						// example, with total 1000, step 10, newVal 25 and nextReport 20, it
						// prints 2%. A zero total avoids division by zero.
						printProgress((total == 0) ? 100 : (int) ((100 * nextReport) / total));
	
						// The threshold is moved past newVal, so one large increment prints once
						// instead of once for each step it skipped.
						while (nextReport <= newVal) {
							nextReport += reportStep;
						}
					}
				}
			}
		}

		private void printProgress(final int percent) {
			String timeString = DurationFormat.MEDIUM.format(System.currentTimeMillis() - startTime);
			if (singleLine) {
				// In single-line mode the carriage return overwrites the previous report.
				out.print("\r");
			}
			out.print(name + ": " + percent + "% complete" + " in " + timeString);
			if (! singleLine) {
				out.println();
			}
			out.flush();
		}

		@Override
		public void stop() {
			// stop always reports 100%, whatever the actual progress was.
			printProgress(100);

			if (singleLine) {
				// Ends the single line before the final message.
				out.println();
			}

			String timeString = DurationFormat.MEDIUM.format(System.currentTimeMillis() - startTime);
			out.println(name + " finished" + " in " + timeString);
			out.flush();
		}
	}
}
