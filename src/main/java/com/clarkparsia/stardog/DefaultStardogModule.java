package com.clarkparsia.stardog;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoaderFactory;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexLimit;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.index.io.IndexIO;
import com.clarkparsia.stardog.metadata.MetaPropertyProvider;
import com.clarkparsia.stardog.security.index.DefaultSecurityData;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.SimpleThreadPool;

/**
 * <p>The module that {@link StardogModules#all()} always installs. It binds what the kernel needs and
 * no part's module provides: the Stardog home, the system catalog and its index, the scheduler, and
 * the core database options.</p>
 */
final class DefaultStardogModule extends AbstractModule implements StardogModule {

	/**
	 * Name of the system index's folder in the Stardog home; "system" is reserved as database name.
	 */
	private static final String SYSTEM_INDEX = "system";

	@Override
	protected void configure() {
		// the catalog of the databases is kept as RDF in the system index
		bind(SystemInfo.class).to(RdfSystemInfo.class);

		// the database options join the option providers of the index modules
		Multibinder.newSetBinder(binder(), MetaPropertyProvider.class).addBinding().to(DatabaseOptions.class);
	}

	/**
	 * Resolved on each injection, so a home set by the command line before the kernel starts is used.
	 */
	@Provides
	@Named("stardog.home")
	File provideHome() {
		return new File(Stardog.getHome());
	}

	/**
	 * The system index, holding the catalog, the security data and the license records. It is read
	 * from the "system" folder of the Stardog home, and created there as an empty disk index the first
	 * time, with the default security data. Like every system index it has no size limit.
	 */
	@Provides
	@Singleton
	@Named("system.index")
	Index provideSystemIndex(final IndexIO theIO, final IndexBulkLoaderFactory theLoaderFactory) throws IOException, IndexException {
		final File aHome = new File(Stardog.getHome(), SYSTEM_INDEX);

		if (new File(aHome, IndexIO.INDEX_METADATA).exists()) {
			return theIO.readSystemIndex(aHome);
		}

		final Index aIndex = theLoaderFactory.createDiskIndexBulkLoader(DiskOptions.diskDefault(SYSTEM_INDEX, aHome)
		                                                                           .set(IndexLimit.KEY, IndexLimit.UNLIMITED))
		                                     .build();

		// a new home starts with the default users
		DefaultSecurityData.addTo(aIndex);

		return aIndex;
	}

	/**
	 * The started scheduler of the kernel's jobs (reindexing, license expiry, shutdown). Its threads
	 * are daemons, so they do not keep the process alive, and it does not look for updates online.
	 */
	@Provides
	@Singleton
	Scheduler provideScheduler() throws SchedulerException {
		final Properties aProps = new Properties();

		aProps.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "Stardog");
		aProps.setProperty(StdSchedulerFactory.PROP_SCHED_SKIP_UPDATE_CHECK, "true");
		aProps.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
		aProps.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, SimpleThreadPool.class.getName());
		aProps.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".threadCount", "10");
		aProps.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".makeThreadsDaemons", "true");

		final Scheduler aScheduler = new StdSchedulerFactory(aProps).getScheduler();

		aScheduler.start();

		return aScheduler;
	}
}
