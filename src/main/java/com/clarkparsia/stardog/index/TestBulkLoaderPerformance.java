/*
 * Benchmarks bulk loading by parsing command-line options, setting the shared
 * StardogConfiguration, creating a loader for the chosen operation, feeding it data and then
 * building it while timing the whole run. There are three data sources. A single argument of
 * "lubm" followed by digits produces a generated LUBM dataset. A single argument named
 * index.metadata copies an existing index in SPO order. Any other arguments are loaded as RDF
 * files. The operation decides how far the pipeline goes: PARSE drops all values, DICT only fills
 * a dictionary, and INDEX and STATS build a real index, with statistics kept only for STATS.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogDebug;
import com.clarkparsia.stardog.dht.dictionary.HashDictionary;
import com.clarkparsia.stardog.index.disk.store.DisableStats;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.index.io.IndexIO;
import com.clarkparsia.stardog.index.memory.MemoryMappingDictionary;
import com.clarkparsia.stardog.io.disk.ChannelFile;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.metadata.Metadata;
import com.google.common.base.Functions;
import com.google.common.base.Stopwatch;
import com.google.common.io.NullOutputStream;

import edu.lehigh.swat.bench.uba.Generator;
import edu.lehigh.swat.bench.uba.RDFHandlerWriter;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFHandler;

import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.Flag;
import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

public class TestBulkLoaderPerformance {
	/**
	 * Ordered by how much of the pipeline runs, from parsing alone up to an index with statistics.
	 */
	private enum Operation {PARSE, DICT, INDEX, STATS};
	public static void main(String[] args) throws Exception {
		final Options options = CliFactory.parseArguments(Options.class, args);		
		StardogConfiguration.get().LOAD_PROGRESS_MONITOR = true;
		// The name defaults to "stats" and is matched after upper-casing, so "index" selects INDEX
		// and an unknown name makes valueOf throw IllegalArgumentException.
		final Operation operation = Operation.valueOf(options.getOperation().toUpperCase());
		// "default" in any case takes the default of IndexOptions.INDEX_STRATEGY, and any other
		// name must match an IndexStrategy constant after upper-casing.
		final IndexStrategy strategy = options.getIndexStrategy().equalsIgnoreCase("default") ? IndexOptions.INDEX_STRATEGY.getDefaultValue() : IndexStrategy.valueOf(options.getIndexStrategy().toUpperCase()); 
		final boolean disk = options.isDirectory();
		DiskDirectory diskDir = null;
		// Without a directory option every loader stays in memory; with one, an existing directory
		// is deleted first so each run starts empty.
		if (disk) {
			File dir = options.getDirectory();
			if (dir.exists()) {
				if (dir.isFile()) {
					// A plain file at the data path ends the run with exit code 1 instead of
					// deleting it.
					System.err.println("The data directory is a file: " + dir);
					System.exit(1);
				}
				FileUtil.deltree(dir);
			}
			
			diskDir = new DiskDirectory(dir, new ChannelFile.Factory());
		}
		// The counts are overwritten only when given on the command line; otherwise the configured
		// values stay and are printed below.
		if (options.isConsumerCount()) {
			StardogConfiguration.get().LOAD_PROCESSOR_COUNT = options.getConsumerCount();
		}
		if (options.isParserCount()) {
			StardogConfiguration.get().LOAD_PARSER_COUNT = options.getParserCount();
		}
		StardogConfiguration.get().STRICT_PARSING = options.getStrictParsing();
		
		final List<File> files = options.getFiles();
		
		// At most the first ten files are printed so long file lists stay readable.
		System.out.println("Files: " + (files.size() > 10 ? files.subList(0, 10) : files));
		System.out.println("Operation: " + operation);
		System.out.println("Index: " + (disk ? "DISK" : "MEMORY"));
		System.out.println("Strategy: " + strategy + " (" + strategy.getOrders().size() + ") " + strategy.getOrders());
		System.out.println("Parser: " + StardogConfiguration.get().LOAD_PARSER_COUNT);
		System.out.println("Consumer: " + StardogConfiguration.get().LOAD_PROCESSOR_COUNT);
		System.out.println("Strict parsing: " + StardogConfiguration.get().STRICT_PARSING);
		
		// The pattern is tested on the whole path string, so "lubm10" qualifies while
		// "data/lubm10" is loaded as a file; for "lubm10", substring(4) below yields 10
		// universities.
		final boolean useLUBM = files.size() == 1 && files.get(0).toString().matches("lubm(\\d+)");
		
		Index input = null;
		// The metadata file's parent directory is read as an existing index to copy from.
		if (files.size() == 1 && files.get(0).getName().equals("index.metadata")) {
			input = StardogDebug.create(IndexIO.class).readSystemIndex(files.get(0).getParentFile());					
		}
		
		// The timer covers loader creation, loading and build, so the reported speed includes all
		// three.
		Stopwatch timer = new Stopwatch().start();
		
		AbstractIndexBulkLoader loader = createBulkLoader(operation, diskDir, strategy);
		
		if (useLUBM) {
			final int universityCount = Integer.parseInt(files.get(0).toString().substring(4));

			final Generator generator = new Generator();
			// Generator progress text is discarded so it does not mix with the benchmark output.
			generator.out = new PrintStream(new NullOutputStream());

			StardogIndexLoader.loadParser(loader, new StardogIndexLoader.Parser() {
				public void parse(RDFHandler theHandler) {
					generator.start(universityCount, 1, 0, 0, new RDFHandlerWriter(generator, theHandler));

				}

				public Resource getResource() {
					// Generated statements carry no source resource.
					return null;
				}

				public String describe() {
					return "LUBM(" + universityCount + ")";
				}
			});
		}
		else if (input == null) {
			// The empty map with default null maps every file to a null resource.
			StardogIndexLoader.load(loader, Functions.forMap(Collections.<File, Resource>emptyMap(), null), files);
		}
		else {
			IndexConnection connection = input.openConnection();
			IndexReader reader = connection.getReader();

			try {
				// Each stored quad, including its context, is passed back through the loader as a
				// new addition.
				for (Quad quad : reader.getTertiaryIndex(IndexOrder.SPO)) {
					loader.add(quad.getX(), quad.getY(), quad.getZ(), quad.getContext());
				}
			}
			finally {
				// Nested finally blocks close the input index even if closing the reader or
				// connection throws.
				try {
					reader.close();
					connection.close();
				}
				finally {
					input.close();
				}
			}
		}
		
		long size = build(loader);
		
		long time = timer.stop().elapsedMillis();
		// Speed is triples per millisecond, which equals thousands per second: 2,000,000 triples
		// in 4,000 ms prints 500.0K.
		System.out.format("Operation: %s Triples: %,d Time: %s Speed: %1.1fK triples/sec%n",operation,size
						,DurationFormat.LONG.format(time),(float)size/time);

		StardogDebug.shutdown();
	}	
	/**
	 * Returns the loader's own triple count when build yields no index, as the dummy loaders do,
	 * and otherwise the size read from the built index, closing its connection and the index
	 * afterwards.
	 */
	static long build(AbstractIndexBulkLoader loader) throws Exception {
		Index index = loader.build();
		
		long size = loader.getTripleCount();
		
		if (index != null) {
			IndexConnection connection = index.openConnection();
			
			size = connection.getReader().size();
			
			connection.close();
			index.close();
		}
		
		return size;
	}

	static AbstractIndexBulkLoader createBulkLoader(Operation operation, DiskDirectory theDir, IndexStrategy theStrategy) throws Exception {
		if (operation == Operation.PARSE) {
			return new DummyIndexLoader(new DummyDictionaryBuilder());
		}
		else if (operation == Operation.DICT) {
			// DICT keeps the dictionary in memory unless a directory was given, in which case a
			// disk hash dictionary is built there.
			MappingDictionaryBuilder builder = theDir == null ? new MemoryMappingDictionaryBuilder() : new HashDictionary.Builder(theDir);
			return new DummyIndexLoader(builder);
		}
		else {
			IndexBulkLoaderFactory loaderFactory = StardogDebug.create(IndexBulkLoaderFactory.class);

			IndexBulkLoader loader = null;

			if (theDir != null) {	
				Metadata metadata = DiskOptions.diskDefault(theDir.getRootDir());
				metadata.set(IndexOptions.INDEX_STRATEGY, theStrategy);
				metadata.set(IndexOptions.BULK_LOADER_OUTPUT, System.out);
				// Both branches remove the index size limit so large benchmark inputs are not
				// capped.
				metadata.set(IndexLimit.KEY, IndexLimit.UNLIMITED);

				loader = loaderFactory.createDiskIndexBulkLoader(metadata);
			}
			else {
				Metadata metadata = IndexOptions.memory();
				metadata.set(IndexOptions.INDEX_STRATEGY, theStrategy);
				metadata.set(IndexOptions.BULK_LOADER_OUTPUT, System.out);
				metadata.set(IndexLimit.KEY, IndexLimit.UNLIMITED);

				loader = loaderFactory.createMemIndexBulkLoader(metadata);
			}
			
			// INDEX builds without statistics so that STATS shows the extra cost of computing
			// them.
			if (operation != Operation.STATS) {
				DisableStats.disableStats(loader);
			}
			
			// The cast throws ClassCastException if the factory returns another IndexBulkLoader
			// type.
			return (AbstractIndexBulkLoader)loader;
		}
	}
	/**
	 * JewelCli implements this interface, and each isX method reports whether the matching option
	 * was given.
	 */
	private static interface Options {
		@Option(shortName="d",longName="directory")
		File getDirectory();
		boolean isDirectory();
		
		@Option(shortName="o",longName="operation",defaultValue="stats")
		String getOperation();
		
		@Option(shortName="i",longName="index-strategy", defaultValue="default")
		String getIndexStrategy();
		
		@Option(shortName="c",longName="consumer-count")
		int getConsumerCount();
		boolean isConsumerCount();
		
		@Option(shortName="p",longName="parser-count")
		int getParserCount();
		boolean isParserCount();
		
		@Flag
		@Option(shortName="s",longName="strict-parsing")
		boolean getStrictParsing();
		
		@Option(helpRequest = true, description = "display help",shortName="h")
		boolean getHelp();
		
		@Unparsed
		List<File> getFiles();
	}
	/**
	 * Value ids come from the in-memory dictionary's add, and build hands back that same
	 * dictionary instance.
	 */
	static class MemoryMappingDictionaryBuilder implements MappingDictionaryBuilder {
		private MemoryMappingDictionary mDict = new MemoryMappingDictionary();
		@Override
		public long map(Value theValue) {
			return mDict.add(theValue);
		}

		@Override
		public long size() {
			return mDict.size();
		}

		@Override
		public MemoryMappingDictionary build() {
			return mDict;
		}
		
	}
	/**
	 * Maps every value to 0, and build returns null, so the PARSE run creates and closes no
	 * dictionary.
	 */
	static class DummyDictionaryBuilder implements MappingDictionaryBuilder {
		@Override
		public long map(Value theValue) {
			return 0;
		}

		@Override
		public long size() {
			return 0;
		}

		@Override
		public MappingDictionary build() {
			return null;
		}
		
	}
	/**
	 * Drops every quad in _add, so no index is built; build closes the dictionary and returns
	 * null, which makes build(loader) report getTripleCount instead.
	 */
	static class DummyIndexLoader extends AbstractIndexBulkLoader implements IndexBulkLoader {
		MappingDictionaryBuilder builder;
		private DummyIndexLoader(MappingDictionaryBuilder builder) {
			super(Metadata.create(), Metadata.create().set(IndexLimit.KEY, IndexLimit.UNLIMITED));
			this.builder = builder;
		}
		@Override
		protected void _add(Quad theQuad) throws IOException {

		}
		@Override
		public Index build() throws IndexException {
			MappingDictionary dict = builder.build();
			try {
				if (dict != null) {
					dict.close();
				}
			}
			catch (Exception e) {
				// A failure to close is printed and not rethrown, so the run still reports its
				// timing.
				e.printStackTrace();
			}
			
			return null;
		}
		public MappingDictionaryBuilder getMappings() {
			return builder;
		}	
	}
}
