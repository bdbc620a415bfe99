/*
 * Decides rotation by fixed time buckets counted from the epoch: a file rotates once the current
 * time falls in a later bucket than its last-modified time.
 */
package com.clarkparsia.stardog.logging.impl;

import com.clarkparsia.stardog.logging.FileRotationStrategy;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;

public final class TimeRotationStrategy implements FileRotationStrategy {

    private final long mInterval;

    public TimeRotationStrategy(long interval) {
        mInterval = interval;
    }

    @Override
    public boolean needsRotation(File file) {
        return needsRotation(file.lastModified(), System.currentTimeMillis());
    }

    public long getInterval() {
        return mInterval;
    }

    @VisibleForTesting
    public boolean needsRotation(long modified, long now) {
        // With an interval of 3600000 ms, a modified time of 7199999 is in bucket 1 and a now of
        // 7200000 is in bucket 2, so the file rotates.
        return now/mInterval > modified/mInterval;
    }
}
