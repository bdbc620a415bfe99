package com.clarkparsia.openrdf;

import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.sail.memory.MemoryStore;

/**
 * <p>Utility methods for creating Sesame repositories.</p>
 */
public final class OpenRdfUtil {

	/**
	 * Only static methods; no instances.
	 */
	private OpenRdfUtil() {
	}

	/**
	 * Create and initialize a new repository which keeps its statements in memory
	 *
	 * @return the repository
	 * @throws RepositoryException if the repository cannot be initialized
	 */
	public static ExtRepository createInMemoryRepo() throws RepositoryException {
		ExtRepository aRepo = new ExtRepository(new SailRepository(new MemoryStore()));

		aRepo.initialize();

		return aRepo;
	}
}
