/*
 * Appends events to an in-memory list; passing the same list to a MemLogReader lets it read what
 * was written.
 */
package com.clarkparsia.stardog.logging.mem;

import com.clarkparsia.stardog.KernelEvent;
import com.clarkparsia.stardog.logging.LogWriter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

public final class MemLogWriter implements LogWriter {

    private final List<KernelEvent> mList;

    public MemLogWriter() {
        this(Lists.<KernelEvent>newArrayList());
    }

    public MemLogWriter(List<KernelEvent> list) {
        mList = list;
    }

    @Override
    public void write(KernelEvent event) throws IOException {
        mList.add(event);
    }

    @Override
    public void close() throws IOException {
        // Closing clears the list, so a reader built on the same list sees no events afterwards.
        mList.clear();
    }
}
