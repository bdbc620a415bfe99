/*
 * Declares the disk index configuration properties with their defaults, static accessors that read
 * them from a Metadata, and factories for default disk Metadata. The class is injected as a
 * singleton MetaPropertyProvider so that the module can register it; the instance carries no
 * state, and every accessor is static. toMappingDictionary uses DICTIONARY_TYPE and
 * CANONICAL_LITERALS to choose how the term dictionary is opened from a directory.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.dht.dictionary.HashDictionary;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.InliningMappingDictionary;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.metadata.ConfigProperty;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.MetaPropertyProvider;
import com.clarkparsia.stardog.metadata.Metadata;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

/**
 * <p>Disk-specific options</p>
 *
 */
@Singleton
public final class DiskOptions implements MetaPropertyProvider {


	/**
	 * Default for DICTIONARY_TYPE; toMappingDictionary accepts it like any other non-zero value.
	 */
	public static final byte DEFAULT_DICTIONARY = 1;

    /**
     * Default page size is 8 * 1024 = 8192; FILESIZE defaults to Integer.MAX_VALUE widened to
     * long, which is 2147483647.
     */
    public static final ConfigProperty<Integer> PAGESIZE = MetaProperty.config("index.disk.page.size", 8 * 1024).diskIndex().build();
    public static final ConfigProperty<Long> FILESIZE = MetaProperty.config("index.disk.file.size", (long) Integer.MAX_VALUE).diskIndex().build();
    
    /**
     * Sizes each per-thread QuadList in the multi-buffer bulk loader; it is registered as an index
     * property rather than a disk-index one.
     */
    public static final ConfigProperty<Integer> BULK_LOADING_BUCKET_SIZE = MetaProperty.config("load.bucket.size", 1000000).index().build();

    
    public static final ConfigProperty<Byte> STATS_TYPE = MetaProperty.config("index.stats.type", (byte) 0).diskIndex().build();
    public static final ConfigProperty<Byte> FILE_FACTORY = MetaProperty.config("index.disk.file.factory", (byte) 0).diskIndex().build();
    
    public static final ConfigProperty<Byte> DICTIONARY_TYPE = MetaProperty.config("index.dictionary.type", DEFAULT_DICTIONARY).diskIndex().build();
    
    /**
     * File names inside an index home; DiskIndexUtils reads the defaults of the pages and keys
     * names directly instead of a database's values.
     */
    public static final ConfigProperty<String> PAGES_FILENAME = MetaProperty.config("index.file.name.pages", "pages").diskIndex().build();
    public static final ConfigProperty<String> KEYS_FILENAME = MetaProperty.config("index.file.name.keys", "keys").diskIndex().build();
    public static final ConfigProperty<String> STATS_FILENAME = MetaProperty.config("index.file.name.stats", "stats").diskIndex().build();
    public static final ConfigProperty<String> DICT_FILENAME = MetaProperty.config("index.file.name.dict", "dict").diskIndex().build();
    public static final ConfigProperty<String> DIFF_FILENAME = MetaProperty.config("index.file.name.diff", "diff").diskIndex().build();

    /**
     * Only the pages store can be memory-mapped, because the keys store builder always passes
     * false.
     */
    public static final ConfigProperty<Boolean> MMAP_PAGES = MetaProperty.config("index.mmap.pages", false).diskIndex().build();

   

    /**
     * Creates a new {@link DiskOptions} instance.
     */
    @Inject
    DiskOptions() {
      
    }


    public static String keysFilename(final Metadata options) {
        return options.get(KEYS_FILENAME);
    }

    public static String pagesFilename(final Metadata options) {
        return options.get(PAGES_FILENAME);
    }

    public static String statsFilename(final Metadata options) {
        return options.get(STATS_FILENAME);
    }

    public static String dictFilename(final Metadata options) {
        return options.get(DICT_FILENAME);
    }
    
    public static String diffFilename(final Metadata options) {
        return options.get(DIFF_FILENAME);
    }

    public static int pageSize(final Metadata options) {
        return options.get(PAGESIZE);
    }

    public static long fileSize(final Metadata options) {
        return options.get(FILESIZE);
    }

    public static int bulkLoadingBucketSize(final Metadata options) {
        return options.get(BULK_LOADING_BUCKET_SIZE);
    }

    public static boolean mmapPages(final Metadata options) {
        return options.is(MMAP_PAGES);
    }

    public static Metadata diskDefault(final String dbName) {
        // The home is a directory named after the database, placed under the Stardog home.
        return diskDefault(dbName, new File(Stardog.getHome(), dbName));
    }

    public static Metadata diskDefault(final File loc) {
        // The database name is the last component of the location, so a directory named foo gives
        // a database named foo.
        return diskDefault(loc.getName(), loc);
    }

 
 
    
    public static Metadata diskDefault(final String dbName, final File home) {
        // Starts from defaults(), so the index type and persist flag are set along with the name
        // and home.
        return defaults()
                .set(DatabaseOptions.NAME, dbName)
                .set(IndexOptions.HOME, home);
    }

    public static Metadata defaults() {
        // Takes the defaults of all disk properties, then sets the index type to Disk and turns
        // persist on.
        return MetaProperties.defaults(MetaProperties.diskProperties())
                             .set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk)
                             .set(IndexOptions.PERSIST, true);
    }

    
    public static MappingDictionary toMappingDictionary(final Directory directory, final Metadata options) throws IOException {
    	
    	HashDictionary dictionary = null;
    	
    	byte dtype = options.get(DICTIONARY_TYPE);
    	// The value 0 is refused as an old format; any other value, not just the default, opens a
    	// HashDictionary on the directory.
    	if (dtype == 0) {
    		throw new UnsupportedOperationException("Dictionary format too old, not supported anymore");
    	}
    	else {
    		dictionary = new HashDictionary(directory);
        }

    	// With CANONICAL_LITERALS on, the dictionary is wrapped in an InliningMappingDictionary;
    	// otherwise the HashDictionary itself is returned.
    	return options.is(IndexOptions.CANONICAL_LITERALS) == true ? new InliningMappingDictionary(dictionary) : dictionary;
    }
}
