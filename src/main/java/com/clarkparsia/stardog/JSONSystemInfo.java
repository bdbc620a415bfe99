/*
 * Keeps the database catalog in a JSON file under a directory, which defaults to the Stardog home,
 * and converts each entry of its kbs array to an IndexInfo and back. loadInfos creates and seeds
 * the file when it is absent, parses every entry and records an Adler32 checksum. On its first run
 * it also registers a listener with a polling FileWatcher, which clears the inherited mRead flag
 * when the file's checksum changes. saveInfos rewrites only the kbs array of the JSON object that
 * loadInfos read, so loadInfos must run before any save. Closing cancels the watcher's timer.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.common.util.ListenerSupport;
import com.clarkparsia.stardog.index.IndexBulkLoaderFactory;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.io.IndexIO;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.clarkparsia.stardog.security.ResourceManager;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The JSON implementation of {@link SystemInfo}, information about kbs will persist in JSON using the following format:</p>
 *
 * <pre>
 * {
 *  "location": string,
 *  "kbs" : [
 *          {info 1...},
 *          {info 2...},
 *          {...}
 *          ]
 * }
 * </pre>
 *
 * where each info value has the following properties:
 *
 * <ul>
 * <li><code>kb</code>: name of the kb [required]</li>
 * <li><code>durable</code>: if transactions should be durable [optional]</li>
 * <li><code>online</code>: if the kb should start online [optional]</li>
 * <li><code>icv</code>: if integrity constraints should be enabled [optional]</li>
 * <li><code>icv-reasoning</code>: if reasoning should be used with integrity constraint validation, and if so what
 * type [optional]</li>
 * <li><code>icv-active-graph</code>: the set of graphs that should be considered active in a constraint validation
 * [optional]</li>
 * <li><code>tbox-locations</code>: where schema graphs live if in separate graphs [optional]</li>
 * <li><code>searchable</code>: if the kb should be searchable or not [optional]
 * </ul>
 *
 * <p>The following is an example of a valid info JSON:</p>
 *
 * <pre>
 * {
 *  "location": "/path/to/my/stardog/directory",
 *  "kbs" : [
 *          {
 *           "kb" : "mykb",
 *           "durable" : "true",
 *           "online"  : "true",
 *           "icv" : "false",
 *           "searchable" : "true"
 *           },
 *           {
 *           "kb" : "mykb2",
 *           "durable" : "true",
 *           "online"  : "true",
 *           "icv" : "true",
 *           "icv-active-graph" : [ "http://example.org/icv1" ],
 *           "tbox-locations" : [ "http://example.org/ontology/1" ],
 *           "searchable" : "true"
 *           }
 *         ]
 * }
 * </pre>
 *
 */
@Singleton
final class JSONSystemInfo extends CachingSystemInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(JSONSystemInfo.class);

	/**
	 * Shared factory that turns stored URI strings back into URI values.
	 */
	private static final ValueFactory VALUE_FACTORY = StardogValueFactory.instance();

	private final String fileName;
	/**
	 * Parsed content of the catalog file. Only loadInfos assigns it, and saveInfos reuses it, so
	 * top-level keys other than kbs, such as location, survive a rewrite.
	 */
	private JSONObject json;
	private final File directory;
	/**
	 * Adler32 checksum of the file after this instance last read or wrote it, or -1 before the
	 * first time.
	 */
	private long checksum = -1;

	/**
	 * Maps each catalog property to its literal key in the JSON file. Kbs names the top-level
	 * array, and the other constants are keys inside each entry.
	 */
	enum Keys {
		Durable("durable"),
		Online("online"),
		ICVEnabled("icv"),
		ICVReasoning("icv-reasoning"),
		ICVActiveGraph("icv-active-graph"),
		TBOX_LOCATIONS("tbox-locations"),
		Searchable("searchable"),
		Name("kb"),
		Kbs("kbs");

		private String value;

		Keys(String v) {
			this.value = v;
		}

		public String value() {
			return value;
		}
	}

	/**
	 * A null directory falls back to Stardog.getHome(). The file name is used as given, relative
	 * to that directory.
	 */
	@Inject
	JSONSystemInfo(final IndexBulkLoaderFactory theLoader, final IndexIO theIO, ResourceManager theSecurity, File theDirectory, String theFileName) {
		super(theLoader, theIO, theSecurity);
		if (theDirectory == null) {
			directory = new File(Stardog.getHome());
		}
		else {
			directory = theDirectory;
		}
		fileName = theFileName;
	}

	/**
	 * Returns one IndexInfo per element of kbs, in file order, and leaves json holding the parsed
	 * file.
	 */
	@Override
	protected Iterable<IndexInfo> loadInfos() throws StardogException {
		List<IndexInfo> aInfos = Lists.newArrayList();
		File aFile = new File(directory, fileName);
		// On the first run, creates the directory chain and the file, seeds it, and takes its
		// checksum before the normal read below.
		if (!aFile.exists()) {
			try {
				Files.createParentDirs(aFile);
				aFile.createNewFile();
				// The seed text uses unquoted keys, which the lenient org.json parser accepts. The
				// first read below therefore yields location plus an empty kbs array.
				Files.append("{location:" + JSONObject.quote(directory.getAbsolutePath()) + ", kbs: []}", aFile, Charsets.UTF_8);
				checksum = Files.getChecksum(new File(directory, fileName), new Adler32());
			}
			catch (IOException e) {
				throw new StardogException("Failed to create system information from scratch");
			}
		}

		try {
			// Parsing also runs right after seeding, so a freshly created file goes through the
			// same path as an existing one.
			json = new JSONObject(Files.toString(aFile, Charsets.UTF_8));

			JSONArray aArray = json.getJSONArray(Keys.Kbs.value());

			for (int i = 0; i < aArray.length(); i++) {
				aInfos.add(parseIndexInfo(aArray.getJSONObject(i)));
			}

			// Taken after a successful parse, so the stored value matches the content just read.
			checksum = Files.getChecksum(new File(directory, fileName), new Adler32());
		}
		catch (JSONException e) {
			// Content that fails to parse is fatal. Only a missing or zero-byte file is replaced:
			// json becomes an empty object, save() is called and the method returns an empty list.
			if (aFile.exists() && aFile.length() > 0) {
				throw new StardogException("Could not parse file, does not appear to be valid JSON. " + "Remove existing file and restart.");
			}
			if (!aFile.exists() || aFile.length() == 0) {
				json = new JSONObject();
				save();
			}
		}
		catch (IOException e) {
			throw new StardogException(e);
		}

		// The fileListener field guards registration, so repeated loads add only one listener. The
		// listener clears mRead and does no reading itself.
		if (fileListener == null) {
			fileListener = new FileListener() {
				@Override
				public void onFileChanged(final File theFile) {
					mRead.set(false);
				}
			};
			fileWatcher.watch(aFile, fileListener);
		}

		return aInfos;
	}

	/**
	 * Builds persisted metadata from one entry. Only kb is required, and a missing kb raises a
	 * JSONException that is rethrown as a StardogException.
	 */
	private IndexInfo parseIndexInfo(JSONObject v) throws StardogException {
		try {
			String aName = v.getString(Keys.Name.value());

			// Each flag is true only when its key is present and its string value, once trimmed,
			// equals true in any case. For example " TRUE " gives true, while "yes" or an absent
			// key gives false.
			boolean isDurable = v.has(Keys.Durable.value()) && v.getString(Keys.Durable.value()).trim().equalsIgnoreCase("true");
			boolean isOnline = v.has(Keys.Online.value()) && v.getString(Keys.Online.value()).trim().equalsIgnoreCase("true");
			boolean isICVEnabled = v.has(Keys.ICVEnabled.value()) && v.getString(Keys.ICVEnabled.value()).trim().equalsIgnoreCase("true");
			boolean isSearchable = v.has(Keys.Searchable.value()) && v.getString(Keys.Searchable.value()).trim().equalsIgnoreCase("true");
			// valueOf needs the exact enum constant name. An unknown name throws
			// IllegalArgumentException, which the JSONException handler below does not catch.
			ReasoningType aReasoningType = v.has(Keys.ICVReasoning.value()) ? ReasoningType.valueOf(v.getString(Keys.ICVReasoning.value())) : ReasoningType.NONE;
			// A missing graph key defaults to the single entry Contexts.DEFAULT. Active graphs are
			// kept as a set, while schema graphs keep their order as a list.
			Set<URI> aActiveGraphs = v.has(Keys.ICVActiveGraph.value()) ? parseUriSet(v.getJSONArray(Keys.ICVActiveGraph.value())) : ImmutableSet.of(Contexts.DEFAULT);
			List<URI> aTBoxLocations = v.has(Keys.TBOX_LOCATIONS.value()) ? parseUriList(v.getJSONArray(Keys.TBOX_LOCATIONS.value())) : ImmutableList.of(Contexts.DEFAULT);


			// PERSIST is set to true for every entry read here, which matches saveInfos writing
			// only persistent infos.
			return IndexInfo.create(Metadata.create()
			                .set(DatabaseOptions.NAME, aName)
			                .set(IndexOptions.PERSIST, true)
			                .set(DatabaseOptions.TRANSACTIONS_DURABLE, isDurable)
			                .set(DatabaseOptions.ONLINE, isOnline)
			                .set(DatabaseOptions.ICV_ENABLED, isICVEnabled)
			                .set(DatabaseOptions.ICV_REASONING_TYPE, aReasoningType)
			                .set(DatabaseOptions.ICV_ACTIVE_GRAPHS, aActiveGraphs)
			                .set(DatabaseOptions.SCHEMA_GRAPHS, aTBoxLocations)
			                .set(DatabaseOptions.SEARCHABLE, isSearchable));
		}
		catch (JSONException e) {
			throw new StardogException(e);
		}
	}

	/**
	 * Elements that can't be read as strings are logged and skipped instead of failing the load.
	 * Duplicates collapse, and first-seen order is kept.
	 */
	private Set<URI> parseUriSet(JSONArray v) {
		ImmutableSet.Builder<URI> aBuilder = ImmutableSet.builder();
		for (int i = 0; i < v.length(); i++) {
			try {
				aBuilder.add(VALUE_FACTORY.createURI(v.getString(i)));
			}
			catch (JSONException e) {
				LOGGER.warn("Somehow, a JSON error occurred reading in database configuration options", e);
			}
		}
		return aBuilder.build();
	}

	/**
	 * Works like parseUriSet but keeps duplicates and array order.
	 */
	private List<URI> parseUriList(JSONArray v) {
		ImmutableList.Builder<URI> aBuilder = ImmutableList.builder();
		for (int i = 0; i < v.length(); i++) {
			try {
				aBuilder.add(VALUE_FACTORY.createURI(v.getString(i)));
			}
			catch (JSONException e) {
				LOGGER.warn("Somehow, a JSON error occurred reading in database configuration options", e);
			}
		}
		return aBuilder.build();
	}

	/**
	 * Replaces the kbs array in the previously loaded json, then writes the whole object with
	 * four-space indentation and refreshes the stored checksum.
	 */
	@Override
	protected void saveInfos(Iterable<IndexInfo> theInfos) throws StardogException {

		try {
			File aFile = new File(directory, fileName);

			Files.getChecksum(new File(directory, fileName), new Adler32());


			JSONArray aArray = new JSONArray();

			for (IndexInfo aEach : theInfos) {
				// Non-persistent databases are left out, so they do not come back on the next
				// load.
				if (aEach.isPersist()) {
					aArray.put(toJsonObject(aEach));
				}
			}

			json.put(Keys.Kbs.value(), aArray);

			// Overwrites the file. The watcher's stored checksum is now stale, so its next poll
			// reports a change and mRead is cleared.
			Files.write(json.toString(4), aFile, Charsets.UTF_8);

			checksum = Files.getChecksum(new File(directory, fileName), new Adler32());
		}
		catch (IOException e) {
			throw new StardogException(e);
		}
		catch (JSONException e) {
			throw new StardogException(e);
		}
	}

	/**
	 * Stops this instance's polling timer thread.
	 */
	@Override
	protected void _close() throws StardogException {
		fileWatcher.timer.cancel();
	}

	/**
	 * Writes every key for each info, so a saved entry spells out values that would otherwise fall
	 * back to defaults when read.
	 */
	private JSONObject toJsonObject(IndexInfo theInfo) throws StardogException {
		JSONObject aObj = new JSONObject();

		try {
			aObj.put(Keys.Name.value(), theInfo.getName());

			aObj.put(Keys.Durable.value(), theInfo.isDurableTransactions());
			aObj.put(Keys.Online.value(), theInfo.getOptions().is(DatabaseOptions.ONLINE));
			aObj.put(Keys.ICVEnabled.value(), theInfo.getOptions().is(DatabaseOptions.ICV_ENABLED));
			aObj.put(Keys.ICVActiveGraph.value(), toJsonArray(Lists.newArrayList(theInfo.getOptions().get(DatabaseOptions.ICV_ACTIVE_GRAPHS))));
			aObj.put(Keys.Searchable.value(), theInfo.getOptions().is(DatabaseOptions.SEARCHABLE));
			aObj.put(Keys.ICVReasoning.value(), theInfo.getOptions().get(DatabaseOptions.ICV_REASONING_TYPE));
			aObj.put(Keys.TBOX_LOCATIONS.value(), toJsonArray(theInfo.getOptions().get(DatabaseOptions.SCHEMA_GRAPHS)));

			return aObj;
		}
		catch (JSONException e) {
			throw new StardogException(e);
		}
	}

	/**
	 * Stores each element's toString, so URIs are saved in string form that parseUriSet and
	 * parseUriList can read back.
	 */
	private JSONArray toJsonArray(final Iterable<?> theSet) {
		JSONArray aArray = new JSONArray();

		for (Object aEach : theSet) {
			aArray.put(aEach.toString());
		}

		return aArray;
	}

	/**
	 * Callback that FileWatcher invokes when a watched file's checksum changes.
	 */
	private interface FileListener extends EventListener {
		void onFileChanged(File theFile);
	}

	/**
	 * Polls watched files from a daemon Timer and calls their listeners when a file's Adler32
	 * checksum differs from the stored one. Polling and watch() both run under
	 * synchronized(CHECKSUM), so within this class the two maps are only touched while holding
	 * that lock.
	 */
	private static class FileWatcher {
		/**
		 * Listeners for each watched file.
		 */
		final Map<File, ListenerSupport<FileListener>> listeners = Maps.newHashMap();
		/**
		 * Last checksum seen for each file. Its key set is the list of files that are polled.
		 */
		final Map<File, Long> checksums = Maps.newHashMap();

		private Timer timer = new Timer(true);

		private class ChangePoller extends TimerTask {
			@Override
			public void run() {
				synchronized (CHECKSUM) {
					for (File aEach : checksums.keySet()) {
						// A file that can't be read in this round is skipped silently and tried
						// again on the next poll.
						try {
							checkFile(aEach);
						}
						catch (IOException e) {
						}
					}
				}
			}

			/**
			 * A change is reported only once, because notifyListeners stores the new checksum and
			 * the next poll then sees no difference until the file changes again.
			 */
			private void checkFile(final File theFile) throws IOException {
				long aChecksum = checksums.get(theFile);

				if (Files.getChecksum(theFile, CHECKSUM) != aChecksum) {
					notifyListeners(theFile, listeners.get(theFile));
				}

				if (theFile.isDirectory()) {
					for (File aFile : theFile.listFiles()) {
						checkFile(aFile);
					}
				}
			}

			private void notifyListeners(final File theFile, final ListenerSupport<FileListener> theListeners) throws IOException {
				for (FileListener aListener : theListeners) {
					aListener.onFileChanged(theFile);
				}

				checksums.put(theFile, Files.getChecksum(theFile, CHECKSUM));
			}
		}

		/**
		 * The first poll runs immediately, and polling then repeats every 10000 ms at a fixed
		 * rate.
		 */
		public FileWatcher() {
			timer.scheduleAtFixedRate(new ChangePoller(), 0, 10000);
		}

		/**
		 * Adds the listener and records the file's current checksum as the baseline, so only later
		 * changes are reported. An unreadable file makes this throw a RuntimeException.
		 */
		public void watch(final File theFile, final FileListener theListener) {
			synchronized (CHECKSUM) {
				if (!listeners.containsKey(theFile)) {
					listeners.put(theFile, ListenerSupport.<FileListener>create());
				}

				listeners.get(theFile).addListener(theListener);
				try {
					checksums.put(theFile, Files.getChecksum(theFile, CHECKSUM));
				}
				catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		/**
		 * A single Adler32 shared by every FileWatcher because it is static. It also serves as the
		 * lock, and every use of it happens inside synchronized(CHECKSUM).
		 */
		private static final Checksum CHECKSUM = new Adler32();
	}

	/**
	 * Each instance creates its own watcher and timer when it is constructed.
	 */
	FileWatcher fileWatcher = new FileWatcher();

	private FileListener fileListener;
}
