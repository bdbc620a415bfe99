package com.clarkparsia.stardog.index.memory;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.statistics.AbstractCharacteristicSetStatistics;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

/**
 * <p>
 * An implementation of a characteristic set stats class which lives solely in memory.
 * <p>
 *
 */
public class MemoryCharacteristicSetsStatistics extends AbstractCharacteristicSetStatistics {
    public MemoryCharacteristicSetsStatistics(Index index) {
        super(index);
    }

    @Override
    public void close() {
        // do nothing
    }

    /**
     * Writes and reads nothing, so these statistics never outlive the process.
     */
    @Override
    public void write(ByteWriter writer) throws IOException {
    }

    @Override
    public void read(ByteReader reader) throws IOException {
    }
}
