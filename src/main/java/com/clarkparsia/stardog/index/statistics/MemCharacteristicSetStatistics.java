/*
 * In-memory selectivity statistics that start with empty characteristic sets, empty property
 * statistics and zero object statistics. They can be rebuilt from an index or serialized. Writing
 * stores the superclass data and then the characteristic sets through the nested persister;
 * reading consumes them in that order into a fresh MemCharacteristicSets. The factory's loader
 * returns empty statistics without reading the directory. Its builder falls back to empty
 * statistics when rebuilding throws.
 */
package com.clarkparsia.stardog.index.statistics;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.Directory;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.PrintStream;

public class MemCharacteristicSetStatistics extends AbstractCharacteristicSetStatistics {

    public MemCharacteristicSetStatistics(Index index) {
        super(index);
        setCharacteristicSets(new MemCharacteristicSets());
        setPropertyStatistics(new PropertyStatistics());
        setObjectStatistics(new ObjectStatistics(0.0,0.0));
    }

    /**
     * Does not call super.close, so the closed flag stays false and cardinality queries keep
     * working afterwards.
     */
    @Override
    public void close() {
        //Nothing to close
    }

    @Override
    public void write(ByteWriter dataOut) throws IOException {
        // The superclass data must come first, because read consumes it before the characteristic
        // sets.
        super.write(dataOut);

        MemCharacteristicSetsPersister setPersist = new MemCharacteristicSetsPersister();
        setPersist.write(dataOut,getCharacteristicSets());
    }

    @Override
    public void read(ByteReader dataIn) throws IOException {
        // The empty container is handed to the persister, which adds each decoded set to it; its
        // result then replaces the current sets.
        MemCharacteristicSets charSets = new MemCharacteristicSets();

        super.read(dataIn);

        MemCharacteristicSetsPersister setPersist = new MemCharacteristicSetsPersister(charSets);
        setCharacteristicSets(setPersist.read(dataIn));
    }

    public static class Factory implements SelectivityStatistics.Factory {

        @Override
        public SelectivityStatistics.Loader loader() {
            return new SelectivityStatistics.Loader() {
                @Override
                public SelectivityStatistics load(Index index, Directory store) throws IndexException {
                    return new MemCharacteristicSetStatistics(index);
                }
            };
        }

        @Override
        public SelectivityStatistics.Builder builder() {
            return new SelectivityStatistics.Builder() {
                @Override
                public SelectivityStatistics build(Index index, Optional<PrintStream> ps) throws IndexException {
                    try {
                        MemCharacteristicSetStatistics mem=new MemCharacteristicSetStatistics(index);
                        mem.rebuild(ps);
                        return mem;
                    } catch (Exception e) {
                        // The exception is only logged at debug level; callers receive empty
                        // statistics, not an error.
                        LOGGER.debug("Error computing the selectivity statistics", e);
                        return new MemCharacteristicSetStatistics(index);
                    }
                }
            };
        }

        @Override
        public SelectivityStatistics create(Index index) {
            return new MemCharacteristicSetStatistics(index);
        }
    }

    public static class MemCharacteristicSetsPersister extends AbstractCharacteristicSetsPersister {
        private final AbstractCharacteristicSets charSets;

        MemCharacteristicSetsPersister() {
            // This constructor leaves no container, so it only suits write; read needs the
            // constructor that takes one.
            this.charSets=null;
        }

        MemCharacteristicSetsPersister(AbstractCharacteristicSets charSets) {
            this.charSets=charSets;
        }

        @Override
        protected AbstractCharacteristicSetCompressor getCompressor() {
            // A new compressor is built on every call, and write and read call this once per set.
            return new MemCharacteristicSets.MemCharacteristicSetCompressor();
        }

        @Override
        protected AbstractCharacteristicSets getEmptyCharacteristicSets() {
            return charSets;
        }
    }
}
