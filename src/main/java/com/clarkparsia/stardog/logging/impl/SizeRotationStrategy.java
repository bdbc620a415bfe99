/*
 * Decides that a log file needs rotation once its length in bytes exceeds a fixed positive limit.
 */
package com.clarkparsia.stardog.logging.impl;

import com.clarkparsia.stardog.logging.FileRotationStrategy;
import com.google.common.base.Preconditions;

import java.io.File;

public final class SizeRotationStrategy implements FileRotationStrategy {

    private final long mMaxSize;

    public SizeRotationStrategy(long maxSize) {
        Preconditions.checkArgument(maxSize > 0L);
        mMaxSize = maxSize;
    }

    public long getMaxSize() {
        return mMaxSize;
    }

    public boolean needsRotation(File file) {
        // The test is strictly greater: with a limit of 100, a 100-byte file is kept and a
        // 101-byte file rotates.
        return file.length() > mMaxSize;
    }
}
