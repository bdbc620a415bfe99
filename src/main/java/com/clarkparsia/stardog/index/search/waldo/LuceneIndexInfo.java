package com.clarkparsia.stardog.index.search.waldo;

import java.io.IOException;

import org.apache.lucene.index.SegmentInfoPerCommit;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

/**
 * Reads which Lucene version wrote the segments of an index, so an index written in an older format can be
 * recognised and migrated.
 */
final class LuceneIndexInfo {

	private LuceneIndexInfo() {
		throw new AssertionError();
	}

	/**
	 * Returns the oldest Lucene version among the segments of the last commit in the directory. An index without
	 * segments counts as current, and a segment that records no version predates Lucene 3.1 and counts as 3.0.
	 *
	 * @param theDir the directory of the index
	 * @return the oldest version that wrote a segment of the index
	 * @throws IOException if the segments of the index cannot be read
	 */
	static Version getIndexVersion(final Directory theDir) throws IOException {
		final SegmentInfos aInfos = new SegmentInfos();
		aInfos.read(theDir);

		Version aOldest = Version.LUCENE_CURRENT;

		for (SegmentInfoPerCommit aInfo : aInfos) {
			final String aVersion = aInfo.info.getVersion();

			// the version is recorded as major.minor[.bugfix...]; only major and minor name a Version
			final Version aSegmentVersion = aVersion == null
			                                ? Version.LUCENE_30
			                                : Version.parseLeniently(aVersion.replaceFirst("^(\\d+\\.\\d+).*$", "$1"));

			if (!aSegmentVersion.onOrAfter(aOldest)) {
				aOldest = aSegmentVersion;
			}
		}

		return aOldest;
	}
}
