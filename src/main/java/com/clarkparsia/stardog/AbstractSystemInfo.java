/*
 * Keeps a catalog of database index entries behind one read-write lock, loading it lazily on first
 * use and saving it after changes. Most public methods check the closed flag, call read() if the
 * catalog has not been loaded, then take the read lock for lookups or the write lock for changes
 * before delegating to the abstract underscore methods a subclass supplies. Permission checks and
 * the resource manager are invoked around list, delete, add and option changes. LazyIndex defers
 * opening an index until its first get(), which reads a persisted index from disk or builds an
 * in-memory one. close() saves and closes only once, and only after a read.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.common.base.ThrowingSupplier;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoaderFactory;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.io.IndexIO;
import com.clarkparsia.stardog.metadata.ConfigProperty;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceManager;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.SecurityUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractSystemInfo implements SystemInfo {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractSystemInfo.class);
	
	/**
	 * The write lock covers read, save, close, add, delete, set and put; the read lock covers get,
	 * list, getInfo and the metadata get. mRead turns true only after _read succeeds; mClosed is
	 * set only by close().
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	protected AtomicBoolean mRead = new AtomicBoolean(false);
	protected AtomicBoolean mClosed = new AtomicBoolean(false);
	
	/**
	 * Interface for reading persistent database index objects from disk
	 */
	private final IndexIO indexIO;
	
	/**
	 * Interface for creating new in memory database index objects
	 */
	private final IndexBulkLoaderFactory bulkLoaderFactory;

    private final ResourceManager resourceManager;
	
	protected AbstractSystemInfo(final IndexBulkLoaderFactory theBulkLoaderFactory,
								 final IndexIO theIndexIO, final ResourceManager theResourceManager) {
	    Preconditions.checkNotNull(theBulkLoaderFactory, "Cannot have a null bulk loader factory");
        Preconditions.checkNotNull(theIndexIO, "Cannot have a null Index IO");
        Preconditions.checkNotNull(theResourceManager, "Cannot have a null resource manager");
        
		bulkLoaderFactory = theBulkLoaderFactory;
		indexIO = theIndexIO;
		resourceManager = theResourceManager;
	}

	/**
	 * @see com.clarkparsia.stardog.SystemInfo#read()
	 */
	public void read() throws StardogException {
		Preconditions.checkState(!mClosed.get(), "Cannot read, system closed.");
		
		// Fast path without locking; the check is repeated under the write lock so two threads
		// racing here cannot both run _read.
		if (mRead.get()) {
			return;
		}
		
		Lock guard = lock.writeLock();
		guard.lock();
		
		try {
			if (mRead.get()) {
				return;
			}
			
			_read();
			
			// Set only after _read returns, so a failed read leaves the flag false and the next
			// call retries the load.
			mRead.set(true);
		}
		finally {
			guard.unlock();
		}
	}

	protected abstract void _read() throws StardogException;
	
	/**
	 * @see com.clarkparsia.stardog.SystemInfo#save()
	 */
	public void save() throws StardogException {
		Preconditions.checkState(!mClosed.get(), "Cannot save, system closed.");
		
		// Nothing is saved before the catalog has been read, so _save only ever runs on loaded
		// state.
		if (!mRead.get()) {
			return;
		}
		
		Lock guard = lock.writeLock();
		guard.lock();
		
		try {
			_save();
		}
		finally {
			guard.unlock();
		}
	}

	protected abstract void _save() throws StardogException;
	
	/**
	 * @see com.clarkparsia.stardog.SystemInfo#get(String)
	 */
	public Index get(final String theIdx) throws StardogException {
		Preconditions.checkState(!mClosed.get(), "Cannot get, system closed.");
		
		// read() must happen before the read lock is taken, because it takes the write lock and a
		// ReentrantReadWriteLock cannot upgrade a held read lock to the write lock.
		if (!mRead.get()) {
			read();
		}
		
		Lock guard = lock.readLock();
		guard.lock();
		
		try {
			return _get(theIdx);
		}
		finally {
			guard.unlock();
		}
	}
	
	protected abstract Index _get(String theIdx) throws StardogException;
	
	protected abstract void _close() throws StardogException;
	
	protected abstract void _add(IndexInfo theIndexInfo) throws StardogException;
	protected abstract boolean _delete(String theIdx)throws StardogException;
	
	protected abstract IndexInfo _getInfo(String theIdx) throws StardogException;
	
	protected abstract Collection<String> _list() throws StardogException;
	
	/**
	 * @see com.clarkparsia.stardog.SystemInfo#list()
	 */
	public Collection<String> list() throws StardogException {
		SecurityUtil.checkPermission(ActionType.LIST, ResourceType.DATABASE, "*");
		Preconditions.checkArgument(!mClosed.get(), "Cannot list, system closed.");
		
		if (!mRead.get()) {
			read();
		}
		
		Lock guard = lock.readLock();
		guard.lock();
		
		try {
			return _list();
		}
		finally {
			guard.unlock();
		}
	}
	
	/**
	 * @see com.clarkparsia.stardog.SystemInfo#close()
	 */
	public void close() throws StardogException {
		if (mClosed.get()) {
			return; // already closed
		}

		// Returns without setting mClosed, so a catalog that was never read stays usable and
		// read() remains allowed afterwards.
		if (!mRead.get()) {
			return; // not yet read
		}
		
		Lock guard = lock.writeLock();
		guard.lock();
		
		try {
			if (mClosed.get()) {
				return; // already closed
			}
			
			// Saving comes before _close so the catalog is persisted while the subclass resources
			// are still open; mClosed is set last, so a failure in either step leaves the system
			// open.
			_save();
			_close();
			mClosed.set(true);
		}
		finally {
			guard.unlock();
		}
	}
	
	/**
	 * @see com.clarkparsia.stardog.SystemInfo#delete(String)
	 */
	public boolean delete(String dbName) throws StardogException {
		SecurityUtil.checkPermission(ActionType.DELETE, ResourceType.DATABASE, dbName);
		Preconditions.checkState(!mClosed.get(), "Cannot delete, system closed.");
		
		if (!mRead.get()) {
			read();
		}
		
		Lock guard = lock.writeLock();
		guard.lock();
		
		try {
            if (resourceManager != null && dbName != null) {	            
                try {
                    // The resource manager is told before the entry is removed; an unknown
                    // database is only logged, so the deletion still goes ahead.
                    resourceManager.resourceToBeDeleted(ResourceType.DATABASE, dbName);
                }
                catch (ResourceNotFoundException e) {
                    LOG.warn("The database being deleted is not known to the security resource manager: " + dbName);
                }
            }
            
            boolean success = _delete(dbName);

            // save() takes the write lock again while this thread already holds it, which the
            // reentrant lock allows. Nothing is saved when _delete reports no change.
            if (success)
                save();

			return success;
		}			
		finally {
			guard.unlock();
		}
	}
	
	/**
	 * @see com.clarkparsia.stardog.SystemInfo#getInfo(String)
	 */
	public IndexInfo getInfo(final String theIdx) throws StardogException {
		Preconditions.checkState(!mClosed.get(), "Cannot getInfo, system closed.");
		
		if (!mRead.get()) {
			read();
		}
		
		Lock guard = lock.readLock();
		guard.lock();
		
		try {
			return _getInfo(theIdx);
		}
		finally {
			guard.unlock();
		}
	}

	/**
	 * @see com.clarkparsia.stardog.SystemInfo#add(IndexInfo)
	 */
	public void add(IndexInfo theIndexInfo) throws StardogException {
		Preconditions.checkState(!mClosed.get(), "Cannot add, system closed.");
		Preconditions.checkArgument(theIndexInfo != null, "Cannot add null index information");

		if (!mRead.get()) {
			read();
		}
		
		Lock guard = lock.writeLock();
		guard.lock();
		
		try {
			_add(theIndexInfo);
			
			// The new database is registered under the currently authenticated user, and the
			// catalog is saved, all while the write lock is still held.
			registerResource(theIndexInfo.getName());

			save();
		}
		finally {
			guard.unlock();
		}
	}

	private void registerResource(String theName) throws StardogException {
	    String username = SecurityUtil.getAuthenticatedUsername();
	    resourceManager.resourceCreated(ResourceType.DATABASE, theName, username);
	}

	/**
	 * Synchronized on this instance, so concurrent LazyIndex loads of different entries still open
	 * indexes one at a time.
	 */
	private synchronized Index openIndex(IndexInfo theIndexInfo) throws StardogException {
		Index aIndex = null;

		if (theIndexInfo.isPersist()) {
			try {
				// A persisted index is read from a directory named after the index under the
				// Stardog home directory.
				aIndex = indexIO.read(new File(Stardog.getHome(), theIndexInfo.getName()));
			}
			catch (IOException e) {
				throw new StardogException(e);
			}
			catch (IndexException e) {
				throw new StardogException(e);
			}
		}
		else {							
			try {
				// A non-persisted index is built fresh as an empty in-memory index from the
				// entry's options each time it is opened.
				aIndex = bulkLoaderFactory.createMemIndexBulkLoader(theIndexInfo.getOptions()).build();
			}
			catch (IndexException e) {
				throw new StardogException(e);
			}
		}
		
		return aIndex;
	}
	
	public void put(IndexInfo theIndexInfo, Index theIndex) throws StardogException {
		// Before the catalog has been read, put() does nothing and the index is not stored.
		if (!mRead.get()) {
			return;
		}
		
		Lock guard = lock.writeLock();
		guard.lock();
		
		try {
			storeIndex(theIndexInfo, theIndex);
		}
		finally {
			guard.unlock();
		}
	}

	abstract void storeIndex(IndexInfo theInfo, Index theIndex);
	
	/**
	 * Holds one catalog entry and the index opened from it; the index stays null until get() or
	 * the two-argument constructor supplies one.
	 */
	final class LazyIndex implements ThrowingSupplier<Index, StardogException> {

		private final IndexInfo info;
		private Index index;

		LazyIndex(IndexInfo theIndexInfo) {
			info = theIndexInfo;
		}
		
		LazyIndex(IndexInfo theIndexInfo, Index theIndex) {
			info = theIndexInfo;
			index = theIndex;
		}
		
		public IndexInfo getIndexInfo() {
			return info;
		}
		
		boolean isLoaded() {
			return index != null;
		}
		
		/**
		 * Synchronized on this holder so concurrent callers open the index at most once; if
		 * openIndex throws, the field stays null and the next call tries again.
		 */
		public synchronized Index get() throws StardogException {
			if (index == null) {
				index = AbstractSystemInfo.this.openIndex(info);
			}
			
			return index;
		}
		
		/**
		 * Closes only an index that was loaded; the field is not cleared afterwards, so a later
		 * get() returns the closed index.
		 */
		public void closeIndex() throws StardogException {
			if (index != null) {
				try {
					index.close();
				} catch (IndexException e) {
					throw new StardogException(e);
				}
			}
		}		
	}

	/**
	 * @see com.clarkparsia.stardog.SystemInfo#getExistingInfo(String)
	 */
	@Override
	public final IndexInfo getExistingInfo(String theIndex) throws StardogException {
		IndexInfo aInfo = getInfo(theIndex);
		if (aInfo == null) {
			// getInfo returns null for an unknown name; this turns that into an exception naming
			// the database.
			throw new StardogException(String.format("Database '%s' does not exist.", theIndex));
		}
		return aInfo;
	}

	@Override
	public <T> boolean set(String theIndex, MetaProperty<T> theProperty, T theValue) throws StardogException {
		Preconditions.checkState(!mClosed.get(), "Cannot set configuration option, system closed.");
		SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(theIndex,
		                                                                                                           "options"));
		// Secure properties need a second WRITE permission on their own permission string in
		// addition to the general options permission.
		if (theProperty.isSecure()) {
			SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(theIndex,
                                                                                                                               theProperty.getPermission()));
		}

		// The value is validated before any loading or locking, so an invalid value fails without
		// touching the catalog.
		if (!theProperty.isValid(theValue)) {
			throw new StardogException("Invalid configuration option: " + theProperty + "=" + theValue);
		}
		if (!mRead.get()) {
			read();
		}
		
		IndexInfo aInfo = getExistingInfo(theIndex);
		Boolean aOnline = aInfo.getOptions().is(DatabaseOptions.ONLINE);
		boolean isOnlineMutable = theProperty.equals(DatabaseOptions.ONLINE);
		boolean aWritableOnline = theProperty instanceof ConfigProperty && ((ConfigProperty<T>) theProperty).isWritableOnline();
		
		// Setting ONLINE to its current value is a no-op returning false. Any other property on an
		// online database must be a ConfigProperty marked writable online; for example, a
		// non-ConfigProperty property set while ONLINE is true throws here.
		if (isOnlineMutable) {
			if (theValue.equals(aOnline)) {
				return false;
			}
		}
		else if (aOnline && !aWritableOnline) {
			throw new StardogException(String.format("Cannot change configuration option while the database %s is online: %s=%s", theIndex, theProperty, theValue));
		}
		
		Lock guard = lock.writeLock();
		guard.lock();
		
		try {
			boolean set = false;

			// Database-level properties are changed on a copy of the entry's options, stored
			// through _add as a new IndexInfo and saved; other properties go to the open index's
			// own metadata.
			if (theProperty.isDatabase()) {
				Metadata meta = aInfo.getOptions().copy();
				if (!theValue.equals(meta.get(theProperty))) {
					_add(IndexInfo.create(meta.set(theProperty, theValue)));
					save();
					set = true;
				}
			}
			else {
				Index anIdx = _get(theIndex);
			
				if (!theValue.equals(anIdx.getOptions().get(theProperty))) {
				    try {
					anIdx.updateMetadata(Metadata.of(theProperty,theValue));
					set = true;
				    } catch (IndexException e) {
					throw new StardogException(e);
				    }
				}
			}
			// True only when the stored value actually differed from the new one.
			return set;
		}
		finally {
			guard.unlock();
		}
	}
	
	@Override
	public Metadata get(String theIndex, Set<MetaProperty<?>> theProperties) throws StardogException {
		Preconditions.checkState(!mClosed.get(), "Cannot set configuration option, system closed.");
		SecurityUtil.checkPermission(ActionType.READ, ResourceType.DATABASE_METADATA, SecurityUtil.createPermissionString(theIndex,"options"));
		
		if (!mRead.get()) {
			read();
		}
		
		// Looked up before the read lock is taken, because getInfo may read, which takes the
		// write lock, and the lock cannot upgrade.
		IndexInfo aInfo = getExistingInfo(theIndex);

		Lock guard = lock.readLock();
		guard.lock();
		
		try {
			Index aIdx = _get(theIndex);
			
			// Catalog options and the index's own options are merged, then reduced to the
			// requested properties that also pass the READABLE filter.
			Metadata aCombinedMeta = MetaProperties.combine(aInfo.getOptions(), aIdx.getOptions());
			
			return MetaProperties.filter(aCombinedMeta, Predicates.in(Sets.filter(theProperties, MetaProperties.READABLE)));
		}
		finally {
			guard.unlock();
		}
	}
}
