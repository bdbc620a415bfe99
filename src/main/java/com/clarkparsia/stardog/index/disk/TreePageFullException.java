/*
 * Unchecked error for a tree page whose elements do not all fit when written; maxCount is the
 * limit the message reports.
 */
package com.clarkparsia.stardog.index.disk;

public class TreePageFullException extends RuntimeException {

    private final int maxCount;

    public TreePageFullException(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getMaxCount() {
        return this.maxCount;
    }

    @Override
    public String getMessage() {
        return "Cannot write more than " + maxCount + " elements in this page";
    }

}
