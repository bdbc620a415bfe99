/*
 * Times a selectivity statistics build over an existing index read from the directory given as the
 * first argument. It then prints the index's triple count, its statistics information and the
 * global timer summary.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.timer.GlobalTimer;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.google.common.base.Optional;

import java.io.File;

public class TestStatisticsBuild {
	public static void main(String[] args) throws Exception {		
		// Without a directory argument, usage is printed and the run exits with code 1.
		if (args.length == 0) {
			System.err.println("Usage: " + TestStatisticsBuild.class.getSimpleName() + " directory");
			System.exit(1);
		}
		
		StardogConfiguration.get().LOAD_PROGRESS_MONITOR = true;
		
		System.out.println("Init index and stats");
		Index index = TestUtil.getIndexIO().read(new File(args[0]));
		
		SelectivityStatistics.Builder statsBuilder = TestUtil.createDiskSelectivityStatsFactory().builder();
		System.out.println("Building stats");
		Timer timer = new Timer();
		timer.start();
		// Only this build call is inside the timed span, so reading the index is not counted.
		statsBuilder.build(index,Optional.absent());
		
		System.out.format("Finished in %s%n", timer.format());
		IndexConnection connection = index.openConnection();
		System.out.println(connection.getReader().size());
		IndexUtils.closeQuietly(connection);
		
		PrintIndexInfo.printStatsInfo(index);
	    
		System.out.println(GlobalTimer.info());
	}
}
