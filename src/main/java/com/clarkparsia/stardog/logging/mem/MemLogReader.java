/*
 * Serves a fixed in-memory list of events as a log and ignores the stream passed to read.
 */
package com.clarkparsia.stardog.logging.mem;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.KernelEvent;
import com.clarkparsia.stardog.logging.LogReader;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class MemLogReader implements LogReader {

    private final List<KernelEvent> mList;

    public MemLogReader(List<KernelEvent> list) {
        mList = list;
    }

    @Override
    public Iteration<KernelEvent, IOException> read(InputStream stream) throws IOException {
        // Each call takes a snapshot of the list, so later additions to the shared list do not
        // show in an iteration already returned. Guava's copyOf throws if the list holds a null
        // element.
        return Iterations.toIteration(ImmutableList.copyOf(mList).iterator());
    }
}
