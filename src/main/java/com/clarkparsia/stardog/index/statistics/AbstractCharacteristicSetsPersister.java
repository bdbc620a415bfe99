/*
 * Writes characteristic sets as a variable-length count followed by each set encoded by the
 * subclass's compressor, and reads them back in that same order. Subclasses supply the compressor
 * and the container that read fills.
 */
package com.clarkparsia.stardog.index.statistics;

import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

public abstract class AbstractCharacteristicSetsPersister {
    protected abstract AbstractCharacteristicSetCompressor getCompressor();
    protected abstract AbstractCharacteristicSets getEmptyCharacteristicSets();

    public void write(ByteWriter data, AbstractCharacteristicSets charSets) throws IOException {
        data.writeVLong(charSets.size());
        for (AbstractCharacteristicSet set : charSets.getAllCharacteristicSets()) {
            getCompressor().compressTo(data, set);
        }
    }

    public AbstractCharacteristicSets read(ByteReader data) throws IOException {
        long numCharSets = data.readVLong();
        // The decoded sets are added to whatever container the subclass returns, so read relies on
        // it being non-null.
        AbstractCharacteristicSets charSets = getEmptyCharacteristicSets();
        for (int i = 0; i < numCharSets; i++) {
            charSets.add(getCompressor().decompressFrom(data));
        }

        return charSets;
    }
}
